/*
 * Package-private base for the built-in matchers; adds nothing to CharMatcher.
 */
package common.util;

abstract class AbstractCharMatcher extends CharMatcher {
}
