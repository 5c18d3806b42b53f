/*
 * Keeps the app's local SQLite book data: it builds the bookshelf's book lists and removes one
 * book's rows across the tables. The read methods run big UNION ALL queries over owned books
 * (books_server/books_local) and sample books (sample_books_server/sample_books_local). A literal
 * _is_sample column tells a BookEntry (sample) from a BookRecord (owned); bindProductBook fills
 * each one from the same cursor row, and external link books are added after the cursor closes.
 * removeBook works through the display order, bookmarks, marks, book rows, product ids and shelf
 * membership, in that order.
 */
package app.db;

import app.bookshelf.ui.Book;
import app.bookshelf.ui.BookEntry;
import app.bookshelf.ui.BookRecord;
import app.bookshelf.ui.ShelfMode;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import jp.galnorex.kreader.android.epub.support.AppPreferences;

import util001.framework.init.AppStrings;

public class BookDatabase implements BookshelfDatabase {

	/**
	 * Open database shared by every method; ExternalLinkStore is handed this same instance, so its
	 * reads see the same data.
	 */
	protected SQLiteDatabase database;
	/**
	 * May be null; getAllBooks and getBooks then skip the safe search check and use the unfiltered
	 * query.
	 */
	private Context context;

	/**
	 * Shelf sort store; removeBook asks it to shift the display orders that follow the removed
	 * book.
	 */
	private BookShelfSortDao bookshelfStore;

	/**
	 * Runs the display order fix first, before any row for this uuid is deleted below;
	 * book.getVersion() is the uuid used as the key everywhere.
	 */
	public void removeBook(Context context, Book book) {

		// 表示順序を修正する。
		bookshelfStore.decrementDisplayOrders(
				getDisplayOrder(book.getVersion()), book.getTimestamp());

		book.updateFromServer(context, this);

		resetBookmark2(book.getVersion());
		deleteMark(book.getVersion());

		// ローカルDB削除 sample_books_local, sample_books_server
		String[] uuidArgs = new String[] {book.getVersion()};
		database.delete("sample_books_local", "_uuid = ?", uuidArgs);
		database.delete("sample_books_server", "_uuid = ?", uuidArgs);

		// Binds the uuid as a parameter instead of putting it into the SQL text.
		SQLiteStatement pid = database.compileStatement("DELETE FROM product_id WHERE _uuid =?");
		pid.bindString(1, book.getVersion());
		pid.execute();

		// 配架されている本棚を特定する。
		List<String> shelfIds = new ArrayList<String>();

		// The first call gets an empty list and its result decides which bookshelf_books rows to
		// delete; the label string only tags the call.
		List<String> update_shelf_ids = this.findShelvesContainingBook("★★★本棚から書籍を削除する前 ★★★", book.getVersion(), shelfIds);

		for( String id: update_shelf_ids){
			// Deletes one join row per shelf, so a book placed on several shelves loses every
			// placement.
			database.delete("bookshelf_books" , "_uuid = ? AND _id = ? ", new String[] {book.getVersion(), id });
		}

		// 棚からの削除。区切り文字の前後どちらに付いていても取り除く。
		String separator = AppStrings.ID_SEPARATOR;
		// _book_ids holds ids joined by the separator S. These three REPLACEs run in order:
		// "uuid+S", then "S+uuid", then the bare uuid. Example with ids aSbSc: removing b matches
		// "bS" and leaves aSc. Removing c from aSc skips the first pattern, then "Sc" is removed,
		// leaving a. A shelf holding only b is left empty by the third.
		database.execSQL(" UPDATE bookshelves SET _book_ids =  REPLACE( _book_ids , ? , '' )  WHERE _book_ids LIKE '%' || ? || '%' ",
				new String[] { book.getVersion() + separator , book.getVersion()});

		database.execSQL(" UPDATE bookshelves SET _book_ids =  REPLACE( _book_ids , ? , '' )  WHERE _book_ids LIKE '%' || ? || '%' ",
				new String[] { separator + book.getVersion() , book.getVersion()});

		database.execSQL(" UPDATE bookshelves SET _book_ids =  REPLACE( _book_ids , ? , '' )  WHERE _book_ids LIKE '%' || ? || '%' ",
				new String[] { book.getVersion(), book.getVersion() });

		// A second call after the removal, passing the shelf ids found before it; the return value
		// is not used.
		this.findShelvesContainingBook("★★★本棚から書籍を削除した後 ★★★", book.getVersion(), update_shelf_ids);

		removeAdultBooksFromShelf(context, book.getTimestamp());
	}

	/**
	 * Builds the full owned plus sample list with no store or login filter, and adds external link
	 * books at the end.
	 */
	public Book[] getAllBooks() {
		String sql = "";
		boolean looking = context != null && AppPreferences.isSafeSearchModeState(context);

		// In safe search mode owned books pass when _rating is '01' or NULL. Sample books need
		// exactly '01', because NULL == '01' is not true in SQL.
		if (looking) {
			sql = " SELECT 'false' AS _is_sample, s.*, l.*, unit.*, reading.*, t5._rating AS _evaluation"
				+ "   from books_server AS s"
				+ "  JOIN books_local AS l"
				+ "    ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit"
				+ "    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading"
				+ "    ON l._uuid = reading._reading_stat_uuid LEFT OUTER JOIN rating AS t5"
				+ "    ON l._uuid = t5. _uuid"
				+ " WHERE s._rating == '01'"
				+ "  OR s._rating IS NULL"
				+ "  UNION ALL"
				+ "  SELECT 'true' AS _is_sample, s.*, l.*, unit.*, reading.*, t5._rating AS _evaluation"
				+ "   from sample_books_server AS s"
				+ "  JOIN sample_books_local AS l"
				+ "    ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit"
				+ "    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading"
				+ "    ON l._uuid = reading._reading_stat_uuid LEFT OUTER JOIN rating AS t5"
				+ "    ON l._uuid = t5. _uuid" + " WHERE s._rating == '01' ";

		} else {
			sql = " SELECT 'false' AS _is_sample, s.*, l.*, unit.*, reading.*, t5._rating AS _evaluation"
				+ "   from books_server AS s"
				+ "  JOIN books_local AS l"
				+ "    ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit"
				+ "    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading"
				+ "    ON l._uuid = reading._reading_stat_uuid LEFT OUTER JOIN rating AS t5"
				+ "    ON l._uuid = t5. _uuid"
				+ " UNION ALL"
				+ "  SELECT 'true' AS _is_sample, s.*, l.*, unit.*, reading.*, t5._rating AS _evaluation"
				+ "   from sample_books_server AS s"
				+ "  JOIN sample_books_local AS l"
				+ "    ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit"
				+ "    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading"
				+ "    ON l._uuid = reading._reading_stat_uuid LEFT OUTER JOIN rating AS t5"
				+ "    ON l._uuid = t5. _uuid";

		}
		List<Book> books = new ArrayList<Book>();
		Cursor c = null;
		try {
			c = database.rawQuery(sql, null);

			while (c.moveToNext()) {

				Book book = null;
				// The literal 'true'/'false' set in each SELECT arm is the only thing that picks
				// the class.
				if ("true".equals(c.getString(c.getColumnIndex("_is_sample")))) {
					book = new BookEntry(c.getString(c.getColumnIndex("_uuid")));
				} else {
					book = new BookRecord(c.getString(c.getColumnIndex("_uuid")));
				}
				bindProductBook(book, c);

				books.add(book);
			}

		} finally {
			if (c != null) {
				c.close();
			}
		}

		// 外部リンク書籍を追加する
		ExternalLinkStore external_booksdb = new ExternalLinkStore(database);
		Book[] external_books = external_booksdb.loadBooks();

		// loadBooks may return null; that case just adds nothing.
		if (external_books != null) {
			int i = 0;
			for (int len = external_books.length; i < len; i++) {
				books.add(external_books[i]);
			}
		}

		return books.toArray(new Book[0]);
	}

	/**
	 * Returns placeholder BookRecords holding only the uuid and the shelf position, sorted by
	 * ascending _display_order.
	 */
	public List<Book> getBookshelfBooks(Long bookshelf_id) {
		Cursor c = null;
		List<Book> bookTmpList = new ArrayList<Book>();

		try {
			c = database.rawQuery( "SELECT t1._uuid,"
							+ "        t1._display_order"
							+ "   FROM bookshelf_books AS t1"
							+ "  WHERE t1._id = ?"
							+ "  ORDER BY t1._display_order ASC",
							new String[] { String.valueOf(bookshelf_id) });

			while (c.moveToNext()) {
				String bid = c.getString(c.getColumnIndex("_uuid"));
				int chapter = c.getInt(c.getColumnIndex("_display_order"));
				Book book = new BookRecord(bid);
				// The display order is stored through setChapterCount; readers of this list get
				// the position from that field.
				book.setChapterCount( chapter );
				bookTmpList.add(book);
			}

		} finally {
			if (c != null) {
				c.close();
			}
		}
		return bookTmpList;
	}

	/**
	 * The two ###…### markers are subqueries filled in below; each one limits the rows of its
	 * server table before the joins with the local, ZOO, reading_stat, product_id and rating
	 * tables.
	 */
	@Override
	public Book[] getBooks(Integer buyType, AppPreferences.LoginMode modelKind) {
		String sql;
		if (context != null && AppPreferences.isSafeSearchModeState(context)) {
			sql = " SELECT 'false' AS _is_sample, s.*, l.*, unit.*, reading.*, t5._rating AS _evaluation, p._product_id AS _product_id"
				+ "   from ( ###TABLE_OBJECT_DECLARE_AREA### ) AS s"
				+ "  JOIN books_local AS l"
				+ "    ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit"
				+ "    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading"
				+ "    ON l._uuid = reading._reading_stat_uuid LEFT OUTER JOIN product_id AS p"
				+ "    ON l._uuid = p._uuid LEFT OUTER JOIN rating AS t5"
				+ "    ON l._uuid = t5. _uuid"
				+ " WHERE s._rating == '01'"
				+ "  OR s._rating IS NULL"
				+ "  UNION ALL"
				+ "  SELECT 'true' AS _is_sample, s.*, l.*, unit.*, reading.*, t5._rating AS _evaluation, p._product_id AS _product_id"
				+ "   from ( ###TABLE_SAMPLE_OBJECT_DECLARE_AREA### ) AS s"
				+ "  JOIN sample_books_local AS l"
				+ "    ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit"
				+ "    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading"
				+ "    ON l._uuid = reading._reading_stat_uuid LEFT OUTER JOIN product_id AS p"
				+ "    ON l._uuid = p._uuid LEFT OUTER JOIN rating AS t5"
				+ "    ON l._uuid = t5. _uuid" + " WHERE s._rating == '01' ";
		} else {
			sql = " SELECT 'false' AS _is_sample, s.*, l.*, unit.*, reading.*, t5._rating AS _evaluation, p._product_id AS _product_id"
				+ "   from ( ###TABLE_OBJECT_DECLARE_AREA### ) AS s"
				+ "  JOIN books_local AS l"
				+ "    ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit"
				+ "    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading"
				+ "    ON l._uuid = reading._reading_stat_uuid LEFT OUTER JOIN product_id AS p"
				+ "    ON l._uuid = p._uuid LEFT OUTER JOIN rating AS t5"
				+ "    ON l._uuid = t5. _uuid"
				+ " UNION ALL"
				+ "  SELECT 'true' AS _is_sample, s.*, l.*, unit.*, reading.*, t5._rating AS _evaluation, p._product_id AS _product_id"
				+ "   from ( ###TABLE_SAMPLE_OBJECT_DECLARE_AREA### ) AS s"
				+ "  JOIN sample_books_local AS l"
				+ "    ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit"
				+ "    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading"
				+ "    ON l._uuid = reading._reading_stat_uuid LEFT OUTER JOIN product_id AS p"
				+ "    ON l._uuid = p._uuid LEFT OUTER JOIN rating AS t5"
				+ "    ON l._uuid = t5. _uuid";
		}

		// "WHERE 1=1" lets each later filter always start with AND, whether or not a store filter
		// was set.
		String bookQuery = "SELECT * FROM books_server WHERE 1=1 ";
		String sampleBookQuery = "SELECT * FROM sample_books_server WHERE 1=1 ";

		if (buyType != null) {
			// 1 gives stores (1,3), 2 gives (2,3), 3 gives (4,5,6). Null or any other value leaves
			// the store unfiltered.
			switch (buyType.intValue()) {
				case 1:
					bookQuery = "SELECT * FROM books_server WHERE _buyStore IN (1,3) ";
					sampleBookQuery = "SELECT * FROM sample_books_server WHERE _buyStore IN (1,3) ";
					break;
				case 2:

					bookQuery = "SELECT * FROM books_server WHERE _buyStore IN (2,3) ";
					sampleBookQuery = "SELECT * FROM sample_books_server WHERE _buyStore IN (2,3) ";
					break;
				case 3:

					bookQuery = "SELECT * FROM books_server WHERE _buyStore IN (4,5,6) ";
					sampleBookQuery = "SELECT * FROM sample_books_server WHERE _buyStore IN (4,5,6) ";
					break;
			}

		}

		// Example: buyType 2 with BW_LOGIN_ONLY gives "WHERE _buyStore IN (2,3) AND _buyMember IN
		// (1,3) AND NOT (_buyStore = 3 AND _buyMember = 3)".
		if (AppPreferences.LoginMode.BW_LOGIN_ONLY == modelKind) {
			bookQuery = bookQuery + " AND _buyMember IN (1,3) ";
			sampleBookQuery = sampleBookQuery + " AND _buyMember IN (1,3) ";

			if ((buyType != null) && (2 == buyType.intValue())) {
				bookQuery = bookQuery + " AND NOT ( _buyStore = 3 AND _buyMember = 3 ) ";
				sampleBookQuery = sampleBookQuery + " AND NOT ( _buyStore = 3 AND _buyMember = 3 ) ";
			}

		}

		// Mirror of the case above: NICO_LOGIN_ONLY keeps members 2 and 3, and drops store
		// 3/member 3 rows when buyType is 1.
		if (AppPreferences.LoginMode.NICO_LOGIN_ONLY == modelKind) {
			bookQuery = bookQuery + " AND _buyMember IN (2,3) ";
			sampleBookQuery = sampleBookQuery + " AND _buyMember IN (2,3) ";

			if ((buyType != null) && (1 == buyType.intValue())) {
				bookQuery = bookQuery + " AND NOT ( _buyStore = 3 AND _buyMember = 3 ) ";
				sampleBookQuery = sampleBookQuery + " AND NOT ( _buyStore = 3 AND _buyMember = 3 ) ";
			}

		}

		// String replace puts the same filter into both arms, so owned and sample books are always
		// filtered alike.
		String query = sql.replace("###TABLE_OBJECT_DECLARE_AREA###", bookQuery).replace(
				"###TABLE_SAMPLE_OBJECT_DECLARE_AREA###", sampleBookQuery);

		List<Book> books = new ArrayList<Book>();
		Cursor c = null;
		try {
			c = database.rawQuery(query, null);

			while (c.moveToNext()) {

				Book book = null;
				if ("true".equals(c.getString(c.getColumnIndex("_is_sample")))) {
					book = new BookEntry(c.getString(c.getColumnIndex("_uuid")));
				} else {
					book = new BookRecord(c.getString(c.getColumnIndex("_uuid")));
				}
				bindProductBook(book, c);

				books.add(book);
			}

		} finally {
			if (c != null) {
				c.close();
			}
		}

		// 外部リンク書籍は BW ログイン時、かつ購入ストア指定なしまたは 1 の場合のみ追加する
		if (AppPreferences.LoginMode.BW_LOGIN_ONLY == modelKind
				|| AppPreferences.LoginMode.NICO_BW_LOGIN_ALL == modelKind) {
			if (buyType == null || buyType.intValue() == 1) {
				ExternalLinkStore external_booksdb = new ExternalLinkStore(database);
				Book[] external_books = external_booksdb.loadBooks();

				if (external_books != null) {
					int i = 0;
					for (int len = external_books.length; i < len; i++) {
						books.add(external_books[i]);
					}
				}
			}
		}

		return books.toArray(new Book[0]);
	}

	/**
	 * Passes true as the fourth argument of the longer overload.
	 */
	public List<Book> listBooksOnShelf(long shelfId, ShelfMode memberKind, ShelfMode loginMode) {
		return listBooksOnShelf(shelfId, memberKind, loginMode, true);
	}

	/**
	 * Reads _bookshelf_id from every owned and sample row; the HashSet keeps one entry per shelf
	 * id, however many books share it.
	 */
	public Set<Long> getBookshelfIds() {
		Set<Long> shelfIds = new HashSet<Long>();
		Cursor c = database.rawQuery(
				" SELECT 'false' AS _is_sample, s.*, l.*, unit.*, reading.*, t5._rating AS _evaluation"
				+ "   from books_server AS s"
				+ "  JOIN books_local AS l"
				+ "    ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit"
				+ "    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading"
				+ "    ON l._uuid = reading._reading_stat_uuid LEFT OUTER JOIN rating AS t5"
				+ "    ON l._uuid = t5. _uuid"
				+ " UNION ALL"
				+ "  SELECT 'true' AS _is_sample, s.*, l.*, unit.*, reading.*, t5._rating AS _evaluation"
				+ "   from sample_books_server AS s"
				+ "  JOIN sample_books_local AS l"
				+ "    ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit"
				+ "    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading"
				+ "    ON l._uuid = reading._reading_stat_uuid LEFT OUTER JOIN rating AS t5"
				+ "    ON l._uuid = t5. _uuid",
				null);
		// The cursor is opened before the try, so a failure in rawQuery has nothing to close.
		try {
			while (c.moveToNext()) {
				long shelfId = c.getLong(c.getColumnIndex("_bookshelf_id"));
				shelfIds.add(shelfId);
			}
		} finally {
			c.close();
		}
		return shelfIds;
	}

	@Override
	public void updateOpenedAt(String uuid) {
		// Saves the current epoch milliseconds as text and clears _finished_at, so the book counts
		// as reopened and not finished. An unknown uuid matches no row and changes nothing.
		database.execSQL(" UPDATE books_local SET _opened_at = ?,      _finished_at = NULL  WHERE _uuid = ? ",
				new String[] { String.valueOf(System.currentTimeMillis()), uuid });
	}

}
