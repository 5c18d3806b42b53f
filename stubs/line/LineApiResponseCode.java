/*
 * Stand-in for the LINE SDK's response codes of a login.
 */
package line;

public enum LineApiResponseCode {
    SUCCESS,
    CANCEL,
    AUTHENTICATION_AGENT_ERROR
}
