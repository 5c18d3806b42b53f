/*
 * Holds the separator matcher that split iterators test each char against.
 */
package common.util;

final class SplitStrategy {
    final CharMatcher matcher;

    SplitStrategy(CharMatcher matcher) {
        this.matcher = matcher;
    }
}
