package common.util;

import java.util.Iterator;

/**
 * The pieces of one char sequence, split anew each time it is iterated.
 */
final class SplitIterable implements Iterable {
    private final Splitter splitter;
    private final CharSequence toSplit;

    SplitIterable(Splitter splitter, CharSequence toSplit) {
        this.splitter = splitter;
        this.toSplit = toSplit;
    }

    @Override
    public Iterator iterator() {
        return Splitter.splitIteratorOf(this.splitter, this.toSplit);
    }
}
