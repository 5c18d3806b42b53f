/*
 * Reads and writes rows of the ksubscription_book_info table as DatedName objects, where the
 * object's name is stored as _uuid and its date as _last_confirm_date. Every method uses the one
 * SQLiteDatabase given to the constructor. Deletes and inserts run inside their own transaction,
 * while update writes directly with rollback-on-conflict. The lookup methods return null rather
 * than an empty result when nothing matches, so callers must check for null.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.subscription.DatedName;

import java.util.ArrayList;
import java.util.List;

public class BookInfoDao {
    private SQLiteDatabase db;

    public BookInfoDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Removes every row with this uuid; if delete throws, setTransactionSuccessful is skipped and
     * endTransaction discards the change.
     */
    public void deleteByUuid(String uuid) {
        db.beginTransaction();
        try {
            db.delete("ksubscription_book_info", "_uuid = ?", new String[]{uuid});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public boolean exists(String uuid) {
        Cursor cursor = db.rawQuery("SELECT    COUNT(1)  FROM    ksubscription_book_info  WHERE    _uuid = ?",
                new String[]{uuid});
        // COUNT(1) always yields exactly one row, so moveToFirst has a row to land on; column 0 is
        // the match count, e.g. two rows with the same uuid give 2 and true.
        cursor.moveToFirst();
        try {
            int columnCount = cursor.getInt(0);
            return columnCount > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads only the first matching row; any further rows with the same uuid are ignored, and no
     * match returns null.
     */
    public DatedName findByUuid(String uuid) {
        Cursor cursor = db.rawQuery( " SELECT * " + " FROM ksubscription_book_info" + " WHERE _uuid = ?", new String[]{uuid});
        try {
            int count = cursor.getCount();
            if (count != 0) {
                cursor.moveToFirst();
                DatedName bookInfo = new DatedName(cursor.getString(cursor.getColumnIndex("_uuid")));
                // The stored date is turned back into the DatedName date through
                // DatabaseHelper.getDate, the read counterpart of toMillis used by insert.
                bookInfo.setDate(DatabaseHelper.getDate(cursor, "_last_confirm_date"));
                return bookInfo;
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Returns null both for a null date and when no row is older than it, never an empty list.
     */
    public List findUuidsConfirmedBefore(Long date) {
        if (date == null) {
            return null;
        }
        List uuids = new ArrayList();
        // The cutoff is bound as its decimal string and compared against the stored
        // _last_confirm_date.
        Cursor cursor = db.rawQuery( " SELECT * " + " FROM ksubscription_book_info" + " WHERE (_last_confirm_date < ?)", new String[]{date.toString()});
        int count;
        try {
            count = cursor.getCount();
            if (count > 0) {
                boolean nextOne;
                do {
                    // The cursor starts before the first row, so the first moveToNext lands on row
                    // 0; the loop ends when moveToNext returns false.
                    nextOne = cursor.moveToNext();
                    if (!nextOne) {
                        break;
                    }
                    String uuid = cursor.getString(cursor.getColumnIndex("_uuid"));
                    uuids.add(uuid);
                } while (nextOne);
                return uuids;
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns null for an empty table instead of a zero-length array.
     */
    public String[] findAllUuids() {
        Cursor cursor = db.rawQuery( "SELECT _uuid FROM ksubscription_book_info", null);
        try {
            int count = cursor.getCount();
            if (count != 0) {
                String[] uuids = new String[cursor.getCount()];

                cursor.moveToFirst();
                do {
                    // getPosition runs from 0 to count-1, so each uuid goes into the slot of its
                    // row, e.g. three rows fill uuids[0], uuids[1] and uuids[2].
                    int position = cursor.getPosition();
                    String uuid = cursor.getString(0);
                    uuids[position] = uuid;
                } while (cursor.moveToNext());

                return uuids;
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    public void insert(DatedName book) {
        ContentValues values = new ContentValues();
        db.beginTransaction();
        try {
            values.put("_uuid", book.getName());
            // The date is stored through DatabaseHelper.toMillis, the same conversion findByUuid
            // reverses with getDate.
            values.put("_last_confirm_date", DatabaseHelper.toMillis(book.getDate()));

            db.insert("ksubscription_book_info", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Overwrites both columns of every row whose _uuid equals the name; getTime() is called
     * directly, so the state must carry a non-null date.
     */
    public void update(DatedName state) {
        ContentValues values = new ContentValues();
        values.put("_uuid", state.getName());
        values.put("_last_confirm_date", state.getDate().getTime());

       // CONFLICT_ROLLBACK makes a constraint violation abort this statement and roll back any
       // transaction in progress.
       db.updateWithOnConflict("ksubscription_book_info", values, "_uuid=?",
                new String[]{state.getName()}, SQLiteDatabase.CONFLICT_ROLLBACK);
    }
}
