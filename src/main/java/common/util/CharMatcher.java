/*
 * Single-character predicate. is(c) builds a matcher that accepts only that exact char.
 */
package common.util;

public abstract class CharMatcher {
    protected CharMatcher() {
    }

    public abstract boolean matches(char c);

    public static CharMatcher is(char c) {
        return new SingleCharMatcher(c);
    }
}
