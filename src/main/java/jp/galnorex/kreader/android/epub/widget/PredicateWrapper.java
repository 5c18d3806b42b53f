package jp.galnorex.kreader.android.epub.widget;

import app.sync.BookEntry;

import java.util.function.Predicate;

/**
 * Adapts LibraryLoader2.testStale to a raw Predicate; test throws ClassCastException for
 * anything that is not a BookEntry.
 */
public final class PredicateWrapper implements Predicate {
    public final EntryCache.LibraryLoader2 owner;

    public PredicateWrapper(EntryCache.LibraryLoader2 owner) {
        this.owner = owner;
    }

    @Override
    public final boolean test(Object entry) {
        return EntryCache.LibraryLoader2.testStale(owner, (BookEntry) entry);
    }
}
