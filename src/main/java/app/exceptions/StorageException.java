package app.exceptions;

/**
 * A downloaded file could not be written or moved into place.
 */
public class StorageException extends AssetException {
    public StorageException(String message) {
        super(message);
    }

    public StorageException(Throwable cause) {
        super(cause);
    }
}
