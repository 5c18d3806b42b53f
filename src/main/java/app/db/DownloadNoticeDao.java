/*
 * Stores BookNotice objects as rows of ksubscription_download_notice_info and reads back all rows
 * sharing a _uuid. The columns map across the fields: _uuid holds the book title, _title the book
 * id, _uri the cover and _hl the URL. insert and findByUuid pair columns and fields the same way.
 * Lookup returns null rather than an empty list when nothing matches.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.subscription.BookNotice;

import java.util.ArrayList;
import java.util.List;

public class DownloadNoticeDao {
    private SQLiteDatabase db;

    public DownloadNoticeDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Removes every notice for this uuid in one transaction; a failing delete commits nothing.
     */
    public void deleteByUuid(String uuid) {
        db.beginTransaction();
        try {
            db.delete("ksubscription_download_notice_info", "_uuid = ?", new String[]{uuid});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns one BookNotice per matching row, or null when there are none.
     */
    public List findByUuid(String uuid) {
        List bookNotices = new ArrayList();
        // try-with-resources closes the cursor even if reading a row throws.
        try (Cursor cursor = db.rawQuery(" SELECT *  FROM ksubscription_download_notice_info" + " WHERE _uuid = ?", new String[]{uuid})) {
            int count = cursor.getCount();
            if (count != 0) {
                BookNotice bookNotice;
                boolean nextOne;
                do {
                    // The cursor starts before the first row; moveToNext returning false after the
                    // last row ends the loop.
                    nextOne = cursor.moveToNext();
                    if (!nextOne) {
                        break;
                    }
                    bookNotice = new BookNotice();
                    bookNotice.setBookTitle(DatabaseHelper.getString(cursor, "_uuid"));
                    bookNotice.setBookId(DatabaseHelper.getString(cursor, "_title"));
                    bookNotice.setBookCover(DatabaseHelper.getString(cursor, "_uri"));
                    bookNotice.setBookUrl(DatabaseHelper.getString(cursor, "_hl"));
                    bookNotices.add(bookNotice);
                } while (nextOne);
            } else {
                bookNotices = null;
            }
        }
        return bookNotices;
    }

    public void insert(BookNotice notice) {
        ContentValues values = new ContentValues();
        // The transaction makes the single insert commit only if db.insert returns without
        // throwing.
        db.beginTransaction();
        try {
            values.put("_uuid", notice.getBookTitle());
            values.put("_title", notice.getBookId());
            values.put("_uri", notice.getBookCover());
            values.put("_hl", notice.getBookUrl());

            db.insert("ksubscription_download_notice_info", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
