/*
 * Predicate that hands each book entry, along with the two lists held from construction, to the
 * entry cache's static addIfContained and returns that call's result.
 */
package app.dialog;

import app.sync.BookEntry;

import java.util.List;
import java.util.function.Predicate;

public final class ListExclusionFilter implements Predicate {
    public final List sourceList;
    public final List filterList;

    public ListExclusionFilter(List sourceList, List filterList) {
        this.sourceList = sourceList;
        this.filterList = filterList;
    }

    @Override
    public final boolean test(Object obj) {
        return jp.galnorex.kreader.android.epub.widget.EntryCache.addIfContained(sourceList, filterList, (BookEntry) obj);
    }
}
