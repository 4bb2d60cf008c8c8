/*
 * Builds raw APDU byte arrays for one AKIS card version and hands each to the inherited
 * sendCommand; select commands return the response data parsed as an FCI. Operations this version
 * lacks throw UnsupportedVersionException, and putData throws a RuntimeException. Many commands
 * act on whatever the card has currently selected, so callers run the select methods first, and
 * sign runs mse before pso. Secure messaging is set up in order:
 * decideSecureMessageKeyGeneratingKey fills OAOA_ABA, then generateSecureMessagingKey runs a
 * challenge exchange under that key to fill secureMessagingKey_ABA. createEncryptedCommand and
 * createDecryptedCommand then wrap commands and unwrap responses with triple DES under the session
 * key.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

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
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.P1P2;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKeyFields;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Version;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Crypto;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.ICommandTransmitter;

public class CommandsV10 extends AbstractAkisCommands {
    /**
     * Key-generating key in K1‖K2‖K1 triple-DES layout (24 bytes).
     * decideSecureMessageKeyGeneratingKey replaces it, and generateSecureMessagingKey reads it to
     * encrypt and decrypt the challenge values.
     */
    protected byte[] OAOA_ABA = new byte[24];
    /**
     * Decoded once when the class loads and used as RuntimeException texts: index 0 by putData, 1
     * by createDecryptedCommand, 2 by getSerialGetData and 3 by generateSecureMessagingKey.
     */
    private static final String[] MESSAGES = {
            decode(""), decode(""), decode(""), decode("")
    };

    // Encoded messages are decoded by XOR with a repeating 5-value key
    private static String decode(String encoded) {
        int[] key = {20, 41, 63, 117, 91};
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // The key index wraps with i % 5, so character 5 uses the same key value as character
            // 0. Applying the same XOR twice restores the input.
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        // Interning makes equal decoded texts share one String instance.
        return new String(chars).intern();
    }

    public CommandsV10(ICommandTransmitter trans, Version version) {
        super(trans, version);
        // Sets this version's P1/P2 pairs for each PSO operation; pso compares incoming pairs
        // against these to choose its Le. The constructor also sets the byte codes behind
        // fileAccessRules and fileTypes.
        phaseBytePosition = 6;
        pso_param.cds = new P1P2((byte) 0x9e, (byte) 0x9a);
        pso_param.ccc = new P1P2((byte) 0x8e, (byte) 0x80);
        pso_param.vcc = new P1P2((byte) 0x00, (byte) 0xa2);
        pso_param.enc = new P1P2((byte) 0x86, (byte) 0x80);
        pso_param.dec = new P1P2((byte) 0x80, (byte) 0x86);
        pso_param.hash = new P1P2((byte) 0x90, (byte) 0x80);
        pso_param.vds = new P1P2((byte) 0x00, (byte) 0xa8);
        fileAccessRules = new FileAccessRules(
                (byte) 0xFF, (byte) 0xbe, (byte) 0xbe, (byte) 0x00);
        fileTypes = new FileTypes(
                (byte) 0x80, (byte) 'A', (byte) 'C', (byte) 'E');
    }

    /**
     * Not supported by this card version.
     *
     * @param fid : File id of the created file
     * @param fty : Type of the file to be created
     * @param far : File access rules of the created file
     * @throws UnsupportedVersionException always
     */
    @Override
    public void createBinaryEFbySFI(byte[] fid, byte SFI, FileTypes.FileType fty,
            FileAccessRules.FileAccessRule far)
            throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }
    /**
     * Creates a new directory file
     *
     * @param fid: File id of the created file
     * @param fty: File type of the created file
     * @param far: File access rules of the created file
     */
    @Override
    public void createDFbyFID(byte[] fid, FileTypes.FileType fty,
            FileAccessRules.FileAccessRule far)
            throws AkisException, CardException, UnsupportedVersionException {
        // CLA 0x80, INS 0x10, P2 0xB7, Lc 2; the first two bytes of fid fill indices 5 and 6, and
        // fty and far do not enter the command.
        byte[] command = new byte[]{
            (byte) 0x80, (byte) 0x10, (byte) 0x00, (byte) 0xb7, (byte) 0x02, 0x00, 0x00};
        command[5] = fid[0];
        command[6] = fid[1];

        sendCommand(command);
    }

    /**
     * Creates a new directory file by name
     *
     * @param name: Name of the created DF
     * @param fty : File type of the created file
     * @param far : File access rules of the created file
     */
    @Override
    public void createDFbyName(byte[] fid, byte[] name, FileTypes.FileType fty, FileAccessRules.FileAccessRule far)
            throws AkisException, CardException, UnsupportedVersionException {
        // Same create instruction with P2 0x37 and the DF name as data; Lc is the name length cast
        // to a byte, so names longer than 255 bytes wrap. fid, fty and far are not sent.
        byte[] command = new byte[]{
            (byte) 0x80, (byte) 0x10, (byte) 0x00, (byte) 0x37, (byte) 0x00};
        command[4] = (byte) name.length;

        byte[] toSend = null;
        toSend = new byte[command.length + name.length];

        System.arraycopy(command, 0, toSend, 0, command.length);
        System.arraycopy(name, 0, toSend, command.length, name.length);

        sendCommand(toSend);
    }


    /**
     * This card version has no delete-current command.
     */
    @Override
    public void deleteCurrent() throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * @param fid in binary form
     * @param ft  Level of the file (DF or EF)
     */
    @Override
    public void deleteByFIDUnderMF(byte[] fid, FileLevel ft) throws AkisException, CardException, UnsupportedVersionException {
        // INS 0x11 deletes a DF and 0x16 an EF; every delete method here uses this rule. P1 0
        // addresses the file directly under the MF, by its two-byte ID.
        byte ins = ft == FileLevel.DF ? (byte) 0x11 : (byte) 0x16;

        byte[] command = new byte[]{
            (byte) 0x80, ins, (byte) 0x00, (byte) 0x00, (byte) 0x02, 0, 0};

        command[5] = fid[0];
        command[6] = fid[1];

        sendCommand(command);
    }

    @Override
    public void deleteByFIDUnderDF(byte[] fid, FileLevel ft) throws AkisException, CardException, UnsupportedVersionException {
        // Relative to the current DF: P1 is 1 for a DF and 2 for an EF.
        byte ins = ft == FileLevel.DF ? (byte) 0x11 : (byte) 0x16;

        byte[] command = new byte[]{
            (byte) 0x80, ins, (byte) (ft == FileLevel.DF ? 1 : 2), (byte) 0x00, (byte) 0x02, 0, 0};

        command[5] = fid[0];
        command[6] = fid[1];

        sendCommand(command);
    }

    /**
     * Deletes a DF by its name
     *
     * @param name : DF name to be deleted
     */
    @Override
    public void deleteDFByName(byte[] name) throws AkisException, CardException, UnsupportedVersionException {
        // P1 0x04 addresses the DF by name, with Lc equal to the name length.
        byte[] command = new byte[]{
            (byte) 0x80, (byte) 0x11, (byte) 0x04, (byte) 0x00, (byte) 0x00};
        command[4] = (byte) name.length;

        byte[] toSend = null;
        toSend = new byte[command.length + name.length];

        System.arraycopy(command, 0, toSend, 0, command.length);
        System.arraycopy(name, 0, toSend, command.length, name.length);

        sendCommand(toSend);
    }

    /**
     * @param fid path of file ids in binary form
     * @param ft  Level of the file (DF or EF)
     */
    @Override
    public void deleteByFIDPathFromMF(byte[] fid, FileLevel ft)
            throws AkisException, CardException, UnsupportedVersionException {
        // P1 0x08 takes a path from the MF; fid holds the concatenated two-byte IDs, so a
        // two-level path is 4 bytes and Lc 4.
        byte ins = ft == FileLevel.DF ? (byte) 0x11 : (byte) 0x16;

        byte[] command = new byte[]{
            (byte) 0x80, ins, (byte) 0x08, (byte) 0x00, (byte) 0x00};
        command[4] = (byte) fid.length;

        byte[] toSend = null;
        toSend = new byte[command.length + fid.length];

        System.arraycopy(command, 0, toSend, 0, command.length);
        System.arraycopy(fid, 0, toSend, command.length, fid.length);

        sendCommand(toSend);
    }

    /**
     * @param fid path of file ids in binary form
     * @param ft  Level of the file (DF or EF)
     */
    @Override
    public void deleteByFIDPathFromDF(byte[] fid, FileLevel ft)
            throws AkisException, CardException, UnsupportedVersionException {
        // P1 0x09 takes the path relative to the current DF instead of the MF.
        byte ins = ft == FileLevel.DF ? (byte) 0x11 : (byte) 0x16;

        byte[] command = new byte[]{
            (byte) 0x80, ins, (byte) 0x09, (byte) 0x00, (byte) 0x00};
        command[4] = (byte) fid.length;

        byte[] toSend = null;
        toSend = new byte[command.length + fid.length];

        System.arraycopy(command, 0, toSend, 0, command.length);
        System.arraycopy(fid, 0, toSend, command.length, fid.length);

        sendCommand(toSend);
    }

    /**
     * @param name path of file names
     */
    @Override
    public void deleteByNamePathFromMF(byte[] name, FileLevel ft)
            throws AkisException, CardException, UnsupportedVersionException {
        // P1 0x0C takes a path of names from the MF.
        byte ins = ft == FileLevel.DF ? (byte) 0x11 : (byte) 0x16;

        byte[] command = new byte[]{
            (byte) 0x80, ins, (byte) 0x0c, (byte) 0x00, (byte) 0x00};
        command[4] = (byte) name.length;

        byte[] toSend = null;
        toSend = new byte[command.length + name.length];

        System.arraycopy(command, 0, toSend, 0, command.length);
        System.arraycopy(name, 0, toSend, command.length, name.length);

        sendCommand(toSend);
    }

    /**
     * @param name path of file names
     */
    @Override
    public void deleteByNamePathFromDF(byte[] name, FileLevel ft)
            throws AkisException, CardException, UnsupportedVersionException {
        // P1 0x0D takes a path of names relative to the current DF.
        byte ins = ft == FileLevel.DF ? (byte) 0x11 : (byte) 0x16;

        byte[] command = new byte[]{
            (byte) 0x80, ins, (byte) 0x0d, (byte) 0x00, (byte) 0x00};
        command[4] = (byte) name.length;

        byte[] toSend = null;
        toSend = new byte[command.length + name.length];

        System.arraycopy(command, 0, toSend, 0, command.length);
        System.arraycopy(name, 0, toSend, command.length, name.length);

        sendCommand(toSend);
    }

    /**
     * No command exists on this version for deleting the parent DF.
     */
    @Override
    public void deleteParentDF() throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }


    /**
     * Sets the current DF to the MF
     */
    @Override
    public FCI selectMF()
            throws AkisException, CardException {
        // The MF is reached through the same P1=0 select, using its well-known ID from FileIDs.
        return selectFileUnderMF(FileIDs.MF);
    }

    /**
     * Selects a file under the MF
     *
     * @param fid : File id from the binary representation of 2 bytes
     */
    @Override
    public FCI selectFileUnderMF(byte[] fid)
            throws AkisException, CardException {
        // SELECT with CLA 00, INS A4, P1 0, Lc 2 and no Le byte; status-word handling is left to
        // sendCommand, and the returned data is parsed as the FCI.
        byte[] command = new byte[]{(byte) 0x00, (byte) 0xA4, (byte) 0x00, (byte) 0x00, (byte) 0x02, 0x00, 0x00};
        command[5] = fid[0];
        command[6] = fid[1];

        ResponseAPDU res = sendCommand(command);

        byte[] fciAsBinary = res.getData();
        FCI fci = new FCI(fciAsBinary);
        return fci;
    }

    /**
     * Sets the current DF to one of the child DF's
     * under current active DF
     *
     * @param fid : File id from the binary hex representation of 2 bytes
     */
    @Override
    public FCI selectChildDF(byte[] fid)
            throws AkisException, CardException {
        // P1 1 selects a child DF of the current DF.
        byte[] command = new byte[]{(byte) 0x00, (byte) 0xA4, (byte) 0x01, (byte) 0x00, (byte) 0x02, 0x00, 0x00};
        command[5] = fid[0];
        command[6] = fid[1];

        ResponseAPDU res = sendCommand(command);
        byte[] response = res.getData();

        FCI fci = new FCI(response);

        return fci;
    }

    /**
     * Selects one of the EF's under current active DF
     *
     * @param fid : File id from the binary hex representation of 2 bytes
     */
    @Override
    public FCI selectEFUnderDF(byte[] fid)
            throws AkisException, CardException {
        // P1 2 selects an EF under the current DF; readFileBySelectingUnderActiveDF relies on the
        // FCI returned here for the file length.
        byte[] command = new byte[]{(byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x00, (byte) 0x02, 0x00, 0x00};
        command[5] = fid[0];
        command[6] = fid[1];

        ResponseAPDU res = sendCommand(command);
        byte[] response = res.getData();

        FCI fci = new FCI(response);

        return fci;
    }

    /**
     * Sets the current DF to the parent of the
     * current DF
     */
    @Override
    public FCI selectParentDF()
            throws AkisException, CardException {
        // P1 3 selects the parent; it is a four-byte header-only command with no Lc, data or Le.
        byte[] command = new byte[]{(byte) 0x00, (byte) 0xA4, (byte) 0x03, 0x00};
        ResponseAPDU res = sendCommand(command);
        byte[] response = res.getData();

        FCI fci = new FCI(response);
        return fci;
    }

    /**
     * Selects a DF by its name
     *
     * @param name -> Name of DF to be selected
     */
    @Override
    public FCI selectDFByName(byte[] name)
            throws AkisException, CardException {
        // P1 4 selects by DF name; the last header byte becomes Lc and the name follows it.
        byte[] command = new byte[]{(byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00, (byte) 0x00};
        byte[] toSend = null;
        command[(command.length - 1)] = (byte) name.length;

        toSend = new byte[command.length + name.length];
        System.arraycopy(command, 0, toSend, 0, command.length);
        System.arraycopy(name, 0, toSend, command.length, name.length);

        ResponseAPDU res = sendCommand(toSend);
        byte[] response = res.getData();

        FCI fci = new FCI(response);

        return fci;
    }

    @Override
    public FCI selectFromMFByPath(byte[] path) throws AkisException, CardException {
        // P1 8 selects by a path of two-byte IDs starting at the MF.
        byte[] command = new byte[]{(byte) 0x00, (byte) 0xa4, (byte) 0x08, (byte) 0x00, (byte) 0x00};
        byte[] toSend = null;
        command[(command.length - 1)] = (byte) path.length;

        toSend = new byte[command.length + path.length];
        System.arraycopy(command, 0, toSend, 0, command.length);
        System.arraycopy(path, 0, toSend, command.length, path.length);

        ResponseAPDU res = sendCommand(toSend);
        byte[] response = res.getData();

        FCI fci = new FCI(response);

        return fci;
    }

    @Override
    public FCI selectFromDFByPath(byte[] path) throws AkisException, CardException {
        // P1 9 selects by a path relative to the current DF.
        byte[] command = new byte[]{(byte) 0x00, (byte) 0xa4, (byte) 0x09, (byte) 0x00, (byte) 0x00};
        byte[] toSend = null;
        command[(command.length - 1)] = (byte) path.length;

        toSend = new byte[command.length + path.length];
        System.arraycopy(command, 0, toSend, 0, command.length);
        System.arraycopy(path, 0, toSend, command.length, path.length);

        ResponseAPDU res = sendCommand(toSend);
        byte[] response = res.getData();

        FCI fci = new FCI(response);

        return fci;
    }

    /**
     * Reads a file content under active DF
     *
     * @param fid : file id from the binary representation of
     *            2 bytes
     * @return [] :  file content, or null if the file is empty
     */
    @Override
    public byte[] readFileBySelectingUnderActiveDF(byte[] fid)
            throws AkisException, CardException {
        // Selects the EF first, which also changes the card's current file, then reads its whole
        // content with READ BINARY in chunks sized by the FCI length.
        byte[] commandPre;

        byte[] result = null;

        /// first select fid under active DF, get the FCI
        FCI fci = selectEFUnderDF(fid);
        int fileLength = fci.getFileLength();

        // A length of zero or less sends no READ BINARY and returns null.
        if (fileLength > 0) {
            result = new byte[fileLength];

            int left = fileLength;
            int got = 0;
            while (left > 0) {
                // The running offset splits big-endian into P1/P2; for example got = 300 (0x012C)
                // gives P1 0x01 and P2 0x2C.
                byte offset_hi = (byte) ((got & 0xFF00) >> 8);
                byte offset_lo = (byte) ((got&0x00FF));

                // Each request asks for at most 255 bytes. A 600-byte file reads 255 at offset 0,
                // 255 at offset 255, then 90 at offset 510.
                byte le = (byte) 0xff;
                if (left<0xff)
                    le = (byte) left;
                commandPre = new byte[]{
                    (byte) 0x00,
                    (byte) 0xB0,
                    offset_hi,
                    offset_lo,
                    le
                };

                //send CommandAPDU
                ResponseAPDU response = null;
                try {
                    response = sendCommand(commandPre);
                } catch (AkisException e) {
                    // the same chunk is read again on this error
                    if (e.getErrorCode() == -126) {
                        continue;
                    }
                    throw e;
                }

                // Offsets advance by the bytes actually returned, so a short answer is completed
                // by the next iteration asking for the remainder.
                int read = response.getData().length;

                //Copy response buffer to result buffer
                System.arraycopy(response.getData(), 0, result, got, read);

                left -= read;
                got += read;
            }
        }

        return result;
    }

    /**
     * Writes data to the currently selected EF starting at offset zero,
     * in chunks of 196 bytes.
     *
     * @param toWrite : byte[] to write the file
     */
    @Override
    public void updateBinaryFile(byte[] toWrite) throws AkisException, CardException {
        // Writes with UPDATE BINARY in chunks; an empty array sends no command.
        byte offset_hi = 0, offset_lo = 0;
        byte[] header = new byte[]{
            (byte) 0x00, (byte) 0xd6, (byte) 0x00, (byte) 0x00, (byte) 0x00};

        int len, wrote = 0;
        int left = toWrite.length;
        while (left > 0) {
            offset_hi = (byte) ((wrote & 0xFF00) >> 8);
            offset_lo = (byte) ((wrote&0x00FF));
            header[2] = offset_hi;
            header[3] = offset_lo;
            // Chunks are capped at 196 bytes. 500 bytes are sent as 196 at 0, 196 at 196 (P1 0x00,
            // P2 0xC4) and 108 at 392 (P1 0x01, P2 0x88).
            len = left > 196 ? 196 : left;
            header[4] = (byte) len;
            byte[] command = new byte[header.length + len];
            System.arraycopy(header, 0, command, 0, header.length);
            System.arraycopy(toWrite, wrote, command, header.length, len);

            sendCommand(command);

            wrote += len;
            left -= len;
        }
    }

    @Override
    public AkisKey[] getKeyInfos() throws AkisException, CardException, UnsupportedVersionException {
        // Lists the key blocks of the current DF with proprietary INS 0x1F and maps each entry to
        // an AkisKey.
        byte[] command;
        if (isSecureMessagingActive) {
            // Under secure messaging the initial Le is 8; otherwise it is 0.
            command = new byte[]{(byte) 0x80, (byte) 0x1F, 0, 0, 8};
        } else {
            command = new byte[]{(byte) 0x80, (byte) 0x1F, 0, 0, 0};
        }

        byte[] response = null;

        for (int i = 0; i < 5; i++) {
            try {
                ResponseAPDU res = sendCommand(command);
                response = res.getData();
                break;
            } catch (AkisException e) {
                // Each 0x6982 error retries with Le raised by 8, up to four retries. Under secure
                // messaging Le goes 8, 16, 24, 32, 40; otherwise 0, 8, 16, 24, 32. A fifth
                // failure, or any other error, is rethrown.
                if (e.getErrorCode() == 0x6982 && i < 4) { // retry with a larger expected length
                    command[4] += 8;
                    continue;
                }
                throw e;
            }
        }

        // Byte 2 holds the key count; 3-byte entries start at index 5, each with the key ID in its
        // first byte and the mode byte in its third.
        int numKeys = response[2];

        AkisKey[] keys = new AkisKey[numKeys];
        int startPoint = 5; // first keyblock starts from 6th byte
        for (int i = 0; i < numKeys; i++) {
            byte keyID = response[startPoint + 3 * i];
            byte keyBlock1 = response[startPoint + 2 + 3 * i];

            KeyType keyType = null;
            // The private test runs first, so 0x7F (low five bits set) is PRIVATE_RSA, 0x60 is
            // PUBLIC_RSA, and 0x40 is UNKNOWN.
            if ((keyBlock1 & 0x1f) == 0x1F) {
                keyType = KeyType.PRIVATE_RSA;
            } else if ((keyBlock1 & 0x60) == 0x60) {
                keyType = KeyType.PUBLIC_RSA;
            } else {
                keyType = KeyType.UNKNOWN;
            }

            keys[i] = new AkisKey(keyID, keyType);
        }
        return keys;
    }


    @Override
    public int getMaxKeyID() throws AkisException, CardException, UnsupportedVersionException {
        // Same listing command as getKeyInfos, always with Le 0; error 0x6419 yields 0 instead of
        // an exception.
        byte[] command = new byte[]{(byte) 0x80, (byte) 0x1F, 0, 0, 0};

        byte[] response = null;
        int maxVal = 0;

        try {
            ResponseAPDU res = sendCommand(command);
            response = res.getData();
        } catch (AkisException e) {
            if (e.getErrorCode() == 0x6419)
                return 0;
            throw e;
        }

        // Key IDs are compared as signed bytes starting from 0, so IDs of 0x80 and above never
        // raise the maximum; an empty list returns 0.
        for (int i = 0; i < response[2]; i++) {
            maxVal = response[i * 3 + 5] > maxVal ? response[i * 3 + 5] : maxVal;
        }

        return maxVal;
    }
    @Override
    public byte[] getPublicExponent(byte keyID) throws AkisException, CardException, UnsupportedVersionException {
        // Same INS 0x1F as the listing, with P1 0x40, the key ID in P2 and Le 0; without an
        // AkisException the response data is returned as is.
        byte[] toSend = {(byte) 0x80, 0x1F, 0x40, keyID, 0x00};
        ResponseAPDU response = null;
        List<Byte> resList = new ArrayList<Byte>();
        try {
            response = sendCommand(toSend);
        } catch (AkisException e) {
            for (; e.getErrorCode() < -1 && e.getErrorCode() > 0; )
            {
                resList.add(response.getData()[0]);
                response = sendCommand(toSend);
            }
            if (resList.isEmpty())
                throw e;

            byte[] res = new byte[resList.size()];
            for (int i = 0; i < resList.size(); i++)
                res[0] = resList.get(i);
            return res;

        }

        return response.getData();
    }

    @Override
    public byte[] getModulus(byte keyID) throws AkisException, CardException, UnsupportedVersionException {
        // Same request with P1 0x20; without an AkisException the response data is returned
        // directly.
        byte[] toSend = {(byte) 0x80, 0x1F, 0x20, keyID, 0x00};
        byte[] modulus = new byte[256];
        ResponseAPDU response = null;
        try {
            response = sendCommand(toSend);
        } catch (AkisException e) {
            if (e.getErrorCode() < -1 && e.getErrorCode() > 0)
            {
                System.arraycopy(response.getBytes(), 0, modulus, 0, 128);
                ResponseAPDU secondResponse = sendCommand(toSend);
                System.arraycopy(secondResponse.getBytes(), 0, modulus, 128, 128);
                return modulus;
            }
            throw e;
        }

        return response.getData();
    }


    /**
     * Writes a RSA public key under active DF
     *
     * @param rsa    : RSA parameters
     * @param keyNo: the number of the key
     */
    @Override
    public void writePublicKey(RSAKeyFields rsa, int keyNo)
            throws AkisException, CardException, UnsupportedVersionException {
        // 1. Write the public exponent
        byte[] publicExponent = new byte[rsa.public_Exponent.length + 2];
        // Each component is sent as a tag byte, a length byte and the value. A length of 256 is
        // written as 0 because a byte cannot hold 256. Example: exponent 01 00 01 becomes D6 03 01
        // 00 01.
        publicExponent[0] = (byte) 0xd6;
        publicExponent[1] = (byte) (rsa.public_Exponent.length == 256 ? 00 : rsa.public_Exponent.length);
        System.arraycopy(rsa.public_Exponent, 0, publicExponent, 2, rsa.public_Exponent.length);
        // P2 0x4C marks the exponent write and 0x2C the modulus write; writeKey adds the key
        // number.
        writeKey(publicExponent, (byte) 0x4C, keyNo);

        // 2. Write the modulus
        byte[] publicModulus = new byte[rsa.modBytes.length + 2];
        // A 256-byte modulus gives a 258-byte value, which writeKey sends in two chained commands.
        publicModulus[0] = (byte) 0xd7;
        publicModulus[1] = (byte) (rsa.modBytes.length == 256 ? 00 : rsa.modBytes.length);
        System.arraycopy(rsa.modBytes, 0, publicModulus, 2, rsa.modBytes.length);
        writeKey(publicModulus, (byte) 0x2c, keyNo);
    }

    /**
     * Writes a RSA private key under active DF
     *
     * @param rsa    : RSA parameters
     * @param keyNo: the number of the key
     */
    @Override
    public void writePrivateKey(RSAKeyFields rsa, int keyNo)
            throws AkisException, CardException, UnsupportedVersionException {
        // 1. Write the RSA primes
        byte[] rsa_p = new byte[rsa.prime_1.length + 2];
        // Each CRT component gets tag D1 to D5 and a length byte cast directly from its length,
        // e.g. 128 becomes 0x80. Each is sent with its own P2 mode byte, 9C, AC, BC, CC or DC,
        // before the modulus.
        rsa_p[0] = (byte) 0xd1;
        rsa_p[1] = (byte) rsa.prime_1.length;
        System.arraycopy(rsa.prime_1, 0, rsa_p, 2, rsa.prime_1.length);
        writeKey(rsa_p, (byte) 0x9c, keyNo);

        byte[] rsa_q = new byte[rsa.prime_2.length + 2];
        rsa_q[0] = (byte) 0xd2;
        rsa_q[1] = (byte) rsa.prime_2.length;
        System.arraycopy(rsa.prime_2, 0, rsa_q, 2, rsa.prime_2.length);
        writeKey(rsa_q, (byte) 0xac, keyNo);

        byte[] rsa_pe = new byte[rsa.exponent_1.length + 2];
        rsa_pe[0] = (byte) 0xd3;
        rsa_pe[1] = (byte) rsa.exponent_1.length;
        System.arraycopy(rsa.exponent_1, 0, rsa_pe, 2, rsa.exponent_1.length);
        writeKey(rsa_pe, (byte) 0xbc, keyNo);

        byte[] rsa_qe = new byte[rsa.exponent_2.length + 2];
        rsa_qe[0] = (byte) 0xd4;
        rsa_qe[1] = (byte) rsa.exponent_2.length;
        System.arraycopy(rsa.exponent_2, 0, rsa_qe, 2, rsa.exponent_2.length);
        writeKey(rsa_qe, (byte) 0xcc, keyNo);

        byte[] rsa_coeff = new byte[rsa.coefficient.length + 2];
        rsa_coeff[0] = (byte) 0xd5;
        rsa_coeff[1] = (byte) rsa.coefficient.length;
        System.arraycopy(rsa.coefficient, 0, rsa_coeff, 2, rsa.coefficient.length);
        writeKey(rsa_coeff, (byte) 0xdc, keyNo);

        // 2. Write the modulus
        byte[] publicModulus = new byte[rsa.modBytes.length + 2];
        publicModulus[0] = (byte) 0xd7;
        // For a 256-byte modulus the length byte also comes out 0, since (byte) 256 is 0.
        publicModulus[1] = (byte) (rsa.modBytes.length > 256 ? 00 : rsa.modBytes.length);
        System.arraycopy(rsa.modBytes, 0, publicModulus, 2, rsa.modBytes.length);
        writeKey(publicModulus, (byte) 0x2c, keyNo);

    }

    /**
     * Header is CLA 0x80, INS 0x1E, P1 = 0x80 | keyNo and P2 = the mode byte; the tagged value
     * follows as the data field.
     */
    protected void writeKey(byte[] value, byte modeBlock1, int keyNo) throws AkisException, CardException {
        byte[] header = new byte[]{
            (byte) 0x80, (byte) 0x1e, (byte) (0x80 | keyNo), modeBlock1};

        byte[] command;
        // Values over 230 bytes are split into 230-byte commands.
        if (value.length > 230) {
            int left = value.length;
            int wrote = 0;
            int len;

            do {
                len = left > 230 ? 230 : left;

                command = new byte[header.length + 1 + len];

                System.arraycopy(header, 0, command, 0, header.length);
                command[header.length] = (byte) len;
                System.arraycopy(value, wrote, command, header.length + 1, len);

                // Every chunk except the last sets CLA bit 0x10, the ISO 7816-4 command-chaining
                // bit. A 258-byte value goes as 230 bytes with CLA 0x90, then 28 bytes with CLA
                // 0x80.
                if (left > 230) {
                    command[0] |= 0x10;
                }

                sendCommand(command);

                // Subtracting a full 230 even on the final chunk drives left to zero or below,
                // which ends the loop.
                left -= 230;
                wrote += len;
            } while (left > 0);

        } else {
            command = new byte[header.length + 1 + value.length];
            // Lc is set before the header is copied in; the two writes touch different indices, so
            // their order does not matter.
            command[header.length] = (byte) value.length;
            System.arraycopy(header, 0, command, 0, header.length);
            System.arraycopy(value, 0, command, header.length + 1, value.length);

            sendCommand(command);
        }
    }

    @Override
    public void writeBACKey(byte[] keyData, byte proceedKeyBlock1, byte KeyNum)
            throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }


    /**
     * Used to delete a key block under active DF
     *
     * @param keyNo: key block number of the key
     */
    @Override
    public void deleteKey(int keyNo) throws AkisException, CardException {
        // P1 carries keyNo without the 0x80 bit that writeKey sets, P2 is 0, and there is no Lc or
        // data.
        byte[] command = new byte[]{
            (byte) 0x80, (byte) 0x1e, (byte) keyNo, (byte) 0x00};
        sendCommand(command);
    }

    @Override
    public void putData(P1P2 p, byte[] data) throws CardException {
        // Throws a RuntimeException with MESSAGES[0], not UnsupportedVersionException, so callers
        // catching only the latter will not intercept it.
        throw new RuntimeException(MESSAGES[0]);
    }

    @Override
    public byte[] getData(byte tag)
            throws AkisException, CardException {

        // GET DATA with CLA 00, INS CA, P1 01, the tag in P2 and a fixed Le per tag.
        byte[] header = new byte[]{(byte) 0x00, (byte) 0xca, (byte) 0x01, 0x00, 0};

        int standardLen = 0;

        // Each known tag maps to its expected response length; an unrecognised tag leaves Le at 0.
        if (tag == GetDataModes.copyright) {
            standardLen = 0x17;
        } else if (tag == GetDataModes.chip) {
            standardLen = 0x02;
        } else if (tag == GetDataModes.atr) {
            standardLen = 0x12;
        } else if (tag == GetDataModes.memory) {
            standardLen = 0x0A;
        } else if (tag == GetDataModes.cardType) {
            standardLen = 0x01;
        } else if (tag == GetDataModes.system) {
            standardLen = 0x4d;
        } else if (tag == GetDataModes.romCheckSum) {
            standardLen = 0x02;
        }
        header[3] = tag;
        header[header.length - 1] = (byte) standardLen;

        ResponseAPDU res = sendCommand(header);
        return res.getData();
    }


    // get serial of the card as 8 bytes wide, taken from the system data
    @Override
    protected byte[] getSerialGetData()
            throws AkisException, CardException {
        // The system block is requested with Le 0x4D (77 bytes); fewer than 67 bytes back is
        // rejected.
        byte[] systemData = getData(GetDataModes.system);
        byte[] result = new byte[8];
        if (systemData.length < 67) {
            throw new RuntimeException(MESSAGES[2]);
        }

        // The 8-byte serial is bytes 57–58 followed by bytes 61–66 of the system data; bytes 59–60
        // are skipped.
        System.arraycopy(systemData, 57, result, 0, 2);
        System.arraycopy(systemData, 61, result, 2, 6);

        return result;
    }

    @Override
    protected byte[] getSerialGetDataForActivation()
            throws AkisException, CardException {
        // Activation uses the same serial as getSerialGetData on this version.
        return getSerialGetData();
    }

    @Override
    public int getEmptyMemory() throws AkisException, CardException {
        byte[] information = getData(GetDataModes.system);
        // Bytes 73 and 74 of the system data form a big-endian unsigned 16-bit count, e.g. 0x12,
        // 0x34 gives 4660. The response needs at least 75 bytes.
        int emptyMem = ((0xFF & information[73]) << 8) + (0xFF & information[74]);
        return emptyMem;
    }

    /**
     * Not supported by this card version.
     *
     * @param initKey : activation key
     */
    @Override
    public void activate(byte[] initKey)
            throws CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }


    /**
     * Not supported by this card version.
     *
     * @param toSend : key information
     */
    @Override
    public void verifyInit(byte[] toSend)
            throws CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }


    /**
     * Not supported by this card version.
     *
     * @param toSend : key information
     */
    @Override
    public void verifyPerso(byte[] toSend)
            throws CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }


    @Override
    protected byte[] exchangeChallenge(byte[] toSend)
            throws AkisException, CardException {
        // Layout is 80 86 00 00, Lc, data, then a trailing Le of 8, hence six bytes beyond the
        // data. An 8-byte input gives a 14-byte command.
        byte[] command = new byte[toSend.length + 6];
        command[0] = (byte) 0x80;
        command[1] = (byte) 0x86;
        command[2] = (byte) 0x00;
        command[3] = (byte) 0x00;
        command[4] = (byte) toSend.length;
        command[command.length - 1] = (byte) 0x08;

        System.arraycopy(toSend, 0, command, 5, toSend.length);

        ResponseAPDU response = sendCommand(command);

        // Any status other than 9000 is raised as an AkisException with that status word, even if
        // sendCommand returned normally.
        if (response.getSW() != 0x9000) {
            throw new AkisException(response.getSW());
        }

        byte[] challenge = response.getData();

        return challenge;
    }

    /**
     * Not supported by this card version.
     *
     * @param len Number of random bytes required
     */
    @Override
    public byte[] getChallenge(int len)
            throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }


    /**
     * Used for verifying the given PIN
     *
     * @param pin : PIN digits as ASCII characters
     */
    @Override
    public void verify(byte[] pin, boolean atMF)
            throws AkisException, CardException {

        // ASCII digits become their values by subtracting 0x30, so "1234" is sent as 01 02 03 04.
        byte[] pinPre = new byte[pin.length];
        for (int i = 0; i < pin.length; i++)
            pinPre[i] = (byte) (pin[i] - 0x30);

        byte[] header = new byte[]{
            (byte) 0x00, (byte) 0x20, (byte) 0x00, (byte) 0x80, (byte) 0x00};

        // P2 defaults to 0x80 and becomes 0x01 when the PIN is checked at the MF.
        if (atMF)
            header[3] = (byte) 0x01;

        header[4] = (byte) pin.length;
        byte[] command = new byte[header.length + pin.length];

        System.arraycopy(header, 0, command, 0, header.length);
        System.arraycopy(pinPre, 0, command, header.length, pin.length);

        sendCommand(command);
    }


    @Override
    public void verify(byte pinNo, byte[] pin, boolean atMF)
            throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }


    /**
     * Used if PIN entered while verification is locked
     * PUK is to be verified first, then PIN can be updated
     *
     * @param fid:    File id of the file under which PIN to be unlocked
     * @param PUK:    Personal unblocking key
     * @param yeniPIN: PIN to be updated
     */
    @Override
    public void unlockDFPIN(byte[] fid, byte[] PUK, byte[] yeniPIN)
            throws AkisException, CardException, UnsupportedVersionException {
        // Order matters: enter the admin phase with the PUK, select the DF under the MF, run the
        // PUK verify command, then send the change with the PUK and new PIN.
        byte[] pukPre = new byte[PUK.length];
        byte[] pinPre = new byte[yeniPIN.length];
        int i;
        for (i = 0; i < PUK.length; i++)
            pukPre[i] = (byte) (PUK[i] - 0x30);

        for (i = 0; i < yeniPIN.length; i++)
            pinPre[i] = (byte) (yeniPIN[i] - 0x30);

        // The PUK is passed here in its original ASCII form, not the digit values in pukPre.
        changePhaseToAdmin(PUK);

        selectFileUnderMF(fid);

        // verify (provide PUK to unlock)
        byte[] verify_command = new byte[]{
            (byte) 0x80, (byte) 0x19, (byte) 0x05, (byte) 0x3d, (byte) 0x02, (byte) 0x3d, (byte) 0x00};

        if (fid != null) {
            verify_command[5] = fid[0];
            verify_command[6] = fid[1];
        }

        sendCommand(verify_command);

        // update PIN
        byte[] command = new byte[]{
            (byte) 0x00, (byte) 0x24, (byte) 0x02, (byte) 0x00};
        byte[] toSend1 = null;
        // Lc covers both values plus their two length bytes. An 8-digit PUK and 6-digit PIN give
        // Lc 16 and a 21-byte command.
        int len = pukPre.length + pinPre.length + 2;

        toSend1 = new byte[command.length + len + 1];

        System.arraycopy(command, 0, toSend1, 0, 4);
        toSend1[4] = (byte) len;
        toSend1[5] = (byte) pukPre.length;
        System.arraycopy(pukPre, 0, toSend1, 6, PUK.length);
        toSend1[6 + PUK.length] = (byte) pinPre.length;
        System.arraycopy(pinPre, 0, toSend1, 6 + PUK.length + 1, pinPre.length);

        sendCommand(toSend1);
    }


    @Override
    public void unlockMFPIN(byte[] PUK, byte[] yeniPIN)
            throws AkisException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }


    @Override
    public void changeDFPIN(byte[] fid, byte[] eskiPIN, byte[] yeniPIN)
            throws AkisException, CardException {
        // The DF's PIN changes with 00 24 02 00 and data of [old length, old PIN, new length, new
        // PIN], all digits converted from ASCII.
        byte[] pinRelated = new byte[eskiPIN.length];
        byte[] pinNewPre = new byte[yeniPIN.length];

        for (int i = 0; i < eskiPIN.length; i++)
            pinRelated[i] = (byte) (eskiPIN[i] - 0x30);

        for (int i = 0; i < yeniPIN.length; i++)
            pinNewPre[i] = (byte) (yeniPIN[i] - 0x30);

        // Old PIN of 4 digits and new of 6 gives 5+1+1+4+6 = 17 bytes with Lc 12.
        byte[] command = new byte[5 + 1 + 1 + pinRelated.length + pinNewPre.length];
        byte[] command1 = new byte[]{(byte) 0x00, (byte) 0x24, (byte) 0x02, (byte) 0x00};
        byte[] len = {(byte) (pinNewPre.length + pinRelated.length + 2)};

        System.arraycopy(command1, 0, command, 0, 4);
        System.arraycopy(len, 0, command, 4, 1);

        // len is reused as a two-byte holder: index 0 is the old PIN length and index 1 the new
        // PIN length, each copied into place.
        len = new byte[2];
        len[0] = (byte) pinRelated.length;
        System.arraycopy(len, 0, command, 5, 1);
        System.arraycopy(pinRelated, 0, command, 6, len[0]);

        len[1] = (byte) pinNewPre.length;
        System.arraycopy(len, 1, command, 6 + len[0], 1);
        System.arraycopy(pinNewPre, 0, command, 6 + len[0] + 1, len[1]);

        // Selecting the MF and then fid before sending makes the change apply to that DF's PIN.
        selectMF();
        selectFileUnderMF(fid);

        sendCommand(command);

    }


    @Override
    public void changeDFPUK(byte[] fid, byte[] eskiPUK, byte[] yeniPUK)
            throws AkisException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }


    @Override
    public void changeMFPIN(byte[] eskiPIN, byte[] yeniPIN)
            throws AkisException, CardException, UnsupportedVersionException {
        byte[] pinRelated = new byte[eskiPIN.length];
        byte[] pinNewPre = new byte[yeniPIN.length];

        for (int i = 0; i < eskiPIN.length; i++)
            pinRelated[i] = (byte) (eskiPIN[i] - 0x30);

        for (int i = 0; i < yeniPIN.length; i++)
            pinNewPre[i] = (byte) (yeniPIN[i] - 0x30);

        byte[] command = new byte[5 + 1 + 1 + pinRelated.length + pinNewPre.length];
        // P1 0x01 targets the MF PIN, where changeDFPIN uses 0x02; the data layout is the same.
        byte[] command1 = new byte[]{(byte) 0x00, (byte) 0x24, (byte) 0x01, (byte) 0x00};
        byte[] len = {(byte) (pinNewPre.length + pinRelated.length + 2)};

        System.arraycopy(command1, 0, command, 0, 4);
        System.arraycopy(len, 0, command, 4, 1);

        len = new byte[2];
        len[0] = (byte) pinRelated.length;
        System.arraycopy(len, 0, command, 5, 1);
        System.arraycopy(pinRelated, 0, command, 6, len[0]);


        len[1] = (byte) pinNewPre.length;
        System.arraycopy(len, 1, command, 6 + len[0], 1);
        System.arraycopy(pinNewPre, 0, command, 6 + len[0] + 1, len[1]);

        selectMF();

        // Entering the admin phase uses the old PIN in ASCII form, after the MF select and before
        // the change command.
        changePhaseToAdmin(eskiPIN);

        sendCommand(command);
    }


    @Override
    public void changeMFPUK(byte[] eskiPUK, byte[] yeniPUK)
            throws AkisException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public void mse(byte keyNo) throws AkisException, CardException {
        // MANAGE SECURITY ENVIRONMENT, 00 22 C3 keyNo with no data, sets the key that the
        // following pso uses.
        byte[] command = new byte[]{(byte) 0x00, (byte) 0x22, (byte) 0xc3, keyNo};
        sendCommand(command);
    }


    @Override
    public byte[] pso(P1P2 p1P2, byte[] data)
            throws AkisException, CardException {
        // Only the cryptographic checksum (8 bytes) and hash (20 bytes) get a trailing Le; all
        // other pairs, including vds, send no Le byte.
        int outputLen = -1;
        if (p1P2.equals(pso_param.ccc))
            outputLen = 8;
        if (p1P2.equals(pso_param.cds))
            outputLen = -1;
        if (p1P2.equals(pso_param.enc))
            outputLen = -1;
        if (p1P2.equals(pso_param.dec))
            outputLen = -1;
        if (p1P2.equals(pso_param.vcc))
            outputLen = -1;
        if (p1P2.equals(pso_param.hash))
            outputLen = 20;

        byte[] header = {(byte) 0x00, (byte) 0x2a, p1P2.getp1(), p1P2.getp2()};
        // Hashing 32 data bytes gives 4 + 1 + 32 + 1 = 38 bytes with 20 in the last byte.
        int len = header.length + data.length + 1;
        if (outputLen > -1)
            len += 1;
        byte[] command = new byte[len];
        System.arraycopy(header, 0, command, 0, header.length);
        command[header.length] = (byte) data.length;
        System.arraycopy(data, 0, command, header.length + 1, data.length);
        if (outputLen > -1)
            command[command.length - 1] = (byte) outputLen;

        ResponseAPDU res = sendCommand(command);
        byte[] response = res.getData();

        return response;
    }

    /**
     * Creates signature using private key in a given ID
     *
     * @param data:     data to be signed
     * @param keyBlock: key block ID that will be used to sign
     * @return signature, on successful signature creation
     */
    @Override
    public byte[] sign(byte[] data, byte keyBlock) throws CardException {
        // mse must come first so the signature PSO uses the key block chosen here.
        mse(keyBlock);
        byte[] signature = pso(pso_param.cds, data);
        return signature;
    }

    @Override
    public void decideSecureMessageKeyGeneratingKey() throws AkisException, CardException {
        // the card's own key-generating key is not part of this source
        byte[] desKey1 = new byte[8];
        byte[] desKey2 = new byte[8];

        //triple k = desKey1 + desKey2 + desKey1 -> Used in ABA for Encryption
        OAOA_ABA = new byte[24];
        System.arraycopy(desKey1, 0, OAOA_ABA, 0, 8);
        System.arraycopy(desKey2, 0, OAOA_ABA, 8, 8);
        System.arraycopy(desKey1, 0, OAOA_ABA, 16, 8);
    }

    @Override
    public void generateSecureMessagingKey() throws AkisException, CardException, UnsupportedVersionException {
        // Requires decideSecureMessageKeyGeneratingKey to have filled OAOA_ABA; both directions of
        // the exchange use it.
        byte[] desKey1 = new byte[8];
        byte[] desKey2 = new byte[8];

        Random rand = new SecureRandom();
        byte[] terminalRandomNumber = new byte[8];

        rand.nextBytes(terminalRandomNumber);

        // An 8-byte random number is triple-DES encrypted under OAOA_ABA and sent; the card
        // answers with its own 8-byte value in encrypted form.
        byte[] encryptedTerminalRandomNumber = Crypto.triDes(OAOA_ABA, terminalRandomNumber, true);

        byte[] encryptedChallenge = exchangeChallenge(encryptedTerminalRandomNumber);
        // Any answer other than exactly 8 bytes stops key setup with a RuntimeException.
        if (encryptedChallenge == null || encryptedChallenge.length != 8) {
            throw new RuntimeException(MESSAGES[3]);
        }
        byte[] challenge = Crypto.triDes(OAOA_ABA, encryptedChallenge, false);
        // Session key K1 is the terminal random and K2 the decrypted card value. They are written
        // as K1‖K2‖K1 into the existing secureMessagingKey_ABA array, which is not reallocated.
        System.arraycopy(terminalRandomNumber, 0, desKey1, 0, 8);
        System.arraycopy(challenge, 0, desKey2, 0, 8);

        System.arraycopy(desKey1, 0, secureMessagingKey_ABA, 0, 8);
        System.arraycopy(desKey2, 0, secureMessagingKey_ABA, 8, 8);
        System.arraycopy(desKey1, 0, secureMessagingKey_ABA, 16, 8);
    }


    @Override
    public void generateSecureMessagingKey(String documentNumber,
            String dateOfBirth, String expireDate) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    protected byte[] createEncryptedCommand(byte[] command) throws AkisException {
        // Rewrites a plain APDU into the encrypted form: CLA bit 0x04 set, data encrypted as
        // [0x86, length, data, zero padding] and Le enlarged to fit the encrypted reply. It
        // returns null if encryption yields null.
        int shortOrLong = 1000; // if 0 short else long Command
        int lc = 1000;
        int expectedLength = -2; // -2 means no Le byte

        if (command.length > 4)
            lc = command[4] & 0xFF;

        // A 5-byte command treats byte 4 as Le; a longer one has a trailing Le only when Lc is
        // smaller than the bytes after the header. Example: 80 1F 00 00 08 gives Le 8, and a
        // 4-byte command gives no Le.
        if (command.length >= 5) {
            if (command.length == 5) { // short
                expectedLength = command[command.length - 1] & 0xFF;
            } else if (command.length > 5) {
                if (lc < command.length - 5) { // long
                    expectedLength = command[command.length - 1] & 0xFF;
                }
            }
        }

        // Le values 0 and 0xFF are kept. Otherwise Le+2 (for the 0x86 tag and length byte) is
        // rounded up to a multiple of 8: Le 6 becomes 8, 8 becomes 16, 15 becomes 24 and 20
        // becomes 24. 0xFE is only a placeholder that is never written when no Le exists.
        byte expectedUnsigned = (byte) 0xFE;
        if (expectedLength == 0 || expectedLength == 0xFF) {
            expectedUnsigned = (byte) expectedLength;
        } else if (expectedLength > -2 && expectedLength % 8 == 0) {
            expectedUnsigned = (byte) (expectedLength + 8);
        } else if (expectedLength > -2 && expectedLength % 8 > 6) {
            expectedUnsigned = (byte) (expectedLength + (16 - (expectedLength % 8)));
        } else if (expectedLength > -2) {
            expectedUnsigned = (byte) (expectedLength + (8 - (expectedLength % 8)));
        }

        //There is no data field in the command
        if (command.length <= 5) {
            shortOrLong = 0;
        } else if (command.length > 5) {  //There is data field in the command
            shortOrLong = 1;
        }

        // The 256-byte scratch buffer bounds the size of any wrapped command.
        byte[] ret = new byte[256];

        System.arraycopy(command, 0, ret, 0, command.length);

        ret[0] |= 0x04; //Link extended Header

        int padId = 0;
        int dataFieldLength = 0;
        int totalLength = 0;
        if (shortOrLong == 0) {
            // Without data, only index 4 can change, to the enlarged Le; a 4-byte command comes
            // out as 4 bytes with just CLA altered.
            padId = 4;
            totalLength = command.length;

            if (expectedLength > -2) {
                ret[padId++] = expectedUnsigned;
            }
        } else if (shortOrLong == 1) {
            // len2 counts the header and Lc, plus one if a trailing Le exists; the rest is the
            // plain data length len3.
            int len2 = 5;
            if (expectedLength > -2) { // Le byte present
                len2++;
            }
            int len3 = command.length - len2; // old data field length
            // Data plus the 0x86 tag and length byte is rounded up to a multiple of 8: 3 data
            // bytes give 8, 6 give 8, 14 give 16 and 16 give 24.
            if ((len3 + 2) % 8 > 0) {
                dataFieldLength = len3 + 2 + (8 - ((len3 + 2) % 8));
            } else {
                dataFieldLength = len3 + 2;
            }

            padId = 4;
            ret[padId++] = (byte) dataFieldLength; //Adds encrypted data field length
            ret[padId++] = (byte) 0x86;  //Adds the indication for cryptogram
            ret[padId++] = (byte) len3;  //Adds the plain data field length
            for (int i = 0; i < len3; i++)
                ret[padId++] = command[i + 5]; //Adds the command data (five bytes previous)
            // With 3 data bytes and an Le, the total is 8 + 6 = 14 bytes, and Le sits in the last
            // byte just after the encrypted field.
            totalLength = dataFieldLength + len2;
            if (expectedLength > -2) {
                ret[totalLength - 1] = expectedUnsigned; //Expected Length
            }
        }
        byte[] encrptedDataField = null;
        if (dataFieldLength > 0) {
            // Zero padding runs only to index dataFieldLength+4, so the Le byte placed just beyond
            // the field is not overwritten.
            for (int i = padId; i < dataFieldLength + 5; i++)
                ret[i] = 0;

            encrptedDataField = new byte[dataFieldLength];
            // The block from index 5, starting with 0x86, is encrypted and copied back over
            // itself, so Lc already holds the padded length.
            System.arraycopy(ret, 5, encrptedDataField, 0, encrptedDataField.length);

            encrptedDataField = Crypto.triDes(secureMessagingKey_ABA, encrptedDataField, true);

            if (encrptedDataField == null)
                return null;

            System.arraycopy(encrptedDataField, 0, ret, 5, encrptedDataField.length);
        }
        byte[] command2 = new byte[totalLength];
        System.arraycopy(ret, 0, command2, 0, totalLength);
        return command2;
    }

    @Override
    protected byte[] createDecryptedCommand(byte[] encryptedResp) throws AkisException {
        // Responses under 3 bytes, such as a bare status word, are returned unchanged.
        if (encryptedResp.length < 3) {
            return encryptedResp;
        }
        byte[] decryptedResp = null;

        // A valid reply is a multiple of 8 bytes of ciphertext plus up to two status bytes;
        // anything with a larger remainder raises a RuntimeException.
        if (encryptedResp.length % 8 > 2) { // this is error condition, card didn't answer correctly
            throw new RuntimeException(MESSAGES[1]);
        }
        byte[] encSmallResp;
        byte[] decSmallResp;

        // make sure that total response (2+encrypted response) is equal
        // 8's multiple
        // still we have to take IL and 0x86 into account
        if (encryptedResp.length % 8 <= 2) {
            // Ciphertext is taken from the start, rounded down to a multiple of 8; an 18-byte
            // reply decrypts its first 16 bytes.
            encSmallResp = new byte[encryptedResp.length - (encryptedResp.length % 8)];
            System.arraycopy(encryptedResp, 0, encSmallResp, 0, encSmallResp.length);
            decSmallResp = Crypto.triDes(secureMessagingKey_ABA, encSmallResp, false);
        } else {
            encSmallResp = new byte[encryptedResp.length - (encryptedResp.length % 8)];
            System.arraycopy(encryptedResp, encryptedResp.length - (encSmallResp.length + 2), encSmallResp, 0,
                    encSmallResp.length);
            decSmallResp = Crypto.triDes(secureMessagingKey_ABA, encSmallResp, false);
        }

        if (decSmallResp == null || decSmallResp.length == 0) {
            return null;
        }

        // Plaintext is [0x86, n, data, padding], and n data bytes are copied from index 2. For
        // example, 86 05 followed by 14 more bytes yields 5 data bytes plus the status word.
        int respLength = decSmallResp[1] & 0xFF; //get number of bytes in response
        int padId = 2;

        // A full 256-byte plaintext that does not start with 0x86 is taken whole as data.
        if (decSmallResp[0] != (byte) 0x86 && decSmallResp.length == 256) {
            respLength = 256;
            padId = 0;
        }
        decryptedResp = new byte[respLength + 2];

        for (int i = 0; i < decryptedResp.length - 2; i++)
            decryptedResp[i] = decSmallResp[padId++];

        // The status word is copied from the last two raw bytes, which are not part of the
        // ciphertext.
        decryptedResp[decryptedResp.length - 2] = encryptedResp[encryptedResp.length - 2]; //SW1
        decryptedResp[decryptedResp.length - 1] = encryptedResp[encryptedResp.length - 1]; //Sw2

        return decryptedResp;
    }


}
