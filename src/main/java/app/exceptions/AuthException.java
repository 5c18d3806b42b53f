package app.exceptions;

/**
 * The server refused the token, or a new one could not be had.
 */
public class AuthException extends AssetException {
    public AuthException(Throwable cause) {
        super(cause);
    }
}
