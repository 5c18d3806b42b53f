package jp.galnorex.kreader.android.epub.widget;

import app.sync.BookEntry;

import java.util.function.Predicate;

/**
 * Adapts LibraryLoader2.matchesEntry to a raw Predicate; test throws ClassCastException for
 * anything that is not a BookEntry.
 */
public final class PredicateWrapper implements Predicate {
    public final LibraryLoader.LibraryLoader2 owner;

    public PredicateWrapper(LibraryLoader.LibraryLoader2 owner) {
        this.owner = owner;
    }

    @Override
    public final boolean test(Object entry) {
        return LibraryLoader.LibraryLoader2.matchesEntry(owner, (BookEntry) entry);
    }
}
