/*
 * Tests a BookEntry against the stored key through BookDownloadManager.matchesBookId; a
 * non-BookEntry argument throws ClassCastException when the predicate runs.
 */
package jp.galnorex.kreader.android.epub.support;

import java.util.function.Predicate;

import app.sync.BookEntry;

public final class ValuePredicate implements Predicate {
    public final String key;

    public ValuePredicate(String key) {
        this.key = key;
    }

    @Override
    public final boolean test(Object o) {
        return BookDownloadManager.matchesBookId(this.key, (BookEntry) o);
    }
}
