/*
 * Bundles the controller, context, book id, title, item list and result callback, so that
 * loadBookMapAndInsertFor can run later as a Runnable.
 */
package app.reader.glue;

import android.content.Context;

import java.util.List;

import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.BookshelfAddController;

/**
 * Captures every argument of BookshelfAddController.loadBookMapAndInsertFor so the call can run later.
 * The values stay as they were at construction.
 */
public final class ReadingStateRunnable implements Runnable {
    public final BookshelfAddController controller;
    public final Context context;
    public final long bookId;
    public final String title;
    public final List items;
    public final BookshelfAddController.ResultCallback callback;

    public ReadingStateRunnable(BookshelfAddController controller, Context context, long bookId, String title,
            List items, BookshelfAddController.ResultCallback callback) {
        this.controller = controller;
        this.context = context;
        this.bookId = bookId;
        this.title = title;
        // Only the list reference is stored, so items added to or removed from it before run are
        // seen by the deferred call.
        this.items = items;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Running the object again repeats the whole call with the same captured values.
        BookshelfAddController.loadBookMapAndInsertFor(controller, context, bookId, title, items, callback);
    }
}
