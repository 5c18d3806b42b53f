/*
 * Owns the app's SQLite database, named "KReader", and serves as the one place that builds and
 * migrates its schema. On first open onCreate runs the complete version-31 DDL. An older file is
 * brought up to date by onUpgrade, whose version-keyed steps run in ascending order. Every
 * get...Store factory wraps the writable database of one lazily created helper instance in a new
 * DAO object, so all DAOs share that connection. The static cursor readers map SQL NULL to Java
 * null and turn stored longs into dates and comma-joined text into integer lists, for use by DAOs.
 * Any schema change has to be made in both onCreate and a new onUpgrade step, with VERSION raised.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import util001.framework.init.AppStrings;

/**
 * SQLiteOpenHelper defers opening the file until getWritableDatabase is first called. That call is
 * what triggers onCreate for a missing database or onUpgrade for an older one, inside the
 * platform's own transaction.
 */
public class DatabaseHelper
        extends SQLiteOpenHelper
{

    /**
     * Schema version stored in the database file. Raising it makes the next open call onUpgrade
     * with the stored number as oldVersion, so every raise needs a matching "oldVersion < VERSION"
     * block below.
     */
    private static final int VERSION = 31;

    /**
     * Process-wide helper created by getInstance. Every store factory goes through it, so all DAOs
     * work on the same SQLiteDatabase object.
     */
    private static DatabaseHelper instance = null;

    /**
     * Set to true only at the end of onCreate. When the file already existed, or onUpgrade ran
     * instead, it stays false for this instance.
     */
    private boolean ready = false;

    /**
     * The timestamp is read once, when the class is initialised, and pasted into the DDL as a
     * literal. Every row that relies on this default therefore gets that same fixed value, not its
     * own insertion time.
     */
    private static final String CREATED_AT_DEFAULT = " default "
            + System.currentTimeMillis();

    /**
     * Bookshelves DDL for fresh installs. Here _style_size defaults to 2, while the upgrade path
     * adds the column with default 3 and then lowers all rows by one in the version-29 step.
     * _create_at takes the class-load timestamp as its default.
     */
    private static final String CREATE_BOOKSHELVES_SQL = "create table bookshelves ( _id integer primary key autoincrement, _name text not null, _skin_id text, _display_order integer not null, _book_ids text, _order text not null default 1, _order_prev text not null default 1, _order_change_time long, _style_size integer not null default 2, _new_skin_id text, _group_kbn integer not null default 0, _last_add_book_at long, _create_at long"
            + CREATED_AT_DEFAULT + " ); ";
    
    /**
     * Used by the version-28 migration. SQLite fills every existing row with a constant ADD COLUMN
     * default, so all shelves present at upgrade time get the same class-load timestamp.
     */
    private static final String ADD_BOOKSHELVES_CREATE_AT_SQL = "ALTER TABLE bookshelves ADD COLUMN _create_at long"
            + CREATED_AT_DEFAULT;

    /**
     * Shared by onCreate and the version-31 migration, so fresh and upgraded databases get
     * identical search_history definitions.
     */
    private static final String CREATE_SEARCH_HISTORY_SQL = "create table search_history ( _id integer primary key autoincrement, _key_word text , _condition text , _options text , _shortcut_name text , _status integer not null default 0, _create_at long"
    		+ CREATED_AT_DEFAULT + " ); ";

    public DatabaseHelper(final Context context) {
        // A null CursorFactory selects the platform's default cursors. The database file and its
        // version live under the context's database directory.
        super(context, "KReader", null, DatabaseHelper.VERSION);
    }

    /**
     * Reads the column as epoch milliseconds. The column must be in the cursor's projection,
     * because the index from getColumnIndex is used without a check. A stored 0 gives new Date(0),
     * not null; only SQL NULL gives null.
     */
    static Date getDate(final Cursor cursor, final String name) {
        final int index = cursor.getColumnIndex(name);
        final boolean isNull = cursor.isNull(index);
        if (isNull) {
            return null;
        } else {
            return new Date(cursor.getLong(index));
        }
    }

    /**
     * Returns a boxed Double so callers can tell SQL NULL (null) apart from a stored 0.0. Like the
     * other readers, it expects the column to be present in the cursor.
     */
    public static Double getDouble(final Cursor cursor, final String key) {
        final int index = cursor.getColumnIndex(key);
        final boolean isNull = cursor.isNull(index);
        if (isNull) {
            return null;
        } else {
            return cursor.getDouble(index);
        }
    }

    /**
     * Builds the SQL text of an IN predicate with one "?" per value, so values are bound as
     * selection arguments rather than spliced into SQL. The caller must pass exactly elementCount
     * arguments in the same order.
     */
    static String buildInClause(final String fieldName,
            final int elementCount) {
        // For zero or negative counts this returns an empty string instead of "IN ()". Callers
        // have to leave the predicate out, or treat the empty result as "no filter", themselves.
        if (elementCount < 1) {
            return "";
        }

        // The prefix is the field name, " IN", then the space and open-parenthesis constants, so
        // the placeholders follow directly.
        final StringBuilder builder = new StringBuilder(fieldName + " IN"
                + AppStrings.SPACE + AppStrings.OPEN_PAREN);
        // With a count of 3 the loop appends "?," three times. Removing the last comma constant
        // below then leaves three placeholders followed by the closing constant.
        for (int i = 0; i < elementCount; ++i) {
            builder.append("?,");
        }

        // drop the trailing separator after the last placeholder
        builder.deleteCharAt(builder.lastIndexOf(AppStrings.COMMA));
        builder.append(AppStrings.CLOSE_PAREN);

        return builder.toString();
    }

    /**
     * Lazily creates the helper on the first call and returns the same object afterwards. Only the
     * context from that first call is kept. The method is synchronized on the class, which also
     * covers the store factories that call it while holding the same lock.
     */
    public static synchronized DatabaseHelper getInstance(
            final Context context) {
        final DatabaseHelper current = DatabaseHelper.instance;
        if (current == null) {
            DatabaseHelper.instance = new DatabaseHelper(context);
        }

        return DatabaseHelper.instance;
    }

    /**
     * Boxed result: SQL NULL gives null, and any stored number gives its int value through
     * Cursor.getInt.
     */
    public static Integer getInteger(final Cursor cursor, final String key) {
        final int index = cursor.getColumnIndex(key);
        final boolean isNull = cursor.isNull(index);
        if (isNull) {
            return null;
        } else {
            return cursor.getInt(index);
        }
    }

    /**
     * Parses a text column of separated integers into a new list, and gives null when the column
     * is SQL NULL. Items are split on the COMMA constant; those that isNullOrEmpty rejects are
     * dropped, and text that does not parse becomes 0. So items "3", "x", "", "5" give [3, 0, 5].
     */
    public static ArrayList<Integer> getIntegerList(final Cursor cursor,
            final String key) {
        final int index = cursor.getColumnIndex(key);
        final boolean isNull = cursor.isNull(index);
        if (isNull) {
            return null;
        } else {
            final String value = cursor.getString(index);
            if (value == null) {
                return null;
            }
            // String.split removes trailing empty items, and the check below skips the remaining
            // empty ones. A value made only of separators therefore produces an empty list, not
            // null.
            final String[] values = value.split(AppStrings.COMMA);
            final ArrayList<Integer> list = new ArrayList<Integer>();
            for (int i = 0, end = values.length; i < end; ++i) {
                final String item = values[i];
                if (!EpubTextUtils.isNullOrEmpty(item)) {
                    int tag;
                    // Integer.valueOf throws NumberFormatException for text such as "x" or a
                    // number beyond the int range. The catch keeps the item with value 0, so list
                    // positions still line up with the stored items.
                    try {
                        tag = Integer.valueOf(item);
                    } catch (Exception e) {
                        tag = 0;
                    }
                    list.add(tag);
                }
            }

            return list;
        }
    }

    /**
     * Boxed Long: SQL NULL gives null, otherwise the column is read with Cursor.getLong.
     */
    static Long getLong(final Cursor cursor, final String key) {
        final int index = cursor.getColumnIndex(key);
        final boolean isNull = cursor.isNull(index);
        if (isNull) {
            return null;
        } else {
            return cursor.getLong(index);
        }
    }

    /**
     * Opens, or on first use creates or upgrades, the shared database and wraps it in a new
     * SkinSettingDao. Each call returns a separate DAO over the same connection.
     */
    static public synchronized SkinSettingDao getReadingNoteStore(final Context context)
    {
        return new SkinSettingDao(
                DatabaseHelper.getInstance(context).getWritableDatabase());
    }

    /**
     * Used where a timestamp must not be null: a null date becomes the current wall-clock time in
     * milliseconds, read at the moment of the call.
     */
    static Long toMillisOrNow(final Date date) {
        if (date == null) {
            return Long.valueOf((new Date()).getTime());
        }
        return Long.valueOf(date.getTime());
    }

    /**
     * Null-preserving counterpart of toMillisOrNow, for nullable long columns; a null date stays
     * null.
     */
    public static Long toMillis(final Date date) {
        if (date == null) {
            return null;
        } else {
            return Long.valueOf(date.getTime());
        }
    }

    /**
     * Deletes every row from the listed tables and leaves their structure in place. Tables not
     * listed keep their rows, for example non_drm_books_local, sample_books_local,
     * sample_books_server, app_version, series_info, unpurchase_books and
     * ksubscription_download_notice_info. No transaction is opened here, so if a statement throws,
     * the tables already emptied stay empty unless the caller wrapped the call in a transaction.
     */
    static void clearAllTables(final SQLiteDatabase database) {
        // Each execSQL throws SQLException if the named table does not exist, which stops the rest
        // of the list from running.
        database.execSQL("DELETE FROM bookshelves");
        database.execSQL("DELETE FROM reading_stat");
        database.execSQL("DELETE FROM reading_stat_send_faild_hist");
        database.execSQL("DELETE FROM books_local");
        database.execSQL("DELETE FROM books_server");
        database.execSQL("DELETE FROM skins");
        database.execSQL("DELETE FROM sticky");
        database.execSQL("DELETE FROM ZOO");
        database.execSQL("DELETE FROM mark");
        database.execSQL("DELETE FROM rating");
        database.execSQL("DELETE FROM rating_send_failed_hist");
        database.execSQL("DELETE FROM readingNotes");
        database.execSQL("DELETE FROM ksubscriptionReadingNotes");
        database.execSQL("DELETE FROM product_id");
        database.execSQL("DELETE FROM bookshelves_uuid");
        database.execSQL("DELETE FROM bookshelf_set");
        database.execSQL("DELETE FROM info");
        database.execSQL("DELETE FROM sns_data_send_failed_hist");
        database.execSQL("DELETE FROM ksubscription_book_info");
        database.execSQL("DELETE FROM cover");
        database.execSQL("DELETE FROM new_skins");
        database.execSQL("DELETE FROM new_skins_setting");
        database.execSQL("DELETE FROM bookshelf_books");
        database.execSQL("DELETE FROM external_link_product");
        database.execSQL("DELETE FROM bookshelves");
        // Also emptied on its own by clearSearchHistory.
        database.execSQL("DELETE FROM search_history");
        // 自動同期テーブルのクリア
        (new AutoSyncSetDao(database)).recreateTable();
        (new AutoSyncBookshelfDao(database)).createTable();
        (new AutoSyncBookDao(database)).recreateTable();
    }

    /**
     * Wraps the shared writable database in a new SkinDao2. Opening the database may first run
     * onCreate or onUpgrade.
     */
    static public synchronized SkinDao2 getBookmarkStore(
            final Context context) {
        return new SkinDao2(DatabaseHelper.getInstance(context).getWritableDatabase());
    }
    
    /**
     * Removes all search history rows and leaves every other table untouched. The caller supplies
     * the database, typically from this helper.
     */
    static public void clearSearchHistory(final SQLiteDatabase database) {
    	database.execSQL("DELETE FROM search_history");
    }
    
    /**
     * Unlike most factories, BookDatabase also receives the context along with the shared writable
     * database.
     */
    static public synchronized BookDatabase getShelfStore(
            final Context context) {
        return new BookDatabase(context, DatabaseHelper.getInstance(context)
                .getWritableDatabase());
    }

    /**
     * Returns null for SQL NULL rather than whatever Cursor.getString would give. Like the other
     * readers, the column must exist in the cursor.
     */
    public static String getString(final Cursor cursor, final String key) {
        final int index = cursor.getColumnIndex(key);
        final boolean isNull = cursor.isNull(index);
        if (isNull) {
            return null;
        } else {
            return cursor.getString(index);
        }
    }

    /**
     * Returns a new BookshelfDao, given the context and the shared writable database.
     */
    static public synchronized BookshelfDao getSkinStore(
            final Context context) {
        return new BookshelfDao(context, DatabaseHelper.getInstance(context)
                .getWritableDatabase());
    }

    /**
     * Returns a new BookshelfDao2 over the shared writable database.
     */
    public static synchronized BookshelfDao2 getRatingStore(
            final Context context) {
        return new BookshelfDao2(DatabaseHelper.getInstance(context)
                .getWritableDatabase());
    }

    /**
     * Returns a new BookshelfSetDao over the shared writable database.
     */
    public static synchronized BookshelfSetDao getSeriesStore(
            final Context context) {
        return new BookshelfSetDao(DatabaseHelper.getInstance(context)
                .getWritableDatabase());
    }

    /**
     * Lists a table's current columns so migration steps can add only the columns that are
     * missing. Selecting with LIMIT 1 is enough, because the cursor reports column names even when
     * the table has no rows. A missing table makes rawQuery throw.
     */
    private static List getColumnNames(SQLiteDatabase db,String tableName)
    {
        // Inside onUpgrade this begins a nested transaction within the one SQLiteOpenHelper
        // already holds. If the query throws, endTransaction runs without the success mark, and
        // Android then rolls back the whole upgrade.
        db.beginTransaction();
        Cursor c = null;
        List<String> list = null;
        try
        {
            // The table name is concatenated into the SQL, so only fixed names from this class are
            // passed.
            c = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 1" , null);
            if(c != null) {
                list = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
            }
            // Marked successful before returning so the nested endTransaction in the finally block
            // does not cause the enclosing upgrade transaction to fail.
            db.setTransactionSuccessful();
            return list;
        }
        finally
        {
            if(c != null) {
                c.close();
            }
            // The cursor is closed before endTransaction on every path, including when rawQuery
            // throws.
            db.endTransaction();
        }
    }

    /**
     * Returns a new CoverDao over the shared writable database.
     */
    public static synchronized CoverDao getCoverStore(Context context) {
        return new CoverDao(DatabaseHelper.getInstance(context).getWritableDatabase());
    }

    /**
     * Reports whether onCreate ran on this instance. Only a freshly created database sets the
     * flag.
     */
    public boolean isReady() {
        return this.ready;
    }

    /** Empties the bookshelf data, as clearAllTables does, on this helper's database. */
    public void clearShelf() {
        clearAllTables(getWritableDatabase());
    }

    /**
     * Runs once, when the database file has no version yet, inside the platform's transaction; any
     * failure rolls back all of these statements. It creates the final schema directly, so every
     * table and index here must equal what the onUpgrade chain produces from older versions.
     */
    @Override
    public void onCreate(final SQLiteDatabase database) {
        // Bookshelves come first, using the shared constant that also holds the class-load
        // _create_at default.
        database.execSQL(DatabaseHelper.CREATE_BOOKSHELVES_SQL);
        database.execSQL("create table reading_stat ( _reading_stat_uuid text primary key not null, _readingProgress integer not null default -1, _finishedReading integer not null default 0, _reading_stat_updated_at long not null default 0  ); ");
        database.execSQL("create table reading_stat_send_faild_hist ( _uuid text primary key not null  ); ");
        // books_local here already includes _omf_page_view_type, _file_type and
        // _bvDownloadedVersion, which older databases receive through ALTERs in the version-3 and
        // version-22 steps.
        database.execSQL("create table books_local ( _id integer primary key autoincrement, _uuid text not null, _bookshelf_id integer, _display_order integer, _opened_at long, _finished_at long, _downloaded_version integer, _bvDownloadedVersion integer, _local_filename text, _drm_expired integer not null default 0, _bookmark text, _bookmark_updated_at long, _xor_phrase text, _omf_page_view_type text, _file_type integer not null default 0 ); ");
        // Fresh installs get _buyStore and _buyMember with default 0. The version-24 migration
        // adds them with default 1, so upgraded databases fill existing rows with 1 and keep 1 as
        // the column default.
        database.execSQL("create table books_server ( _id integer primary key autoincrement, _uuid text not null, _title text not null, _title_kana text not null, _cover_image_url text not null, _thumbnail_image_url text not null, _catchcopy text, _versin_sys integer, _version_display text, _latest_version integer, _bvLatestVersion integer, _product_explanation_details text, _publish_date text, _company_name text, _copyright text, _buy_time long, _authors text, _drm_time_limit long, _license_unit_url text, _allow_twitter integer, _rating text, _bundle integer not null default 0, _comic integer, _versionup_limit_time long, _omf_flag integer, _bvOpenFlag integer, _bvAudioVisualTypeCode integer default 0, _label_id integer, _label_name text, _series_id integer, _series_no numeric, _series_name text, _series_name_kana text, _category_id integer, _category_name text, _buyStore integer default 0, _buyMember integer default 0  ); ");
        database.execSQL("create table non_drm_books_local ( _id integer primary key autoincrement, _uuid text not null, _file_name text not null, _bookshelf_id integer, _display_order integer, _opened_at long, _finished_at long, _local_filename text, _bookmark text, _bookmark_updated_at long, _omf_page_view_type text, _comic_flag integer, _omf_flag integer  ); ");
        database.execSQL("create table sample_books_local ( _id integer primary key autoincrement, _uuid text not null, _bookshelf_id integer, _display_order integer, _opened_at long, _finished_at long, _downloaded_version integer, _bvDownloadedVersion integer default 0, _local_filename text, _drm_expired integer not null default 0, _bookmark text, _bookmark_updated_at long, _xor_phrase text, _omf_page_view_type text, _file_type integer not null default 0 ); ");
        database.execSQL("create table sample_books_server ( _id integer primary key autoincrement, _uuid text not null, _title text not null, _title_kana text not null, _cover_image_url text not null, _thumbnail_image_url text not null, _catchcopy text, _versin_sys integer, _version_display text, _latest_version integer, _bvLatestVersion integer default 0, _product_explanation_details text, _publish_date text, _company_name text, _copyright text, _buy_time long, _authors text, _drm_time_limit long, _license_unit_url text, _allow_twitter integer, _rating text, _bundle integer not null default 0, _comic integer, _versionup_limit_time long, _omf_flag integer, _bvOpenFlag integer default 0, _bvAudioVisualTypeCode integer default 0, _label_id integer, _label_name text, _series_id integer, _series_no numeric, _series_name text, _series_name_kana text, _category_id integer, _category_name text, _buyStore integer default 0, _buyMember integer default 0  ); ");
        database.execSQL("create table skins ( _skin_id text primary key not null, _name text not null, _name_kana text not null, _license_unit_url text, _max_books integer not null, _product_version_sys integer not null, _file_version integer not null, _downloaded_version integer, _thumbnail_image_url text, _internal integer not null, _buy_time text, _series_id integer, _series_name text, _series_name_kana text, _delete_flag integer not null default 0  ); ");
        database.execSQL("create table app_version ( _version text not null  ); ");
        database.execSQL("create table sticky ( _id integer primary key autoincrement, _uuid text not null, _name text not null, _page_uri text not null, _page_number integer not null, _sticky_progress real, _added_at long  ); ");
        database.execSQL("create table ZOO ( _zookeeper_uuid text primary key not null, _zookeeper_version integer not null, _cage_version integer not null  ); ");
        database.execSQL("create table mark ( _mark_id text primary key not null, _uuid text not null, _format integer not null, _mark_text text not null, _mark_color text not null, _mark_ranges text not null, _mark_memo text, _mark_progress real, _added_at long not null ); ");
        database.execSQL("create table rating ( _uuid text primary key not null, _rating integer not null ); ");
        database.execSQL("create table rating_send_failed_hist ( _uuid text primary key not null ); ");
        // Includes the three page columns that the version-15 migration adds only when they are
        // missing.
        database.execSQL("create table readingNotes ( _id integer primary key autoincrement, _uuid text not null, _read_secondes long, _read_rate real, _read_start_rate real, _read_end_rate real, _read_start_page long, _read_end_page long, _read_amount_page long ); ");
        database.execSQL("create table ksubscriptionReadingNotes ( _id integer primary key autoincrement, _uuid text not null, _read_secondes long, _read_rate real, _read_start_rate real, _read_end_rate real, _read_start_page long, _read_end_page long, _read_amount_page long,_read_min_rate real, _read_max_rate real, _read_start_time text, _read_end_time text, _read_pages text ); ");
        database.execSQL("create table product_id ( _uuid text not null, _product_id text not null ); ");
        database.execSQL("create table bookshelves_uuid ( _id integer not null, _uuid text not null );");        
        database.execSQL("create table bookshelf_set ( _bookshelf_set_id text, _bookshelf_set_name text not null, _update_send_version long, _update_receive_version long, _update_at long );");        
        database.execSQL("create table info ( _uuid text not null, _info text, _img text );");
        database.execSQL("create table sns_data_send_failed_hist ( _action1 text not null, _action2 text not null, _action3 text not null, _member text not null, _ua text not null, _factor text not null, _uuid text not null, _device text not null, _at text not null  ); ");
        // The two auto-sync tables defined here are also rebuilt by clearAllTables through
        // AutoSyncSetDao and AutoSyncBookshelfDao.
        database.execSQL("create table auto_sync_bookshelf_set ( _id integer primary key autoincrement, _set_id text not null, _set_name text , _bookshelf_sort text , _auto_order text , _manual_order_time text , _instruction_type text not null, _update_at long not null , _sending_flag text not null  ); ");
        database.execSQL("create table auto_sync_bookshelf ( _id integer primary key autoincrement, _auto_sync_set_id text not null, _shelf_id text not null, _shelf_name text, _set_id text not null, _skin_id text , _book_ids text , _auto_order text , _auto_order_history text , _manual_order_time text , _create_date text , _skin_setting_id text, _cover_type integer , _original_id text, _display_flag integer , _x_pos integer , _y_pos integer , _width integer , _height integer , _group_status integer , _instruction_type text  , _style_size integer , _sending_flag text  ); ");
        database.execSQL("create table series_info ( _series_id integer not null, _update_date long not null default 0, _last_access_date long not null default 0 );");
        database.execSQL("create table unpurchase_books ( _uuid text not null, _title_kana text not null, _series_id integer not null, _series_no numeric, _thumbnail_id text not null, _thumbnail blob, _rating text, _derivery_service_type integer not null, _is_wauri integer not null  );");
        // Indexes are created after all tables they reference. A CREATE INDEX on a table or column
        // that does not yet exist would fail and roll back the whole onCreate.
        database.execSQL("create index local_uuid_index on books_local(_uuid);");
        database.execSQL("create index product_uuid_index on product_id(_uuid);");
        database.execSQL("create index product_id_index on product_id(_product_id);");
        database.execSQL("create index server_uuid_index on books_server(_uuid);");
        database.execSQL("create index sample_local_uuid_index on sample_books_local(_uuid);");
        database.execSQL("create index sample_server_uuid_index on sample_books_server(_uuid);");
        // Composite index on the purchase columns, matching the index the version-24 step builds
        // after adding those columns.
        database.execSQL("create index server_buy_info_index on books_server(_buyMember,_buyStore);");
        database.execSQL("create index sample_server_buy_info_index on sample_books_server(_buyMember,_buyStore);");
        database.execSQL("create table ksubscription_book_info ( _id integer primary key autoincrement, _uuid text not null, _last_confirm_date long  ); ");
        database.execSQL("create table ksubscription_download_notice_info ( _uuid text not null, _title text not null, _uri text, _hl text ); ");
        // _ratio defaults to 1, so rows inserted without a ratio read back as 1.
        database.execSQL("create table cover ( _book_shelf_id integer primary key autoincrement, _cover_type integer not null, _cover_original_id text, _display_flg integer not null, _x_pos integer not null, _y_pos integer not null, _width integer not null, _height integer not null, _ratio float not null default 1 ); ");
        database.execSQL("create table new_skins ( _new_skin_id text primary key , _name text not null, _name_kana text, _description_text text, _buy_time long not null default 0, _apply_time long not null default 0, _type integer not null, _download_flg integer not null, _delete_flg integer not null default 0, _bundle_flg integer not null ); ");
        // new_skins_setting declares a foreign key on _new_skin_id referencing new_skins.
        database.execSQL("create table new_skins_setting ( _new_skin_id text primary key, _theme integer not null, _background text not null, _add_button_icon text, _add_button_background text, _title_background text, _title_background_opacity integer, foreign key(_new_skin_id) references new_skins(_new_skin_id) ); ");
        // bookshelf_books has no primary key. Its two indexes are created at the end of this
        // method, after search_history, matching the order of the version-29 step.
        database.execSQL("create table bookshelf_books ( _id integer not null, _uuid text not null, _book_type text, _empty_book_flag text not null, _add_book_at long not null, _display_order long not null default 0 ); ");
        database.execSQL("create table auto_sync_book ( _id integer primary key autoincrement, _auto_sync_set_id text not null, _auto_sync_shelf_id text not null, _shelf_id text not null, _book_id text, _add_book_at text, _sending_flag text not null  ); ");
        database.execSQL("create table external_link_product ( _id integer primary key autoincrement, _type text not null, _uuid text not null, _title text not null, _url text not null, _uri text not null, _thumbnail_image_url text not null, _external_service_id text, _isbn text, _register_at long  ); ");
        database.execSQL("create index external_link_product_uuid_index on external_link_product(_uuid);");
        // Same DDL constant as the version-31 migration.
        database.execSQL(CREATE_SEARCH_HISTORY_SQL);
        
        database.execSQL("CREATE INDEX bookshelf_books_index on bookshelf_books (_id,_uuid)");
        database.execSQL("CREATE INDEX bookshelf_books_uuid_index on bookshelf_books (_uuid)");

        if (KReaderLog.enabled) {
            KReaderLog.debug("created databases");
        }

        // Set only after every statement above has succeeded; if one throws, the flag stays false.
        this.ready = true;
    }

    /**
     * Called with the stored version when it is lower than VERSION, inside the platform's
     * transaction. The steps are separate ifs rather than else-ifs, so a database several versions
     * behind runs each later step in order: from 27, the 28, 29, 30 and 31 blocks all run. Plain
     * CREATE TABLE and CREATE INDEX steps throw if the object already exists, while steps guarded
     * by getColumnNames skip columns that are present.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase database, int oldVersion,
            final int newVersion) {
        // When both numbers are equal, no step runs and the schema stays as it is.
        if (oldVersion != newVersion) {
            // Each block is keyed to the first version that has its change, so it runs for every
            // older database. No block tests "< 11" or "< 18", so databases at 10 or 17 go
            // straight to the next block.
            if (oldVersion < 2) {
                database.execSQL("ALTER TABLE skins ADD COLUMN _thumbnail_image_url text");
            }

            // Creates ZOO and extends books_server and books_local in one step. Later steps that
            // ALTER these tables assume these columns are already there.
            if (oldVersion < 3) {
                database.execSQL("create table ZOO ( _zookeeper_uuid text primary key not null, _zookeeper_version integer not null, _cage_version integer not null  ); ");
                database.execSQL("ALTER TABLE books_server ADD COLUMN _versionup_limit_time long");
                database.execSQL("ALTER TABLE books_server ADD COLUMN _omf_flag integer");
                database.execSQL("ALTER TABLE books_local ADD COLUMN _omf_page_view_type text");
            }

            if (oldVersion < 4) {
                database.execSQL("ALTER TABLE books_server ADD COLUMN _label_id integer");
                database.execSQL("ALTER TABLE books_server ADD COLUMN _label_name text");
                database.execSQL("ALTER TABLE books_server ADD COLUMN _series_id integer");
                database.execSQL("ALTER TABLE books_server ADD COLUMN _series_no numeric");
                database.execSQL("ALTER TABLE books_server ADD COLUMN _series_name text");
                database.execSQL("ALTER TABLE books_server ADD COLUMN _series_name_kana text");
                database.execSQL("ALTER TABLE books_server ADD COLUMN _category_id integer");
                database.execSQL("ALTER TABLE books_server ADD COLUMN _category_name text");
            }

            if (oldVersion < 5) {
                database.execSQL("ALTER TABLE skins ADD COLUMN _buy_time text");
            }

            // Both tables are created with their final columns, so later steps add nothing to
            // them.
            if (oldVersion < 6) {
                database.execSQL("create table non_drm_books_local ( _id integer primary key autoincrement, _uuid text not null, _file_name text not null, _bookshelf_id integer, _display_order integer, _opened_at long, _finished_at long, _local_filename text, _bookmark text, _bookmark_updated_at long, _omf_page_view_type text, _comic_flag integer, _omf_flag integer  ); ");
                database.execSQL("create table reading_stat ( _reading_stat_uuid text primary key not null, _readingProgress integer not null default -1, _finishedReading integer not null default 0, _reading_stat_updated_at long not null default 0  ); ");
            }

            // The sample tables are created here already containing the full column set of the
            // current onCreate.
            if (oldVersion < 7) {
                database.execSQL("create table sample_books_local ( _id integer primary key autoincrement, _uuid text not null, _bookshelf_id integer, _display_order integer, _opened_at long, _finished_at long, _downloaded_version integer, _bvDownloadedVersion integer default 0, _local_filename text, _drm_expired integer not null default 0, _bookmark text, _bookmark_updated_at long, _xor_phrase text, _omf_page_view_type text, _file_type integer not null default 0 ); ");
                database.execSQL("create table sample_books_server ( _id integer primary key autoincrement, _uuid text not null, _title text not null, _title_kana text not null, _cover_image_url text not null, _thumbnail_image_url text not null, _catchcopy text, _versin_sys integer, _version_display text, _latest_version integer, _bvLatestVersion integer default 0, _product_explanation_details text, _publish_date text, _company_name text, _copyright text, _buy_time long, _authors text, _drm_time_limit long, _license_unit_url text, _allow_twitter integer, _rating text, _bundle integer not null default 0, _comic integer, _versionup_limit_time long, _omf_flag integer, _bvOpenFlag integer default 0, _bvAudioVisualTypeCode integer default 0, _label_id integer, _label_name text, _series_id integer, _series_no numeric, _series_name text, _series_name_kana text, _category_id integer, _category_name text, _buyStore integer default 0, _buyMember integer default 0  ); ");
            }

            if (oldVersion < 8) {
                database.execSQL("ALTER TABLE sticky ADD COLUMN _sticky_progress real");
            }

            if (oldVersion < 9) {
                database.execSQL("create table mark ( _mark_id text primary key not null, _uuid text not null, _format integer not null, _mark_text text not null, _mark_color text not null, _mark_ranges text not null, _mark_memo text, _mark_progress real, _added_at long not null ); ");
            }

            if (oldVersion < 10) {
                database.execSQL("ALTER TABLE skins ADD COLUMN _delete_flag integer not null default 0");
            }

            // A database at version 10 or 11 enters here, because no block is keyed to 11.
            if (oldVersion < 12) {
                database.execSQL("create table rating ( _uuid text primary key not null, _rating integer not null ); ");
                database.execSQL("create table rating_send_failed_hist ( _uuid text primary key not null ); ");
            }

            if (oldVersion < 13) {
                database.execSQL("create table readingNotes ( _id integer primary key autoincrement, _uuid text not null, _read_secondes long, _read_rate real, _read_start_rate real, _read_end_rate real, _read_start_page long, _read_end_page long, _read_amount_page long ); ");
            }

            // Tables are created before the indexes below, which need product_id. The sample-table
            // indexes depend on tables created in the version-7 step.
            if (oldVersion < 14) {
                database.execSQL("create table product_id ( _uuid text not null, _product_id text not null ); ");
                database.execSQL("create table bookshelves_uuid ( _id integer not null, _uuid text not null );");
                database.execSQL("create table bookshelf_set ( _bookshelf_set_id text, _bookshelf_set_name text not null, _update_send_version long, _update_receive_version long, _update_at long );");                    
                
                database.execSQL("create index local_uuid_index on books_local(_uuid);");
                database.execSQL("create index product_uuid_index on product_id(_uuid);");
                database.execSQL("create index product_id_index on product_id(_product_id);");
                database.execSQL("create index server_uuid_index on books_server(_uuid);");
                database.execSQL("create index sample_local_uuid_index on sample_books_local(_uuid);");
                database.execSQL("create index sample_server_uuid_index on sample_books_server(_uuid);");
            }

            // The columns are added only when missing. A database older than 13 got readingNotes
            // from the version-13 step, which already includes them: from 12, that step creates
            // the table with all three page columns and these checks then skip every ALTER.
            if (oldVersion < 15) {
                // Reads the column list once, before any ALTER, so each check below sees the table
                // as it was when this step began.
                List<String> list = getColumnNames(database, "readingNotes");
                if(!list.contains("_read_start_page"))
                {
                    // Rows existing at upgrade time get 1 in the new column; readingNotes from
                    // onCreate or the version-13 step has no default for it.
                    database.execSQL("ALTER TABLE readingNotes ADD COLUMN _read_start_page long default 1");
                }
                if(!list.contains("_read_end_page"))
                {
                    database.execSQL("ALTER TABLE readingNotes ADD COLUMN _read_end_page long default 1");
                }
                if(!list.contains("_read_amount_page"))
                {
                    database.execSQL("ALTER TABLE readingNotes ADD COLUMN _read_amount_page long default 1");
                }
            }

            if (oldVersion < 16) {
                database.execSQL("create table info ( _uuid text not null, _info text, _img text );");
            }

            if (oldVersion < 17) {
                database.execSQL("create table reading_stat_send_faild_hist ( _uuid text primary key not null  ); ");
            }

            // Databases at 17 or 18 enter here, since no block is keyed to 18. Each series column
            // is added only when absent, which avoids the duplicate-column error SQLite raises for
            // an existing column.
            if (oldVersion < 19) {
                List<String> list = getColumnNames(database, "skins");
                if(!list.contains("_series_id"))
                {
                    database.execSQL("ALTER TABLE skins ADD COLUMN _series_id integer");
                }
                if(!list.contains("_series_name")) {
                    database.execSQL("ALTER TABLE skins ADD COLUMN _series_name text");
                }
                if(!list.contains("_series_name_kana")) {
                    database.execSQL("ALTER TABLE skins ADD COLUMN _series_name_kana text");
                }

            }

            if (oldVersion < 20) {
                database.execSQL("ALTER TABLE books_server ADD COLUMN _copyright text");
                database.execSQL("ALTER TABLE sample_books_server ADD COLUMN _copyright text");
            }

            if (oldVersion < 21) {
                database.execSQL("create table sns_data_send_failed_hist ( _action1 text not null, _action2 text not null, _action3 text not null, _member text not null, _ua text not null, _factor text not null, _uuid text not null, _device text not null, _at text not null  ); ");
            }

            // books_local gets _file_type as NOT NULL with default 0; SQLite only accepts a NOT
            // NULL ADD COLUMN when it has a non-null default, which fills existing rows.
            if (oldVersion < 22) {
                database.execSQL("ALTER TABLE books_local ADD COLUMN _file_type integer not null default 0");
                database.execSQL("ALTER TABLE books_local ADD COLUMN _bvDownloadedVersion integer");
                database.execSQL("ALTER TABLE books_server ADD COLUMN _bvAudioVisualTypeCode integer default 0");
                database.execSQL("ALTER TABLE books_server ADD COLUMN _bvOpenFlag integer");
                database.execSQL("ALTER TABLE books_server ADD COLUMN _bvLatestVersion integer");
                database.execSQL("ALTER TABLE sample_books_local ADD COLUMN _file_type integer not null default 0");
                database.execSQL("ALTER TABLE sample_books_local ADD COLUMN _bvDownloadedVersion integer default 0");
                database.execSQL("ALTER TABLE sample_books_server ADD COLUMN _bvAudioVisualTypeCode integer default 0");
                database.execSQL("ALTER TABLE sample_books_server ADD COLUMN _bvOpenFlag integer default 0");
                database.execSQL("ALTER TABLE sample_books_server ADD COLUMN _bvLatestVersion integer default 0");
            }

            // The column list is read before the new tables are created; the list only feeds the
            // bookshelf_set checks at the end of this step.
            if (oldVersion < 23) {
                List<String> Cushion_list = getColumnNames(database, "bookshelf_set");
                database.execSQL("create table auto_sync_bookshelf_set ( _id integer primary key autoincrement, _set_id text not null, _set_name text , _bookshelf_sort text , _auto_order text , _manual_order_time text , _instruction_type text not null, _update_at long not null , _sending_flag text not null  ); ");                    
                database.execSQL("create table auto_sync_bookshelf ( _id integer primary key autoincrement, _auto_sync_set_id text not null, _shelf_id text not null, _shelf_name text, _set_id text not null, _skin_id text , _book_ids text , _auto_order text , _auto_order_history text , _manual_order_time text , _create_date text , _skin_setting_id text, _cover_type integer , _original_id text, _display_flag integer , _x_pos integer , _y_pos integer , _width integer , _height integer , _group_status integer , _instruction_type text  , _style_size integer , _sending_flag text  ); ");

                // bookshelf_set from the version-14 step already has both version columns, so
                // these ALTERs run only for a table lacking them.
                if(!Cushion_list.contains("_update_send_version"))
                {
                    database.execSQL("ALTER TABLE bookshelf_set ADD COLUMN _update_send_version long");
                }
                if(!Cushion_list.contains("_update_receive_version"))
                {
                    database.execSQL("ALTER TABLE bookshelf_set ADD COLUMN _update_receive_version long");
                }
            }

            // New tables first, then the purchase columns, then the indexes. CREATE INDEX on
            // _buyMember and _buyStore fails unless both columns exist by then.
            if (oldVersion < 24) {
                database.execSQL("create table series_info ( _series_id integer not null, _update_date long not null default 0, _last_access_date long not null default 0 );");
                database.execSQL("create table unpurchase_books ( _uuid text not null, _title_kana text not null, _series_id integer not null, _series_no numeric, _thumbnail_id text not null, _thumbnail blob, _rating text, _derivery_service_type integer not null, _is_wauri integer not null  );");
                // Checked per table: books_server and sample_books_server are read separately,
                // since either may already have the columns.
                List<String> Cushion_list = getColumnNames(database, "books_server");
                if(!Cushion_list.contains("_buyStore"))
                {
                    // Existing purchased-book rows get 1 here, whereas fresh installs default to
                    // 0.
                    database.execSQL("ALTER TABLE books_server ADD COLUMN _buyStore integer default 1");
                }
                if(!Cushion_list.contains("_buyMember"))
                {
                    database.execSQL("ALTER TABLE books_server ADD COLUMN _buyMember integer default 1");
                }
                Cushion_list = getColumnNames(database, "sample_books_server");
                if(!Cushion_list.contains("_buyStore"))
                {
                    database.execSQL("ALTER TABLE sample_books_server ADD COLUMN _buyStore integer default 1");
                }
                if(!Cushion_list.contains("_buyMember"))
                {
                    database.execSQL("ALTER TABLE sample_books_server ADD COLUMN _buyMember integer default 1");
                }
                // Runs unconditionally after the guarded ALTERs, which ensure both columns exist,
                // but it throws if the index already exists.
                database.execSQL("create index server_buy_info_index on books_server(_buyMember,_buyStore);");
                database.execSQL("create index sample_server_buy_info_index on sample_books_server(_buyMember,_buyStore);");
            }

            // unpurchase_books from the version-24 step already has _derivery_service_type, so for
            // a database older than 24 the check skips the ALTER.
            if (oldVersion < 25) {
                List<String> unpurchase_list = getColumnNames(database, "unpurchase_books");
                if(!unpurchase_list.contains("_derivery_service_type")) {
                    database.execSQL("ALTER TABLE unpurchase_books ADD COLUMN _derivery_service_type integer");
                }
                database.execSQL("create table ksubscription_book_info ( _id integer primary key autoincrement, _uuid text not null, _last_confirm_date long  ); ");
                database.execSQL("create table ksubscriptionReadingNotes ( _id integer primary key autoincrement, _uuid text not null, _read_secondes long, _read_rate real, _read_start_rate real, _read_end_rate real, _read_start_page long, _read_end_page long, _read_amount_page long,_read_min_rate real, _read_max_rate real, _read_start_time text, _read_end_time text, _read_pages text ); ");
            }

            // Adds _book_ids only when absent; fresh installs get it from CREATE_BOOKSHELVES_SQL.
            if (oldVersion < 26) {
                List<String> unpurchase_list = getColumnNames(database, "bookshelves");
                if(!unpurchase_list.contains("_book_ids")) {
                    database.execSQL("ALTER TABLE bookshelves ADD COLUMN _book_ids text");
                }
            }

            // ksubscriptionReadingNotes created in the version-25 step already has _read_pages, so
            // the ALTER only runs for tables without it.
            if (oldVersion < 27) {
                List<String> list3 = getColumnNames(database, "ksubscriptionReadingNotes");
                if(!list3.contains("_read_pages")) {
                    database.execSQL("ALTER TABLE ksubscriptionReadingNotes ADD COLUMN _read_pages text");
                }
                database.execSQL("create table ksubscription_download_notice_info ( _uuid text not null, _title text not null, _uri text, _hl text ); ");
            }
            // Brings bookshelves, auto_sync_bookshelf_set and auto_sync_bookshelf up to date
            // column by column, then creates seven objects: six tables and the
            // external_link_product index.
            if(oldVersion < 28){
                List<String> list = getColumnNames(database, "bookshelves");
                if(!list.contains("_order")) {
                    // Upgraded rows get the text '1'; fresh installs use the integer literal
                    // default from onCreate in the same text column.
                    database.execSQL("ALTER TABLE bookshelves ADD COLUMN _order text default '1'");
                }
                if(!list.contains("_order_prev")) {
                    database.execSQL("ALTER TABLE bookshelves ADD COLUMN _order_prev text default '1'");
                }
                if(!list.contains("_order_change_time")) {
                    database.execSQL("ALTER TABLE bookshelves ADD COLUMN _order_change_time long");
                }
                if(!list.contains("_style_size")) {
                    // Shelves present at upgrade get 3 here. The version-29 step then subtracts 1,
                    // so a database coming from 27 ends with 2, the onCreate default.
                    database.execSQL("ALTER TABLE bookshelves ADD COLUMN _style_size integer default 3");
                }
                if(!list.contains("_new_skin_id")) {
                    database.execSQL("ALTER TABLE bookshelves ADD COLUMN _new_skin_id text");
                }
                if(!list.contains("_group_kbn")) {
                    database.execSQL("ALTER TABLE bookshelves ADD COLUMN _group_kbn integer default 0");
                }
                if(!list.contains("_last_add_book_at")) {
                    database.execSQL("ALTER TABLE bookshelves ADD COLUMN _last_add_book_at long");
                }

                // Uses the class-load timestamp constant, so every pre-existing shelf gets the
                // same _create_at value.
                if(!list.contains("_create_at")) {
                	database.execSQL(ADD_BOOKSHELVES_CREATE_AT_SQL);
                }
                
                // auto_sync_bookshelf_set and auto_sync_bookshelf from the version-23 step already
                // contain these columns, so most databases skip the ALTERs.
                List<String> auto_sync_set_list = getColumnNames(database, "auto_sync_bookshelf_set");
                if(!auto_sync_set_list.contains("_auto_order")) {
                    database.execSQL("ALTER TABLE auto_sync_bookshelf_set ADD COLUMN _auto_order text");
                }
                if(!auto_sync_set_list.contains("_manual_order_time")) {
                    database.execSQL("ALTER TABLE auto_sync_bookshelf_set ADD COLUMN _manual_order_time text");
                }
                List<String> auto_sync_shelf_list = getColumnNames(database, "auto_sync_bookshelf");
                if(!auto_sync_shelf_list.contains("_auto_order")) {
                    database.execSQL("ALTER TABLE auto_sync_bookshelf ADD COLUMN _auto_order text");
                }
                if(!auto_sync_shelf_list.contains("_auto_order_history")) {
                    database.execSQL("ALTER TABLE auto_sync_bookshelf ADD COLUMN _auto_order_history text");
                }
                if(!auto_sync_shelf_list.contains("_manual_order_time")) {
                    database.execSQL("ALTER TABLE auto_sync_bookshelf ADD COLUMN _manual_order_time text");
                }
                if(!auto_sync_shelf_list.contains("_create_date")) {
                    database.execSQL("ALTER TABLE auto_sync_bookshelf ADD COLUMN _create_date text");
                }
                if(!auto_sync_shelf_list.contains("_skin_setting_id")) {
                    database.execSQL("ALTER TABLE auto_sync_bookshelf ADD COLUMN _skin_setting_id text");
                }
                if(!auto_sync_shelf_list.contains("_cover_type")) {
                    database.execSQL("ALTER TABLE auto_sync_bookshelf ADD COLUMN _cover_type integer");
                }
                if(!auto_sync_shelf_list.contains("_original_id")) {
                    database.execSQL("ALTER TABLE auto_sync_bookshelf ADD COLUMN _original_id text");
                }
                if(!auto_sync_shelf_list.contains("_display_flag")) {
                    database.execSQL("ALTER TABLE auto_sync_bookshelf ADD COLUMN _display_flag integer");
                }
                if(!auto_sync_shelf_list.contains("_x_pos")) {
                    database.execSQL("ALTER TABLE auto_sync_bookshelf ADD COLUMN _x_pos integer");
                }
                if(!auto_sync_shelf_list.contains("_y_pos")) {
                    database.execSQL("ALTER TABLE auto_sync_bookshelf ADD COLUMN _y_pos integer");
                }
                if(!auto_sync_shelf_list.contains("_width")) {
                    database.execSQL("ALTER TABLE auto_sync_bookshelf ADD COLUMN _width integer");
                }
                if(!auto_sync_shelf_list.contains("_height")) {
                    database.execSQL("ALTER TABLE auto_sync_bookshelf ADD COLUMN _height integer");
                }
                if(!auto_sync_shelf_list.contains("_group_status")) {
                    database.execSQL("ALTER TABLE auto_sync_bookshelf ADD COLUMN _group_status integer");
                }
                
                // Unguarded creates: these tables must not already exist, or execSQL throws and
                // the upgrade rolls back.
                database.execSQL("create table cover ( _book_shelf_id integer primary key autoincrement, _cover_type integer not null, _cover_original_id text, _display_flg integer not null, _x_pos integer not null, _y_pos integer not null, _width integer not null, _height integer not null, _ratio float not null default 1 ); ");
                database.execSQL("create table new_skins ( _new_skin_id text primary key , _name text not null, _name_kana text, _description_text text, _buy_time long not null default 0, _apply_time long not null default 0, _type integer not null, _download_flg integer not null, _delete_flg integer not null default 0, _bundle_flg integer not null ); ");
                // Created after new_skins, the table its foreign key references.
                database.execSQL("create table new_skins_setting ( _new_skin_id text primary key, _theme integer not null, _background text not null, _add_button_icon text, _add_button_background text, _title_background text, _title_background_opacity integer, foreign key(_new_skin_id) references new_skins(_new_skin_id) ); ");
                database.execSQL("create table bookshelf_books ( _id integer not null, _uuid text not null, _book_type text, _empty_book_flag text not null, _add_book_at long not null, _display_order long not null default 0 ); ");
                database.execSQL("create table auto_sync_book ( _id integer primary key autoincrement, _auto_sync_set_id text not null, _auto_sync_shelf_id text not null, _shelf_id text not null, _book_id text, _add_book_at text, _sending_flag text not null  ); ");
                database.execSQL("create table external_link_product ( _id integer primary key autoincrement, _type text not null, _uuid text not null, _title text not null, _url text not null, _uri text not null, _thumbnail_image_url text not null, _external_service_id text, _isbn text, _register_at long  ); ");
                database.execSQL("create index external_link_product_uuid_index on external_link_product(_uuid);");
                
            }

            // Runs after the version-28 step in the same upgrade, so bookshelf_books exists before
            // its indexes are built.
            if(oldVersion < 29) {
                
                database.execSQL("CREATE INDEX bookshelf_books_index on bookshelf_books (_id,_uuid)");
                database.execSQL("CREATE INDEX bookshelf_books_uuid_index on bookshelf_books (_uuid)");
                
                List<String> auto_sync_shelf_list = getColumnNames(database, "auto_sync_bookshelf");
                if(!auto_sync_shelf_list.contains("_style_size")) {
                    database.execSQL("ALTER TABLE auto_sync_bookshelf ADD COLUMN _style_size integer");
                }
                // Lowers every shelf's _style_size by 1 unconditionally; a shelf with 3 becomes 2.
                // The block runs only while oldVersion is below 29, so a database is adjusted
                // once. It also assumes the values follow the old numbering, one higher than
                // today's.
                database.execSQL(" UPDATE bookshelves SET _style_size = _style_size- 1");
            }

            // unpurchase_books from the version-24 step already has _is_wauri, so only tables
            // missing it get the column, with default 0.
            if(oldVersion < 30) {
                List<String> unpurchase_list = getColumnNames(database, "unpurchase_books");
                if(!unpurchase_list.contains("_is_wauri")) {
                    database.execSQL("ALTER TABLE unpurchase_books ADD COLUMN _is_wauri integer default 0");
                }
            }
            // Uses the same DDL constant as onCreate. This block must stay last, since it matches
            // the current VERSION.
            if(oldVersion < 31) {
                database.execSQL(CREATE_SEARCH_HISTORY_SQL);
            }
        }
    }
}
