/*
 * Checks PKCS11Functions on a scripted card inserted into the default terminal. The test lists
 * slots and terminals, tries to open a session, and then closes it. It confirms that only the MF
 * SELECT is sent and that the card is disconnected after closeSession.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.smartcardio.CommandAPDU;

import org.junit.Test;

import standin.StandInCard;
import standin.StandInTerminal;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.PKCS11Functions;

public class PKCS11FunctionsTest {

    @Test
    public void listsSlotsAndTerminalsAndClosesTheSession() throws Exception {
        // The single reply answers the MF SELECT that openSession sends.
        StandInReader.card = new StandInCard(StandInReader.V2_ATR, "620A82013883023F008A01059000");
        ((StandInTerminal) StandInReader.terminal()).insert(StandInReader.card);
        PKCS11Functions session = new PKCS11Functions();

        assertArrayEquals(new long[] { 1 }, session.getSlotList());
        assertSame(StandInReader.terminal(), session.getTerminalList()[0]);

        // the session selects the MF, then stops at the DF name's hidden charset
        try {
            session.openSession(1);
            fail();
        } catch (RuntimeException e) {
            // The failure arrives as a RuntimeException wrapping UnsupportedEncodingException.
            assertTrue(e.getCause() instanceof UnsupportedEncodingException);
        }
        assertEquals(Arrays.asList("00A4000000"), StandInReader.sent());

        // Closing the session disconnects the card, so transmitting on its basic channel then
        // throws IllegalStateException.
        session.closeSession();
        try {
            StandInReader.card.getBasicChannel().transmit(new CommandAPDU(0, 0xA4, 0, 0));
            fail();
        } catch (IllegalStateException disconnected) {
        }
    }
}
