/*
 * Pairs a result callback with a shelf result, so delivering the result can be queued as a
 * Runnable.
 */
package app.reader.glue;

import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.BookshelfAddController;

/**
 * Defers BookshelfAddController.invokeCallbackFor until run, using the callback and result captured at
 * construction.
 */
public final class SetupRunnable implements Runnable {
    public final BookshelfAddController.ResultCallback callback;
    public final BookshelfAddController.ShelfResult result;

    public SetupRunnable(BookshelfAddController.ResultCallback callback,
            BookshelfAddController.ShelfResult result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final void run() {
        // The result delivered is the one given at construction; it is not read again when run is
        // called.
        BookshelfAddController.invokeCallbackFor(callback, result);
    }
}
