/*
 * Checked exception whose getMessage always returns one fixed static message.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions;

public class UnrecognizedCardException extends Exception {
    private static final String message = "";

    @Override
    public String getMessage() {
        return message;
    }
}
