/*
 * Runnable that calls BookshelfAddButton.addBook with the context supplied at construction
 * whenever it is run, so the call can be posted or scheduled for later.
 */
package app.dialog;

import android.content.Context;

import jp.galnorex.kreader.android.epub.widget.BookshelfAddButton;

/**
 * BookshelfAddButton.addBook を実行する Runnable
 *
 * @see jp.galnorex.kreader.android.epub.widget.BookshelfAddButton#addBook
 */
public final class BookshelfAddStartTask implements Runnable {

    /**
     * Kept for the task's whole lifetime, so the object passed in stays referenced until the task
     * is discarded.
     */
    public final Context context;

    public BookshelfAddStartTask(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        BookshelfAddButton.addBook(context);
    }
}
