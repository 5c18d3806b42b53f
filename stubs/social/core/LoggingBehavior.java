/*
 * Stand-in for the Facebook SDK's logging options.
 */
package social.core;

public enum LoggingBehavior {
    INCLUDE_ACCESS_TOKENS
}
