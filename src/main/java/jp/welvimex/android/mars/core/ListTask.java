/*
 * A Runnable that holds a bookshelf database and a raw page list, fixed at construction, and
 * passes both to BookshelfDatabase.applyPageList each time it runs.
 */
package jp.welvimex.android.mars.core;

import java.util.ArrayList;

public final class ListTask implements Runnable {
    public final BookshelfDatabase database;
    public final ArrayList pages;

    public ListTask(BookshelfDatabase BookshelfDatabase, ArrayList pages) {
        this.database = BookshelfDatabase;
        this.pages = pages;
    }

    @Override
    public final void run() {
        BookshelfDatabase.applyPageList(this.database, this.pages);
    }
}
