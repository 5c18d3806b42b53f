/*
 * Predicate keeping a book entry only when the download manager reports it finished, looked up by
 * its product id and type.
 */
package app.dialog;

import app.sync.BookEntry;

import jp.galnorex.kreader.android.epub.support.BookDownloadManager;

import java.util.function.Predicate;

public final class FinishedItemFilter implements Predicate {
    @Override
    public final boolean test(Object obj) {
        BookEntry entry = (BookEntry) obj;
        return BookDownloadManager.isFinished(entry.getProductId(), entry.getProductType());
    }
}
