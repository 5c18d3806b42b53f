package app.reader.glue;

import android.content.Context;

import java.util.List;

import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.BookshelfAddController;

/**
 * Captures the arguments for BookshelfAddController.insertIntoSingleShelfAndDeliverFor so it can run later. The items
 * list reference is fixed, but its contents are not copied.
 */
public final class RefreshItemsRunnable implements Runnable {
    public final BookshelfAddController controller;
    public final Context context;
    public final List items;
    public final long bookId;
    public final BookshelfAddController.ResultCallback callback;

    public RefreshItemsRunnable(BookshelfAddController controller, Context context, List items, long bookId, BookshelfAddController.ResultCallback callback) {
        this.controller = controller;
        this.context = context;
        this.items = items;
        this.bookId = bookId;
        this.callback = callback;
    }

    @Override
    public final void run() {
        BookshelfAddController.insertIntoSingleShelfAndDeliverFor(controller, context, items, bookId, callback);
    }
}
