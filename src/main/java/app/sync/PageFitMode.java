package app.sync;

import android.content.Context;

import app.bookshelf.ui.BookInfoSource;
import app.db.BookshelfStore2;

/**
 * The check that BookDownloadTask makes after the book list is synced, before it downloads: the
 * book must still be on the shelf.
 */
final class PageFitMode {

    private PageFitMode() {
    }

    /**
     * True when there is no book, or the synced store no longer holds it, so that nothing is
     * downloaded for it.
     */
    static boolean checkPageFit(Context context, BookInfoSource book, BookshelfStore2 store) {
        return book == null || store.findBook(book.getVersion()) == null;
    }
}
