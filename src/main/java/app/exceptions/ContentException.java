package app.exceptions;

/**
 * A downloaded file failed its check (length or digest).
 */
public class ContentException extends AssetException {
    public ContentException(String message) {
        super(message);
    }
}
