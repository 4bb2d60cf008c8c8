/*
 * Declares a JUnit 4 test class whose fields hold file identifiers, a PIN, byte buffers and two
 * sets of command, PC/SC transmitter and card terminal objects. The methods marked @Test are the
 * ones the JUnit runner calls, and the unmarked public methods are helpers that only a caller in
 * this class would reach. Every constructor and method body throws java.lang.Error at once, so no
 * card command is sent and none of the fields is ever assigned here.
 */
package test;

import javax.smartcardio.CardTerminal;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.UnsupportedVersionException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.AbstractAkisCommands;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FCI;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.CommandTransmitterPCSC;

import org.junit.Test;

public class TestAkis20Commands {
    /**
     * The instance fields from here through data_575 belong to one test instance, and each new
     * instance for the next test starts them at their defaults: null arrays and a zero byte.
     */
    byte[] testFileID;
    byte[] testAID;
    /**
     * A single byte rather than an array, so helpers such as createEFwithSFI take it as a plain
     * byte argument.
     */
    byte testSFI;
    byte[] testPIN;
    byte[] data_10;
    byte[] data_575;
    /**
     * The static fields from here down are shared by all instances, so anything placed in them
     * would outlive a single test. Nothing in this class assigns them, so they remain null.
     */
    static AbstractAkisCommands command;
    static CommandTransmitterPCSC pcsc;
    static CardTerminal ct;
    /**
     * A second set of the same three types, kept apart from the first so that both can be held at
     * once without overwriting each other.
     */
    static AbstractAkisCommands commandGEM;
    static CommandTransmitterPCSC pcscGEM;
    static CardTerminal ctGEM;

    public TestAkis20Commands() {
        throw new Error("Unresolved compilation problems: \n\tThe import org.junit cannot be resolved\n\tThe import org.junit cannot be resolved\n\tThe import org.junit cannot be resolved\n\tThe import org.junit cannot be resolved\n\tThe import org.junit cannot be resolved\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n\tTest cannot be resolved to a type\n");
    }

    /**
     * JUnit 4 calls this method only because of the annotation, and it requires a test method to
     * be public, return void and take no arguments. This one meets those rules, as do the other
     * annotated methods.
     */
    @Test
    public void testCreateFile_DedicatedFile() {
        throw new Error("Unresolved compilation problems: \n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n");
    }

    @Test
    public void testCreateFile_Binary() {
        throw new Error("Unresolved compilation problems: \n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n");
    }

    @Test
    public void testCreateFile_RecordType() {
        throw new Error("Unresolved compilation problems: \n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n");
    }

    /**
     * Not annotated, so JUnit never calls it directly. It takes the identifier bytes as an
     * argument and does not read testFileID, so a caller can pass any identifier.
     */
    public void createDF(byte[] file) {
        throw new Error("Unresolved compilation problem: \n\tThe method fail(String) is undefined for the type TestAkis20Commands\n");
    }

    public void createEF(byte[] file) {
        throw new Error("Unresolved compilation problem: \n\tThe method fail(String) is undefined for the type TestAkis20Commands\n");
    }

    /**
     * Takes the identifier as a single byte, matching the type of testSFI, unlike the byte array
     * parameters of the neighbouring helpers.
     */
    public void createEFwithSFI(byte sfi) {
        throw new Error("Unresolved compilation problem: \n\tThe method fail(String) is undefined for the type TestAkis20Commands\n");
    }

    public void createRecord(byte[] file) {
        throw new Error("Unresolved compilation problem: \n\tThe method fail(String) is undefined for the type TestAkis20Commands\n");
    }

    @Test
    public void testDeleteCurrent() {
        throw new Error("Unresolved compilation problems: \n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n");
    }

    @Test
    public void testDeleteByFIDUnderDF_MF() {
        throw new Error("Unresolved compilation problems: \n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n");
    }

    @Test
    public void testDeleteDFByName() {
        throw new Error("Unresolved compilation problems: \n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n");
    }

    @Test
    public void testDeleteParentDF() {
        throw new Error("Unresolved compilation problems: \n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n");
    }

    @Test
    public void testDeleteByFIDPathFromMF() {
        throw new Error("Unresolved compilation problems: \n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n");
    }

    @Test
    public void testDeleteByFIDPathFromDF() {
        throw new Error("Unresolved compilation problems: \n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n");
    }

    @Test
    public void testDeleteByNamePathFromMF() {
        throw new Error("Unresolved compilation problems: \n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n");
    }

    @Test
    public void testDeleteByNamePathFromDF() {
        throw new Error("Unresolved compilation problems: \n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n");
    }

    /**
     * This no-argument overload is the one JUnit runs. The overload below takes an FCI and has no
     * annotation, so the runner skips it.
     */
    @Test
    public void testFCI() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    /**
     * Overloads the annotated testFCI by parameter type. Java resolves the call at compile time
     * from the argument list, so a call with an FCI reaches this method and never the no-argument
     * test.
     */
    public void testFCI(FCI returnFCI) {
        throw new Error("Unresolved compilation problem: \n");
    }

    @Test
    public void testSelectMF() {
        throw new Error("Unresolved compilation problems: \n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n");
    }

    @Test
    public void testselectFileUnderMF() {
        throw new Error("Unresolved compilation problems: \n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n");
    }

    @Test
    public void testselectChildDF() {
        throw new Error("Unresolved compilation problems: \n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n");
    }

    @Test
    public void testselectEFUnderDF() {
        throw new Error("Unresolved compilation problems: \n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n");
    }

    @Test
    public void testselectParentDF() {
        throw new Error("Unresolved compilation problems: \n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n");
    }

    @Test
    public void testselectDFByName() {
        throw new Error("Unresolved compilation problems: \n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n");
    }

    @Test
    public void testselectFromMFByPath() {
        throw new Error("Unresolved compilation problems: \n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n");
    }

    @Test
    public void testselectFromDFByPath() {
        throw new Error("Unresolved compilation problems: \n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n");
    }

    @Test
    public void testUpdateBinary() {
        throw new Error("Unresolved compilation problems: \n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n");
    }

    /**
     * Starts with a capital letter and has no annotation, so JUnit does not run it. It is a
     * separate method from testUpdateBinary and is chosen by its byte array parameter.
     */
    public void UpdateBinary(byte[] fileID) {
        throw new Error("Unresolved compilation problem: \n\tThe method fail(String) is undefined for the type TestAkis20Commands\n");
    }

    @Test
    public void testReadEraseBinary() {
        throw new Error("Unresolved compilation problems: \n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n");
    }

    @Test
    public void testUpdateRecord() {
        throw new Error("Unresolved compilation problems: \n\tTest cannot be resolved to a type\n\tThe method fail(String) is undefined for the type TestAkis20Commands\n");
    }

    @Test
    public void testReadFileBySelectingUnderActiveDF() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    public void testReadBinaryFileWithFID_SFI() {
        throw new Error("Unresolved compilation problem: \n\tThe method fail(String) is undefined for the type TestAkis20Commands\n");
    }

    public void testReadRecordFile() {
        throw new Error("Unresolved compilation problem: \n\tThe method fail(String) is undefined for the type TestAkis20Commands\n");
    }

    @Test
    public void testGenerateKey() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    @Test
    public void testWritePublicKey() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    @Test
    public void testWritePrivateKey() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    @Test
    public void testWriteSymmKey() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    @Test
    public void testWritePIN() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    @Test
    public void testWriteAppPIN() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    @Test
    public void testVerifyCertificate() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    @Test
    public void testInternalExternalAuthenticate() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    @Test
    public void testExternalAuthenticate() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    @Test
    public void testInternalAuthenticateCDS() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    @Test
    public void testInternalExternalAuthenticateCDS() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    /**
     * Not annotated and takes no arguments, so it runs only when something in this class calls it.
     */
    public void setHeaderList() {
        throw new Error("Unresolved compilation problem: \n\tThe method fail(String) is undefined for the type TestAkis20Commands\n");
    }

    @Test
    public void testGetChallenge() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    @Test
    public void testPutData() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    @Test
    public void testGetData() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    @Test
    public void testGetSerial() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    @Test
    public void testGetEmptyMemory() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    @Test
    public void testGetVersion() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    @Test
    public void testVerify() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    @Test
    public void testMse() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    @Test
    public void testPso() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    /**
     * Declares the checked UnsupportedVersionException so a body may let it propagate. JUnit 4
     * records any exception or Error that leaves a test method as a failure unless the annotation
     * names it as expected, and this annotation names none.
     */
    @Test
    public void testSign() throws UnsupportedVersionException {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    /**
     * Uses the same throws clause as testSign, so the same JUnit failure rule applies to an
     * UnsupportedVersionException thrown here.
     */
    @Test
    public void testDecrypt() throws UnsupportedVersionException {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    /**
     * Uses the same throws clause as testSign, and the same JUnit failure rule applies.
     */
    @Test
    public void testPKCS15Decrypt() throws UnsupportedVersionException {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    /**
     * Not annotated. It takes one identifier byte and six byte arrays, and every call throws
     * before any argument is read, so null or empty arrays make no difference to the outcome.
     */
    public void writePrivateKey(byte keyID, byte[] p, byte[] q, byte[] dp, byte[] dq, byte[] qinv, byte[] n) {
        throw new Error("Unresolved compilation problem: \n");
    }

    @Test
    public void testFormat() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    @Test
    public void testChangeDFPIN() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    @Test
    public void testChangeDFPUK() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    @Test
    public void testUnlockDFPIN() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    @Test
    public void testChangeMFPIN() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    @Test
    public void testChangeMFPUK() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    @Test
    public void testActivate() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    @Test
    public void testVerifyInit() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    @Test
    public void testVerifyPerso() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    @Test
    public void testGetLifeCycle() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    @Test
    public void testSecureMsg() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    @Test
    public void testUpdateDefaultConatiner() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    @Test
    public void testReadPKCS15Keys() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    @Test
    public void testClearPKCS15() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    @Test
    public void testFCIData() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    /**
     * Annotated test. The two unannotated methods that follow share its subject name and take a
     * byte array, and neither runs unless something in this class calls it.
     */
    @Test
    public void testSSC() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }

    /**
     * Takes the array by reference, so a body that changed elements would change the caller's
     * array rather than a copy.
     */
    public void incrementSSC(byte[] SSC) {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Has the same parameter list as incrementSSC but a different name, so both can exist side by
     * side, and callers choose between them by name alone.
     */
    public void incrementSSC1(byte[] SSC) {
        throw new Error("Unresolved compilation problem: \n");
    }

    @Test
    public void padUnPad() {
        throw new Error("Unresolved compilation problem: \n\tTest cannot be resolved to a type\n");
    }
}
