package tr.gov.norverix.bilgem.uekae.akis.akisCIF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.junit.function.ThrowingRunnable;

import standin.StandInCard;
import standin.StandInTerminal;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.AkisException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.AbstractAkisCommands;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.CIFFactory;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.CommandTransmitterPCSC;

/**
 * Opens the library on a stand-in card the way a caller does: the first terminal
 * of TerminalFactory.getDefault(), CommandTransmitterPCSC, CIFFactory.
 */
final class StandInReader {
    /** v1.2.1, Infineon (shared ATR list): CommandsV11. */
    static final String V121_ATR = "3B9F968131FE45806755454B41451252318073B3A180AA";
    /** national eID card: version 0x2212, CommandsV20. */
    static final String V2_ATR = "3B9F978131FE458065544312210831C073F6218081059A";

    static StandInCard card;

    private StandInReader() {
    }

    static CardTerminal terminal() throws Exception {
        return TerminalFactory.getDefault().terminals().list().get(0);
    }

    /** Inserts a card with the given ATR and replies and returns its command set. */
    static AbstractAkisCommands open(String atr, String... replies) throws Exception {
        card = new StandInCard(atr, replies);
        CardTerminal terminal = terminal();
        ((StandInTerminal) terminal).insert(card);
        return CIFFactory.getAkisCIFInstance(new CommandTransmitterPCSC(terminal, false));
    }

    /** The command APDUs the card received, in hex. */
    static List<String> sent() {
        List<String> apdus = new ArrayList<String>();
        for (byte[] apdu : card.received()) {
            apdus.add(hex(apdu));
        }
        return apdus;
    }

    /** Asserts that the call reaches the caller as an AkisException with the given status word. */
    static void assertStatusWord(int sw, ThrowingRunnable call) {
        assertEquals(sw, assertThrows(AkisException.class, call).getErrorCode());
    }

    /** count bytes counting up from first */
    static byte[] seq(int first, int count) {
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            bytes[i] = (byte) (first + i);
        }
        return bytes;
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
