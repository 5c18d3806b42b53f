/*
 * Tests a BookEntry against the stored key through BookDownloadManager.hasSameId; a non-BookEntry
 * argument throws ClassCastException.
 */
package jp.galnorex.kreader.android.epub.support;

import java.util.function.Predicate;

import app.sync.BookEntry;

public final class KeyPredicate2 implements Predicate {
    public final String key;

    public KeyPredicate2(String key) {
        this.key = key;
    }

    @Override
    public final boolean test(Object o) {
        return BookDownloadManager.hasSameId(this.key, (BookEntry) o);
    }
}
