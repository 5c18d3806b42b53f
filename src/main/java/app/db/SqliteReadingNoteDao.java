/*
 * Implements ShelfModeStore on top of the ksubscriptionReadingNotes table, with one row per
 * ReadingRecord. saveItem inserts a record's reading figures and page text, and listEntries reads
 * up to 100 rows back, letting ReadingRecord build itself from each cursor row. setMode deletes
 * the row whose _id equals the given number.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.books.api.ReadingRecord;

import java.util.ArrayList;
import java.util.List;

public class SqliteReadingNoteDao implements ShelfModeStore {
    private SQLiteDatabase db;

    public SqliteReadingNoteDao(SQLiteDatabase db) {
        this.db = db;
    }

    @Override
    public void setMode(int mode) {
        // The int is bound as a string against _id, e.g. 5 deletes the row with _id 5; no match
        // deletes nothing.
        db.delete("ksubscriptionReadingNotes", "_id = ?", new String[]{Integer.toString(mode)});
    }

    @Override
    public List<ReadingRecord> listEntries() {
        // LIMIT 100 has no ORDER BY, so when more rows exist SQLite decides which 100 come back.
        Cursor cursor = db.rawQuery( "SELECT *" + " FROM ksubscriptionReadingNotes" + " LIMIT " + 100, null);
        List<ReadingRecord> notes = new ArrayList<>();
        try {
            boolean wasLast;
            while (true) {
                // moveToNext returns false after the last row, ending the loop; an empty table
                // yields an empty list, not null.
                wasLast = cursor.moveToNext();
                if (!wasLast) {
                    break;
                }
                // ReadingRecord reads its fields from the cursor's current row, so the cursor must
                // stay on that row until construction finishes.
                ReadingRecord note = new ReadingRecord(cursor);
                notes.add(note);
            }
        } finally {
            cursor.close();
        }
        return notes;
    }

    @Override
    public void saveItem(ReadingRecord reading) {
        ContentValues values = new ContentValues();
        // All thirteen values go in as one insert; without setTransactionSuccessful the row is
        // discarded.
        db.beginTransaction();
        try {
            values.put("_uuid", reading.getUuid());
            values.put("_read_secondes", reading.getReadSeconds());
            values.put("_read_rate", reading.getReadRate());
            values.put("_read_start_rate", reading.getStartRate());
            values.put("_read_end_rate", reading.getEndRate());
            values.put("_read_start_page", reading.getStartPage());
            values.put("_read_end_page", reading.getEndPage());
            values.put("_read_amount_page", reading.getAmountPage());
            values.put("_read_min_rate", reading.getMinRate());
            values.put("_read_max_rate", reading.getMaxRate());
            values.put("_read_start_time", reading.getStartTime());
            values.put("_read_end_time", reading.getEndTime());
            // The page list is stored as text from getPagesText, alongside the numeric columns
            // above.
            values.put("_read_pages", reading.getPagesText());

            db.insert("ksubscriptionReadingNotes", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
