/*
 * Reads the books placed on one bookshelf from SQLite and turns each row into a book object for
 * the shelf view. listBooksOnShelf picks one of several queries by sort mode. All of them share
 * the same joins from bookshelf_books onto the local, server, external link, reading, product and
 * rating tables, and differ only in filter and ORDER BY. Each cursor row becomes a BookRecord, a
 * ShelfBook or an EmptyBook depending on which joined uuids are present. Optional filtering
 * follows, then an in-memory re-sort for some build variants, and the cursor is closed in a
 * finally block.
 */
package app.db;

import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import app.bookshelf.ui.BookSortMode;
import app.bookshelf.ui.EmptyBook;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.StatusCodes;

import util001.framework.init.AppStrings;

/**
 * Holds the Context for preference lookups and the SQLiteDatabase that every query runs against;
 * database must be set before listBooksOnShelf is called, since rawQuery is invoked on it
 * directly.
 */
public class BookDatabase implements BookshelfStore2 {

	/**
	 * The string is concatenated once at class load, so MINUS_ONE is written into the SQL text
	 * rather than bound as a parameter; the query counts books_local rows whose _bookshelf_id
	 * equals it.
	 */
	public static final String BOOKSHELF_COUNT_QUERY = " SELECT COUNT(1) FROM books_local WHERE _bookshelf_id = "
			+ MINUS_ONE;

	/**
	 * Read only for the safe search preference while filtering rows.
	 */
	private Context context;

	protected SQLiteDatabase database;

	/**
	 * Returns the shelf's books in the order chosen by sortMode, with shelfId bound to the single
	 * ? against bookshelf_books._id. When showEmptyBookPlace is false, rows are added unfiltered;
	 * when true, rows without a recognised book are dropped and safe search may drop more.
	 * Empty-slot rows are kept either way.
	 */
	public List listBooksOnShelf(long shelfId, BookSortMode sortMode,
			BookSortMode secondarySortMode, boolean showEmptyBookPlace) {
		Cursor cursor = null;
		List bookList = new ArrayList();

		try {
			String qry;

			if(sortMode == BookSortMode.PURCHASE){
				qry = "SELECT t2.*,        t3.*,        t4._id AS link_id,        t4._type AS link_type,        t4._uuid AS link_uuid,        t4._url AS link_url,        t4._uri AS link_uri,        t4._thumbnail_image_url AS link_thumbnail_image_url,        t4._external_service_id AS link_external_service_id,        t4._isbn AS link_isbn,        t4._register_at AS link_register_at,        unit.*,        reading.*,        p.*,        t2._uuid AS local_uuid,        t3._uuid AS server_uuid,        t4._title AS link_title,        t1._empty_book_flag   FROM bookshelf_books AS t1        LEFT OUTER JOIN books_local AS t2                     ON t2. _uuid = t1. _uuid       LEFT OUTER JOIN books_server AS t3                     ON t3. _uuid = t1. _uuid       LEFT OUTER JOIN external_link_product AS t4                     ON t4. _uuid = t1. _uuid       LEFT OUTER JOIN ZOO AS unit                     ON unit. _zookeeper_version = t1. _uuid       LEFT OUTER JOIN reading_stat AS reading                     ON reading. _reading_stat_uuid = t1. _uuid       LEFT OUTER JOIN product_id AS p                     ON p._uuid = t1. _uuid       LEFT OUTER JOIN rating AS t5                     ON t5._uuid = t1. _uuid WHERE t1._id = ? ";

				// Keeps only rows whose _empty_book_flag is 2. _buy_time and _register_at hold
				// milliseconds, divided by 1000 for 'unixepoch': 1000000 becomes 1000 seconds,
				// formatted '1970-01-01 00:16:40'. strftime of NULL is NULL, which selects the
				// _register_at branch. The fixed-width format makes text order match time order.
				// Adding 0 to _product_id forces a numeric comparison, so 10 sorts above 9 in
				// DESC, where text order would put '9' first.
				qry += " AND t1. _empty_book_flag = 2 ORDER BY  ( CASE WHEN  strftime( '%Y-%m-%d %H:%M:%S' , t3. _buy_time/ 1000, 'unixepoch' ) IS NULL THEN  strftime( '%Y-%m-%d %H:%M:%S' , t4. _register_at/ 1000, 'unixepoch' ) ELSE  strftime( '%Y-%m-%d %H:%M:%S' , t3. _buy_time/ 1000, 'unixepoch' ) END ) DESC,                   p. _product_id + 0 DESC ";

			} else if (sortMode == BookSortMode.SERIES) {
				qry = "SELECT t2.*,        t3.*,        t4._id AS link_id,        t4._type AS link_type,        t4._uuid AS link_uuid,        t4._url AS link_url,        t4._uri AS link_uri,        t4._thumbnail_image_url AS link_thumbnail_image_url,        t4._external_service_id AS link_external_service_id,        t4._isbn AS link_isbn,        t4._register_at AS link_register_at,        unit.*,        reading.*,        p.*,        t2._uuid AS local_uuid,        t3._uuid AS server_uuid,        t4._title AS link_title,        t1._empty_book_flag   FROM bookshelf_books AS t1        LEFT OUTER JOIN books_local AS t2                     ON t2. _uuid = t1. _uuid       LEFT OUTER JOIN books_server AS t3                     ON t3. _uuid = t1. _uuid       LEFT OUTER JOIN external_link_product AS t4                     ON t4. _uuid = t1. _uuid       LEFT OUTER JOIN ZOO AS unit                     ON unit. _zookeeper_version = t1. _uuid       LEFT OUTER JOIN reading_stat AS reading                     ON reading. _reading_stat_uuid = t1. _uuid       LEFT OUTER JOIN product_id AS p                     ON p._uuid = t1. _uuid       LEFT OUTER JOIN rating AS t5                     ON t5._uuid = t1. _uuid WHERE t1._id = ? ";

				// Rows with no series reading get the literal '漢' in its place, so they group
				// together wherever that character falls in the ordering. They are then ordered by
				// series id, volume number and numeric product id.
				qry += " AND t1. _empty_book_flag = 2 ORDER BY  ( case WHEN t3. _series_name_kana IS NULL THEN '漢' ELSE t3. _series_name_kana END ),                   t3. _series_id ,                   t3. _series_no ,                   p. _product_id + 0 ";
			} else if (sortMode == BookSortMode.TITLE) {
				qry = "SELECT t2.*,        t3.*,        t4._id AS link_id,        t4._type AS link_type,        t4._uuid AS link_uuid,        t4._url AS link_url,        t4._uri AS link_uri,        t4._thumbnail_image_url AS link_thumbnail_image_url,        t4._external_service_id AS link_external_service_id,        t4._isbn AS link_isbn,        t4._register_at AS link_register_at,        unit.*,        reading.*,        p.*,        t2._uuid AS local_uuid,        t3._uuid AS server_uuid,        t4._title AS link_title,        t1._empty_book_flag   FROM bookshelf_books AS t1        LEFT OUTER JOIN books_local AS t2                     ON t2. _uuid = t1. _uuid       LEFT OUTER JOIN books_server AS t3                     ON t3. _uuid = t1. _uuid       LEFT OUTER JOIN external_link_product AS t4                     ON t4. _uuid = t1. _uuid       LEFT OUTER JOIN ZOO AS unit                     ON unit. _zookeeper_version = t1. _uuid       LEFT OUTER JOIN reading_stat AS reading                     ON reading. _reading_stat_uuid = t1. _uuid       LEFT OUTER JOIN product_id AS p                     ON p._uuid = t1. _uuid       LEFT OUTER JOIN rating AS t5                     ON t5._uuid = t1. _uuid WHERE t1._id = ? ";

				// Orders by the server title reading; on some build variants this order is later
				// replaced by an in-memory sort.
				qry += " AND t1. _empty_book_flag = 2 ORDER BY    t3. _title_kana ,                   p. _product_id + 0 ";

			} else if (sortMode == BookSortMode.RATING) {
				qry = "SELECT t2.*,        t3.*,        t4._id AS link_id,        t4._type AS link_type,        t4._uuid AS link_uuid,        t4._url AS link_url,        t4._uri AS link_uri,        t4._thumbnail_image_url AS link_thumbnail_image_url,        t4._external_service_id AS link_external_service_id,        t4._isbn AS link_isbn,        t4._register_at AS link_register_at,        unit.*,        reading.*,        p.*,        t2._uuid AS local_uuid,        t3._uuid AS server_uuid,        t4._title AS link_title,        t1._empty_book_flag   FROM bookshelf_books AS t1        LEFT OUTER JOIN books_local AS t2                     ON t2. _uuid = t1. _uuid       LEFT OUTER JOIN books_server AS t3                     ON t3. _uuid = t1. _uuid       LEFT OUTER JOIN external_link_product AS t4                     ON t4. _uuid = t1. _uuid       LEFT OUTER JOIN ZOO AS unit                     ON unit. _zookeeper_version = t1. _uuid       LEFT OUTER JOIN reading_stat AS reading                     ON reading. _reading_stat_uuid = t1. _uuid       LEFT OUTER JOIN product_id AS p                     ON p._uuid = t1. _uuid       LEFT OUTER JOIN rating AS t5                     ON t5._uuid = t1. _uuid WHERE t1._id = ? ";

				// Highest rating first, with ties broken by the most recent reading-stat update
				// and then by product id descending.
				qry += " AND t1. _empty_book_flag = 2 ORDER BY t5. _rating DESC,           reading. _reading_stat_updated_at DESC,           p. _product_id + 0 DESC ";
			} else if (sortMode == BookSortMode.HAND) {
				// Manual order is the only mode without the _empty_book_flag filter, so empty
				// slots come back in this result and keep their place. Rows sort by _display_order
				// descending, then by the time they were added.
				qry = "SELECT t2.*,        t3.*,        t4._id AS link_id,        t4._type AS link_type,        t4._uuid AS link_uuid,        t4._url AS link_url,        t4._uri AS link_uri,        t4._thumbnail_image_url AS link_thumbnail_image_url,        t4._external_service_id AS link_external_service_id,        t4._isbn AS link_isbn,        t4._register_at AS link_register_at,        unit.*,        reading.*,        p.*,        t2._uuid AS local_uuid,        t3._uuid AS server_uuid,        t4._title AS link_title,        t1._empty_book_flag   FROM bookshelf_books AS t1        LEFT OUTER JOIN books_local AS t2                     ON t2. _uuid = t1. _uuid       LEFT OUTER JOIN books_server AS t3                     ON t3. _uuid = t1. _uuid       LEFT OUTER JOIN external_link_product AS t4                     ON t4. _uuid = t1. _uuid       LEFT OUTER JOIN ZOO AS unit                     ON unit. _zookeeper_version = t1. _uuid       LEFT OUTER JOIN reading_stat AS reading                     ON reading. _reading_stat_uuid = t1. _uuid       LEFT OUTER JOIN product_id AS p                     ON p._uuid = t1. _uuid       LEFT OUTER JOIN rating AS t5                     ON t5._uuid = t1. _uuid WHERE t1._id = ? ";

				/* 手動並び替えでは空き枠も含める */
				qry += " ORDER BY t1. _display_order DESC,               t1. _add_book_at";
			} else {
				qry = "SELECT t2.*,        t3.*,        t4._id AS link_id,        t4._type AS link_type,        t4._uuid AS link_uuid,        t4._url AS link_url,        t4._uri AS link_uri,        t4._thumbnail_image_url AS link_thumbnail_image_url,        t4._external_service_id AS link_external_service_id,        t4._isbn AS link_isbn,        t4._register_at AS link_register_at,        unit.*,        reading.*,        p.*,        t2._uuid AS local_uuid,        t3._uuid AS server_uuid,        t4._title AS link_title,        t1._empty_book_flag   FROM bookshelf_books AS t1        LEFT OUTER JOIN books_local AS t2                     ON t2. _uuid = t1. _uuid       LEFT OUTER JOIN books_server AS t3                     ON t3. _uuid = t1. _uuid       LEFT OUTER JOIN external_link_product AS t4                     ON t4. _uuid = t1. _uuid       LEFT OUTER JOIN ZOO AS unit                     ON unit. _zookeeper_version = t1. _uuid       LEFT OUTER JOIN reading_stat AS reading                     ON reading. _reading_stat_uuid = t1. _uuid       LEFT OUTER JOIN product_id AS p                     ON p._uuid = t1. _uuid       LEFT OUTER JOIN rating AS t5                     ON t5._uuid = t1. _uuid WHERE t1._id = ? ";

				// Default order puts the most recently added books first, then sorts by purchase
				// or registration time, then by product id ascending.
				qry += " AND t1. _empty_book_flag = 2 ORDER BY t1. _add_book_at DESC,          ( CASE WHEN  strftime( '%Y-%m-%d %H:%M:%S' , t3. _buy_time/ 1000, 'unixepoch' ) IS NULL THEN  strftime( '%Y-%m-%d %H:%M:%S' , t4. _register_at/ 1000, 'unixepoch' ) ELSE  strftime( '%Y-%m-%d %H:%M:%S' , t3. _buy_time/ 1000, 'unixepoch' ) END ) DESC,           p. _product_id + 0 ";
			}

			// The shelf id goes through the selection arguments as text rather than being
			// concatenated into the SQL.
			cursor = database.rawQuery(qry,
					new String[] { String.valueOf(shelfId) });

			// Each row is classified by which join produced a uuid. A server row plus a local row
			// gives a purchased book, an external link plus a local row gives a linked book, and a
			// row with neither but with a matching empty flag gives an empty slot.
			while (cursor.moveToNext()) {
				// The aliases are read instead of _uuid because several joined tables expose a
				// _uuid column through t2.* and t3.*.
				String localUuid = DatabaseHelper.getString(cursor, "local_uuid");
				String serverUuid = DatabaseHelper.getString(cursor, "server_uuid");
				String externalLinkId = DatabaseHelper.getString(cursor,
						"link_uuid");
				String emptyBookFlg = DatabaseHelper.getString(cursor,
						"_empty_book_flag");

				BookInfoSource book;

				// Both uuids must be present; a local row without server data falls through to the
				// link check.
				if (serverUuid != null && localUuid != null) {
					book = new BookRecord(localUuid);
					bindProductBook(book, cursor);
				} else if (externalLinkId != null && localUuid != null) {
					// Built from the external link uuid, not the local one.
					book = new ShelfBook(
							externalLinkId);
					populateBook(book, cursor);
				} else if (AppStrings.SB.equals(emptyBookFlg)) {
					// Empty slots are added at once and skip every filter below, so they appear
					// whatever showEmptyBookPlace says; their page number is set to -1.
					book = new EmptyBook();
					book.setPageNumber(-1);
					bookList.add(book);
					continue;
				} else {
					// Rows matching none of the shapes produce no book object.
					book = null;
				}

				/* フィルタしない場合はそのまま追加する */
				if (!showEmptyBookPlace) {
					bookList.add(book);
					continue;
				}

				// Reached only when filtering is on, so unrecognised rows are dropped here.
				if (book == null){
					continue;
				}

				// Safe search is checked only for books whose description passes
				// StatusCodes.isValidCode; other books are added without that check.
				if (StatusCodes.isValidCode(book.getDescription())) {
					/* セーフサーチ時はShelfBook以外を除外 */
					boolean isSaveSearchModeState = AppPreferences.isSafeSearchModeState(context);

					// The preference is read from context once per matching row, not once per
					// call.
					if(isSaveSearchModeState && book instanceof ShelfBook == false){
						continue;
					}

				}

				bookList.add(book);
			}

			// These post-sorts replace the SQL order for the named build variants, and other
			// builds keep the database order. TW builds assign back a list returned by
			// sortBooksByTitle, while TH builds sort the existing list in place.
			if(sortMode == BookSortMode.TITLE){
				if (BuildVariant.isTwBuild()){
					bookList = sortBooksByTitle(bookList);
				} else if (BuildVariant.isThBuild()) {
					Collections.sort(bookList, new TitleComparator());
				}
			}
			// Series mode is re-sorted in memory only on TH builds.
			if (sortMode == BookSortMode.SERIES && BuildVariant.isThBuild()) {
				Collections.sort(bookList, new SortComparator());
			}

		} finally {
			// Runs on both normal and exceptional exit, so the cursor is released even if the
			// query or the row mapping throws.
			if (cursor != null) {
				cursor.close();
			}
		}

		// The list is created before the query, so a shelf with no matching rows yields an empty
		// list, not null.
		return bookList;
	}
}
