/*
 * Reads and updates the SQLite book tables for purchased books (books_server/books_local), samples
 * (sample_books_server/sample_books_local) and shelf membership. Joined rows are turned into
 * BookRecord or ShelfBook objects through bindBook, bindLocalBook or populateBook. Every method
 * uses the shared database field, and the shelf ID lists come from bookShelfSortDao, so both
 * fields must be set before any call. When context is set, the shelf queries check AppPreferences
 * and may apply a rating filter; when it is null they return unfiltered rows. Methods that build
 * objects close their cursors themselves, while queryShelfBooks2 and queryShelfBooks hand an open
 * Cursor to the caller, who must close it.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.List;

import book.BookInfo;
import app.bookshelf.ui.BookRecord;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import util001.framework.init.AppStrings;

public class BookDatabase implements BookshelfStore2 {
	/**
	 * When this is null, both shelf queries skip the preference lookup and return unfiltered rows.
	 */
	private Context context;
	/**
	 * The single handle that every statement in this class runs on.
	 */
	protected SQLiteDatabase database;
	/**
	 * Supplies a shelf's book IDs, either in saved sort order or in plain order.
	 */
	private BookShelfSortDao bookShelfSortDao;
	private BookInSoftware bookCache;

	/**
	 * The inner JOIN keeps only samples that have both a server row and a local row. The LEFT
	 * joins still yield a row, with nulls, when ZOO or reading_stat has no match. With no rows the
	 * result is an empty array.
	 */
	BookInfo[] getSampleBooks() {
		String sql = " SELECT *, s._title  " +
				" from sample_books_server AS s " +
				" JOIN sample_books_local AS l " +
				"   ON l._uuid = s._uuid " +
				"LEFT OUTER JOIN ZOO AS unit " +
				"   ON l._uuid = unit._zookeeper_uuid " +
				"LEFT OUTER JOIN reading_stat AS reading " +
				"   ON l._uuid = reading._reading_stat_uuid";
		List<BookInfo> bookList = new ArrayList<>();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				// Each row becomes a BookRecord keyed by its _uuid and is then filled from the
				// same cursor position by bindBook.
				BookRecord book = new BookRecord(cursor.getString(cursor.getColumnIndex("_uuid")));
				bindBook(book, cursor);
				bookList.add(book);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return bookList.toArray(new BookInfo[0]);
	}

	@Override
	public void deleteByName(String uuid, Context context) {
		// The found book is held in a local, so its timestamp is still readable after removeBook
		// has run.
		BookInfo book = this.findBook(uuid);
		book.updateFromServer(context, this);
		this.removeBook(book);
		this.removeAdultBooksFromShelf(context, book.getTimestamp());
	}

	/**
	 * 並び順付きの書籍IDを取得する。無ければ本棚の書籍IDを返す
	 *
	 * @param shelfId
	 *            本棚ID
	 * @return 書籍IDの配列
	 */
	public String[] getSortedBookUuids(Long shelfId) {
		String[] ids = bookShelfSortDao.getSortedBookIdsOf(shelfId);
		// An empty sorted list means the shelf has no saved order. For example, a shelf that was
		// never reordered falls through to the unsorted IDs.
		if (ids.length > 0) {
			return ids;
		}
		return bookShelfSortDao.getBookIdsOf(shelfId);
	}

	/**
	 * Only rows whose _buyStore is 4, 5 or 6 are returned, and they get the same ZOO and
	 * reading_stat joins as getSampleBooks.
	 */
	public BookRecord[] getExternalStoreBooks() {
		String sql = " SELECT * " +
				" FROM books_server AS S " +
				" INNER JOIN books_local AS L " +
				"   ON L._uuid = S._uuid " +
				"LEFT OUTER JOIN ZOO AS unit " +
				"   ON l._uuid = unit._zookeeper_uuid " +
				"LEFT OUTER JOIN reading_stat AS reading " +
				"   ON l._uuid = reading._reading_stat_uuid " +
				"WHERE _buyStore = 4 OR _buyStore = 5 OR _buyStore = 6;";
		Cursor cursor = database.rawQuery(sql, null);
		if (cursor == null) {
			return null;
		}
		try {
			// The array is sized from getCount and filled by getPosition, so row i always lands in
			// slot i and no slot stays unset.
			BookRecord[] books = new BookRecord[cursor.getCount()];
			while (cursor.moveToNext()) {
				BookRecord book = new BookRecord(cursor.getString(cursor.getColumnIndex("_uuid")));
				bindBook(book, cursor);
				books[cursor.getPosition()] = book;
			}
			return books;
		} finally {
			cursor.close();
		}
	}

	@Override
	public void deleteBook(BookInfo book) {
		// The local row is kept and only its file name is cleared. The key bound to _uuid is
		// book.getVersion(), the same key passed to ZooDao on the next line.
		this.database.execSQL(" UPDATE books_local SET _local_filename = null  WHERE _uuid = ? ", new String[] { book.getVersion() });
		new ZooDao(this.database).deleteByUuid(book.getVersion());
	}

	/**
	 * _bookmark_updated_at を取得する。取得できなければ 0 を返す
	 *
	 * @param uuid
	 *            uuid
	 * @return _bookmark_updated_at の値
	 */
	public long getBookmarkUpdatedAt(String uuid) {
		String sql = " SELECT _bookmark_updated_at FROM books_local WHERE _uuid = ?";
		Cursor cursor = this.database.rawQuery(sql, new String[] {
				uuid
		});

		// Returns 0 when no row matches the uuid, or when the result has no columns, closing the
		// cursor first in each case.
		int cursorCount = cursor.getCount();
		if (cursorCount == 0) {
			cursor.close();
			return 0;
		}
		int columnCount = cursor.getColumnCount();
		if (columnCount < 1) {
			cursor.close();
			return 0;
		}
		// The count check above guarantees a first row exists, so this move succeeds.
		cursor.moveToFirst();
		try {
			return cursor.getLong(0);
		} finally {
			cursor.close();
		}
	}

	public List getBookshelfBooks2(Long baseShelf) {
		List<BookInfo> books = new ArrayList<>();

		// SELECT * over several tables would produce many columns named _uuid. Aliasing the local,
		// server and link UUIDs separately lets the loop tell which joins matched. The filter is
		// on the bookshelf_books row's _id.
		String sql =
				"SELECT t2.*, " +
				"       t3.*, " +
				"       t4._id AS link_id, " +
				"       t4._type AS link_type, " +
				"       t4._uuid AS link_uuid, " +
				"       t4._url AS link_url, " +
				"       t4._uri AS link_uri, " +
				"       t4._thumbnail_image_url AS link_thumbnail_image_url, " +
				"       t4._external_service_id AS link_external_service_id, " +
				"       t4._isbn AS link_isbn, " +
				"       t4._register_at AS link_register_at, " +
				"       unit.*, " +
				"       reading.*, " +
				"       p.*, " +
				"       t2._uuid AS local_uuid, " +
				"       t3._uuid AS server_uuid, " +
				"       t4._title AS link_title, " +
				"       t1._empty_book_flag " +
				"  FROM bookshelf_books AS t1 " +

				"       LEFT OUTER JOIN books_local AS t2 " +
				"                    ON t2. _uuid = t1. _uuid " +

				"      LEFT OUTER JOIN books_server AS t3 " +
				"                    ON t3. _uuid = t1. _uuid " +

				"      LEFT OUTER JOIN external_link_product AS t4 " +
				"                    ON t4. _uuid = t1. _uuid " +

				"      LEFT OUTER JOIN ZOO AS unit " +
				"                    ON unit. _zookeeper_version = t1. _uuid " +

				"      LEFT OUTER JOIN reading_stat AS reading " +
				"                    ON reading. _reading_stat_uuid = t1. _uuid " +

				"      LEFT OUTER JOIN product_id AS p " +
				"                    ON p._uuid = t1. _uuid " +

				"      LEFT OUTER JOIN rating AS t5 " +
				"                    ON t5._uuid = t1. _uuid " +
				"WHERE t1._id = ? ";

		Cursor cursor = null;
		try {
			cursor = database.rawQuery(sql, new String[] { String.valueOf(baseShelf) });

			while (cursor.moveToNext()) {

				String localUuid = cursor.getString(cursor.getColumnIndex("local_uuid"));
				String serverUuid = cursor.getString(cursor.getColumnIndex("server_uuid"));
				String productOrLinkUuid = cursor.getString(cursor.getColumnIndex("link_uuid"));

				BookInfo book = null;

				// A row with both local and server data becomes a BookRecord. A row with a link
				// UUID and local data becomes a ShelfBook keyed by the link UUID. Any other row is
				// dropped: for example, local "a", server null and link "a" gives a ShelfBook, but
				// a link with no local row gives nothing.
				if (serverUuid != null && localUuid != null) {
					book = new BookRecord(localUuid);
					bindLocalBook(book, cursor);
				} else if (productOrLinkUuid != null) {
					if (localUuid != null) {
						book = new ShelfBook(productOrLinkUuid);
						populateBook(book, cursor);
					}
				}

				if (book != null) {
					books.add(book);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return books;
	}

	/**
	 * ダウンロード済みバージョンやローカルファイル名を更新する。
	 *
	 * @param book
	 *            対象書籍
	 */
	@Override
	public void markRead(BookInfo book) {
		// Unlocked books update books_local from four getters: page number into
		// _downloaded_version, min version, cover URL into _local_filename, and view mode into
		// _file_type. This branch needs book to be a BookRecord, or the casts throw
		// ClassCastException.
		if (!book.isLocked()) {
			this.database.execSQL(
					" UPDATE books_local SET _downloaded_version = ?," +
							"      _bvDownloadedVersion = ?," +
							"      _local_filename = ?," +
							"      _file_type = ?" +
							"  WHERE _uuid = ? ",
					new String[]{
							String.valueOf(book.getPageNumber()),
							String.valueOf(((BookRecord) book).getMinVersion()),
							book.getCoverUrl(),
							String.valueOf(((BookRecord) book).getViewMode().getValue()),
							book.getVersion()
					}
			);
		} else {
			// Locked books update sample_books_local instead, and only two columns are set there.
			String sql = " UPDATE sample_books_local SET _downloaded_version = ?," +
					"      _local_filename = ?" +
					"  WHERE _uuid = ? ";
			this.database.execSQL(sql, new String[] { String.valueOf(book.getPageNumber()), book.getCoverUrl(), book.getVersion() });
		}
	}

	/**
	 * 書籍がどの本棚に存在しているかを取得
	 *
	 * @param uuid
	 * 		書籍UUID
	 * @return 該当IDのリスト
	 */
	public String[] getShelfIdsContaining(String uuid) {
		List<String> ids = new ArrayList<>();

		// IN 句に埋め込む本棚IDは空
		String[] defaultIds = ids.toArray(new String[0]);

		final String tail = AppStrings.SEPARATOR;
		final String sql = " SELECT _id, _name, _book_ids FROM " +
				"bookshelves" + " WHERE _book_ids LIKE '%' || ? || '%' " + " OR _id IN ( #IDS_AREA# )";
		final String[] args = new String[] { uuid };

		Cursor cursor = database.rawQuery(sql.replace("#IDS_AREA#", EpubTextUtils.join(defaultIds, tail)), args);
		try {
			while (cursor.moveToNext()) {
				ids.add(cursor.getString(cursor.getColumnIndex("_id")));
			}
		} finally {
			cursor.close();
		}
		// The join is built only when logging is enabled, so the message costs nothing otherwise.
		if (KReaderLog.enabled) {
			KReaderLog.debug("書籍uuid:" + uuid + " が格納してある本棚：" +
					EpubTextUtils.join(ids.toArray(new String[0]), tail));
		}
		return ids.toArray(new String[0]);
	}

	/**
	 * baseShelf must be non-null because toString is called on it, and it is bound twice, once for
	 * each half of the UNION. Purchased rows are tagged _is_sample 'false' and samples 'true',
	 * then all are sorted by _display_order. UNION also drops rows that are identical in every
	 * column.
	 */
	public Cursor queryShelfBooks2(Long baseShelf) {
		if (null == context) {
			final String sql = " SELECT * FROM ( "
					+ " SELECT 'false' AS _is_sample, *, s._title"
					+ " FROM books_server AS s "
					+ " JOIN books_local AS l "
					+ "  ON l._uuid = s._uuid "
					+ "LEFT OUTER JOIN ZOO AS unit "
					+ "   ON l._uuid = unit._zookeeper_uuid "
					+ "LEFT OUTER JOIN reading_stat AS reading "
					+ "   ON l._uuid = reading._reading_stat_uuid "
					+ "WHERE _bookshelf_id = ? "

					+ "UNION "

					+ " SELECT 'true' AS _is_sample, *, s._title"
					+ " FROM sample_books_server AS s "
					+ " JOIN sample_books_local AS l "
					+ "  ON l._uuid = s._uuid "
					+ "LEFT OUTER JOIN ZOO AS unit "
					+ "   ON l._uuid = unit._zookeeper_uuid "
					+ "LEFT OUTER JOIN reading_stat AS reading "
					+ "   ON l._uuid = reading._reading_stat_uuid "
					+ "WHERE _bookshelf_id = ? "
					+ ") "
					+ " ORDER BY "
					+ "   _display_order ASC";
			return this.database.rawQuery(sql, new String[]{ baseShelf.toString(), baseShelf.toString() });
		}

		// With the filter on, purchased books pass when _rating is '01' or NULL, but samples pass
		// only when _rating is exactly '01'.
		if (AppPreferences.isRatingFilterEnabled(context)) {
			// _rating が '01' の書籍に絞る
			final String sql = " SELECT * FROM ( "
					+ " SELECT 'false' AS _is_sample, *, s._title"
					+ " FROM books_server AS s "
					+ " JOIN books_local AS l "
					+ "  ON l._uuid = s._uuid "
					+ "LEFT OUTER JOIN ZOO AS unit "
					+ "   ON l._uuid = unit._zookeeper_uuid "
					+ "LEFT OUTER JOIN reading_stat AS reading "
					+ "   ON l._uuid = reading._reading_stat_uuid "
					+ "WHERE _bookshelf_id = ? "
					+ "AND (_rating == '01' "
					+ " OR _rating IS NULL) "

					+ " UNION "

					+ " SELECT 'true' AS _is_sample, *, s._title"
					+ " FROM sample_books_server AS s "
					+ " JOIN sample_books_local AS l "
					+ "  ON l._uuid = s._uuid "
					+ "LEFT OUTER JOIN ZOO AS unit "
					+ "   ON l._uuid = unit._zookeeper_uuid "
					+ "LEFT OUTER JOIN reading_stat AS reading "
					+ "   ON l._uuid = reading._reading_stat_uuid "
					+ "WHERE _bookshelf_id = ? "
					+ "AND _rating == '01' "
					+ " ) "
					+ " ORDER BY "
					+ "   _display_order ASC";
			return this.database.rawQuery(sql, new String[]{ baseShelf.toString(), baseShelf.toString() });
		} else {
			final String sql = " SELECT * FROM ( "
					+ " SELECT 'false' AS _is_sample, *, s._title"
					+ " FROM books_server AS s "
					+ " JOIN books_local AS l "
					+ "  ON l._uuid = s._uuid "
					+ "LEFT OUTER JOIN ZOO AS unit "
					+ "   ON l._uuid = unit._zookeeper_uuid "
					+ "LEFT OUTER JOIN reading_stat AS reading "
					+ "   ON l._uuid = reading._reading_stat_uuid "
					+ "WHERE _bookshelf_id = ? "

					+ "UNION "

					+ " SELECT 'true' AS _is_sample, *, s._title"
					+ " FROM sample_books_server AS s "
					+ " JOIN sample_books_local AS l "
					+ "  ON l._uuid = s._uuid "
					+ "LEFT OUTER JOIN ZOO AS unit "
					+ "   ON l._uuid = unit._zookeeper_uuid "
					+ "LEFT OUTER JOIN reading_stat AS reading "
					+ "   ON l._uuid = reading._reading_stat_uuid "
					+ "WHERE _bookshelf_id = ? "
					+ ") "
					+ " ORDER BY "
					+ "   _display_order ASC";
			return this.database.rawQuery(sql, new String[]{ baseShelf.toString(), baseShelf.toString() });
		}
	}

	@Override
	public void setDrmExpired(String uuid, boolean expired) {
		// The boolean is written into the SQL as a literal 1 or 0, and only the uuid is bound as a
		// parameter.
		String sql = " UPDATE books_local SET _drm_expired = " + (expired ? 1 : 0) + " WHERE _uuid = ? ";
		this.database.execSQL(sql, new String[] { uuid });
	}

	public String[] getBookUuids(long shelfId) {
		// Unlike getSortedBookUuids, this never consults the saved sort order.
		return bookShelfSortDao.getBookIdsOf(shelfId);
	}

	public Cursor queryShelfBooks(Long baseShelf) {
		// Filtering is requested only when a context exists and the rating preference is enabled,
		// the same rule queryShelfBooks2 follows. The SQL itself comes from queryBookshelfBooks.
		if (null == context) {
			return queryBookshelfBooks(baseShelf, false);
		}
		if (!AppPreferences.isRatingFilterEnabled(context)) {
			return queryBookshelfBooks(baseShelf, false);
		}
		return queryBookshelfBooks(baseShelf, true);
	}

}
