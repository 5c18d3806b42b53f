/*
 * Split iterator for single-character separators. separatorStart finds the next index the matcher
 * accepts, and separatorEnd treats each separator as one char wide.
 */
package common.util;

final class SplittingIterator extends AbstractSplittingIterator {
    final CharMatcher separatorMatcher;

    SplittingIterator(SplitStrategy splitStrategy, Splitter splitter, CharSequence toSplit, CharMatcher separatorMatcher) {
        super(splitter, toSplit);
        this.separatorMatcher = separatorMatcher;
    }

    @Override
    final int separatorStart(int start) {
        CharSequence charSequence = this.toSplit;
        int length = charSequence.length();
        // start may equal the length, which finds nothing; a start beyond the length throws.
        Preconditions.checkPositionIndex(start, length, "index");
        while (start < length) {
            if (this.separatorMatcher.matches(charSequence.charAt(start))) {
                return start;
            }
            start++;
        }
        // A result of -1 signals that no further separator exists.
        return -1;
    }

    @Override
    final int separatorEnd(int separatorPosition) {
        return separatorPosition + 1;
    }
}
