/*
 * Stand-in for the Facebook SDK's exception for a login that was not authorised.
 */
package social.core;

public class FacebookAuthorizationException extends FacebookException {
    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
