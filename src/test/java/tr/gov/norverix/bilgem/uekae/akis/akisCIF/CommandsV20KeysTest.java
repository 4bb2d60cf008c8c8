/*
 * Drives the version-2 command set through a scripted card and checks two things for each
 * operation: the exact command APDUs the card receives and how the replies are parsed into
 * results. Every test opens a card with StandInReader.open, giving an ATR and the replies in the
 * order the commands are expected. It then calls command methods and compares StandInReader.sent()
 * with the expected hex. Small helpers convert hex, build a minimal SDO header, and assert that a
 * call throws exactly a given exception class. The groups cover keys and PINs, PIN use, signing
 * and decryption, authentication, card data, administration, secure messaging, status-word errors,
 * rejected input and methods this version lacks.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static tr.gov.norverix.bilgem.uekae.akis.akisCIF.StandInReader.seq;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import standin.StandInCard;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.UnsupportedVersionException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.AbstractAkisCommands;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.CommandsV20;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ARR;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ActivationType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Algorithm;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.GetDataModes;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.LifeCycle;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.P1P2;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.PIN;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.SDOHeader;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.SymmetricKey;

/** Card version 2: keys, PINs, signing, authentication, card data and administration. */
public class CommandsV20KeysTest {
    /** national eID card: version 0x2212, V21_UEKAE_INF. */
    private static final String ATR = StandInReader.V2_ATR;
    /** version 0x28D3, V22_UEKAE_NXP. */
    private static final String V22_NXP_ATR = "3B9F978131FE4580655443D3228231C073F621808105D3";
    /** GET DATA memory answers: phase byte 05 (operation) or 03 (activation), then free memory. */
    private static final String OPERATION = "000000050123459000", ACTIVATION = "000000030123459000";

    /**
     * Lets lambdas that throw checked exceptions be passed to the assertThrows helpers below.
     */
    interface Call {
        void run() throws Exception;
    }

    /**
     * Parses a hex string into bytes via StandInCard.hex; the counterpart hex(byte[]) gives
     * upper-case pairs, matching the expected APDU strings.
     */
    private static byte[] bytes(String hex) {
        return StandInCard.hex(hex);
    }

    private static String hex(byte[] bytes) {
        return StandInReader.hex(bytes);
    }

    /**
     * Minimal SDO header with the given key ID; its ARR bytes CB03010101CC03010101 reappear
     * verbatim in the second write APDU of the key tests.
     */
    private static SDOHeader header(int keyID) {
        return new SDOHeader((byte) keyID, null, 3, -1, 1, -1, new ARR(bytes("CB03010101CC03010101")), null, null);
    }

    /**
     * Wraps the expected APDUs in a List so that List.equals against StandInReader.sent() checks
     * count and order as well as content.
     */
    private static List<String> sent(String... apdus) {
        return Arrays.asList(apdus);
    }

    /**
     * fail() throws an AssertionError, which is not an Exception, so it escapes the catch and
     * fails the test when nothing is thrown.
     */
    private static void assertThrows(Class<? extends Exception> expected, Call call) throws Exception {
        try {
            call.run();
            fail();
        } catch (Exception e) {
            // assertSame on the class demands the exact type: a subclass of the expected exception
            // also fails the test.
            assertSame(expected, e.getClass());
        }
    }

    /**
     * Because the match is exact, only a plain RuntimeException passes, not
     * IllegalArgumentException or another subclass.
     */
    private static void assertRejected(Call call) throws Exception {
        assertThrows(RuntimeException.class, call);
    }

    private static void assertUnsupported(Call call) throws Exception {
        assertThrows(UnsupportedVersionException.class, call);
    }


    // J8 keys and PINs on the card

    @Test
    public void genKeyPairWritesTheKeyHeadersAndExponentAndReadsBackTheModulus() throws Exception {
        // 128 bytes, so the modulus reply below needs the two-byte long-form BER length 81 80.
        byte[] modulus = seq(1, 128);
        // The five 9000 replies acknowledge the four PUT DATA writes and the generate command; the
        // sixth reply is the read-back object carrying the modulus under tag 81 with length 8180.
        AbstractAkisCommands card = StandInReader.open(ATR, "9000", "9000", "9000", "9000", "9000",
                "7F498183818180" + hex(modulus) + "9000");
        RSAKey key = card.genKeyPair(128, bytes("010001"), new ARR(bytes("9000000000")), (byte) 2);
        assertArrayEquals(modulus, key.getModulus());
        // The exponent passed as three bytes 010001 comes back left-padded with a zero byte to
        // four.
        assertArrayEquals(bytes("00010001"), key.getPublicExponent());
        // Four PUT DATA (INS DB) writes set up the key objects and exponent, the GENERATE (INS 47)
        // command follows, and a GET DATA (INS CB) reads the public object back.
        assertEquals(sent("00DB3FFF1B4D19BFA00215A0089C028002A10290037F490881818082045F4C01",
                "00DB3FFF15BFA00211A00F9C02000080020000A1059000000000",
                "00DB3FFF0DBFA002097F4906820400010001",
                "00DB3FFF224D20BF90021CA00A9C029E018002A10290037F480D92409340954096409440818180",
                "00DB3FFF18BF900214A0129C0200009E010080020000A1059000000000",
                "00470000054D03BF900200"), StandInReader.sent());
    }

    @Test
    public void writePublicKeyChainsALongModulusAndWritesExponentChrAndCha() throws Exception {
        // 256-byte modulus and 12-byte CHR, long enough to force the modulus write into two
        // chained APDUs.
        byte[] modulus = seq(0x10, 256), chr = seq(0x40, 12);
        AbstractAkisCommands card = StandInReader.open(ATR);
        card.writePublicKey(new RSAKey(header(3), modulus, bytes("010001"), chr, (byte) 5));
        List<String> sent = StandInReader.sent();
        // Seven APDUs: two header writes, two chained modulus parts, then exponent, CHR and CHA.
        assertEquals(7, sent.size());
        assertEquals("00DB3FFF1D4D1BBFA00317A006A104CB03CC037F490C8182010082045F4C015F200C", sent.get(0));
        assertEquals("00DB3FFF12BFA0030EA00CA10ACB03010101CC03010101", sent.get(1));
        // the 271-byte modulus object: 196 bytes with the chaining bit, then 75
        assertTrue(sent.get(2).startsWith("10DB3FFFC4BFA003820109"));
        assertTrue(sent.get(3).startsWith("00DB3FFF4B"));
        // substring(10) drops the five header bytes (CLA INS P1 P2 Lc) of each part, so the two
        // data fields join into the whole modulus object.
        String sdo = sent.get(2).substring(10) + sent.get(3).substring(10);
        // 271 = BFA003 (3) + length 820109 (3) + 0x109 (265) content; 265 = 7F49 (2) + 820104 (3)
        // + 81 820100 (4) + 256 modulus bytes. Split as 0xC4 = 196 plus 0x4B = 75.
        assertEquals(2 * 271, sdo.length());
        assertEquals("BFA0038201097F4982010481820100" + hex(modulus), sdo);
        assertEquals("00DB3FFF0DBFA003097F4906820400010001", sent.get(4));
        // CHR goes under tag 5F20 with length 0C (12), and the CHA value 05 comes from the last
        // constructor argument.
        assertEquals("00DB3FFF16BFA003127F490F5F200C" + hex(chr), sent.get(5));
        assertEquals("00DB3FFF0BBFA003077F49045F4C0105", sent.get(6));
    }

    @Test
    public void writePrivateKeyWritesEachComponent() throws Exception {
        // Five 32-byte CRT components with distinct starting values, so a swapped component would
        // show up in the comparison.
        byte[] p = seq(0x01, 32), q = seq(0x21, 32), dP = seq(0x41, 32), dQ = seq(0x61, 32), qInv = seq(0x81, 32);
        byte[] modulus = seq(0xA1, 64);
        AbstractAkisCommands card = StandInReader.open(ATR);
        card.writePrivateKey(new RSAKey(header(3), p, q, dP, dQ, qInv, modulus));
        List<String> sent = StandInReader.sent();
        assertEquals(8, sent.size());
        assertEquals("00DB3FFF1F4D1DBF900319A0089E01A104CB03CC037F480C922093209520962094208140", sent.get(0));
        assertEquals("00DB3FFF15BF900311A00F9E0101A10ACB03010101CC03010101", sent.get(1));
        // The writes go out in tag order 92 to 96, which pairs 94 with qInv and 95/96 with dP/dQ,
        // not the constructor's argument order p, q, dP, dQ, qInv.
        String[] tags = {"92", "93", "94", "95", "96"};
        byte[][] values = {p, q, qInv, dP, dQ};
        for (int i = 0; i < tags.length; i++) {
            // Lc 0x29 = 41 = BF9003 (3) + 25 (1) + 7F48 (2) + 22 (1) + tag (1) + length 20 (1) +
            // 32 value bytes.
            assertEquals("00DB3FFF29BF9003257F4822" + tags[i] + "20" + hex(values[i]), sent.get(2 + i));
        }
        // The modulus is written last, under tag 81 with length 0x40 = 64.
        assertEquals("00DB3FFF49BF9003457F48428140" + hex(modulus), sent.get(7));
    }

    @Test
    public void writeSymmetricKeyWritesTheEncAndMacKeys() throws Exception {
        byte[] mac = seq(0x20, 16), enc = seq(0x30, 16);
        AbstractAkisCommands card = StandInReader.open(ATR);
        card.writeSymmetricKey(new SymmetricKey(new SDOHeader((byte) 4, null, 3, -1, -1, -1,
                new ARR(bytes("9000000000")), null, null), mac, enc));
        // The enc key is written first under tag 91, then the mac key under tag 90, each 16 bytes
        // (length 10).
        assertEquals(sent("00DB3FFF144D12BF8A040EA0069A01A1029003A20491109010",
                "00DB3FFF10BF8A040CA00A9A0103A1059000000000",
                "00DB3FFF18BF8A0414A2129110" + hex(enc),
                "00DB3FFF18BF8A0414A2129010" + hex(mac)), StandInReader.sent());
    }

    @Test
    public void writePINWritesHeaderAndValue() throws Exception {
        AbstractAkisCommands card = StandInReader.open(ATR);
        card.writePIN(new PIN(new SDOHeader((byte) 1, null, 3, -1, -1, -1, new ARR(bytes("9000000000")), null, null),
                (byte) 4, (byte) 8, bytes("31323334"), null));
        // In the value object, tag 80 carries 08 and tag 81 carries 04, the reverse of the two
        // byte arguments' order, and tag 82 carries the PIN bytes.
        assertEquals(sent("00DB3FFF174D15BF810111A0069A01A10290037F4106800181018204",
                "00DB3FFF10BF81010CA00A9A0103A1059000000000",
                "00DB3FFF13BF81010F7F410C800108810104820431323334"), StandInReader.sent());
    }

    @Test
    public void readPublicKeyReadsHeaderModulusExponentChrAndCha() throws Exception {
        byte[] modulus = seq(0x80, 128);
        // Five replies answer, in order, the five GET DATA commands: header, modulus, exponent,
        // CHR and CHA.
        AbstractAkisCommands card = StandInReader.open(ATR, "BFA0010AA00880020800A10290039000",
                "BFA00181877F498183818180" + hex(modulus) + "9000",
                "BFA001087F49058203010001" + "9000",
                "BFA001127F490F5F200C" + hex(seq(0x40, 12)) + "9000",
                "BFA001077F49045F4C01059000");
        RSAKey key = card.readPublicKey((byte) 1);
        // 0x800 comes from 80020800 in the header reply, and the access bytes 9003 from A1029003.
        assertEquals(0x800, key.header.len);
        assertArrayEquals(bytes("9003"), key.header.access.toByteArray());
        assertArrayEquals(modulus, key.getModulus());
        assertArrayEquals(bytes("010001"), key.getPublicExponent());
        // Both flags are true because the CHR and CHA replies carried 5F20 and 5F4C data.
        assertTrue(key.isCHRExists());
        assertTrue(key.isCHAExists());
        assertEquals(sent("00CB3FFF084D06BFA00102A08000",
                "00CB3FFF0B4D09BFA001057F4902818000",
                "00CB3FFF0B4D09BFA001057F4902828000",
                "00CB3FFF0C4D0ABFA001067F49035F208000",
                "00CB3FFF0C4D0ABFA001067F49035F4C8000"), StandInReader.sent());
    }

    @Test
    public void readPrivateKeySymmetricKeyAndPINReadTheirHeaders() throws Exception {
        // The replies are the private key header, the symmetric key header, the PIN header and the
        // PIN value object.
        AbstractAkisCommands card = StandInReader.open(ATR, "BF90040DA00B9E010180020800A10290039000",
                "BF8A0508A0069A01039B01029000", "BF810108A0069A01039B01019000", "BF8101087F41068001088101049000");
        RSAKey privateKey = card.readPrivateKey((byte) 4);
        // nonRepFlag 1 comes from 9E0101 in the first reply.
        assertEquals(1, privateKey.header.nonRepFlag);
        assertEquals(0x800, privateKey.header.len);
        assertArrayEquals(bytes("9003"), privateKey.header.access.toByteArray());
        SymmetricKey symmetricKey = card.readSymmetricKey((byte) 5);
        // The try counts come from 9A0103 (maximum 3) and 9B0102 (remaining 2); the PIN header's
        // 9B0101 gives 1.
        assertEquals(3, symmetricKey.header.maxTryCount);
        assertEquals(2, symmetricKey.header.remTryCount);
        // readPIN sends two GET DATA commands, header then 7F41 object, so three reads yield four
        // APDUs.
        PIN pin = card.readPIN((byte) 1);
        assertEquals(3, pin.header.maxTryCount);
        assertEquals(1, pin.header.remTryCount);
        assertEquals(sent("00CB3FFF084D06BF900402A08000", "00CB3FFF084D06BF8A0502A08000",
                "00CB3FFF084D06BF810102A08000", "00CB3FFF094D07BF8101037F418000"), StandInReader.sent());
    }

    @Test
    public void deleteKeyQueryObjectAndDeactivateObject() throws Exception {
        // Replies: 9000 for the delete, 9000 and 6A88 for the two queries, 9000 and 6A88 for the
        // two deactivations.
        final AbstractAkisCommands card = StandInReader.open(ATR, "9000", "9000", "6A88", "9000", "6A88");
        // Sent with class 80, INS 1E and the object tag BFA003 built from 0xA0 and key ID 3.
        card.deleteKey(0xA0, (byte) 3);
        assertTrue(card.queryObject(0x90, (byte) 3));
        // 6A88 makes queryObject return false rather than throw; compare 6A82 in the status-word
        // test, which is thrown.
        assertFalse(card.queryObject(0x8A, (byte) 9));
        // deactivateObject sends only a GET DATA query for the object, and a 6A88 answer makes it
        // throw a RuntimeException.
        card.deactivateObject(0xA0, (byte) 3);
        assertThrows(RuntimeException.class, () -> card.deactivateObject(0xA0, (byte) 7));
        assertEquals(sent("801E000003BFA003", "00CB3FFF064D04BF90038000", "00CB3FFF064D04BF8A098000",
                "00CB3FFF064D04BFA0038000", "00CB3FFF064D04BFA0078000"), StandInReader.sent());
    }

    // J9 PINs in use

    @Test
    public void verifySetsTheDFBitOfThePINReferenceOutsideTheMF() throws Exception {
        AbstractAkisCommands card = StandInReader.open(ATR);
        // The flag true leaves the reference at 01; false sets bit 0x80, turning key 2 into P2 82.
        card.verify((byte) 1, bytes("313233343536"), true);
        card.verify((byte) 2, bytes("31323334"), false);
        assertEquals(sent("0020000106313233343536", "002000820431323334"), StandInReader.sent());
    }

    @Test
    public void changePINAsksTheCardInOperationAndWritesThePINInActivation() throws Exception {
        // OPERATION answers the first phase query, 9000 the change command, ACTIVATION the second
        // phase query.
        AbstractAkisCommands card = StandInReader.open(ATR, OPERATION, "9000", ACTIVATION);
        // The GET DATA memory query comes first. In operation phase the PIN goes out as CHANGE
        // REFERENCE DATA (INS 24) with old and new values and P2 81.
        card.changeDFPIN((byte) 1, bytes("31323334"), bytes("35363738"));
        // In activation phase, only the new PIN is written, straight into the PIN object by PUT
        // DATA, and the old one is not sent.
        card.changeMFPIN((byte) 2, bytes("31323334"), bytes("35363738"));
        assertEquals(sent("00CA010407", "00240081083132333435363738",
                "00CA010407", "00DB3FFF0DBF8102097F4106820435363738"), StandInReader.sent());
    }

    @Test
    public void unlockPINVerifiesThePUKThenResetsThePIN() throws Exception {
        AbstractAkisCommands card = StandInReader.open(ATR);
        // The PUK is verified with P2 83, then RESET RETRY COUNTER (INS 2C) P1 02 P2 81 carries
        // the 8 PUK bytes followed by the 4 new PIN bytes.
        card.unlockDFPIN((byte) 3, bytes("3132333435363738"), (byte) 1, bytes("34333231"));
        // With a null new PIN the MF form verifies the PUK with P2 03, then resets with P1 03 and
        // no data field.
        card.unlockMFPIN((byte) 3, bytes("3132333435363738"), (byte) 1, null);
        assertEquals(sent("00200083083132333435363738", "002C02810C313233343536373834333231",
                "00200003083132333435363738", "002C0301"), StandInReader.sent());
    }

    @Test
    public void unlockPINWithoutAPUKSendsTheNewPINOnly() throws Exception {
        AbstractAkisCommands card = StandInReader.open(ATR);
        // A null PUK skips VERIFY, and the reset carries the new PIN only.
        card.unlockDFPIN((byte) 3, null, (byte) 1, bytes("34333231"));
        assertEquals(sent("002C02810434333231"), StandInReader.sent());
    }

    // J10 sign and decrypt

    @Test
    public void signSetsTheAlgorithmAndKeyThenComputesTheSignature() throws Exception {
        byte[] hash = seq(0x50, 32), signature = seq(0x11, 128);
        // Replies: 9000 for each MSE, the signature for the first PSO, A1 for the second.
        AbstractAkisCommands card = StandInReader.open(ATR, "9000", hex(signature) + "9000", "9000", "A19000");
        // MSE SET (INS 22, P1 41, P2 B6) carries the algorithm byte under tag 80 and the key ID
        // under 84; PSO (2A 9E 9A) then sends the hash with Le 00.
        assertArrayEquals(signature, card.sign(Algorithm.PKCS_PSS, Algorithm.SHA_256, (byte) 1, hash));
        assertArrayEquals(bytes("A1"), card.sign(Algorithm.PKCS_1_5, Algorithm.SHA_1, (byte) 2, hash));
        assertEquals(sent("002241B606800191840101", "002A9E9A20" + hex(hash) + "00",
                "002241B606800182840102", "002A9E9A20" + hex(hash) + "00"), StandInReader.sent());
    }

    @Test
    public void decryptChainsALongCryptogram() throws Exception {
        // 256-byte cryptogram, split 196 + 60 (0x3C) with the chaining class 10 on the first part.
        byte[] cryptogram = seq(0x01, 256), plain = seq(0x70, 16);
        AbstractAkisCommands card = StandInReader.open(ATR, "9000", "9000", hex(plain) + "9000");
        assertArrayEquals(plain, card.decrypt(Algorithm.OAEP, Algorithm.SHA_256, (byte) 2, cryptogram));
        // Decryption uses the B8 template in MSE and PSO P1P2 80 82.
        assertEquals(sent("002241B8068001C8840102",
                "102A8082C4" + hex(Arrays.copyOf(cryptogram, 196)) + "00",
                "002A80823C" + hex(Arrays.copyOfRange(cryptogram, 196, 256)) + "00"), StandInReader.sent());
    }

    // J11 authentication

    @Test
    public void getChallengeInChunksAndMutualAuthenticate() throws Exception {
        // 200 bytes exceed the 196-byte chunk, so two GET CHALLENGE commands are needed.
        byte[] challenge = seq(0x30, 200), answer = seq(0x60, 40);
        // The cast holds only while the factory returns CommandsV20 for this ATR.
        CommandsV20 card = (CommandsV20) StandInReader.open(ATR, hex(Arrays.copyOf(challenge, 196)) + "9000",
                hex(Arrays.copyOfRange(challenge, 196, 200)) + "9000", hex(answer) + "9000");
        // The two GET CHALLENGE commands ask for Le C4 (196) and 04, and their answers are
        // concatenated.
        assertArrayEquals(challenge, card.getChallenge(200));
        assertArrayEquals(answer, card.mutualAuthenticate(seq(0x01, 40)));
        // The 40-byte mutual authentication data is sent with Le 28 (40), so the expected answer
        // has the data's own length.
        assertEquals(sent("00840000C4", "0084000004", "0082000028" + hex(seq(0x01, 40)) + "28"),
                StandInReader.sent());
    }

    @Test
    public void internalAuthenticateSetsTheEnvironmentThenSignsTheChallenge() throws Exception {
        byte[] keyRef = seq(0x41, 12), challenge = seq(0x01, 16);
        AbstractAkisCommands card = StandInReader.open(ATR, "9000", "AA9000", "9000", "BB9000");
        // The key-reference form adds tag 83 with the 12 reference bytes to the key ID, giving Lc
        // 0x14 = 20.
        assertArrayEquals(bytes("AA"), card.internalAuthenticate(Algorithm.ISO_9796_2_S_2, Algorithm.SHA_256,
                keyRef, (byte) 5, challenge));
        assertArrayEquals(bytes("BB"), card.internalAuthenticate(Algorithm.ISO_9796_2_S_1, Algorithm.SHA_1,
                (byte) 6, challenge));
        assertEquals(sent("002241A4148001EE840105830C" + hex(keyRef), "0088000010" + hex(challenge) + "00",
                "002241A4068001D9840106", "0088000010" + hex(challenge) + "00"), StandInReader.sent());
    }

    @Test
    public void externalAuthenticateInItsThreeForms() throws Exception {
        byte[] keyRef = seq(0x41, 12), longData = seq(0x01, 200), data = seq(0x90, 16);
        // Six 9000 replies cover the first call's MSE and two chained parts and the second call's
        // MSE and command; CC answers the third call's command.
        AbstractAkisCommands card = StandInReader.open(ATR, "9000", "9000", "9000", "9000", "9000", "9000",
                "CC9000");
        // 200 bytes of data are chained 196 + 4.
        card.externalAuthenticate(Algorithm.ISO_9796_2_S_1, Algorithm.SHA_256, keyRef, (byte) 5, longData);
        // This form carries only the key reference (tag 83, Lc 0x11 = 17) and no key ID.
        card.externalAuthenticate(Algorithm.ISO_9796_2_S_2, Algorithm.SHA_1, keyRef, data);
        assertArrayEquals(bytes("CC"),
                card.externalAuthenticate(Algorithm.ISO_9796_2_S_2, Algorithm.SHA_256, (byte) 7, data));
        // External authentication uses MSE P1 81, where sign and internal authentication use 41.
        assertEquals(sent("002281A4148001EA840105830C" + hex(keyRef),
                "10820000C4" + hex(Arrays.copyOf(longData, 196)) + "00",
                "0082000004" + hex(Arrays.copyOfRange(longData, 196, 200)) + "00",
                "002281A41180016D830C" + hex(keyRef), "0082000010" + hex(data) + "00",
                "002281A4068001FE840107", "0082000010" + hex(data) + "00"), StandInReader.sent());
    }

    @Test
    public void verifyCertificateWithTheDefaultKeyAndWithAKeyReference() throws Exception {
        byte[] keyRef = seq(0x41, 12), certificate = seq(0x01, 300), shortCertificate = seq(0x20, 100);
        AbstractAkisCommands card = StandInReader.open(ATR);
        // The default-key form puts 830101 in MSE. The 300-byte certificate is chained 196 + 104
        // (0x68).
        card.verifyCertificate(Algorithm.ISO_9796_2_S_2, Algorithm.SHA_256, certificate);
        // A 100-byte certificate fits one APDU (Lc 0x64), and the MSE carries the 12-byte
        // reference under tag 83.
        card.verifyCertificate(Algorithm.ISO_9796_2_S_1, Algorithm.SHA_1, keyRef, shortCertificate);
        assertEquals(sent("002281B606800116830101",
                "102A00AEC4" + hex(Arrays.copyOf(certificate, 196)) + "00",
                "002A00AE68" + hex(Arrays.copyOfRange(certificate, 196, 300)) + "00",
                "002281B61180010D830C" + hex(keyRef), "002A00AE64" + hex(shortCertificate) + "00"),
                StandInReader.sent());
    }

    // J12 card data

    @Test
    public void getDataAsksEachModeForItsLength() throws Exception {
        byte[] modes = {GetDataModes.copyright, GetDataModes.chip, GetDataModes.atr, GetDataModes.memory,
            GetDataModes.cardType, GetDataModes.cardLabel, GetDataModes.romCheckSum, GetDataModes.userInfo,
            GetDataModes.versionInfo, GetDataModes.serialNumber, GetDataModes.oaoaPublicKey, GetDataModes.company,
            GetDataModes.applicationUnit, GetDataModes.cardSerialNumber, GetDataModes.currentDate,
            GetDataModes.atrOptionalBytes, GetDataModes.gemKeySeeds};
        // Expected answer lengths, position for position with modes; getData must choose this Le
        // itself from the mode.
        int[] lengths = {28, 2, 23, 7, 1, 32, 2, 16, 31, 8, 0x87, 16, 8, 8, 4, 2, 80};
        AbstractAkisCommands card = StandInReader.open(ATR);
        List<String> expected = new ArrayList<String>();
        for (int i = 0; i < modes.length; i++) {
            // Each reply is added just before its call, so the queue holds one answer at a time.
            StandInReader.card.addReply(hex(seq(modes[i], lengths[i])) + "9000");
            assertArrayEquals(seq(modes[i], lengths[i]), card.getData(modes[i]));
            // GET DATA with P1 01, P2 the mode byte and Le the mode's length.
            expected.add(String.format("00CA01%02X%02X", modes[i], lengths[i]));
        }
        assertEquals(expected, StandInReader.sent());
        // an NXP chip gives a shorter version information
        card = StandInReader.open(V22_NXP_ATR);
        card.getData(GetDataModes.versionInfo);
        assertEquals(sent("00CA010A18"), StandInReader.sent());
    }

    @Test
    public void getMechanismsListsTheRSAMechanismsOfTheCommands() throws Exception {
        AbstractAkisCommands card = StandInReader.open(ATR);
        // CKM_RSA_PKCS_KEY_PAIR_GEN, CKM_RSA_PKCS, CKM_RSA_PKCS_OAEP, CKM_RSA_PKCS_PSS
        assertArrayEquals(new long[]{0x0, 0x1, 0x9, 0xD}, card.getMechanisms());
    }

    @Test
    public void putDataWritesTheDataUnderP1P2() throws Exception {
        AbstractAkisCommands card = StandInReader.open(ATR);
        // The P1P2 pair becomes P1 and P2 of PUT DATA (INS DA), followed by Lc 04 and the data.
        card.putData(new P1P2((byte) 0x01, (byte) 0x06), bytes("414B4953"));
        assertEquals(sent("00DA010604414B4953"), StandInReader.sent());
    }

    @Test
    public void serialFreeMemoryAndLifeCycle() throws Exception {
        // Seven replies for seven APDUs: memory query; query and serial; query and serial; query
        // for the life cycle; serial for activation.
        AbstractAkisCommands card = StandInReader.open(ATR, OPERATION, OPERATION, "01020304050607089000",
                ACTIVATION, "A1A2A3A49000", ACTIVATION, "B1B2B3B49000");
        // 0x012345 is the three bytes after the phase byte 05 in the memory answer.
        assertEquals(0x012345, card.getEmptyMemory());
        // In operation phase the serial comes from GET DATA P2 0B with Le 8.
        assertArrayEquals(bytes("0102030405060708"), card.getSerial());
        // In activation phase the serial comes from proprietary 80 1B 00 11 with Le 00, here 4
        // bytes.
        assertArrayEquals(bytes("A1A2A3A4"), card.getSerial());
        assertSame(LifeCycle.ACTIVATION, card.getLifeCycle());
        // getSerialForActivation sends no phase query first.
        assertArrayEquals(bytes("B1B2B3B4"), card.getSerialForActivation());
        assertEquals(sent("00CA010407", "00CA010407", "00CA010B08", "00CA010407", "801B001100", "00CA010407",
                "801B001100"), StandInReader.sent());
    }

    // J13 card administration

    @Test
    public void formatAndTerminateCardUsage() throws Exception {
        AbstractAkisCommands card = StandInReader.open(ATR);
        // Without an access argument the rule bytes after 2F01 are 01; with (byte) 3 they become
        // 03.
        card.format(bytes("2F01"));
        card.format(bytes("2F01"), (byte) 3);
        card.terminateCardUsage();
        assertEquals(sent("8040000018621682013883023F008A0105A10ACB032F0101CC032F0101",
                "80CD5CF8E5550C9F551BD75306420BCAD289DCAF822503DADADFABF6A4", "00FE0000"), StandInReader.sent());
    }

    @Test
    public void activateChainsLongDataAndCodesTheGEMType() throws Exception {
        // 250 bytes go out as 248 (0xF8) with class 90, the chaining bit on class 80, then 2.
        byte[] data = seq(0x01, 250), gem = seq(0x40, 16);
        AbstractAkisCommands card = StandInReader.open(ATR);
        card.activate(data);
        // The GEM type sets P2 01; plain activation uses 00.
        card.activate(gem, ActivationType.GEM);
        assertEquals(sent("90860000F8" + hex(Arrays.copyOf(data, 248)),
                "8086000002" + hex(Arrays.copyOfRange(data, 248, 250)), "8086000110" + hex(gem)), StandInReader.sent());
    }

    @Test
    public void verifyInitAndVerifyPersoSendTheirKeys() throws Exception {
        byte[] initKey = seq(0x01, 16), persoKey = seq(0x21, 16);
        AbstractAkisCommands card = StandInReader.open(ATR);
        card.verifyInit(initKey);
        card.verifyPerso(persoKey);
        // P2 01 selects the init key and P2 02 the perso key, each sent with Le 00.
        assertEquals(sent("8020000110" + hex(initKey) + "00", "8020000210" + hex(persoKey) + "00"),
                StandInReader.sent());
    }

    // J14 secure messaging: the key hash name is a hidden (empty) string

    @Test
    public void deviceAuthSecureMessagingStopsAtTheHashNameAndCommandsStayPlain() throws Exception {
        final AbstractAkisCommands card = StandInReader.open(ATR, "01020304050607089000");
        final byte[] k = seq(0x01, 32), r = seq(0x41, 8);
        // The exception is thrown before any APDU, so the card still has nothing recorded on the
        // next line.
        assertThrows(IllegalArgumentException.class, () -> card.activateSecureMsgingDeviceAuth(k, r, k, r));
        assertTrue(StandInReader.sent().isEmpty());
        card.deactivateSecureMsging();
        // After deactivation GET CHALLENGE goes out unwrapped, exactly 0084000008.
        assertArrayEquals(bytes("0102030405060708"), card.getChallenge(8));
        assertEquals(sent("0084000008"), StandInReader.sent());
    }

    // error paths

    @Test
    public void aCardStatusWordReachesTheCallerAsAkisException() throws Exception {
        // Each reply serves one command; the 9000 acknowledges sign's MSE so that 6982 fails its
        // PSO.
        final AbstractAkisCommands card = StandInReader.open(ATR, "63C2", "9000", "6982", "6A82", "6A88");
        StandInReader.assertStatusWord(0x63C2, () -> card.verify((byte) 1, bytes("31323334"), true));
        StandInReader.assertStatusWord(0x6982, () -> card.sign(Algorithm.PKCS_1_5, Algorithm.SHA_1, (byte) 1, seq(0, 32)));
        // Unlike 6A88 in the query test, 6A82 from queryObject is thrown, not turned into false.
        StandInReader.assertStatusWord(0x6A82, () -> card.queryObject(0x90, (byte) 1));
        StandInReader.assertStatusWord(0x6A88, () -> card.readPublicKey((byte) 1));
        // Five APDUs: verify, MSE, PSO, query and header read, so each failing call stops at its
        // failing command.
        assertEquals(5, StandInReader.sent().size());
    }

    @Test
    public void inputTheCodeRejectsIsNotSent() throws Exception {
        final AbstractAkisCommands card = StandInReader.open(ATR);
        final byte[] data = seq(0, 16);
        // A 15-byte challenge is refused; the 16-byte one is accepted in the internal
        // authentication test.
        assertRejected(() -> card.internalAuthenticate(Algorithm.ISO_9796_2_S_1, Algorithm.SHA_1, (byte) 1,
                seq(0, 15)));
        // An 11-byte key reference is refused where 12 bytes pass elsewhere.
        assertRejected(() -> card.internalAuthenticate(Algorithm.ISO_9796_2_S_1, Algorithm.SHA_1, seq(0, 11),
                (byte) 1, data));
        assertRejected(() -> card.externalAuthenticate(Algorithm.PKCS_1_5, Algorithm.SHA_1, (byte) 1, data));
        assertRejected(() -> card.sign(Algorithm.OAEP, Algorithm.SHA_1, (byte) 1, data));
        assertRejected(() -> card.decrypt(Algorithm.PKCS_PSS, Algorithm.SHA_1, (byte) 1, data));
        assertRejected(() -> card.verifyCertificate(Algorithm.ISO_9796_2_S_1, Algorithm.SHA_1, seq(0, 5), data));
        assertRejected(() -> card.verifyCertificate(Algorithm.PKCS_1_5, Algorithm.SHA_1, data));
        // Tag 0x81 is refused by deleteKey, while 0xA0 passes in the delete test.
        assertRejected(() -> card.deleteKey(0x81, (byte) 1));
        assertRejected(() -> card.putData(new P1P2((byte) 1, (byte) 6), new byte[0]));
        assertRejected(() -> card.verify((byte) 1, null, true));
        // Every refusal above happens before anything is transmitted.
        assertTrue(StandInReader.sent().isEmpty());
        // a phase byte that is no life cycle; a short memory answer
        final AbstractAkisCommands card2 = StandInReader.open(ATR, "000000070123459000", "0000009000");
        assertRejected(() -> card2.getLifeCycle());
        assertRejected(() -> card2.getEmptyMemory());
    }

    @Test
    public void commandsVersion2LacksThrowUnsupportedVersionException() throws Exception {
        final AbstractAkisCommands card = StandInReader.open(ATR);
        final byte[] pin = bytes("31323334"), fid = bytes("3F00");
        // Each of these methods throws UnsupportedVersionException on this card without sending an
        // APDU, as the final assertion checks.
        assertUnsupported(() -> card.getKeyInfos());
        assertUnsupported(() -> card.getMaxKeyID());
        assertUnsupported(() -> card.getModulus((byte) 1));
        assertUnsupported(() -> card.getPublicExponent((byte) 1));
        assertUnsupported(() -> card.writePublicKey(null, 1));
        assertUnsupported(() -> card.writePrivateKey(null, 1));
        assertUnsupported(() -> card.writeBACKey(pin, (byte) 1, (byte) 1));
        assertUnsupported(() -> card.deleteKey(1));
        assertUnsupported(() -> card.verify(pin, true));
        assertUnsupported(() -> card.changeDFPIN(fid, pin, pin));
        assertUnsupported(() -> card.changeDFPUK(fid, pin, pin));
        assertUnsupported(() -> card.changeMFPIN(pin, pin));
        assertUnsupported(() -> card.changeMFPUK(pin, pin));
        assertUnsupported(() -> card.unlockDFPIN(fid, pin, pin));
        assertUnsupported(() -> card.unlockMFPIN(pin, pin));
        assertUnsupported(() -> card.mse((byte) 1));
        assertUnsupported(() -> card.sign(pin, (byte) 1));
        assertUnsupported(() -> card.format(pin, true));
        assertUnsupported(() -> card.changePhaseToAdmin(pin));
        assertUnsupported(() -> card.changePhaseToOperation());
        assertUnsupported(() -> card.logout());
        assertTrue(StandInReader.sent().isEmpty());
    }
}
