/*
 * Wraps a fixed target string as a BookEntry predicate, so entries can be filtered by passing each
 * one with the target to BookDownloadManager.matchesBookId.
 */
package jp.galnorex.kreader.android.epub.support;

import java.util.function.Predicate;

import app.sync.BookEntry;

public final class NameMatchPredicate implements Predicate<BookEntry> {
    public final String target;

    public NameMatchPredicate(final String aTarget) {
        this.target = aTarget;
    }

    @Override
    public final boolean test(final BookEntry entry) {
        // Matching by item ID is left entirely to BookDownloadManager.matchesBookId.
        return BookDownloadManager.matchesBookId(target, entry);
    }
}
