package app.exceptions;

/**
 * The download was cancelled before its file was complete.
 */
public class FileStorageException extends AssetException {
    public FileStorageException() {
    }
}
