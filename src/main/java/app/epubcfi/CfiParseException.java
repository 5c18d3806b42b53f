/*
 * Checked exception for unparseable CFI text, optionally wrapping a cause.
 */
package app.epubcfi;

public class CfiParseException extends Exception {
    public CfiParseException() {

    }

    public CfiParseException(Throwable cause) {
        super(cause);
    }
}
