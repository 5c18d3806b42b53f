/*
 * Reads and writes the auto_sync_bookshelf_set table, a queue of per-set changes. Each row carries
 * an instruction type, a timestamp and a sending flag, and is mapped onto the nested AutoSyncSet
 * holder or onto BookshelfGroup. Rows move between flag values through these methods: the update
 * methods touch only rows whose flag is UNSENT (or the literal 0 in two of them),
 * clearSendingFlags marks every row SENDING, deleteBySendingFlag removes the SENDING rows, and
 * resetSendingFlag turns them into CHANGED. All work runs on the one SQLiteDatabase given to the
 * constructor, which this class never opens or closes.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.Arrays;

import jp.galnorex.kreader.android.epub.support.BookshelfGroup;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

import util001.framework.init.AppStrings;

public class AutoSyncSetDao {
	protected SQLiteDatabase sqliteDatabase;

	public AutoSyncSetDao(final SQLiteDatabase sqliteDatabase) {
		this.sqliteDatabase = sqliteDatabase;
	}

	/**
	 * Builds an UPDATE for one column of the UNSENT rows with a given _set_id. Column and
	 * instruction_type are pasted into the SQL text as they are, while the three placeholders
	 * take, in order, the new value, the update time and the set id, as updateSetName and
	 * updateBookshelfSort pass them.
	 */
	private String buildUpdateSetSql(final String column, final String instruction_type) {
		String sql = " UPDATE auto_sync_bookshelf_set SET "
				+ column
				+ " = ?, _instruction_type = "
				+ instruction_type
				+ " , _update_at = ?  "
				+ "WHERE _set_id = ? "
				+ "AND _sending_flag = "
				+ AppStrings.UNSENT;
		return sql;

	}

	/**
	 * Same shape without _update_at: the two placeholders take the new _auto_order and the set id,
	 * so the row's timestamp is left as it was.
	 */
	private String buildUpdateOrderSql(final String instruction_type) {
		String sql = " UPDATE auto_sync_bookshelf_set SET "
				+ "_auto_order = ?, _instruction_type = "
				+ instruction_type
				+ " WHERE _set_id = ? "
				+ "AND _sending_flag = "
				+ AppStrings.UNSENT;
		return sql;

	}

	/**
	 * Cursor over every row with no filter, sorted by _id ascending; findAll and findAllUnits read
	 * it in that order and close it themselves.
	 */
	private Cursor queryAll() {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("auto_sync_bookshelf_set");

		Cursor c = qb.query(sqliteDatabase, null, null, null, null, null, "_id");

		return c;
	}

	public void deleteById(final long id) {
		String whereClause = "_id = ?";
		String[] whereArgs = new String[] { String.valueOf(id) };
		sqliteDatabase.delete("auto_sync_bookshelf_set", whereClause, whereArgs);
	}

	public void deleteByIds(final String[] ids) {

		// A null or empty array returns before any SQL runs, so an empty IN ( ) list is never
		// built.
		if (ids == null || ids.length <= 0) {
			return;
		}
		String[] paramArray = new String[ids.length];
		Arrays.fill(paramArray, "?");
		// one placeholder per id; the ids are passed as bind arguments
		String paramsql = EpubTextUtils.joinStrings(paramArray, AppStrings.SEPARATOR);
		String whereClause = "_id IN ( " + paramsql + " ) ";
		// ids doubles as the bind array, so its length must match the placeholder count, which the
		// fill above guarantees; two ids give two placeholders joined by AppStrings.SEPARATOR.
		sqliteDatabase.delete("auto_sync_bookshelf_set", whereClause, ids);
	}

	/**
	 * Removes every row currently flagged SENDING, whatever its set.
	 */
	public void deleteBySendingFlag() {

		String whereClause = "_sending_flag = ?";
		String[] whereArgs = new String[] { AppStrings.SENDING };
		sqliteDatabase.delete("auto_sync_bookshelf_set", whereClause, whereArgs);
	}

	public boolean hasPending() {
		String sql = "SELECT COUNT(1) FROM auto_sync_bookshelf_set WHERE _sending_flag = ?";
		Cursor c = sqliteDatabase.rawQuery(sql, new String[] { AppStrings.UNSENT });

		// COUNT always yields exactly one row, so moveToFirst leaves the cursor on a readable row.
		c.moveToFirst();
		int count;
		try {
			count = c.getInt(0);
		} finally {
			c.close();
		}
		// Any count of one or more means pending.
		if (count <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the UNSENT row with the highest _id, or null when there is none; the loop reads only
	 * the first row of the descending order and breaks. _auto_order and _manual_order_time are not
	 * read, so those fields stay null on the result.
	 */
	public AutoSyncSet findLatestPending() {
		AutoSyncSet e = new AutoSyncSet();
		String sql = "SELECT * FROM auto_sync_bookshelf_set WHERE _sending_flag = ?  "
				+ "ORDER BY _id DESC";

		Cursor c = sqliteDatabase.rawQuery(sql, new String[] { AppStrings.UNSENT });

		try {
			int count = c.getCount();
			if (count <= 0) {
				return null;
			}

			for (boolean has = c.moveToNext(); has; has = c.moveToNext()) {
				e = new AutoSyncSet();
				e.setId(c.getLong(c.getColumnIndex("_id")));
				e.setSetId(c.getString(c.getColumnIndex("_set_id")));
				e.setSetName(c.getString(c.getColumnIndex("_set_name")));
				e.setBookshelfSort(c.getString(c.getColumnIndex("_bookshelf_sort")));
				e.setInstructionType(c.getString(c.getColumnIndex("_instruction_type")));
				e.setUpdateAt(c.getLong(c.getColumnIndex("_update_at")));
				e.setSendingFlag(c.getString(c.getColumnIndex("_sending_flag")));
				break;

			}
		} finally {
			c.close();
		}
		return e;

	}

	/**
	 * The array is sized from the row count up front and each row is stored at the cursor's
	 * position, which runs from 0 to count-1 as moveToNext advances from before the first row. An
	 * empty table gives an empty array, not null, and autoOrder and manualOrderTime are left
	 * unset.
	 */
	public AutoSyncSet[] findAll() {
		Cursor c = queryAll();
		AutoSyncSet[] array = new AutoSyncSet[c.getCount()];

		try {
			for (boolean has = c.moveToNext(); has; has = c.moveToNext()) {
				array[c.getPosition()] = new AutoSyncSet();
				array[c.getPosition()].setId(c.getLong(c.getColumnIndex("_id")));
				array[c.getPosition()].setSetId(c.getString(c.getColumnIndex("_set_id")));
				array[c.getPosition()].setSetName(c.getString(c.getColumnIndex("_set_name")));
				array[c.getPosition()].setBookshelfSort(c.getString(c.getColumnIndex("_bookshelf_sort")));
				array[c.getPosition()].setInstructionType(c.getString(c.getColumnIndex("_instruction_type")));
				array[c.getPosition()].setUpdateAt(c.getLong(c.getColumnIndex("_update_at")));
				array[c.getPosition()].setSendingFlag(c.getString(c.getColumnIndex("_sending_flag")));
			}
		} finally {
			c.close();
		}

		return array;
	}

	/**
	 * Same walk as findAll but fills BookshelfGroup objects, including _auto_order and
	 * _manual_order_time, and maps _update_at to the modified time.
	 */
	public BookshelfGroup[] findAllUnits() {
		Cursor c = queryAll();
		BookshelfGroup[] array = new BookshelfGroup[c.getCount()];

		try {
			for (boolean has = c.moveToNext(); has; has = c.moveToNext()) {
				array[c.getPosition()] = new BookshelfGroup();
				array[c.getPosition()].setId(c.getLong(c.getColumnIndex("_id")));
				array[c.getPosition()].setBookshelfSetId(c.getString(c.getColumnIndex("_set_id")));
				array[c.getPosition()].setName(c.getString(c.getColumnIndex("_set_name")));
				array[c.getPosition()].setSortType(c.getString(c.getColumnIndex("_bookshelf_sort")));
				array[c.getPosition()].setInstructionType(c.getString(c.getColumnIndex("_instruction_type")));
				array[c.getPosition()].setAutoOrder(c.getString(c.getColumnIndex("_auto_order")));
				array[c.getPosition()].setManualOrderTime(c.getString(c.getColumnIndex("_manual_order_time")));
				array[c.getPosition()].setModifiedTime(c.getLong(c.getColumnIndex("_update_at")));
			}
		} finally {
			c.close();
		}

		return array;
	}

	/**
	 * _id is left out so SQLite assigns it; the result is the new row id, or -1 when the insert
	 * fails, for example when a not-null column such as _set_id or _instruction_type is null.
	 */
	public long insert(AutoSyncSet set) {
		ContentValues v = new ContentValues();
		v.put("_set_id", set.getSetId());
		v.put("_set_name", set.getSetName());
		v.put("_bookshelf_sort", set.getBookshelfSort());
		v.put("_instruction_type", set.getInstructionType());
		v.put("_update_at", set.getUpdateAt());
		v.put("_sending_flag", set.getSendingFlag());
		v.put("_auto_order", set.getAutoOrder());
		v.put("_manual_order_time", set.getManualOrderTime());
		return sqliteDatabase.insert("auto_sync_bookshelf_set", null, v);
	}

	public void updateSetName(String setName, String setId) {
		// Parameter order must match the placeholders of buildUpdateSetSql: value, current time in
		// milliseconds, set id. The instruction type here is always CHANGED.
		Object[] params = new Object[] { setName, System.currentTimeMillis(), setId };
		sqliteDatabase.execSQL(buildUpdateSetSql("_set_name", AppStrings.CHANGED), params);
	}

	public void updateBookshelfSort(String bookshelfSort, String setId, String instructionType) {
		Object[] params = new Object[] { bookshelfSort, System.currentTimeMillis(), setId };
		// Unlike updateSetName, the caller chooses the instruction type, which is pasted into the
		// SQL rather than bound.
		sqliteDatabase.execSQL(buildUpdateSetSql("_bookshelf_sort", instructionType), params);
	}

	/**
	 * Writes _auto_order and the instruction type on the UNSENT rows for setId; _update_at is not
	 * changed.
	 */
	public void updateInstructionType(String setId, String autoOrder, String instructionType) {
		Object[] params = new Object[] { autoOrder, setId };
		sqliteDatabase.execSQL(buildUpdateOrderSql(instructionType), params);
	}

	public void updateSortAndOrder(String bookshelfSort, String setId, String autoOrder, String instructionType, String manualOrderTime) {
		// All five values are bound, the instruction type included, in the order of the SET list,
		// with the set id last for the WHERE. Rows are matched with the literal _sending_flag = 0,
		// and _update_at is not changed.
		Object[] params = new Object[] { bookshelfSort, autoOrder, instructionType, manualOrderTime, setId };
		sqliteDatabase.execSQL(
				" UPDATE auto_sync_bookshelf_set SET " +
				"_bookshelf_sort = ?, " +
				"_auto_order = ?, " +
				"_instruction_type = ?, " +
				"_manual_order_time = ?  " +
				"WHERE " +
				"_set_id = ? " +
				"AND " +
				"_sending_flag = 0",
				params);
	}

	/**
	 * Drops and recreates the table, so every queued row is lost. DROP has no IF EXISTS, so the
	 * table must exist or execSQL throws before the create runs; the new schema leaves _set_name,
	 * _bookshelf_sort, _auto_order and _manual_order_time nullable.
	 */
	public void recreateTable() {
		String dropSql = "DROP TABLE auto_sync_bookshelf_set";
		String createSql = "create table "
				+ "auto_sync_bookshelf_set ( "
				+ "_id integer primary key autoincrement, "
				+ "_set_id text not null, "
				+ "_set_name text , "
				+ "_bookshelf_sort text , "
				+ "_auto_order text , "
				+ "_manual_order_time text , "
				+ "_instruction_type text not null, "
				+ "_update_at long not null , "
				+ "_sending_flag text not null "
				+ " ); ";
		sqliteDatabase.execSQL(dropSql);
		sqliteDatabase.execSQL(createSql);
	}

	/**
	 * Turns every SENDING row back into CHANGED; rows with other flags are untouched.
	 */
	public void resetSendingFlag() {
		ContentValues v = new ContentValues();
		v.put("_sending_flag", AppStrings.CHANGED);
		String whereClause = "_sending_flag = ?";
		String[] whereArgs = new String[] { AppStrings.SENDING };
		String tableName = "auto_sync_bookshelf_set";
		sqliteDatabase.update(tableName, v, whereClause, whereArgs);
	}

	/**
	 * With no where clause every row becomes SENDING, UNSENT ones included, which then no longer
	 * match the filters of the update methods.
	 */
	public void clearSendingFlags() {
		ContentValues v = new ContentValues();
		v.put("_sending_flag", AppStrings.SENDING);
		sqliteDatabase.update("auto_sync_bookshelf_set", v, null, null);
	}

	/**
	 * setId is compared with the row's _id, not _set_id, and only rows whose flag is the literal 0
	 * change.
	 */
	public void updateUpdateAt(long setId, long updateTime) {
		Object[] params = new Object[] { updateTime, setId };
		sqliteDatabase.execSQL(
				" UPDATE auto_sync_bookshelf_set SET " +
				"_update_at = ?  " +
				"WHERE " +
				"_id = ? " +
				"AND " +
				"_sending_flag = 0",
				params);

	}

	/**
	 * Plain holder for one auto_sync_bookshelf_set row; fields stay null or 0 until set, and
	 * setBookshelfSort is package-private, so only code in app.db can call it.
	 */
	public static class AutoSyncSet {

		private String autoOrder;
		private String bookshelfSort;
		private long id;
		private String instructionType;
		private String manualOrderTime;
		private String setName;
		private String sendingFlag;
		private String setId;
		private long updateAt;

		public AutoSyncSet() {
		}

		public String getAutoOrder() {
			return this.autoOrder;
		}

		public String getBookshelfSort() {
			return this.bookshelfSort;
		}

		public long getId() {
			return this.id;
		}

		public String getInstructionType() {
			return this.instructionType;
		}

		public String getManualOrderTime() {
			return this.manualOrderTime;
		}

		public String getSetName() {
			return this.setName;
		}

		public String getSendingFlag() {
			return this.sendingFlag;
		}

		public String getSetId() {
			return this.setId;
		}

		public long getUpdateAt() {
			return updateAt;
		}

		public void setAutoOrder(String autoOrder) {
			this.autoOrder = autoOrder;
		}

		void setBookshelfSort(String bookshelfSort) {
			this.bookshelfSort = bookshelfSort;
		}

		public void setId(long id) {
			this.id = id;
		}

		public void setInstructionType(String instructionType) {
			this.instructionType = instructionType;
		}

		public void setManualOrderTime(String manualOrderTime) {
			this.manualOrderTime = manualOrderTime;
		}

		public void setSetName(String setName) {
			this.setName = setName;
		}

		public void setSendingFlag(String sendingFlag) {
			this.sendingFlag = sendingFlag;
		}

		public void setSetId(String setId) {
			this.setId = setId;
		}

		public void setUpdateAt(long updateAt) {
			this.updateAt = updateAt;
		}

	}

}
