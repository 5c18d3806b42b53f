/*
 * Keeps the bookshelf_set table, which replaceSet empties before each insert, so it normally holds
 * a single row with the set's id, name, update time and send and receive versions. The two getters
 * read the first row and return null for an empty table, while loadSet copies the last row into a
 * BookSet. The per-field setters match on _bookshelf_set_id, but the name and send-version updates
 * change every row.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import app.books.api.BookSet;

public class BookshelfSetDao {
	protected SQLiteDatabase sqliteDatabase;

	public BookshelfSetDao(final SQLiteDatabase sqliteDatabase) {
		this.sqliteDatabase = sqliteDatabase;
	}

	public void deleteAll() {
		sqliteDatabase.delete("bookshelf_set", null, null);
	}

	public boolean hasAny() {
		String sql = "SELECT COUNT(1) FROM bookshelf_set";
		Cursor c = sqliteDatabase.rawQuery(sql, null);
		c.moveToFirst();
		final int count;
		try {
			count = c.getInt(0);
		} finally {
			c.close();
		}
		if (count <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * moveToFirst runs before the count check; with no rows the count is 0 and null is returned,
	 * otherwise the first row's id.
	 */
	public String getBookshelfSetId() {
		final String sql = "SELECT _bookshelf_set_id FROM bookshelf_set";
		Cursor c = sqliteDatabase.rawQuery(sql, null);
		c.moveToFirst();
		try {
			int count = c.getCount();
			if (count > 0) {
				return c.getString(c.getColumnIndex("_bookshelf_set_id"));
			}
		} finally {
			c.close();
		}
		return null;
	}

	public String getBookshelfSetName() {
		final String sql = "SELECT _bookshelf_set_name FROM bookshelf_set";
		Cursor c = sqliteDatabase.rawQuery(sql, null);
		c.moveToFirst();
		try {
			int count = c.getCount();
			if (count > 0) {
				return c.getString(c.getColumnIndex("_bookshelf_set_name"));
			}
		} finally {
			c.close();
		}
		return null;
	}

	/**
	 * Deletes every row first, so afterwards the table holds only the new row; returns the new row
	 * id, or -1 if the insert fails.
	 */
	public long replaceSet(final String setId, final String setName, Date updateDate) {
		deleteAll();
		ContentValues v = new ContentValues();
		v.put("_bookshelf_set_id", setId);
		v.put("_bookshelf_set_name", setName);
		v.put("_update_at", DatabaseHelper.toMillis(updateDate));
		return sqliteDatabase.insert("bookshelf_set", null, v);
	}

	public void addSetWithName(final String setName) {
		// The stored set id is null.
		replaceSet(null, setName, null);
	}

	public void addDefaultSet(Context context) {
		// the name comes from a string resource
		replaceSet("old_app_set_id", context.getString(2131755225), null);
	}

	public void setUpdateAt(final String setId, long updateAt) {
		// Bind order is the value first, then the set id for the WHERE; a set id that matches no
		// row changes nothing.
		Object[] params = new Object[] { updateAt, setId };
		sqliteDatabase.execSQL("UPDATE bookshelf_set SET _update_at = ? WHERE "
				+ "_bookshelf_set_id = ?", params);
	}

	public void setUpdateReceiveVersion(final String setId, long version) {
		Object[] params = new Object[] { version, setId };
		sqliteDatabase.execSQL("UPDATE bookshelf_set SET _update_receive_version = ? WHERE "
				+ "_bookshelf_set_id = ?", params);
	}

	public void setUpdateSendVersion(final String setId, long version) {
		Object[] params = new Object[] { version, setId };
		sqliteDatabase.execSQL("UPDATE bookshelf_set SET _update_send_version = ? WHERE "
				+ "_bookshelf_set_id = ?", params);
	}

	/**
	 * An empty table yields a BookSet with nothing set, never null. Its count field takes
	 * _update_send_version and its order field takes _update_receive_version.
	 */
	public BookSet loadSet() {
		Cursor c = sqliteDatabase.rawQuery("SELECT * FROM bookshelf_set", null);
		BookSet b = new BookSet();
		try {
			// every row is read; the values of the last row are kept
			for (boolean has = c.moveToNext(); has; has = c.moveToNext()) {
				b.setSetId(c.getString(c.getColumnIndex("_bookshelf_set_id")));
				b.setSetName(c.getString(c.getColumnIndex("_bookshelf_set_name")));
				b.setUpdateDate(DatabaseHelper.getDate(c, "_update_at"));
				b.setCount(DatabaseHelper.getInteger(c, "_update_send_version"));
				b.setOrder(DatabaseHelper.getInteger(c, "_update_receive_version"));
			}
		} finally {
			c.close();
		}

		return b;

	}

	public void updateBookshelfSetName(final String name) {
		// TODO this updates all rows
		sqliteDatabase.execSQL(" UPDATE bookshelf_set SET _bookshelf_set_name = ?",
				new String[] { name });
	}

	public void setAllSendVersion(Long longValue) {
		// A null value leaves the table unchanged.
		if (longValue != null) {
			// TODO this updates all rows
			sqliteDatabase.execSQL(" UPDATE bookshelf_set SET _update_send_version = ?",
					new Long[] { longValue });
		}
	}

}
