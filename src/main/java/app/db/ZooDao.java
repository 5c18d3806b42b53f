/*
 * Keeps rows of the ZOO table as ReadingState objects, mapping _zookeeper_uuid to label,
 * _zookeeper_version to position and _cage_version to status. insert first deletes any row with
 * the same uuid, so a uuid written only through insert has at most one row. Rows can be removed
 * all at once, by version or by uuid, and the targeted deletes and insert log a debug line when
 * KReaderLog.enabled is set.
 */
package app.db;

import app.bookshelf.ui.ReadingState;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.galnorex.kreader.android.epub.support.KReaderLog;

public class ZooDao {
    private final SQLiteDatabase db;

    public ZooDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Copies the cursor's current row into the given object; the cursor must already be positioned
     * on a row.
     */
    private void readEntry(ReadingState licenseUnitData, Cursor cursor) {
        licenseUnitData.setLabel(cursor.getString(cursor.getColumnIndex("_zookeeper_uuid")));
        licenseUnitData.setPosition(cursor.getInt(cursor.getColumnIndex("_zookeeper_version")));
        licenseUnitData.setStatus(cursor.getInt(cursor.getColumnIndex("_cage_version")));
    }

    public void deleteAll() {
        // A null where clause removes every row in the table.
        db.delete("ZOO", null, null);
    }

    /**
     * Deletes every row with this version number, which may be several uuids.
     */
    public void deleteByVersion(int licenseUnitVersion) {
        if (KReaderLog.enabled) {
            KReaderLog.debug("ライセンスユニット情報を削除します. licenseUnitVersion = " + licenseUnitVersion);
        }
        db.delete("ZOO", "_zookeeper_version = ?", new String[]{String.valueOf(licenseUnitVersion)});
    }

    public void deleteByUuid(String uuid) {
        if (KReaderLog.enabled) {
            KReaderLog.debug("ライセンスユニット情報を削除します. UUID = " + uuid);
        }
        db.delete("ZOO", "_zookeeper_uuid = ?", new String[]{uuid});
    }

    /**
     * Package-private lookup returning null when moveToFirst finds no row; only the three mapped
     * columns are selected.
     */
    ReadingState findByUuid(String uuid) {
        ReadingState licenseUnitData;
        Cursor cursor = db.rawQuery( " SELECT _zookeeper_uuid , _zookeeper_version , _cage_version" + " from ZOO" + " WHERE _zookeeper_uuid = ?;", new String[]{uuid});
        boolean wasMoved;
        try {
            wasMoved = cursor.moveToFirst();
            if (wasMoved) {
                licenseUnitData = new ReadingState();
                readEntry(licenseUnitData, cursor);
            } else {
                licenseUnitData = null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return licenseUnitData;
    }

    public void insert(ReadingState licenseUnitData) {
        // Removing the old row first keeps one row per uuid, so findByUuid's first-row read gets
        // the latest values.
        deleteByUuid(licenseUnitData.getLabel());
        ContentValues values = new ContentValues();
        values.put("_zookeeper_uuid", licenseUnitData.getLabel());
        values.put("_zookeeper_version", licenseUnitData.getPosition());
        values.put("_cage_version", licenseUnitData.getStatus());
        db.insert("ZOO", null, values);
        if (KReaderLog.enabled) {
            KReaderLog.debug("ライセンスユニット情報を作成します. UUID = " + licenseUnitData.getLabel());
        }
    }
}
