/*
 * Wraps a stored exception and a result callback in a Runnable, so the error can be reported to
 * the callback at a later point.
 */
package app.reader.glue;

import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.BookshelfAddController;

/**
 * Defers BookshelfAddController.invokeErrorCallbackFor until run, using the exception captured at
 * construction.
 */
public final class ErrorRunnable implements Runnable {
    public final BookshelfAddController.ResultCallback callback;
    public final Exception error;

    public ErrorRunnable(BookshelfAddController.ResultCallback callback, Exception error) {
        this.callback = callback;
        this.error = error;
    }

    @Override
    public final void run() {
        // The exception reaches the callback exactly as it was captured, without wrapping.
        BookshelfAddController.invokeErrorCallbackFor(callback, error);
    }
}
