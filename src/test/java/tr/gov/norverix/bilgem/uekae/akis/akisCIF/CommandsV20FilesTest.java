/*
 * Tests the file commands of a version 2.0 card object and checks each APDU sent and each FCI
 * parsed from the FCP answers. The commands cover creating files from FCI objects, deleting and
 * selecting them, and reading, updating and erasing binary and record EFs. MF, DF, EF and REC are
 * the FCP templates returned to SELECT and are reused across tests. DATA is a 300-byte pattern
 * that makes chunk boundaries visible. Each test opens a card from StandInReader.V2_ATR, or from
 * V22_ATR, and compares StandInReader.sent() with the expected commands. The last tests cover
 * three cases: status words other than 9000 become exceptions, rejected input sends nothing, and
 * some commands are missing at this version.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.UnsupportedVersionException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.AbstractAkisCommands;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ARR;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FCI;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FDB;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileDescriptor;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileLevel;

public class CommandsV20FilesTest {
    /** V2.2, NXP: version 0x28D3. */
    static final String V22_ATR = "3B9F978131FE4580655443D3228231C073F621808105D3";

    static final byte[] DF_NAME = {(byte) 0xA0, 0, 0, 0, 1};
    /**
     * The ARR body is tag 8C of length 3; FCPs carry it under tag A1 as A1 05 8C 03 03 30 30.
     */
    static final ARR ARR_8C = new ARR(new byte[]{(byte) 0x8C, 3, 3, 0x30, 0x30});

    /** FCPs a card answers to SELECT: MF, a named DF, a 300-byte binary EF with SFI 3, a record EF of 8 bytes. */
    static final String MF = "6207820138" + "83023F00";
    static final String DF = "620E820138" + "83023D00" + "8405A000000001";
    /**
     * 80 02 01 2C gives length 300, 82 01 01 marks a binary EF, and 88 01 18 encodes SFI 3 as 3 <<
     * 3 = 0x18.
     */
    static final String EF = "62158002012C" + "820101" + "83022F01" + "880118" + "A1058C03033030";
    /**
     * In 82 05 02 00 00 04 02 the last two bytes are the record length 4 and the record count 2,
     * matching the file length 8 = 4 × 2. createFile writes 16 and 2 in the same places.
     */
    static final String REC = "620F80020008" + "82050200000402" + "83022F02";
    static final String OK = "9000";

    static final byte[] DATA = new byte[300];
    static {
        for (int i = 0; i < DATA.length; i++) {
            // The byte cast keeps the low eight bits of i * 7, so neighbouring chunks hold
            // different bytes.
            DATA[i] = (byte) (i * 7);
        }
    }

    static String data(int from, int to) {
        return StandInReader.hex(Arrays.copyOfRange(DATA, from, to));
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void createFileSendsTheFCPOfADFABinaryEFAndARecordEF() throws Exception {
        AbstractAkisCommands card = StandInReader.open(StandInReader.V2_ATR);
        // The DF's FCP holds 82, 83 FID, 87 with the fifth argument, A1 ARR and 84 name. Lc 0x1B =
        // 27 is the 25-byte template plus its 62 19 header.
        card.createFile(new FCI(0, new FDB(FileDescriptor.DedicatedFile), bytes(0x3D, 0), DF_NAME, bytes(0x3D, 1), (byte) 0, ARR_8C));
        // A binary EF gets 82 01 01, its SFI tag, and its size 300 as 81 02 01 2C at the end.
        FCI ef = new FCI(300, new FDB(FileDescriptor.Binary), bytes(0x2F, 1), null, null, (byte) 3, ARR_8C);
        card.createFile(ef);
        // With SFI 0 the record EF's template ends in an empty 88 00 tag.
        card.createFile(new FCI(0, new FDB(FileDescriptor.FixedRecord, 16, 2), bytes(0x2F, 2), null, null, (byte) 0, ARR_8C));
        assertEquals(Arrays.asList(
                "00E000001B" + "6219" + "820138" + "83023D00" + "87023D01" + "A1058C03033030" + "8405A000000001",
                "00E0000017" + "6215" + "820101" + "83022F01" + "A1058C03033030" + "880118" + "8102012C",
                "00E0000016" + "6214" + "82050200001002" + "83022F02" + "A1058C03033030" + "8800"),
                StandInReader.sent());
        assertEquals(3, ef.getSFI());
    }

    @Test
    public void deletesFilesByEachReference() throws Exception {
        AbstractAkisCommands card = StandInReader.open(StandInReader.V2_ATR);
        // Unlike version 1.4, each DELETE FILE here ends with an extra 00 byte after the header or
        // data.
        card.deleteCurrent();
        card.deleteByFIDUnderMF(bytes(0x3D, 0), FileLevel.DF);
        card.deleteByFIDUnderDF(bytes(0x2F, 1), FileLevel.EF);
        card.deleteDFByName(DF_NAME);
        card.deleteParentDF();
        card.deleteByFIDPathFromMF(bytes(0x3D, 0, 0x2F, 1), FileLevel.EF);
        card.deleteByFIDPathFromDF(bytes(0x2F, 2), FileLevel.EF);
        assertEquals(Arrays.asList("00E4000000", "00E40100023D0000", "00E40200022F0100", "00E4040005A00000000100",
                "00E4030000", "00E40800043D002F0100", "00E40900022F0200"), StandInReader.sent());
    }

    @Test
    public void selectsFilesAndReadsTheirFCI() throws Exception {
        // One answer per select below, in order; the third is a DF with FID 3D01 and no name.
        AbstractAkisCommands card = StandInReader.open(StandInReader.V2_ATR,
                MF + OK, DF + OK, "620782013883023D01" + OK, EF + OK, DF + OK, DF + OK, EF + OK, REC + OK);
        FCI mf = card.selectMF();
        assertArrayEquals(bytes(0x3F, 0), mf.getFID());
        // getFDB returns the raw bytes of tag 82, here the single DF byte 38.
        assertArrayEquals(bytes(0x38), mf.getFDB());
        assertArrayEquals(DF_NAME, card.selectFileUnderMF(bytes(0x3D, 0)).getDFName());
        assertArrayEquals(bytes(0x3D, 1), card.selectChildDF(bytes(0x3D, 1)).getFID());
        FCI ef = card.selectEFUnderDF(bytes(0x2F, 1));
        assertEquals(300, ef.getFileLength());
        assertArrayEquals(bytes(0x01), ef.getFDB());
        assertEquals(3, ef.getSFI());
        assertArrayEquals(ARR_8C.toByteArray(), ef.getARR().toByteArray());
        // The parent select is answered with the DF template, so its FID is 3D00.
        assertArrayEquals(bytes(0x3D, 0), card.selectParentDF().getFID());
        assertArrayEquals(bytes(0x3D, 0), card.selectDFByName(DF_NAME).getFID());
        assertArrayEquals(bytes(0x2F, 1), card.selectFromMFByPath(bytes(0x3D, 0, 0x2F, 1)).getFID());
        FCI rec = card.selectFromDFByPath(bytes(0x2F, 2));
        assertEquals(8, rec.getFileLength());
        // The record EF's length 8 comes from tag 80, and getFDB returns all five descriptor
        // bytes.
        assertArrayEquals(bytes(0x02, 0, 0, 4, 2), rec.getFDB());
        assertEquals(Arrays.asList("00A4000000", "00A40000023D0000", "00A40100023D0100", "00A40200022F0100",
                "00A4030000", "00A4040005A00000000100", "00A40800043D002F0100", "00A40900022F0200"),
                StandInReader.sent());
    }

    @Test
    public void selectsAnEFWhoseFCPHasAnEmptySFITag() throws Exception {
        // createFile writes 88 00 for an EF without a short file identifier
        AbstractAkisCommands card = StandInReader.open(StandInReader.V2_ATR,
                "621080020010" + "820101" + "83022F03" + "8800" + "8A0105" + OK);
        FCI ef = card.selectEFUnderDF(bytes(0x2F, 3));
        assertArrayEquals(bytes(0x2F, 3), ef.getFID());
        assertEquals(16, ef.getFileLength());
        assertArrayEquals(bytes(0x01), ef.getFDB());
        // An empty 88 tag yields SFI 0, the same value createFile turns into 88 00.
        assertEquals(0, ef.getSFI());
    }

    @Test
    public void getFIDSelectsTheMFThenTheDFByName() throws Exception {
        AbstractAkisCommands card = StandInReader.open(StandInReader.V2_ATR, MF + OK, DF + OK);
        // The FID comes from the second FCP, the one returned when selecting by name.
        assertArrayEquals(bytes(0x3D, 0), card.getFID(DF_NAME));
        assertEquals(Arrays.asList("00A4000000", "00A4040005A00000000100"), StandInReader.sent());
    }

    @Test
    public void readsBinaryFilesIn208ByteChunks() throws Exception {
        AbstractAkisCommands card = StandInReader.open(StandInReader.V2_ATR, EF + OK,
                data(0, 208) + OK, data(208, 300) + OK, data(250, 300) + OK, data(0, 208) + OK, data(208, 300) + OK);
        // The SELECT answer gives length 300, read as 208 bytes (Le D0) at offset 0 and the
        // remaining 92 (Le 5C) at 0xD0.
        assertArrayEquals(DATA, card.readFileBySelectingUnderActiveDF(bytes(0x2F, 1)));
        // the length is cut at the end of the selected file
        assertArrayEquals(Arrays.copyOfRange(DATA, 250, 300), card.readBinaryFile(250, 100));
        // By SFI, P1 is 0x80 | 3 = 0x83 and P2 the offset. Both chunks use this form because 0xD0
        // is below 256.
        assertArrayEquals(DATA, card.readBinaryFile(0, 300, (byte) 3));
        assertEquals(Arrays.asList("00A40200022F0100", "00B00000D0", "00B000D05C", "00B000FA32",
                "00B08300D0", "00B083D05C"), StandInReader.sent());
    }

    @Test
    public void updatesBinaryFilesIn196ByteChunks() throws Exception {
        AbstractAkisCommands card = StandInReader.open(StandInReader.V2_ATR);
        // 300 bytes go as 196 (Lc C4) and 104 (Lc 68). With SFI 3 from offset 0x10, the second
        // chunk starts at 0x10 + 0xC4 = 0xD4.
        card.updateBinaryFile(DATA);
        card.updateBinaryFile(DATA, 0x10, (byte) 3);
        assertEquals(Arrays.asList("00D60000C4" + data(0, 196), "00D600C468" + data(196, 300),
                "00D68310C4" + data(0, 196), "00D683D468" + data(196, 300)), StandInReader.sent());
    }

    @Test
    public void readsAndUpdatesAChunkFromOffset0x8000WithTheOffsetObject() throws Exception {
        AbstractAkisCommands card = StandInReader.open(StandInReader.V2_ATR,
                "620B80029000820101" + "83022F05" + OK, "11223344" + OK);
        card.selectEFUnderDF(bytes(0x2F, 5));
        // From 0x8000 the offset no longer fits P1-P2, so READ BINARY uses INS B1 with P1-P2 0000
        // for the current EF, offset object 54 02 81 00 and Le 04.
        assertArrayEquals(bytes(0x11, 0x22, 0x33, 0x44), card.readBinaryFile(0x8100, 4));
        // UPDATE BINARY uses INS D7 with the offset object followed by 53 04 and the data, Lc 0x0A
        // = 10.
        card.updateBinaryFile(bytes(0x11, 0x22, 0x33, 0x44), 0x8100);
        assertEquals(Arrays.asList("00A40200022F0500", "00B10000045402810004", "00D700000A54028100530411223344"),
                StandInReader.sent());
    }

    @Test
    public void readsUpdatesAndErasesPastByte255ByShortFileIdentifier() throws Exception {
        AbstractAkisCommands card = StandInReader.open(StandInReader.V2_ATR,
                data(0, 208) + OK, data(208, 300) + OK, "11223344" + OK);
        // after the first chunk by SFI the file is the current EF: the next chunks give the offset in P1-P2
        assertArrayEquals(DATA, card.readBinaryFile(0x40, 300, (byte) 3));
        // P2 holds an offset up to 255: from 256 on the offset object 54
        assertArrayEquals(bytes(0x11, 0x22, 0x33, 0x44), card.readBinaryFile(0x120, 4, (byte) 3));
        // By SFI from 0x40, 196 bytes go at 83 40, then 104 at 0x40 + 0xC4 = 0x104, sent as P1-P2
        // 01 04 because it exceeds 255.
        card.updateBinaryFile(DATA, 0x40, (byte) 3);
        // At 0x120 the first write already exceeds 255, so INS D7 is used with P2 03 naming the
        // SFI.
        card.updateBinaryFile(bytes(0x11, 0x22, 0x33, 0x44), 0x120, (byte) 3);
        // Erasing 0x10 bytes from 0x100 by SFI sends class 80, INS 0F, P2 03, Lc 8 and two offset
        // objects, 0100 and 0110 = 0x100 + 0x10, then a trailing 00.
        card.eraseBinaryFile(0x100, 0x10, (byte) 3);
        assertEquals(Arrays.asList("00B08340D0", "00B001105C", "00B10003045402012004", "00D68340C4" + data(0, 196),
                "00D6010468" + data(196, 300), "00D700030A54020120530411223344", "800F000308540201005402011000"),
                StandInReader.sent());
    }

    @Test
    public void erasesBinaryFiles() throws Exception {
        AbstractAkisCommands card = StandInReader.open(StandInReader.V2_ATR);
        // With no arguments the erase is 800E000000. Below 0x8000, INS 0E puts the start in P1-P2
        // and the end as data: 0x10 + 0x20 = 0x30 in one byte, and 0x100 + 0x100 = 0x0200 in two.
        card.eraseBinaryFile();
        card.eraseBinaryFile(0x10, 0x20);
        card.eraseBinaryFile(0x100, 0x100);
        // With SFI 3 and offset 5, P1-P2 becomes 83 05 and the end offset is 5 + 10 = 0x0F.
        card.eraseBinaryFile(5, 10, (byte) 3);
        card.eraseBinaryFile(0x8000);
        // from offset 0x8000 on: 54 02 offset (Lc 4), or two offsets 54 02 from 54 02 to (Lc 8)
        card.eraseBinaryFile(0x8000, 0x10);
        // Naming the EF by FID puts 2F01 in P1-P2 and switches the class to 80.
        card.eraseBinaryFile(0x8000, 0x10, bytes(0x2F, 1));
        assertEquals(Arrays.asList("800E000000", "800E0010013000", "800E0100020200", "800E8305010F00",
                "000F00000454028000", "000F000008540280005402801000",
                "800F2F0108540280005402801000"), StandInReader.sent());
        // V2.2 sends the extended ERASE BINARY with the proprietary class
        card = StandInReader.open(V22_ATR);
        card.eraseBinaryFile(0x8000, 0x10);
        assertEquals(Arrays.asList("800F000008540280005402801000"), StandInReader.sent());
    }

    @Test
    public void readsUpdatesAndAppendsRecords() throws Exception {
        AbstractAkisCommands card = StandInReader.open(StandInReader.V2_ATR,
                REC + OK, "11223344" + OK, "55667788" + OK, "55667788" + OK);
        card.selectEFUnderDF(bytes(0x2F, 2));
        // record 0 reads all records of the selected file, from record 1 on
        assertArrayEquals(bytes(0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x88), card.readRecordFile((byte) 0));
        // With SFI 5, P2 is 5 << 3 | 4 = 0x2C.
        assertArrayEquals(bytes(0x55, 0x66, 0x77, 0x88), card.readRecordFile((byte) 2, (byte) 5));
        card.updateRecordFile((byte) 1, bytes(0x11, 0x22, 0x33, 0x44));
        card.updateRecordFile((byte) 2, bytes(0x55, 0x66, 0x77, 0x88), (byte) 5);
        // APPEND RECORD puts 00 in P2 for the current EF and 5 << 3 = 0x28 for SFI 5.
        card.appendRecordFile(bytes(0x11, 0x22, 0x33, 0x44));
        card.appendRecordFile(bytes(0x55, 0x66, 0x77, 0x88), (byte) 5);
        assertEquals(Arrays.asList("00A40200022F0200", "00B2010400", "00B2020400", "00B2022C00",
                "00DC01040411223344", "00DC022C0455667788", "00E200000411223344", "00E200280455667788"),
                StandInReader.sent());
    }

    @Test
    public void aCardStatusWordReachesTheCallerAsAkisException() throws Exception {
        // The read gets the EF's FCP and its first 208-byte chunk, then 6B00 on the second chunk.
        // The update fails on its first chunk.
        final AbstractAkisCommands card = StandInReader.open(StandInReader.V2_ATR,
                "6A89", EF + OK, data(0, 208) + OK, "6B00", "6A83", "6982");
        StandInReader.assertStatusWord(0x6A89, () -> card.createFile(new FCI(0, new FDB(FileDescriptor.DedicatedFile),
                bytes(0x3D, 0), null, null, (byte) 0, ARR_8C)));
        StandInReader.assertStatusWord(0x6B00, () -> card.readFileBySelectingUnderActiveDF(bytes(0x2F, 1)));
        StandInReader.assertStatusWord(0x6A83, () -> card.readRecordFile((byte) 3));
        StandInReader.assertStatusWord(0x6982, () -> card.updateBinaryFile(DATA, 0, (byte) 3));
    }

    @Test
    public void inputTheCodeRejectsThrowsBeforeAnyCommand() throws Exception {
        final AbstractAkisCommands card = StandInReader.open(StandInReader.V2_ATR, MF + OK,
                "620A8201388405A000000001" + OK);
        // Each call below is refused before a command goes out: a null or empty FCI, null record
        // data, SFI 0x20, a FID with reads or updates, and a FID or null FID with an erase
        // starting at 0. The same FID form of erase was accepted at 0x8000 above.
        assertThrows(RuntimeException.class, () -> card.createFile(null));
        assertThrows(RuntimeException.class, () -> card.createFile(new FCI()));
        assertThrows(RuntimeException.class, () -> card.updateRecordFile((byte) 1, null));
        assertThrows(RuntimeException.class, () -> card.appendRecordFile(null, (byte) 5));
        assertThrows(RuntimeException.class, () -> card.readBinaryFile(0, 10, (byte) 0x20));
        assertThrows(RuntimeException.class, () -> card.readBinaryFile(0, 10, bytes(0x2F, 1)));
        assertThrows(RuntimeException.class, () -> card.updateBinaryFile(DATA, 0, bytes(0x2F, 1)));
        assertThrows(RuntimeException.class, () -> card.eraseBinaryFile(0, 10, (byte[]) null));
        assertThrows(RuntimeException.class, () -> card.eraseBinaryFile(0, 10, bytes(0x2F, 1)));
        // The two queued answers are left for getFID, which selects the MF and then a DF whose FCP
        // lacks tag 83, so it fails after sending.
        assertTrue(StandInReader.sent().isEmpty());
        // a DF whose FCP has no FID
        assertThrows(RuntimeException.class, () -> card.getFID(DF_NAME));
    }

    @Test
    public void fileCommandsThatV20LacksThrowUnsupportedVersionException() throws Exception {
        final AbstractAkisCommands card = StandInReader.open(StandInReader.V2_ATR);
        // Neither the FID- and name-based create shortcuts, the name-path deletes, closeEF nor dir
        // exist at version 2.0. Each throws without sending, as the check on sent() confirms.
        assertThrows(UnsupportedVersionException.class, () -> card.createBinaryEFbyFID(bytes(0x2F, 1), null, null));
        assertThrows(UnsupportedVersionException.class, () -> card.createBinaryEFbySFI(bytes(0x2F, 1), (byte) 3, null, null));
        assertThrows(UnsupportedVersionException.class, () -> card.createDFbyFID(bytes(0x3D, 0), null, null));
        assertThrows(UnsupportedVersionException.class, () -> card.createDFbyName(bytes(0x3D, 0), DF_NAME, null, null));
        assertThrows(UnsupportedVersionException.class, () -> card.deleteByNamePathFromMF(DF_NAME, FileLevel.DF));
        assertThrows(UnsupportedVersionException.class, () -> card.deleteByNamePathFromDF(DF_NAME, FileLevel.DF));
        assertThrows(UnsupportedVersionException.class, () -> card.closeEF());
        assertThrows(UnsupportedVersionException.class, () -> card.dir());
        assertTrue(StandInReader.sent().isEmpty());
    }
}
