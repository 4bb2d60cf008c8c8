/*
 * Builds byte-level command APDUs for one card version, sends each through the inherited
 * sendCommand, and turns the replies into FCI objects, byte arrays or key lists. The constructor
 * fills inherited tables (PSO P1/P2 pairs, file access rules, file types, phase byte position)
 * that the rest of the class hierarchy reads. File, key, PIN, signing and info operations each map
 * to one or a few commands, and several operations throw UnsupportedVersionException for this
 * version. Secure messaging needs a set order: decideSecureMessageKeyGeneratingKey loads a public
 * key, generateSecureMessagingKey uses it to agree a triple-DES key with the card, and the
 * encrypt/decrypt overrides then wrap and unwrap APDUs with that key.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Random;

import javax.crypto.Cipher;
import javax.smartcardio.CardException;
import javax.smartcardio.ResponseAPDU;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.AkisException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.UnsupportedVersionException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.AkisKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FCI;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileAccessRules;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileIDs;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileLevel;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileTypes;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.GetDataModes;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.KeyType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Manufacturer;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.P1P2;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKeyFields;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Version;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Crypto;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.ICommandTransmitter;

public class CommandsV11 extends AbstractAkisCommands
{
    /**
     * Public key parsed by decideSecureMessageKeyGeneratingKey; it stays null until that method
     * runs, so generateSecureMessagingKey must be called after it.
     */
    protected PublicKey currentSecureMessagingGeneratingKey = null;
    /**
     * Message texts and an algorithm name, indexed by position and filled once by the static
     * initializer at the end of the class; index 1 is passed to both KeyFactory.getInstance and
     * Cipher.getInstance.
     */
    private static final String[] strings;

    public CommandsV11(ICommandTransmitter commandTransmitter, Version version) {
        super(commandTransmitter, version);
        // Version-specific values kept in inherited fields; code that reads them sits in the
        // superclass.
        this.phaseBytePosition = 8;

        // Each pair later becomes P1 and P2 of a 0x2A command built in pso; sign uses this first
        // pair, 0x9E and 0x9A.
        this.pso_param.cds = new P1P2((byte) 158, (byte) 154);
        this.pso_param.vds = new P1P2((byte) 0, (byte) 168);
        this.pso_param.enc = new P1P2((byte) 134, (byte) 128);
        this.pso_param.dec = new P1P2((byte) 128, (byte) 134);
        this.pso_param.ccc = new P1P2((byte) 142, (byte) 128);
        this.pso_param.vcc = new P1P2((byte) 0, (byte) 162);

        this.fileAccessRules = new FileAccessRules((byte)191,(byte)179,(byte)255,(byte)0);
        this.fileTypes = new FileTypes((byte) 128, (byte)'A', (byte)'C',(byte)'E');
    }

    @Override
    public void createBinaryEFbySFI(byte[] FID, byte SFI, FileTypes.FileType fileType, FileAccessRules.FileAccessRule accessRule) throws AkisException, CardException, UnsupportedVersionException {
        // This version offers no such command, so callers get UnsupportedVersionException instead
        // of an APDU.
        throw new UnsupportedVersionException();
    }

    @Override
    public void createDFbyFID(byte[] FID, FileTypes.FileType fileType, FileAccessRules.FileAccessRule accessRule) throws AkisException, CardException, UnsupportedVersionException {
        // APDU 80 10 00 B7 02 FID0 FID1: proprietary class 0x80, INS 0x10, Lc 2. Only the first
        // two FID bytes are sent; fileType and accessRule do not reach the card.
        byte[] command = new byte[7];

        command[0] = (byte)0x80;
        command[1] = 0x10;
        command[3] = (byte) 0xb7;
        command[4] = 0x02;
        command[5] = FID[0];
        command[6] = FID[1];

        sendCommand(command);
    }

    @Override
    public void createDFbyName(byte[] FID, byte[] DFName, FileTypes.FileType fileType, FileAccessRules.FileAccessRule accessRule) throws AkisException, CardException, UnsupportedVersionException {

        // Header 80 10 00 37 followed by Lc and the name; FID, fileType and accessRule are not
        // sent. A 7-byte name gives a 12-byte APDU, 80 10 00 37 07 plus the name, with no Le byte.
        byte[] command = new byte[5];
        command[0] = (byte) 0x80;
        command[1] = (byte) 0x10;
        command[3] = (byte) 0x37;

        // The length is cast to one byte, so a name of 256 bytes or more wraps the Lc value.
        command[4] = (byte) DFName.length;

        byte[] fullCommand = new byte[command.length + DFName.length];

        System.arraycopy(command, 0, fullCommand, 0, command.length);
        System.arraycopy(DFName, 0, fullCommand, command.length, DFName.length);

        sendCommand(fullCommand);
    }

    @Override
    public void deleteCurrent() throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public void deleteByFIDUnderMF(byte[] FID, FileLevel fileLevel) throws AkisException, CardException, UnsupportedVersionException {
        // INS 0x11 deletes a DF and 0x16 any other file level; every delete method below picks its
        // INS the same way.
        byte instructionCode = (byte) (fileLevel == FileLevel.DF ? 0x11 : 0x16);

        // With P1 left at 0 the FID is taken relative to the MF, in contrast to P1 1 or 2 in
        // deleteByFIDUnderDF.
        byte[] command = new byte[7];
        command[0] = (byte) 0x80;
        command[1] = instructionCode;
        command[4] = 0x02;
        command[5] = FID[0];
        command[6] = FID[1];
        sendCommand(command);
    }

    @Override
    public void deleteByFIDUnderDF(byte[] FID, FileLevel fileLevel) throws AkisException, CardException, UnsupportedVersionException {
        byte instructionCode = (byte) (fileLevel == FileLevel.DF ? 0x11 : 0x16);
        // P1 is 1 for a DF and 2 otherwise, so the card learns the level from both INS and P1.
        byte p2 = (byte) (fileLevel == FileLevel.DF ? 0x01 : 0x02);
        byte[] command = new byte[7];
        command[0] = (byte) 0x80;
        command[1] = instructionCode;
        command[2] = p2;
        command[4] = 0x02;
        command[5] = FID[0];
        command[6] = FID[1];
        sendCommand(command);
    }

    @Override
    public void deleteDFByName(byte[] DFName) throws AkisException, CardException, UnsupportedVersionException {
        byte[] command = new byte[5];
        command[0] = (byte) 0x80;
        command[1] = 0x11;
        // P1 0x04 marks deletion by name; INS is always 0x11 because only a DF can be named here.
        command[2] = 0x04;
        byte[] completeCommand = new byte[command.length + DFName.length];
        // Lc is written into the header before the header is copied, so allocating completeCommand
        // first does not lose it.
        command[4] = (byte) DFName.length;
        System.arraycopy(command, 0, completeCommand, 0, command.length);
        System.arraycopy(DFName, 0, completeCommand, command.length, DFName.length);
        sendCommand(completeCommand);
    }

    @Override
    public void deleteByFIDPathFromMF(byte[] path, FileLevel fileLevel) throws AkisException, CardException, UnsupportedVersionException {
        byte instructionCode = (byte) (fileLevel == FileLevel.DF ? 0x11 : 0x16);
        byte[] command = new byte[5];
        command[0] = (byte) 0x80;
        command[1] = instructionCode;
        // P1 0x08 means the path starts at the MF, the same P1 used by selectFromMFByPath; a
        // 4-byte path such as two FIDs gives 80 11 08 00 04 plus the path.
        command[2] = 0x08;
        byte[] completeCommand = new byte[command.length + path.length];
        command[4] = (byte) path.length;
        System.arraycopy(command, 0, completeCommand, 0, command.length);
        System.arraycopy(path, 0, completeCommand, command.length, path.length);
        sendCommand(completeCommand);
    }

    @Override
    public void deleteByFIDPathFromDF(byte[] path, FileLevel fileLevel) throws AkisException, CardException, UnsupportedVersionException {
        byte instructionCode = (byte) (fileLevel == FileLevel.DF ? 0x11 : 0x16);
        byte[] command = new byte[5];
        command[0] = (byte) 0x80;
        command[1] = instructionCode;
        // P1 0x09 means the path starts at the current DF, matching selectFromDFByPath.
        command[2] = 0x09;
        byte[] completeCommand = new byte[command.length + path.length];
        command[4] = (byte) path.length;
        System.arraycopy(command, 0, completeCommand, 0, command.length);
        System.arraycopy(path, 0, completeCommand, command.length, path.length);
        sendCommand(completeCommand);
    }

    @Override
    public void deleteByNamePathFromMF(byte[] path, FileLevel fileLevel) throws AkisException, CardException, UnsupportedVersionException {
        byte instructionCode = (byte) (fileLevel == FileLevel.DF ? 0x11 : 0x16);
        byte[] command = new byte[5];
        command[0] = (byte) 0x80;
        command[1] = instructionCode;
        // P1 0x0C sends a path made of names starting at the MF.
        command[2] = 0x0c;
        byte[] completeCommand = new byte[command.length + path.length];
        command[4] = (byte) path.length;
        System.arraycopy(command, 0, completeCommand, 0, command.length);
        System.arraycopy(path, 0, completeCommand, command.length, path.length);
        sendCommand(completeCommand);
    }

    @Override
    public void deleteByNamePathFromDF(byte[] path, FileLevel fileLevel) throws AkisException, CardException, UnsupportedVersionException {
        byte instructionCode = (byte) (fileLevel == FileLevel.DF ? 0x11 : 0x16);
        byte[] command = new byte[5];
        command[0] = (byte) 0x80;
        command[1] = instructionCode;
        // P1 0x0D sends a path made of names starting at the current DF.
        command[2] = 0x0d;
        byte[] completeCommand = new byte[command.length + path.length];
        command[4] = (byte) path.length;
        System.arraycopy(command, 0, completeCommand, 0, command.length);
        System.arraycopy(path, 0, completeCommand, command.length, path.length);
        sendCommand(completeCommand);
    }

    @Override
    public void deleteParentDF() throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * Builds 00 A4 0D 00, then Lc and the name, with no Le byte; the reply is discarded, so unlike
     * the other selects no FCI is returned.
     */
    public void selectFileByNameUnderActiveDF(byte[] name) throws AkisException, CardException {
        byte[] command;
        command = new byte[4];
        command[1] = (byte) (0xA4);
        command[2] = (byte) (0x0D);
        byte[] completeCommand;
        completeCommand = new byte[command.length + name.length + 1];
        int offset = 0;
        System.arraycopy(command, 0, completeCommand, offset, command.length);
        offset += command.length;
        completeCommand[offset] = (byte) (name.length);
        offset++;
        System.arraycopy(name, 0, completeCommand, offset, name.length);

        sendCommand(completeCommand);
    }

    @Override
    public FCI selectMF() throws AkisException, CardException {
        // The MF is selected like any file under the MF, with P1 0 and its fixed FID.
        return selectFileUnderMF(FileIDs.MF);
    }

    @Override
    public FCI selectFileUnderMF(byte[] FID) throws AkisException, CardException {
        // 00 A4 00 00 02 FID0 FID1 00: the trailing zero is a short Le, asking the card for up to
        // 256 reply bytes, which become the FCI.
        byte[] command = new byte[8];
        command[1] = (byte) 0xA4;
        command[4] = 0x02;
        command[5] = FID[0];
        command[6] = FID[1];

        ResponseAPDU rxApdu = sendCommand(command);
        return new FCI(rxApdu.getData());
    }

    @Override
    public FCI selectChildDF(byte[] FID) throws AkisException, CardException {
        byte[] command = new byte[8];
        command[1] = (byte) 0xA4;
        // P1 0x01 selects a child DF of the current DF; the layout otherwise matches
        // selectFileUnderMF.
        command[2] = 0x01;
        command[4] = 0x02;
        command[5] = FID[0];
        command[6] = FID[1];

        byte [] result = sendCommand(command).getData();
        return new FCI(result);
    }

    @Override
    public FCI selectEFUnderDF(byte[] FID) throws AkisException, CardException {
        byte[] command = new byte[8];
        command[1] = (byte) 0xA4;
        // P1 0x02 selects an EF under the current DF; readFileBySelectingUnderActiveDF relies on
        // this to learn the file length.
        command[2] = 0x02;
        command[4] = 0x02;
        command[5] = FID[0];
        command[6] = FID[1];
        byte[] result = sendCommand(command).getData();
        return new FCI(result);
    }

    @Override
    public FCI selectParentDF() throws AkisException, CardException {
        // Five bytes with P1 0x03 and no data: the zero in the fifth byte is Le, so the parent's
        // FCI comes back.
        byte[] command = new byte[5];
        command[1] = (byte) 0xA4;
        command[2] = 0x03;
        byte[] result = sendCommand(command).getData();
        return new FCI(result);
    }

    @Override
    public FCI selectDFByName(byte[] name) throws AkisException, CardException {
        // P1 0x04 selects by name; the APDU is the header with Lc, the name and a trailing zero
        // Le.
        byte[] command = new byte[5];
        command[1] = (byte) 0xA4;
        command[2] = 0x04;
        byte[] completeCommand;
        completeCommand = null;
        command[4] = (byte) name.length;

        // Five header bytes plus the name plus one Le byte: a 6-byte name gives a 12-byte APDU
        // whose last byte, index 11, is the zero Le.
        completeCommand = new byte[name.length + 5 + 1];
        int offset = 0;
        System.arraycopy(command, 0, completeCommand, offset, command.length);
        offset += command.length;
        System.arraycopy(name, 0, completeCommand, offset, name.length);
        offset += name.length;
        completeCommand[offset] = 0x00;

        byte[] result = sendCommand(completeCommand).getData();
        return new FCI(result);
    }

    @Override
    public FCI selectFromMFByPath(byte[] path) throws AkisException, CardException {
        byte[] command = new byte[5];
        command[1] = (byte) 0xA4;
        // P1 0x08 selects along a path from the MF; the APDU has the same header, Lc, data and
        // zero-Le layout as selectDFByName.
        command[2] = 0x08;
        byte[] completeCommand;
        completeCommand = null;
        command[4] = (byte) path.length;

        completeCommand = new byte[path.length + 5 + 1];
        int offset = 0;
        System.arraycopy(command, 0, completeCommand, offset, command.length);
        offset += command.length;
        System.arraycopy(path, 0, completeCommand, offset, path.length);
        offset += path.length;
        completeCommand[offset] = 0x00;

        byte[] result = sendCommand(completeCommand).getData();
        return new FCI(result);
    }

    @Override
    public FCI selectFromDFByPath(byte[] path) throws AkisException, CardException {
        byte[] command = new byte[5];
        command[1] = (byte) 0xA4;
        // P1 0x09 selects along a path from the current DF.
        command[2] = 0x09;
        byte[] completeCommand;
        completeCommand = null;
        command[4] = (byte) path.length;

        completeCommand = new byte[path.length + 5 + 1];
        int offset = 0;
        System.arraycopy(command, 0, completeCommand, offset, command.length);
        offset += command.length;
        System.arraycopy(path, 0, completeCommand, offset, path.length);
        offset += path.length;
        completeCommand[offset] = 0x00;

        byte[] result = sendCommand(completeCommand).getData();
        return new FCI(result);
    }

    @Override
    public byte[] readFileBySelectingUnderActiveDF(byte[] FID) throws AkisException, CardException {
        byte[] pBytes = null;
        byte[] tmp, command;

        int fileLength;
        int totalReadCount, readCount, writeOffset;

        // The EF is selected first, so both the file length and the file that READ BINARY acts on
        // come from this select.
        FCI fci = selectEFUnderDF(FID);
        fileLength = fci.getFileLength();

        // A length of zero or less skips reading and returns null, not an empty array.
        if (fileLength > 0)
        {
            totalReadCount = writeOffset = 0;

            int calculatedReadLen = fileLength;
            pBytes = new byte[calculatedReadLen];
            readCount = calculatedReadLen;
            do
            {
                // The running total is split into P1 (high byte) and P2 (low byte) of READ BINARY,
                // INS 0xB0; offsets above 0xFFFF are masked to 16 bits.
                byte dataOffLo = (byte) (totalReadCount & 0xff);
                byte dataOffHi = (byte) ((totalReadCount & 0xff00)>>8);
                // The fifth byte stays 0, a short Le, so the card chooses how many bytes to
                // return. For a 600-byte file answered in 256-byte pieces, reads start at offsets
                // 0, 256 (P1 01 P2 00) and 512 (P1 02 P2 00), the last returning 88 bytes.
                command = new byte[5];
                command[1] = (byte) 0xB0;
                command[2] = dataOffHi;
                command[3] = dataOffLo;

                ResponseAPDU responseAPDU = sendCommand(command);
                tmp = responseAPDU.getData();
                // Each reply is placed after the previous ones and must fit in the space left in
                // the buffer sized from the FCI length.
                System.arraycopy(tmp, 0, pBytes, writeOffset, tmp.length);
                readCount -= tmp.length;
                totalReadCount += tmp.length;
                writeOffset += tmp.length;
            } while (readCount > 0);
        }
        return pBytes;
    }

    @Override
    public void updateBinaryFile(byte[] data) throws AkisException, CardException {
        // Writes into whichever file is currently selected; no select is sent here. Empty data
        // sends no command at all.
        int dataLen = data.length;

        int writeOffset = 0;
        int toBeWrittenCount = dataLen;
        while (toBeWrittenCount > 0) {
            byte dataOffHi, dataOffLo;
            byte[] command;

            // UPDATE BINARY, INS 0xD6, takes the 16-bit write offset in P1 and P2, the same
            // encoding used for READ BINARY.
            dataOffLo = (byte) (writeOffset & 0xff);
            dataOffHi = (byte) ((writeOffset & 0xff00)>>8);
            command = new byte[5];
            command[1] = (byte) 0xD6;
            command[2] = dataOffHi;
            command[3] = dataOffLo;
            byte[] fullCommand;
            // at most 196 bytes are written per command
            int writtenCount = (toBeWrittenCount > 196) ? 196 : toBeWrittenCount;
            command[4] = (byte) writtenCount;
            // Header, Lc and one chunk, with no Le. For 500 bytes: 196 at offset 0, 196 at offset
            // 196 (P1 00 P2 C4), then 108 at offset 392 (P1 01 P2 88).
            fullCommand = new byte[command.length + writtenCount];

            System.arraycopy(command, 0, fullCommand, 0, command.length);
            System.arraycopy(data, writeOffset, fullCommand, command.length, writtenCount);

            sendCommand(fullCommand);
            writeOffset += writtenCount;
            toBeWrittenCount -= writtenCount;
        }
    }

    @Override
    public AkisKey[] getKeyInfos() throws AkisException, CardException, UnsupportedVersionException {
        // 80 1F 00 00 00 asks for the key table; getMaxKeyID sends the same command.
        byte[] command = new byte[5];
        command[0] = (byte) 0x80;
        command[1] = 0x1f;

        ResponseAPDU responseAPDU = sendCommand(command);

        byte[] info = responseAPDU.getData();
        // In the reply, byte 2 holds the key count and 4-byte entries start at index 5; within
        // each entry byte 0 is the key ID and byte 2 the type.
        int infoIdx = 5;
        AkisKey[] keys = new AkisKey[info[2]];
        int resultIdx = 0;

        for (int i = 0; i < keys.length; i++) {
            byte keyID = info[infoIdx + i * 4];
            byte type = info[infoIdx + i * 4 + 2];
            KeyType keyType = null;
            // The checks run in this order: a type with all five low bits set is a private key
            // even if bits 0x60 are also set, so 0x7F counts as private while 0x60 counts as
            // public.
            if ((type & 0x1f) == 0x1f)
                keyType = KeyType.PRIVATE_RSA;
            else if ((type & 0x60) == 0x60)
                keyType = KeyType.PUBLIC_RSA;
            else
                keyType = KeyType.UNKNOWN;
            keys[resultIdx++] = new AkisKey(keyID, keyType);
        }
        return keys;
    }

    @Override
    public int getMaxKeyID() throws AkisException, CardException, UnsupportedVersionException {
        byte[] command = new byte[5];
        command[0] = (byte) 0x80;
        command[1] = 0x1f;

        ResponseAPDU responseAPDU = null;
        try {
            responseAPDU = sendCommand(command);
        }
        catch (AkisException e) {
            // Status 0x6419 from the key table command is taken to mean no keys and yields 0; any
            // other card error still propagates.
            if (e.getErrorCode() == 0x00006419L) {
                return 0;
            }
            throw e;
        }

        byte[] info = responseAPDU.getData();

        byte maxID = 0;
        for (int i = 0; i < info[2]; i++) {
            // The comparison uses signed bytes, so key IDs of 0x80 and above count as negative and
            // cannot raise the maximum above its starting 0.
            maxID = (info[i * 4 + 5] > maxID) ? info[i * 4 + 5] : maxID;
        }
        return maxID;
    }

    @Override
    public byte[] getPublicExponent(byte keyID) throws AkisException, CardException, UnsupportedVersionException {
        byte[] command = new byte[5];
        command[0] = (byte) 0x80;
        command[1] = 0x1f;
        // P1 0x40 asks for the public exponent and getModulus uses P1 0x20; P2 carries the key ID
        // and the raw reply data is returned.
        command[2] = 0x40;
        command[3] = keyID;

        ResponseAPDU responseAPDU = sendCommand(command);

        return responseAPDU.getData();
    }

    @Override
    public byte[] getModulus(byte keyID) throws AkisException, CardException, UnsupportedVersionException {
        byte[] command = new byte[5];
        command[0] = (byte) 0x80;
        command[1] = 0x1f;
        command[2] = 0x20;
        command[3] = keyID;

        ResponseAPDU responseAPDU = sendCommand(command);

        return responseAPDU.getData();
    }

    @Override
    public void writePrivateKey(RSAKeyFields keyFields, int keyID) throws AkisException, CardException, UnsupportedVersionException {
        byte[] data;
        // Each CRT component goes in its own record, tag then one length byte then the value: tags
        // D1 to D5 here and D7 for the modulus. A 128-byte prime gives D1 80 and 128 bytes, 130
        // bytes in one command.
        data = new byte[keyFields.prime_1.length + 2];
        data[0] = (byte) 0xd1;
        data[1] = (byte) keyFields.prime_1.length;
        System.arraycopy(keyFields.prime_1, 0, data, 2, keyFields.prime_1.length);
        writeKey(data, (byte) 0xf0, keyID);

        data = new byte[keyFields.prime_2.length + 2];
        data[0] = (byte) 0xd2;
        data[1] = (byte) keyFields.prime_2.length;
        System.arraycopy(keyFields.prime_2, 0, data, 2, keyFields.prime_2.length);
        writeKey(data, (byte) 0xf0, keyID);

        data = new byte[keyFields.exponent_1.length + 2];
        data[0] = (byte) 0xd3;
        data[1] = (byte) keyFields.exponent_1.length;
        System.arraycopy(keyFields.exponent_1, 0, data, 2, keyFields.exponent_1.length);
        writeKey(data, (byte) 0xf0, keyID);

        data = new byte[keyFields.exponent_2.length + 2];
        data[0] = (byte) 0xd4;
        data[1] = (byte) keyFields.exponent_2.length;
        System.arraycopy(keyFields.exponent_2, 0, data, 2, keyFields.exponent_2.length);
        writeKey(data, (byte) 0xf0, keyID);

        data = new byte[keyFields.coefficient.length + 2];
        data[0] = (byte) 0xd5;
        data[1] = (byte) keyFields.coefficient.length;
        System.arraycopy(keyFields.coefficient, 0, data, 2, keyFields.coefficient.length);
        writeKey(data, (byte) 0xf0, keyID);

        data = new byte[keyFields.modBytes.length + 2];
        data[0] = (byte) 0xd7;
        // Lengths above 256 are sent as 0, and a length of exactly 256 also becomes 0 through the
        // byte cast. A 256-byte modulus makes a 258-byte record, which writeKey sends in two
        // pieces.
        data[1] = (byte) ((keyFields.modBytes.length > 256) ? 0x00 : keyFields.modBytes.length);
        System.arraycopy(keyFields.modBytes, 0, data, 2, keyFields.modBytes.length);
        writeKey(data, (byte) 0xf0, keyID);

    }

    @Override
    public void writePublicKey(RSAKeyFields keyFields, int keyID) throws AkisException, CardException, UnsupportedVersionException {
        // Same tag-length record layout as writePrivateKey, with tag D6 for the exponent and D7
        // for the modulus; a length of 256 is written as 0.
        byte[] data = new byte[keyFields.public_Exponent.length + 2];
        data[0] = (byte) 0xd6;
        data[1] = (byte) ((keyFields.public_Exponent.length == 256) ? 0x00 : keyFields.public_Exponent.length);
        System.arraycopy(keyFields.public_Exponent, 0, data, 2, keyFields.public_Exponent.length);
        writeKey(data, (byte) 0xf0, keyID);

        data = new byte[keyFields.modBytes.length + 2];
        data[0] = (byte) 0xd7;
        data[1] = (byte) ((keyFields.modBytes.length == 256) ? 0x00 : keyFields.modBytes.length);
        System.arraycopy(keyFields.modBytes, 0, data, 2, keyFields.modBytes.length);
        writeKey(data, (byte) 0xf0, keyID);

    }

    protected void writeKey(byte[] data, byte p2, int keyID) throws AkisException, CardException {

        // Header 80 1E with P1 carrying the key ID with bit 0x80 set; P2 is 0xF0 from both callers
        // in this class.
        byte[] command = new byte[]{(byte) 0x80, 0x1e, ((byte) (keyID | 0x80)), p2};
        byte[] fullCommand;

        // Records over 230 bytes are split into pieces of at most 230 bytes, each sent as a
        // separate command with its own Lc.
        if (data.length > 230) {

            int dataLen = data.length;
            int dataOff = 0;

            do {
                int writeCount = dataLen > 230 ? 230 : dataLen;
                fullCommand = new byte[command.length + writeCount + 1];

                System.arraycopy(command, 0, fullCommand, 0, command.length);
                fullCommand[command.length] = (byte) writeCount;
                System.arraycopy(data, dataOff, fullCommand, command.length + 1, writeCount);

                // Setting bit 0x10 of CLA marks ISO 7816 command chaining on every piece but the
                // last. A 258-byte record goes as 230 bytes with CLA 0x90, then 28 bytes with CLA
                // 0x80.
                if (dataLen > 230)// means that this is not last segment of data to be written
                    fullCommand[0] |= 0x10;

                sendCommand(fullCommand);

                // dataLen drops by a full 230 even on the last piece, so it goes to zero or below
                // and ends the loop.
                dataLen -= 230;
                dataOff += writeCount;

            } while (dataLen > 0);

        } else {
            // A record of 230 bytes or less goes as one APDU: header, Lc and data, with no Le.
            fullCommand = new byte[command.length + data.length + 1];
            fullCommand[command.length] = (byte) data.length;
            System.arraycopy(command, 0, fullCommand, 0, command.length);
            System.arraycopy(data, 0, fullCommand, command.length + 1, data.length);
            sendCommand(fullCommand);
        }
    }

    @Override
    public void writeBACKey(byte[] BACKey, byte BACKeyProperties, byte BACKeyReleaseProperties) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public void deleteKey(int keyID) throws AkisException, CardException {
        // Uses the same INS 0x1E as writeKey, but with no data and with the key ID in P1 without
        // bit 0x80.
        byte[] command = new byte[4];
        command[0] = (byte) 0x80;
        command[1] = 0x1e;
        command[2] = (byte) keyID;
        sendCommand(command);
    }

    @Override
    public void putData(P1P2 p1p2, byte[] data) throws CardException {
        // This version does not send PUT DATA; every call throws a RuntimeException carrying the
        // first stored message.
        throw new RuntimeException(strings[0]);
    }

    @Override
    public byte[] getData(byte infoCode) throws AkisException, CardException {
        int readCount = 0;

        // Le is chosen by info code: 23, 2, 18, 11, 1, 81 or 2 bytes. A code not listed leaves Le
        // at 0, which a short APDU reads as up to 256.
        if (infoCode == GetDataModes.copyright)
            readCount = 23;
        else if (infoCode == GetDataModes.chip)
            readCount = 2;
        else if (infoCode == GetDataModes.atr)
            readCount = 18;
        else if (infoCode == GetDataModes.memory)
            readCount = 11;
        else if (infoCode == GetDataModes.cardType)
            readCount = 1;
        else if (infoCode == GetDataModes.system)
            readCount = 81;
        else if (infoCode == GetDataModes.romCheckSum)
            readCount = 2;

        byte[] command = null;
        command = new byte[5];
        // GET DATA is 00 CA 01 followed by the info code as P2 and Le; the system block, for
        // example, is asked for with Le 0x51, that is 81.
        command[1] = (byte) 0xca;
        command[2] = 0x1;
        command[3] = (byte) infoCode;
        command[command.length - 1] = (byte) readCount;

        return sendCommand(command).getData();
    }

    @Override
    protected byte[] getSerialGetData() throws AkisException, CardException {
        byte[] data = getData(GetDataModes.system);
        byte[] serialBytes = new byte[8];
        // The system block must have at least 69 bytes; the serial is the 8 bytes from index 57 to
        // 64.
        if(data.length<69)
            throw new RuntimeException(strings[3]);
        System.arraycopy(data, 57, serialBytes, 0, 8);
        return serialBytes;
    }

    @Override
    protected byte[] getSerialGetDataForActivation() throws AkisException, CardException {
        byte[] data = getData(GetDataModes.system);
        byte[] serialBytes = new byte[8];
        if(data.length<69)
            throw new RuntimeException(strings[3]);
        // For the INF manufacturer the serial joins 2 bytes from index 59 with 6 bytes from index
        // 63; for others it is the 8 bytes from index 61 to 68.
        if( manufacturer.equals(Manufacturer.INF)){
            System.arraycopy(data, 59, serialBytes, 0, 2);
            System.arraycopy(data, 63, serialBytes, 2, 6);
        } else
            System.arraycopy(data, 61, serialBytes, 0, 8);
        return serialBytes;
    }

    @Override
    public int getEmptyMemory() throws AkisException, CardException {
        byte[] data = getData(GetDataModes.system);
        // Bytes 76 to 78 of the system block form a 24-bit big-endian count, so the reply needs at
        // least 79 bytes. Bytes 01 02 03 give 0x010203, that is 66051.
        int b1 = (0xff & data[76]);
        int b2 = (0xff & data[77]);
        int b3 = (0xff & data[78]);


        return b3 + (b2 << 8 ) + (b1 << 16);
    }

    @Override
    protected byte[] exchangeChallenge(byte[] encryptedChallenge) throws AkisException, CardException {
        // Header 80 86 00 00 with Lc fixed at 0x80. A 128-byte cryptogram fills indexes 5 to 132,
        // and index 133, the last byte, is an Le of 0x10 asking for the 16 bytes
        // generateSecureMessagingKey XORs with its challenge.
        byte[] command = new byte[encryptedChallenge.length+6];
        command[0] = (byte) 0x80;
        command[1] = (byte) 0x86;
        command[2] = 0x00;
        command[3] = 0x00;
        command[4] = (byte) 0x80;
        command[133] = (byte) 0x10;
        System.arraycopy(encryptedChallenge,0,command,5,encryptedChallenge.length);
        return sendCommand(command).getData();
    }

    @Override
    public void activate(byte[] validationData) throws CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public void verifyInit(byte[] gKey) throws CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public void verifyPerso(byte[] gKey) throws CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public byte[] getChallenge(int length) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public void verify(byte[] pinData, boolean isMF) throws AkisException, CardException {
        // VERIFY, 00 20 00 P2, then Lc and the PIN with no Le; P2 is 0x01 for the MF and 0x81
        // otherwise.
        byte[] command = new byte[5];
        command[1] = 0x20;
        command[3] = (byte) 0x81;
        if(isMF)
            command[3] = 0x01;

        command[4] = (byte) pinData.length;
        byte[] tmp = new byte[command.length + pinData.length];
        System.arraycopy(command, 0, tmp, 0, command.length);
        System.arraycopy(pinData, 0, tmp, command.length, pinData.length);

        sendCommand(tmp);
    }

    @Override
    public void verify(byte keyNo, byte[] pinData, boolean isMF) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    private void changeDFPINOrPUK(byte[] FIDKeyFile, boolean isPUK, byte[] oldPIN, byte[] newPIN) throws AkisException, CardException {
        // Layout: 00 24 00 P2, Lc, old length, old value, new length, new value. A 4-byte old and
        // 6-byte new value give Lc 12 and a 17-byte APDU.
        byte[] command = new byte[4 + 1 + 1 + oldPIN.length + 1 + newPIN.length];
        byte[] header = new byte[4];
        header[1] = (byte) (0x24);
        // P2 0x81 names the PIN and 0x82 the PUK; the 0x80 bit marks a DF-specific reference in
        // ISO 7816-4, which is why the DF is selected before sending.
        header[3] = (byte) (0x81);

        if (isPUK)
            header[3] = (byte) (0x82);

        byte[] dataLength = new byte[]{(byte) (1 + oldPIN.length + 1 + newPIN.length)};

        System.arraycopy(header, 0, command, 0, 4);
        System.arraycopy(dataLength, 0, command, 4, 1);

        // A two-byte scratch array holds both length bytes, so each can be copied into place with
        // arraycopy.
        byte[] oldPINLength = new byte[2];

        oldPINLength[0] = (byte) oldPIN.length;
        System.arraycopy(oldPINLength, 0, command, 5, 1);
        System.arraycopy(oldPIN, 0, command, 5 + 1, oldPINLength[0]);

        oldPINLength[1] = (byte) newPIN.length;
        System.arraycopy(oldPINLength, 1, command, 5 + 1 + oldPINLength[0], 1);
        System.arraycopy(newPIN, 0, command, 5 + 1 + 1 + oldPINLength[0], oldPINLength[1]);

        //select MF
        selectMF();
        //select DF
        selectFileUnderMF(FIDKeyFile);
        //send change command
        sendCommand(command);
    }

    @Override
    public void unlockDFPIN(byte[] FIDKeyFile, byte[] PUK, byte[] newPIN) throws AkisException, CardException {

        // RESET RETRY COUNTER, INS 0x2C, with the same layout as the change command: Lc, PUK
        // length, PUK, new PIN length, new PIN.
        byte[] command = new byte[4 + 1 + 1 + PUK.length + 1 + newPIN.length];
        byte[] baseCmd = new byte[4];
        baseCmd[1] = (byte) (0x2c);
        baseCmd[3] = (byte) (0x81);

        // Lc is placed first and survives because the header copy below writes only bytes 0 to 3.
        command[4] = (byte) (1 + PUK.length + 1 + newPIN.length);

        System.arraycopy(baseCmd, 0, command, 0, baseCmd.length);

        byte[] ketLength = new byte[2];
        ketLength[0] = (byte) PUK.length;
        System.arraycopy(ketLength, 0, command, 5, 1);
        System.arraycopy(PUK, 0, command, 5 + 1, ketLength[0]);

        ketLength[1] = (byte) newPIN.length;
        System.arraycopy(ketLength, 1, command, 5 + 1 + ketLength[0], 1);
        System.arraycopy(newPIN, 0, command, 5 + 1 + 1 + ketLength[0], ketLength[1]);

        //select MF
        selectMF();
        //select DF
        selectFileUnderMF(FIDKeyFile);
        //send unlock command
        sendCommand(command);
    }

    private void changeMFPINOrPUK(boolean isPUK, byte[] oldPIN, byte[] newPIN)
            throws AkisException, CardException, UnsupportedVersionException {

        byte[] command = new byte[4 + 1 + 1 + oldPIN.length + 1 + newPIN.length];
        byte[] header = new byte[4];
        header[1] = (byte) (0x24);
        // P2 0x01 names the MF PIN and 0x02 the MF PUK, without the DF-specific bit.
        header[3] = (byte) (0x01);

        if (isPUK)
            header[3] = (byte) (0x02);

        byte[] dataLength = new byte[]{(byte) (1 + oldPIN.length + 1 + newPIN.length)};

        System.arraycopy(header, 0, command, 0, 4);
        System.arraycopy(dataLength, 0, command, 4, 1);

        byte[] oldPINLength = new byte[2];

        oldPINLength[0] = (byte) oldPIN.length;
        System.arraycopy(oldPINLength, 0, command, 5, 1);
        System.arraycopy(oldPIN, 0, command, 5 + 1, oldPINLength[0]);

        oldPINLength[1] = (byte) newPIN.length;
        System.arraycopy(oldPINLength, 1, command, 5 + 1 + oldPINLength[0], 1);
        System.arraycopy(newPIN, 0, command, 5 + 1 + 1 + oldPINLength[0], oldPINLength[1]);

        // The MF is selected and changePhaseToAdmin runs with the old value before the change
        // command is sent; for a PUK change that value is the old PUK.
        selectMF();
        changePhaseToAdmin(oldPIN);

        sendCommand(command);

    }

    @Override
    public void unlockMFPIN(byte[] PUK, byte[] newPIN) throws AkisException, CardException {

        // Same layout as unlockDFPIN with P2 0x01; only the MF is selected first, and no phase
        // change is made.
        byte[] command = new byte[4 + 1 + 1 + PUK.length + 1 + newPIN.length];
        byte[] baseCmd = new byte[4];
        baseCmd[1] = (byte) (0x2c);
        baseCmd[3] = (byte) (0x01);

        command[4] = (byte) (1 + PUK.length + 1 + newPIN.length);

        System.arraycopy(baseCmd, 0, command, 0, baseCmd.length);

        byte[] ketLength = new byte[2];
        ketLength[0] = (byte) PUK.length;
        System.arraycopy(ketLength, 0, command, 5, 1);
        System.arraycopy(PUK, 0, command, 5 + 1, ketLength[0]);

        ketLength[1] = (byte) newPIN.length;
        System.arraycopy(ketLength, 1, command, 5 + 1 + ketLength[0], 1);
        System.arraycopy(newPIN, 0, command, 5 + 1 + 1 + ketLength[0], ketLength[1]);

        selectMF();
        sendCommand(command);
    }

    @Override
    public void changeDFPIN(byte[] FIDKeyFile, byte[] oldPIN, byte[] newPIN) throws AkisException, CardException {
        // Each of these four public methods only fixes the PIN-or-PUK flag for the shared builder.
        changeDFPINOrPUK(FIDKeyFile, false, oldPIN, newPIN);
    }

    @Override
    public void changeDFPUK(byte[] FIDKeyFile, byte[] oldPUK, byte[] newPUK) throws AkisException, CardException {
        changeDFPINOrPUK(FIDKeyFile, true, oldPUK, newPUK);
    }

    @Override
    public void changeMFPIN(byte[] oldPIN, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException {
        changeMFPINOrPUK(false, oldPIN, newPIN);
    }

    @Override
    public void changeMFPUK(byte[] oldPUK, byte[] newPUK) throws AkisException, CardException, UnsupportedVersionException {
        changeMFPINOrPUK(true, oldPUK, newPUK);
    }

    @Override
    public void mse(byte keyID) throws AkisException, CardException {
        byte[] command = new byte[4];
        // MSE 00 22 C3 with the key ID as P2, sent as a bare 4-byte header with no Lc or data.
        command[1] = 0x22;
        command[2] = (byte) 0xc3;
        command[3] = keyID;
        sendCommand(command);
    }

    @Override
    public byte[] pso(P1P2 psoParams, byte[] data) throws AkisException, CardException {
        byte[] fullCommand, command = new byte[4];
        command[1] = 0x2A;
        command[2] = psoParams.getp1();
        command[3] = psoParams.getp2();
        // Header, Lc, data and a trailing zero Le: 35 bytes of data give a 41-byte APDU.
        fullCommand = new byte[command.length + data.length + 2];
        System.arraycopy(command, 0, fullCommand, 0, command.length);
        fullCommand[command.length] = (byte) data.length;
        System.arraycopy(data, 0, fullCommand, command.length + 1, data.length);
        fullCommand[fullCommand.length - 1] = 0;
        ResponseAPDU responseAPDU = sendCommand(fullCommand);
        return responseAPDU.getData();
    }

    @Override
    public byte[] sign(byte[] toBeSigned, byte keyID) throws AkisException, CardException {
        // MSE must come first so that the following PSO, with P1 0x9E and P2 0x9A, uses the chosen
        // key.
        mse(keyID);
        return pso(pso_param.cds, toBeSigned);
    }

    @Override
    public void decideSecureMessageKeyGeneratingKey() throws AkisException, UnsupportedVersionException {
        byte[] pubKey = null;

        // Each supported version maps to one stored encoded public key; versions not listed throw
        // UnsupportedVersionException before any parsing.
        if ((version == Version.V11_UEKAE_INF) || (version == Version.V12_UEKAE_INF)
                || (version == Version.V12_UEKAE_NXP))
            pubKey = PublicKeys.RSAPubKey1024_Akis12;
        else if ((version == Version.V121_UEKAE_INF)
                || (version == Version.V121_UEKAE_NXP))
            pubKey = PublicKeys.RSAPubKey1024_Akis121;
        else if ((version == Version.V122_UEKAE_INF)
                || (version == Version.V122_UEKAE_NXP))
            pubKey = PublicKeys.RSAPubKey1024_Akis122;
        else if ((version == Version.V13_UEKAE_INF))
            pubKey = PublicKeys.RSAPubKey1024_Akis13;
        else
            throw new UnsupportedVersionException();

        try {
            // The bytes are read as an X.509 SubjectPublicKeyInfo; any parsing or algorithm
            // failure is rethrown as a RuntimeException whose text ends with the cause.
            X509EncodedKeySpec pubEncodedKeySpec = new X509EncodedKeySpec(pubKey);
            currentSecureMessagingGeneratingKey = KeyFactory.getInstance(strings[1]).generatePublic(pubEncodedKeySpec);
        } catch (Exception e) {
            throw new RuntimeException(strings[2]+e.toString());
        }
    }

    @Override
    public void generateSecureMessagingKey() throws AkisException, CardException, UnsupportedVersionException {
        // A fresh 16-byte challenge is drawn from SecureRandom on each call, so every call
        // replaces the whole session key.
        Random randomGenerator = new SecureRandom();
        byte[] cipheredChallenge, challenge = new byte[16];
        randomGenerator.nextBytes(challenge);

        Cipher cipher = null;

        try {
            cipher = Cipher.getInstance(strings[1]);
            cipher.init(Cipher.ENCRYPT_MODE, currentSecureMessagingGeneratingKey);
            cipheredChallenge = cipher.doFinal(challenge);
        } catch (Exception e) {
            throw new RuntimeException(strings[5]+e.toString());
        }

        // The card returns its own 16 bytes after decrypting the challenge; a null reply is turned
        // into a RuntimeException.
        byte[] response = exchangeChallenge(cipheredChallenge);

        if (response == null)
            throw new RuntimeException(strings[4]);

        // Key bytes 0 to 15 are challenge XOR reply; for example 0x5A XOR 0x0F gives 0x55. The
        // reply needs at least 16 bytes.
        for (int i = 0; i < 16; i++) {
            secureMessagingKey_ABA[i] = (byte) (challenge[i] ^ response[i]);
        }

        // Bytes 0 to 7 are repeated into 16 to 23, giving a 24-byte K1 K2 K1 triple-DES key; the
        // inherited key array must hold at least 24 bytes.
        for (int i = 0; i < 8; i++) {
            secureMessagingKey_ABA[i + 16] = (byte) (challenge[i] ^ response[i]);
        }
    }

    @Override
    public void generateSecureMessagingKey(String documentNumber, String dateOfBirth, String expireDate) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    protected byte[] createEncryptedCommand(byte[] command) throws AkisException {
        // PCB receives the trailing Le byte when there is one: for a 5-byte APDU, or for a longer
        // APDU whose Lc is smaller than the bytes after the header. Otherwise it stays -1.
        int PCB = -1;
        if (command.length >= 5) {
            if (command.length == 5) {
                PCB = command[command.length - 1] & 0xFF;
            }
            if (command.length > 5) {
                if ((command[4] & 0xFF) < command.length - 5) {
                    PCB = command[command.length - 1] & 0xFF;
                }
            }
        }

        // Case 0 is a header shorter than 5 bytes, case 1 a header with Le only, case 2 data
        // without Le, and case 3 data with Le.
        int caseNo = 0;
        if ((command.length <= 5) && (PCB < 0))
            caseNo = 0;
        else if ((command.length <= 5) && (PCB >= 0))
            caseNo = 1;
        else if ((command.length > 5) && (PCB < 0))
            caseNo = 2;
        else if ((command.length > 5) && (PCB >= 0))
            caseNo = 3;

        byte[] fullCommand = new byte[256];
        System.arraycopy(command, 0, fullCommand, 0, command.length);

        // Bit 0x04 of CLA is the ISO 7816-4 secure messaging indication and is set in every case.
        fullCommand[0] |= 0x04;

        int paddedCryptoDataLen = 0;
        int dataOffset = 0;
        int commandLen = 0;

        // Case 0 has no body, so nothing is encrypted and the APDU keeps its length with only CLA
        // changed.
        if (caseNo == 0)// NLC NLE
        {
            dataOffset = 5;
            commandLen = command.length;
        } else if (caseNo == 1)// NLC LE
        {
            // Case 1 body is 96 01 PCB padded with zeros to 8 bytes and then encrypted, giving a
            // 14-byte APDU: header, Lc 8, 8 encrypted bytes and Le 0.
            dataOffset = 4;
            fullCommand[dataOffset++] = 8;
            fullCommand[dataOffset++] = (byte) 0x96;
            fullCommand[dataOffset++] = 1;
            fullCommand[dataOffset++] = (byte) PCB;
            paddedCryptoDataLen = 8;
            fullCommand[paddedCryptoDataLen + 5] = 0;// le
            commandLen = paddedCryptoDataLen + 6;
        } else if (caseNo == 2) {
            int cryptoDataLen = command.length - 5;
            // The body is 86, length, data, zero-padded to a multiple of 8. For 10 data bytes, 12
            // rounds up to 16, so Lc is 16 and the APDU has 21 bytes.
            if ((cryptoDataLen + 2) % 8 > 0) {
                paddedCryptoDataLen = cryptoDataLen + 2
                        + 8 - ((cryptoDataLen + 2) % 8);
            } else
                paddedCryptoDataLen = cryptoDataLen + 2;
            dataOffset = 4;
            fullCommand[dataOffset++] = (byte) paddedCryptoDataLen;
            fullCommand[dataOffset++] = (byte) (0x86);
            fullCommand[dataOffset++] = (byte) cryptoDataLen;
            for (int i = 0; i < cryptoDataLen; i++) {
                fullCommand[dataOffset + i] = command[i + 5];
            }
            dataOffset += cryptoDataLen;
            commandLen = paddedCryptoDataLen + 5;
        } else if (caseNo == 3) {
            // The Le byte is dropped from the data. The body is 86, length, data, then 96 01 PCB,
            // padded to a multiple of 8: 20 data bytes give 25, rounded up to 32, so Lc is 32 and
            // the APDU has 38 bytes.
            int cryptoDataLen = command.length - 6;
            if ((cryptoDataLen + 5) % 8 > 0) {
                paddedCryptoDataLen = cryptoDataLen + 5
                        + 8 - ((cryptoDataLen + 5) % 8);
            } else
                paddedCryptoDataLen = cryptoDataLen + 5;
            dataOffset = 4;
            fullCommand[dataOffset++] = (byte) paddedCryptoDataLen;
            fullCommand[dataOffset++] = (byte) (0x86);
            fullCommand[dataOffset++] = (byte) cryptoDataLen;
            for (int i = 0; i < cryptoDataLen; i++) {
                fullCommand[dataOffset + i] = command[i + 5];
            }
            dataOffset += cryptoDataLen;
            fullCommand[dataOffset++] = (byte) 0x96;
            fullCommand[dataOffset++] = 1;
            fullCommand[dataOffset++] = (byte) PCB;
            fullCommand[dataOffset++] = 0;// le
            commandLen = paddedCryptoDataLen + 6;
        }

        byte[] cryptoByte = null;
        if (paddedCryptoDataLen > 0) {
            // The padding is zeros from the end of the body up to the padded length, and only the
            // body from index 5 is encrypted; the header and Lc stay in clear.
            for (int i = dataOffset; i < paddedCryptoDataLen + 5; i++) {
                fullCommand[i] = (byte) 0x00;
            }
            cryptoByte = new byte[paddedCryptoDataLen];

            System.arraycopy(fullCommand, 5, cryptoByte, 0,
                    cryptoByte.length);
            byte[] ciphered = Crypto.triDes(secureMessagingKey_ABA,
                    cryptoByte, true);
            // A null from triDes is passed on as a null command.
            if (ciphered == null)
                return null;
            System.arraycopy(ciphered, 0, fullCommand, 5, ciphered.length);
        }

        // The 256-byte work buffer is cut down to the length worked out for the case.
        byte[] finalCommand = new byte[commandLen];
        System.arraycopy(fullCommand, 0, finalCommand, 0, finalCommand.length);

        return finalCommand;
    }

    @Override
    protected byte[] createDecryptedCommand(byte[] command) throws AkisException {
        // Replies under 3 bytes, such as a bare status word, are returned unchanged.
        if (command.length < 3)
            return command;
        // A remainder of 3 to 7 modulo 8 means no whole encrypted body, so only the last two
        // bytes, the status word, are returned.
        if (command.length % 8 > 2) {
            return new byte[]{command[command.length - 2], command[command.length - 1]};
        } else {

            byte[] buffer = null;
            byte[] cryptogramBuffer;

            byte[] decryptedCmd = null;
            // With a remainder of 0 or 1 the largest multiple-of-8 prefix is decrypted; with a
            // remainder of 2 all but the trailing status word is. An 18-byte reply decrypts its
            // first 16 bytes.
            if (command.length % 8 < 2) {
                buffer = new byte[command.length - command.length % 8];
                System.arraycopy(command, 0, buffer, 0, buffer.length);
                decryptedCmd = Crypto.triDes(secureMessagingKey_ABA,
                        buffer, false);
            } else {
                buffer = new byte[command.length - 2];
                System.arraycopy(command, 0, buffer, 0, buffer.length);
                decryptedCmd = Crypto.triDes(secureMessagingKey_ABA,
                        buffer, false);
            }

            buffer = null;
            if (decryptedCmd == null || decryptedCmd.length == 0)
                return null;
            // For a body of 86 06 d1..d6 99 02 90 00 plus padding, the result is 8 bytes: d1..d6
            // followed by 90 00. Without a 0x99 tag after the data, the last two result bytes stay
            // zero.
            if (decryptedCmd[0] == (byte) 0x86) {
                buffer = new byte[2 + (decryptedCmd[1] & 0xff)];
                for (int i = 0; i < buffer.length - 2; i++) {
                    buffer[i] = decryptedCmd[i + 2];
                }
                if (decryptedCmd[2 + buffer.length - 2] == (byte) 0x99) {
                    buffer[buffer.length - 2] = decryptedCmd[4 + buffer.length - 2];
                    buffer[buffer.length - 1] = decryptedCmd[5 + buffer.length - 2];
                }
                cryptogramBuffer = buffer;
            } else if (decryptedCmd[0] == (byte) 0x99) {
                buffer = new byte[2];
                for (int i = 0; i < buffer.length; i++) {
                    buffer[i] = decryptedCmd[i + 2];
                }
                cryptogramBuffer = buffer;
            } else {
                cryptogramBuffer = decryptedCmd;
            }
            return cryptogramBuffer;
        }
    }

    // Decodes the message strings: each character is XORed with a repeating five-value key
    static {
        // Indices 0 to 5 of the result are all read elsewhere in the class, so the array keeps
        // exactly six entries.
        String[] encoded = {"", "", "", "", "", ""};
        char[] key = {47, 118, 45, 47, 90};
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ key[j % key.length]);
            }
            // This runs once, when the class loads and before any constructor; each string is
            // interned before being stored.
            decoded[i] = new String(chars).intern();
        }
        strings = decoded;
    }

}
