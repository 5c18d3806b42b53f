/*
 * Reads and writes rows of the SQLite "skins" table that describes bookshelf skins, and turns rows
 * into SkinRecord objects or the richer SkinDetail objects. Each query method opens a Cursor,
 * copies columns through the shared loadFields helper plus any extra columns, and closes the
 * cursor in a finally block. The _delete_flag column carries a small lifecycle: getActive and
 * getExternalSkins list rows at 0, markDeleted and markInternalDeleted set 1, markPurged sets 2,
 * getDeletedIds lists rows at 2, and updateSkin and the restore methods put rows back to 0.
 * SkinDetail asks BookshelfSkin whether a skin is available or needs an update, and detail loading
 * asks BookshelfDao2 how many shelves use a skin.
 */
package app.db;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.view.Gravity;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSkin;
import jp.galnorex.kreader.android.epub.support.FormatUtils;

import util001.framework.init.AppStrings;

public class SkinDao2 {

    /**
     * Plain row holder whose public fields are filled directly. Which fields get set depends on
     * the loader: loadFields leaves buyTime unset, while findById sets buyTime but not deleteFlag.
     */
    public static class SkinRecord {
        public String skinId;
        public String name;
        public String licenseUnitUrl;
        public String fileVersion;
        public String downloadedVersion;
        public String thumbnailImageUrl;
        public int internal;
        public String buyTime;
        public int deleteFlag;
    }

    /**
     * Adds display columns to the row holder. getSkinId and setSkinId work on a separate skinId2
     * field, so the loaders copy the inherited skinId into it with setSkinId.
     */
    public static class SkinDetail extends SkinRecord {
        private Date buyDate;
        private String tag;
        private String skinId2;
        private int maxBooks;
        /**
         * Holds the decimal text of the int passed to setInternalFlag; for example, 1 becomes "1".
         */
        private String internalFlag;
        private Integer seriesId;
        private String seriesName;
        private String seriesNameKana;
        private String nameKana;
        private Double score;
        private int productVersionSys;
        /**
         * Stays null until getExternalSkins or loadDetails assigns it directly.
         */
        private Integer useCount;
        /**
         * Boxes the primitive field, so it never returns null and gives 0 until setMaxBooks is
         * called.
         */
        public Integer getMaxBooks() {
            return Integer.valueOf(this.maxBooks);
        }
        /**
         * The number of shelves that use this skin, as getExternalSkins and loadDetails count it.
         */
        public Integer getUseCount() {
            return this.useCount;
        }
        public Date getBuyDate() {
            return this.buyDate;
        }
        public Integer getSeriesId() {
            return this.seriesId;
        }
        public String getSeriesName() {
            return this.seriesName;
        }
        public String getSeriesNameKana() {
            return this.seriesNameKana;
        }
        public Double getScore() {
            return this.score;
        }
        public String getName() {
            return this.name;
        }
        public String getNameKana() {
            return this.nameKana;
        }
        public void setTag(String tag2) {
            this.tag = tag2;
        }
        public void setBuyDate(Date date) {
            this.buyDate = date;
        }
        public void setMaxBooks(int i) {
            this.maxBooks = i;
        }
        public void setSeriesId(Integer i) {
            this.seriesId = i;
        }
        public void setSeriesName(String str) {
            this.seriesName = str;
        }
        public void setSeriesNameKana(String str) {
            this.seriesNameKana = str;
        }
        public void setName(String str) {
            this.name = str;
        }
        public void setNameKana(String str) {
            this.nameKana = str;
        }
        public void setProductVersionSys(int i) {
            this.productVersionSys = i;
        }
        public void setSkinId(String str) {
            this.skinId2 = str;
        }
        /**
         * Treats 0 as not set and returns null in that case, otherwise the boxed value; for
         * example, 5 gives 5.
         */
        public Integer getProductVersionSys() {
            if (this.productVersionSys != 0) {
                return Integer.valueOf(this.productVersionSys);
            }
            return null;
        }
        public String getSkinId() {
            return this.skinId2;
        }
        public String getInternalFlag() {
            return this.internalFlag;
        }
        public void setInternalFlag(int flag) {
            this.internalFlag = String.valueOf(flag);
        }
        // True for an available external skin whose file version is newer than the downloaded one.
        public boolean needsUpdate(Context context) {
            // Any nonzero internal value means the skin is never reported as needing an update.
            if (this.internal != 0) {
                return false;
            }
            boolean isAvailable = isAvailable(context);
            if (!isAvailable) {
                return false;
            }
            // Both versions are stored as text and parsed here, so a null or non-numeric value
            // makes Integer.parseInt throw NumberFormatException. For example, fileVersion "4" and
            // downloadedVersion "3" give 4 > 3 and return true, while equal values return false.
            int fileVersionNumeric = Integer.parseInt(this.fileVersion);
            int downloadedVersionNumeric = Integer.parseInt(this.downloadedVersion);
            if (fileVersionNumeric <= downloadedVersionNumeric) {
                return false;
            }
            return true;
        }
        /**
         * A skin is available when BookshelfSkin reports it cached for its downloadedVersion, or
         * when it has no license URL. insertInternal stores a null license URL, so a row as
         * inserted by it counts as available even with nothing cached.
         */
        public boolean isAvailable(Context context) {
            boolean skinCached = BookshelfSkin.isSkinCached(context, this.skinId, this.downloadedVersion);
            if (skinCached) {
                return true;
            }
            if (this.licenseUnitUrl == null) {
                return true;
            }
            return false;
        }
    }

    /**
     * The caller supplies this database handle, and this class never opens or closes it.
     */
    private final SQLiteDatabase db;

    public SkinDao2(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * orderBy goes verbatim into the ORDER BY clause, and null leaves the row order to SQLite.
     */
    private Cursor queryOrdered(String orderBy) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("skins");
        return qb.query(this.db, null, null, null, null, null, orderBy);
    }

    /**
     * Returns an open cursor that the caller must close.
     */
    public Cursor queryAllCursor() {
        return queryOrdered(null);
    }

    public SkinRecord[] getAll() {
        return getAllOrdered(null);
    }

    /**
     * Sizes the array from getCount before reading and stores each row at its cursor position, so
     * index i holds row i of the ordered result. An empty table yields an empty array. Closing in
     * finally releases the cursor even if a column read throws.
     */
    public SkinRecord[] getAllOrdered(String orderBy) {
        Cursor c = queryOrdered(orderBy);
        SkinRecord[] result = new SkinRecord[c.getCount()];
        try {
            while (c.moveToNext()) {
                SkinRecord item = new SkinRecord();
                item.skinId = c.getString(c.getColumnIndex("_skin_id"));
                loadFields(item, c);
                result[c.getPosition()] = item;
            }
            return result;
        } finally {
            c.close();
        }
    }

    /**
     * Lists only rows whose _delete_flag is 0, ordered by _buy_time descending, with _skin_id
     * descending breaking ties.
     */
    public SkinRecord[] getActive() {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("skins");
        Cursor c = qb.query(this.db, null, "_delete_flag = 0", null, null, null, "_buy_time DESC, _skin_id DESC");
        SkinRecord[] result = new SkinRecord[c.getCount()];
        try {
            while (c.moveToNext()) {
                SkinRecord item = new SkinRecord();
                item.skinId = c.getString(c.getColumnIndex("_skin_id"));
                loadFields(item, c);
                result[c.getPosition()] = item;
            }
            return result;
        } finally {
            c.close();
        }
    }

    /**
     * Uses the same filter and order as getActive plus _internal = 0, and builds full SkinDetail
     * objects with shelf use counts.
     */
    public SkinDetail[] getExternalSkins() {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("skins");
        Cursor c = qb.query(this.db, null, "_delete_flag = 0 AND _internal = 0", null, null, null, "_buy_time DESC, _skin_id DESC");
        SkinDetail[] result = new SkinDetail[c.getCount()];
        try {
            while (c.moveToNext()) {
                SkinDetail item = new SkinDetail();
                item.skinId = c.getString(c.getColumnIndex("_skin_id"));
                loadFields(item, c);
                // Creates a new formatter for each row. The pattern expects milliseconds and a
                // numeric zone offset, and Locale.US keeps parsing independent of the device
                // locale.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
                item.setBuyDate(FormatUtils.parseDate(c.getString(c.getColumnIndex("_buy_time")), format));
                item.setName(c.getString(c.getColumnIndex("_name")));
                item.setNameKana(c.getString(c.getColumnIndex("_name_kana")));
                item.setMaxBooks(c.getInt(c.getColumnIndex("_max_books")));
                item.setInternalFlag(item.internal);
                item.setSkinId(item.skinId);
                item.setSeriesId(Integer.valueOf(c.getInt(c.getColumnIndex("_series_id"))));
                item.setSeriesName(c.getString(c.getColumnIndex("_series_name")));
                item.setSeriesNameKana(c.getString(c.getColumnIndex("_series_name_kana")));
                // Opens a BookshelfDao2 on the same database for each row, so every listed skin
                // costs one extra shelf lookup.
                item.useCount = new BookshelfDao2(this.db).getIdsBySkin(item.skinId).length;
                result[c.getPosition()] = item;
            }
            return result;
        } finally {
            c.close();
        }
    }

    /**
     * Builds the shelf skin state with the internal flag read from the table. An unknown id is
     * passed as not internal, because isInternal returns false when no row matches.
     */
    public BookshelfSkin newShelfState(Context context, String skinId) {
        return new BookshelfSkin(context, skinId, isInternal(skinId));
    }

    /**
     * Returns null when no row matches. Otherwise it fills every SkinRecord field except
     * deleteFlag from the first matching row.
     */
    public SkinRecord findById(String _skinId) {
        Cursor c = this.db.rawQuery("SELECT * FROM skins WHERE _skin_id = ?", new String[]{_skinId});
        try {
            if (c.getCount() == 0) {
                return null;
            }
            c.moveToFirst();
            SkinRecord skin = new SkinRecord();
            skin.skinId = c.getString(c.getColumnIndex("_skin_id"));
            skin.name = c.getString(c.getColumnIndex("_name"));
            skin.licenseUnitUrl = c.getString(c.getColumnIndex("_license_unit_url"));
            skin.fileVersion = c.getString(c.getColumnIndex("_file_version"));
            skin.downloadedVersion = c.getString(c.getColumnIndex("_downloaded_version"));
            skin.thumbnailImageUrl = c.getString(c.getColumnIndex("_thumbnail_image_url"));
            skin.internal = c.getInt(c.getColumnIndex("_internal"));
            skin.buyTime = c.getString(c.getColumnIndex("_buy_time"));
            return skin;
        } finally {
            c.close();
        }
    }

    /**
     * appendWhereEscapeString wraps the id in a quoted SQL literal and escapes any quotes inside
     * it, so the id is matched as plain text.
     */
    private Cursor queryById(String skinId) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("skins");
        qb.appendWhere("_skin_id = ");
        qb.appendWhereEscapeString(skinId);
        return qb.query(this.db, null, null, null, null, null, null);
    }

    /**
     * Refreshes an existing record in place. An id equal to AppStrings.FLAG_OFF is skipped without
     * a query and leaves the record untouched.
     */
    public void load(SkinRecord skin) {
        if (AppStrings.FLAG_OFF.equals(skin.skinId)) {
            return;
        }
        Cursor cursor = queryById(skin.skinId);
        try {
            if (cursor.getCount() == 0) {
                // A missing row is signalled by IllegalArgumentException rather than by a null
                // result or an empty record.
                throw new IllegalArgumentException();
            }
            cursor.moveToFirst();
            loadFields(skin, cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Works like load but also fills the SkinDetail columns and the shelf use count, with the same
     * skip rule and the same exception when the row is missing.
     */
    public void loadDetails(SkinDetail skin) {
        if (AppStrings.FLAG_OFF.equals(skin.skinId)) {
            return;
        }
        Cursor cursor = queryById(skin.skinId);
        try {
            if (cursor.getCount() == 0) {
                throw new IllegalArgumentException();
            }
            cursor.moveToFirst();
            loadFields(skin, cursor);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            skin.setBuyDate(FormatUtils.parseDate(cursor.getString(cursor.getColumnIndex("_buy_time")), format));
            skin.setName(cursor.getString(cursor.getColumnIndex("_name")));
            skin.setNameKana(cursor.getString(cursor.getColumnIndex("_name_kana")));
            skin.setMaxBooks(cursor.getInt(cursor.getColumnIndex("_max_books")));
            skin.setInternalFlag(skin.internal);
            // Copies the inherited id into skinId2 so that getSkinId returns it.
            skin.setSkinId(skin.skinId);
            skin.setSeriesId(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("_series_id"))));
            skin.setSeriesName(cursor.getString(cursor.getColumnIndex("_series_name")));
            skin.setSeriesNameKana(cursor.getString(cursor.getColumnIndex("_series_name_kana")));
            skin.useCount = new BookshelfDao2(this.db).getIdsBySkin(skin.skinId).length;
        } finally {
            cursor.close();
        }
    }

    /**
     * Copies the columns that every loader shares. The caller must already have moved the cursor
     * onto a row.
     */
    private void loadFields(SkinRecord skin, Cursor c) {
        skin.name = c.getString(c.getColumnIndex("_name"));
        skin.licenseUnitUrl = c.getString(c.getColumnIndex("_license_unit_url"));
        skin.fileVersion = c.getString(c.getColumnIndex("_file_version"));
        skin.downloadedVersion = c.getString(c.getColumnIndex("_downloaded_version"));
        skin.thumbnailImageUrl = c.getString(c.getColumnIndex("_thumbnail_image_url"));
        skin.internal = c.getInt(c.getColumnIndex("_internal"));
        skin.deleteFlag = c.getInt(c.getColumnIndex("_delete_flag"));
    }

    /**
     * Only a stored value of exactly 1 counts as internal; any other value, or a missing row,
     * gives false.
     */
    public boolean isInternal(String _skinId) {
        // String.valueOf turns a null id into the text "null", so the bind argument itself is
        // never null.
        Cursor c = this.db.rawQuery("SELECT    _internal  FROM    skins  WHERE    _skin_id = ?", new String[]{String.valueOf(_skinId)});
        try {
            if (c.getCount() != 0) {
                c.moveToFirst();
                return c.getInt(c.getColumnIndex("_internal")) == 1;
            }
            return false;
        } finally {
            c.close();
        }
    }

    /**
     * Returns true as soon as any row has the id; the selected column is never read.
     */
    public boolean exists(String _skinId) {
        Cursor c = this.db.rawQuery("SELECT    _internal  FROM    skins  WHERE    _skin_id = ?", new String[]{String.valueOf(_skinId)});
        try {
            if (c.getCount() != 0) {
                return true;
            }
            return false;
        } finally {
            c.close();
        }
    }

    /**
     * COUNT(*) always yields exactly one row, so moveToFirst succeeds even on an empty table and
     * the result is then 0.
     */
    public int count() {
        Cursor c = this.db.rawQuery(" SELECT COUNT(*)   from skins", null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    /**
     * Package-private insert for bundled skins. It forces _internal to 1 and stores the license,
     * thumbnail and series columns as NULL, which is the case isAvailable accepts without a cache.
     */
    void insertInternal(String _skinId, String _name, String _nameKana, int _maxBooks, int _productVersion, int _fileVersion, String _buyTime) {
        ContentValues values = new ContentValues();
        values.put("_skin_id", _skinId);
        values.put("_name", _name);
        values.put("_name_kana", _nameKana);
        values.put("_license_unit_url", (String) null);
        values.put("_max_books", Integer.valueOf(_maxBooks));
        values.put("_product_version_sys", Integer.valueOf(_productVersion));
        values.put("_file_version", Integer.valueOf(_fileVersion));
        values.put("_thumbnail_image_url", (String) null);
        values.put("_internal", (Integer) 1);
        values.put("_buy_time", _buyTime);
        values.put("_series_id", (Integer) null);
        values.put("_series_name", (String) null);
        values.put("_series_name_kana", (String) null);
        this.db.insert("skins", null, values);
    }

    /**
     * Inserts every column except the downloaded version and the delete flag, and stores _internal
     * as 1 or 0 from the boolean.
     */
    public void insertSkin(String _skinId, String _name, String _nameKana, String _licenseUnitUrl, int _maxBooks, int _productVersion, int _fileVersion, String _thumbnailImageUrl, boolean _internal, String _buyTime, Integer _seriesId, String _seriesName, String _seriesNameKana) {
        ContentValues values = new ContentValues();
        values.put("_skin_id", _skinId);
        values.put("_name", _name);
        values.put("_name_kana", _nameKana);
        values.put("_license_unit_url", _licenseUnitUrl);
        values.put("_max_books", Integer.valueOf(_maxBooks));
        values.put("_product_version_sys", Integer.valueOf(_productVersion));
        values.put("_file_version", Integer.valueOf(_fileVersion));
        values.put("_thumbnail_image_url", _thumbnailImageUrl);
        values.put("_internal", Integer.valueOf(_internal ? 1 : 0));
        values.put("_buy_time", _buyTime);
        values.put("_series_id", _seriesId);
        values.put("_series_name", _seriesName);
        values.put("_series_name_kana", _seriesNameKana);
        // SQLiteDatabase.insert reports failure by returning -1 instead of throwing. Because this
        // method is void, the caller gets no sign that a duplicate or rejected row was not
        // written.
        this.db.insert("skins", null, values);
    }

    /**
     * The bind values fill the three placeholders by position, so the order of the array decides
     * which column receives which value.
     */
    public void updateLicenseAndBooks(String _skinId, int defaultMaxBooks) {
        this.db.execSQL("UPDATE    skins  SET    _max_books = ?,    _license_unit_url = ?  WHERE    _skin_id = ?", new Object[]{Integer.valueOf(defaultMaxBooks), _skinId, _skinId});
    }

    /**
     * Records the version now on disk, which needsUpdate compares against _file_version.
     */
    public void updateDownloadedVersion(String _skinId, int downloadedVersion) {
        this.db.execSQL("UPDATE    skins  SET   _downloaded_version = ?  WHERE    _skin_id = ?", new Object[]{Integer.valueOf(downloadedVersion), _skinId});
    }

    /**
     * Rewrites the catalog columns of an existing row and leaves _skin_id, _license_unit_url,
     * _internal and _downloaded_version alone. It also sets _delete_flag to 0, so updating a skin
     * brings back a row that was marked deleted. An id with no row changes nothing.
     */
    public void updateSkin(String _skinId, String _name, String _nameKana, int _maxBooks, int _productVersion, int _fileVersion, String _thumbnailImageUrl, String _buyTime, Integer _seriesId, String _seriesName, String _seriesNameKana) {
        ContentValues values = new ContentValues();
        values.put("_name", _name);
        values.put("_name_kana", _nameKana);
        values.put("_max_books", Integer.valueOf(_maxBooks));
        values.put("_product_version_sys", Integer.valueOf(_productVersion));
        values.put("_file_version", Integer.valueOf(_fileVersion));
        values.put("_thumbnail_image_url", _thumbnailImageUrl);
        values.put("_buy_time", _buyTime);
        values.put("_series_id", _seriesId);
        values.put("_series_name", _seriesName);
        values.put("_series_name_kana", _seriesNameKana);
        values.put("_delete_flag", (Integer) 0);
        this.db.update("skins", values, "_skin_id = ?", new String[]{_skinId});
    }

    /**
     * Returns the ids of rows whose _delete_flag is 2, in the same newest-first order as
     * getActive, or an empty array when there are none.
     */
    public String[] getDeletedIds() {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("skins");
        Cursor c = qb.query(this.db, null, "_delete_flag = 2", null, null, null, "_buy_time DESC, _skin_id DESC");
        String[] result = new String[c.getCount()];
        try {
            while (c.moveToNext()) {
                result[c.getPosition()] = c.getString(c.getColumnIndex("_skin_id"));
            }
            return result;
        } finally {
            c.close();
        }
    }

    /**
     * Soft delete: setting the flag to 1 stops getActive and getExternalSkins from listing the
     * row, which stays in the table.
     */
    public void markDeleted(String _skinId) {
        ContentValues values = new ContentValues();
        values.put("_delete_flag", (Integer) 1);
        this.db.update("skins", values, "_skin_id = ?", new String[]{_skinId});
    }

    /**
     * Applies only to rows whose _internal and _delete_flag both equal the text of
     * AppStrings.FLAG_OFF, bound as string arguments.
     */
    public void markInternalDeleted() {
        ContentValues values = new ContentValues();
        values.put("_delete_flag", (Integer) 1);
        this.db.update("skins", values, "_internal = ? AND _delete_flag = ?", new String[]{AppStrings.FLAG_OFF, AppStrings.FLAG_OFF});
    }

    /**
     * Sets state 2 on rows whose _internal matches AppStrings.FLAG_OFF and whose _delete_flag
     * matches AppStrings.FLAG_ON, and getDeletedIds then reports those rows.
     */
    public void markPurged() {
        ContentValues values = new ContentValues();
        values.put("_delete_flag", (Integer) 2);
        this.db.update("skins", values, "_internal = ? AND _delete_flag = ?", new String[]{AppStrings.FLAG_OFF, AppStrings.FLAG_ON});
    }

    /**
     * Uses the same row filter as markPurged but returns the matching rows to 0.
     */
    public void restoreInternal() {
        ContentValues values = new ContentValues();
        values.put("_delete_flag", (Integer) 0);
        this.db.update("skins", values, "_internal = ? AND _delete_flag = ?", new String[]{AppStrings.FLAG_OFF, AppStrings.FLAG_ON});
    }

    /**
     * Clears the flag on every row, internal or not, including rows in state 2.
     */
    public void restoreAll() {
        ContentValues values = new ContentValues();
        values.put("_delete_flag", (Integer) 0);
        this.db.update("skins", values, null, null);
    }

    /**
     * Removes the row outright, unlike the flag-based methods, and does nothing if no row matches.
     */
    public void deleteSkin(String skinId) {
        this.db.delete("skins", "_skin_id = ?", new String[]{skinId});
    }

    /**
     * The limit is inclusive: with a shelf book count of 30, 30 books pass and 31 fail.
     */
    public boolean isWithinBookLimit(Context context, String skinId, int bookCount) {
        BookshelfSkin shelf = newShelfState(context, skinId);
        int limit = shelf.getBookCount();
        return bookCount <= limit;
    }

    /**
     * Performs the same physical delete as deleteSkin.
     */
    public void purgeSkin(String skinId) {
        this.db.delete("skins", "_skin_id = ?", new String[]{skinId});
    }

    /**
     * Shows a message built from the count and a number read from a string resource. That resource
     * must parse as an integer, or Integer.parseInt throws NumberFormatException. The single
     * positive button has no listener.
     */
    public AlertDialog showCountDialog(Context context, String skinId, int count) {
        CharSequence msg;
        BookshelfSkin shelf = newShelfState(context, skinId);
        shelf.getBookCount();
        Resources res = context.getResources();
        int version = Integer.parseInt(res.getString(2131755209));
        msg = context.getString(2131755646, String.valueOf(count), String.valueOf(version));
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage(msg);
        alert.setPositiveButton(2131756185, null);
        // show() must run before the lookup below, because the dialog's message view exists only
        // after the dialog has been created.
        AlertDialog dialog = alert.show();
        // Center the message text.
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
        return dialog;
    }
}
