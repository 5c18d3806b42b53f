/*
 * Reads and writes rows of the auto_sync_book SQLite table through a database handle supplied by
 * the caller, keyed by an auto-sync set id and shelf id. findBooks turns the matching rows, in _id
 * order, into BookItem objects. The insert and delete methods pass straight through to
 * SQLiteDatabase. recreateTable drops and rebuilds the table, which discards every row.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import jp.galnorex.kreader.android.epub.support.BookItem;

public class AutoSyncBookDao {
    /**
     * The handle is neither opened nor closed here, so its lifecycle belongs to the caller.
     */
    protected SQLiteDatabase db;

    public AutoSyncBookDao(SQLiteDatabase db) {
        this.db = db;
    }

    public void deleteBook(long setId, long shelfId, String bookId) {
        // A row is removed only when all three keys match. The long ids are bound as strings,
        // which fits the text columns declared in recreateTable.
        db.delete("auto_sync_book", "_auto_sync_set_id = ? AND _auto_sync_shelf_id = ? AND _shelf_id = ? ", new String[] {String.valueOf(setId), String.valueOf(shelfId), bookId});
    }

    public BookItem[] findBooks(long setId, long shelfId) {
        SQLiteQueryBuilder sb = new SQLiteQueryBuilder();
        sb.setTables("auto_sync_book");
        Cursor c = sb.query(db, null, "_auto_sync_set_id = ? AND _auto_sync_shelf_id = ? ", new String[] {String.valueOf(setId), String.valueOf(shelfId)}, null, null, "_id");
        // The array is sized from the row count before iterating, so each cursor position fills
        // exactly one slot. If no rows match, an empty array is returned, not null.
        BookItem[] books = new BookItem[c.getCount()];

        try {
            while (c.moveToNext()) {
                books[c.getPosition()] = new BookItem();
                books[c.getPosition()].setBookId(c.getString(c.getColumnIndex("_book_id")));
                // Only _book_id and _add_book_at are copied into the item; the other columns are
                // not read.
                books[c.getPosition()].setAddBookDate(c.getString(c.getColumnIndex("_add_book_at")));
            }
        } finally {
            // Closing the cursor in finally releases it even if a column lookup throws.
            c.close();
        }

        return books;
    }

    public long insertBook(long setId, long shelfId, String bookId, String folderPath, String bookType, String bookFilePath) {
        ContentValues cv = new ContentValues();
        cv.put("_auto_sync_set_id", setId);
        cv.put("_auto_sync_shelf_id", shelfId);
        cv.put("_shelf_id", bookId);
        cv.put("_book_id", folderPath);
        cv.put("_add_book_at", bookType);
        cv.put("_sending_flag", bookFilePath);

        // SQLiteDatabase.insert returns the new row id, or -1 if the insert failed.
        return db.insert("auto_sync_book", null, cv);
    }

    /**
     * Writes the same columns as insertBook and returns the same row id or -1.
     */
    public long insertBookEntry(long setId, long shelfId, String bookId, String folderPath, String bookType, String bookFilePath) {
        ContentValues cv = new ContentValues();
        cv.put("_auto_sync_set_id", setId);
        cv.put("_auto_sync_shelf_id", shelfId);
        cv.put("_shelf_id", bookId);
        cv.put("_book_id", folderPath);
        cv.put("_add_book_at", bookType);
        cv.put("_sending_flag", bookFilePath);

        return db.insert("auto_sync_book", null, cv);
    }

    public void recreateTable() {
        // The table must already exist, because DROP TABLE without IF EXISTS fails otherwise.
        db.execSQL("DROP TABLE auto_sync_book");
        // _sending_flag is declared not null, so an insert whose last argument is null fails and
        // returns -1.
        db.execSQL("create table auto_sync_book ( _id integer primary key autoincrement, _auto_sync_set_id text not null, _auto_sync_shelf_id text not null, _shelf_id text not null, _book_id text, _add_book_at text, _sending_flag text not null  ); ");
    }
}
