/*
 * Runs each CommandsV11 method against a card opened with StandInReader.V121_ATR and compares the
 * command APDUs sent with exact expected lists; the replies given to open answer them in order.
 * Besides files, keys, PINs, signing and card data, it pins where version 1.1 differs from 1.0.
 * SELECT and PSO carry Le, reads take 256 bytes per command, PINs go out unconverted and unlock
 * uses INS 2C. Secure messaging and the newer commands are refused before anything is sent.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import standin.StandInCard;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.UnsupportedVersionException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.AbstractAkisCommands;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.AkisKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FCI;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileLevel;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.GetDataModes;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.KeyType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.LifeCycle;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.P1P2;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKeyFields;

/** The jobs of card versions 1.1 to 1.3 (CommandsV11), on a v1.2.1 Infineon card. */
public class CommandsV11Test {

    private static final String ATR = StandInReader.V121_ATR;
    /**
     * PUK is eight bytes and the PINs four, which sets the length bytes and Lc values in the PIN
     * tests.
     */
    private static final String PIN = "31323334", NEW_PIN = "35363738", PUK = "3132333435363738";

    static byte[] b(String hex) {
        return StandInCard.hex(hex);
    }

    /** n bytes counting up from first, in hex. */
    static String seq(int n, int first) {
        byte[] bytes = new byte[n];
        for (int i = 0; i < n; i++) {
            bytes[i] = (byte) (first + i);
        }
        return StandInReader.hex(bytes);
    }

    /**
     * Compares with every command sent since open, so each test must list all of them.
     */
    static void assertSent(String... apdus) {
        assertEquals(Arrays.asList(apdus), StandInReader.sent());
    }


    @Test
    public void createsDFsByFIDAndByName() throws Exception {
        AbstractAkisCommands c = StandInReader.open(ATR);
        c.createDFbyFID(b("5015"), null, null);
        c.createDFbyName(b("5016"), b("A000000001"), null, null);
        // The name's own length, 05, is sent, and the FID 5016 is not.
        assertSent("801000B7025015", "8010003705A000000001");
    }

    @Test
    public void deletesByFIDAndByNamePath() throws Exception {
        AbstractAkisCommands c = StandInReader.open(ATR);
        c.deleteByFIDUnderMF(b("5015"), FileLevel.DF);
        c.deleteByFIDUnderDF(b("2F01"), FileLevel.EF);
        c.deleteByNamePathFromMF(b("A0000001"), FileLevel.DF);
        c.deleteByNamePathFromDF(b("A0000002"), FileLevel.EF);
        // INS is 11 for DF and 16 for EF, with P1 00, 02, 0C and 0D as in version 1.0.
        assertSent("80110000025015", "80160200022F01", "80110C0004A0000001", "80160D0004A0000002");
    }

    @Test
    public void selectsFilesAndReadsTheirFCI() throws Exception {
        AbstractAkisCommands c = StandInReader.open(ATR, "620483023F009000", "6204830250159000",
                "620D820138830250168404A00000019000", "620B8002002082010183022F019000",
                "620483023F009000", "620D820138830250178404A00000029000", "620483022F029000",
                "620483022F039000");
        FCI[] fci = { c.selectMF(), c.selectFileUnderMF(b("5015")), c.selectChildDF(b("5016")),
                c.selectEFUnderDF(b("2F01")), c.selectParentDF(), c.selectDFByName(b("A0000002")),
                c.selectFromMFByPath(b("50152F02")), c.selectFromDFByPath(b("2F03")) };
        String[] fids = { "3F00", "5015", "5016", "2F01", "3F00", "5017", "2F02", "2F03" };
        for (int i = 0; i < fids.length; i++) {
            assertEquals(fids[i], StandInReader.hex(fci[i].getFID()));
        }
        assertEquals("A0000001", StandInReader.hex(fci[2].getDFName()));
        assertEquals(0x20, fci[3].getFileLength());
        // Each SELECT ends with Le 00; selectParentDF sends P1 03 with only that Le.
        assertSent("00A40000023F0000", "00A4000002501500", "00A4010002501600", "00A40200022F0100", "00A4030000",
                "00A4040004A000000200", "00A408000450152F0200", "00A40900022F0300");
    }

    @Test
    public void readsAFileInChunksAndUpdatesIt() throws Exception {
        // The FCP's size 0x0130 is 304 bytes, read as 256 at offset 0 and 48 at offset 0x0100,
        // both asked with Le 00.
        AbstractAkisCommands c = StandInReader.open(ATR, "620B80020130820101830201019000",
                seq(256, 0) + "9000", seq(48, 0) + "9000");
        assertEquals(seq(256, 0) + seq(48, 0), StandInReader.hex(c.readFileBySelectingUnderActiveDF(b("0101"))));
        // 250 bytes are written as 196 (Lc C4 at offset 0) and 54 (Lc 36 at offset 0x00C4).
        c.updateBinaryFile(b(seq(250, 1)));
        assertSent("00A4020002010100", "00B0000000", "00B0010000", "00D60000C4" + seq(196, 1),
                "00D600C436" + seq(54, 197));
    }

    @Test
    public void listsKeysAndReadsTheirModulusAndExponent() throws Exception {
        // A header and two entries, as the string's parts split them, with key 3 listed before key
        // 1; the results keep that order.
        String keys = "0000020000" + "03001F00" + "01006000" + "9000";
        AbstractAkisCommands c = StandInReader.open(ATR, keys, keys, seq(128, 7) + "9000", "0100019000");
        AkisKey[] infos = c.getKeyInfos();
        assertEquals(2, infos.length);
        assertEquals(3, infos[0].keyID);
        assertEquals(KeyType.PRIVATE_RSA, infos[0].type);
        assertEquals(1, infos[1].keyID);
        assertEquals(KeyType.PUBLIC_RSA, infos[1].type);
        // getMaxKeyID gives the highest ID, 3, not the last one listed, and each listing is a
        // single command with Le 00.
        assertEquals(3, c.getMaxKeyID());
        assertEquals(seq(128, 7), StandInReader.hex(c.getModulus((byte) 3)));
        assertEquals("010001", StandInReader.hex(c.getPublicExponent((byte) 3)));
        assertSent("801F000000", "801F000000", "801F200300", "801F400300");
    }

    @Test
    public void writesAndDeletesKeys() throws Exception {
        AbstractAkisCommands c = StandInReader.open(ATR);
        RSAKeyFields key = new RSAKeyFields();
        key.public_Exponent = b("010001");
        key.modBytes = b(seq(256, 0));
        key.prime_1 = b("11");
        key.prime_2 = b("22");
        key.exponent_1 = b("33");
        key.exponent_2 = b("44");
        key.coefficient = b("55");
        // P1 is 0x80 plus the key number and P2 is F0. The 256-byte modulus goes as D7 00 and 228
        // bytes under CLA 90, then 28 bytes under CLA 80.
        c.writePublicKey(key, 2);
        key.modBytes = b("6677");
        // Each private component goes in its own command as tag, length and value, with the
        // two-byte modulus last.
        c.writePrivateKey(key, 3);
        c.deleteKey(2);
        assertSent("801E82F005D603010001", "901E82F0E6D700" + seq(228, 0), "801E82F01C" + seq(28, 228),
                "801E83F003D10111", "801E83F003D20122", "801E83F003D30133", "801E83F003D40144",
                "801E83F003D50155", "801E83F004D7026677", "801E0200");
    }

    @Test
    public void verifiesAndChangesAndUnlocksDFPINs() throws Exception {
        AbstractAkisCommands c = StandInReader.open(ATR);
        // PINs go out as given, with P2 81 for the DF PIN and 82 for its PUK.
        c.verify(b(PIN), false);
        // Each DF change selects MF and then the DF; the data is the old and new values, each with
        // a length byte, so Lc is 0A for 4+4 and 12 for 8+8.
        c.changeDFPIN(b("5015"), b(PIN), b(NEW_PIN));
        c.changeDFPUK(b("5015"), b(PUK), b(PUK));
        // Unlock uses INS 2C with the PUK and the new PIN, Lc 0E.
        c.unlockDFPIN(b("5015"), b(PUK), b(NEW_PIN));
        String mf = "00A40000023F0000", df = "00A4000002501500";
        assertSent("0020008104" + PIN, mf, df, "002400810A04" + PIN + "04" + NEW_PIN, mf, df,
                "0024008212" + "08" + PUK + "08" + PUK, mf, df, "002C00810E08" + PUK + "04" + NEW_PIN);
    }

    @Test
    public void changesMFPINsInTheAdminPhaseAndUnlocksThem() throws Exception {
        AbstractAkisCommands c = StandInReader.open(ATR);
        // The MF PIN uses P2 01 and the MF PUK P2 02. changeMFPIN and changeMFPUK each select MF
        // and verify the old value first, while unlockMFPIN only selects MF.
        c.changePhaseToAdmin(b(PUK));
        c.changeMFPIN(b(PIN), b(NEW_PIN));
        c.changeMFPUK(b(PUK), b(NEW_PIN));
        c.unlockMFPIN(b(PUK), b(NEW_PIN));
        String mf = "00A40000023F0000";
        assertSent("0020000108" + PUK, mf, "0020000104" + PIN, "002400010A04" + PIN + "04" + NEW_PIN,
                mf, "0020000108" + PUK, "002400020E08" + PUK + "04" + NEW_PIN,
                mf, "002C00010E08" + PUK + "04" + NEW_PIN);
    }

    @Test
    public void signsAndRunsSecurityOperations() throws Exception {
        AbstractAkisCommands c = StandInReader.open(ATR, "9000", "A1B2C39000", "9000", seq(128, 9) + "9000");
        c.mse((byte) 3);
        // Both PSO commands end with Le 00, and sign sends its own MSE with the key number first.
        assertEquals("A1B2C3", StandInReader.hex(c.pso(new P1P2((byte) 0x80, (byte) 0x86), b("0A0B0C"))));
        assertEquals(seq(128, 9), StandInReader.hex(c.sign(b(seq(20, 1)), (byte) 4)));
        assertSent("0022C303", "00A2D35CA27DCE8776", "0022C304", "002A9E9A14" + seq(20, 1) + "00");
    }

    @Test
    public void readsCardData() throws Exception {
        // 81 (0x51) bytes counting up from 0, so each byte equals its offset.
        String system = seq(81, 0) + "9000";
        AbstractAkisCommands c = StandInReader.open(ATR, seq(11, 0x20) + "9000", system, system, system,
                "00000000000000000500009000", "00000000000000000300009000");
        // Memory data is asked for with Le 0B and returned whole.
        assertEquals(seq(11, 0x20), StandInReader.hex(c.getData(GetDataModes.memory)));
        // The serial is offsets 57 to 64 in a row; the activation serial is offsets 59-60 followed
        // by 63-68.
        assertEquals(seq(8, 57), StandInReader.hex(c.getSerial()));
        assertEquals(seq(2, 59) + seq(6, 63), StandInReader.hex(c.getSerialForActivation()));
        // Free memory is three bytes, offsets 76 to 78.
        assertEquals(0x4C4D4E, c.getEmptyMemory());
        // The life cycle is byte 8 of the memory data, 05 for OPERATION and 03 for ACTIVATION.
        assertEquals(LifeCycle.OPERATION, c.getLifeCycle());
        assertEquals(LifeCycle.ACTIVATION, c.getLifeCycle());
        assertSent("00CA01040B", "00CA010751", "00CA010751", "00CA010751", "00CA01040B", "00CA01040B");
    }

    @Test
    public void secureMessagingStopsAtTheHiddenKeyFactoryName() throws Exception {
        AbstractAkisCommands c = StandInReader.open(ATR);
        try {
            c.activateSecureMsging();
            fail();
        } catch (RuntimeException e) {
            // The failure comes before any command is sent, and its message names
            // NoSuchAlgorithmException.
            assertTrue(e.getMessage().contains("NoSuchAlgorithmException"));
            assertTrue(StandInReader.sent().isEmpty());
        }
    }

    @Test
    public void cardErrorsReachTheCallerAndBadDataIsRejected() throws Exception {
        // One reply per command: two errors, an FCP with only tag 80 (size 0x10) followed by 6982
        // on the read, 6419, 68 bytes of system data where 81 are asked for, and a memory reply
        // whose byte 8 is 07.
        AbstractAkisCommands c = StandInReader.open(ATR, "6A82", "63C2", "6204800200109000", "6982", "6419",
                seq(68, 0) + "9000", "00000000000000000700009000");
        StandInReader.assertStatusWord(0x6A82, () -> c.selectEFUnderDF(b("2F01")));
        StandInReader.assertStatusWord(0x63C2, () -> c.verify(b(PIN), true));
        StandInReader.assertStatusWord(0x6982, () -> c.readFileBySelectingUnderActiveDF(b("2F01")));
        assertEquals(0, c.getMaxKeyID());
        assertThrows(RuntimeException.class, () -> c.getSerial());
        assertThrows(RuntimeException.class, () -> c.getLifeCycle());
        assertThrows(RuntimeException.class, () -> c.putData(new P1P2((byte) 1, (byte) 3), b("41")));
        // Seven commands for seven replies, so putData is refused without sending anything.
        assertEquals(7, StandInReader.sent().size());
    }

    @Test
    public void commandsOfOtherVersionsAreUnsupported() throws Exception {
        AbstractAkisCommands c = StandInReader.open(ATR);
        for (ThrowingRunnable call : new ThrowingRunnable[] { () -> c.createBinaryEFbySFI(b("2F01"), (byte) 1, null, null),
                () -> c.createBinaryEFbyFID(b("2F01"), null, null), () -> c.deleteCurrent(), () -> c.deleteParentDF(),
                () -> c.writeBACKey(new byte[16], (byte) 0, (byte) 1), () -> c.activate(new byte[128]),
                () -> c.verifyInit(new byte[16]), () -> c.verifyPerso(new byte[16]), () -> c.getChallenge(8),
                () -> c.verify((byte) 1, b(PIN), true), () -> c.activateSecureMsging("D1", "740727", "120415"),
                () -> c.createFile(new FCI()), () -> c.readBinaryFile(8), () -> c.closeEF() }) {
            // Each call must throw UnsupportedVersionException, and the check after the loop
            // requires that none sent a command.
            assertThrows(UnsupportedVersionException.class, call);
        }
        assertTrue(StandInReader.sent().isEmpty());
    }
}
