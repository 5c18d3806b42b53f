/*
 * Stores and reads rows of the auto_sync_bookshelf SQLite table, which queue shelf changes and
 * track each row's progress through a sending flag. updateRecord writes the waiting flag, and
 * insertRecord stores whatever flag the record carries. resetSendingFlags moves every row to the
 * sending state, and markSendingDone or deleteSendingFlagged then act only on rows still in that
 * state. Reads fill AutoSyncRecord holders or, for a whole set, ItemRecord objects with a
 * StyleSizeData attached. Every method works on the one SQLiteDatabase passed to the constructor
 * and closes the cursors it opens.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.Arrays;

import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.ItemRecord;
import jp.galnorex.kreader.android.epub.support.StyleSizeData;

import util001.framework.init.AppStrings;

public class AutoSyncBookshelfDao {

    /**
     * Database handle from the constructor. This class never opens or closes it, so its lifetime
     * belongs to the caller, and every method below shares it.
     */
    protected SQLiteDatabase db;
    public AutoSyncBookshelfDao(SQLiteDatabase db_) {
        db = db_;
    }

    /* 全取得
     */
    private Cursor queryAll() {
        // Returns an open cursor over every row in _id order. The caller must close it, as
        // countRecords does.
        SQLiteQueryBuilder query = new SQLiteQueryBuilder();
        query.setTables("auto_sync_bookshelf");
        // 全件取得
        return query.query(db, null, null, null, null, null, "_id");
    }

    /**
     * Returns an open cursor over the rows of one auto sync set in _id order, and the caller
     * closes it. The long id is bound as its decimal string, so 42 is compared as the text 42
     * against the text column _auto_sync_set_id.
     */
    private Cursor queryBySetId(
            long autoSyncSetId_){
        SQLiteQueryBuilder query = new SQLiteQueryBuilder();
        query.setTables("auto_sync_bookshelf");
        String where = "_auto_sync_set_id = ?";
        String[] whereArgs = { String.valueOf(autoSyncSetId_)};
        
        // 該当取得
        return query.query(db, null, where, whereArgs, null, null, "_id");
    }

    /**
     * Removes every row of the shelf, whatever its sending flag or instruction type. A shelf with
     * no rows leaves the table unchanged.
     */
    public void deleteByShelfId(String shelfId) {
        String where = "_shelf_id = ?";
        String[] whereArgs = { shelfId };
        db.delete("auto_sync_bookshelf", where, whereArgs);
    }

    public void deleteBySetIds(String[] setIds) {
        // A null or empty array does nothing, which also keeps the statement from getting an empty
        // IN list.
        if(null != setIds && setIds.length > 0) {
            // one "?" placeholder per id, the ids are passed as bind arguments
            String[] flagArray = new String[setIds.length];
            Arrays.fill(flagArray, "?");
            // The placeholders are joined with AppStrings.LIST_SEPARATOR, so three ids give three
            // placeholders. The separator must keep the IN list valid SQL.
            String idsStr = EpubTextUtils.joinStrings(flagArray, AppStrings.LIST_SEPARATOR);
            String where = "_auto_sync_set_id IN ( "+idsStr+" ) ";
            // setIds doubles as the bind arguments, so its order matches the placeholders one for
            // one.
            db.delete("auto_sync_bookshelf", where, setIds);
        }
    }

    /**
     * Deletes only rows in the sending state, such as those left by resetSendingFlags. Rows in any
     * other state survive.
     */
    public void deleteSendingFlagged() {
        String where = "_sending_flag = ?";
        String[] whereArgs = { AppStrings.SENDING_FLAG_SENDING };
        db.delete("auto_sync_bookshelf", where, whereArgs);
    }

    public boolean existsByShelfAndFlag(String shelfId, String sendingFlag) {
        // COUNT always yields exactly one row, so moveToFirst succeeds and column 0 holds the
        // match count, which is zero when nothing matches.
        Cursor cursor = db.rawQuery("SELECT COUNT(1) FROM auto_sync_bookshelf "
                        + "WHERE _shelf_id = ? AND _sending_flag = ? ",
                new String[] { shelfId, sendingFlag });
        cursor.moveToFirst();
        try {
            int count = cursor.getInt(0);
            return (count > 0);
        } finally {
            cursor.close();
        }
    }

    public boolean existsByShelfFlagInstruction(String shelfId, String sendingFlag, String instructionType) {
        // Same check as existsByShelfAndFlag with the instruction type added to the filter. A null
        // shelf id returns false before any query runs. insertRecord relies on this to skip
        // duplicate waiting rows.
        if(null == shelfId) return false;
        Cursor cursor = db.rawQuery("SELECT COUNT(1) FROM auto_sync_bookshelf "
                        + "WHERE _shelf_id = ? AND _sending_flag = ? AND _instruction_type = ? ",
                new String[] { shelfId, sendingFlag, instructionType });
        cursor.moveToFirst();
        try {
            int count = cursor.getInt(0);
            return (count > 0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns null when no row matches. Only the eight columns read below are filled. The order,
     * layout, cover and style fields of the record stay null.
     */
    public AutoSyncRecord findByShelfAndFlag(String shelfId, String sendingFlag) {
        AutoSyncRecord record = null;

        Cursor cursor = db
                .rawQuery(
                        "SELECT * FROM auto_sync_bookshelf "
                                + "WHERE _shelf_id = ? AND _sending_flag = ? ",
                        new String[]{shelfId, sendingFlag});
        try {
            // the last matching row wins
            while (cursor.moveToNext()){
                record = new AutoSyncRecord();

                int columnIndex;

                columnIndex = cursor.getColumnIndex("_id");
                record.setId(cursor.getLong(columnIndex));
                columnIndex = cursor.getColumnIndex("_auto_sync_set_id");
                record.setAutoSyncSetId(cursor.getLong(columnIndex));
                columnIndex = cursor.getColumnIndex("_shelf_id");
                record.setShelfId(cursor.getString(columnIndex));
                columnIndex = cursor.getColumnIndex("_shelf_name");
                record.setShelfName(cursor.getString(columnIndex));
                columnIndex = cursor.getColumnIndex("_skin_id");
                record.setSkinId(cursor.getString(columnIndex));
                columnIndex = cursor.getColumnIndex("_book_ids");
                record.setBookIds(cursor.getString(columnIndex));
                columnIndex = cursor.getColumnIndex("_instruction_type");
                record.setInstructionType(cursor.getString(columnIndex));
                columnIndex = cursor.getColumnIndex("_sending_flag");
                record.setSendingFlag(cursor.getString(columnIndex));
            }
        } finally {
            cursor.close();
        }

        return record;
    }

    /**
     * Same mapping as findByShelfAndFlag, with the instruction type as a third filter. Returns
     * null when nothing matches.
     */
    public AutoSyncRecord findByShelfFlagInstruction(String shelfId, String sendingFlag, String instructionType) {
        AutoSyncRecord record = null;

        Cursor cursor = db
                .rawQuery(
                        "SELECT * FROM auto_sync_bookshelf "
                                + "WHERE _shelf_id = ? AND _sending_flag = ? AND _instruction_type = ? ",
                        new String[]{shelfId, sendingFlag, instructionType});
        try {
            // the last matching row wins
            while (cursor.moveToNext()){
                record = new AutoSyncRecord();

                int columnIndex;

                columnIndex = cursor.getColumnIndex("_id");
                record.setId(cursor.getLong(columnIndex));
                columnIndex = cursor.getColumnIndex("_auto_sync_set_id");
                record.setAutoSyncSetId(cursor.getLong(columnIndex));
                columnIndex = cursor.getColumnIndex("_shelf_id");
                record.setShelfId(cursor.getString(columnIndex));
                columnIndex = cursor.getColumnIndex("_shelf_name");
                record.setShelfName(cursor.getString(columnIndex));
                columnIndex = cursor.getColumnIndex("_skin_id");
                record.setSkinId(cursor.getString(columnIndex));
                columnIndex = cursor.getColumnIndex("_book_ids");
                record.setBookIds(cursor.getString(columnIndex));
                columnIndex = cursor.getColumnIndex("_instruction_type");
                record.setInstructionType(cursor.getString(columnIndex));
                columnIndex = cursor.getColumnIndex("_sending_flag");
                record.setSendingFlag(cursor.getString(columnIndex));
            }
        } finally {
            cursor.close();
        }

        return record;
    }

    /**
     * Slot i holds the i-th row of the set in _id order, because the array is sized by getCount
     * and filled at getPosition. For example, a set of three rows gives slots 0, 1 and 2. An empty
     * set gives an empty array. The sending flag column is not read here, so that field stays null
     * in each record.
     */
    public AutoSyncRecord[] findRecordsBySetId(long autoSyncSetId_){
        Cursor query_result = queryBySetId(autoSyncSetId_);

        AutoSyncRecord[] return_val = new AutoSyncRecord[query_result.getCount()];
        try {
            while (query_result.moveToNext()){
                return_val[query_result.getPosition()]  = new AutoSyncRecord();

                int columnIndex;

                columnIndex = query_result.getColumnIndex("_id");
                return_val[query_result.getPosition()].setId(query_result.getLong(columnIndex));
                columnIndex = query_result.getColumnIndex("_auto_sync_set_id");
                return_val[query_result.getPosition()].setAutoSyncSetId(query_result.getLong(columnIndex));
                columnIndex = query_result.getColumnIndex("_shelf_id");
                return_val[query_result.getPosition()].setShelfId(query_result.getString(columnIndex));
                columnIndex = query_result.getColumnIndex("_shelf_name");
                return_val[query_result.getPosition()].setShelfName(query_result.getString(columnIndex));
                columnIndex = query_result.getColumnIndex("_skin_id");
                return_val[query_result.getPosition()].setSkinId(query_result.getString(columnIndex));
                columnIndex = query_result.getColumnIndex("_book_ids");
                return_val[query_result.getPosition()].setBookIds(query_result.getString(columnIndex));
                columnIndex = query_result.getColumnIndex("_instruction_type");
                return_val[query_result.getPosition()].setInstructionType(query_result.getString(columnIndex));
            }
        } finally {
            query_result.close();
        }

        return return_val;
    }

    /**
     * Returns one ItemRecord per row of the set in _id order, with each slot indexed by cursor
     * position. An empty set gives an empty array, never null.
     */
    public ItemRecord[] loadBookshelfItems(long autoSyncSetId_){
        Cursor query_result = queryBySetId(autoSyncSetId_);
        // The array length is fixed from getCount before the loop, so every slot is filled exactly
        // once as the cursor walks the rows.
        ItemRecord[] return_val = new ItemRecord[query_result.getCount()];
        try {
            while (query_result.moveToNext()){
                return_val[query_result.getPosition()]  = new ItemRecord();

                int columnIndex;

                // The row _id is stored through setTimeStamp and the set id through setUpdateTime,
                // so readers of the returned items find those values under these names.
                columnIndex = query_result.getColumnIndex("_id");
                return_val[query_result.getPosition()].setTimeStamp(query_result.getLong(columnIndex));
                columnIndex = query_result.getColumnIndex("_auto_sync_set_id");
                return_val[query_result.getPosition()].setUpdateTime(query_result.getLong(columnIndex));
                columnIndex = query_result.getColumnIndex("_shelf_id");
                return_val[query_result.getPosition()].setShelfId(query_result.getString(columnIndex));
                columnIndex = query_result.getColumnIndex("_shelf_name");
                return_val[query_result.getPosition()].setShelfName(query_result.getString(columnIndex));
                columnIndex = query_result.getColumnIndex("_skin_id");
                return_val[query_result.getPosition()].setSkinId(query_result.getString(columnIndex));
                columnIndex = query_result.getColumnIndex("_instruction_type");
                return_val[query_result.getPosition()].setInstructionType(query_result.getString(columnIndex));
                // The columns from here on, including integer-typed ones such as _x_pos and
                // _cover_type, are read with getString, so ItemRecord receives their text form.
                columnIndex = query_result.getColumnIndex("_auto_order");
                return_val[query_result.getPosition()].setAutoOrder(query_result.getString(columnIndex));
                columnIndex = query_result.getColumnIndex("_auto_order_history");
                return_val[query_result.getPosition()].setAutoOrderHistory(query_result.getString(columnIndex));
                columnIndex = query_result.getColumnIndex("_manual_order_time");
                return_val[query_result.getPosition()].setManualOrderTime(query_result.getString(columnIndex));
                columnIndex = query_result.getColumnIndex("_create_date");
                return_val[query_result.getPosition()].setCreateDate(query_result.getString(columnIndex));
                columnIndex = query_result.getColumnIndex("_skin_setting_id");
                return_val[query_result.getPosition()].setSkinSettingId(query_result.getString(columnIndex));
                columnIndex = query_result.getColumnIndex("_cover_type");
                return_val[query_result.getPosition()].setCoverType(query_result.getString(columnIndex));
                columnIndex = query_result.getColumnIndex("_original_id");
                return_val[query_result.getPosition()].setOriginalId(query_result.getString(columnIndex));
                columnIndex = query_result.getColumnIndex("_display_flag");
                return_val[query_result.getPosition()].setDisplayFlag(query_result.getString(columnIndex));
                columnIndex = query_result.getColumnIndex("_x_pos");
                return_val[query_result.getPosition()].setXPos(query_result.getString(columnIndex));
                columnIndex = query_result.getColumnIndex("_y_pos");
                return_val[query_result.getPosition()].setYPos(query_result.getString(columnIndex));
                columnIndex = query_result.getColumnIndex("_width");
                return_val[query_result.getPosition()].setWidth(query_result.getString(columnIndex));
                columnIndex = query_result.getColumnIndex("_height");
                return_val[query_result.getPosition()].setHeight(query_result.getString(columnIndex));
                columnIndex = query_result.getColumnIndex("_group_status");
                return_val[query_result.getPosition()].setGroupStatus(query_result.getString(columnIndex));
                // _style_size is not a plain ItemRecord field. It is carried in a StyleSizeData
                // attached as additional info.
                StyleSizeData ssd = new StyleSizeData();
                // The StyleSizeData is created fresh per row, so items never share one instance.
                columnIndex = query_result.getColumnIndex("_style_size");
                ssd.setStyleSize(query_result.getString(columnIndex));
                return_val[query_result.getPosition()].setAdditionalInfo(ssd);
            }
        } finally {
            query_result.close();
        }

        return return_val;

    }


    /**
     * Counts by loading every row through queryAll and reading the cursor size, so the cost grows
     * with the table.
     */
    public long countRecords() {
        Cursor cursor = queryAll();
        long count = cursor.getCount();
        cursor.close();
        return count;
    }

    public long insertRecord(AutoSyncRecord record) {

        String sendingFlag = record.getSendingFlag();
        // Only a waiting record is checked for duplicates. If the shelf already has a waiting row
        // with the same instruction type, nothing is inserted and -1 is returned, which is also
        // what SQLiteDatabase.insert returns on failure. Records with any other flag go straight
        // to the insert.
        if (AppStrings.SENDING_FLAG_WAITING.equals(sendingFlag)) {
            boolean exists = existsByShelfFlagInstruction(record.getShelfId(),
                    record.getSendingFlag(),
                    record.getInstructionType());
            if (exists) {
                return -1;
            }
        }

        // Every table column except _id is written, and _id is assigned by autoincrement. String
        // values land in integer columns such as _x_pos, where SQLite's integer affinity stores
        // numeric text as a number.
        ContentValues values = new ContentValues();
        values.put("_auto_sync_set_id", record.getAutoSyncSetId());
        values.put("_shelf_id", record.getShelfId());
        values.put("_shelf_name", record.getShelfName());
        values.put("_set_id", record.getSetId());
        values.put("_skin_id", record.getSkinId());
        values.put("_book_ids", record.getBookIds());
        values.put("_instruction_type", record.getInstructionType());
        values.put("_sending_flag", record.getSendingFlag());
        values.put("_create_date", record.getCreateDate());
        values.put("_auto_order", record.getAutoOrder());
        values.put("_auto_order_history", record.getAutoOrderHistory());
        values.put("_manual_order_time", record.getManualOrderTime());
        values.put("_skin_setting_id", record.getSkinSettingId());
        values.put("_group_status", record.getGroupStatus());
        values.put("_cover_type", record.getCoverType());
        values.put("_original_id", record.getOriginalId());
        values.put("_display_flag", record.getDisplayFlag());
        values.put("_x_pos", record.getXPos());
        values.put("_y_pos", record.getYPos());
        values.put("_width", record.getWidth());
        values.put("_height", record.getHeight());
        values.put("_style_size", record.getStyleSize());

        // _auto_sync_set_id, _shelf_id and _set_id are NOT NULL, so a record with a null shelf id
        // or set id makes insert return -1 instead of a row id.
        long id = db.insert("auto_sync_bookshelf", null, values);

        return id;
    }

    public void createTable(){
        // The DROP removes all stored rows and has no IF EXISTS clause, so the table has to exist
        // before this call. The CREATE then rebuilds the table empty with the full column list.
        db.execSQL("DROP TABLE auto_sync_bookshelf");
        db.execSQL("create table auto_sync_bookshelf ( _id integer primary key autoincrement, _auto_sync_set_id text not null, _shelf_id text not null, _shelf_name text, _set_id text not null, _skin_id text , _book_ids text , _auto_order text , _auto_order_history text , _manual_order_time text , _create_date text , _skin_setting_id text, _cover_type integer , _original_id text, _display_flag integer , _x_pos integer , _y_pos integer , _width integer , _height integer , _group_status integer , _instruction_type text  , _style_size integer , _sending_flag text  ); ");
    }

    /**
     * Moves every row in the sending state to done and leaves rows in other states alone. Running
     * it after deleteSendingFlagged finds nothing to change, because that method has already
     * removed those rows.
     */
    public void markSendingDone() {
        ContentValues values = new ContentValues();
        values.put("_sending_flag",      AppStrings.SENDING_FLAG_DONE);

        String where = "_sending_flag = ?";
        String[] whereArgs = { AppStrings.SENDING_FLAG_SENDING };

        db.update("auto_sync_bookshelf", values, where, whereArgs);
    }

    /**
     * Rewrites the waiting row or rows of the shelf and returns how many changed. The count is
     * zero when the shelf has no waiting row, and nothing is inserted in that case. Rows in the
     * sending or done state are never touched. The instruction type must be non-null, because the
     * branch below calls equals on it.
     */
    public long updateRecord(AutoSyncRecord record) {
        final ContentValues values = new ContentValues();
        // Instruction type "3" clears shelf name, skin id and book ids to NULL instead of keeping
        // the stored values. The set id column is not null, so it keeps its stored value unless
        // the record carries one.
        if(record.getInstructionType().equals("3")){
            values.putNull("_shelf_name");
            if(null != record.getSetId()) values.put("_set_id", record.getSetId());
            values.putNull("_skin_id");
            values.putNull("_book_ids");
        }else{
            // For other instruction types, a null field leaves the stored column as it is, so only
            // the values the record supplies overwrite anything.
            if(null != record.getShelfName()) values.put("_shelf_name", record.getShelfName());
            if(null != record.getSetId()) values.put("_set_id", record.getSetId());
            if(null != record.getSkinId()) values.put("_skin_id", record.getSkinId());
            if(null != record.getBookIds()) values.put("_book_ids", record.getBookIds());
        }
        values.put("_instruction_type", record.getInstructionType());
        // The filter already requires the waiting flag, so this write keeps the matched rows
        // waiting.
        values.put("_sending_flag",     AppStrings.SENDING_FLAG_WAITING );
        return db.update("auto_sync_bookshelf",
                values,
                "_shelf_id = ? AND _sending_flag = ?",
                new String[] {
                        record.getShelfId(),
                        AppStrings.SENDING_FLAG_WAITING
                });
    }

    /**
     * Puts every row into the sending state, including rows that are still waiting or already
     * done. deleteSendingFlagged and markSendingDone then act on this whole set.
     */
    public void resetSendingFlags() {
        ContentValues values = new ContentValues();
        values.put("_sending_flag", AppStrings.SENDING_FLAG_SENDING);
        db.update("auto_sync_bookshelf", values, null, null);
    }

    /**
     * Plain holder for one table row, filled by the find methods and read by insertRecord and
     * updateRecord. The two ids are longs. Every other column, numeric ones included, is kept as a
     * String.
     */
    public static class AutoSyncRecord {

        /**
         * _id from the table. insertRecord never writes it, because the database assigns it.
         */
        private long       id;

        /**
         * Written to the text column _auto_sync_set_id. queryBySetId matches on its decimal text.
         */
        private long autoSyncSetId;

        private String     shelfId;

        private String shelfName;

        /**
         * _set_id, a NOT NULL column separate from autoSyncSetId. updateRecord writes it only when
         * it is non-null.
         */
        private String     setId;

        private String     skinId;

        private String     bookIds;

        private String autoOrder;

        private String autoOrderHistory;

        private String manualOrderTime;

        private String createDate;

        private String skinSettingId;

        /**
         * coverType, displayFlag, the position and size fields, groupStatus and styleSize all map
         * to integer columns but are held as text.
         */
        private String coverType;

        private String originalId;

        private String displayFlag;

        private String xPos;

        private String yPos;

        private String width;

        private String height;

        private String groupStatus;

        /**
         * updateRecord branches on whether this equals "3", and the exists and find methods use it
         * as an exact-match filter.
         */
        private String instructionType;

        /**
         * Compared against the AppStrings sending flag constants. insertRecord checks for
         * duplicates only when this equals the waiting value.
         */
        private String     sendingFlag;

        /**
         * Written to _style_size by insertRecord. loadBookshelfItems returns that column inside a
         * StyleSizeData instead of this field.
         */
        private String styleSize;

        public AutoSyncRecord() {
            // Nop
        }

        public String getAutoOrder() {
            return autoOrder;
        }

        public void setAutoOrder(String autoOrder) {
            this.autoOrder = autoOrder;
        }

        public String getAutoOrderHistory() {
            return autoOrderHistory;
        }

        public void setAutoOrderHistory(String autoOrderHistory) {
            this.autoOrderHistory = autoOrderHistory;
        }

        public long getAutoSyncSetId() {
            return autoSyncSetId;
        }

        public void setAutoSyncSetId(long autoSyncSetId) {
            this.autoSyncSetId = autoSyncSetId;
        }

        public String getBookIds() {
            return bookIds;
        }

        public void setBookIds(String bookIds) {
            this.bookIds = bookIds;
        }

        public String getCoverType() {
            return coverType;
        }

        public void setCoverType(String coverType) {
            this.coverType = coverType;
        }

        public String getCreateDate() {
            return createDate;
        }

        public void setCreateDate(String createDate) {
            this.createDate = createDate;
        }

        public String getDisplayFlag() {
            return displayFlag;
        }

        public void setDisplayFlag(String displayFlag) {
            this.displayFlag = displayFlag;
        }

        public String getGroupStatus() {
            return groupStatus;
        }

        public void setGroupStatus(String groupStatus) {
            this.groupStatus = groupStatus;
        }

        public String getHeight() {
            return height;
        }

        public void setHeight(String height) {
            this.height = height;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getInstructionType() {
            return instructionType;
        }

        public void setInstructionType(String instructionType) {
            this.instructionType = instructionType;
        }

        public String getManualOrderTime() {
            return manualOrderTime;
        }

        public void setManualOrderTime(String manualOrderTime) {
            this.manualOrderTime = manualOrderTime;
        }

        public String getOriginalId() {
            return originalId;
        }

        public void setOriginalId(String originalId) {
            this.originalId = originalId;
        }

        public String getSendingFlag() {
            return sendingFlag;
        }

        public void setSendingFlag(String sendingFlag) {
            this.sendingFlag = sendingFlag;
        }

        public String getSetId() {
            return setId;
        }

        public void setSetId(String setId) {
            this.setId = setId;
        }

        public String getShelfId() {
            return shelfId;
        }

        public void setShelfId(String shelfId) {
            this.shelfId = shelfId;
        }

        public String getShelfName() {
            return shelfName;
        }

        public void setShelfName(String shelfName) {
            this.shelfName = shelfName;
        }

        public String getSkinId() {
            return skinId;
        }

        public void setSkinId(String skinId) {
            this.skinId = skinId;
        }

        public String getSkinSettingId() {
            return skinSettingId;
        }

        public void setSkinSettingId(String skinSettingId) {
            this.skinSettingId = skinSettingId;
        }

        public String getStyleSize() {
            return styleSize;
        }

        public void setStyleSize(String styleSize) {
            this.styleSize = styleSize;
        }

        public String getWidth() {
            return width;
        }

        public void setWidth(String width) {
            this.width = width;
        }

        /**
         * Read by insertRecord for _x_pos. A null here stores NULL in that column.
         */
        public String getXPos() {
            return xPos;
        }

        public void setXPos(String xPos) {
            this.xPos = xPos;
        }

        /**
         * Read by insertRecord for _y_pos, with the same null handling as getXPos.
         */
        public String getYPos() {
            return yPos;
        }

        public void setYPos(String yPos) {
            this.yPos = yPos;
        }
    }
}
