package jp.galnorex.kreader.android.epub.support;

import java.util.function.Predicate;

/**
 * Matches a BookEntry against key through BookDownloadManager.matchesBookId; any other element
 * type throws ClassCastException.
 */
public final class StringKeyPredicate implements Predicate {
    public final String key;

    public StringKeyPredicate(String key) {
       super();
       this.key = key;
    }

    public final boolean test(Object o) {
       return BookDownloadManager.matchesBookId(this.key, (app.sync.BookEntry) o);
    }
}
