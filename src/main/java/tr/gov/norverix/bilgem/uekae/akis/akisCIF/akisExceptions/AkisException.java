package tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions;

import javax.smartcardio.CardException;

/**
 * A card answered with a status word other than 90 00.
 */
public class AkisException extends CardException {
    public static int a = 0;

    public long mAkisErrorCode;

    public AkisException(int errorCode) {
        super(String.format("SW %04X", errorCode));
        mAkisErrorCode = errorCode;
    }

    public long getErrorCode() {
        return mAkisErrorCode;
    }
}
