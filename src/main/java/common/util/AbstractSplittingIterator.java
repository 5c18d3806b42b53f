package common.util;

/**
 * Walks toSplit from one separator to the next; subclasses find the separators. Each piece is
 * trimmed with the splitter's trimmer, and empty pieces are skipped when the splitter omits them.
 */
abstract class AbstractSplittingIterator extends AbstractLazyIterator {
    final CharSequence toSplit;
    private final CharMatcher trimmer;
    private final boolean omitEmpty;
    // Start of the next piece, -1 once the last piece is taken.
    private int offset = 0;

    AbstractSplittingIterator(Splitter splitter, CharSequence toSplit) {
        this.trimmer = Splitter.getTrimmer(splitter);
        this.omitEmpty = Splitter.isOmitEmpty(splitter);
        this.toSplit = toSplit;
    }

    /** Returns where the first separator at or after start begins, or -1 if there is none. */
    abstract int separatorStart(int start);

    /** Returns the index just past the separator that begins at separatorPosition. */
    abstract int separatorEnd(int separatorPosition);

    @Override
    protected final Object computeNext() {
        while (this.offset != -1) {
            int start = this.offset;
            int end;
            int separatorPosition = separatorStart(this.offset);
            if (separatorPosition == -1) {
                end = this.toSplit.length();
                this.offset = -1;
            } else {
                end = separatorPosition;
                this.offset = separatorEnd(separatorPosition);
            }
            while (start < end && this.trimmer.matches(this.toSplit.charAt(start))) {
                start++;
            }
            while (end > start && this.trimmer.matches(this.toSplit.charAt(end - 1))) {
                end--;
            }
            if (this.omitEmpty && start == end) {
                continue;
            }
            return this.toSplit.subSequence(start, end).toString();
        }
        return endOfData();
    }
}
