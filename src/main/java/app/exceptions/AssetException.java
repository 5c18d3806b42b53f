package app.exceptions;

/**
 * Root of the errors a download of a book's files can end in; callers catch it last.
 */
public class AssetException extends Exception {
    public AssetException() {
    }

    public AssetException(String message) {
        super(message);
    }

    public AssetException(Throwable cause) {
        super(cause);
    }
}
