/*
 * Matcher for exactly one char, whose toString shows that char as a Java unicode escape.
 */
package common.util;

final class SingleCharMatcher extends AbstractCharMatcher {
    private final char matchChar;

    SingleCharMatcher(char matchChar) {
        this.matchChar = matchChar;
    }

    @Override
    public final boolean matches(char c) {
        return c == this.matchChar;
    }

    @Override
    public final String toString() {
        char[] escaped = {'\\', 'u', 0, 0, 0, 0};
        int charValue = this.matchChar;
        for (int i = 0; i < 4; i++) {
            escaped[5 - i] = "0123456789ABCDEF".charAt(charValue & 15);
            charValue = charValue >> 4;
        }
        return "CharMatcher.is('" + String.copyValueOf(escaped) + "')";
    }
}
