/*
 * Checks that StandInReader.open picks the command class from the card's ATR and turns away ATRs
 * outside the recognized family. It also checks that a status word other than 9000 reaches the
 * caller as an AkisException carrying that word.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.AkisException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.UnrecognizedCardException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.AbstractAkisCommands;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.CommandsV11;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.CommandsV20;

public class CIFFactoryTest {

    @Test
    public void givesTheCommandSetOfTheCardsVersion() throws Exception {
        assertTrue(StandInReader.open(StandInReader.V121_ATR) instanceof CommandsV11);
        assertTrue(StandInReader.open(StandInReader.V2_ATR) instanceof CommandsV20);
    }

    @Test(expected = UnrecognizedCardException.class)
    public void rejectsAnotherCard() throws Exception {
        StandInReader.open("3B8F8001804F0CA000000306030001000000006A");
    }

    @Test(expected = UnrecognizedCardException.class)
    public void rejectsACardWithFewerThanNineHistoricalBytes() throws Exception {
        // T0 is 0x05, so this ATR has only five historical bytes.
        StandInReader.open("3B0555454B4145");
    }

    @Test
    public void aStatusWordOtherThan9000ReachesTheCallerAsAkisException() throws Exception {
        // The single reply 6A82 answers the SELECT that selectMF sends.
        AbstractAkisCommands commands = StandInReader.open(StandInReader.V2_ATR, "6A82");
        try {
            commands.selectMF();
            fail();
        } catch (AkisException e) {
            // getErrorCode holds the whole two-byte status word.
            assertEquals(0x6A82, e.getErrorCode());
        }
    }
}
