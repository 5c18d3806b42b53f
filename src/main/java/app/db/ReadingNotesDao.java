/*
 * Records reading sessions in the readingNotes table and reads them back as ReadingRecord objects
 * through the ShelfModeStore interface. saveItem unpacks a record's getters into insertNote, which
 * writes one row inside a transaction. listEntries builds a ReadingRecord from each cursor row,
 * and setMode removes a single row by its _id.
 */
package app.db;

import app.books.api.ReadingRecord;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class ReadingNotesDao implements ShelfModeStore {

    private SQLiteDatabase database;

    public ReadingNotesDao(SQLiteDatabase database) {
        this.database = database;
    }

    @Override
    public void setMode(int shelf1) {
        // Deletes the row whose _id equals the number, so 7 deletes _id '7'. A missing id changes
        // nothing.
        database.delete( "readingNotes", "_id = ?",  new String[] { Integer.toString(shelf1)} );
    }

    @Override
    public List<ReadingRecord> listEntries() {
        // LIMIT 100 with no ORDER BY, so which rows are returned when more than 100 exist is up to
        // SQLite.
        Cursor cursor = database.rawQuery("SELECT * FROM readingNotes LIMIT 100", null);
        List<ReadingRecord> records = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                // The constructor reads the cursor's current row, so it must run before the next
                // moveToNext or close.
                ReadingRecord reading = new ReadingRecord(cursor);
                records.add(reading);
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    @Override
    public void saveItem(ReadingRecord reading) {
        // Arguments are passed positionally, in the order of insertNote's parameters: uuid,
        // seconds, read, start and end rates, then start, end and amount pages.
        insertNote(
                reading.getUuid(),
                reading.getReadSeconds(),
                reading.getReadRate(),
                reading.getStartRate(),
                reading.getEndRate(),
                reading.getStartPage(),
                reading.getEndPage(),
                reading.getAmountPage()
        );
    }

    public void insertNote(String uuid, long readSeconds, Double readRate, Double startRate, Double endRate, long startPage, long endPage, long amountPage) {
        ContentValues values = new ContentValues();

        // endTransaction in finally commits only if setTransactionSuccessful was reached; an
        // exception thrown before that rolls the insert back.
        database.beginTransaction();
        try {
            values.put("_uuid", uuid);
            values.put("_read_secondes", readSeconds);
            // The rate parameters are Double objects, so a null rate is stored as SQL NULL.
            values.put("_read_rate", readRate);
            values.put("_read_start_rate", startRate);
            values.put("_read_end_rate", endRate);
            values.put("_read_start_page", startPage);
            values.put("_read_end_page", endPage);
            values.put("_read_amount_page", amountPage);

            database.insert("readingNotes", null, values);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
