/*
 * Stand-in for a PC/SC card reader and card, for machines that have neither.
 * It is no card: it answers each command with the next reply it was given and
 * keeps every command it received.
 */
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;

/**
 * The terminals of the stand-in factory. All views share the same terminals;
 * each view keeps its own record of what waitForChange last saw, as the
 * CardTerminals javadoc describes.
 *
 * Settings: standin.terminals (how many, default 1); standin.atr (hex) puts a
 * card with that ATR into the first terminal, answering with the lines of the
 * file named by standin.replies (one reply in hex a line; lines starting with #
 * are passed over).
 */
public class StandInTerminals extends CardTerminals {

    static final Object LOCK = new Object();
    private static final List<StandInTerminal> TERMINALS = createTerminals();
    private static int waiting;

    private Map<StandInTerminal, List<Integer>> seen;
    private final List<CardTerminal> inserted = new ArrayList<CardTerminal>();
    private final List<CardTerminal> removed = new ArrayList<CardTerminal>();

    private static List<StandInTerminal> createTerminals() {
        List<StandInTerminal> terminals = new ArrayList<StandInTerminal>();
        int count = Integer.getInteger("standin.terminals", 1);
        for (int i = 0; i < count; i++) {
            terminals.add(new StandInTerminal("StandIn Reader " + i));
        }
        String atr = System.getProperty("standin.atr");
        if (atr != null) {
            List<String> replies = new ArrayList<String>();
            String file = System.getProperty("standin.replies");
            if (file != null) {
                try {
                    for (String line : Files.readAllLines(Paths.get(file))) {
                        if (!line.trim().isEmpty() && !line.startsWith("#")) {
                            replies.add(line);
                        }
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            terminals.get(0).insert(new StandInCard(atr, replies.toArray(new String[0])));
        }
        return Collections.unmodifiableList(terminals);
    }

    /** The stand-in terminals, shared by every view. */
    public static List<StandInTerminal> terminals() {
        return TERMINALS;
    }

    /** Waits until at least one caller blocks in waitForChange, or the timeout passes. */
    public static boolean awaitWaiter(long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        synchronized (LOCK) {
            while (waiting == 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                LOCK.wait(left);
            }
            return true;
        }
    }

    @Override
    public List<CardTerminal> list(State state) throws CardException {
        List<CardTerminal> result = new ArrayList<CardTerminal>();
        synchronized (LOCK) {
            switch (state) {
            case CARD_INSERTION:
                return new ArrayList<CardTerminal>(inserted);
            case CARD_REMOVAL:
                return new ArrayList<CardTerminal>(removed);
            default:
                for (StandInTerminal terminal : TERMINALS) {
                    if (state == State.ALL
                            || (state == State.CARD_PRESENT) == terminal.isCardPresent()) {
                        result.add(terminal);
                    }
                }
                return result;
            }
        }
    }

    @Override
    public boolean waitForChange(long timeout) throws CardException {
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout is negative");
        }
        long end = timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
        synchronized (LOCK) {
            boolean first = seen == null;
            if (first) {
                seen = counts();
            }
            waiting++;
            LOCK.notifyAll();
            try {
                while (counts().equals(seen)) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        inserted.clear();
                        removed.clear();
                        return false;
                    }
                    LOCK.wait(left);
                }
            } catch (InterruptedException e) {
                throw new CardException(e);
            } finally {
                waiting--;
            }
            Map<StandInTerminal, List<Integer>> now = counts();
            inserted.clear();
            removed.clear();
            for (StandInTerminal terminal : TERMINALS) {
                if (!now.get(terminal).get(0).equals(seen.get(terminal).get(0))) {
                    inserted.add(terminal);
                }
                if (!now.get(terminal).get(1).equals(seen.get(terminal).get(1))) {
                    removed.add(terminal);
                }
            }
            seen = now;
            return true;
        }
    }

    private static Map<StandInTerminal, List<Integer>> counts() {
        Map<StandInTerminal, List<Integer>> counts = new HashMap<StandInTerminal, List<Integer>>();
        for (StandInTerminal terminal : TERMINALS) {
            counts.put(terminal, Arrays.asList(terminal.insertions, terminal.removals));
        }
        return counts;
    }
}
