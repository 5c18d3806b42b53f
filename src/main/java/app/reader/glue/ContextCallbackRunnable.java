/*
 * Packages a call to the controller's launchMakeShelfFor as a Runnable, so it can be handed to
 * anything that accepts one and carried out later.
 */
package app.reader.glue;

import android.content.Context;

import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.BookshelfAddController;

/**
 * Defers BookshelfAddController.launchMakeShelfFor until run, with the controller, context and callback
 * fixed at construction.
 */
public final class ContextCallbackRunnable implements Runnable {
    public final BookshelfAddController controller;
    public final Context context;
    public final BookshelfAddController.ResultCallback callback;

    public ContextCallbackRunnable(BookshelfAddController controller, Context context, BookshelfAddController.ResultCallback callback) {
        this.controller = controller;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Each run makes a fresh call with the same three stored values, so running the object
        // twice makes the call twice.
        BookshelfAddController.launchMakeShelfFor(controller, context, callback);
    }
}
