/*
 * Drives CardEventGenerator through one terminal. The card is taken out, a listener is added, and
 * then a card is inserted and removed; the listener must hear exactly those two events, each
 * within five seconds.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.smartcardio.CardTerminal;

import org.junit.Test;

import standin.StandInCard;
import standin.StandInTerminal;
import standin.StandInTerminals;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.CardEventGenerator;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.SmartCardEventListener;

public class CardEventsTest {

    @Test
    public void aListenerHearsACardInsertedAndRemoved() throws Exception {
        final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
        SmartCardEventListener listener = new SmartCardEventListener() {
            public void cardRemoved(CardTerminal terminal) {
                heard.add("removed " + terminal.getName());
            }

            // Absent and present are left empty because they are also reported alongside the
            // awaited changes and would put extra entries in the queue.
            public void cardAbsent(CardTerminal terminal) {
            }

            public void cardInserted(CardTerminal terminal) {
                heard.add("inserted " + terminal.getName());
            }

            public void cardPresent(CardTerminal terminal) {
            }
        };
        StandInTerminal terminal = (StandInTerminal) StandInReader.terminal();
        // Emptying the terminal first makes the later insertion a change the watcher can see.
        terminal.remove();
        CardEventGenerator.addListener(listener);
        try {
            assertTrue(StandInTerminals.awaitWaiter(5000));
            terminal.insert(new StandInCard(StandInReader.V2_ATR));
            // poll returns null once the timeout passes, so a lost event fails the assertion
            // instead of hanging the test.
            assertEquals("inserted " + terminal.getName(), heard.poll(5, TimeUnit.SECONDS));
            assertTrue(StandInTerminals.awaitWaiter(5000));
            terminal.remove();
            assertEquals("removed " + terminal.getName(), heard.poll(5, TimeUnit.SECONDS));
        } finally {
            // The listener list is static and the watcher keeps running, so the listener is
            // removed to keep it out of later tests.
            CardEventGenerator.removeListener(listener);
        }
    }
}
