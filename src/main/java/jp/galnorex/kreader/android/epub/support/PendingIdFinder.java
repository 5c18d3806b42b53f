/*
 * A predicate that matches a ProductInfo against a fixed target id through
 * BookDownloadManager.matchesBookId; other element types throw ClassCastException.
 */
package jp.galnorex.kreader.android.epub.support;

import java.util.function.Predicate;

import app.sync.ProductInfo;

public final class PendingIdFinder implements Predicate {

    public final String target;

    public PendingIdFinder(String target) {
        this.target = target;
    }

    @Override
    public final boolean test(Object o) {
        return BookDownloadManager.matchesBookId(this.target, (ProductInfo) o);
    }
}
