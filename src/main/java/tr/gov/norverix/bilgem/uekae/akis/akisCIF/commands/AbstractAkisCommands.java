/*
 * Base of the per-version card command sets. It holds the transmitter, the card version with its
 * chip maker, and the secure messaging switch, and it routes command APDUs through sendCommand.
 * While secure messaging is on, sendCommand wraps each command and unwraps each answer, and it
 * turns any status word other than 90 00 into an AkisException. Subclasses supply the abstract
 * commands and the key agreement and wrapping steps; activateSecureMsging runs the two key steps
 * in order and only then turns wrapping on. Most other concrete methods are defaults that throw
 * UnsupportedVersionException until a subclass overrides them, while getSerial, getLifeCycle and
 * changePhaseToAdmin are built on abstract commands.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands;

import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.AkisException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.UnsupportedVersionException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ARR;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ActivationType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.AkisKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Algorithm;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.DF_EF;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FCI;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileAccessRules;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileLevel;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileTypes;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.GetDataModes;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.LifeCycle;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Manufacturer;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.P1P2;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.PIN;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKeyFields;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.SymmetricKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Version;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.ICommandTransmitter;

/**
 * The command set of a card version. CIFFactory gives the one that fits the
 * card; commands that a version lacks throw UnsupportedVersionException.
 */
public abstract class AbstractAkisCommands {
    public static boolean a = false;

    /**
     * Private, so subclasses reach the card only through sendCommand, which applies the secure
     * messaging switch and the status word check.
     */
    private final ICommandTransmitter transmitter;
    protected final Version version;
    /**
     * Always the maker that the version constant carries; the constructor copies it once, so it
     * never disagrees with version.
     */
    protected final Manufacturer manufacturer;
    /**
     * Starts as an empty FCI rather than null, so it can be read before any select command has
     * stored one.
     */
    protected FCI lastFCI = new FCI();
    /**
     * A 24-byte buffer; this class neither reads nor writes it, so its contents depend entirely on
     * subclass key steps.
     */
    protected byte[] secureMessagingKey_ABA = new byte[24];
    /**
     * Read by sendCommand on every call. Only activateSecureMsging sets it to true, after both key
     * steps return, and deactivateSecureMsging clears it.
     */
    protected boolean isSecureMessagingActive = false;
    /**
     * Index into the GET DATA memory answer at which getLifeCycle reads the life cycle byte; it
     * stays 0 unless a subclass assigns it.
     */
    protected int phaseBytePosition;
    /**
     * Left null by this class; any use of it depends on a subclass assigning it first.
     */
    protected FileTypes fileTypes;
    /**
     * Left null by this class, like fileTypes.
     */
    protected FileAccessRules fileAccessRules;
    /**
     * The holder object exists from construction, but each of its P1P2 fields is null until a
     * subclass assigns it.
     */
    protected PSOParam pso_param = new PSOParam();
    /**
     * Same as pso_param: the object exists, but its P1P2 entries are null until set.
     */
    protected PutDataParam putDataParam = new PutDataParam();

    /** P1 and P2 of each PERFORM SECURITY OPERATION. */
    protected static class PSOParam {
        /**
         * One P1/P2 pair per operation, each null until assigned; passing an unset one on means
         * passing null.
         */
        public P1P2 cds, vds, ccc, vcc, enc, dec, hash, cer;
    }

    /** P1 and P2 of each PUT DATA. */
    protected static class PutDataParam {
        /**
         * One P1/P2 pair per PUT DATA item, each null until assigned; putData takes one of these
         * as its first argument.
         */
        public P1P2 flag1, flag2, flag3, configuration1, configuration2, bacErrorInfo, cardTag,
                AtsPrivateSpaceInfo, userInfo, cardLabel, setBaudRate, company, applicationUnit,
                cardSerialNumber, currentDate, atrOptionalBytes;
    }

    /**
     * The version must not be null, because getManufacturer is called on it here; a null version
     * fails with NullPointerException during construction.
     */
    protected AbstractAkisCommands(ICommandTransmitter transmitter, Version version) {
        this.transmitter = transmitter;
        this.version = version;
        this.manufacturer = version.getManufacturer();
    }

    /**
     * Sends a command APDU, wrapped and its answer unwrapped while secure
     * messaging is active.
     *
     * @return the card's answer
     * @throws AkisException when the status word is not 90 00
     */
    protected ResponseAPDU sendCommand(byte[] apdu) throws AkisException, CardException {
        // While secure messaging is on, the subclass wraps the raw bytes; otherwise they go out as
        // given. Either way, CommandAPDU parses them, and it rejects bytes that do not form a
        // valid APDU with IllegalArgumentException.
        byte[] command = isSecureMessagingActive ? createEncryptedCommand(apdu) : apdu;
        ResponseAPDU response = transmitter.transmit(new CommandAPDU(command));
        if (isSecureMessagingActive) {
            // The answer is unwrapped before the status check, so the status word tested below is
            // the one inside the unwrapped answer.
            response = new ResponseAPDU(createDecryptedCommand(response.getBytes()));
        }
        // Any status word other than 9000 throws, including warnings. For example, an answer
        // ending 69 82 gives getSW() 0x6982, so the exception carries code 0x6982 and the message
        // "SW 6982".
        if (response.getSW() != 0x9000) {
            throw new AkisException(response.getSW());
        }
        return response;
    }

    /**
     * Agrees on the secure messaging key with the card and wraps every
     * following command.
     */
    public void activateSecureMsging() throws AkisException, CardException, UnsupportedVersionException {
        // The key-generating key must be settled before the session key is derived. Both steps run
        // while the flag is still false, so their own commands go out unwrapped. If either step
        // throws, the flag stays false and later commands remain plain.
        decideSecureMessageKeyGeneratingKey();
        generateSecureMessagingKey();
        isSecureMessagingActive = true;
    }

    public abstract void createBinaryEFbySFI(byte[] fid, byte SFI, FileTypes.FileType fty, FileAccessRules.FileAccessRule far) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void createDFbyFID(byte[] fid, FileTypes.FileType fty, FileAccessRules.FileAccessRule far) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void createDFbyName(byte[] fid, byte[] name, FileTypes.FileType fty, FileAccessRules.FileAccessRule far) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void deleteCurrent() throws AkisException, CardException, UnsupportedVersionException;

    public abstract void deleteByFIDUnderMF(byte[] fid, FileLevel ft) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void deleteByFIDUnderDF(byte[] fid, FileLevel ft) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void deleteDFByName(byte[] name) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void deleteByFIDPathFromMF(byte[] fid, FileLevel ft) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void deleteByFIDPathFromDF(byte[] fid, FileLevel ft) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void deleteByNamePathFromMF(byte[] name, FileLevel ft) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void deleteByNamePathFromDF(byte[] name, FileLevel ft) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void deleteParentDF() throws AkisException, CardException, UnsupportedVersionException;

    /**
     * ReadCard calls this first, right after CIFFactory returns, and reads the FID from the FCI it
     * returns.
     */
    public abstract FCI selectMF() throws AkisException, CardException;

    public abstract FCI selectFileUnderMF(byte[] fid) throws AkisException, CardException;

    public abstract FCI selectChildDF(byte[] fid) throws AkisException, CardException;

    public abstract FCI selectEFUnderDF(byte[] fid) throws AkisException, CardException;

    public abstract FCI selectParentDF() throws AkisException, CardException;

    public abstract FCI selectDFByName(byte[] name) throws AkisException, CardException;

    public abstract FCI selectFromMFByPath(byte[] path) throws AkisException, CardException;

    public abstract FCI selectFromDFByPath(byte[] path) throws AkisException, CardException;

    public abstract byte[] readFileBySelectingUnderActiveDF(byte[] fid) throws AkisException, CardException;

    /**
     * Only this one-argument form is abstract. The overloads with an offset, an SFI or a FID are
     * defaults that throw UnsupportedVersionException.
     */
    public abstract void updateBinaryFile(byte[] toWrite) throws AkisException, CardException, UnsupportedVersionException;

    public abstract AkisKey[] getKeyInfos() throws AkisException, CardException, UnsupportedVersionException;

    public abstract int getMaxKeyID() throws AkisException, CardException, UnsupportedVersionException;

    public abstract byte[] getPublicExponent(byte keyID) throws AkisException, CardException, UnsupportedVersionException;

    public abstract byte[] getModulus(byte keyID) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void writePublicKey(RSAKeyFields rsa, int keyNo) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void writePrivateKey(RSAKeyFields rsa, int keyNo) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void writeBACKey(byte[] keyData, byte proceedKeyBlock1, byte KeyNum) throws AkisException, CardException, UnsupportedVersionException;

    /**
     * Takes only a key number; deleteKey(int, byte) is a separate default that throws
     * UnsupportedVersionException.
     */
    public abstract void deleteKey(int keyNo) throws AkisException, CardException, UnsupportedVersionException;

    /**
     * Takes one of the pairs held in putDataParam as its P1/P2.
     */
    public abstract void putData(P1P2 p, byte[] data) throws CardException;

    /**
     * getLifeCycle calls this with GetDataModes.memory and indexes into the bytes it returns.
     */
    public abstract byte[] getData(byte tag) throws AkisException, CardException;

    /**
     * getSerial forwards to this, so each version picks its own way to read the serial without
     * changing the public method.
     */
    protected abstract byte[] getSerialGetData() throws AkisException, CardException;

    /**
     * getSerialForActivation forwards to this in the same way.
     */
    protected abstract byte[] getSerialGetDataForActivation() throws AkisException, CardException;

    public abstract int getEmptyMemory() throws AkisException, CardException;

    /**
     * Separate from activate(byte[], ActivationType), which is a default that throws; the two
     * overloads are told apart by the second parameter.
     */
    public abstract void activate(byte[] initKey) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void verifyInit(byte[] toSend) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void verifyPerso(byte[] toSend) throws AkisException, CardException, UnsupportedVersionException;

    protected abstract byte[] exchangeChallenge(byte[] toSend) throws AkisException, CardException;

    public abstract byte[] getChallenge(int len) throws AkisException, CardException, UnsupportedVersionException;

    /**
     * changePhaseToAdmin calls this form with atMF set to true.
     */
    public abstract void verify(byte[] pin, boolean atMF) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void verify(byte pinNo, byte[] pin, boolean atMF) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void unlockDFPIN(byte[] fid, byte[] PUK, byte[] yeniPIN) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void unlockMFPIN(byte[] PUK, byte[] yeniPIN) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void changeDFPIN(byte[] fid, byte[] eskiPIN, byte[] yeniPIN) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void changeDFPUK(byte[] fid, byte[] eskiPUK, byte[] yeniPUK) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void changeMFPIN(byte[] eskiPIN, byte[] yeniPIN) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void changeMFPUK(byte[] eskiPUK, byte[] yeniPUK) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void mse(byte keyNo) throws AkisException, CardException, UnsupportedVersionException;

    public abstract byte[] pso(P1P2 p1P2, byte[] data) throws AkisException, CardException, UnsupportedVersionException;

    public abstract byte[] sign(byte[] data, byte keyBlock) throws AkisException, CardException, UnsupportedVersionException;

    /**
     * First of the two key steps that activateSecureMsging runs; it runs while commands still go
     * out unwrapped.
     */
    protected abstract void decideSecureMessageKeyGeneratingKey() throws AkisException, CardException, UnsupportedVersionException;

    /**
     * Second key step, run only after decideSecureMessageKeyGeneratingKey returns normally.
     */
    protected abstract void generateSecureMessagingKey() throws AkisException, CardException, UnsupportedVersionException;

    /**
     * The three-string form; activateSecureMsging(String, String, String) does not call it in this
     * class.
     */
    protected abstract void generateSecureMessagingKey(String documentNumber, String dateOfBirth, String expireDate) throws AkisException, CardException, UnsupportedVersionException;

    /**
     * sendCommand calls this on every command while secure messaging is active, and it receives
     * the complete raw APDU bytes.
     */
    protected abstract byte[] createEncryptedCommand(byte[] command) throws AkisException;

    /**
     * sendCommand calls this on the complete answer bytes, status word included, and builds a new
     * ResponseAPDU from the result.
     */
    protected abstract byte[] createDecryptedCommand(byte[] encryptedResp) throws AkisException;

    /**
     * Like the other defaults below that only throw, this means the version lacks the command; a
     * subclass overrides it where its card supports it.
     */
    public void createBinaryEFbyFID(byte[] FID, FileTypes.FileType fileType, FileAccessRules.FileAccessRule fileAccessRule) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public void closeEF() throws CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * Does not touch the secure messaging flag or call the three-string key step; it only throws,
     * so secure messaging stays off.
     */
    public void activateSecureMsging(String docNumber, String bDay, String eDate) throws CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public void createFile(FCI fci) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * The four readBinaryFile overloads differ by offset, SFI or FID; each is independent, and
     * none falls back to another.
     */
    public byte[] readBinaryFile(int len) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public byte[] readBinaryFile(int offset, int len) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public byte[] readBinaryFile(int offset, int len, byte SFI) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public byte[] readBinaryFile(int offset, int len, byte[] FID) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * Both readRecordFile forms throw here, as do the update and append record forms below.
     */
    public byte[] readRecordFile(byte recordNo) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public byte[] readRecordFile(byte recordNo, byte SFI) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * The abstract updateBinaryFile(byte[]) above is separate; overriding it does not make these
     * offset forms work.
     */
    public void updateBinaryFile(byte[] data, int offset) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public void updateBinaryFile(byte[] data, int offset, byte SFI) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public void updateBinaryFile(byte[] data, int offset, byte[] FID) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public void updateRecordFile(byte recordNo, byte[] record) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public void updateRecordFile(byte recordNo, byte[] record, byte SFI) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public void appendRecordFile(byte[] record) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public void appendRecordFile(byte[] record, byte SFI) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * Each eraseBinaryFile overload is independent and throws unless a subclass overrides that
     * exact signature.
     */
    public void eraseBinaryFile() throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public void eraseBinaryFile(int offset) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public void eraseBinaryFile(int offset, int len) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public void eraseBinaryFile(int offset, int len, byte SFI) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public void eraseBinaryFile(int offset, int len, byte[] FID) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * Throws rather than returning an empty list, so callers cannot tell an empty card from an
     * unsupported command by the result.
     */
    public List<DF_EF> dir() throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * A different overload from the abstract deleteKey(int); it adds a key type and a key ID.
     */
    public void deleteKey(int keyType, byte keyID) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * The RSAKey forms of key writing throw here; the abstract RSAKeyFields forms with a key
     * number are separate methods.
     */
    public void writePublicKey(RSAKey pubKey) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public void writePrivateKey(RSAKey priKey) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public void writeSymmetricKey(SymmetricKey symKey) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public void writePIN(PIN pin) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public RSAKey readPublicKey(byte keyID) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public RSAKey readPrivateKey(byte keyID) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public SymmetricKey readSymmetricKey(byte keyID) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public PIN readPIN(byte keyID) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public void deactivateObject(int type, byte objectRef) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public boolean queryObject(int type, byte objectRef) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * Throws before sending anything, whatever the modulus length, exponent or access rules given.
     */
    public RSAKey genKeyPair(int modulusLength, byte[] pubExp, ARR arr, byte keyID) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public void activate(byte[] AID, ActivationType type) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * Forwards to the per-version getSerialGetData and passes on its result and its exceptions
     * unchanged.
     */
    public byte[] getSerial() throws AkisException, CardException {
        return getSerialGetData();
    }

    /**
     * Forwards to getSerialGetDataForActivation in the same way.
     */
    public byte[] getSerialForActivation() throws AkisException, CardException {
        return getSerialGetDataForActivation();
    }

    protected byte[] getSerialByKartTest() throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public LifeCycle getLifeCycle() throws AkisException, CardException {
        // Reads the byte at phaseBytePosition from the memory answer. For example, 0x05 gives
        // OPERATION and 0x03 gives ACTIVATION. An answer shorter than phaseBytePosition + 1 throws
        // ArrayIndexOutOfBoundsException.
        LifeCycle lifeCycle = LifeCycle.getLifeCycle(getData(GetDataModes.memory)[phaseBytePosition]);
        // Any byte other than 0x03 or 0x05 maps to null and ends here in a RuntimeException with
        // no message.
        if (lifeCycle == null) {
            throw new RuntimeException();
        }
        return lifeCycle;
    }

    public byte[] getFID(byte[] AID) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public void format(byte[] encrypted_ba, boolean isPersonalisationPerformed) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public void format(byte[] encryptedBa) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public void format(byte[] encrypted_ba, byte keyNo) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public void changePhaseToAdmin(byte[] adminPIN) throws AkisException, CardException, UnsupportedVersionException {
        // Sends no command of its own; the whole phase change is the subclass's verify at the MF,
        // and any status error from that verify propagates.
        verify(adminPIN, true);
    }

    /**
     * Unlike changePhaseToAdmin, this has no default built on verify; it only throws.
     */
    public void changePhaseToOperation() throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public void terminateCardUsage() throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * Throws without touching isSecureMessagingActive; to turn wrapping off, use
     * deactivateSecureMsging.
     */
    public void logout() throws CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * Selects the PIN by number; the abstract changeDFPIN(byte[], byte[], byte[]) selects it by
     * FID instead.
     */
    public void changeDFPIN(byte pinNo, byte[] oldPIN, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public void changeMFPIN(byte pinNo, byte[] oldPIN, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * The numbered unlock forms throw here; the abstract FID-based and MF-based forms are separate
     * methods.
     */
    public void unlockDFPIN(byte pukNo, byte[] PUK, byte pinNo, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public void unlockMFPIN(byte pukNo, byte[] PUK, byte pinNo, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * All the internalAuthenticate and externalAuthenticate overloads throw here; each must be
     * overridden on its own.
     */
    public byte[] internalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte[] keyRef, byte keyId, byte[] challenge) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public byte[] internalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte keyId, byte[] challenge) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public void externalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte[] keyRef, byte keyId, byte[] externalAuthenticate) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public void externalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte[] cvCertificationAuthorityRef, byte[] externalAuthenticate) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public byte[] externalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte keyId, byte[] externalAuthenticate) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public void mseSet(byte p1, byte p2, byte[] data) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * A different overload from the abstract sign(byte[], byte); this one takes algorithms and a
     * key ID.
     */
    public byte[] sign(Algorithm signAlg, Algorithm hashAlg, byte keyId, byte[] dataToBeEncoded) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public byte[] decrypt(Algorithm decAlg, Algorithm hashAlg, byte keyRef, byte[] dataToBeDecoded) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public void verifyCertificate(Algorithm signAlg, Algorithm hashAlg, byte[] cvCertificate) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public void verifyCertificate(Algorithm signAlg, Algorithm hashAlg, byte[] keyref, byte[] cvCertificate) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * Declares no card exceptions, only UnsupportedVersionException.
     */
    public long[] getMechanisms() throws UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public void activateSecureMsgingDeviceAuth(byte[] KICC, byte[] RICC, byte[] KIFD, byte[] RIFD) throws CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    public void deactivateSecureMsging() throws CardException, UnsupportedVersionException {
        // Clears only the flag. The key buffer and any state on the card are left as they are, and
        // the next sendCommand goes out unwrapped. UnsupportedVersionException is declared but
        // never thrown here.
        isSecureMessagingActive = false;
    }
}
