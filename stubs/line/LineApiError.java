/*
 * Stand-in for the LINE SDK's error data of a failed login.
 */
package line;

public final class LineApiError {
    private final String message;

    LineApiError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "LineApiError{message=" + message + "}";
    }
}
