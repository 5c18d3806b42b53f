/*
 * Checked exceptions for API calls, split into cancellation, timeout and server error. Only
 * ServerError carries data: two integers, of which ShelfCallback reads code to show it in an error
 * dialog.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

public abstract class ApiException extends Exception {
    public static final class Cancelled extends ApiException {
        public Cancelled() {}
    }

    public static final class ServerError extends ApiException {
        final int code;
        final int detail;

        public ServerError(int code, int detail) {
            this.code = code;
            this.detail = detail;
        }
    }

    public static final class Timeout extends ApiException {
        public Timeout() {}
    }
}
