/*
 * Shared matcher that rejects every character. Splitter.on uses it as the default trimmer.
 */
package common.util;

final class NoneMatcher extends NamedMatcher {
    static final CharMatcher NONE = new NoneMatcher();

    private NoneMatcher() {
        super("CharMatcher.none()");
    }

    @Override
    public final boolean matches(char c) {
        return false;
    }
}
