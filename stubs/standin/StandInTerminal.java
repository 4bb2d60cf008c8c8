/*
 * Stand-in for a PC/SC card reader and card, for machines that have neither.
 * It is no card: it answers each command with the next reply it was given and
 * keeps every command it received.
 */
package standin;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;

/**
 * A terminal that can hold one stand-in card.
 */
public class StandInTerminal extends CardTerminal {

    private final String name;
    private StandInCard card;
    int insertions;
    int removals;

    StandInTerminal(String name) {
        this.name = name;
    }

    /** Puts a card into this terminal, taking out the one it held. */
    public void insert(StandInCard card) {
        synchronized (StandInTerminals.LOCK) {
            if (this.card != null) {
                remove();
            }
            this.card = card;
            insertions++;
            StandInTerminals.LOCK.notifyAll();
        }
    }

    /** Takes the card out of this terminal. */
    public void remove() {
        synchronized (StandInTerminals.LOCK) {
            if (card != null) {
                card = null;
                removals++;
                StandInTerminals.LOCK.notifyAll();
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    /** Connects to the card with whatever protocol it is given. */
    @Override
    public Card connect(String protocol) throws CardException {
        synchronized (StandInTerminals.LOCK) {
            if (card == null) {
                throw new CardNotPresentException("No card present in " + name);
            }
            card.connect(protocol);
            return card;
        }
    }

    @Override
    public boolean isCardPresent() {
        synchronized (StandInTerminals.LOCK) {
            return card != null;
        }
    }

    @Override
    public boolean waitForCardPresent(long timeout) throws CardException {
        return waitFor(true, timeout);
    }

    @Override
    public boolean waitForCardAbsent(long timeout) throws CardException {
        return waitFor(false, timeout);
    }

    private boolean waitFor(boolean present, long timeout) throws CardException {
        long end = timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
        synchronized (StandInTerminals.LOCK) {
            try {
                while ((card != null) != present) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        return false;
                    }
                    StandInTerminals.LOCK.wait(left);
                }
            } catch (InterruptedException e) {
                throw new CardException(e);
            }
            return true;
        }
    }
}
