/*
 * Treats readers from the default PC/SC TerminalFactory as slots numbered from 1. Opening a
 * session picks the command set through CIFFactory and selects the master file and a named DF.
 * Login, certificate listing and signing all go through that command object, so openSession must
 * come first. Two tables map hex certificate serials to certificate indexes, and serials to the
 * key IDs that produced a verified signature.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.AkisException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.UnsupportedVersionException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.CommandTransmitterPCSC;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Conversions;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.ICommandTransmitter;

public class PKCS11Functions {

    /**
     * Used in order as charset name, DF name, certificate factory type and two suffixes of the
     * signature algorithm name.
     */
    private static final String[] strings = {"", "", "", "", ""};

    public PKCS11Functions() throws CertificateException {
        serialCertID = new Hashtable<String, Integer>();
        serialKeyID = new Hashtable<String, Integer>();
    }

    protected AbstractAkisCommands commands;

    protected ICommandTransmitter card; //kart okuyucu, kart ,cihaz gibi.
    protected Hashtable<String, Integer> serialCertID; // sertifikaların serial number ve id saklanır.
    protected Hashtable<String, Integer> serialKeyID; //Anahtarların serial number ve id saklanır.
    protected TerminalFactory terminalFact = TerminalFactory.getDefault(); // terminalFact içeriği kart okuyuculardır.

    /**
     * Slot numbers are simply 1 through the reader count, so three readers give {1, 2, 3} and no
     * readers give an empty array.
     */
    public long[] getSlotList() throws CardException {

        List<CardTerminal> cardTerms = this.terminalFact.terminals().list(); //Kart okuyucular alınıyor.
        long[] slotList = new long[cardTerms.size()]; //Slot numaralarının bulunduğu dizi oluşturuluyor.

        //for döngüsü ile tüm slotlar listeleniyor.
        for (int i = 0; i < slotList.length; i++) {
            slotList[i] = i + 1;
        }
        return slotList;
    }

    public CardTerminal[] getTerminalList() throws CardException {

        List<CardTerminal> cardTerms = this.terminalFact.terminals().list(); //Kart okuyucular alınıyor.
        return cardTerms.toArray(new CardTerminal[0]);
    }

    public void openSession(long aSlot) throws CardException, AkisException,
            Exception { //Oturum açılıyor
        // The cast applies before the subtraction, so slot 1 picks the first reader; slot 0 or one
        // past the list makes List.get throw IndexOutOfBoundsException.
        this.openSession(new CommandTransmitterPCSC(this.terminalFact.terminals().list().get((int) aSlot - 1), false));
        //aSlot kart okuyucunun 1'den başlayan indeksini alıyor
    }

    public void openSession(ICommandTransmitter cmdTransmitter) throws CardException, AkisException, Exception {
        card = cmdTransmitter;
        // Version detection comes first, then the MF and the named DF are selected, because
        // certificate files are later read under the active DF.
        commands = CIFFactory.getAkisCIFInstance(cmdTransmitter);
        commands.selectMF();
        try {

            commands.selectDFByName((strings[1]).getBytes(strings[0]));

        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

    }

    public void closeSession()
            throws CardException {
        // card is set only by openSession, so calling this first fails on a null reference.
        card.closeCardTerminal();
    }


    public void login(String aPIN) throws CardException, UnsupportedVersionException {
        commands.verify(aPIN.getBytes(), false);
    }

    public List<byte[]> getSignatureCertificates() throws CardException,
            CertificateException { // İmza sertifikalarının getirilmesi

        boolean flag = AbstractAkisCommands.a;
        // The low byte is raised before each read, which is why the array starts at 2F0F.
        byte[] fileID = new byte[]{(byte) 0x2F, (byte) 0x0F};
        // Sertifika dosyaları 2F10'dan başlayarak sırayla okunur.

        List<byte[]> certificates = new ArrayList<byte[]>();
        //certificates içeriiğinde imza sertifikalarının byte[]'ini bulduracak alan oluşturuluyor.
        byte[] derCert;
        // Counts files read successfully, starting at 1; not-found files do not advance it.
        int id = 1;
        int consecErrors = 0;
        while (true) {
            try {
                fileID[1]++;


                derCert = commands.readFileBySelectingUnderActiveDF(fileID);



                consecErrors = 0;
                CertificateFactory cf = CertificateFactory.getInstance(strings[2]);
                X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(derCert));
                //Okunan der yapısındaki imza sertifikalarının X.509 sertifikasına dönüştürülerek imzanın türü burada cert algoritmasının keyUsage'ı ile belirlenecek.

                boolean[] keyUsage = cert.getKeyUsage();
                // Bit 0 of X.509 key usage is digitalSignature; certificates lacking the extension
                // or that bit are skipped but still advance id.
                if (keyUsage != null && keyUsage[0]) {
                    certificates.add(derCert); //Dosyadan okunan sertikila der yapısında iken cert üzerinden kontrolu yapılarak uygıun olanları sertifikalara ekleniyor.
                    //serialCertID a serial number ve id ile saklanacak.
                    serialCertID.put(
                            Conversions.hexBytetoHexString(
                                    cert.getSerialNumber().toByteArray()), id);
                }
                id++;


            } catch (AkisException ex) {
                // ERR_FILE_NOT_FOUND
                if (ex.getErrorCode() == 0x6a82) {
                    // Three not-found errors in a row end the scan, or rethrow when the flag is
                    // true; other card errors and invalid certificates propagate.
                    consecErrors++;
                    if (consecErrors > 2) {
                        if (!flag) {
                            break;
                        }
                        throw ex;
                    }
                    continue;
                }
                throw ex;
            }
        }

        return certificates;
    }


    /**
     * The key ID is recorded under the serial only after the card's signature verifies against the
     * certificate; a mismatch throws AkisException 0x6410.
     */
    private byte[] signAndRecord(byte[] plainText, byte signKeyID, byte[] sigVerifyText, String serialNo, X509Certificate cert, String algorithm)
            throws CardException, Exception {

        byte[] sig = commands.sign(plainText, signKeyID);
        if (!isValidSignature(sig, sigVerifyText, cert, algorithm)) {
            throw new AkisException(0x6410);
        }
        serialKeyID.put(serialNo, (int) signKeyID);
        return sig;
    }

    private boolean isKnownError(CardException ex) {
        if (ex instanceof AkisException) {
            long errCode = ((AkisException) ex).getErrorCode();
            // Only these three status codes count as known; any other code or a plain
            // CardException returns false.
            if (errCode == 0x6410 || errCode == 0x6419 || errCode == 0x6987) {
                return true;
            }
        }
        return false;
    }

    private boolean isValidSignature(byte[] sig, byte[] plainText, X509Certificate signCert, String algorithm) throws Exception {
        // Verification uses the certificate's public key with the given algorithm plus two
        // suffixes from strings.
        Signature signature = Signature.getInstance(algorithm.replaceAll("", "") + strings[3] + strings[4]);
        signature.initVerify(signCert);
        signature.update(plainText);
        return signature.verify(sig);
    }

}
