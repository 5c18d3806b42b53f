/*
 * Reads the bookshelf SQLite tables to build book objects for one shelf or one uuid, and writes
 * purchase data back. getBooksByShelf unions owned and sample books with their ZOO and
 * reading_stat rows, adds books from a BookshelfSyncManager, then reorders the result by each
 * book's position in the shelf's _book_ids, except for the MINUS_ONE and MINUS_TWO shelves.
 * getBook checks bookCache before running a similar single-uuid query. Every row becomes a
 * BookRecord or BookEntry filled by bindBook.
 */
package app.db;

import app.bookshelf.ui.BookEntry;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import app.books.api.ProductInfo;
import app.books.api.PurchasedBook;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.FormatUtils;

public class BookDatabase implements BookshelfDatabase {
	/**
	 * Every method queries or updates this handle directly, so it must be open before any call.
	 */
	protected SQLiteDatabase database;
	/**
	 * May be null; when it is null, the safe-search rating filter is never added to the queries.
	 */
	private Context context;
	/**
	 * getBook consults this first, and a hit skips the database entirely.
	 */
	private BookshelfSyncManager bookCache;

	@Override
	public BookInfoSource[] getBooksByShelf(Long shelfId) {
		List<BookInfoSource> list = new ArrayList<BookInfoSource>();
		Map<Integer, BookInfoSource> map = new HashMap<Integer, BookInfoSource>();
		// The LIKE on _book_ids links a local book to every shelf whose id string contains its
		// uuid, and the outer WHERE keeps only rows for the requested shelf.
		String sql = " SELECT * FROM (" +
				"  SELECT 'false' AS _is_sample, *, s._title FROM books_server AS s " +
				" JOIN (" +
				"  SELECT y._id AS _bookshelf_id, y._book_ids, x.*" +
				"  FROM books_local AS x LEFT OUTER JOIN bookshelves AS y  " +
				" ON y._book_ids LIKE '%' || x._uuid || '%' " +
				" ) AS l  " +
				" ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit   " +
				" ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading   " +
				" ON l._uuid = reading._reading_stat_uuid WHERE _bookshelf_id = ? ";
		// With safe search on, owned books pass if their rating is '01' or null, while the sample
		// half below requires exactly '01', so null-rated samples are dropped.
		if ( context != null && AppPreferences.isSafeSearchModeState( context ) ) {
			sql += "AND (_rating == '01' " +
					" OR _rating IS NULL) ";
		}
		sql += " UNION " +
				" SELECT 'true' AS _is_sample, *, s._title FROM sample_books_server AS s " +
				" JOIN (" +
				"  SELECT y._id AS _bookshelf_id, y._book_ids, x.*" +
				"  FROM sample_books_local AS x LEFT OUTER JOIN bookshelves AS y  " +
				" ON y._book_ids LIKE '%' || x._uuid || '%' " +
				" ) AS l  " +
				" ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit   " +
				" ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading   " +
				" ON l._uuid = reading._reading_stat_uuid WHERE _bookshelf_id = ? ";
		if ( context != null && AppPreferences.isSafeSearchModeState( context ) ) {
			sql += "AND _rating == '01' ";
		}
		sql += " ) " +
				" ORDER BY " +
				"  _display_order ASC";
		// For these two shelves the query built above is thrown away and replaced. The later
		// reorder is also skipped, so SQL _display_order is the final order.
		if ( BookshelfDatabase.MINUS_ONE.equals( shelfId ) || BookshelfDatabase.MINUS_TWO.equals( shelfId ) ) {
			// these shelves are matched on the local tables without joining bookshelves
			sql = " SELECT * FROM (" +
					"  SELECT 'false' AS _is_sample, *, s._title FROM books_server AS s " +
					" JOIN books_local AS l  " +
					" ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit   " +
					" ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading   " +
					" ON l._uuid = reading._reading_stat_uuid WHERE _bookshelf_id = ? ";
			if ( context != null && AppPreferences.isSafeSearchModeState( context ) ) {
				sql += "AND (_rating == '01' " +
						" OR _rating IS NULL) ";
			}
			sql += " UNION " +
					" SELECT 'true' AS _is_sample, *, s._title FROM sample_books_server AS s " +
					" JOIN sample_books_local AS l  " +
					" ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit   " +
					" ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading   " +
					" ON l._uuid = reading._reading_stat_uuid WHERE _bookshelf_id = ? ";
			if ( context != null && AppPreferences.isSafeSearchModeState( context ) ) {
				sql += "AND _rating == '01' ";
			}
			sql += " ) " +
					" ORDER BY " +
					"  _display_order ASC";
		}
		// There are two placeholders, one per UNION half, and both receive the same shelf id.
		Cursor c = this.database.rawQuery( sql,	new String[] { shelfId.toString(), shelfId.toString() } );
		try {
			while ( c.moveToNext() ) {
				BookInfoSource book = null;
				// The literal _is_sample column picks the class: 'true' rows become BookEntry and
				// all others become BookRecord.
				String isSample = c.getString( c.getColumnIndex( "_is_sample" ) );
				if ( !( "true".equals( isSample ) ) ) {
					book = new BookRecord( c.getString( c.getColumnIndex( "_uuid" ) ) );
				} else {
					book = new BookEntry( c.getString( c.getColumnIndex( "_uuid" ) ) );
				}
				bindBook( book, c );
				list.add( book );
				// For the two special shelves the book only goes into list, and map stays empty.
				if ( BookshelfDatabase.MINUS_ONE.equals( shelfId ) ) {
					continue;
				}
				if ( BookshelfDatabase.MINUS_TWO.equals( shelfId ) ) {
					continue;
				}
				// position of the book within the shelf's "_book_ids"
				String uuid = c.getString( c.getColumnIndex( "_uuid" ) );
				int  i = EpubTextUtils.indexOfBookId(
						c.getString( c.getColumnIndex( "_book_ids" ) ), uuid, shelfId );
				// map is keyed by position, so if two books resolve to the same index the later
				// put replaces the earlier one in the ordered result.
				map.put( i, book );
			}
		} finally {
			c.close();
		}

		// Extra books come from a BookshelfSyncManager over the same database, and a null result
		// adds nothing.
		BookInfoSource[] arrayOfTempBook = (new BookshelfSyncManager( database ) ).getBooksByShelf( shelfId );
		if ( arrayOfTempBook != null ) {
			String bookIds = "";
			// The shelf's _book_ids string is read once so these extra books can be ranked like
			// the queried ones. If the shelf has no row, bookIds stays empty.
			Cursor check_cur = database.rawQuery(
					"SELECT _book_ids " +
							" FROM bookshelves " +
							" WHERE _id = ?",
					new String[] {
						String.valueOf( shelfId )
					} );
			try {
				if ( check_cur.getCount() > 0 ) {
					check_cur.moveToFirst();
					bookIds =  check_cur.getString( check_cur.getColumnIndex( "_book_ids" ) );
				}
			} finally {
				check_cur.close();
			}
			for ( BookInfoSource book : arrayOfTempBook ) {
				list.add( book );
				if ( BookshelfDatabase.MINUS_ONE.equals( shelfId ) ) {
					continue;
				} 
				if ( BookshelfDatabase.MINUS_TWO.equals( shelfId ) ) {
					continue;
				}
				int i = EpubTextUtils.indexOfBookId( bookIds, book.getUuid(), shelfId );
				map.put(i, book);
			}
		}
		// list holds every book in arrival order: query rows first, then the sync manager's books.
		BookInfoSource[] arrayOfBook = list.toArray( new BookInfoSource[0] );
		if ( BookshelfDatabase.MINUS_ONE.equals( shelfId ) ) {
			return arrayOfBook;
		}
		if ( BookshelfDatabase.MINUS_TWO.equals( shelfId ) ) {
			return arrayOfBook;
		 }
		// other shelves are ordered by the position in "_book_ids"
		Integer[] idArray = map.keySet().toArray( new Integer[0] );
		// Sorting the position keys ascending gives _book_ids order, for example keys {5, 1, 3}
		// yield books at 1, 3, 5. The array is sized by map.size(), so books lost to a key
		// collision are absent.
		Arrays.sort( idArray );
		arrayOfBook = new BookInfoSource[map.size()];
		for ( int i = 0, n = idArray.length; i < n; ++i ) {
			arrayOfBook[i] = map.get( idArray[i] );
		}
		return arrayOfBook;
	}

	/**
	 * Returns up to 50 uuids from the send-failure history that still have a reading_stat row,
	 * oldest _reading_stat_updated_at first.
	 */
	public String[] getFailedReadingStatUuids() {
		Cursor cursor = this.database.rawQuery(
			" SELECT A._uuid" +
				" FROM reading_stat_send_faild_hist AS A" +
				" INNER JOIN reading_stat AS B  ON A._uuid = B._reading_stat_uuid" +
				" ORDER BY B._reading_stat_updated_at" +
				" LIMIT 50",
			null
		);
		try {
			// Each uuid is stored at its cursor position, so the array is filled in query order
			// and is zero-length when nothing matches.
			String[] result = new String[ cursor.getCount() ];
	    	while ( cursor.moveToNext() ) {
	    		result[ cursor.getPosition() ] = cursor.getString( cursor.getColumnIndex("_uuid") );
	    	}
	    	return result;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Only updates an existing books_server row whose _uuid equals the product's uuid, and the
	 * update is applied through updateValues.
	 */
	public void saveBuyInfo( PurchasedBook purchasedBook ) {
		final ProductInfo p = purchasedBook.getProductInfo();
		ContentValues cv = new ContentValues();
		cv.put( "_buyStore", purchasedBook.getBuyStore() );
		cv.put( "_buyMember", purchasedBook.getBuyMember() );

		// The pattern expects milliseconds and a numeric zone offset such as +0900, and Locale.US
		// keeps parsing independent of the device locale.
		SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US );
		cv.put( "_buy_time", DatabaseHelper.toMillisOrNow( FormatUtils.parseDate( purchasedBook.getBuyTime(), df ) ) );
		this.updateValues( "books_server", cv, "_uuid=?", new String[] { p.getUuid() } );
	}

	@Override
	public BookInfoSource getBook( String uuid ) {
		BookInfoSource book = bookCache.findBook( uuid );
		if ( book != null ) {
			return book;
		}
		// Subquery z counts the shelves whose _book_ids contain the uuid and attaches that count
		// as _stored_bookshelves_count to each row. The four placeholders are, in order, LIKE,
		// WHERE, LIKE, WHERE, and all receive the same uuid.
		String sql = " SELECT 'false' AS _is_sample, * " +
				" FROM books_server AS S " +
				" INNER JOIN books_local AS L  " +
				" ON L._uuid = S._uuid" +
				" JOIN ( " +
				" SELECT COUNT( _id ) AS _stored_bookshelves_count" +
				" FROM bookshelves" +
				" WHERE _book_ids LIKE '%' || ? || '%' " +
				" ) AS z" +
				" LEFT OUTER JOIN ZOO AS unit   " +
				" ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading   " +
				" ON l._uuid = reading._reading_stat_uuid" +
				" WHERE S._uuid = ? " +
				" UNION " +
				" SELECT 'true' AS _is_sample, * " +
				" FROM sample_books_server AS S " +
				" INNER JOIN sample_books_local AS L " +
				" ON L._uuid = S._uuid" +
				" JOIN ( " +
				" SELECT COUNT( _id ) AS _stored_bookshelves_count" +
				" FROM bookshelves" +
				" WHERE _book_ids LIKE '%' || ? || '%' " +
				" ) AS z " +
				" LEFT OUTER JOIN ZOO AS unit   " +
				" ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading   " +
				" ON l._uuid = reading._reading_stat_uuid" +
				" WHERE S._uuid = ?;";

		Cursor c = this.database.rawQuery( sql, new String[]{ uuid, uuid, uuid, uuid });
		
		try {
			// Only the first row is bound. With no rows, book is still null from the cache miss,
			// and null is returned.
			if ( c.getCount() != 0 ) {
				c.moveToFirst();
				String isSample = c.getString( c.getColumnIndex( "_is_sample" ) );
				if ( !( "true".equals( isSample ) ) ) {
					book = new BookRecord( c.getString( c.getColumnIndex( "_uuid" ) ) );
					bindBook( book, c );
				} else {
					book = new BookEntry( c.getString( c.getColumnIndex( "_uuid" ) ) );
					bindBook( book, c );
				}
			}
		} finally {
			c.close();
		}

		return book;
	}
}
