/*
 * Runs one daemon thread that waits on the default PC/SC terminal list and, after each card
 * insertion or removal, calls the registered listeners for the terminals in each of four states,
 * in the order removed, absent, inserted, present. The listener list is static and is shared by
 * the callers of addListener and removeListener and by the watcher thread, which reads it on every
 * round. The first addListener call creates and starts the thread, and later calls only add to the
 * list.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

/**
 * Tells its listeners when cards come and go in the terminals of
 * TerminalFactory.getDefault(). The first listener starts the watcher thread.
 */
public class CardEventGenerator {

    /**
     * Copy-on-write, so the watcher can loop over it while other threads add or remove listeners;
     * a listener removed during a round may still hear that round.
     */
    private static final List<SmartCardEventListener> listeners = new CopyOnWriteArrayList<SmartCardEventListener>();
    /**
     * Set once and never cleared, so after its loop ends on a CardException no later addListener
     * starts another thread.
     */
    private static Thread watcher;

    /**
     * Synchronized so that two first callers cannot both see watcher as null and start two
     * threads.
     */
    public static synchronized void addListener(SmartCardEventListener listener) {
        listeners.add(listener);
        if (watcher == null) {
            watcher = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Fetched once for the thread's whole life, because the CARD_INSERTION and
                    // CARD_REMOVAL lists report changes relative to this object's own previous
                    // waitForChange.
                    CardTerminals terminalList = TerminalFactory.getDefault()
                            .terminals();
                    List<CardTerminal> terminals = null;
                    for (;;) {
                        try {
                            terminalList.waitForChange();

                            // Check changes.
                            terminals = terminalList
                                    .list(CardTerminals.State.CARD_REMOVAL);
                            for (CardTerminal terminal : terminals) {
                                for (SmartCardEventListener listener : listeners) {
                                    listener.cardRemoved(terminal);
                                }
                            }

                            // CARD_ABSENT and CARD_PRESENT give the current state, so an empty
                            // terminal is reported absent on every round and a terminal with a new
                            // card is reported both inserted and present.
                            terminals = terminalList
                                    .list(CardTerminals.State.CARD_ABSENT);
                            for (CardTerminal terminal : terminals) {
                                for (SmartCardEventListener listener : listeners) {
                                    listener.cardAbsent(terminal);
                                }
                            }

                            terminals = terminalList
                                    .list(CardTerminals.State.CARD_INSERTION);
                            for (CardTerminal terminal : terminals) {
                                for (SmartCardEventListener listener : listeners) {
                                    listener.cardInserted(terminal);
                                }
                            }

                            terminals = terminalList
                                    .list(CardTerminals.State.CARD_PRESENT);
                            for (CardTerminal terminal : terminals) {
                                for (SmartCardEventListener listener : listeners) {
                                    listener.cardPresent(terminal);
                                }
                            }
                        }
                        catch (CardException e) {
                            // terminate
                            break;
                        }
                    }
                }
            });
            watcher.setDaemon(true);
            watcher.start();
        }
    }

    public static void removeListener(SmartCardEventListener listener) {
        listeners.remove(listener);
    }
}
