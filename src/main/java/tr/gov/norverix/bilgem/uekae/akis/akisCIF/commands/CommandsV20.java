/*
 * Builds ISO 7816-4 command APDUs as raw byte arrays for one card command set, sends each through
 * sendCommand, and turns the replies into byte arrays, FCI objects or key objects. Every select
 * stores the returned FCI in lastFCI. The read methods that take no file id size their transfers
 * from lastFCI, so a select must come first. Long payloads are split into fixed pieces of 196, 208
 * or 248 bytes, either by advancing a file offset or by command chaining. Secure messaging uses
 * two session keys and the counter SSC: generateSecureMessagingKey derives them, and
 * createEncryptedCommand and createDecryptedCommand each step SSC once per call. Operations this
 * version lacks throw UnsupportedVersionException.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands;

import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.ResponseAPDU;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.AkisException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.UnsupportedVersionException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ARR;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ActivationType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.AkisKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Algorithm;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.AuthenticationType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.DF_EF;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FCI;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileAccessRules;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileDescriptor;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileLevel;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileTypes;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.GetDataModes;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.KeyType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.LifeCycle;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Manufacturer;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.P1P2;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.PIN;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKeyFields;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.SDOHeader;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.SymmetricKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Version;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Conversions;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Crypto;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.ICommandTransmitter;

/**
 * Command set for this card version. The constructor fills the parameter tables inherited from
 * AbstractAkisCommands, and each override builds one or more APDUs and passes them to sendCommand.
 */
public class CommandsV20 extends AbstractAkisCommands {

    protected static byte deletableKeyType = 0;
    protected static byte undeletableKeyType = 1;
    
    /**
     * Secure messaging state. generateSecureMessagingKey replaces all three arrays: both keys with
     * hash output, and SSC with a fresh 16-byte array. deactivateSecureMsging zeroes them in
     * place. SSC is also advanced by incrementSSC before every wrapped command and every unwrapped
     * reply, so its value depends on how many messages have passed since the keys were derived.
     */
    protected byte[] K_SM_ENC = new byte[32], K_SM_MAC = new byte[32], SSC = new byte[16];

    /**
     * Exception texts, built once at class load through decode. Methods pick an entry by index
     * when they reject an argument or a card reply.
     */
    private static final String[] messages = {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode("")
    };

    /* XOR decoding of the stored message texts */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends on the character position modulo 5, so five keys repeat in a fixed
            // cycle along the string. Because XOR is its own inverse, running the same routine on
            // its output gives back the input.
            switch (i % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 106;
                    break;
                case 2:
                    key = 108;
                    break;
                case 3:
                    key = 92;
                    break;
                default:
                    key = 14;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern() returns the pooled String instance for equal text, so equal messages share one
        // object.
        return new String(chars).intern();
    }

    /**
     * Sets the version-specific values that the base class reads. These are the phase byte
     * position used by getLifeCycle, the default file access rules and file types, the P1-P2 pair
     * that putData sends for each named data item, and the P1-P2 pairs for PERFORM SECURITY
     * OPERATION.
     */
    public CommandsV20(ICommandTransmitter commandTransmitter, Version version) {
        super(commandTransmitter, version);

        // getLifeCycle reads the phase from this index of the memory GET DATA reply.
        phaseBytePosition = 3;
        fileAccessRules = new FileAccessRules((byte) 0x30, (byte) 0x30, (byte) 0x30, (byte) 0x00);
        fileTypes = new FileTypes((byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01);
        putDataParam.cardLabel = new P1P2((byte) 0x01, (byte) 0x06);
        putDataParam.userInfo = new P1P2((byte) 0x01, (byte) 0x09);
        putDataParam.setBaudRate = new P1P2((byte) 0x01, (byte) 0x0A);
        putDataParam.company = new P1P2((byte) 0x01, (byte) 0x0D);
        putDataParam.applicationUnit = new P1P2((byte) 0x01, (byte) 0x0E);
        putDataParam.cardSerialNumber = new P1P2((byte) 0x01, (byte) 0x0F);
        putDataParam.currentDate = new P1P2((byte) 0x01, (byte) 0x10);
        putDataParam.atrOptionalBytes = new P1P2((byte) 0x01, (byte) 0x11);

        // These pairs follow ISO 7816-4/-8 PSO coding. For example, 9E 9A computes a digital
        // signature (used by sign), 80 82 deciphers (used by decrypt) and 00 AE verifies a
        // certificate (used by VerifyCertificate).
        pso_param.cds = new P1P2((byte) 0x9E, (byte) 0x9A);
        pso_param.vds = new P1P2((byte) 0x00, (byte) 0xA8);
        pso_param.ccc = new P1P2((byte) 0x8E, (byte) 0x80);
        pso_param.vcc = new P1P2((byte) 0x00, (byte) 0xA2);
        pso_param.enc = new P1P2((byte) 0x86, (byte) 0x80);
        pso_param.dec = new P1P2((byte) 0x80, (byte) 0x82);
        pso_param.hash = new P1P2((byte) 0x90, (byte) 0x80);
        pso_param.cer = new P1P2((byte) 0x00, (byte) 0xAE);
    }

    /**
     * Builds CREATE FILE (INS E0) with an FCP template under tag 62. The template holds the FDB
     * (82), an optional FID (83) and 87 value, the ARR (A1), a DF name (84) for dedicated files,
     * and for binary or record EFs an SFI (88) and size (81). Every length is written as a single
     * byte, and the whole FCP with its tag must fit the 100-byte body buffer. No Le is sent, so
     * the card returns no data.
     */
    @Override
    public void createFile(FCI fci) throws AkisException, CardException, UnsupportedVersionException {

        byte[] head = new byte[5];
        head[1] = (byte) 0xE0;
        byte[] body = new byte[100];
        int index = 0;

        if (fci == null
                || fci.getFDB() == null
                || fci.getARR() == null) {
            // Rejects an FCI without descriptor bytes or access rules before anything reaches the
            // card.
            throw new RuntimeException(messages[1]);
        }

        // The first FDB byte decides which optional tags follow: a DF name only for dedicated
        // files, and SFI and size only for the four EF kinds listed below.
        byte fileType = fci.getFDB()[0];

        /* FCP Tag */

        body[index++] = FCI.FCP_62;

        /* Body Len, will be set at the end */
        body[index++] = 0;

        /* File Descriptor (FDB) Tag */

        body[index++] = (byte) 0x82;
        body[index++] = (byte) fci.getFDB().length;

        System.arraycopy(fci.getFDB(), 0, body, index, fci.getFDB().length);
        index += fci.getFDB().length;

        /* Optional FID Tag */
        if (fci.getFID() != null) {
            body[index++] = (byte) 0x83;
            body[index++] = (byte) 2;
            body[index++] = fci.getFID()[0];
            body[index++] = fci.getFID()[1];
        }

        /* FCI FID Tag */
        if (fci.getFCI_FID() != null) {
            body[index++] = (byte) 0x87;
            body[index++] = (byte) 2;
            body[index++] = fci.getFCI_FID()[0];
            body[index++] = fci.getFCI_FID()[1];
        }

        /* ARR Tag */
        body[index++] = (byte) 0xA1;

        // The ARR is serialised twice, once for the length and once for the copy, so both calls
        // must yield the same bytes.
        int length = fci.getARR().toByteArray().length;
        body[index++] = (byte) length;

        System.arraycopy(fci.getARR().toByteArray(), 0,
                body, index,
                length);

        index += length;

        /* DFName Tag */
        if (fileType == FileDescriptor.DedicatedFile.getValue()
                && fci.getDFName() != null) {
            body[index++] = (byte) 0x84;
            body[index++] = (byte) fci.getDFName().length;

            System.arraycopy(fci.getDFName(), 0, body, index, fci.getDFName().length);
            index += fci.getDFName().length;

        }

        /* SFI Tag */
        if (fileType == FileDescriptor.Binary.getValue()
                || fileType == FileDescriptor.FixedRecord.getValue()
                || fileType == FileDescriptor.VarRecord.getValue()
                || fileType == FileDescriptor.FixedCycRecord.getValue()) {

            // The SFI goes in the upper five bits of the 88 value, so SFI 5 becomes 0x28. A zero
            // SFI still sends tag 88, but with an empty value.
            if (fci.getSFI() != 0) {
                body[index++] = (byte) 0x88;
                body[index++] = (byte) 1;
                body[index++] = (byte) (fci.getSFI() << 3);

                if (a) {
                    body[index++] = (byte) 0x88;
                    body[index++] = 0;
                }
            } else {
                body[index++] = (byte) 0x88;
                body[index++] = (byte) 0;
            }

            /* File Length */
            if (fci.getFileLength() != -1) {
                // A size of -1 means unset and leaves tag 81 out. Otherwise the size goes as two
                // big-endian bytes, so 1000 becomes 03 E8.
                body[index++] = (byte) 0x81;
                body[index++] = (byte) 2;
                body[index++] = (byte) (fci.getFileLength() >> 8);
                body[index++] = (byte) (fci.getFileLength());
            }
        }

        // The FCP length excludes its own tag and length byte. For example, with index at 30 the
        // 62 tag carries 28.
        body[1] = (byte) (index - 2);

        byte[] allCommand = new byte[head.length + index];
        System.arraycopy(head, 0, allCommand, 0, head.length);
        // Lc is the full body length including the 62 tag. The P1 and P2 bytes of head stay zero.
        allCommand[head.length - 1] = (byte) index;
        System.arraycopy(body, 0, allCommand, head.length, index);
        sendCommand(allCommand);
    }

    @Override
    public void createBinaryEFbyFID(byte[] FID, FileTypes.FileType type, FileAccessRules.FileAccessRule access) throws AkisException, CardException, UnsupportedVersionException {
        // This version has no shortcut create by FID, SFI or name. File creation goes through
        // createFile with a complete FCI.
        throw new UnsupportedVersionException();
    }

    @Override
    public void createBinaryEFbySFI(byte[] FID, byte SFI, FileTypes.FileType type, FileAccessRules.FileAccessRule access) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public void createDFbyFID(byte[] FID, FileTypes.FileType type, FileAccessRules.FileAccessRule access) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public void createDFbyName(byte[] FID, byte[] name, FileTypes.FileType type, FileAccessRules.FileAccessRule access) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public void deleteCurrent() throws AkisException, CardException, UnsupportedVersionException {
        // DELETE FILE with P1 and P2 zero and no data acts on whatever file is currently selected.
        byte[] command = new byte[5];
        command[1] = (byte) 0xE4;
        sendCommand(command);
    }

    @Override
    public void deleteByFIDUnderMF(byte[] FID, FileLevel level) throws AkisException, CardException, UnsupportedVersionException {
        // Delegates unchanged, so the APDU carries no MF-specific P1.
        deleteByFIDUnderDF(FID, level);
    }

    @Override
    public void deleteByFIDUnderDF(byte[] FID, FileLevel level) throws AkisException, CardException, UnsupportedVersionException {
        byte P1;

        // P1 is 1 for a DF and 2 for anything else, the same values selectChildDF and
        // selectEFUnderDF use for SELECT.
        P1 = (byte) ((level == FileLevel.DF) ? 1 : 2);

        // Eight bytes in all: the header, Lc 2, the two FID bytes and a trailing zero Le. FID must
        // therefore hold at least two bytes.
        byte[] command = new byte[8];
        command[1] = (byte) 0xE4;
        command[2] = P1;

        command[4] = 2;
        command[5] = FID[0];
        command[6] = FID[1];

        sendCommand(command);
    }

    @Override
    public void deleteDFByName(byte[] name) throws AkisException, CardException, UnsupportedVersionException {
        byte P2;

        // Byte 2 of the header (P1) becomes 0x04, which addresses the DF by its name bytes. The
        // name length goes in one Lc byte, and a zero Le follows the name.
        P2 = (byte) 0x04;

        byte[] totalCommand;

        byte[] head = new byte[5];
        head[1] = (byte) 0xE4;
        head[2] = P2;

        totalCommand = new byte[head.length + name.length + 1];
        head[4] = (byte) name.length;
        System.arraycopy(head, 0, totalCommand, 0, head.length);
        System.arraycopy(name, 0, totalCommand, head.length, name.length);
        totalCommand[totalCommand.length - 1] = 0;
        sendCommand(totalCommand);
    }

    @Override
    public void deleteByFIDPathFromMF(byte[] fidList, FileLevel level) throws AkisException, CardException, UnsupportedVersionException {
        // P1 8 takes a FID path that starts at the MF; the next method uses 9 for a path from the
        // current DF. In both methods the level argument is not placed in the APDU.
        byte P2 = (byte) 8;

        byte[] totalCommand;

        byte[] head = new byte[5];
        head[1] = (byte) 0xE4;
        head[2] = P2;

        totalCommand = new byte[head.length + fidList.length + 1];
        head[4] = (byte) fidList.length;
        System.arraycopy(head, 0, totalCommand, 0, head.length);
        System.arraycopy(fidList, 0, totalCommand, head.length, fidList.length);
        totalCommand[totalCommand.length - 1] = 0;
        sendCommand(totalCommand);
    }

    @Override
    public void deleteByFIDPathFromDF(byte[] fidList, FileLevel level) throws AkisException, CardException, UnsupportedVersionException {
        byte P2;

        P2 = (byte) 9;

        byte[] totalCommand;

        byte[] head = new byte[5];
        head[1] = (byte) 0xE4;
        head[2] = P2;

        totalCommand = new byte[head.length + fidList.length + 1];
        head[4] = (byte) fidList.length;
        System.arraycopy(head, 0, totalCommand, 0, head.length);
        System.arraycopy(fidList, 0, totalCommand, head.length, fidList.length);
        totalCommand[totalCommand.length - 1] = 0;
        sendCommand(totalCommand);
    }

    @Override
    public void deleteByNamePathFromMF(byte[] namePath, FileLevel level) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public void deleteByNamePathFromDF(byte[] namePath, FileLevel level) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public void deleteParentDF() throws AkisException, CardException, UnsupportedVersionException {
        byte[] command = new byte[5];
        command[1] = (byte) 0xE4;
        // P1 3 with no data field, the same value selectParentDF uses for SELECT.
        command[2] = 3;
        sendCommand(command);
    }

    /**
     * SELECT (INS A4) with P1 zero and no data addresses the MF. The reply data is stored in
     * lastFCI, which readBinaryFile and ReadRecord later consult for the file size, and a separate
     * FCI built from the same bytes is returned.
     */
    @Override
    public FCI selectMF() throws AkisException, CardException {
        byte[] command = new byte[5];
        command[1] = (byte) 0xA4;

        byte[] data = sendCommand(command).getData();
        lastFCI.setFCI(data);

        return new FCI(data);
    }

    /**
     * P1 zero with a two-byte FID and a trailing Le. As with every select here, lastFCI is
     * overwritten by the reply, even when the caller only wants the returned FCI.
     */
    @Override
    public FCI selectFileUnderMF(byte[] FID) throws AkisException, CardException {

        byte[] command = new byte[8];
        command[1] = (byte) 0xA4;

        command[4] = 2;
        command[5] = FID[0];
        command[6] = FID[1];

        byte[] data = sendCommand(command).getData();
        lastFCI.setFCI(data);

        return new FCI(data);
    }

    /**
     * P1 1 selects a child DF of the current DF by its FID.
     */
    @Override
    public FCI selectChildDF(byte[] FID) throws AkisException, CardException {
        byte[] command = new byte[8];
        command[1] = (byte) 0xA4;

        command[2] = 0x01;

        command[4] = 2;
        command[5] = FID[0];
        command[6] = FID[1];

        byte[] data = sendCommand(command).getData();
        lastFCI.setFCI(data);

        return new FCI(data);
    }

    /**
     * P1 2 selects an EF under the current DF. readFileBySelectingUnderActiveDF relies on this to
     * refresh lastFCI.
     */
    @Override
    public FCI selectEFUnderDF(byte[] FID) throws AkisException, CardException {
        byte[] command = new byte[8];
        command[1] = (byte) 0xA4;

        command[2] = 0x02;

        command[4] = 2;
        command[5] = FID[0];
        command[6] = FID[1];

        byte[] data = sendCommand(command).getData();
        lastFCI.setFCI(data);

        return new FCI(data);
    }

    /**
     * P1 3 selects the parent of the current DF and carries no data field.
     */
    @Override
    public FCI selectParentDF() throws AkisException, CardException {
        byte[] command = new byte[5];
        command[1] = (byte) 0xA4;
        command[2] = 0x03;

        byte[] data = sendCommand(command).getData();
        lastFCI.setFCI(data);

        return new FCI(data);
    }

    /**
     * P1 4 selects by DF name. The layout is header, Lc equal to the name length, the name and a
     * zero Le, so names longer than 255 bytes cannot be expressed in the one Lc byte.
     */
    @Override
    public FCI selectDFByName(byte[] name) throws AkisException, CardException {
        byte[] totalCommand = null;

        byte[] head = new byte[5];
        head[1] = (byte) 0xA4;
        head[2] = 0x04;

        head[4] = (byte) name.length;
        totalCommand = new byte[head.length + name.length + 1];
        int index = 0;

        System.arraycopy(head, 0, totalCommand, index, head.length);
        index += head.length;

        System.arraycopy(name, 0, totalCommand, index, name.length);
        index += name.length;

        totalCommand[index++] = 0;

        byte[] data = sendCommand(totalCommand).getData();
        lastFCI.setFCI(data);

        return new FCI(data);
    }

    /**
     * P1 8 takes a path of FIDs from the MF. For example, the path 50 00 50 01 gives Lc 4 and a
     * 10-byte APDU.
     */
    @Override
    public FCI selectFromMFByPath(byte[] path) throws AkisException, CardException {
        byte[] totalCommand = null;

        byte[] head = new byte[5];
        head[1] = (byte) 0xA4;
        head[2] = (byte) 0x08;

        head[4] = (byte) path.length;
        totalCommand = new byte[head.length + path.length + 1];
        int index = 0;

        System.arraycopy(head, 0, totalCommand, index, head.length);
        index += head.length;

        System.arraycopy(path, 0, totalCommand, index, path.length);
        index += path.length;

        totalCommand[index++] = 0;

        byte[] data = sendCommand(totalCommand).getData();
        lastFCI.setFCI(data);

        return new FCI(data);
    }

    /**
     * P1 9 takes a path relative to the current DF; the layout is otherwise the same as
     * selectFromMFByPath.
     */
    @Override
    public FCI selectFromDFByPath(byte[] path) throws AkisException, CardException {
        byte[] totalCommand = null;

        byte[] head = new byte[5];
        head[1] = (byte) 0xA4;
        head[2] = (byte) 0x09;

        head[4] = (byte) path.length;
        totalCommand = new byte[head.length + path.length + 1];
        int index = 0;

        System.arraycopy(head, 0, totalCommand, index, head.length);
        index += head.length;

        System.arraycopy(path, 0, totalCommand, index, path.length);
        index += path.length;

        totalCommand[index++] = 0;

        byte[] data = sendCommand(totalCommand).getData();
        lastFCI.setFCI(data);

        return new FCI(data);
    }

    /**
     * Selects the EF first so that lastFCI holds its size, then reads the whole file from offset
     * 0. Returns null when the FCI reports a size of zero or less.
     */
    @Override
    public byte[] readFileBySelectingUnderActiveDF(byte[] FID) throws AkisException, CardException {
        byte[] data = null;
        FCI fci = selectEFUnderDF(FID);
        int fileLength = fci.getFileLength();
        if (fileLength > 0) {
            data = readBinaryFile(fileLength);
        }
        return data;
    }

    /**
     * Reads from offset 0. The two-argument overload clamps the length to the file size in
     * lastFCI.
     */
    @Override
    public byte[] readBinaryFile(int len) throws AkisException, CardException {
        return readBinaryFile(0, len);
    }

    /**
     * Reads the currently selected EF, using lastFCI for its size, so a select must precede the
     * call. Offsets below 0x8000 fit the 15-bit P1-P2 offset of READ BINARY (B0); larger ranges
     * switch to B1 with the offset in a 54 data object. Data arrives in chunks of up to 208 bytes,
     * which are copied in order into one array.
     */
    @Override
    public byte[] readBinaryFile(int offset, int len) throws AkisException, CardException {
        byte[] totalData = null;
        int index = 0;
        int dataIndex = 0;

        int fileLength = lastFCI.getFileLength();

        // Clamps the request to the end of file. With a 500-byte file, offset 400 and len 200, len
        // becomes 100.
        if (fileLength < offset + len) {
            len = fileLength - offset;
        }

        // The extended form is chosen when the end of the range reaches offset 0x8000 (32768), the
        // first offset B0 cannot encode.
        if (offset + len >= 0x8000) {
            /* Extended Read Binary */
            totalData = new byte[len];

            index = offset;

            // Ten bytes: the header with P1-P2 zero and Lc 4, then tag 54 with length 2 and the
            // big-endian offset, then the Le for the chunk.
            byte[] command = new byte[10];
            command[1] = (byte) 0xB1;
            command[4] = 4;
            command[5] = (byte) 0x54;
            command[6] = 2;

            // Each pass asks for up to 208 bytes and advances by what the card actually returned.
            // If the card sends full chunks, 500 bytes take requests of 208, 208 and 84.
            while (len > 0) {
                command[7] = (byte) (index >> 8);
                command[8] = (byte) (index);

                int maxLen;
                if (len > 208) {
                    maxLen = 208;
                    if (a) {
                        maxLen = len;
                    }
                } else {
                    maxLen = len;
                }

                command[command.length - 1] = (byte) maxLen;

                ResponseAPDU response = sendCommand(command);

                int dataLength = response.getData().length;
                byte[] dataList = response.getData();

                // A short reply is copied as it is, and the next request resumes right after the
                // bytes received.
                if (len > dataLength) {
                    System.arraycopy(dataList, 0, totalData, dataIndex, dataLength);
                    if (a) {
                        System.arraycopy(dataList, 0, totalData, dataIndex, len);
                    }
                } else {
                    System.arraycopy(dataList, 0, totalData, dataIndex, len);
                }

                len -= dataLength;
                dataIndex += dataLength;
                index += dataLength;
            }
        } else if (len > 0) {
            /* Read Binary */
            totalData = new byte[len];

            index = offset;

            byte[] command = new byte[5];
            command[1] = (byte) 0xB0;

            while (len > 0) {
                // P1 keeps bit 8 clear because offsets in this branch stay below 0x8000. For
                // example, offset 0x0150 gives P1 01 and P2 50.
                command[2] = (byte) ((index & 0xFF00) >> 8);
                command[3] = (byte) (index & 0xFF);

                int maxLen;
                if (len > 208) {
                    maxLen = 208;
                    if (a) {
                        maxLen = len;
                    }
                } else {
                    maxLen = len;
                }

                command[4] = (byte) maxLen;

                ResponseAPDU response = sendCommand(command);

                int dataLength = response.getData().length;
                byte[] dataList = response.getData();

                if (len > dataLength) {
                    System.arraycopy(dataList, 0, totalData, dataIndex, dataLength);
                    if (a) {
                        System.arraycopy(dataList, 0, totalData, dataIndex, len);
                    }
                } else {
                    System.arraycopy(dataList, 0, totalData, dataIndex, len);
                }

                len -= dataLength;
                dataIndex += dataLength;
                index += dataLength;
            }
        }

        return totalData;
    }

    /**
     * Wraps the SFI as the id 00 SFI, which the byte[] overload treats as a short EF identifier.
     */
    @Override
    public byte[] readBinaryFile(int offset, int len, byte SFI) throws AkisException, CardException {
        return readBinaryFile(offset, len, new byte[]{0, SFI});
    }

    /**
     * Reads an EF named by FID or SFI, with no prior select and no clamping against lastFCI.
     * Offsets above 0xFF, or ranges reaching 0x8000, use B1 with the id in P1-P2 and a 54 offset
     * object. Otherwise it sends B0 with the SFI in P1, which leaves only P2 for an 8-bit offset.
     */
    @Override
    public byte[] readBinaryFile(int offset, int len, byte[] FID) throws AkisException, CardException {
        byte[] totalData = null;

        int index = 0;
        int dataIndex = 0;

        /* Extended Read Binary */
        if (offset + len >= 0x8000 || offset > 0xFF) {
            totalData = new byte[len];
            index = offset;

            byte[] command = new byte[10];
            command[1] = (byte) 0xB1;
            command[4] = 4;
            command[5] = (byte) 0x54;
            command[6] = 2;
            // The two id bytes become P1-P2, so the card locates the file from them rather than
            // from the current selection.
            command[2] = FID[0];
            command[3] = FID[1];

            while (len > 0) {

                command[7] = (byte) (index >> 8);
                command[8] = (byte) (index);

                int maxLen;
                if (len > 208) {
                    maxLen = 208;
                    if (a) {
                        maxLen = len;
                    }
                } else {
                    maxLen = len;
                }

                command[command.length - 1] = (byte) maxLen;

                ResponseAPDU response = sendCommand(command);

                int dataLength = response.getData().length;
                byte[] dataList = response.getData();

                if (len > dataLength) {
                    System.arraycopy(dataList, 0, totalData, dataIndex, dataLength);
                    if (a) {
                        System.arraycopy(dataList, 0, totalData, dataIndex, len);
                    }
                } else {
                    System.arraycopy(dataList, 0, totalData, dataIndex, len);
                }

                len -= dataLength;
                dataIndex += dataLength;
                index += dataLength;
            }

        } else if (len > 0) {
            /* Read Binary */
            if (FID[0] == 0 && ((FID[1] & 0xe0) == 0)) {
                // The short form needs an SFI: a zero first byte and a second byte below 32. Any
                // other id throws before a command is sent.
                totalData = new byte[len];
                index = offset;

                byte[] command = new byte[5];
                command[1] = (byte) 0xB0;

                while (len > 0) {
                    // P1 is 0x80 | SFI while the offset fits in P2, so SFI 3 at offset 0xD0 gives
                    // 83 D0. Once a chunk starts past 0xFF, the high offset byte goes into P1
                    // instead. The file is then addressed as the current EF, which an SFI read
                    // makes current under ISO 7816-4.
                    command[2] = (byte) (index > 0xFF ? index >> 8 : FID[1] | 0x80);
                    command[3] = (byte) index;

                    int maxLen;
                    if (len > 208) {
                        maxLen = 208;
                        if (a) {
                            maxLen = len;
                        }
                    } else {
                        maxLen = len;
                    }

                    command[4] = (byte) maxLen;

                    ResponseAPDU response = sendCommand(command);

                    int dataLength = response.getData().length;
                    byte[] dataList = response.getData();

                    if (len > dataLength) {
                        System.arraycopy(dataList, 0, totalData, dataIndex, dataLength);
                        if (a) {
                            System.arraycopy(dataList, 0, totalData, dataIndex, len);
                        }
                    } else {
                        System.arraycopy(dataList, 0, totalData, dataIndex, len);
                    }

                    len -= dataLength;
                    dataIndex += dataLength;
                    index += dataLength;

                }
            } else {
                throw new RuntimeException(messages[1]);
            }
        }
        return totalData;
    }

    @Override
    public byte[] readRecordFile(byte recordNo) throws AkisException, CardException, UnsupportedVersionException {
        return ReadRecord(recordNo, (byte) 0);
    }

    @Override
    public byte[] readRecordFile(byte recordNo, byte SFI) throws AkisException, CardException, UnsupportedVersionException {
        return ReadRecord(recordNo, SFI);
    }

    /**
     * With a non-zero recordNo, reads that one record. With 0, reads records 1, 2, 3 and so on,
     * appending each until the collected bytes reach the file size held in lastFCI. The file must
     * have been selected, and the record lengths must add up to exactly that size for every copy
     * to fit the array.
     */
    protected byte[] ReadRecord(byte recordNo, byte SFI) throws AkisException, CardException {
        byte[] rec;
        int index = 0, i = 1;

        /* if a specific record is needed to read */
        if (recordNo != 0) {
            // P2 = SFI << 3 | 4 tells the card that P1 holds a record number. SFI 2 gives 0x14,
            // and SFI 0 gives 0x04, which acts on the current EF.
            rec = A_ReadRecord(recordNo, (byte) ((SFI) << 3 | 0x4));
            if (!a) {
                return rec;
            }
        }

        /* wants to read all of records in file */
        int length = lastFCI.getFileLength();
        byte[] totalRecord = new byte[length];

        while (index < length) {
            recordNo = (byte) i;

            rec = A_ReadRecord(recordNo, (byte) ((SFI) << 3 | 0x4));

            System.arraycopy(rec, 0, totalRecord, index, rec.length);
            index += rec.length;

            i++;
        }

        return totalRecord;
    }

    /**
     * READ RECORD (B2) with P1 as the record number and P2 as passed. The fifth byte stays 0 as
     * Le, so the card returns the whole record.
     */
    protected byte[] A_ReadRecord(byte recordNo, byte SFI) throws AkisException, CardException {
        byte[] command = new byte[5];
        byte[] data = null;

        command[1] = (byte) 0xB2;
        command[2] = recordNo;
        command[3] = SFI;

        ResponseAPDU response = sendCommand(command);

        data = response.getData();

        return data;
    }

    /**
     * Writes from offset 0 of the currently selected EF.
     */
    @Override
    public void updateBinaryFile(byte[] data) throws AkisException, CardException,
            UnsupportedVersionException {
        updateBinaryFile(data, 0);
    }

    /**
     * Writes to the currently selected EF and reads no reply data. Below 0x8000 it sends UPDATE
     * BINARY (D6) with the offset in P1-P2 and up to 196 data bytes per APDU. From 0x8000 on it
     * sends D7 with a 54 offset object and a 53 object wrapping up to 190 bytes, so Lc stays at
     * 196.
     */
    @Override
    public void updateBinaryFile(byte[] data, int offset) throws AkisException, CardException,
            UnsupportedVersionException {
        int index = 0;
        int len = data.length;

        if (offset + len >= 0x8000) {
            /* Extended Update Binary */
            byte[] command = new byte[11];
            // Layout: header, Lc, then 54 02 with the offset high and low bytes, then 53 with its
            // length, then the data chunk.
            command[1] = (byte) 0xD7;
            command[5] = (byte) 0x54;
            command[6] = 0x02;
            command[9] = (byte) 0x53;

            while (len > 0) {
                command[7] = (byte) (offset >> 8);
                command[8] = (byte) (offset);

                int maxLen;
                if (len > (196 - 6 /* space for overhead as wrapped in (53) */)) {
                    maxLen = (196 - 6 /* space for overhead as wrapped in (53) */);
                    if (a) {
                        maxLen = len;
                    }
                } else {
                    maxLen = len;
                }

                command[command.length - 1] = (byte) maxLen;

                /* Lc: data bytes following the 5 byte header */
                command[4] = (byte) (command.length + maxLen - 5);

                // For a 190-byte chunk, Lc is 11 + 190 - 5 = 196.
                byte[] totalCommand = new byte[command.length + maxLen];
                System.arraycopy(command, 0, totalCommand, 0, command.length);
                System.arraycopy(data, index, totalCommand, command.length, maxLen);

                sendCommand(totalCommand);

                // The source index and the file offset advance together. So 400 bytes at 0x8000 go
                // as chunks of 190, 190 and 20 at offsets 0x8000, 0x80BE and 0x817C.
                index += maxLen;

                len -= maxLen;
                offset += maxLen;
            }
        } else if (len > 0) {
            /* Write Binary */
            byte[] command = new byte[5];
            command[1] = (byte) 0xD6;

            while (len > 0) {
                command[2] = (byte) ((offset & 0xFF00) >> 8);
                command[3] = (byte) (offset & 0xFF);

                int maxLen;
                if (len > 196 /* space for overhead */) {
                    maxLen = 196;
                    if (a) {
                        maxLen = len;
                    }
                } else {
                    maxLen = len;
                }

                command[4] = (byte) maxLen;

                byte[] totalCommand = new byte[command.length + maxLen];
                System.arraycopy(command, 0, totalCommand, 0, command.length);
                System.arraycopy(data, index, totalCommand, command.length, maxLen);

                sendCommand(totalCommand);

                index += maxLen;

                len -= maxLen;
                offset += maxLen;
            }
        }
    }

    /**
     * Wraps the SFI as 00 SFI, so the FID overload's id rules apply.
     */
    @Override
    public void updateBinaryFile(byte[] data, int offset, byte SFI) throws AkisException, CardException, UnsupportedVersionException {
        updateBinaryFile(data, offset, new byte[]{0, SFI});
    }

    /**
     * Writes to an EF named by FID or SFI without selecting it first. The choice between D7 with
     * the id in P1-P2 and D6 with the SFI in P1 follows the same offset limits as the matching
     * readBinaryFile overload.
     */
    @Override
    public void updateBinaryFile(byte[] data, int offset, byte[] FID) throws AkisException, CardException, UnsupportedVersionException {
        int index = 0;
        int len = data.length;

        if (offset + len >= 0x8000 || offset > 0xFF) {
            /* Extended Update Binary */
            byte[] command = new byte[11];
            command[1] = (byte) 0xD7;
            command[5] = (byte) 0x54;
            command[6] = 0x02;
            command[9] = (byte) 0x53;

            while (len > 0) {
                command[2] = FID[0];
                command[3] = FID[1];
                command[7] = (byte) (offset >> 8);
                command[8] = (byte) (offset);

                int maxLen;
                if (len > (196 - 6 /* space for overhead as wrapped in (53) */)) {
                    maxLen = (196 - 6 /* space for overhead as wrapped in (53) */);
                    if (a) {
                        maxLen = len;
                    }
                } else {
                    maxLen = len;
                }

                command[command.length - 1] = (byte) maxLen;

                /* Lc: data bytes following the 5 byte header */
                command[4] = (byte) (command.length + maxLen - 5);

                byte[] totalCommand = new byte[command.length + maxLen];
                System.arraycopy(command, 0, totalCommand, 0, command.length);
                System.arraycopy(data, index, totalCommand, command.length, maxLen);

                sendCommand(totalCommand);

                index += maxLen;

                len -= maxLen;
                offset += maxLen;
            }
        } else if (len > 0) {
            // The short form accepts only an SFI, that is a zero first byte and a second byte
            // below 32; any other id throws.
            if (FID[0] == 0 && ((FID[1] & 0xe0) == 0)) {
                /* Write Binary */
                byte[] command = new byte[5];
                command[1] = (byte) 0xD6;

                while (len > 0) {
                    // As in the read path, P1 carries 0x80 | SFI while the offset fits in P2, and
                    // switches to the high offset byte once the offset passes 0xFF.
                    command[2] = (byte) (offset > 0xFF ? offset >> 8 : FID[1] | 0x80);
                    command[3] = (byte) (offset);

                    int maxLen;
                    if (len > 196 /* space for overhead */) {
                        maxLen = 196;
                        if (a) {
                            maxLen = len;
                        }
                    } else {
                        maxLen = len;
                    }

                    command[4] = (byte) maxLen;

                    byte[] totalCommand = new byte[command.length + maxLen];
                    System.arraycopy(command, 0, totalCommand, 0, command.length);
                    System.arraycopy(data, index, totalCommand, command.length, maxLen);

                    sendCommand(totalCommand);

                    index += maxLen;

                    len -= maxLen;
                    offset += maxLen;
                }
            } else {
                throw new RuntimeException(messages[1]);
            }

        }
    }

    @Override
    public void updateRecordFile(byte recordNo, byte[] record) throws AkisException, CardException, UnsupportedVersionException {
        UpdateRecord(recordNo, record, (byte) 0);
    }

    @Override
    public void updateRecordFile(byte recordNo, byte[] record, byte SFI) throws AkisException, CardException, UnsupportedVersionException {
        UpdateRecord(recordNo, record, SFI);
    }

    /**
     * UPDATE RECORD (DC) with P1 as the record number and P2 as SFI << 3 | 4; SFI 0 targets the
     * current EF. The record length is a single Lc byte, so records above 255 bytes cannot be
     * sent. A null record throws before sending.
     */
    protected void UpdateRecord(byte recordNo, byte[] record, byte SFI) throws AkisException, CardException {
        byte[] head = new byte[5];
        head[1] = (byte) 0xDC;

        if (record == null)
            throw new RuntimeException(messages[1]);

        head[2] = recordNo;
        head[3] = (byte) ((SFI) << 3 | 0x4);
        head[4] = (byte) record.length;

        byte[] totalCommand = new byte[head.length + record.length];
        System.arraycopy(head, 0, totalCommand, 0, head.length);
        System.arraycopy(record, 0, totalCommand, head.length, record.length);

        sendCommand(totalCommand);
    }

    @Override
    public void appendRecordFile(byte[] record) throws AkisException, CardException, UnsupportedVersionException {
        AppendRecord(record, (byte) 0);
    }

    @Override
    public void appendRecordFile(byte[] record, byte SFI) throws AkisException, CardException, UnsupportedVersionException {
        AppendRecord(record, SFI);
    }

    /**
     * APPEND RECORD (E2) with P1 zero and P2 as SFI << 3, its low three bits zero. SFI 0 appends
     * to the current EF. A null record throws before anything is sent.
     */
    protected void AppendRecord(byte[] record, byte SFI) throws AkisException, CardException {
        byte[] head = new byte[5];
        head[1] = (byte) 0xE2;

        if (record == null)
            throw new RuntimeException(messages[1]);

        head[3] = (byte) ((SFI) << 3);
        head[4] = (byte) record.length;

        byte[] totalCommand = new byte[head.length + record.length];

        System.arraycopy(head, 0, totalCommand, 0, head.length);
        System.arraycopy(record, 0, totalCommand, head.length, record.length);

        sendCommand(totalCommand);
    }

    /**
     * Erases from offset 0 with length 0, the form that sends no end offset.
     */
    @Override
    public void eraseBinaryFile() throws AkisException, CardException, UnsupportedVersionException {
        eraseBinaryFile(0);
    }

    /**
     * Length 0 means no end offset goes to the card, which under ISO 7816-4 erases up to the end
     * of the file.
     */
    @Override
    public void eraseBinaryFile(int offset) throws AkisException, CardException, UnsupportedVersionException {
        eraseBinaryFile(offset, 0);
    }

    /**
     * ERASE BINARY over [offset, to) with to = offset + len. Offsets at or above 0x8000 use INS 0F
     * with 54 objects for the start, and for the end when len is non-zero. Smaller offsets use 80
     * 0E with the start in P1-P2 and the end, if any, as one or two data bytes. The V22_UEKAE_INF
     * and V22_UEKAE_NXP versions set CLA 0x80 on the 0F form, which otherwise keeps CLA 0.
     */
    @Override
    public void eraseBinaryFile(int offset, int len) throws AkisException, CardException, UnsupportedVersionException {
        int to = offset + len;
        if (offset >= 0x8000) {
            // Nine bytes: the header with Lc 4, then one 54 02 object holding the start offset.
            byte[] command = new byte[9];
            command[1] = (byte) 0x0F;
            command[4] = 4;
            command[5] = (byte) 0x54;
            command[6] = 2;

            // Fourteen bytes: the header with Lc 8, 54 objects for the start and end offsets, and
            // a trailing zero.
            byte[] command2 = new byte[14];
            command2[1] = (byte) 0x0F;
            command2[4] = 8;
            command2[5] = (byte) 0x54;
            command2[6] = 2;
            command2[9] = (byte) 0x54;
            command2[10] = 2;

            if (version == Version.V22_UEKAE_INF
                    || version == Version.V22_UEKAE_NXP) {
                command[0] = (byte) 0x80;
                command2[0] = (byte) 0x80;
            }

            // With len 0 only the start object is sent.
            if (len == 0) {
                command[7] = (byte) (offset >> 8);
                command[8] = (byte) (offset);
                sendCommand(command);
                if (!a) {
                    return;
                }
            }

            command2[7] = (byte) (offset >> 8);
            command2[8] = (byte) (offset);

            command2[11] = (byte) (to >> 8);
            command2[12] = (byte) (to);
            sendCommand(command2);
            if (!a) {
                return;
            }
        }

        if (offset >= 0) {
            byte[] command = new byte[5];
            command[0] = (byte) 0x80;
            command[1] = (byte) 0x0E;

            byte[] command2 = new byte[7];
            command2[0] = (byte) 0x80;
            command2[1] = (byte) 0x0E;

            if (version == Version.V22_UEKAE_INF
                    || version == Version.V22_UEKAE_NXP) {
                command[0] = (byte) 0x80;
                command2[0] = (byte) 0x80;
            }

            if (len == 0) {
                command[2] = (byte) ((offset & 0xFF00) >> 8);
                command[3] = (byte) (offset & 0xFF);
                sendCommand(command);
                if (!a) {
                    return;
                }
            }

            command2[2] = (byte) ((offset & 0xFF00) >> 8);
            command2[3] = (byte) (offset & 0xFF);

            // The end offset goes as one byte when it is at most 255, otherwise as two big-endian
            // bytes. Offset 16 with len 32 gives 80 0E 00 10 01 30 and a trailing 00. Offset 16
            // with len 300 gives 80 0E 00 10 02 01 3C.
            if (to <= 255) {
                command2[4] = 1;
                command2[5] = (byte) (to);

                if (a) {
                    command2[4] = 2;
                    command2[5] = (byte) (to >> 8);
                    command2[6] = (byte) (to);
                }
            } else {
                command2[4] = 2;
                command2[5] = (byte) (to >> 8);
                command2[6] = (byte) (to);
            }

            sendCommand(command2);
            return;
        }
    }

    /**
     * Wraps the SFI as 00 SFI for the byte[] overload.
     */
    @Override
    public void eraseBinaryFile(int offset, int len, byte SFI) throws AkisException, CardException, UnsupportedVersionException {
        eraseBinaryFile(offset, len, new byte[]{0, SFI});
    }

    /**
     * Erases in an EF named by FID or SFI. Offsets above 0xFF use 80 0F with the id in P1-P2 and
     * 54 objects for start and end. Smaller offsets use 80 0E with P1 as 0x80 | SFI, P2 as the
     * offset byte, and the end offset as data. A null id throws before any command is sent.
     */
    @Override
    public void eraseBinaryFile(int offset, int len, byte[] FID) throws AkisException, CardException, UnsupportedVersionException {

        int to = offset + len;
        if (FID == null) {
            throw new RuntimeException(messages[1]);
        }
        if (offset > 0xFF) {
            byte[] command = new byte[14];
            command[0] = (byte) 0x80;
            command[1] = (byte) 0x0F;
            command[2] = FID[0];
            command[3] = FID[1];
            command[4] = 8;
            command[5] = (byte) 0x54;
            command[6] = 2;
            command[9] = (byte) 0x54;
            command[10] = 2;

            if (version == Version.V22_UEKAE_INF
                    || version == Version.V22_UEKAE_NXP) {
                command[0] = (byte) 0x80;
            }

            command[7] = (byte) (offset >> 8);
            command[8] = (byte) (offset);

            command[11] = (byte) (to >> 8);
            command[12] = (byte) (to);
            sendCommand(command);
            if (!a) {
                return;
            }
        }
        if (offset >= 0) {
            // The short form needs an SFI, the same test the read and update paths apply.
            if (FID[0] != 0 || ((FID[1] & 0xe0) != 0)) {
                throw new RuntimeException(messages[1]);
            }
            byte[] command = new byte[7];
            command[0] = (byte) 0x80;
            command[1] = (byte) 0x0E;

            if (version == Version.V22_UEKAE_INF
                    || version == Version.V22_UEKAE_NXP) {
                command[0] = (byte) 0x80;
            }

            command[2] = (byte) (FID[1] | 0x80);
            command[3] = (byte) ((offset & 0xFF));

            if (to <= 255) {
                command[4] = 1;
                command[5] = (byte) (to);

                if (a) {
                    command[4] = 2;
                    command[5] = (byte) (to >> 8);
                    command[6] = (byte) (to);
                }
            } else {
                command[4] = 2;
                command[5] = (byte) (to >> 8);
                command[6] = (byte) (to);
            }

            sendCommand(command);
            return;
        }
    }

    @Override
    public void closeEF() throws CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public List<DF_EF> dir() throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public int getMaxKeyID() throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public AkisKey[] getKeyInfos() throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public byte[] getPublicExponent(byte keyID) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public byte[] getModulus(byte keyID) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * Writing keys by RSAKeyFields is not offered on this version. Keys go as SDOs through
     * writePublicKey(RSAKey) and writePrivateKey(RSAKey).
     */
    @Override
    public void writePrivateKey(RSAKeyFields keyFields, int keyID) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public void writePublicKey(RSAKeyFields keyFields, int keyID) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public void writeBACKey(byte[] passportMaterial, byte passportKeyProp, byte passportKeyId) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public void deleteKey(int section) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * Accepts only object types 0x90, 0xA0 and 0x8A, the types that readPrivateKey, readPublicKey
     * and readSymmetricKey address; any other type throws. The data field BF type id names the
     * object the same way the 4D templates do, and the APDU carries no Le.
     */
    @Override
    public void deleteKey(int keyType, byte keyID) throws AkisException, CardException, UnsupportedVersionException {
        if (keyType == 0x90
                || keyType == 0xA0
                || keyType == 0x8A) {

            byte[] command = new byte[8];
            command[0] = (byte) 0x80;
            command[1] = (byte) 0x1E;
            command[4] = 3;
            command[5] = (byte) 0xBF;
            command[6] = (byte) keyType;
            command[7] = keyID;

            sendCommand(command);
        } else {
            throw new RuntimeException(messages[1]);
        }
    }

    /**
     * Stores the key as a fixed sequence of PUT DATA SDO commands. First the header list goes
     * twice, with the flag false and then true. Then come components 0x81 and 0x82, the tags
     * readPublicKey later fetches inside 7F49. Last come CHR (5F20) and CHA (5F4C), each only when
     * present. Every step is a separate card command.
     */
    @Override
    public void writePublicKey(RSAKey pubKey) throws AkisException, CardException, UnsupportedVersionException {

        putDataSDO(pubKey.CreateSDOHeaderList(KeyType.PUBLIC_RSA, false));
        putDataSDO(pubKey.CreateSDOHeaderList(KeyType.PUBLIC_RSA, true));

        putDataSDO(pubKey.SDOUpdate(KeyType.PUBLIC_RSA, 0x81));
        putDataSDO(pubKey.SDOUpdate(KeyType.PUBLIC_RSA, 0x82));

        if (pubKey.isCHRExists()) {
            putDataSDO(pubKey.SDOUpdate(KeyType.PUBLIC_RSA, 0x20));
        }
        if (pubKey.isCHAExists()) {
            putDataSDO(pubKey.SDOUpdate(KeyType.PUBLIC_RSA, 0x4C));
        }
    }

    /**
     * Same pattern for the private key: two header writes, then components 0x92 to 0x96, then
     * 0x81.
     */
    @Override
    public void writePrivateKey(RSAKey priKey) throws AkisException, CardException, UnsupportedVersionException {

        putDataSDO(priKey.CreateSDOHeaderList(KeyType.PRIVATE_RSA, false));
        putDataSDO(priKey.CreateSDOHeaderList(KeyType.PRIVATE_RSA, true));

        putDataSDO(priKey.SDOUpdate(KeyType.PRIVATE_RSA, 0x92));
        putDataSDO(priKey.SDOUpdate(KeyType.PRIVATE_RSA, 0x93));
        putDataSDO(priKey.SDOUpdate(KeyType.PRIVATE_RSA, 0x94));
        putDataSDO(priKey.SDOUpdate(KeyType.PRIVATE_RSA, 0x95));
        putDataSDO(priKey.SDOUpdate(KeyType.PRIVATE_RSA, 0x96));

        putDataSDO(priKey.SDOUpdate(KeyType.PRIVATE_RSA, 0x81));
    }

    /**
     * Symmetric key: two header writes, then component 0x91 before 0x90.
     */
    @Override
    public void writeSymmetricKey(SymmetricKey symKey) throws AkisException, CardException, UnsupportedVersionException {

        putDataSDO(symKey.CreateSDOHeaderList(KeyType.SYMMETRIC, false));
        putDataSDO(symKey.CreateSDOHeaderList(KeyType.SYMMETRIC, true));

        putDataSDO(symKey.SDOUpdate(0x91));
        putDataSDO(symKey.SDOUpdate(0x90));
    }

    /**
     * PIN: two header writes, then a single value update.
     */
    @Override
    public void writePIN(PIN pin) throws AkisException, CardException, UnsupportedVersionException {

        putDataSDO(pin.CreateSDOHeaderList(false));
        putDataSDO(pin.CreateSDOHeaderList(true));

        putDataSDO(pin.SDOUpdate());
    }

    /**
     * Rebuilds a public key with five GET DATA SDO calls on object BF A0 id. These fetch the
     * header, components 81 and 82 inside 7F49, then 5F20 and 5F4C. Each reply is fed to
     * CreateKeyFromSDO on the same RSAKey, which gathers the parts.
     */
    @Override
    public RSAKey readPublicKey(byte keyID) throws AkisException, CardException, UnsupportedVersionException {
        byte[] template = new byte[]{0x4D, 0x06, (byte) 0xBF, (byte) 0xA0, keyID, 0x02, (byte) 0xA0, (byte) 0x80};
        byte[] componentTemplate = new byte[]{0x4D, 0x09, (byte) 0xBF, (byte) 0xA0, keyID, 0x05, 0x7F, 0x49, 0x02, (byte) 0x81, (byte) 0x80};
        byte[] chrTemplate = new byte[]{0x4D, 0x0A, (byte) 0xBF, (byte) 0xA0, keyID, 0x06, 0x7F, 0x49, 0x03, 0x5F, 0x20, (byte) 0x80};
        byte[] chaTemplate = new byte[]{0x4D, 0x0A, (byte) 0xBF, (byte) 0xA0, keyID, 0x06, 0x7F, 0x49, 0x03, 0x5F, 0x4C, (byte) 0x80};

        RSAKey pubKey = new RSAKey();
        pubKey.header.keyID = keyID;

        pubKey.CreateKeyFromSDO(getDataSDO(template));

        pubKey.CreateKeyFromSDO(getDataSDO(componentTemplate));

        // Reuses the component template with the inner tag at position 9 switched from 81 to 82.
        componentTemplate[9] = (byte) 0x82;
        pubKey.CreateKeyFromSDO(getDataSDO(componentTemplate));

        pubKey.CreateKeyFromSDO(getDataSDO(chrTemplate));

        pubKey.CreateKeyFromSDO(getDataSDO(chaTemplate));

        if (AkisException.a != 0) {
            a = !a;
        }
        return pubKey;
    }

    /**
     * Fetches only the header of object BF 90 id; no private key components are read from the
     * card.
     */
    @Override
    public RSAKey readPrivateKey(byte keyID) throws AkisException, CardException, UnsupportedVersionException {
        RSAKey privKey = new RSAKey();
        privKey.header = readHeader(keyID, (byte) 0x90);
        return privKey;
    }

    /**
     * Sends GET DATA SDO with 4D 06 BF type id 02 A0 80, where keyType and keyID name the object.
     * Callers pass 0x90 for private keys, 0x8A for symmetric keys and 0x81 for PINs.
     */
    protected SDOHeader readHeader(byte keyID, byte keyType) throws AkisException, CardException {
        byte[] template = new byte[]{(byte) 0x4D/*initial*/, (byte) 0x06/*length*/,
            (byte) 0xBF, keyType/*prikey or pubkey etc*/, keyID,
            (byte) 0x02, (byte) 0xA0, (byte) 0x80};

        SDOHeader header = new SDOHeader();
        header.keyID = keyID;
        header.CreateHeaderFromSDO(getDataSDO(template));

        return header;
    }

    @Override
    public SymmetricKey readSymmetricKey(byte keyID) throws AkisException, CardException, UnsupportedVersionException {
        SymmetricKey symKey = new SymmetricKey();
        symKey.header = readHeader(keyID, (byte) 0x8A);
        return symKey;
    }

    /**
     * Reads the header of object BF 81 id, then the 7F41 part through a second template, and feeds
     * both replies to the same PIN.
     */
    @Override
    public PIN readPIN(byte keyID) throws AkisException, CardException, UnsupportedVersionException {
        byte[] template = new byte[]{0x4D, 0x07, (byte) 0xBF, (byte) 0x81, keyID, 0x03, 0x7F, 0x41, (byte) 0x80};
        PIN pin = new PIN();
        pin.header = readHeader(keyID, (byte) 0x81);
        pin.CreateKeyFromSDO(getDataSDO(template));
        return pin;
    }

    @Override
    public void deactivateObject(int type, byte objectRef) throws AkisException, CardException {
        // Throws when queryObject reports that the object is absent; otherwise returns without
        // sending more.
        boolean result = queryObject(type, objectRef);
        if (!result) {
            throw new RuntimeException(messages[7]);
        }
    }

    /**
     * GET DATA (CB, P1-P2 3F FF) with data 4D 04 BF type ref 80, Lc 6 and a trailing zero Le. A
     * normal reply means the object exists, and 6A88 returns false. Every other failure is
     * rethrown.
     */
    @Override
    public boolean queryObject(int type, byte objectRef) throws AkisException, CardException {
        byte[] qObj = new byte[12];
        qObj[1] = (byte) 0xCB;
        qObj[2] = (byte) 0x3F;
        qObj[3] = (byte) 0xFF;
        qObj[4] = 6;
        qObj[5] = 0x4D;
        qObj[6] = 4;
        qObj[7] = (byte) 0xBF;
        qObj[8] = (byte) type;
        qObj[9] = objectRef;
        qObj[10] = (byte) 0x80;
        try {
            sendCommand(qObj);
        } catch (AkisException ex) {
            /* 6A88: referenced data not found */
            if (ex.mAkisErrorCode == 0x6A88L) {
                return false;
            } else {
                throw ex;
            }
        }

        return true;
    }

    /**
     * PUT DATA (DB, P1-P2 3F FF) carrying an SDO, with no Le. Up to 196 bytes go in one APDU.
     * Longer data is chained in 196-byte pieces, with CLA bit 0x10 set on all but the last. For
     * example, 450 bytes go as 196 and 196 with the bit set, then 58 without it.
     */
    protected void putDataSDO(byte[] sdo) throws AkisException, CardException {
        byte[] head = new byte[4];
        head[1] = (byte) 0xDB;
        head[2] = (byte) 0x3F;
        head[3] = (byte) 0xFF;
        byte[] totalCommand;

        int index = 0;

        if (sdo.length > 196) {

            index = 0;
            int full = sdo.length;

            do {
                int realLength;
                if (full > 196) {
                    realLength = 196;
                } else {
                    realLength = full;
                }

                totalCommand = new byte[head.length + 1 + realLength];
                System.arraycopy(head, 0, totalCommand, 0, head.length);

                totalCommand[head.length] = (byte) realLength;
                System.arraycopy(sdo, index, totalCommand, head.length + 1, realLength);

                if (full > 196) {
                    totalCommand[0] |= 0x10;
                }

                sendCommand(totalCommand);

                // full drops by 196 even on the last piece, so it ends at zero or below and the
                // loop stops.
                full -= 196;
                index += realLength;
            } while (full > 0);
        } else {
            totalCommand = new byte[head.length + 1 + sdo.length];
            totalCommand[head.length] = (byte) sdo.length;
            System.arraycopy(head, 0, totalCommand, 0, head.length);
            System.arraycopy(sdo, 0, totalCommand, head.length + 1, sdo.length);
            sendCommand(totalCommand);
        }
    }

    /**
     * GET DATA (CB 3F FF) with the template as data and Le 0, returning the reply data. Lc is
     * written into the last header byte, so the template must be at most 255 bytes.
     */
    protected byte[] getDataSDO(byte[] template) throws AkisException, CardException {
        byte[] totalCommand;
        byte[] head = new byte[5];
        head[1] = (byte) 0xCB;
        head[2] = (byte) 0x3F;
        head[3] = (byte) 0xFF;

        totalCommand = new byte[head.length + template.length + 1];

        int index = 0;
        System.arraycopy(head, 0, totalCommand, index, head.length);
        index += head.length;

        totalCommand[index - 1] = (byte) template.length;

        System.arraycopy(template, 0, totalCommand, index, template.length);
        index += template.length;

        totalCommand[index] = 0;

        return sendCommand(totalCommand).getData();
    }

    /**
     * Creates both key objects with placeholder contents, then has the card generate the pair. The
     * public object gets a zero modulus of modulusLength bytes and the given exponent; the private
     * object gets zero components of half that length, so modulusLength counts bytes. INS 47 with
     * 4D 03 BF 90 id and Le 0 starts generation. The reply is wrapped as BF A0 id, a BER length
     * and the data, then parsed into the returned RSAKey.
     */
    @Override
    public RSAKey genKeyPair(int modulusLength, byte[] pubExp, ARR arr, byte keyID) throws AkisException, CardException {

        byte[] sdo = new byte[512];
        byte[] fakeModulus = new byte[modulusLength];
        byte[] fakePrivateKey;
        byte[] kgcHead = new byte[11];
        kgcHead[1] = (byte) 0x47;
        kgcHead[4] = 5;
        kgcHead[5] = 0x4D;
        kgcHead[6] = 3;
        kgcHead[7] = (byte) 0xBF;
        kgcHead[8] = (byte) 0x90;
        kgcHead[9] = keyID;

        // Both placeholder objects share one header that carries the key id and the access rules.
        SDOHeader keyPar = new SDOHeader(keyID, null, 0, 0, 0, 0, arr, null, null);

        fakePrivateKey = new byte[modulusLength / 2/* p= q= d= dmp1= dmq1 = max q* p */];

        RSAKey pubKey = new RSAKey(keyPar, fakeModulus, pubExp, null, (byte) 0);

        RSAKey priKey = new RSAKey(keyPar, fakePrivateKey, fakePrivateKey, fakePrivateKey, fakePrivateKey, fakePrivateKey, fakeModulus);

        putDataSDO(pubKey.CreateSDOHeaderList(KeyType.PUBLIC_RSA, false));
        putDataSDO(pubKey.CreateSDOHeaderList(KeyType.PUBLIC_RSA, true));
        // Of the public components, only 0x82 is written here.
        putDataSDO(pubKey.SDOUpdate(KeyType.PUBLIC_RSA, 0x82));

        putDataSDO(priKey.CreateSDOHeaderList(KeyType.PRIVATE_RSA, false));
        putDataSDO(priKey.CreateSDOHeaderList(KeyType.PRIVATE_RSA, true));

        ResponseAPDU resp = sendCommand(kgcHead);

        // The 512-byte sdo buffer must hold the three tag bytes, these length bytes and the whole
        // reply.
        byte[] privTemplate = Conversions.GetBerLen(resp.getData().length);

        int index = 0;

        sdo[index++] = (byte) 0xBF;
        sdo[index++] = (byte) 0xA0;
        sdo[index++] = keyID;

        System.arraycopy(privTemplate, 0, sdo, index, privTemplate.length);
        index += privTemplate.length;

        System.arraycopy(resp.getData(), 0, sdo, index, resp.getData().length);
        index += resp.getData().length;

        byte[] realSdo = new byte[index];
        System.arraycopy(sdo, 0, realSdo, 0, index);

        pubKey.CreateKeyFromSDO(realSdo);

        return pubKey;
    }

    @Override
    public void activate(byte[] AID) throws AkisException, CardException {
        // Same as activate with P2 0.
        exchangeChallenge(AID);
    }

    @Override
    public void activate(byte[] AID, ActivationType type) throws AkisException, CardException {
        // P2 is 1 for ActivationType.GEM and 0 otherwise; the AID is the data passed to
        // sendChallenge.
        byte typeP2 = 0;
        if (type == ActivationType.GEM) {
            typeP2 = 1;
        }
        sendChallenge(AID, typeP2);
    }

    @Override
    public void verifyInit(byte[] initKey) throws AkisException, CardException {

        // Sends the fixed header, the first 16 key bytes and a zero Le byte, so initKey must hold
        // at least 16 bytes.
        byte[] commandData = new byte[6 + 16];
        // the card's own header is not part of this source: VERIFY, proprietary class, key reference 1
        byte[] id = new byte[]{(byte) 0x80, 0x20, 0x00, 0x01, 0x10};

        System.arraycopy(id, 0, commandData, 0, id.length);
        System.arraycopy(initKey, 0, commandData, id.length, 16);

        commandData[21] = (byte) 0;

        sendCommand(commandData);
    }

    @Override
    public void verifyPerso(byte[] persoKey) throws AkisException, CardException {

        // Same layout as verifyInit, with key reference 2 and at least 16 bytes of persoKey.
        byte[] commandData = new byte[6 + 16];
        // the card's own header is not part of this source: VERIFY, proprietary class, key reference 2
        byte[] id = new byte[]{(byte) 0x80, 0x20, 0x00, 0x02, 0x10};

        System.arraycopy(id, 0, commandData, 0, id.length);
        System.arraycopy(persoKey, 0, commandData, id.length, 16);

        commandData[21] = (byte) 0;

        sendCommand(commandData);
    }

    @Override
    public void putData(P1P2 p1p2, byte[] data) throws CardException {
        // PUT DATA (DA) with the caller's P1-P2, one Lc byte and no Le. The constructor's
        // putDataParam entries supply the P1-P2 values. Null or empty input throws before sending.
        if (p1p2 == null
                || data == null
                || data.length == 0) {
            throw new RuntimeException(messages[6]);
        }

        byte[] command = new byte[5 + data.length];

        byte[] header = new byte[4];
        header[1] = (byte) 0xDA;
        header[2] = p1p2.getp1();
        header[3] = p1p2.getp2();

        System.arraycopy(header, 0, command, 0, header.length);
        command[4] = (byte) data.length;
        System.arraycopy(data, 0, command, 5, data.length);

        sendCommand(command);
    }

    /**
     * GET DATA (CA) with P1 1 and P2 as the mode byte. Le is fixed per mode, and a mode not listed
     * keeps Le 0.
     */
    @Override
    public byte[] getData(byte mode) throws AkisException, CardException {
        byte[] command = new byte[5];

        command[1] = (byte) 0xCA;
        command[2] = (byte) 0x01;

        int le = 0;

        if (mode == GetDataModes.copyright) {
            le = 28;
        } else if (mode == GetDataModes.chip) {
            le = 2;
        } else if (mode == GetDataModes.atr) {
            le = 23;
        } else if (mode == GetDataModes.memory) {
            le = 7;
        } else if (mode == GetDataModes.cardType) {
            le = 1;
        } else if (mode == GetDataModes.cardLabel) {
            le = 32;
        } else if (mode == GetDataModes.romCheckSum) {
            le = 2;
        } else if (mode == GetDataModes.userInfo) {
            le = 16;
        } else if (mode == GetDataModes.versionInfo) {
            // The version reply length depends on the chip manufacturer: 31 for INF, 24 for NXP,
            // 27 otherwise.
            if (manufacturer == Manufacturer.INF) {
                le = 31;
            } else if (manufacturer == Manufacturer.NXP) {
                le = 24;
            } else {
                le = 27;
            }
        } else if (mode == GetDataModes.serialNumber) {
            le = 8;
        } else if (mode == GetDataModes.oaoaPublicKey) {
            le = 0x87;
        } else if (mode == GetDataModes.company) {
            le = 16;
        } else if (mode == GetDataModes.applicationUnit) {
            le = 8;
        } else if (mode == GetDataModes.cardSerialNumber) {
            le = 8;
        } else if (mode == GetDataModes.currentDate) {
            le = 4;
        } else if (mode == GetDataModes.atrOptionalBytes) {
            le = 2;
        } else if (mode == GetDataModes.gemKeySeeds) {
            le = 80;
        }

        command[3] = mode;
        command[command.length - 1] = (byte) le;

        return sendCommand(command).getData();
    }

    @Override
    public byte[] getSerial() throws AkisException, CardException {
        // In the ACTIVATION phase the serial comes from the 80 1B command; in any other phase it
        // comes from GET DATA. Checking the phase costs one extra GET DATA.
        LifeCycle lifeCycle = getLifeCycle();
        if (lifeCycle == LifeCycle.ACTIVATION) {
            return getSerialByKartTest();
        } else {
            return getData(GetDataModes.serialNumber);
        }
    }

    @Override
    public byte[] getSerialForActivation() throws AkisException, CardException {
        return getSerialByKartTest();
    }

    @Override
    protected byte[] getSerialByKartTest() throws AkisException, CardException {
        // CLA 80, INS 1B, P1 0, P2 0x11 and Le 0.
        byte[] command = new byte[5];
        ResponseAPDU response = null;
        command[0] = (byte) 0x80;
        command[1] = (byte) 0x1B;
        command[3] = 0x11;
        response = sendCommand(command);
        return response.getData();
    }

    @Override
    protected byte[] getSerialGetData() throws AkisException, CardException {
        byte[] serialNo = getData(GetDataModes.serialNumber);
        return serialNo;
    }

    @Override
    protected byte[] getSerialGetDataForActivation() throws AkisException, CardException {
        byte[] data;
        LifeCycle lifeCycle = getLifeCycle();
        if (lifeCycle == LifeCycle.ACTIVATION) {
            data = getSerialByKartTest();
        } else {
            data = getData(GetDataModes.serialNumber);
        }

        return data;
    }

    /**
     * Free memory is bytes 4 to 6 of the memory GET DATA reply, read as a big-endian 24-bit
     * number. For example, 01 86 A0 gives 65536 + 34304 + 160 = 100000. Replies shorter than 7
     * bytes throw.
     */
    @Override
    public int getEmptyMemory() throws AkisException, CardException {
        int low = 0, mid = 0, high = 0;
        byte[] data = getData(GetDataModes.memory);

        if (data.length < 7) {
            throw new RuntimeException(messages[3]);
        }

        high = (0xFF & data[4]);
        high <<= 16;
        mid = (0xFF & data[5]);
        mid <<= 8;
        low = (0xFF & data[6]);

        int value = high + mid + low;
        return value;
    }

    /**
     * Reads the same memory reply and maps the byte at phaseBytePosition (3 for this class)
     * through LifeCycle.getLifeCycle. Values with no LifeCycle throw.
     */
    @Override
    public LifeCycle getLifeCycle() throws AkisException, CardException {
        byte[] data = getData(GetDataModes.memory);

        if (data.length < 7) {
            throw new RuntimeException(messages[3]);
        }

        byte lifeCycleState = data[phaseBytePosition];
        LifeCycle lifeCycle = LifeCycle.getLifeCycle(lifeCycleState);
        if (lifeCycle == null) {
            throw new RuntimeException(messages[2]);
        }
        return lifeCycle;
    }

    /**
     * Selects the MF, then the DF by name, and returns the value of tag 83 from that FCI; both
     * selects also update lastFCI. Throws when the FCI carries no 83 tag.
     */
    @Override
    public byte[] getFID(byte[] AID) throws AkisException, CardException {
        selectMF();
        FCI currentFCI = selectDFByName(AID);
        byte[] FID = currentFCI.getTagValue((byte) 0x83);
        if (FID == null) {
            throw new RuntimeException(messages[0]);
        }
        return FID;
    }

    @Override
    public void format(byte[] encrypted_ba, boolean isPersonalisationPerformed) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * Sends 80 40 with a 24-byte FCP for the MF. It contains descriptor 82 01 38, FID 3F 00 under
     * 83, 8A 01 05, and an A1 list of two 3-byte entries under tags CB and CC. Each entry holds
     * the first two bytes of encryptedBa followed by 01, and no Le is sent.
     */
    @Override
    public void format(byte[] encryptedBa) throws AkisException, CardException, UnsupportedVersionException {
        byte[] command = new byte[29];
        command[0] = (byte) 0x80;
        command[1] = (byte) 0x40;
        command[4] = 24;
        command[5] = 0x62;
        command[6] = 22;

        command[7] = (byte) 0x82;
        command[8] = 1;
        command[9] = 0x38;

        command[10] = (byte) 0x83;
        command[11] = 2;
        command[12] = 0x3F;
        // Byte 13 stays zero and completes the FID 3F 00.
        command[14] = (byte) 0x8A;
        command[15] = 1;
        command[16] = 5;

        command[17] = (byte) 0xA1;
        command[18] = 10;
        command[19] = (byte) 0xCB;
        command[20] = 3;
        command[21] = 0x2F;
        command[23] = 1;
        command[24] = (byte) 0xCC;
        command[25] = 3;
        command[26] = 0x2F;
        command[28] = 1;

        // The 2F placeholders written above are replaced here, so encryptedBa needs at least two
        // bytes.
        command[21] = encryptedBa[0];
        command[22] = encryptedBa[1];

        command[26] = encryptedBa[0];
        command[27] = encryptedBa[1];

        sendCommand(command);
    }

    /**
     * Same FCP as format(byte[]), except that each rule entry ends with keyNo instead of 01.
     */
    @Override
    public void format(byte[] encrypted_ba, byte keyNo) throws AkisException, CardException, UnsupportedVersionException {
        byte[] command = new byte[29];
        command[0] = (byte) 0x80;
        command[1] = (byte) 0x40;
        command[4] = 24;
        command[5] = 0x62;
        command[6] = 22;

        command[7] = (byte) 0x82;
        command[8] = 1;
        command[9] = 0x38;

        command[10] = (byte) 0x83;
        command[11] = 2;
        command[12] = 0x3F;
        command[14] = (byte) 0x8A;
        command[15] = 1;
        command[16] = 5;

        command[17] = (byte) 0xA1;
        command[18] = 10;
        command[19] = (byte) 0xCB;
        command[20] = 3;
        command[21] = 0x2F;
        command[23] = 1;
        command[24] = (byte) 0xCC;
        command[25] = 3;
        command[26] = 0x2F;
        command[28] = 1;

        command[21] = encrypted_ba[0];
        command[22] = encrypted_ba[1];
        command[23] = keyNo;

        command[26] = encrypted_ba[0];
        command[27] = encrypted_ba[1];
        command[28] = keyNo;
        sendCommand(command);
    }

    @Override
    public void changePhaseToAdmin(byte[] adminPIN) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public void changePhaseToOperation() throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public void terminateCardUsage() throws AkisException, CardException {
        // TERMINATE CARD USAGE (FE) as a bare four-byte header with no Lc or Le.
        byte[] command = new byte[4];

        command[1] = (byte) 0xFE;

        sendCommand(command);
    }

    /**
     * GET CHALLENGE (84), repeated until maxRespLen bytes have come back, asking for at most 196
     * per APDU. For example, 300 bytes take requests of 196 and 104. Returns null for a zero or
     * negative length.
     */
    @Override
    public byte[] getChallenge(int maxRespLen) throws AkisException, CardException, UnsupportedVersionException {
        byte[] command = new byte[5];
        byte[] data = null;
        int index = 0;

        command[1] = (byte) 0x84;

        if (maxRespLen > 0) {

            int len = maxRespLen;
            data = new byte[len];

            do {

                int realLength;
                if (len < 196) {
                    realLength = (a ? 196 : len);
                } else {
                    realLength = 196;
                }

                command[4] = (byte) realLength;

                ResponseAPDU response = sendCommand(command);

                int datalength = response.getData().length;
                byte[] dataList = response.getData();

                System.arraycopy(dataList, 0, data, index, datalength);

                len -= datalength;
                index += datalength;
            } while (len > 0);

        }
        return data;
    }

    @Override
    public void verify(byte[] pinValue, boolean isMF) throws AkisException, CardException, UnsupportedVersionException {
        // The PIN-value form is not offered; the overload that takes a PIN number is.
        throw new UnsupportedVersionException();
    }

    @Override
    public void verify(byte pinNo, byte[] pinBlock, boolean isMF) throws AkisException, CardException, UnsupportedVersionException {
        // VERIFY (20) with P2 as the PIN number, with bit 0x80 set for a PIN outside the MF, as
        // ISO 7816-4 marks DF-specific references. The block goes in with a one-byte Lc and no Le.
        // A null block throws.
        byte[] head = new byte[4];

        head[1] = (byte) 0x20;
        head[3] = pinNo;

        if (!isMF) {
            head[3] |= 0x80;
        }

        if (pinBlock != null) {
            byte[] command = new byte[head.length + pinBlock.length + 1];
            System.arraycopy(head, 0, command, 0, head.length);
            command[4] = (byte) pinBlock.length;
            System.arraycopy(pinBlock, 0, command, 5, pinBlock.length);
            sendCommand(command);
            if (!a) {
                return;
            }
        }

        throw new RuntimeException(messages[1]);
    }

    @Override
    public void logout() throws CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    @Deprecated
    public void changeDFPIN(byte[] DF_ID, byte[] oldPIN, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public void changeDFPUK(byte[] DF_ID, byte[] oldPUK, byte[] newPUK) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public void changeMFPIN(byte[] oldPIN, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public void changeMFPUK(byte[] oldMFPUK, byte[] newMFPUK) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public void changeDFPIN(byte pinNo, byte[] oldPIN, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException {
        // isMF false sets bit 0x80 on the PIN reference.
        changePIN(pinNo, oldPIN, newPIN, false);
    }

    @Override
    public void changeMFPIN(byte pinNo, byte[] oldPIN, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException {
        // isMF true keeps the PIN reference as pinNo.
        changePIN(pinNo, oldPIN, newPIN, true);
    }

    /**
     * In the OPERATION phase it sends CHANGE REFERENCE DATA (24) with the old PIN then the new PIN
     * as data, so two 4-byte PINs give Lc 8. In any other phase it writes the new PIN directly
     * into the PIN object with putDataSDO, without the old PIN. The phase check itself costs a GET
     * DATA.
     */
    protected void changePIN(byte pinNo, byte[] oldPIN, byte[] newPIN, boolean isMF) throws AkisException, CardException, UnsupportedVersionException {
        if (getLifeCycle() == LifeCycle.OPERATION) {
            if (oldPIN == null || newPIN == null) {
                throw new RuntimeException(messages[1]);
            }

            byte[] command = new byte[5 + oldPIN.length + newPIN.length];

            byte[] head = new byte[5];
            head[1] = 0x24;
            head[3] = pinNo;

            if (!isMF) {
                head[3] |= 0x80;
            }

            head[4] = (byte) (oldPIN.length + newPIN.length);

            int index = 0;
            System.arraycopy(head, 0, command, index, head.length);
            index += head.length;
            System.arraycopy(oldPIN, 0, command, index, oldPIN.length);
            index += oldPIN.length;
            System.arraycopy(newPIN, 0, command, index, newPIN.length);

            sendCommand(command);
            if (!a) {
                return;
            }
        }

        if (newPIN == null) {
            throw new RuntimeException(messages[1]);
        }

        // The object id is pinNo with 0x80 added for a non-MF PIN, the same reference the APDU
        // path puts in P2.
        byte Id = pinNo;

        if (!isMF) {
            Id |= 0x80;
        }

        putDataSDO(PIN.UpdatePIN(Id, newPIN));
    }

    @Override
    public void unlockDFPIN(byte[] DF_ID, byte[] PUK, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public void unlockMFPIN(byte[] PUK, byte[] newMFPIN) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public void unlockDFPIN(byte pukNo, byte[] PUK, byte pinNo, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException {
        // Delegates with isMF false, so both the PUK verify and the reset carry bit 0x80.
        unlockPIN(pukNo, PUK, pinNo, newPIN, false);
    }

    @Override
    public void unlockMFPIN(byte pukNo, byte[] PUK, byte pinNo, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException {
        unlockPIN(pukNo, PUK, pinNo, newPIN, true);
    }

    /**
     * When a PUK is given, it is first checked with a separate VERIFY. Then RESET RETRY COUNTER
     * (2C) goes with P1 02 and data of the PUK followed by the new PIN, the PUK part empty when
     * null. Without a new PIN, only the four-byte header goes, with P1 03.
     */
    protected void unlockPIN(byte pukNo, byte[] PUK, byte pinNo, byte[] newPIN, boolean isMF) throws AkisException, CardException, UnsupportedVersionException {
        byte[] head = new byte[4];

        head[1] = 0x2C;
        head[3] = pinNo;

        if (PUK != null) {
            verify(pukNo, PUK, isMF);
        } else {
            PUK = new byte[0];
        }

        if (!isMF) {
            head[3] |= (byte) 0x80;
        }

        if (newPIN != null) {
            head[2] = (byte) 0x02;

            byte[] command = new byte[5 + newPIN.length + PUK.length];
            command[4] = (byte) (newPIN.length + PUK.length);

            int index = 0;
            System.arraycopy(head, 0, command, index, head.length);
            // Skips the Lc byte already written at position 4; head has four bytes, so its copy
            // leaves that byte intact.
            index += head.length + 1;

            System.arraycopy(PUK, 0, command, index, PUK.length);
            index += PUK.length;

            System.arraycopy(newPIN, 0, command, index, newPIN.length);

            sendCommand(command);
            if (!a) {
                return;
            }
        }

        head[2] = (byte) 0x03;
        sendCommand(head);
    }

    public byte[] mutualAuthenticate(byte[] mutualAuthenticate) throws AkisException, CardException {
        // Fixed 46-byte APDU: the header with Lc 40, the caller's data, and Le 0x28 at the end.
        // Input shorter than 40 bytes is zero-filled, and input longer than 40 does not fit.
        byte[] command = new byte[46];
        byte[] head = new byte[5];
        head[1] = (byte) 0x82;
        head[4] = 40;
        command[45] = (byte) 0x28;
        System.arraycopy(head, 0, command, 0, head.length);
        System.arraycopy(mutualAuthenticate, 0, command, 5, mutualAuthenticate.length);        // Mutual authenticate command applied to card //
        ResponseAPDU response = sendCommand(command);

        return response.getData();
    }

    /**
     * Sets the authentication template (MSE SET, P1 41, P2 A4) from generateMseData, then sends
     * INTERNAL AUTHENTICATE (88) with the 16-byte challenge and Le 0. Challenges of any other size
     * throw before the MSE is sent.
     */
    @Override
    public byte[] internalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte[] keyRef, byte keyId, byte[] challenge) throws AkisException, CardException, UnsupportedVersionException {
        byte[] command = null;
        byte[] intAuthe = new byte[5];
        intAuthe[1] = (byte) 0x88;
        intAuthe[4] = 16;
        if (challenge.length != 16) {
            throw new RuntimeException(messages[4]);
        }

        // setting security environment //
        byte[] mseCommand = generateMseData(signAlg, hashAlg, keyRef, keyId, AuthenticationType.ASYM_DEVICE_AUTH_SM);
        mseSet((byte) 0x41, (byte) 0xA4, mseCommand);

        // Internal Authentication MSE and command //
        command = new byte[16 + intAuthe.length + 1];
        System.arraycopy(intAuthe, 0, command, 0, intAuthe.length);
        System.arraycopy(challenge, 0, command, intAuthe.length, 16);
        command[command.length - 1] = (byte) 0;

        ResponseAPDU response = sendCommand(command);

        return response.getData();
    }

    /**
     * Same flow with the ASYM_DEVICE_AUTH_CDS template and no key reference.
     */
    @Override
    public byte[] internalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte keyId, byte[] challenge) throws AkisException, CardException, UnsupportedVersionException {
        byte[] command = null;
        byte[] intAuthe = new byte[5];
        intAuthe[1] = (byte) 0x88;
        intAuthe[4] = 16;
        if (challenge.length != 16) {
            throw new RuntimeException(messages[4]);
        }

        byte[] mseCommand = generateMseData(signAlg, hashAlg, null, keyId, AuthenticationType.ASYM_DEVICE_AUTH_CDS);
        mseSet((byte) 0x41, (byte) 0xA4, mseCommand);

        // Internal Authentication MSE and command //
        command = new byte[16 + intAuthe.length + 1];
        System.arraycopy(intAuthe, 0, command, 0, intAuthe.length);
        System.arraycopy(challenge, 0, command, intAuthe.length, 16);
        command[command.length - 1] = (byte) 0;
        ResponseAPDU response = sendCommand(command);

        return response.getData();
    }

    /**
     * Sets the authentication template with P1 81, then sends EXTERNAL AUTHENTICATE (82). Data
     * over 196 bytes is chained in 196-byte pieces with CLA bit 0x10 on all but the last, and each
     * APDU ends with Le 0.
     */
    @Override
    public void externalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte[] keyRef, byte keyId, byte[] externalAuthenticate) throws AkisException, CardException, UnsupportedVersionException {
        byte[] ecDoAKEcommand = null;
        byte[] head = new byte[4];

        head[1] = (byte) 0x82;

        // setting security environment //
        byte[] mseCommand = generateMseData(signAlg, hashAlg, keyRef, keyId, AuthenticationType.ASYM_DEVICE_AUTH_SM);
        mseSet((byte) 0x81, (byte) 0xA4, mseCommand);

        if (externalAuthenticate.length > 196) {

            int index = 0;
            int full = externalAuthenticate.length;

            do {
                int realLength;
                if (full > 196) {
                    realLength = 196;
                } else {
                    realLength = full;
                }

                ecDoAKEcommand = new byte[head.length + realLength + 2];
                System.arraycopy(head, 0, ecDoAKEcommand, 0, head.length);

                ecDoAKEcommand[head.length] = (byte) realLength;
                System.arraycopy(externalAuthenticate, index, ecDoAKEcommand, head.length + 1, realLength);

                ecDoAKEcommand[ecDoAKEcommand.length - 1] = (byte) 0;

                if (full > 196) {
                    ecDoAKEcommand[0] |= 0x10;
                }

                sendCommand(ecDoAKEcommand);

                full -= 196;
                index += realLength;
            } while (full > 0);
        } else {
            ecDoAKEcommand = new byte[head.length + externalAuthenticate.length + 2];
            ecDoAKEcommand[head.length] = (byte) externalAuthenticate.length;
            System.arraycopy(head, 0, ecDoAKEcommand, 0, head.length);
            System.arraycopy(externalAuthenticate, 0, ecDoAKEcommand, head.length + 1, externalAuthenticate.length);
            ecDoAKEcommand[ecDoAKEcommand.length - 1] = (byte) 0;
            sendCommand(ecDoAKEcommand);
        }
    }

    /**
     * Role variant: the 12-byte authority reference goes under tag 83, and no 84 object is written
     * because keyId is passed as 0.
     */
    @Override
    public void externalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte[] cvCertificationAuthorityRef, byte[] externalAuthenticate) throws AkisException, CardException, UnsupportedVersionException {
        byte[] ecDoAKEcommand = null;
        byte[] head = new byte[4];

        head[1] = (byte) 0x82;

        // setting security environment //
        byte[] mseCommand = generateMseData(signAlg, hashAlg, cvCertificationAuthorityRef, (byte) 0, AuthenticationType.ROLE_AUTH_SM);
        mseSet((byte) 0x81, (byte) 0xA4, mseCommand);

        if (externalAuthenticate.length > 196) {

            int index = 0;
            int full = externalAuthenticate.length;

            do {
                int realLength;
                if (full > 196) {
                    realLength = 196;
                } else {
                    realLength = full;
                }

                ecDoAKEcommand = new byte[head.length + realLength + 2];
                System.arraycopy(head, 0, ecDoAKEcommand, 0, head.length);

                ecDoAKEcommand[head.length] = (byte) realLength;
                System.arraycopy(externalAuthenticate, index, ecDoAKEcommand, head.length + 1, realLength);

                ecDoAKEcommand[ecDoAKEcommand.length - 1] = (byte) 0;

                if (full > 196) {
                    ecDoAKEcommand[0] |= 0x10;
                }

                sendCommand(ecDoAKEcommand);

                full -= 196;
                index += realLength;
            } while (full > 0);
        } else {
            ecDoAKEcommand = new byte[head.length + externalAuthenticate.length + 2];
            ecDoAKEcommand[head.length] = (byte) externalAuthenticate.length;
            System.arraycopy(head, 0, ecDoAKEcommand, 0, head.length);
            System.arraycopy(externalAuthenticate, 0, ecDoAKEcommand, head.length + 1, externalAuthenticate.length);
            ecDoAKEcommand[ecDoAKEcommand.length - 1] = (byte) 0;
            sendCommand(ecDoAKEcommand);
        }
    }

    /**
     * Same chaining as the other overloads, but returns the data of the last reply.
     */
    @Override
    public byte[] externalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte keyId, byte[] externalAuthenticate) throws AkisException, CardException, UnsupportedVersionException {
        byte[] response = null;
        byte[] ecDoAKEcommand = null;
        ResponseAPDU apdu = null;
        byte[] head = new byte[4];

        head[1] = (byte) 0x82;

        // setting security environment //
        byte[] mseCommand = generateMseData(signAlg, hashAlg, null, keyId, AuthenticationType.ASYM_DEVICE_AUTH_SM_CDS);
        mseSet((byte) 0x81, (byte) 0xA4, mseCommand);

        if (externalAuthenticate.length > 196) {

            int index = 0;
            int full = externalAuthenticate.length;

            do {
                int realLength;
                if (full > 196) {
                    realLength = 196;
                } else {
                    realLength = full;
                }

                ecDoAKEcommand = new byte[head.length + realLength + 2];
                System.arraycopy(head, 0, ecDoAKEcommand, 0, head.length);

                ecDoAKEcommand[head.length] = (byte) realLength;
                System.arraycopy(externalAuthenticate, index, ecDoAKEcommand, head.length + 1, realLength);

                ecDoAKEcommand[ecDoAKEcommand.length - 1] = (byte) 0;

                if (full > 196) {
                    ecDoAKEcommand[0] |= 0x10;
                }

                apdu = sendCommand(ecDoAKEcommand);

                full -= 196;
                index += realLength;
            } while (full > 0);

            response = apdu.getData();
        } else {
            ecDoAKEcommand = new byte[head.length + externalAuthenticate.length + 2];
            ecDoAKEcommand[head.length] = (byte) externalAuthenticate.length;
            System.arraycopy(head, 0, ecDoAKEcommand, 0, head.length);
            System.arraycopy(externalAuthenticate, 0, ecDoAKEcommand, head.length + 1, externalAuthenticate.length);
            ecDoAKEcommand[ecDoAKEcommand.length - 1] = (byte) 0;
            apdu = sendCommand(ecDoAKEcommand);

            response = apdu.getData();
        }

        return response;
    }

    /**
     * Builds the MSE data. It starts with 80 01 and a byte joining a template nibble from authType
     * with an algorithm code. Then come 84 01 keyId if keyId is non-zero, and 83 0C with the
     * 12-byte reference if one is given. ISO_9796_2_S_2 with SHA_256 and ASYM_DEVICE_AUTH_SM gives
     * 0xE0 | 0x0E = 0xEE, so keyId 3 and no reference yield 80 01 EE 84 01 03. Other algorithm
     * pairs, or a reference not 12 bytes long, throw.
     */
    protected byte[] generateMseData(Algorithm signAlg, Algorithm hashAlg, byte[] keyref, byte keyId, AuthenticationType authType) {

        byte authenticationTemplet = 0;
        byte algID = 0;
        byte[] algUsageTagAndLen = new byte[3], keyIdTagAndLen, keyRefTagAndLen;

        algUsageTagAndLen[0] = (byte) 0x80;
        algUsageTagAndLen[1] = 0x01;

        keyIdTagAndLen = new byte[3];
        keyIdTagAndLen[0] = (byte) 0x84;
        keyIdTagAndLen[1] = 0x01;

        keyRefTagAndLen = new byte[14];
        keyRefTagAndLen[0] = (byte) 0x83;
        keyRefTagAndLen[1] = 0x0C;

        if (keyref != null && keyref.length != 12) {
            throw new RuntimeException(messages[4]);
        }

        if (signAlg == Algorithm.ISO_9796_2_S_1 && hashAlg == Algorithm.SHA_1) {
            algID = 0x09;
        } else if (signAlg == Algorithm.ISO_9796_2_S_1 && hashAlg == Algorithm.SHA_256) {
            algID = 0x0A;
        } else if (signAlg == Algorithm.ISO_9796_2_S_2 && hashAlg == Algorithm.SHA_1) {
            algID = 0x0D;
        } else if (signAlg == Algorithm.ISO_9796_2_S_2 && hashAlg == Algorithm.SHA_256) {
            algID = 0x0E;
        } else {
            throw new RuntimeException(messages[1]);
        }

        // An authType outside these four leaves the template byte at its algorithm-free value 00.
        if (authType == AuthenticationType.ASYM_DEVICE_AUTH_SM) {
            authenticationTemplet = (byte) (0xE0 | algID);
        } else if (authType == AuthenticationType.ROLE_AUTH_SM) {
            authenticationTemplet = (byte) (0x60 | algID);
        } else if (authType == AuthenticationType.ASYM_DEVICE_AUTH_CDS) {
            authenticationTemplet = (byte) (0xD0 | algID);
        } else if (authType == AuthenticationType.ASYM_DEVICE_AUTH_SM_CDS) {
            authenticationTemplet = (byte) (0xF0 | algID);
        }

        algUsageTagAndLen[2] = authenticationTemplet;

        byte[] mseData = new byte[20];
        System.arraycopy(algUsageTagAndLen, 0, mseData, 0, 3);

        int mseLen = 3;
        if (keyId != 0) {
            keyIdTagAndLen[2] = keyId;
            System.arraycopy(keyIdTagAndLen, 0, mseData, 3, 3);
            mseLen += 3;
        }

        if (keyref != null) {
            System.arraycopy(keyref, 0, keyRefTagAndLen, 2, 12);
            System.arraycopy(keyRefTagAndLen, 0, mseData, mseLen, 14);
            mseLen += 14;
        }

        byte[] data = new byte[mseLen];
        System.arraycopy(mseData, 0, data, 0, mseLen);
        return data;
    }

    @Override
    public void mse(byte keyId) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public void mseSet(byte p1, byte p2, byte[] data) throws AkisException, CardException, UnsupportedVersionException {
        // MANAGE SECURITY ENVIRONMENT (22) with the given P1-P2, Lc taken from the data length,
        // and no Le.
        byte[] head = new byte[5];
        head[1] = (byte) 0x22;
        head[2] = p1;
        head[3] = p2;

        byte[] command = new byte[head.length + data.length];
        System.arraycopy(head, 0, command, 0, head.length);
        command[head.length - 1] = (byte) data.length;
        System.arraycopy(data, 0, command, head.length, data.length);

        sendCommand(command);
    }

    /**
     * PERFORM SECURITY OPERATION (2A), chained in 196-byte pieces as in putDataSDO, with a
     * trailing Le 0 on every APDU. Only the last reply's data is returned. Callers take P1-P2 from
     * pso_param.
     */
    @Override
    public byte[] pso(P1P2 p1p2, byte[] data) throws AkisException, CardException, UnsupportedVersionException {
        byte[] command;
        ResponseAPDU response = null;

        byte[] head = new byte[4];
        head[1] = (byte) 0x2A;
        head[2] = p1p2.getp1();
        head[3] = p1p2.getp2();

        if (data.length > 196) {

            int index = 0;
            int full = data.length;

            do {
                int realLength;
                if (full > 196) {
                    realLength = 196;
                } else {
                    realLength = full;
                }

                command = new byte[head.length + realLength + 2];
                System.arraycopy(head, 0, command, 0, head.length);

                command[head.length] = (byte) realLength;
                System.arraycopy(data, index, command, head.length + 1, realLength);

                command[command.length - 1] = (byte) 0;

                if (full > 196) {
                    command[0] |= 0x10;
                }

                response = sendCommand(command);

                full -= 196;
                index += realLength;
            } while (full > 0);

        } else {
            command = new byte[head.length + data.length + 2];
            command[head.length] = (byte) data.length;
            System.arraycopy(head, 0, command, 0, head.length);
            System.arraycopy(data, 0, command, head.length + 1, data.length);
            command[command.length - 1] = (byte) 0;
            response = sendCommand(command);
        }

        return response.getData();
    }

    @Override
    public byte[] sign(byte[] dataToBeEncoded, byte keyRef) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * Sets a signature template (MSE SET 41 B6) with 80 01 alg and 84 01 keyId, then computes the
     * signature through PSO. PKCS_1_5 gives 82 whatever the hash. PKCS_PSS gives 81 | 08 = 89 for
     * SHA_1 and 81 | 10 = 91 for SHA_256.
     */
    @Override
    public byte[] sign(Algorithm signAlg, Algorithm hashAlg, byte keyId, byte[] dataToBeEncoded) throws AkisException, CardException, UnsupportedVersionException {
        byte[] mseData = new byte[6];
        mseData[0] = (byte) 0x80;
        mseData[1] = 0x01;
        mseData[3] = (byte) 0x84;
        mseData[4] = 0x01;

        byte signatureAlgID = 0;
        if (signAlg == Algorithm.PKCS_1_5) {
            signatureAlgID = (byte) 0x82;
        } else if (signAlg == Algorithm.PKCS_PSS) {
            signatureAlgID = (byte) 0x81;
        } else {
            throw new RuntimeException(messages[1]);
        }

        if (signAlg == Algorithm.PKCS_PSS) {
            if (hashAlg == Algorithm.SHA_1) {
                signatureAlgID |= 8;
            } else if (hashAlg == Algorithm.SHA_256) {
                signatureAlgID |= 16;
            } else {
                throw new RuntimeException(messages[1]);
            }
        }

        mseData[2] = signatureAlgID;
        mseData[5] = keyId;

        mseSet((byte) 0x41, (byte) 0xB6, mseData);

        return pso(pso_param.cds, dataToBeEncoded);
    }

    /**
     * Sets a confidentiality template (MSE SET 41 B8) with 80 01 alg and 84 01 keyRef, then
     * deciphers through PSO. OAEP gives C4 for SHA_1 and C8 for SHA_256; PKCS_1_5 gives A0 and
     * ignores the hash.
     */
    @Override
    public byte[] decrypt(Algorithm decAlg, Algorithm hashAlg, byte keyRef, byte[] dataToBeDecoded) throws AkisException, CardException, UnsupportedVersionException {
        byte[] mseData = new byte[6];
        mseData[0] = (byte) 0x80;
        mseData[1] = 0x01;
        mseData[3] = (byte) 0x84;
        mseData[4] = 0x01;
        mseData[5] = keyRef;

        byte signatureAlgID = 0;
        if (decAlg == Algorithm.OAEP) {
            signatureAlgID = (byte) 0xC0;
        } else if (decAlg == Algorithm.PKCS_1_5) {
            signatureAlgID = (byte) 0xA0;
        } else {
            throw new RuntimeException(messages[1]);
        }

        if (decAlg == Algorithm.OAEP) {
            if (hashAlg == Algorithm.SHA_1) {
                signatureAlgID |= 4;
            } else if (hashAlg == Algorithm.SHA_256) {
                signatureAlgID |= 8;
            } else {
                throw new RuntimeException(messages[1]);
            }
        }

        mseData[2] = signatureAlgID;

        mseSet((byte) 0x41, (byte) 0xB8, mseData);
        return pso(pso_param.dec, dataToBeDecoded);
    }

    @Override
    public void verifyCertificate(Algorithm signAlg, Algorithm hashAlg, byte[] cvCertificate) throws AkisException, CardException, UnsupportedVersionException {
        // Uses the one-byte key reference 01.
        byte[] keyRef = {(byte) 0x01};
        VerifyCertificate(signAlg, hashAlg, keyRef, cvCertificate);
    }

    @Override
    public void verifyCertificate(Algorithm signAlg, Algorithm hashAlg, byte[] keyref, byte[] cvCertificate) throws AkisException, CardException, UnsupportedVersionException {
        // Accepts only a 12-byte reference; any other length throws.
        if (keyref.length == 12) {
            VerifyCertificate(signAlg, hashAlg, keyref, cvCertificate);
        } else {
            throw new RuntimeException(messages[4]);
        }
    }

    /**
     * Sets a verification template (MSE SET 81 B6) whose algorithm byte joins 05 or 06 for the
     * signature scheme with 08 or 10 for the hash, so ISO_9796_2_S_1 with SHA_256 gives 15. A
     * one-byte reference goes as 83 01 ref, and a 12-byte one as 83 0C followed by the 12 bytes.
     * PSO verify certificate then sends the CV certificate.
     */
    protected void VerifyCertificate(Algorithm signAlg, Algorithm hashAlg, byte[] keyref, byte[] cvCertificate) throws AkisException, CardException, UnsupportedVersionException {
        byte[] certificateVerifyCommand = null;
        byte[] mseData = new byte[6];
        mseData[0] = (byte) 0x80;
        mseData[1] = 0x01;
        mseData[3] = (byte) 0x83;
        mseData[4] = 0x01;

        byte signatureAlgID = 0;
        if (signAlg == Algorithm.ISO_9796_2_S_1) {
            signatureAlgID = 0x05;
        } else if (signAlg == Algorithm.ISO_9796_2_S_2) {
            signatureAlgID = (byte) 0x06;
        } else {
            throw new RuntimeException(messages[1]);
        }

        if (hashAlg == Algorithm.SHA_1) {
            signatureAlgID |= (byte) 0x08;
        } else if (hashAlg == Algorithm.SHA_256) {
            signatureAlgID |= (byte) 0x10;
        } else {
            throw new RuntimeException(messages[1]);
        }

        mseData[2] = signatureAlgID;

        if (keyref.length == 1) {
            mseData[5] = keyref[0];
            certificateVerifyCommand = new byte[mseData.length];
            System.arraycopy(mseData, 0, certificateVerifyCommand, 0, mseData.length);

            if (a) {
                mseData[4] = 12;

                certificateVerifyCommand = new byte[5 + 12];
                System.arraycopy(mseData, 0, certificateVerifyCommand, 0, 5);
                System.arraycopy(keyref, 0, certificateVerifyCommand, 5, 12);
            }
        } else {
            mseData[4] = 12;

            certificateVerifyCommand = new byte[5 + 12];
            System.arraycopy(mseData, 0, certificateVerifyCommand, 0, 5);
            System.arraycopy(keyref, 0, certificateVerifyCommand, 5, 12);
        }

        mseSet((byte) 0x81, (byte) 0xB6, certificateVerifyCommand);

        pso(pso_param.cer, cvCertificate);
    }

    @Override
    public long[] getMechanisms() {
        // CKM_RSA_PKCS_KEY_PAIR_GEN, CKM_RSA_PKCS, CKM_RSA_PKCS_OAEP, CKM_RSA_PKCS_PSS
        long[] list = new long[]{0x0, 0x1, 0x9, 0xD};
        return list;
    }

    @Override
    public void activateSecureMsgingDeviceAuth(byte[] KICC, byte[] RICC, byte[] KIFD, byte[] RIFD) throws CardException, UnsupportedVersionException {
        // Derives the session keys and SSC before raising the flag.
        generateSecureMessagingKey(KICC, RICC, KIFD, RIFD);
        isSecureMessagingActive = true;
    }

    @Override
    public void deactivateSecureMsging() throws CardException, UnsupportedVersionException {
        // Clears the flag and zeroes the keys and counter in place. Both keys come from the same
        // hash call, so they have equal length and one loop covers both.
        isSecureMessagingActive = false;

        for (int i = 0; i < K_SM_ENC.length; i++) {
            K_SM_ENC[i] = 0;
            K_SM_MAC[i] = 0;
        }

        for (int i = 0; i < SSC.length; i++) {
            SSC[i] = 0;
        }
    }

    /*
     * Session keys are hashes of (KIFD xor KICC) followed by a 4 byte counter (1: ENC, 2: MAC),
     * SSC is RICC[0..8] | RIFD[0..8]
     */
    protected void generateSecureMessagingKey(byte[] KICC, byte[] RICC, byte[] KIFD, byte[] RIFD) throws AkisException, CardException, UnsupportedVersionException {
        // KIFD and KICC need 32 bytes each, and RICC and RIFD at least 8 bytes each.
        byte[] keySeed = new byte[32];
        for (int i = 0; i < 32; i++) {
            keySeed[i] = (byte) (KIFD[i] ^ KICC[i]);
        }

        byte[] counter = new byte[4];
        counter[3] = 1;
        byte[] hashInput = new byte[36];

        System.arraycopy(keySeed, 0, hashInput, 0, keySeed.length);
        System.arraycopy(counter, 0, hashInput, keySeed.length, counter.length);
        // The hash algorithm name is messages[5]. K_SM_ENC is replaced by the returned array
        // rather than filled in place.
        K_SM_ENC = Crypto.computeHashValue(hashInput, messages[5]);

        counter[3] = 2;
        System.arraycopy(keySeed, 0, hashInput, 0, keySeed.length);
        System.arraycopy(counter, 0, hashInput, keySeed.length, counter.length);
        K_SM_MAC = Crypto.computeHashValue(hashInput, messages[5]);

        SSC = new byte[16];
        System.arraycopy(RICC, 0, SSC, 0, 8);
        System.arraycopy(RIFD, 0, SSC, 8, 8);
    }

    @Override
    protected void decideSecureMessageKeyGeneratingKey() throws AkisException, CardException {
    }

    @Override
    protected void generateSecureMessagingKey() throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    protected void generateSecureMessagingKey(String documentNumber, String dateOfBirth, String expireDate) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    protected byte[] exchangeChallenge(byte[] cmd_data) throws AkisException, CardException {
        // Uses P2 0.
        return sendChallenge(cmd_data, (byte) 0x00);
    }

    /**
     * Sends 80 86 00 P2 with cmd_data and no Le. Data over 248 bytes is chained in 248-byte pieces
     * with CLA bit 0x10 on all but the last, so 600 bytes go as 248, 248 and 104. Returns the data
     * of the last reply.
     */
    private byte[] sendChallenge(byte[] cmd_data, byte P2) throws AkisException, CardException {
        byte[] ecDoAKEcommand = null;
        ResponseAPDU response = null;
        byte[] head = new byte[4];

        head[0] = (byte) 0x80;
        head[1] = (byte) 0x86;
        head[3] = P2;

        if (cmd_data.length > 248) {

            int index = 0;
            int full = cmd_data.length;

            do {
                int realLength;
                if (full > 248) {
                    realLength = 248;
                } else {
                    realLength = full;
                }

                ecDoAKEcommand = new byte[head.length + 1 + realLength];
                System.arraycopy(head, 0, ecDoAKEcommand, 0, head.length);

                ecDoAKEcommand[head.length] = (byte) realLength;
                System.arraycopy(cmd_data, index, ecDoAKEcommand, head.length + 1, realLength);

                if (full > 248) {
                    ecDoAKEcommand[0] |= 0x10;
                }

                response = sendCommand(ecDoAKEcommand);

                full -= 248;
                index += realLength;
            } while (full > 0);
        } else {
            ecDoAKEcommand = new byte[head.length + 1 + cmd_data.length];
            ecDoAKEcommand[head.length] = (byte) cmd_data.length;
            System.arraycopy(head, 0, ecDoAKEcommand, 0, head.length);
            System.arraycopy(cmd_data, 0, ecDoAKEcommand, head.length + 1, cmd_data.length);
            response = sendCommand(ecDoAKEcommand);
        }

        return response.getData();
    }

    /**
     * Wraps a plain APDU for secure messaging. CLA gains bits 0x0C. After the header come DO 87
     * (the padded, AES-CBC enciphered body) if the command has data, DO 97 (Le) if it ends with
     * one, and DO 8E (the MAC), with Lc as their total and a final zero Le. For example, 00 A4 02
     * 00 02 FID 00 gives a 19-byte DO 87, a 3-byte DO 97 and an 18-byte DO 8E, so Lc is 40 and the
     * result is 46 bytes.
     */
    @Override
    protected byte[] createEncryptedCommand(byte[] command) throws AkisException {
        int command_Len = command.length;

        byte[] totalCommand;

        byte[] headerPad;

        byte[] dob87 = null, dob97 = null;

        int dob87DataLength = 0;
        int dob87Length = 0;

        int le = 0;
        int mac = 18;

        if (command_Len > 5) {
            /* Body var */

            int len = command[4] & 0xFF;

            // Padding adds 1 to 16 bytes: a 20-byte body becomes 32, and a 16-byte body also
            // becomes 32. Below 0x80 the DO 87 header is the tag, one length byte and the 01
            // padding indicator, 3 bytes in all.
            if (len + (16 - len % 16) < 0x80) {
                /* Normal Len */
                dob87DataLength = len + (16 - len % 16);
                dob87Length = dob87DataLength + 3;
            } else if (len + (16 - len % 16) < 0x100) {
                /* Extended Len */
                dob87DataLength = len + (16 - len % 16);
                dob87Length = dob87DataLength + 4;

                if (a) {
                    dob87DataLength = len + (16 - len % 16);
                    dob87Length = dob87DataLength + 3;
                }
            } else {
                dob87DataLength = len + (16 - len % 16);
                dob87Length = dob87DataLength + 5;
            }
        }

        /* Le object only for commands without body or with a trailing Le */
        if (command_Len >= 5
                && (command_Len == 5 || command_Len == (command[4] & 0xFF) + 6)) {
            // Le is present when the command is only a header (5 bytes, with byte 4 read as Le) or
            // is exactly header, Lc, data and one more byte.
            le = 3;
        }

        int index = 0;

        totalCommand = new byte[5 /* header and Lc */ + dob87Length + le + mac + 1];

        totalCommand[index] = (byte) (command[0] | 0xC);
        index += 1;

        System.arraycopy(command, 1, totalCommand, index, 3);
        index += 3;

        /* Lc, set at the end */
        totalCommand[index] = 0;
        index += 1;

        /* increase ssc */
        incrementSSC();

        // SSC was stepped just before this point, so the IV and the MAC below both use the new
        // value.
        if (dob87Length > 0) {
            dob87 = createDataBlock87(command);

            /* Enciphered Data Object added to Command */
            System.arraycopy(dob87, 0, totalCommand, index, dob87Length);

            /* Index will increase by dob87_Length because data will follow enciphered data as command */
            index += dob87Length;
        }

        if (le > 0) {
            dob97 = createDataBlock97(command);
            System.arraycopy(dob97, 0, totalCommand, index, le);
            index += le;
        }

        // The MAC covers the new CLA, INS, P1 and P2 padded to 16 bytes; Lc is not included.
        byte[] toMac = new byte[4];
        System.arraycopy(totalCommand, 0, toMac, 0, 4);

        headerPad = Crypto.padData(toMac, 16);

        if (mac > 0) {
            byte[] dob8e = createDataBlock8E(headerPad, dob87, dob97);
            System.arraycopy(dob8e, 0, totalCommand, index, mac);
            index += mac;
        }

        // Lc counts only the data objects, as in 19 + 3 + 18 = 40.
        totalCommand[4] = (byte) (dob87Length + le + mac);

        /* le en sona eklenecek */
        totalCommand[totalCommand.length - 1] = 0;
        return totalCommand;
    }

    /*
     * ISO/IEC 7816-4
     * aes key ile ENCIPHER edecek
     */
    protected byte[] createDataBlock87(byte[] command) throws AkisException {
        // Enciphers the bytes after Lc: they are padded to a multiple of 16 and run through
        // AES-CBC under K_SM_ENC, with the IV being SSC enciphered under the same key. The length
        // written counts the 01 indicator as well, so 32 cipher bytes give a length value of 33.
        byte[] data = new byte[command[4] & 0xFF];
        System.arraycopy(command, 5, data, 0, data.length);
        data = Crypto.padData(data, 16);
        byte[] iv = Crypto.aes(K_SM_ENC, SSC, true);
        byte[] encipheredData = Crypto.aesCBC(K_SM_ENC, iv, data, true);
        byte[] BERLen;
        byte[] dob87 = null;
        int encipheredData_Len = 0;
        int berLenOffset = 0;

        encipheredData_Len = encipheredData.length;

        // This header size must match the dob87Length that createEncryptedCommand reckons, because
        // that method copies exactly that many bytes.
        if (encipheredData_Len < 0x80) {
            /* normal */
            berLenOffset = 3;
        } else if (encipheredData_Len < 0x100) {
            /* extended */
            berLenOffset = (a ? 3 : 4);
        } else {
            berLenOffset = 5;
        }

        dob87 = new byte[encipheredData.length + berLenOffset];
        System.arraycopy(encipheredData, 0, dob87, berLenOffset, encipheredData.length);

        dob87[0] = (byte) 0x87;

        BERLen = Conversions.GetBerLen(encipheredData_Len + 1);
        System.arraycopy(BERLen, 0, dob87, 1, BERLen.length);
        dob87[BERLen.length + 1] = (byte) 0x01;

        return dob87;
    }

    /**
     * Takes the last byte of the plain command as Le, so Le 0 gives 97 01 00.
     */
    protected byte[] createDataBlock97(byte[] command) throws AkisException {
        byte[] dob97;
        byte le = command[command.length - 1];
        dob97 = new byte[3];
        dob97[0] = (byte) 0x97;
        dob97[1] = (byte) 0x01;
        dob97[2] = le;
        return dob97;
    }

    /**
     * The MAC input is SSC followed by the padded header, DO 87 and DO 97 in that order. A retail
     * MAC under K_SM_MAC gives the value, which is wrapped as 8E, its length and the MAC bytes.
     */
    protected byte[] createDataBlock8E(byte[] header, byte[] dob87, byte[] dob97) throws AkisException {
        byte[] concat;
        int concat_Len = 0;
        int index = 0;

        concat_Len = header.length;

        if (dob87 != null) {
            concat_Len += dob87.length;
        }

        if (dob97 != null) {
            concat_Len += dob97.length;
        }

        concat = new byte[concat_Len];

        System.arraycopy(header, 0, concat, index, header.length);
        index += header.length;

        if (dob87 != null) {
            System.arraycopy(dob87, 0, concat, index, dob87.length);
            index += dob87.length;
        }

        if (dob97 != null) {
            System.arraycopy(dob97, 0, concat, index, dob97.length);
            index += dob97.length;
        }
        byte[] macInput = new byte[concat.length + SSC.length];

        System.arraycopy(SSC, 0, macInput, 0, SSC.length);
        System.arraycopy(concat, 0, macInput, SSC.length, concat.length);

        byte[] encipheredData = Crypto.retailMacAes(macInput, K_SM_MAC);
        byte[] dob8e = new byte[2 + encipheredData.length];

        dob8e[0] = (byte) 0x8E;
        dob8e[1] = (byte) encipheredData.length;

        System.arraycopy(encipheredData, 0, dob8e, 2, encipheredData.length);

        return dob8e;

    }

    @Override
    protected byte[] createDecryptedCommand(byte[] command) throws AkisException {
        // Unwraps a secure messaging reply laid out as an optional DO 87, then DO 99 with the two
        // status bytes, then DO 8E with a 16-byte MAC. After stepping SSC it deciphers DO 87 and
        // checks the MAC. It returns the plain data followed by the status bytes, or the status
        // bytes alone. A missing 99, a missing 8E and a MAC mismatch each throw.
        byte[] totalCommand;
        byte[] sw = new byte[2];
        byte[] dob8E = new byte[16];
        byte[] decipheredData = null;
        int dob87Length;
        int dob87Offset;
        // Without DO 87, tag 99 sits at index 0 with the status at 2, and 8E sits at 4 with its
        // value at 6. A DO 87 spanning n bytes shifts both offsets by n.
        int swOffset = 2;
        int dob8EOffset = 6;

        /* Param 1, Response from card */
        int command_Len = command.length;

        /* SSC Increased for decrypting incoming data from card */
        incrementSSC();

        if (command_Len > 16 && (command[0] & 0xFF) == 0x87) /* Enciphered data object */ {

            if ((command[1] & 0xFF) == 0x82) {
                /* extended length */
                int extendedLength = (command[2] & 0xFF) * 256 + (command[2] & 0xFF) + 3;
                int extendedOffset = 5;
            }

            // In the 0x81 form the object reads 87 81 L 01, spanning L + 3 bytes with the
            // cryptogram starting at 4.
            if ((command[1] & 0xFF) == 0x81) {
                /* extended length #1 */
                dob87Length = (command[2] & 0xFF) + 3;
                dob87Offset = 4;

                if (a) {
                    dob87Length = (command[1] & 0xFF) + 2;
                    dob87Offset = 3;
                }

            } else {
                /* normal */
                /* Tag+Len = 2 */
                dob87Length = (command[1] & 0xFF) + 2;
                // In the normal form the object reads 87 L 01, spanning L + 2 bytes with the
                // cryptogram at 3. For example, 87 11 01 and 16 cipher bytes give a span of 19 and
                // a 16-byte body.
                dob87Offset = 3;
            }

            swOffset += dob87Length;
            dob8EOffset += dob87Length;

            byte[] unmaskedBody = new byte[dob87Length - dob87Offset];
            System.arraycopy(command, dob87Offset, unmaskedBody, 0, unmaskedBody.length);

            // The IV is SSC enciphered under K_SM_ENC, using the SSC just stepped for this reply.
            byte[] iv = Crypto.aes(K_SM_ENC, SSC, true);

            decipheredData = Crypto.unPadData(Crypto.aesCBC(K_SM_ENC, iv, unmaskedBody, false));
        }

        if (command[swOffset - 2] == (byte) 0x99) {

            System.arraycopy(command, swOffset, sw, 0, 2);

            if (!a) {
                if (command[dob8EOffset - 2] == (byte) 0x8E) {

                    /* Incoming rmac value from command */
                    System.arraycopy(command, dob8EOffset, dob8E, 0, 16);

                    if (!a) {
                        // The MAC input is SSC plus every byte except the final 20. With the
                        // 18-byte 8E object removed, the input is thus taken to end with two
                        // further bytes after that object.
                        byte[] macInput = new byte[16 + command.length - 20];

                        System.arraycopy(SSC, 0, macInput, 0, 16);

                        /* Response without the trailing MAC object */
                        System.arraycopy(command, 0, macInput, 16, command.length - 20);

                        byte[] mac = Crypto.retailMacAes(macInput, K_SM_MAC);

                        /* incoming _8E tag value is controlled if it is same with _8E tag calculated from incoming command */
                        for (int i = 0; i < 16; i++) {
                            // Compares all 16 bytes and throws at the first difference.
                            if (mac[i] != dob8E[i]) {
                                throw new RuntimeException(messages[10]);
                            }
                        }

                        if (decipheredData != null) {
                            totalCommand = new byte[decipheredData.length + 2];
                            System.arraycopy(decipheredData, 0, totalCommand, 0, decipheredData.length);
                            System.arraycopy(sw, 0, totalCommand, decipheredData.length, 2);
                            if (!a) {
                                return totalCommand;
                            }
                        }

                        totalCommand = new byte[2];
                        System.arraycopy(sw, 0, totalCommand, 0, 2);
                        return totalCommand;
                    }
                }
                throw new RuntimeException(messages[8]);
            }
        }
        throw new RuntimeException(messages[9]);
    }

    /* Big-endian increment of SSC with carry */
    protected void incrementSSC() {
        int len = SSC.length;
        int i = 0;
        while (i < len) {
            SSC[len - 1 - i]++;
            // Stops at the first byte that did not wrap to zero, so ... 00 FF becomes ... 01 00,
            // and a counter of all FF bytes rolls over to all zeros.
            if (SSC[len - 1 - i] != (byte) 0) {
                break;
            }
            i++;
        }
    }
}
