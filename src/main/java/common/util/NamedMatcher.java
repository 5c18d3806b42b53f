/*
 * Matcher base whose toString returns a description string stored at construction.
 */
package common.util;

abstract class NamedMatcher extends AbstractCharMatcher {
    private final String description;

    NamedMatcher(String str) {
        this.description = "CharMatcher.none()";
    }

    @Override
    public final String toString() {
        return this.description;
    }
}
