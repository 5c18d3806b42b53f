package app.exceptions;

/**
 * A request ended in a status other than the one expected, or failed on the way (status 0).
 */
public class HttpStatusException extends AssetException {
    private final int statusCode;

    public HttpStatusException(int statusCode) {
        super("status=" + statusCode);
        this.statusCode = statusCode;
    }

    public HttpStatusException(Throwable cause) {
        super(cause);
        this.statusCode = 0;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
