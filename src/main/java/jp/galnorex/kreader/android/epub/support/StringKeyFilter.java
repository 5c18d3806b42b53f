package jp.galnorex.kreader.android.epub.support;

import java.util.function.Predicate;

/**
 * Same shape as StringKeyPredicate, but it matches through BookDownloadManager.hasSameId.
 * Non-BookEntry input throws ClassCastException.
 */
public final class StringKeyFilter implements Predicate {
    public final String key;

    public StringKeyFilter(String key) {
       super();
       this.key = key;
    }

    public final boolean test(Object o) {
       return BookDownloadManager.hasSameId(this.key, (app.sync.BookEntry) o);
    }
}
