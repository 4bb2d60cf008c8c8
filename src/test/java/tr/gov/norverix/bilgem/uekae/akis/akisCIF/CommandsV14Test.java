/*
 * Runs each command of a version 1.4 card object and checks two things: the exact APDUs it sends,
 * given as hex, and the values it builds from the card's answers. Each test opens a card from the
 * same ATR and queues the answers the card gives, in the order the commands use them. assertSent
 * then compares the commands sent since that open. The last tests check three cases: a status word
 * other than 9000 reaches the caller, bad data is refused before sending, and commands this
 * version lacks throw UnsupportedVersionException without sending anything.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static tr.gov.norverix.bilgem.uekae.akis.akisCIF.CommandsV11Test.assertSent;
import static tr.gov.norverix.bilgem.uekae.akis.akisCIF.CommandsV11Test.b;
import static tr.gov.norverix.bilgem.uekae.akis.akisCIF.CommandsV11Test.seq;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.UnsupportedVersionException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.AbstractAkisCommands;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.CommandsV14;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.AkisKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FCI;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileLevel;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.GetDataModes;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.KeyType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.LifeCycle;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.P1P2;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKeyFields;

/** The jobs of card version 1.4 (CommandsV14), on an NXP card. */
public class CommandsV14Test {

    /** No public ATR reaches version 1.4; CIFFactory reads 0x1413 (V14_UEKAE_NXP) from this one. */
    private static final String ATR = "3B9F968131FE45806714134B41451000318073B3A180";

    @Test
    public void createsBinaryEFsAndDFs() throws Exception {
        AbstractAkisCommands c = StandInReader.open(ATR);
        // CREATE FILE (INS E0) carries an FCP template 62 with tag 82 value 01 for a binary EF and
        // the FID under 83. With an SFI it gains 88 01 18, which is SFI 3 shifted left by three
        // bits (3 << 3 = 0x18) as in ISO 7816-4.
        c.createBinaryEFbyFID(b("2F01"), null, null);
        c.createBinaryEFbySFI(b("2F02"), (byte) 3, null, null);
        // DFs get 82 01 38 instead of 82 01 01. createDFbyName adds the 7-byte name under tag 84,
        // raising Lc from 0x0C to 0x15 = 12 + 9.
        c.createDFbyFID(b("5015"), null, null);
        c.createDFbyName(b("5016"), b("A0000002471001"), null, null);
        assertSent("00E000000C620A82010183022F01860130", "00E000000F620D82010183022F02860130880118",
                "00E000000C620A82013883025015860130",
                "00E0000015621382013883025016" + "8407A0000002471001" + "860130");
    }

    @Test
    public void deletesFiles() throws Exception {
        AbstractAkisCommands c = StandInReader.open(ATR);
        // Each DELETE FILE (INS E4) sets P1 by reference kind: 00 current, 01 FID under MF, 02
        // under the current DF, 03 parent, 04 DF name, 08 and 09 a path from MF or DF. At this
        // version no trailing byte follows the data.
        c.deleteCurrent();
        c.deleteByFIDUnderMF(b("5015"), FileLevel.DF);
        c.deleteByFIDUnderDF(b("2F01"), FileLevel.EF);
        c.deleteDFByName(b("A0000001"));
        c.deleteParentDF();
        c.deleteByFIDPathFromMF(b("50152F01"), FileLevel.EF);
        c.deleteByFIDPathFromDF(b("2F02"), FileLevel.EF);
        assertSent("00E40000", "00E40100025015", "00E40200022F01", "00E4040004A0000001", "00E40300",
                "00E408000450152F01", "00E40900022F02");
    }

    @Test
    public void selectsFilesAndReadsTheirFCI() throws Exception {
        // Each answer is an FCP followed by 9000, one per select below, in order.
        AbstractAkisCommands c = StandInReader.open(ATR, "620483023F009000", "6204830250159000",
                "620D820138830250168404A00000019000", "620B8002002082010183022F019000",
                "620483023F009000", "620D820138830250178404A00000029000", "620483022F029000",
                "620483022F039000");
        // Each select is SELECT (INS A4) with P2 00 and a trailing Le 00, using the same P1 values
        // as DELETE FILE.
        FCI[] fci = { c.selectMF(), c.selectFileUnderMF(b("5015")), c.selectChildDF(b("5016")),
                c.selectEFUnderDF(b("2F01")), c.selectParentDF(), c.selectDFByName(b("A0000002")),
                c.selectFromMFByPath(b("50152F02")), c.selectFromDFByPath(b("2F03")) };
        String[] fids = { "3F00", "5015", "5016", "2F01", "3F00", "5017", "2F02", "2F03" };
        for (int i = 0; i < fids.length; i++) {
            assertEquals(fids[i], StandInReader.hex(fci[i].getFID()));
        }
        assertEquals("A0000002", StandInReader.hex(fci[5].getDFName()));
        // The fourth answer carries 80 02 00 20, so its file length is 0x20 = 32.
        assertEquals(0x20, fci[3].getFileLength());
        assertSent("00A4000000", "00A4000002501500", "00A4010002501600", "00A40200022F0100", "00A4030000",
                "00A4040004A000000200", "00A408000450152F0200", "00A40900022F0300");
    }

    @Test
    public void readsAFileInChunksAndUpdatesIt() throws Exception {
        // Tag 80 of the first answer gives a file length of 0x0130 = 304. The read covers it as
        // 256 bytes at offset 0 and 48 at offset 0x100, both with Le 00.
        AbstractAkisCommands c = StandInReader.open(ATR, "620B80020130820101830201019000",
                seq(256, 0) + "9000", seq(48, 0) + "9000");
        assertEquals(seq(256, 0) + seq(48, 0), StandInReader.hex(c.readFileBySelectingUnderActiveDF(b("0101"))));
        // 250 bytes go out as 196 (Lc C4) at offset 0 and 54 (Lc 36) at offset 0xC4 = 196, so one
        // UPDATE BINARY carries at most 196 bytes.
        c.updateBinaryFile(b(seq(250, 1)));
        assertSent("00A4020002010100", "00B0000000", "00B0010000", "00D60000C4" + seq(196, 1),
                "00D600C436" + seq(54, 197));
    }

    @Test
    public void listsKeysAndReadsTheirModulusAndExponent() throws Exception {
        // The key list is queued twice because getKeyInfos and getMaxKeyID each send 801F000000.
        // The maximum is 4, the higher of the listed IDs 1 and 4.
        String keys = "0000020000" + "01006000" + "04001F00" + "9000";
        AbstractAkisCommands c = StandInReader.open(ATR, keys, keys, seq(128, 7) + "9000", "0100019000");
        AkisKey[] infos = c.getKeyInfos();
        assertEquals(2, infos.length);
        assertEquals(1, infos[0].keyID);
        assertEquals(KeyType.PUBLIC_RSA, infos[0].type);
        assertEquals(4, infos[1].keyID);
        assertEquals(KeyType.PRIVATE_RSA, infos[1].type);
        assertEquals(4, c.getMaxKeyID());
        // Modulus and exponent use the same INS 1F with P1 20 and 40, the key ID 4 in P2 and Le
        // 00.
        assertEquals(seq(128, 7), StandInReader.hex(c.getModulus((byte) 4)));
        assertEquals("010001", StandInReader.hex(c.getPublicExponent((byte) 4)));
        assertSent("801F000000", "801F000000", "801F200400", "801F400400");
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
        // writePublicKey sends the exponent under tag D6, then the 256-byte modulus under D7 in
        // two parts. The first 228 bytes go with class 90, which sets the ISO 7816 chaining bit;
        // Lc 0xE6 = 230 counts the D7 00 header. The last 28 bytes go with class 80.
        c.writePublicKey(key, 2);
        // writePrivateKey sends one command per CRT field, under tags D1 to D5 in the order
        // prime_1, prime_2, exponent_1, exponent_2, coefficient.
        c.writePrivateKey(key, 3);
        // The 16-byte key is split into two 8-byte halves under tags B1 and B3 in one command of
        // Lc 0x14 = 20.
        c.writeBACKey(b(seq(16, 0xA0)), (byte) 1, (byte) 5);
        // deleteKey puts the key ID 2 in P1 and sends no data.
        c.deleteKey(2);
        assertSent("801E820005D603010001", "901E8200E6D700" + seq(228, 0), "801E82001C" + seq(28, 228),
                "801E830003D10111", "801E830003D20122", "801E830003D30133", "801E830003D40144",
                "801E830003D50155", "801E850114B108" + seq(8, 0xA0) + "B308" + seq(8, 0xA8), "801E0200");
    }

    @Test
    public void getsAChallengeAndAuthenticatesMutually() throws Exception {
        CommandsV14 c = (CommandsV14) StandInReader.open(ATR, seq(8, 0x51) + "9000", seq(40, 0x61) + "9000");
        assertEquals(seq(8, 0x51), StandInReader.hex(c.getChallenge(8)));
        // MUTUAL AUTHENTICATE carries the 40 bytes with Lc 28 and asks for 40 back with Le 28.
        assertEquals(seq(40, 0x61), StandInReader.hex(c.mutualAuthenticate(b(seq(40, 1)))));
        assertSent("0084000008", "0082000028" + seq(40, 1) + "28");
    }

    @Test
    public void readsAndWritesCardData() throws Exception {
        // getSerial, getSerialForActivation and getEmptyMemory each read the same 81-byte system
        // answer with 00CA010751 (Le 0x51 = 81), so it is queued three times.
        String system = seq(81, 0) + "9000";
        AbstractAkisCommands c = StandInReader.open(ATR, seq(11, 0x20) + "9000", "9000", system, system, system,
                "00000000000000000500009000", "00000000000000000300009000");
        assertEquals(seq(11, 0x20), StandInReader.hex(c.getData(GetDataModes.memory)));
        // PUT DATA copies P1 01 and P2 03 of the P1P2 object straight into the header.
        c.putData(new P1P2((byte) 1, (byte) 3), b("414243"));
        assertEquals(seq(8, 57), StandInReader.hex(c.getSerial()));
        assertEquals(seq(8, 57), StandInReader.hex(c.getSerialForActivation()));
        assertEquals(0x4C4D4E, c.getEmptyMemory());
        // getLifeCycle reads the 11-byte memory data with 00CA01040B. The two answers differ only
        // in one byte, 05 and 03, which give OPERATION and ACTIVATION.
        assertEquals(LifeCycle.OPERATION, c.getLifeCycle());
        assertEquals(LifeCycle.ACTIVATION, c.getLifeCycle());
        assertSent("00CA01040B", "00DA010303414243", "00CA010751", "00CA010751", "00CA010751", "00CA01040B",
                "00CA01040B");
    }

    @Test
    public void putsMoreThan127BytesOfData() throws Exception {
        // 200 bytes still take a one-byte Lc, C8, with no length prefix in the data.
        StandInReader.open(ATR).putData(new P1P2((byte) 1, (byte) 8), b(seq(200, 0)));
        assertSent("00DA0108C8" + seq(200, 0));
    }

    @Test
    public void activatesAndVerifiesTheInitAndPersoKeys() throws Exception {
        AbstractAkisCommands c = StandInReader.open(ATR);
        // ACTIVATE (INS 86) carries 128 bytes with Lc 80. verifyInit and verifyPerso both send
        // VERIFY (INS 20) and differ only in P2, 01 and 02.
        c.activate(b(seq(128, 0)));
        c.verifyInit(b(seq(16, 0x10)));
        c.verifyPerso(b(seq(16, 0x20)));
        assertSent("8086000080" + seq(128, 0), "8020000110" + seq(16, 0x10), "8020000210" + seq(16, 0x20));
    }

    @Test
    public void basicAccessControlStopsAtTheHiddenHashName() throws Exception {
        AbstractAkisCommands c = StandInReader.open(ATR);
        try {
            // The two SELECTs asserted below, MF and then a 7-byte application name, go out before
            // the message digest is requested and the call fails.
            c.activateSecureMsging("D23145890", "740727", "120415");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("MessageDigest not available"));
        }
        assertSent("00A4000000", "00A4040007A000000247100100");
    }

    @Test
    public void cardErrorsReachTheCallerAndBadDataIsRejected() throws Exception {
        // Answers are consumed in order: 6A82 by selectMF, 6982 by VERIFY, a 16-byte file's FCP
        // and then 6B00 by the read, 6419 by the key list, and a 68-byte answer by getSerial.
        AbstractAkisCommands c = StandInReader.open(ATR, "6A82", "6982", "6204800200109000", "6B00", "6419",
                seq(68, 0) + "9000");
        StandInReader.assertStatusWord(0x6A82, () -> c.selectMF());
        StandInReader.assertStatusWord(0x6982, () -> c.verifyInit(new byte[16]));
        StandInReader.assertStatusWord(0x6B00, () -> c.readFileBySelectingUnderActiveDF(b("2F01")));
        // An error status on the key list gives a maximum of 0 rather than an exception.
        assertEquals(0, c.getMaxKeyID());
        // 68 bytes are fewer than the 81 the serial is read from, so the call throws.
        assertThrows(RuntimeException.class, () -> c.getSerial());
        assertThrows(RuntimeException.class, () -> c.putData(new P1P2((byte) 1, (byte) 3), new byte[0]));
        // Six commands match the six answers; the empty putData is refused before anything is
        // sent.
        assertEquals(6, StandInReader.sent().size());
    }

    @Test
    public void commandsOfOtherVersionsAreUnsupported() throws Exception {
        AbstractAkisCommands c = StandInReader.open(ATR);
        byte[] pin = b("31323334");
        // Each call must throw without any command reaching the card, which the final check on
        // sent() confirms.
        for (ThrowingRunnable call : new ThrowingRunnable[] { () -> c.deleteByNamePathFromMF(b("A0000001"), FileLevel.DF),
                () -> c.deleteByNamePathFromDF(b("A0000001"), FileLevel.DF), () -> c.closeEF(),
                () -> c.verify(pin, true), () -> c.verify((byte) 1, pin, true), () -> c.changePhaseToAdmin(pin),
                () -> c.changeDFPIN(b("5015"), pin, pin), () -> c.changeDFPUK(b("5015"), pin, pin),
                () -> c.changeMFPIN(pin, pin), () -> c.changeMFPUK(pin, pin), () -> c.unlockDFPIN(b("5015"), pin, pin),
                () -> c.unlockMFPIN(pin, pin), () -> c.mse((byte) 1), () -> c.pso(new P1P2((byte) 0, (byte) 0), pin),
                () -> c.sign(pin, (byte) 1), () -> c.activateSecureMsging(), () -> c.createFile(new FCI()),
                () -> c.readBinaryFile(8) }) {
            assertThrows(UnsupportedVersionException.class, call);
        }
        assertTrue(StandInReader.sent().isEmpty());
    }
}
