/*
 * Checked exception carrying an ErrorCode, optionally wrapping the underlying cause, so callers
 * can report failures by code.
 */
package app.license;

import jp.galnorex.kreader.android.epub.support.ErrorCode;

public class DrmException extends Exception {
    private final ErrorCode errorCode;

    /**
     * The constructors are package-private, so only code in app.license creates these exceptions.
     */
    DrmException(Throwable cause, ErrorCode errorCode) {
        super(cause);
        this.errorCode = errorCode;
    }

    DrmException(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return this.errorCode;
    }
}
