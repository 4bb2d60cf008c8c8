/*
 * Runs each CommandsV10 method against a card opened with the version 1.0 ATR and compares the
 * exact command APDUs sent, in hex, with expected lists; the replies handed to open answer those
 * commands in order. The cases cover file creation, deletion and selection, chunked reads and
 * writes, RSA keys, PINs, signing, card data, secure messaging under 3DES, status-word errors,
 * rejected replies, and the calls version 1.0 refuses. StandInReader.sent returns every command
 * since open, not only those since its last call.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static tr.gov.norverix.bilgem.uekae.akis.akisCIF.StandInReader.seq;

import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import standin.StandInCard;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.UnsupportedVersionException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.AbstractAkisCommands;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.CommandsV10;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.AkisKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FCI;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileLevel;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.GetDataModes;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.KeyType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.LifeCycle;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.P1P2;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKeyFields;

public class CommandsV10Test {
    /** Historical bytes 55 45 4B 41 45 10 12: CIFFactory's last branch, version 0x1012. */
    private static final String ATR = "3B890055454B414510120000";
    /**
     * FCP template 62 holding tag 82 (file descriptor 0x38) and tag 83 (FID 5015), followed by
     * status 9000.
     */
    private static final String DF_FCP = "6207820138830250159000";
    /**
     * Tag 80 gives the file size 0x012C, which is 300, the length the select and read tests
     * expect.
     */
    private static final String EF_FCP = "620B8002012C820101830251019000";
    private static final String MF_FCP = "620782013883023F009000";
    /**
     * Adds tag 84, the DF name A0000001 that matches NAME.
     */
    private static final String NAMED_FCP = "620D820138830250168404A00000019000";
    private static final byte[] NAME = b("A0000001");
    /**
     * The PIN tests expect each of these bytes to be sent less 0x30, so 31 32 33 34 goes out as 01
     * 02 03 04.
     */
    private static final byte[] PIN = b("31323334");
    private static final byte[] NEW_PIN = b("353637383930");
    private static final byte[] PUK = b("3837363534333231");

    /**
     * Every test opens a fresh card with the version 1.0 ATR and gives it the listed replies.
     */
    private static AbstractAkisCommands open(String... replies) throws Exception {
        return StandInReader.open(ATR, replies);
    }

    @Test
    public void createsDirectoryFiles() throws Exception {
        AbstractAkisCommands v10 = open();
        assertTrue(v10 instanceof CommandsV10);
        // The FID is sent with P2 B7; createDFbyName sends only the name, with P2 37, and its FID
        // 5016 does not appear.
        v10.createDFbyFID(b("5015"), null, null);
        v10.createDFbyName(b("5016"), NAME, null, null);
        assertEquals(Arrays.asList("801000B7025015", "8010003704A0000001"), StandInReader.sent());
    }

    @Test
    public void deletesFilesByNamePathAndByFid() throws Exception {
        AbstractAkisCommands v10 = open();
        // INS follows the FileLevel, 0x11 for DF and 0x16 for EF. P1 follows the addressing,
        // mostly with the values SELECT uses: 00 by FID under MF, 02 under DF, 04 by name, 08 and
        // 09 by path, and 0C and 0D by name path.
        v10.deleteByNamePathFromMF(NAME, FileLevel.DF);
        v10.deleteByNamePathFromDF(b("4546"), FileLevel.EF);
        v10.deleteByFIDUnderMF(b("5015"), FileLevel.DF);
        v10.deleteByFIDUnderDF(b("5101"), FileLevel.EF);
        v10.deleteDFByName(NAME);
        v10.deleteByFIDPathFromMF(b("50155101"), FileLevel.EF);
        v10.deleteByFIDPathFromDF(b("5015"), FileLevel.DF);
        assertEquals(Arrays.asList("80110C0004A0000001", "80160D00024546", "80110000025015", "80160200025101",
                "8011040004A0000001", "801608000450155101", "80110900025015"), StandInReader.sent());
    }

    @Test
    public void selectsFilesAndReadsTheirFcp() throws Exception {
        // Eight replies for eight selections; each FCI below is parsed from the reply at its
        // position.
        AbstractAkisCommands v10 = open(MF_FCP, DF_FCP, EF_FCP, MF_FCP, NAMED_FCP, EF_FCP, EF_FCP, DF_FCP);
        assertEquals("3F00", h(v10.selectMF().getFID()));
        assertEquals("38", h(v10.selectChildDF(b("5015")).getFDB()));
        FCI ef = v10.selectEFUnderDF(b("5101"));
        assertEquals(300, ef.getFileLength());
        assertEquals("01", h(ef.getFDB()));
        assertEquals("5101", h(ef.getFID()));
        // selectParentDF sends P1 03 with no data, and its MF_FCP reply gives FID 3F00.
        assertEquals("3F00", h(v10.selectParentDF().getFID()));
        assertEquals("A0000001", h(v10.selectDFByName(NAME).getDFName()));
        assertEquals("5101", h(v10.selectFromMFByPath(b("50155101")).getFID()));
        assertEquals(300, v10.selectFromDFByPath(b("5101")).getFileLength());
        // selectFileUnderMF uses P1 00, the same as selectMF, with the given FID in place of 3F00.
        assertEquals("5015", h(v10.selectFileUnderMF(b("5015")).getFID()));
        // Version 1.0 SELECT commands carry no Le byte.
        assertEquals(Arrays.asList("00A40000023F00", "00A40100025015", "00A40200025101", "00A40300",
                "00A4040004A0000001", "00A408000450155101", "00A40900025101", "00A40000025015"),
                StandInReader.sent());
    }

    @Test
    public void readsAFileInReadBinaryChunksAndUpdatesItIn196ByteChunks() throws Exception {
        // 300 bytes, more than one READ BINARY of 255 and more than one UPDATE BINARY of 196.
        byte[] file = seq(0, 300);
        AbstractAkisCommands v10 = open(EF_FCP, h(Arrays.copyOf(file, 255)) + "9000",
                h(Arrays.copyOfRange(file, 255, 300)) + "9000");
        // The file is selected first. The reads of 255 bytes (Le FF at offset 0) and 45 bytes (Le
        // 2D at offset 0x00FF) add up to the 300 in EF_FCP's size tag.
        assertArrayEquals(file, v10.readFileBySelectingUnderActiveDF(b("5101")));
        // Writing splits the 300 bytes into 196 (Lc C4 at offset 0) and 104 (Lc 68 at offset
        // 0x00C4).
        v10.updateBinaryFile(file);
        assertEquals(Arrays.asList("00A40200025101", "00B00000FF", "00B000FF2D",
                "00D60000C4" + h(Arrays.copyOf(file, 196)), "00D600C468" + h(Arrays.copyOfRange(file, 196, 300))),
                StandInReader.sent());
    }

    @Test
    public void readsKeyInfoModulusAndExponent() throws Exception {
        String keyList = "000003000001001F02006003000C";
        byte[] modulus = seq(0x80, 128);
        // The first 6982 answers the first listing command, and getKeyInfos then sends it again
        // with Le 08 and takes the key list, as the sent list shows.
        AbstractAkisCommands v10 = open("6982", keyList + "9000", keyList + "9000", h(modulus) + "9000",
                "0100019000");
        AkisKey[] keys = v10.getKeyInfos();
        assertEquals(3, keys.length);
        assertEquals(1, keys[0].keyID);
        assertEquals(KeyType.PRIVATE_RSA, keys[0].type);
        assertEquals(2, keys[1].keyID);
        assertEquals(KeyType.PUBLIC_RSA, keys[1].type);
        assertEquals(KeyType.UNKNOWN, keys[2].type);
        // getMaxKeyID sends its own listing and returns the highest ID, 3, which counts the
        // UNKNOWN entry.
        assertEquals(3, v10.getMaxKeyID());
        // getModulus and getPublicExponent put 0x20 and 0x40 in P1 and the key ID in P2.
        assertArrayEquals(modulus, v10.getModulus((byte) 2));
        assertEquals("010001", h(v10.getPublicExponent((byte) 2)));
        assertEquals(Arrays.asList("801F000000", "801F000008", "801F000000", "801F200200", "801F400200"),
                StandInReader.sent());
    }

    @Test
    public void cardErrorsWhileReadingKeysReachTheCaller() throws Exception {
        AbstractAkisCommands v10 = open("6982", "6982", "6982", "6982", "6982", "6A88", "6A88");
        // getKeyInfos takes all five 6982 replies before the status word reaches the caller, since
        // the two calls after it see 6A88.
        StandInReader.assertStatusWord(0x6982, () -> v10.getKeyInfos());
        StandInReader.assertStatusWord(0x6A88, () -> v10.getPublicExponent((byte) 2));
        StandInReader.assertStatusWord(0x6A88, () -> v10.getModulus((byte) 2));
    }

    @Test
    public void writesPublicAndPrivateKeysAndDeletesAKey() throws Exception {
        AbstractAkisCommands v10 = open();
        RSAKeyFields rsa = new RSAKeyFields();
        rsa.public_Exponent = b("010001");
        rsa.modBytes = seq(0x10, 256);
        // P1 is 0x80 plus the key number. The exponent goes first as D6 03 010001. The 256-byte
        // modulus goes as D7, a zero length byte and the modulus, 258 bytes chained as 230 (Lc E6,
        // CLA 90) and then 28 (Lc 1C, CLA 80).
        v10.writePublicKey(rsa, 1);
        rsa.modBytes = seq(0x20, 128);
        rsa.prime_1 = seq(1, 64);
        rsa.prime_2 = seq(2, 64);
        rsa.exponent_1 = seq(3, 64);
        rsa.exponent_2 = seq(4, 64);
        rsa.coefficient = seq(5, 64);
        // Each private component is 64 bytes and fits in one command built as keyApdu shows, with
        // tags D1 to D5 and their own P2; the 128-byte modulus follows as D7.
        v10.writePrivateKey(rsa, 2);
        // deleteKey puts the key number in P1.
        v10.deleteKey(2);
        byte[] chained = new byte[258];
        chained[0] = (byte) 0xD7;
        System.arraycopy(seq(0x10, 256), 0, chained, 2, 256);
        assertEquals(Arrays.asList("801E814C05D603010001",
                "901E812CE6" + h(Arrays.copyOf(chained, 230)),
                "801E812C1C" + h(Arrays.copyOfRange(chained, 230, 258)),
                keyApdu("9C", "D1", rsa.prime_1), keyApdu("AC", "D2", rsa.prime_2),
                keyApdu("BC", "D3", rsa.exponent_1), keyApdu("CC", "D4", rsa.exponent_2),
                keyApdu("DC", "D5", rsa.coefficient), keyApdu("2C", "D7", rsa.modBytes),
                "801E0200"), StandInReader.sent());
    }

    @Test
    public void verifiesChangesAndUnlocksPinsSendingDigitsAndKeepingTheCallersArrays() throws Exception {
        AbstractAkisCommands v10 = open();
        // verify with false uses P2 80, and changePhaseToAdmin verifies the same PIN at P2 01.
        v10.verify(PIN, false);
        v10.changePhaseToAdmin(PIN);
        // changeDFPIN selects MF and then the DF, then sends both PINs with length bytes, 04 and
        // four digits and 06 and six digits, so Lc is 0C.
        v10.changeDFPIN(b("5015"), PIN, NEW_PIN);
        // changeMFPIN first verifies the old PIN at P2 01, then changes it with P1 01 where the DF
        // change used 02.
        v10.changeMFPIN(PIN, NEW_PIN);
        // unlockDFPIN verifies the PUK at P2 01, selects the DF, sends 8019 with its FID, then
        // sends PUK and new PIN with Lc 0E, which is 1+8+1+4.
        v10.unlockDFPIN(b("5015"), PUK, PIN);
        // The caller's arrays still hold the unconverted bytes after all the calls.
        assertEquals("31323334", h(PIN));
        assertEquals("353637383930", h(NEW_PIN));
        assertEquals("3837363534333231", h(PUK));
        assertEquals(Arrays.asList("002000800401020304", "002000010401020304",
                "00A40000023F00", "00A40000025015", "002402000C040102030406050607080900",
                "00A40000023F00", "002000010401020304", "002401000C040102030406050607080900",
                "00200001080807060504030201", "00A40000025015", "8019053D025015",
                "002402000E0808070605040302010401020304"), StandInReader.sent());
    }

    @Test
    public void signsWithAKeyBlockAndPerformsSecurityOperations() throws Exception {
        byte[] digestInfo = seq(0x30, 35);
        byte[] signature = seq(0x40, 128);
        byte[] hash = seq(0x50, 20);
        AbstractAkisCommands v10 = open("9000", "9000", h(signature) + "9000", h(hash) + "9000");
        // mse and sign both send MSE with P1P2 C3 and the key number. Sign's PSO carries the
        // 35-byte (0x23) digest info and no Le.
        v10.mse((byte) 3);
        assertArrayEquals(signature, v10.sign(digestInfo, (byte) 2));
        // This PSO ends with Le 0x14, which matches the 20-byte reply.
        assertArrayEquals(hash, v10.pso(new P1P2((byte) 0x90, (byte) 0x80), digestInfo));
        assertEquals(Arrays.asList("0022C303", "0022C302", "002A9E9A23" + h(digestInfo),
                "002A908023" + h(digestInfo) + "14"), StandInReader.sent());
    }

    @Test
    public void readsCardDataSerialFreeMemoryAndLifeCycle() throws Exception {
        // 77 (0x4D) bytes counting up from 0, so each byte equals its offset and the results show
        // which offsets are read.
        byte[] system = seq(0, 0x4D);
        String memory = "00000000000000000000";
        AbstractAkisCommands v10 = open(h(seq(0x41, 23)) + "9000", "12349000", "AB9000", "C0DE9000", "9000",
                h(system) + "9000", h(system) + "9000", h(system) + "9000",
                memory.substring(0, 12) + "03" + memory.substring(14) + "9000",
                memory.substring(0, 12) + "05" + memory.substring(14) + "9000");
        // Each mode sends GET DATA with P1 01, the mode in P2 and a fixed Le: 17, 02, 01, 02 and
        // 00 here, 4D for system data and 0A for memory.
        assertArrayEquals(seq(0x41, 23), v10.getData(GetDataModes.copyright));
        assertEquals("1234", h(v10.getData(GetDataModes.chip)));
        assertEquals("AB", h(v10.getData(GetDataModes.cardType)));
        assertEquals("C0DE", h(v10.getData(GetDataModes.romCheckSum)));
        // The cardLabel reply holds only a status word, so getData returns an empty array.
        assertEquals(0, v10.getData(GetDataModes.cardLabel).length);
        // The serial is offsets 0x39-0x3A and 0x3D-0x42 of the system data, skipping two bytes;
        // getSerialForActivation gives the same bytes.
        assertEquals("393A3D3E3F404142", h(v10.getSerial()));
        assertEquals("393A3D3E3F404142", h(v10.getSerialForActivation()));
        // Free memory is offsets 0x49 and 0x4A read as one big-endian number.
        assertEquals(0x494A, v10.getEmptyMemory());
        // The life cycle is byte 6 of the memory data, 03 for ACTIVATION and 05 for OPERATION, and
        // each call sends its own GET DATA.
        assertEquals(LifeCycle.ACTIVATION, v10.getLifeCycle());
        assertEquals(LifeCycle.OPERATION, v10.getLifeCycle());
        assertEquals(Arrays.asList("00CA010117", "00CA010202", "00CA010501", "00CA010802", "00CA010600",
                "00CA01074D", "00CA01074D", "00CA01074D", "00CA01040A", "00CA01040A"), StandInReader.sent());
    }

    @Test
    public void secureMessagingWrapsCommandsAndUnwrapsAnswersUnder3Des() throws Exception {
        byte[] cardReply = b("0123456789ABCDEF");
        AbstractAkisCommands v10 = open(h(cardReply) + "9000");
        // The exchange carries 8 bytes and Le 08. The test decrypts those bytes and the card's
        // reply under the array zero to get the terminal random and the challenge, then builds the
        // session key as random, challenge, random.
        v10.activateSecureMsging();
        List<String> sent = StandInReader.sent();
        assertEquals(1, sent.size());
        String exchange = sent.get(0);
        assertTrue(exchange, exchange.matches("8086000008[0-9A-F]{16}08"));
        byte[] zero = new byte[24];
        byte[] terminalRandom = des3(zero, b(exchange.substring(10, 26)), Cipher.DECRYPT_MODE);
        byte[] challenge = des3(zero, cardReply, Cipher.DECRYPT_MODE);
        byte[] key = new byte[24];
        System.arraycopy(terminalRandom, 0, key, 0, 8);
        System.arraycopy(challenge, 0, key, 8, 8);
        System.arraycopy(terminalRandom, 0, key, 16, 8);

        // GET DATA copyright, Le 0x17: 86 17 <23 bytes> and padding make 32 bytes
        byte[] copyright = seq(0x41, 23);
        byte[] plain = new byte[32];
        plain[0] = (byte) 0x86;
        plain[1] = 0x17;
        System.arraycopy(copyright, 0, plain, 2, 23);
        StandInReader.card.addReply(h(des3(key, plain, Cipher.ENCRYPT_MODE)) + "9000");
        // With secure messaging on, CLA is 04 and Le is 0x20, the 32 bytes of the padded,
        // encrypted answer.
        assertArrayEquals(copyright, v10.getData(GetDataModes.copyright));

        // a command with data and Le: 86 L data and padding, then Le 0x18 for 86 14 <20 bytes> and padding
        byte[] hash = seq(0x50, 20);
        byte[] answer = new byte[24];
        answer[0] = (byte) 0x86;
        answer[1] = 0x14;
        System.arraycopy(hash, 0, answer, 2, 20);
        StandInReader.card.addReply(h(des3(key, answer, Cipher.ENCRYPT_MODE)) + "9000");
        byte[] data = seq(0x60, 20);
        // The 20 data bytes go as 86 14 and the data, padded to 24 bytes and encrypted (Lc 18),
        // and Le 18 asks for the 24-byte encrypted answer.
        assertArrayEquals(hash, v10.pso(new P1P2((byte) 0x90, (byte) 0x80), data));
        byte[] wrapped = new byte[24];
        wrapped[0] = (byte) 0x86;
        wrapped[1] = 0x14;
        System.arraycopy(data, 0, wrapped, 2, 20);

        v10.deactivateSecureMsging();
        // After deactivation, GET DATA goes out plain with CLA 00.
        v10.getData(GetDataModes.memory);
        assertEquals(Arrays.asList(exchange, "04CA010120", "042A908018" + h(des3(key, wrapped, Cipher.ENCRYPT_MODE))
                + "18", "00CA01040A"), StandInReader.sent());
    }

    @Test
    public void cardStatusWordsReachTheCallerAsAkisException() throws Exception {
        AbstractAkisCommands v10 = open("6419", "6A88", "63C2");
        // 6419 on the key listing makes getMaxKeyID return 0 rather than throw, while 6A88 is
        // thrown.
        assertEquals(0, v10.getMaxKeyID());
        StandInReader.assertStatusWord(0x6A88, () -> v10.getMaxKeyID());
        StandInReader.assertStatusWord(0x63C2, () -> v10.verify(PIN, true));
    }

    @Test
    public void rejectsWhatItCannotUse() throws Exception {
        // System data of 66 bytes lacks offset 0x42, which the serial reads. Memory byte 6 is 07,
        // which is neither life cycle. The exchange reply is 2 bytes instead of 8.
        AbstractAkisCommands v10 = open(h(seq(0, 66)) + "9000", "000000000000070000009000", "01029000");
        assertThrows(RuntimeException.class, () -> v10.getSerial());
        assertThrows(RuntimeException.class, () -> v10.getLifeCycle());
        assertThrows(RuntimeException.class, () -> v10.activateSecureMsging());
        assertThrows(RuntimeException.class, () -> v10.putData(new P1P2((byte) 0, (byte) 1), b("00")));
        // Only the first two commands are pinned, since the exchange command is also sent.
        assertEquals(Arrays.asList("00CA01074D", "00CA01040A"), StandInReader.sent().subList(0, 2));
    }

    @Test
    public void commandsThatVersion10LacksThrowUnsupportedVersion() throws Exception {
        AbstractAkisCommands v10 = open();
        assertThrows(UnsupportedVersionException.class, () -> v10.createBinaryEFbySFI(b("5101"), (byte) 1, null, null));
        assertThrows(UnsupportedVersionException.class, () -> v10.deleteCurrent());
        assertThrows(UnsupportedVersionException.class, () -> v10.deleteParentDF());
        assertThrows(UnsupportedVersionException.class, () -> v10.writeBACKey(new byte[16], (byte) 0, (byte) 1));
        assertThrows(UnsupportedVersionException.class, () -> v10.activate(new byte[16]));
        assertThrows(UnsupportedVersionException.class, () -> v10.verifyInit(new byte[16]));
        assertThrows(UnsupportedVersionException.class, () -> v10.verifyPerso(new byte[16]));
        assertThrows(UnsupportedVersionException.class, () -> v10.getChallenge(8));
        assertThrows(UnsupportedVersionException.class, () -> v10.verify((byte) 1, PIN, true));
        assertThrows(UnsupportedVersionException.class, () -> v10.unlockMFPIN(PUK, PIN));
        assertThrows(UnsupportedVersionException.class, () -> v10.changeDFPUK(b("5015"), PUK, PUK));
        assertThrows(UnsupportedVersionException.class, () -> v10.changeMFPUK(PUK, PUK));
        assertThrows(UnsupportedVersionException.class, () -> v10.readBinaryFile(8));
        assertThrows(UnsupportedVersionException.class, () -> v10.createFile(new FCI()));
        assertThrows(UnsupportedVersionException.class, () -> v10.getMechanisms());
        // None of these calls sends a command.
        assertEquals(0, StandInReader.sent().size());
    }

    /**
     * Builds a private-key component command: P1 82, the given P2, an Lc of tag plus length byte
     * plus value, then the tag, the value length and the value.
     */
    private static String keyApdu(String mode, String tag, byte[] value) {
        return String.format("801E82%s%02X%s%02X", mode, value.length + 2, tag, value.length) + h(value);
    }

    /**
     * ECB 3DES taken straight from JCE rather than the library's Crypto class, used to build and
     * check the wire bytes.
     */
    private static byte[] des3(byte[] key, byte[] data, int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "DESede"));
        return cipher.doFinal(data);
    }

    private static byte[] b(String hex) {
        return StandInCard.hex(hex);
    }

    private static String h(byte[] bytes) {
        return StandInReader.hex(bytes);
    }
}
