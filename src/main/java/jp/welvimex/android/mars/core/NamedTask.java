/*
 * A Runnable that holds a database and a source string, both final, and passes them to
 * BookshelfDatabase.applyContentSource when run.
 */
package jp.welvimex.android.mars.core;

public final class NamedTask implements Runnable {
    public final BookshelfDatabase database;
    public final String source;

    public NamedTask(BookshelfDatabase BookshelfDatabase, String source) {
        this.database = BookshelfDatabase;
        this.source = source;
    }

    @Override
    public final void run() {
        BookshelfDatabase.applyContentSource(database, this.source);
    }
}
