/*
 * Checked exception whose getMessage returns a fixed static message, with a public static boolean
 * flag alongside it.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions;

public class UnsupportedVersionException extends Exception {
    public static boolean flag;
    private static final String message = "";

    @Override
    public String getMessage() {
        return message;
    }
}
