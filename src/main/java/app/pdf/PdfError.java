/*
 * Holds an error message, given directly or copied from the cause's localized message when built
 * from a non-null Throwable.
 */
package app.pdf;

public class PdfError {
    String message;
    Throwable cause;

    public PdfError(Throwable cause) {
        this.cause = cause;
        if (cause != null) {
            this.message = cause.getLocalizedMessage();
        }
    }
    public PdfError(String message) {
        this.message = message;
    }
}
