/*
 * Runnable that calls BookshelfAddButton.openAddMenu with the stored context each time it runs, so
 * opening the add menu can be deferred through any Runnable-based scheduler.
 */
package app.dialog;

import android.content.Context;

import jp.galnorex.kreader.android.epub.widget.BookshelfAddButton;

/**
 * BookshelfAddButton.openAddMenu を実行する Runnable
 *
 * @see jp.galnorex.kreader.android.epub.widget.BookshelfAddButton#openAddMenu
 */
public final class BookshelfAddStopTask implements Runnable {

    /**
     * Kept for the task's lifetime and passed unchanged to openAddMenu on every run.
     */
    public final Context context;

    public BookshelfAddStopTask(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        BookshelfAddButton.openAddMenu(context);
    }
}
