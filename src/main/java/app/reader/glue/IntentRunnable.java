/*
 * Holds a controller and an intent, so launching the intent can be deferred inside a Runnable.
 */
package app.reader.glue;

import android.content.Intent;

import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.BookshelfAddController;

/**
 * Defers BookshelfAddController.launchIntentFor until run, using the intent captured at construction.
 */
public final class IntentRunnable implements Runnable {
    public final BookshelfAddController controller;
    public final Intent intent;

    public IntentRunnable(BookshelfAddController controller, Intent intent) {
        this.controller = controller;
        this.intent = intent;
    }

    @Override
    public final void run() {
        // The intent is the same object given to the constructor, so any changes made to it before
        // run are seen here.
        BookshelfAddController.launchIntentFor(controller, intent);
    }
}
