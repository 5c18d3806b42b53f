/*
 * Reads and writes the bookshelf's SQLite tables for purchased books, sample books, bookshelves,
 * series and an encrypted per-uuid info table. Most queries join each `*_server` table to its
 * `*_local` twin on `_uuid`, and left-join the `ZOO`, `reading_stat` and `rating` tables. When
 * `context` is set and safe-search mode is on, rating filters are added, so results depend on that
 * preference at call time. Row-building methods turn cursor rows into `BookRecord` or `BookEntry`
 * objects through `bindBook`, while the cursor-returning methods leave closing to the caller.
 */
package app.db;

import app.bookshelf.ui.BookEntry;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import app.license.CryptoUtil;
import app.valvizo.ReflectFile;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import store.item.StoreProduct;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class BookDatabase implements BookshelfDatabase {
	/**
	 * Used only for the safe-search check; while null, `getAllBooks` and `countBooks` run with no
	 * rating filter.
	 */
	private Context context;
	protected SQLiteDatabase database;
	/**
	 * Shelf lookups in `getLibraryItems` are delegated to this.
	 */
	private BookShelfSortDao bookshelfStore;

	// Stores the encrypted info and image for a uuid, updating the row if it already exists.
	@Override
	public boolean existsBook(final String appid, final String bid,
			final String reservedTitle) {
		final ContentValues values = new ContentValues();
		values.put("_uuid", reservedTitle);
		try {
			// If encryption throws, the catch below only logs it, so the matching column is left
			// out and the row is still written without it.
			if (!EpubTextUtils.isNullOrEmpty(appid)) {
				values.put("_info", URLEncoder.encode(CryptoUtil.encryptString(appid), "UTF-8"));
			}
			if (!EpubTextUtils.isNullOrEmpty(bid)) {
				values.put("_img", URLEncoder.encode(CryptoUtil.encryptString(bid), "UTF-8"));
			}
		}
		catch (InvalidKeyException | IOException | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException | NoSuchPaddingException e) {
			e.printStackTrace();
		}
		// The query is used only for its row count, which decides between update and insert.
		final Cursor cursor = BookDatabase.this.database.rawQuery(" SELECT _info,_img FROM info WHERE _uuid = ? ",
				new String[] {reservedTitle});
		cursor.moveToFirst();
		try {
			final int count = cursor.getCount();
			long rowid = 0;
			if (count != 0) {
				// An existing row gets only the columns set above, so a null or empty `appid` or
				// `bid` leaves that stored column unchanged.
				return this.updateValues("info", values, "_uuid = ?", new String[] {reservedTitle});
			}
			rowid = this.insertRow("info", values);
			// Reports success only when the insert returned a row id above zero.
			return 0L < rowid;
		}
		finally {
			cursor.close();
		}
	}

	public BookRecord[] getBundles() {
		final Cursor cursor = this.database
				.rawQuery(
						" SELECT *, s._title FROM books_server AS s " +
								" JOIN books_local AS l ON l._uuid = s._uuid " +
								"LEFT OUTER JOIN ZOO AS unit " +
								"   ON l._uuid = unit._zookeeper_uuid " +
								"LEFT OUTER JOIN reading_stat AS reading " +
								"   ON l._uuid = reading._reading_stat_uuid" +
								" WHERE _bundle = 1 ORDER BY    _display_order ASC", null);
		try {
			// The array is sized from the row count up front and filled by cursor position, so its
			// order follows `_display_order`.
			final BookRecord[] res = new BookRecord[cursor.getCount()];
			while (cursor.moveToNext()) {
				final BookRecord bookRec = new BookRecord(cursor.getString(cursor
						.getColumnIndex("_uuid")));
				bindBook(bookRec, cursor);
				res[cursor.getPosition()] = bookRec;
			}
			return res;
		}
		finally {
			cursor.close();
		}
	}

	/**
	 * The same shelf id fills both `?` placeholders, one per UNION branch, so `id` must not be
	 * null. The returned cursor stays open and must be closed by the caller.
	 */
	public Cursor queryBookshelfBooks(Long id, boolean showSamples) {
		// find books for a bookshelf
		String queryBookshelf = showSamples ?
				// only normal books rated '01' or unrated, and sample books rated '01'
				" SELECT _is_sample, _uuid, _display_order , _book_ids" +
						" FROM (  SELECT 'false' AS _is_sample, l._uuid, _display_order , _book_ids" +
						" FROM ( SELECT _uuid, x._display_order , y._id AS _bookshelf_id, _book_ids" +
						" FROM books_local AS x LEFT OUTER JOIN bookshelves AS y" +
						"   ON y._book_ids LIKE '%' || x._uuid || '%' " +
						" ) AS l JOIN books_server AS s " +
						"   ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit " +
						"   ON l._uuid = unit._zookeeper_uuid WHERE _bookshelf_id = ? AND (_rating == '01' "
						+
						" OR _rating IS NULL) " +

						// for sample books
						" UNION  SELECT 'true' AS _is_sample, l._uuid, _display_order , _book_ids" +
						" FROM ( SELECT _uuid, x._display_order , y._id AS _bookshelf_id, _book_ids" +
						" FROM sample_books_local AS x LEFT OUTER JOIN bookshelves AS y" +
						"   ON y._book_ids LIKE '%' || x._uuid || '%' " +
						" ) AS l JOIN sample_books_server AS s " +
						"   ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit " +
						"   ON l._uuid = unit._zookeeper_uuid WHERE _bookshelf_id = ? AND _rating == '01' "
						+ " ) " +

						// The result is union of "normal books" and "sample books",
						// and every record has "_is_sample" column in which
						// 'true' or 'false' is written.
						" ORDER BY _display_order;"

				:
				// no rating filter
				" SELECT _is_sample, _uuid, _display_order , _book_ids" +
						" FROM (  SELECT 'false' AS _is_sample, _uuid, _display_order , _book_ids" +
						" FROM ( SELECT _uuid, x._display_order , y._id AS _bookshelf_id, _book_ids" +
						" FROM books_local AS x LEFT OUTER JOIN bookshelves AS y" +
						"   ON y._book_ids LIKE '%' || x._uuid || '%' " +
						" ) AS l LEFT OUTER JOIN ZOO AS unit " +
						"   ON l._uuid = unit._zookeeper_uuid WHERE _bookshelf_id = ?" +

				// for sample books
						" UNION  SELECT 'true' AS _is_sample, _uuid, _display_order , _book_ids" +
						" FROM ( SELECT _uuid, x._display_order , y._id AS _bookshelf_id, _book_ids" +
						" FROM sample_books_local AS x LEFT OUTER JOIN bookshelves AS y" +
						"   ON y._book_ids LIKE '%' || x._uuid || '%' " +
						" ) AS l LEFT OUTER JOIN ZOO AS unit " +
						"   ON l._uuid = unit._zookeeper_uuid WHERE _bookshelf_id = ?" +

						" ) " +

						// The result is union of "normal books" and "sample books",
						// and every record has "_is_sample" column in which
						// 'true' or 'false' is written.
						" ORDER BY _display_order;";

		final Cursor cursor =
				BookDatabase.this.database.rawQuery(queryBookshelf, new String[] {
						id.toString(), id.toString() });
		return cursor;
	}

	@Override
	public BookInfoSource[] getAllBooks() {
		String query = " SELECT 'false' AS _is_sample, s.*, l.*, unit.*, reading.*, t5._rating AS _evaluation  " +
						" from books_server AS s " +
						" JOIN books_local AS l " +
						"   ON l._uuid = s._uuid" +
						" LEFT OUTER JOIN ZOO AS unit " +
						"   ON l._uuid = unit._zookeeper_uuid" +
						" LEFT OUTER JOIN reading_stat AS reading " +
						"   ON l._uuid = reading._reading_stat_uuid" +
							" LEFT OUTER JOIN rating AS t5 " +
							"   ON l._uuid = t5. _uuid";
	// With safe search on, normal books pass if rated '01' or unrated and samples only if rated
	// '01'. The first WHERE sits before UNION ALL, so it binds to the normal-book SELECT only.
	if (context != null && AppPreferences.isSafeSearchModeState(context)) {
		query += // for normal books, when safesearch
				" WHERE s._rating == '01' "
				+ " OR s._rating IS NULL "

						+ " UNION ALL "
				+
				// for sample books
				" SELECT 'true' AS _is_sample, s.*, l.*, unit.*, reading.*, t5._rating AS _evaluation  " +
						" from sample_books_server AS s " +
						" JOIN sample_books_local AS l " +
						"   ON l._uuid = s._uuid" +
						" LEFT OUTER JOIN ZOO AS unit " +
						"   ON l._uuid = unit._zookeeper_uuid" +
						" LEFT OUTER JOIN reading_stat AS reading " +
						"   ON l._uuid = reading._reading_stat_uuid" +
							" LEFT OUTER JOIN rating AS t5 " +
							"   ON l._uuid = t5. _uuid" +
							" WHERE s._rating == '01' ";
		} else {
			// Without safe search, UNION ALL keeps every row from both tables, with no
			// de-duplication.
			query += " UNION ALL "
					+
					// for sample books
					" SELECT 'true' AS _is_sample, s.*, l.*, unit.*, reading.*, t5._rating AS _evaluation  " +
							" from sample_books_server AS s " +
							" JOIN sample_books_local AS l " +
							"   ON l._uuid = s._uuid" +
							" LEFT OUTER JOIN ZOO AS unit " +
							"   ON l._uuid = unit._zookeeper_uuid" +
							" LEFT OUTER JOIN reading_stat AS reading " +
							"   ON l._uuid = reading._reading_stat_uuid" +
							" LEFT OUTER JOIN rating AS t5 " +
							"   ON l._uuid = t5. _uuid";
		}
		Cursor mCursor = null;
		List<BookInfoSource> books = new ArrayList<BookInfoSource>();
		try {
			mCursor = this.database.rawQuery(query, null);
			while (mCursor.moveToNext()) {
				// The `_is_sample` literal set in each SELECT decides the type built: rows from
				// the sample tables become `BookEntry` and the rest become `BookRecord`.
				boolean isSample = "true".equals(mCursor.getString(mCursor
						.getColumnIndex("_is_sample")));

				BookInfoSource book = isSample ? new BookEntry(mCursor.getString(mCursor
						.getColumnIndex("_uuid"))) :

				new BookRecord(mCursor.getString(mCursor.getColumnIndex("_uuid")));

				bindBook(book, mCursor);
				books.add(book);
			}
		}
		finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}
		// Books returned by `BookshelfSyncManager` from the same database are appended after the
		// local rows, and a null result adds nothing.
		BookshelfSyncManager cloudStore = new BookshelfSyncManager(this.database);
		BookInfoSource[] cloudBooks = cloudStore.getBooks();
		if (cloudBooks != null) {
			int cb = cloudBooks.length;
			int c = 0;
			for (; c < cb; c++) {
				books.add(cloudBooks[c]);
			}
		}
		return (books.toArray(new BookInfoSource[0]));
	}

	public List getSeriesBooks(String reservedTitle) {
		// Returns null unless the book has a non-null, non-zero series id and a series number; the
		// number only gates the call and is not used in the query.
		final Integer seriesId = this.getSeriesId(reservedTitle);
		if (seriesId == null) {
			return null;
		}
		final int intValue = seriesId;
		if (intValue == 0) {
			return null;
		}
		final Double d = this.getSeriesNumber(reservedTitle);
		if (d == null) {
			return null;
		}
		// Lists every `books_server` row in the series ordered by `_series_no`, including the book
		// passed in, each wrapped in a `StoreProduct`.
		final Cursor cursor = this.database.rawQuery(
				" SELECT _uuid,_title,_authors,_thumbnail_image_url" +
						" FROM books_server WHERE _series_id = ? " +
						" ORDER BY _series_no",
				new String[] { String.valueOf((Object) seriesId) });
		try {
			final ArrayList list = new ArrayList();
			while (cursor.moveToNext()) {
				list.add(new StoreProduct(cursor));
			}
			return (List) list;
		}
		finally {
			cursor.close();
		}
	}

	/**
	 * Returns 0 when `books_server` has no row for `workID`, otherwise the `_buyMember` value of
	 * the first matching row.
	 */
	public int getBuyMember(String workID) {
		Cursor cursor = null;
		String sql = " SELECT _buyMember" +
				" FROM books_server WHERE _uuid = ?";
		cursor = this.database.rawQuery(sql, new String[] { workID });
		int count = cursor.getCount();
		if (count == 0) {
			cursor.close();
			return 0;
		}
		cursor.moveToFirst();
		try {
			return cursor.getInt(0);
		}
		finally {
			cursor.close();
		}
	}

	@Override
	public void updateBook(BookInfoSource bookRecord, Context context) {
		// The map's values are read as URL-encoded, encrypted text, the same form `existsBook`
		// stores: URL-decode, then `decryptBase64Text`, then resolve a file through the record's
		// loader and delete it recursively.
		final HashMap props = this.getBookProps(bookRecord, context);
		if (props != null) {
			Iterator iterator = props.entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				try {
					ReflectFile file = bookRecord.createLoader(context, CryptoUtil.decryptBase64Text(URLDecoder.decode((String) entry.getValue(), "UTF-8")), null);
					if (file != null) {
						FileUtil.deleteRecursively(file);
					}
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}

		// The info row is keyed by series and version concatenated as strings, so it is removed
		// whether or not any file deletion ran.
		String[] args = {bookRecord.getSeries() + bookRecord.getVersion()};
		this.database.delete("info", "_uuid = ? ", args);
	}

	public int getDisplayOrder(String entry) { //books_local テーブルの_display_orderが取得される
		// Both tables are searched with the same uuid; UNION removes duplicate values, and the
		// first row's value is returned.
		final Cursor cursor = this.database.rawQuery(" SELECT _display_order" +
				" FROM books_local WHERE _uuid = ?" +
				" UNION " +
				" SELECT _display_order" +
				" FROM sample_books_local WHERE _uuid = ?", new String[] { entry, entry });
		cursor.moveToFirst();
		try {
			return cursor.getInt(0);
		}
		finally {
			cursor.close();
		}
	}

	public Cursor getThumbnailPage(final int page) {
		// The LIMIT and OFFSET apply to the whole UNION. `page` is used directly as the row
		// offset, so page 3 returns up to 1000 rows starting at the fourth row.
		final String query = " SELECT s. _uuid AS _uuid, s._thumbnail_image_url AS _thumbnail_image_url  " +
				" from books_server AS s " +
				" JOIN books_local AS l " +
				"   ON l._uuid = s._uuid" +

				" UNION " +

				" SELECT s. _uuid AS _uuid, s._thumbnail_image_url AS _thumbnail_image_url  " +
				" from sample_books_server AS s " +
				" JOIN sample_books_local AS l " +
				"   ON l._uuid = s._uuid" +

				" LIMIT 1000 OFFSET " + page;
		return this.database.rawQuery(query, null);
	}

	public int countBooks() {
		// Counts downloaded books not rated '01' across both tables. Rows with `_buyStore` 4, 5 or
		// 6 and `_buyMember` 1 are excluded. UNION counts a uuid present in both tables once.
		final String query1 = " SELECT COUNT(*) FROM (" +

				// レーティングが '01' 以外の本
				" SELECT s._uuid  " +
				" from books_server AS s " +
				" JOIN books_local AS l " +
				"   ON l._uuid = s._uuid" +
				" WHERE s._rating != '01' " +

				"  AND NOT ( " +
				"(s._buyStore = 4 " +
				"OR s._buyStore = 5 " +
				"OR s._buyStore = 6)" +
				" AND s._buyMember = 1 )" +

				// ダウンロード済み
				" AND l._local_filename IS NOT NULL" +

				" UNION " +

				// サンプル
				" SELECT s._uuid  " +
				" from sample_books_server AS s " +
				" JOIN sample_books_local AS l " +
				"   ON l._uuid = s._uuid" +
				" WHERE s._rating != '01' " +

				"  AND NOT ( " +
				"(s._buyStore = 4 " +
				"OR s._buyStore = 5 " +
				"OR s._buyStore = 6)" +
				" AND s._buyMember = 1 )" +

				// ダウンロード済み
				" AND l._local_filename IS NOT NULL)";

		// Counts all downloaded books across both tables. Rows with `_buyStore` 4, 5 or 6 and
		// `_buyMember` 1 or 2 are excluded.
		final String query2 = " SELECT COUNT(*) FROM"
				+ " ( SELECT l._uuid FROM books_local AS l"
				+ "  JOIN books_server AS s"
				+ "  ON l._uuid = s._uuid"
				+ " WHERE _local_filename IS NOT NULL "
				+ " AND NOT ( "
				+ "(s._buyStore = 4 "
				+ "OR s._buyStore = 5 "
				+ "OR s._buyStore = 6) "
				+ "AND s._buyMember IN (1,2) )"
				+ " UNION "
				+ " SELECT l._uuid FROM sample_books_local AS l"
				+ "  JOIN sample_books_server AS s"
				+ "  ON l._uuid = s._uuid"
				+ " WHERE _local_filename IS NOT NULL "
				+ " AND NOT ( "
				+ "(s._buyStore = 4 "
				+ "OR s._buyStore = 5 "
				+ "OR s._buyStore = 6) "
				+ "AND s._buyMember IN (1,2) ))";

		int count1 = 0;
		// `query1` runs only under safe search, so otherwise the result is simply `count2`.
		if (context != null && AppPreferences.isSafeSearchModeState(context)) {
			final Cursor cursor1 = this.database.rawQuery(query1, null);
			try {
				cursor1.moveToFirst();
				count1 = cursor1.getInt(0);
			}
			finally {
				cursor1.close();
			}
		}

		int count2 = 0;
		final Cursor cursor2 = this.database.rawQuery(query2, null);
		try {
			cursor2.moveToFirst();
			count2 = cursor2.getInt(0);
		}
		finally {
			cursor2.close();
		}
		// Subtracts the hidden, non-'01' books from the total. For example, 10 downloaded books
		// with 3 rated other than '01' gives 7 under safe search and 10 without it.
		return count2 - count1;
	}

	public ArrayList getLibraryItems(String shelfId) {
		// The shelf id is passed through unchanged, and the result is whatever
		// `getShelfIdsForBook` returns.
		return bookshelfStore.getShelfIdsForBook(shelfId);
	}
}
