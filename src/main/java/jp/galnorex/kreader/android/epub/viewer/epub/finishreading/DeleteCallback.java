/*
 * Adapts a bookshelf result callback to ShelfCallback: the shelf callback, book list, info map and
 * shelf list are fixed at construction, and each result is handed over with them to
 * ShelfCallback.forwardShelfResult.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import java.util.List;
import java.util.Map;

public final class DeleteCallback implements BookshelfAddController.ResultCallback {
    public final ShelfCallback shelfCallback;
    public final List books;
    public final Map info;
    public final List shelves;

    public DeleteCallback(ShelfCallback shelfCallback, List books, Map info, List shelves) {
        this.shelfCallback = shelfCallback;
        this.books = books;
        this.info = info;
        this.shelves = shelves;
    }

    @Override
    public final void onResult(BookshelfAddController.ShelfResult result) {
        ShelfCallback.forwardShelfResult(this.shelfCallback, this.books, this.info, this.shelves, result);
    }
}
