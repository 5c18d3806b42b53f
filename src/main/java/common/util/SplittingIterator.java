package common.util;

final class SplittingIterator extends AbstractSplittingIterator {
    final CharMatcher separatorMatcher;

    SplittingIterator(SplitStrategy splitStrategy, Splitter splitter, CharSequence charSequence, CharMatcher charMatcher) {
        super(splitter, charSequence);
        this.separatorMatcher = charMatcher;
    }

    @Override
    final int separatorStart(int i) {
        CharSequence charSequence = this.toSplit;
        int length = charSequence.length();
        Preconditions.checkPositionIndex(i, length, "index");
        while (i < length) {
            if (this.separatorMatcher.matches(charSequence.charAt(i))) {
                return i;
            }
            i++;
        }
        return -1;
    }

    @Override
    final int separatorEnd(int i) {
        // Every separator is exactly one character wide.
        return i + 1;
    }
}
