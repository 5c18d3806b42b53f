/*
 * Immutable splitter that cuts text at every char the separator matcher accepts. Each
 * configuration method returns a new instance. split returns a lazy iterable, while splitToList
 * drains a fresh SplittingIterator into an unmodifiable list. The static helpers give other code
 * in this package access to private state and to the iterator factory.
 */
package common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class Splitter {

    private final SplitStrategy strategy;
    private final boolean omitEmpty;
    private final CharMatcher trimmer;

    private Splitter(SplitStrategy splitStrategy, boolean omitEmpty, CharMatcher trimmer, int i) {
        this.strategy = splitStrategy;
        this.omitEmpty = omitEmpty;
        this.trimmer = trimmer;
    }

    static CharMatcher getTrimmer(Splitter splitter) {
        return splitter.trimmer;
    }

    public static Splitter on(CharMatcher separator) {
        // Defaults keep empty pieces and set the trimmer to the none matcher, which matches no
        // char.
        return new Splitter(new SplitStrategy(separator), false, NoneMatcher.NONE, Integer.MAX_VALUE);
    }

    static Iterator splitIteratorOf(Splitter splitter, CharSequence charSequence) {
        return splitter.splitIterator(charSequence);
    }

    static boolean isOmitEmpty(Splitter splitter) {
        return splitter.omitEmpty;
    }

    private final Iterator splitIterator(CharSequence charSequence) {
        SplitStrategy strategy = this.strategy;
        return new SplittingIterator(strategy, this, charSequence, strategy.matcher);
    }

    public final Splitter omitEmptyStrings() {
        // Keeps the separator and the trimmer, and only turns on removal of empty pieces.
        return new Splitter(this.strategy, true, this.trimmer, Integer.MAX_VALUE);
    }

    public final Iterable split(CharSequence charSequence) {
        return new SplitIterable(this, charSequence);
    }

    public final List splitToList(CharSequence charSequence) {
        // Null input throws NullPointerException before any iteration starts.
        Objects.requireNonNull(charSequence);
        Iterator splitIterator = splitIterator(charSequence);
        ArrayList arrayList = new ArrayList();
        while (splitIterator.hasNext()) {
            // Each piece is cast to String, so the iterator must yield strings.
            arrayList.add((String) splitIterator.next());
        }
        return Collections.unmodifiableList(arrayList);
    }

}
