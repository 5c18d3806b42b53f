/*
 * Keeps a capped list of search history rows in the search_history table. Each row holds a
 * keyword, condition and options text, a pin status, an optional shortcut name and a millisecond
 * timestamp in _create_at. upsertHistory decides whether a new search may be stored: it refreshes
 * the timestamp of a matching row, or frees room by evicting the oldest unpinned row once 30 rows
 * exist, while addHistory does the actual insert. Several updates rewrite _create_at, which drives
 * both eviction order and list order. Reads go through queryAll or a status filter, and readEntry
 * turns each row into a MyBookListData.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.galnorex.kreader.android.epub.books.mybook.MyBookListData;
import jp.galnorex.kreader.android.epub.widget.ShortcutAdapter;

public class SearchHistoryDao {
    /**
     * Database handle supplied by the caller; this class never opens or closes it.
     */
    private final SQLiteDatabase db;

    public SearchHistoryDao(final SQLiteDatabase db) {
        this.db = db;
    }

    public void deleteById(final int id) {
        db.delete("search_history", "_id = ? ", new String[]{String.valueOf(id)});
    }

    /**
     * Stamps the row with the current time in milliseconds. _status and _shortcut_name are not set
     * here, so they take whatever the table gives them.
     */
    public void addHistory(final String keyword, final String conditionJson, final String optionsJson) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put("_key_word", keyword);
        contentValues.put("_condition", conditionJson);
        contentValues.put("_options", optionsJson);
        contentValues.put("_create_at", System.currentTimeMillis());
        db.insert("search_history", null, contentValues);
    }

    /**
     * Returns true only when no row has the same keyword and options and a slot is free; it
     * inserts nothing itself. Example: with 30 rows, none matching, two of them in the NONE pin
     * mode, the older of those two is deleted and true is returned. With 30 rows and none in NONE
     * mode, nothing changes and false is returned. A null keyword or options goes through
     * String.valueOf and is matched as the text "null".
     */
    public boolean upsertHistory(final String keyword, final String optionsJson) {
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("search_history");
        final Cursor searchHistoryCursor = qb.query(db, null,
                "_key_word = ? AND _options = ? ",
                new String[]{String.valueOf(keyword), String.valueOf(optionsJson)},
                null, null, null);
        final int searchCount = searchHistoryCursor.getCount();
        searchHistoryCursor.close();
        if (searchCount < 1) {
            // Counts every row, pinned ones included, so shortcuts also take slots under the
            // 30-row cap.
            final Cursor countCursor       = qb.query(db, null, null, null, null, null, null);
            final int    totalHistoryCount = countCursor.getCount();
            countCursor.close();
            if (!(totalHistoryCount < 30)) {
                // Drop the oldest non-shortcut entry once the limit is reached
                final Cursor deleteCursor=qb.query(db, null,
                        "_status = ?",
                        new String[]{
                                String.valueOf(ShortcutAdapter.PinMode.NONE.getValue())
                        },
                        null, null, "_create_at");
                // The rows are sorted ascending by _create_at, so the first row is the one with
                // the oldest timestamp.
                final int deleteCount = deleteCursor.getCount();
                if (!(deleteCount <= 0)) {
                    deleteCursor.moveToFirst();

                    db.delete("search_history", "_id = ? ", new String[]{
                            String.valueOf(deleteCursor.getInt(deleteCursor.getColumnIndex("_id")))
                    });
                    deleteCursor.close();
                } else {
                    deleteCursor.close();
                    return false;
                }
            }
        } else {
            // A match only gets a fresh timestamp, which moves it to the top of its status group
            // in queryAll. Returning false tells the caller that no new row is needed.
            final ContentValues createAtValues = new ContentValues();
            createAtValues.put("_create_at", System.currentTimeMillis());
            db.update("search_history",
                    createAtValues,
                    "_key_word = ? AND _options = ? ",
                    new String[]{String.valueOf(keyword), String.valueOf(optionsJson)});
            return false;
        }
        return true;
    }

    /**
     * True once 3 or more rows carry the SHORTCUT pin mode; for example, 2 gives false and 3 gives
     * true.
     */
    public boolean hasEnoughShortcuts() {
        final SQLiteQueryBuilder      qbShort        = new SQLiteQueryBuilder();
        qbShort.setTables("search_history");
        final Cursor shortcutsCursor = qbShort.query(db, null,
                "_status = ?",
                new String[]{
                        String.valueOf(ShortcutAdapter.PinMode.SHORTCUT.getValue())
                },
                null, null, null);
        final int shortcutCount = shortcutsCursor.getCount();
        shortcutsCursor.close();
        return !(shortcutCount < 3);
    }

    /**
     * Rows with a higher _status come first, newest first within each status. The caller owns the
     * returned cursor and must close it; getAll does this with try-with-resources.
     */
    public Cursor queryAll() {
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("search_history");
        return qb.query(db, null,
                null,
                null,
                null, null, "_status DESC, _create_at DESC");
    }

    /**
     * Reads the row at the cursor's current position without moving it, so the caller drives the
     * iteration. Gson parses _condition as a map from String to Integer and _options as a list of
     * String. The row id goes to setPosition and _status to setTotal.
     */
    private void readEntry(final List <MyBookListData> list, final Cursor cursor) {
        final MyBookListData myBookListData = new MyBookListData();
        final int pos = cursor.getInt(cursor.getColumnIndex("_id"));
        final String keyWord=cursor.getString(cursor.getColumnIndex("_key_word"));
        final String condition=cursor.getString(cursor.getColumnIndex("_condition"));
        final String mOptions=cursor.getString(cursor.getColumnIndex("_options"));
        final String label=cursor.getString(cursor.getColumnIndex("_shortcut_name"));
        final int status=cursor.getInt(cursor.getColumnIndex("_status"));
        final long createAt=cursor.getLong(cursor.getColumnIndex("_create_at"));

        final com.google.gson.Gson   gson                = new com.google.gson.Gson();
        final Map <String, Integer> attributes = gson.fromJson(condition,
                com.google.gson.reflect.TypeToken.getParameterized(Map.class, String.class, Integer.class).getType());

        final   List<String>mItems     = gson.fromJson(mOptions,
                com.google.gson.reflect.TypeToken.getParameterized(List.class, String.class).getType());

        myBookListData.setPosition(pos);
        myBookListData.setTotal(status);
        myBookListData.setTimestamp(createAt);

        myBookListData.setTitle(keyWord);
        myBookListData.setAttributes(attributes);
        myBookListData.setItems(mItems);
        myBookListData.setLabel(label);

        list.add(myBookListData);
    }

    public List <MyBookListData> getShortcuts() {
        final SQLiteQueryBuilder                             qb        = new SQLiteQueryBuilder();
        qb.setTables("search_history");
        final List <MyBookListData> resultList = new ArrayList <>();

        // Shortcuts come back oldest first by _create_at, the reverse of the newest-first order
        // that queryAll uses.
        try (final Cursor cursor = qb.query(db, null,
                "_status = ?",
                new String[]{
                        String.valueOf(ShortcutAdapter.PinMode.SHORTCUT.getValue())
                },
                null, null, "_create_at")) {
            while (cursor.moveToNext()) {
                readEntry(resultList, cursor);
            }
        }
        return resultList;
    }

    public List <MyBookListData> getAll() {
        final List <MyBookListData> resultList = new ArrayList <>();

        try (final Cursor cursor = queryAll()) {
            while (cursor.moveToNext()) {
                readEntry(resultList, cursor);
            }
        }
        return resultList;
    }

    /**
     * Writing the timestamp along with the name and status moves the row within the queryAll order
     * and makes it younger for eviction in upsertHistory.
     */
    public void updateShortcut(final int id,
                               final String shortcutName,
                               final int status) {
        final ContentValues cv = new ContentValues();
        cv.put("_shortcut_name", shortcutName);
        cv.put("_status", status);
        cv.put("_create_at", System.currentTimeMillis());
        db.update("search_history", cv, "_id = ? ", new String[]{String.valueOf(id)});
    }

    public void refreshCreateTime(final int id)
    {
        final ContentValues cv = new ContentValues();
        cv.put("_create_at", System.currentTimeMillis());
        db.update("search_history", cv, "_id = ? ", new String[]{String.valueOf(id)});
    }
    /**
     * Unlike updateShortcut and updateStatus, this leaves _create_at alone, so the row keeps its
     * place in every ordering.
     */
    public void renameShortcut(final int id, String mName) {
        final ContentValues cv = new ContentValues();
        cv.put("_shortcut_name", mName);
        db.update("search_history", cv, "_id = ? ", new String[]{String.valueOf(id)});
    }

    /**
     * Setting the status to the NONE pin mode makes the row a candidate for eviction in
     * upsertHistory again, and the new timestamp makes it the last such candidate.
     */
    public void updateStatus(final int id, final int mMode) {
        final ContentValues cv = new ContentValues();
        cv.put("_status", mMode);
        cv.put("_create_at", System.currentTimeMillis());
        db.update("search_history", cv, "_id = ? ", new String[]{String.valueOf(id)});
    }
}
