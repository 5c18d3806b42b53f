/*
 * Stand-in for the Facebook SDK's exception.
 */
package social.core;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
