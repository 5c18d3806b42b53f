/*
 * Reads and writes skin rows in the new_skins table, keyed by the text column _new_skin_id. List
 * methods build a SkinInfo or SkinDetail for each row into an array sized from the cursor's row
 * count and indexed by cursor position. Single lookups return null or false, or throw, when no row
 * matches. markDeleted only sets _delete_flg, which listVisible alone filters on, while deleteAll
 * removes rows outright. Each public method closes the cursors it opens.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import jp.galnorex.kreader.android.epub.support.ThemeUtils;
import util001.framework.init.AppStrings;

/**
 * スキンの一覧、詳細などの取得
 */
public class SkinDao {
    /**
     * Caller-supplied handle; this class neither opens nor closes it.
     */
    private final SQLiteDatabase db;

    public SkinDao(SQLiteDatabase db) {
        this.db = db;
    }
    /**
     * スキンタイプ
     */
    public enum SkinType {
        /**
         * 通常
         */
        NORMAL(1),
        /**
         * 特殊
         */
        SPECIAL(2);

        /**
         * The numeric code returned by getValue: NORMAL is 1 and SPECIAL is 2.
         */
        private int value;

        private SkinType(int value) {
            this.value = value;
        }

        /**
         * タイプを数値で取得する
         *
         * @return スキンタイプ
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * スキン一覧
     */
    public static class SkinInfo {
        /**
         * スキンID
         */
        public String  id;
        /**
         * スキン名
         */
        public String  name;
        /**
         * スキン名（カナ）
         */
        public String  nameKana;
        /**
         * スキン説明
         */
        public String  description;
        /**
         * 購入時間
         */
        public Long    buyTime;
        /**
         * 適用時間
         */
        public Long    applyTime;
        /**
         * 種別
         */
        public int    type;
        /**
         * DLフラグ
         */
        public int downloadFlg;
        /**
         * 同梱フラグ 1:同梱
         */
        public int bundleFlg;
    }

    /**
     * スキン詳細
     */
    public static class SkinDetail extends SkinInfo {
    }

    /**
     * スキンの追加情報を読み込む
     *
     * @param skin スキン
     * @throws IllegalArgumentException スキンが存在しない場合
     */
    public void fillSkin(SkinInfo skin) {
        // The try-with-resources closes the cursor even when the missing-row exception is thrown.
        try (Cursor cursor = queryById(skin.id)) {
            if (cursor.getCount() == 0) {
                throw new IllegalArgumentException();
            }
            cursor.moveToFirst();
            readExtra(skin, cursor);
        }
    }

    /**
     * スキン詳細の追加情報を読み込む
     *
     * @param skin スキン詳細
     * @throws IllegalArgumentException スキンが存在しない場合
     */
    public void fillSkinDetail(SkinDetail skin) {
        // With no matching row an IllegalArgumentException is thrown, and the finally block still
        // closes the cursor.
        Cursor cursor = queryById(skin.id);

        try {
            if (cursor.getCount() == 0) {
                throw new IllegalArgumentException();
            }

            cursor.moveToFirst();
            readExtra(skin, cursor);

            final DateFormat formatTime = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

        } finally {
            cursor.close();
        }
    }

    /**
     * 全スキン情報を取得する
     *
     * @return 全スキンの情報
     */
    public SkinInfo[] getAll() {
        // Passing null as the sort order adds no ORDER BY clause, so SQLite decides the row order.
        return getAllSorted(null);
    }

    /**
     * 全スキン情報を取得する
     *
     * @param sortOrder 並び順
     * @return 全スキンの情報
     */
    public SkinInfo[] getAllSorted(String sortOrder) {

        Cursor     cur   = queryAllSorted(sortOrder);
        // The array is sized before iterating and each row lands at its cursor position, so index
        // 0 is the first row returned. Only id and name are filled. The other fields keep their
        // Java defaults: null for the String and Long fields, and 0 for the ints.
        SkinInfo[] skins = new SkinInfo[cur.getCount()];
        try {
            while (cur.moveToNext()) {
                SkinInfo           sk  = new SkinInfo();
                sk.id = cur.getString(cur.getColumnIndex("_new_skin_id"));
                sk.name = cur.getString(cur.getColumnIndex("_name"));
                readExtra(sk, cur);
                skins[cur.getPosition()] = sk;
            }

        } finally {
            cur.close();
        }

        return skins;
    }

    public SkinInfo[] listVisible() {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("new_skins");

        // Lists only rows with _delete_flg 0, so rows hidden by markDeleted drop out here. The
        // most recent purchase comes first, with ties broken by skin id descending.
        Cursor     cur   = qb.query(db, null, "_delete_flg = 0", null,
                null, null, "_buy_time DESC, _new_skin_id DESC");
        SkinInfo[] skins = new SkinInfo[cur.getCount()];

        try {
            while (cur.moveToNext()) {
                SkinInfo sk = new SkinInfo();
                sk.id = cur.getString(cur.getColumnIndex("_new_skin_id"));
                sk.name = cur.getString(cur.getColumnIndex("_name"));
                sk.nameKana = cur.getString(cur.getColumnIndex("_name_kana"));
                sk.description = cur.getString(cur.getColumnIndex("_description_text"));
                // getLong returns a primitive that is boxed into the Long field, so these fields
                // are never null here, unlike in getAllSorted.
                sk.buyTime = cur.getLong(cur.getColumnIndex("_buy_time"));
                sk.applyTime = cur.getLong(cur.getColumnIndex("_apply_time"));
                sk.type = cur.getInt(cur.getColumnIndex("_type"));
                sk.downloadFlg = cur.getInt(cur.getColumnIndex("_download_flg"));
                sk.bundleFlg = cur.getInt(cur.getColumnIndex("_bundle_flg"));

                readExtra(sk, cur);
                skins[cur.getPosition()] = sk;
            }

        } finally {
            cur.close();

        }

        return skins;
    }

    public SkinDetail[] findByType(String type) {
        // The type is bound as text. No _delete_flg filter is applied, so soft-deleted skins are
        // included, most recently applied first.
        String qs = "SELECT * FROM new_skins WHERE _type = ? ORDER BY _apply_time DESC";

        Cursor      cursor = db.rawQuery(qs, new String[]{type});
        SkinDetail[] skins  = new SkinDetail[cursor.getCount()];

        try {
            while (cursor.moveToNext()) {
                SkinDetail sk = new SkinDetail();
                sk.id = cursor.getString(cursor.getColumnIndex("_new_skin_id"));
                sk.name = cursor.getString(cursor.getColumnIndex("_name"));
                sk.nameKana = cursor.getString(cursor.getColumnIndex("_name_kana"));
                sk.description = cursor.getString(cursor.getColumnIndex("_description_text"));
                sk.buyTime = cursor.getLong(cursor.getColumnIndex("_buy_time"));
                sk.applyTime = cursor.getLong(cursor.getColumnIndex("_apply_time"));
                sk.type = cursor.getInt(cursor.getColumnIndex("_type"));
                sk.downloadFlg = cursor.getInt(cursor.getColumnIndex("_download_flg"));
                sk.bundleFlg = cursor.getInt(cursor.getColumnIndex("_bundle_flg"));

                readExtra(sk, cursor);

                final DateFormat formatTime = new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
                skins[cursor.getPosition()] = sk;
            }

        } finally {
            cursor.close();
        }

        return skins;
    }

    public void markDeleted(String skinId) {
        ContentValues cv = new ContentValues();
        cv.put("_delete_flg", 1);

        // The row stays and still shows up in count, exists, findById, getAll and findByType; only
        // listVisible hides it.
        db.update("new_skins", cv, "_new_skin_id = ?", new String[]{skinId});
    }

    /**
     * COUNT(*) always yields one row, so moveToFirst succeeds and an empty table gives 0.
     * Soft-deleted rows are counted too.
     */
    public int count() {
        String rawSql = " SELECT COUNT(*)   from new_skins";

        final Cursor cursor = db.rawQuery(rawSql, null);

        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * 適用日を指定時間に更新する
     *
     * @param skinId    スキンID
     * @param applyTime 設定値
     */
    public void updateApplyTime(String skinId, long applyTime) {
        String rawSql = " UPDATE new_skins SET _apply_time = ?  WHERE _new_skin_id = ? ";

        // Both values are bound as strings. If no row has this id, nothing changes and nothing
        // signals it.
        db.execSQL(rawSql, new String[]{String.valueOf(applyTime), skinId});
    }

    private Cursor queryAllSorted(String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("new_skins");

        // The caller owns the returned cursor and must close it.
        return qb.query(db, null, null, null, null, null, sortOrder);
    }

    /**
     * スキン詳細情報取得
     *
     * @param skinId スキンID
     * @return スキン詳細情報
     */
    private Cursor queryById(String skinId) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("new_skins");
        // The id is written into the WHERE text as a quoted, escaped SQL literal through
        // appendWhereEscapeString rather than as a bound argument. The caller must close the
        // returned cursor.
        qb.appendWhere("_new_skin_id = ");
        qb.appendWhereEscapeString(skinId);
        return qb.query(db, null, null, null, null, null, null);
    }

    public static String resolveSkinCode(final Context context) {
        // Picks the skin code from the current theme: dark mode yields "203", otherwise the
        // AppStrings.WB value.
        return ThemeUtils.isDarkMode(context) ? "203" : AppStrings.WB;
    }

    public void deleteAll() {
        // Clears only new_skins; rows in new_skins_setting stay until SkinSettingDao.deleteAll is
        // called.
        db.delete("new_skins", null, null);
    }

    public boolean exists(final String skinId) {
        try (final Cursor cursor = db.rawQuery(
                "SELECT    _new_skin_id  FROM    new_skins  WHERE    _new_skin_id = ? ",
                new String[]{
                        skinId
                }
        )) {
            // Any matching row counts as existing, whether soft-deleted or not.
            final int countOfCursor = cursor.getCount();
            if (countOfCursor == 0) {
                return false;
            }
            return true;
        }
    }

    public SkinInfo findById(final String skinId) {
        // Returns null when nothing matches, and only the first row if several share the id.
        // Unlike the list methods, readExtra is not called here.
        final Cursor cursor = db.rawQuery("SELECT * FROM new_skins WHERE _new_skin_id = ?", new String[]{skinId});
        try {
            if (cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();

            final SkinInfo sk = new SkinInfo();
            sk.id = cursor.getString(cursor.getColumnIndex("_new_skin_id"));
            sk.name = cursor.getString(cursor.getColumnIndex("_name"));
            sk.nameKana = cursor.getString(cursor.getColumnIndex("_name_kana"));
            sk.description = cursor.getString(cursor.getColumnIndex("_description_text"));
            sk.buyTime = cursor.getLong(cursor.getColumnIndex("_buy_time"));
            sk.applyTime = cursor.getLong(cursor.getColumnIndex("_apply_time"));
            sk.type = cursor.getInt(cursor.getColumnIndex("_type"));
            sk.downloadFlg = cursor.getInt(cursor.getColumnIndex("_download_flg"));
            sk.bundleFlg = cursor.getInt(cursor.getColumnIndex("_bundle_flg"));
            return sk;
        } finally {
            cursor.close();
        }
    }

    /**
     * New rows are marked bundled (1) and not downloaded (0). Buy time, apply time and
     * _delete_flg are left to column defaults.
     */
    void insert(
            final String mSkinID,
            final String mSkinName,
            final String mSkinNameKana,
            final String mSkinDescription,
            final int mType) {
        final ContentValues cv = new ContentValues();
        cv.put("_new_skin_id", mSkinID);
        cv.put("_name", mSkinName);
        cv.put("_name_kana", mSkinNameKana);
        cv.put("_description_text", mSkinDescription);
        cv.put("_type", mType);
        cv.put("_download_flg", 0);
        cv.put("_bundle_flg", 1);
        db.insert("new_skins", null, cv);
    }


    /**
     * True only for a stored flag of exactly 1; a missing row and a flag of 0 both give false.
     */
    public boolean isBundled(final String skinID) {
        final Cursor cursor = db.rawQuery(
                "SELECT    _bundle_flg  FROM    new_skins  WHERE    _new_skin_id = ? ",
                new String[]{
                        skinID
                }
        );
        try {
            if (cursor.getCount() == 0) {
                return false;
            } else {
                cursor.moveToFirst();
                return (cursor.getInt(cursor.getColumnIndex("_bundle_flg")) == 1);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * 追加項目の読み込み（処理なし）
     */
    private void readExtra(SkinInfo in, Cursor cursor) {
    }

}
