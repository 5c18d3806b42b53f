/*
 * Persists records of failed sends in one SQLite table and reads them back. A caller builds a
 * SendRecord, and add() copies its nine string fields into underscore-prefixed columns and inserts
 * them inside a transaction. loadAll() returns every row ordered by the _at column, and clearAll()
 * empties the table. Every method works through the single database handle given to the
 * constructor. SendRecord also renders itself as maps or as key=value text, and its summary forms
 * leave out factor and uuid.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.HashMap;
import java.util.Map;

public class FailedSendStore {

    /**
     * Supplied by the caller and used by every method; nothing shown here opens or closes it.
     */
    private SQLiteDatabase database;

    public FailedSendStore(SQLiteDatabase database) {
        this.database = database;
    }

    public void clearAll() {
        // A delete with a null where clause removes every row, and it is committed only if no
        // exception occurs before setTransactionSuccessful.
        try {
            this.database.beginTransaction();
            this.database.delete("sns_data_send_failed_hist", null, null);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    public void add(SendRecord sr) {
        // The column keys here must match the names readRecord looks up, or loaded records get
        // wrong or missing values.
        ContentValues bg_cv = new ContentValues();
        bg_cv.put("_action1", sr.action1);
        bg_cv.put("_action2", sr.action2);
        bg_cv.put("_action3", sr.action3);
        bg_cv.put("_member", sr.member);
        bg_cv.put("_ua", sr.ua);
        bg_cv.put("_factor", sr.factor);
        bg_cv.put("_uuid", sr.uuid);
        bg_cv.put("_device", sr.device);
        bg_cv.put("_at", sr.at);
        this.insertRow("sns_data_send_failed_hist", bg_cv);
    }

    public SendRecord[] loadAll() {
        Cursor c;
        SQLiteQueryBuilder bgQB = new SQLiteQueryBuilder();
        bgQB.setTables("sns_data_send_failed_hist");
        // No selection is given, so every row is returned, sorted by _at ascending.
        c = bgQB.query(this.database, null, null, null, null, null, "_at ASC");
        // The array is sized from the row count before iterating, so an empty table yields a
        // zero-length array. The cursor starts before the first row, so three rows fill slots 0, 1
        // and 2 in sorted order.
        SendRecord result[] = new SendRecord[c.getCount()];
        try {
            while (c.moveToNext()) {
                SendRecord sr = new SendRecord();
                this.readRecord(sr, c);
                result[c.getPosition()] = sr;
            }
        } finally {
            // Closing in finally releases the cursor even if readRecord throws part-way through.
            c.close();
        }
        return result;
    }

    private void readRecord(SendRecord sr, Cursor c) {
        // Each column index is looked up by name on every row, so the result does not depend on
        // column order in the table.
        sr.action1 = c.getString(c.getColumnIndex("_action1"));
        sr.action2 = c.getString(c.getColumnIndex("_action2"));
        sr.action3 = c.getString(c.getColumnIndex("_action3"));
        sr.member = c.getString(c.getColumnIndex("_member"));
        sr.ua = c.getString(c.getColumnIndex("_ua"));
        sr.factor = c.getString(c.getColumnIndex("_factor"));
        sr.uuid = c.getString(c.getColumnIndex("_uuid"));
        sr.device = c.getString(c.getColumnIndex("_device"));
        sr.at = c.getString(c.getColumnIndex("_at"));
    }

    // The transaction is only committed when the row was actually inserted.
    private void insertRow(String tableName, ContentValues values) {
        this.database.beginTransaction();
        long rowId;
        try {
            rowId = this.database.insert(tableName, null, values);
            // SQLiteDatabase.insert returns -1 on error. Throwing skips setTransactionSuccessful,
            // so endTransaction rolls back and the exception propagates to add's caller.
            if ( rowId <= 0 )
                throw new SQLException("failed to insert "+tableName+" row");
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    public static class SendRecord {

        public String action1;
        public String action2;
        public String action3;
        public String member;
        public String ua;
        public String factor;
        public String uuid;
        public String device;
        public String at;

        public Map toFullMap() {
            Map result = new HashMap();
            // Keys drop the column underscore prefix; all nine fields are included.
            result.put("action1", this.action1);
            result.put("action2", this.action2);
            result.put("action3", this.action3);
            result.put("member", this.member);
            result.put("ua", this.ua);
            result.put("factor", this.factor);
            result.put("uuid", this.uuid);
            result.put("device", this.device);
            result.put("at", this.at);
            return result;
        }

        public Map toSummaryMap() {
            // Same keys as toFullMap except that factor and uuid are left out.
            Map result = new HashMap();
            result.put("action1", this.action1);
            result.put("action2", this.action2);
            result.put("action3", this.action3);
            result.put("member", this.member);
            result.put("ua", this.ua);
            result.put("device", this.device);
            result.put("at", this.at);
            return result;
        }

        public String toQueryString() {
            // Joins the same seven fields as toSummaryMap in a fixed order. Values are
            // concatenated as-is, so a null field appears as the text null.
            return "action1="+this.action1+"&"+
                    "action2="+this.action2+"&"+
                    "action3="+this.action3+"&"+
                    "member="+this.member+"&"+
                    "ua="+this.ua+"&"+
                    "device="+this.device+"&"+
                    "at="+this.at;
        }

        @Override
        public String toString() {
            // Uses the same format as toQueryString but adds factor and uuid after ua, covering
            // all nine fields.
            return "action1="+this.action1+"&"+
                    "action2="+this.action2+"&"+
                    "action3="+this.action3+"&"+
                    "member="+this.member+"&"+
                    "ua="+this.ua+"&"+
                    "factor="+this.factor+"&"+
                    "uuid="+this.uuid+"&"+
                    "device="+this.device+"&"+
                    "at="+this.at;
        }

    }

}
