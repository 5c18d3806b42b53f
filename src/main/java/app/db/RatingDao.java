/*
 * Stores one rating per book uuid in the rating table, and separately lists the uuids whose rating
 * failed to send in rating_send_failed_hist. The hasRating and hasFailedRating checks tell a
 * caller whether a uuid is already present, which lets it choose between insertRating and
 * updateRating. listFailedUuids returns the pending failures, and deleteFailed clears one entry
 * once it is dealt with.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class RatingDao {

    private final SQLiteDatabase database;

    public RatingDao(SQLiteDatabase database) {

        this.database = database;
    }

    private String countRatingQuery() {
        return "SELECT COUNT(_uuid) FROM rating WHERE _uuid = ?";
    }

    private String countFailedQuery() {
        return "SELECT COUNT(_uuid) FROM rating_send_failed_hist WHERE _uuid = ?";
    }

    private String selectRatingQuery() {
        return "SELECT _rating FROM rating WHERE _uuid = ?";
    }

    private String selectFailedUuidsQuery() {
        return "SELECT _uuid FROM rating_send_failed_hist";
    }

    /**
     * Returns true only when exactly one row holds this uuid; 0 rows or duplicates (for example a
     * count of 2) give false.
     */
    public boolean hasRating(String uuid) {
        Cursor c = database.rawQuery(countRatingQuery(), new String[]{uuid});
        // A COUNT query yields one row, so moveToLast always lands on it.
        c.moveToLast();
        long count =  c.getLong(0);
        c.close();
        return 1L == count;
    }

    /**
     * Same exact-one rule as hasRating, applied to the failure table.
     */
    public boolean hasFailedRating(String uuid) {
        Cursor cursor = database.rawQuery(countFailedQuery(), new String[]{uuid});
        cursor.moveToLast();
        long count =  cursor.getLong(0);
        cursor.close();
        return 1L == count;
    }

    public List<String> listFailedUuids() {
        // Reads every row with no ORDER BY; an empty table gives an empty list.
        Cursor cursor = database.rawQuery(selectFailedUuidsQuery(), null);
        List<String> uuids = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                uuids.add( cursor.getString(cursor.getColumnIndex("_uuid")));

            }
        } finally {
            cursor.close();
        }
        return uuids;
    }

    public int getRating(String uuid) {
        Cursor cursor = database.rawQuery(selectRatingQuery(), new String[]{uuid});
        // -1 is the result when no row matches. With duplicate rows, the loop keeps the last one
        // read.
        int rating = -1;
        try {
            while (cursor.moveToNext()) {
                rating = cursor.getInt(cursor.getColumnIndex("_rating"));
            }
        } finally {
            cursor.close();
        }
        return rating;
    }

    public void insertRating(String uuid, int rating) {
        ContentValues values = new ContentValues();
        values.put("_uuid", uuid);
        values.put("_rating", rating);
        // Does not check for an existing row. A second insert for the same uuid, if the table
        // schema allows it, makes hasRating return false.
        database.insert("rating", null, values);
    }

    public void updateRating(String uuid, int rating) {
        ContentValues values = new ContentValues();
        values.put("_uuid", uuid);
        values.put("_rating", rating);
        // Changes every row with this uuid; if none exists, nothing is written and no row is
        // inserted.
        database.update("rating", values, "_uuid = ?", new String[]{uuid});
    }

    public void insertFailed(String uuid) {
        ContentValues values = new ContentValues();
        values.put("_uuid", uuid);
        // Does not check for duplicates; hasFailedRating is true only while exactly one row exists
        // per uuid.
        database.insert("rating_send_failed_hist", null, values);
    }


    public void deleteFailed(String uuid) {
        database.delete("rating_send_failed_hist", "_uuid = ?", new String[]{uuid});
    }

}
