/*
 * Keeps sample books in SQLite, with product metadata in sample_books_server and per-device state
 * (shelf, display order, bookmark, file name, hidden flag) in sample_books_local, both keyed by
 * _uuid. Read queries join the two tables, plus optional ZOO and reading_stat rows. Each row
 * becomes a BookEntry or BookRecord through readBook. A server sync enters through refreshShelves,
 * which saves the Context and then calls insertAll; that method inserts new books at negative
 * display orders and then shifts the shelf's ordering. Shelf placement and ordering go through a
 * BookShelfSortDao built on the same database handle, so its writes run inside any transaction
 * opened here.
 */
package app.db;

import app.bookshelf.ui.BookEntry;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import app.bookshelf.ui.ReadingState;
import app.books.api.AuthorInfo;
import app.books.api.ProductInfo;
import app.books.api.PurchasedBook;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.FormatUtils;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import util001.framework.init.AppStrings;

public class SampleBookDao  implements BookshelfStore2 {

	protected SQLiteDatabase db;
	private BookShelfSortDao shelfDao;
	/**
	 * Assigned only by refreshShelves. insertAll passes it to FormatUtils in its update log lines,
	 * so it stays null when insertAll is called directly.
	 */
	private Context context;

	public SampleBookDao(SQLiteDatabase db) {
		this.db = db;
		// The shelf DAO shares this connection. When insertAll or the reorder methods call it
		// inside beginTransaction, its changes commit or roll back with theirs.
		shelfDao = new BookShelfSortDao(db);
	}

	@Override
	public void insertAll(final List<PurchasedBook> items, boolean deleteFlag) {
		try {
			db.beginTransaction();
			if (KReaderLog.enabled)
				KReaderLog.info("ddd SampleBookDAO insertServer start myBooks:"+items.size());
			int count = 0;
			for (PurchasedBook item : items) {
				if (KReaderLog.enabled)
					KReaderLog.info("ddd SampleBookDAO insertServer start myBooks:"+item.getProduct().getUuid());
				// hasItem checks only sample_books_local. getBook needs the joined server row and
				// throws IllegalArgumentException when it is missing. That exception leaves this
				// method, so the transaction ends without success.
				boolean existBook = hasItem(item.getProduct().getUuid());
				if (existBook) {
					BookInfoSource book = getBook(item.getProduct().getUuid());
					if (book == null)
						continue;
					
					// The stored entry's getPageTotal() is compared with the item's buy store and
					// getVolume() with its buy member. If both match, nothing is written for this
					// book.
					if (book.getPageTotal().equals(item.getBuyStore())
							&& book.getVolume().equals(item.getBuyMember())) {
						continue;
					}
					// Only the purchase columns are rewritten. The book is then read again so the
					// debug lines can show the old and new values.
					updateServerPurchase(item);
					BookInfoSource newBook = getBook(item.getProduct().getUuid());
					KReaderLog.debug("★★★★★ ddd SampleBookDAO update book BuyMember: " + book.getVolume() + " to "
							+ newBook.getVolume());
					KReaderLog.debug("★★★★★ ddd SampleBookDAO update book BuyStore: " + book.getPageTotal() + " to "
							+ newBook.getPageTotal());
					KReaderLog.debug("★★★★★ ddd SampleBookDAO update book buy_time: "
							+ FormatUtils.formatShortDate(book.getCreatedDate(), context) + " to "
							+ FormatUtils.formatShortDate(newBook.getCreatedDate(), context));
				} else {
					// count is decremented before use, so new books get display orders -1, -2, -3
					// in list order. With three new books, count ends at -3.
					insertLocalBook(item, --count);
					if (KReaderLog.enabled)
						KReaderLog.info("ddd SampleBookDAO insertServer bfor");
					// The local row is written first, but both inserts must succeed before the
					// book shows up in joined queries, because getBook uses an inner join.
					insertServerBook(item);
					if (KReaderLog.enabled)
						KReaderLog.info("ddd SampleBookDAO insertServer aft");
				}
			}
			// Runs only when at least one book was inserted. -count is the number of new books (3
			// in the example above), passed with shelf MINUS_ONE, where insertLocalBook placed
			// them.
			if (count < 0)
				shelfDao.shiftDisplayOrders(-count, MINUS_ONE);

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}
	@Override
	public void insertProduct(PurchasedBook item) {
		final ProductInfo info = item.getProduct();
		final ContentValues cv = new ContentValues();
		cv.put("_uuid", info.getUuid());
		cv.put("_title", info.getProductName());
		cv.put("_title_kana", info.getProductNameKana());
		cv.put("_cover_image_url", info.getCoverImageUrl());
		cv.put("_thumbnail_image_url", info.getThumbnailImageUrl());
		cv.put("_catchcopy", info.getProductExplanationShort());
		cv.put("_versin_sys",info.getProductVersionSys());
		cv.put("_version_display",info.getProductVersionDisp());
		cv.put("_latest_version", info.getFileVersion());
		cv.put("_product_explanation_details", info.getProductExplanationDetails());
		cv.put("_publish_date", info.getPublishDate());
		cv.put("_company_name", info.getCompanyName());
		cv.put("_copyright", info.getCopyRightString());
		// Authors are stored flattened as type, name and kana triples in one string, split again
		// by splitIds in readBook.
		cv.put("_authors", buildAuthors(info.getAuthors()));
		cv.put("_drm_time_limit", DatabaseHelper.toMillis(item.getProduct().getDrmTimeLimit()));
		cv.put("_license_unit_url", info.getLicenceUnitUrl());
		// Boolean product flags are stored as integers 1 or 0. readBook turns them back into
		// booleans with a non-zero test.
		cv.put("_allow_twitter", (info.getTwitterOutputFlag() == true) ? 1 : 0);
		cv.put("_rating", info.getMoralTypeCode());
		cv.put("_comic", (info.getComicFlag() == true) ? 1 : 0);
		cv.put("_versionup_limit_time", DatabaseHelper.toMillis(item.getProduct().getVersionupLimitTime()));
		cv.put("_omf_flag", (info.getOmfFlag() == true) ? 1 : 0);
		cv.put("_label_id", info.getLabelId());
		cv.put("_label_name", info.getLabelName());
		cv.put("_series_id", info.getSeriesId());
		cv.put("_series_no", info.getSeriesNo());
		cv.put("_series_name", info.getSeriesName());
		cv.put("_series_name_kana", info.getSeriesNameKana());
		cv.put("_category_id", info.getCategoryId());
		cv.put("_category_name", info.getCategoryName());
		updateRow("sample_books_server", cv, "_uuid=?", new String[] { info.getUuid() });

	}

	@Override
	public void removeBook(Context context, BookInfoSource item) {
		String uuid = item.getVersion();
		int dispOrder = getDisplayOrder(uuid);
		shelfDao.decrementDisplayOrders(dispOrder, item.getTimestamp());
		item.updateFromServer(context, this);
		resetBookmark(item.getVersion());
		deleteMarks(item.getVersion());
		String[] args = new String[] { item.getVersion() };
		db.delete("sample_books_local", "_uuid = ?", args);
		db.delete("sample_books_server", "_uuid = ?", args);
		
			List<String> beforeBookShelf = new ArrayList<String>();
			// Debug snapshot only: when logging is off, the empty list comes back unchanged.
			beforeBookShelf = collectBookshelfIds("★★★本棚から書籍を削除する前 ★★★", item.getVersion(),beforeBookShelf);
			
			// The three passes remove the id together with one neighbouring separator. For a list
			// X<sep>Y<sep>Z, removing Y: pass one cuts "Y<sep>" and leaves X<sep>Z. If Y is last,
			// pass one finds nothing and pass two cuts "<sep>Y". If Y is the only id, pass three
			// cuts the bare id. This order keeps a separator from being left dangling.
			String sql = " UPDATE bookshelves SET _book_ids =  REPLACE( _book_ids , ? , '' )  WHERE _book_ids LIKE '%' || ? || '%' ";
			db.execSQL(sql, new String[] { item.getVersion()+ AppStrings.ha, item.getVersion() });
			
			sql = " UPDATE bookshelves SET _book_ids =  REPLACE( _book_ids , ? , '' )  WHERE _book_ids LIKE '%' || ? || '%' ";
			db.execSQL(sql, new String[] {  AppStrings.ha + item.getVersion(), item.getVersion() });
			
			sql = " UPDATE bookshelves SET _book_ids =  REPLACE( _book_ids , ? , '' )  WHERE _book_ids LIKE '%' || ? || '%' ";
			db.execSQL(sql, new String[] { item.getVersion(), item.getVersion() });

			// The second call queries the shelves collected before the edit as well as any still
			// containing the id, so the log shows the after state of the same shelves.
			beforeBookShelf = collectBookshelfIds("★★★本棚から書籍を削除した後 ★★★", item.getVersion(), beforeBookShelf);
	}
	
	/**
	 * Logs every bookshelf whose _book_ids contains targetId or whose _id is already in
	 * bookshelfList, and appends each found id to that list. The ids are pasted into the IN clause
	 * as text and only targetId is bound.
	 */
	private List collectBookshelfIds(String strLog, String targetId, List<String> bookshelfList) {
		
		if (!KReaderLog.enabled)
			return bookshelfList;
		String sql = " SELECT _id, _name, _book_ids FROM bookshelves WHERE _book_ids LIKE '%' || ? || '%'  OR _id IN ( #IDS_AREA# )";
		sql = sql.replace("#IDS_AREA#", EpubTextUtils.joinStrings(bookshelfList.toArray(new String[0]), AppStrings.ha));
		
		Cursor c = db.rawQuery(sql, new String[] {  targetId });
		try {
			KReaderLog.debug(strLog + AppStrings.oA + targetId);

			while( c.moveToNext() ){
				String id = c.getString(c.getColumnIndex("_id"));
				String name = c.getString(c.getColumnIndex("_name"));
				String book_ids = c.getString(c.getColumnIndex("_book_ids"));
				
				bookshelfList.add(id); 
				
				KReaderLog.debug("本棚id:"+ id+AppStrings.CA+name+ AppStrings.RA + book_ids);				
            }
		} finally {
			c.close();
		}			
		return bookshelfList;
	}
	
	/**
	 * Uses its own transaction. If the caller already holds one, this one nests and commits only
	 * when the outer transaction does.
	 */
	private void deleteMarks(String version) {
		try {
			db.beginTransaction();
			String sql = "DELETE FROM mark WHERE _uuid = (?);";
			SQLiteStatement statement = db.compileStatement(sql);
			statement.bindString(1, version);
			statement.execute();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}

	@Override
	public void bindShelf(Context context, String assetId, String entryId,
			Long shelfId) {
		if (EpubTextUtils.isNullOrEmpty(entryId)) {
			return;
		}
		BookInfoSource book = getBookByIdAndTime(assetId, Long.parseLong(entryId));
		if (book == null) {
			return;
		}
		shelfDao.decrementDisplayOrders(book.getRevision(), book.getTimestamp());
		shelfDao.incrementDisplayOrders(shelfId);
		shelfDao.updateBookDisplayOrder(book, shelfId, 0);

	}

	@Override
	public BookInfoSource[] getBooks(Integer buyType,
			AppPreferences.LoginStatus loginStatus) {
		throw new RuntimeException();
	}

	@Override
	public void moveToShelf(Context context, BookInfoSource item, Long newShelfId) {

		if (item != null) {
			if (!MINUS_ONE.equals(item.getTimestamp())) {
				item.setTimestamp(newShelfId);
			}
			shelfDao.placeBookInShelf(item, newShelfId);
		}

	}

	@Override
	public void removeAll(String[] names, Context context) {

	}

	@Override
	public void deleteByName(String bookName, Context context) {
		BookInfoSource book = this.findBook(bookName);
		book.updateFromServer(context, this);
		deleteBook2(book);
	}

	private void deleteBook2(BookInfoSource item) {
		shelfDao.decrementDisplayOrders(item.getRevision(), item.getTimestamp());
		String[] args = new String[] { item.getVersion() };
		db.delete("sample_books_local", "_uuid = ?", args);
		db.delete("sample_books_server", "_uuid = ?", args);
	}

	@Override
	public void markOpened(String key) {
		// Records the open time in milliseconds as text and clears _finished_at in the same
		// statement.
		db.execSQL(" UPDATE sample_books_local SET _opened_at = ?,      _finished_at = NULL  WHERE _uuid = ? ", new String[] { String.valueOf(System.currentTimeMillis()), key });
	}

	@Override
	public void stampTime(Context context, Time timestamp) {
		if (timestamp == null)
			return; // null check
		final String drmExpiredSQL = "  UPDATE sample_books_local SET _drm_expired = 1  WHERE _uuid IN  ( SELECT _uuid FROM sample_books_server   WHERE _drm_time_limit < ?  )";
		db.execSQL(drmExpiredSQL, new Object[] { timestamp.toMillis(true) });// ここを変換(true)でミリ秒にして保存
	}

	@Override
	public void markRead(BookInfoSource item) {
		// Writes item.getPageNumber() into _downloaded_version and item.getCoverUrl() into
		// _local_filename for the row keyed by item.getVersion().
		db.execSQL(
				" UPDATE sample_books_local SET _downloaded_version = ?,      _local_filename = ?  WHERE _uuid = ? ",
				new String[] { String.valueOf(item.getPageNumber()), item.getCoverUrl(), item.getVersion() });

	}

	@Override
	public BookInfoSource[] listAll() {
		Cursor cursor = db.rawQuery(" SELECT *, s._title FROM sample_books_server AS s  JOIN sample_books_local AS l ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading    ON l._uuid = reading._reading_stat_uuid WHERE _bundle = 1 ORDER BY    _display_order ASC", null);
		try {
			BookInfoSource[] result = new BookEntry[cursor.getCount()];
			while (cursor.moveToNext()) {
				BookInfoSource entry = new BookEntry(cursor.getString(cursor.getColumnIndex("_uuid")));
				
				readBook(entry, cursor);
				result[cursor.getPosition()] = entry;
			}
			return result;
		} finally {
			cursor.close();
		}
	}

	@Override
	public String getTitle(String itemGUID) {
		Cursor c = db.rawQuery(" SELECT _bookmark FROM sample_books_local WHERE _uuid = ?",
				new String[] { itemGUID });

		if (c.getCount() == 0) {
			c.close();
			return null;
		}
		if (c.getColumnCount() >= 1) {
			c.moveToFirst();
			try {
				return c.getString(0);
			} finally {
				c.close();
			}
		}

		c.close();
		return null;
	}

	@Override
	public boolean isInstalled(Context context, String uuid1, String uuid2, String entryId1) {
		if (EpubTextUtils.isNullOrEmpty(entryId1)) {
			return false;
		}
		long entryId = Long.parseLong(entryId1);
		BookInfoSource book = getBookByIdAndTime(uuid1, entryId);
		BookInfoSource book2 = getBookByIdAndTime(uuid2, entryId);
		if (book == null ) {
			return false;
		}
		if ( book2 == null ) {
			return false;
		}
		long shelf1 = book.getTimestamp();
		long shelf2 = book2.getTimestamp();
		if (shelf1 != shelf2) {
			return false;
		}
		try {
			db.beginTransaction();
			Long shelfId = book.getTimestamp();
			int displayOrder = book2.getRevision();
			shelfDao.decrementDisplayOrders(book.getRevision(), shelfId);
			shelfDao.incrementDisplayOrdersAfter(displayOrder - 1, shelfId);
			shelfDao.updateBookDisplayOrder(book, shelfId, displayOrder);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return true;
	}

	@Override
	public boolean isDownloaded(Context context,  String uuid1, String uuid2, String entryId1,
			String entryId2) {
		if (EpubTextUtils.isNullOrEmpty(entryId1)) {
			return false;
		}
		if (EpubTextUtils.isNullOrEmpty(entryId2)) {
			return false;
		}
		long entryId = Long.parseLong(entryId1);
		long entry2 = Long.parseLong(entryId2);
		BookInfoSource book = getBookByIdAndTime( uuid1, entryId);
		BookInfoSource book2 = getBookByIdAndTime( uuid2, entry2);
		if (book == null ) {
			return false;
		}
		if ( book2 == null ) {
			return false;
		}
		long shelf1 = book.getTimestamp();
		long shelf2 = book2.getTimestamp();
		if (shelf1 == shelf2) { 
			return false;
		}
		try {
			db.beginTransaction();
			Long targetShelfId = book2.getTimestamp();
			int displayOrder = book2.getRevision();
			if (uuid1.equals(uuid2)) {
				shelfDao.decrementDisplayOrders(book.getRevision(), book.getTimestamp());
				shelfDao.updateBookDisplayOrder(book, targetShelfId, displayOrder);
			}
			else{
				shelfDao.decrementDisplayOrders(book.getRevision(), book.getTimestamp());
				shelfDao.incrementDisplayOrdersAfter(displayOrder, targetShelfId);
				shelfDao.updateBookDisplayOrder(book, targetShelfId, displayOrder + 1);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return true;
	}

	@Override
	public boolean isSkinBundled(String key) {
		Cursor c = db.rawQuery(
				"SELECT _bookshelf_id   FROM    sample_books_local  WHERE    _uuid = ?",
				new String[] { key });
		c.moveToFirst();
		try {
			String shelfId = c.getString(0);
			return shelfId.equals(AppStrings.ra);
		} finally {
			c.close();
		}
	}

	@Override
	public String findProductId(String assetId) {
		Cursor c = db.rawQuery(
				" SELECT _product_id FROM product_id WHERE _uuid = ?",
				new String[] { assetId });
		if (c.getCount() == 0) {
			throw new IllegalArgumentException();
		} else {
			c.moveToFirst();
			try {
				return c.getString(0);
			} finally {
				c.close();
			}
		}
	}

	@Override
	public int countBooks(List keys, Context context) {
		return 0;
	}

	@Override
	public BookInfoSource getBookByIdAndTime(String assetId, long entryId) {
		try {
			BookInfoSource book = this.getBook(assetId);
			BookInfoSource bookEntry = shelfDao.findBookEntry(assetId, entryId);
			if (book == null) {
				return null;
			} else if (bookEntry == null) {
				return null;
			} else {
				book.setTimestamp(bookEntry.getTimestamp());
				book.setChapterCount(bookEntry.getRevision());
				return book;
			}
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public BookInfoSource[] getBooksByShelf(Long shelfId) {
		// Both halves bind the same shelf id. UNION drops identical rows, and ORDER BY sorts the
		// combined result. The _is_sample literal is read by readBook's caller only in
		// getAllBooks, so here every row becomes a BookEntry.
		String sql = " SELECT * FROM (  SELECT 'false' AS _is_sample, *, s._title FROM books_server AS s  JOIN books_local AS l   ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading    ON l._uuid = reading._reading_stat_uuid WHERE _bookshelf_id = ? UNION  SELECT 'true' AS _is_sample, *, s._title FROM sample_books_server AS s  JOIN sample_books_local AS l   ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading    ON l._uuid = reading._reading_stat_uuid WHERE _bookshelf_id = ? )  ORDER BY    _display_order ASC";
		Cursor c = db.rawQuery(sql, new String[] { shelfId.toString(), shelfId.toString() });
		try {
			BookInfoSource[] result = new BookEntry[c.getCount()];
			while (c.moveToNext()) {
				BookInfoSource book = new BookEntry(c.getString(c.getColumnIndex("_uuid")));
				readBook(book, c);
				result[c.getPosition()] = book;
			}
			return result;
		} finally {
			c.close();
		}
	}

	@Override
	public boolean existsBook( String bundleId, String onlineId, String paid) {
		return false;
	}

	@Override
	public int count() {
		// Counts sample books that have both a server and a local row; a row present in only one
		// table is not counted.
		String sql = " SELECT COUNT(*)   from sample_books_server AS s  JOIN sample_books_local AS l    ON l._uuid = s._uuid";
		Cursor c = db.rawQuery(sql, null);
		try {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			c.close();
		}

	}

	@Override
	public Cursor queryCursor() {
		return null;
	}

	@Override
	public BookInfoSource[] getAllBooks() {
		String sql = " SELECT 'false' AS _is_sample, s.*, l.*, unit.*, reading.*, t5._rating AS _evaluation   from books_server AS s  JOIN books_local AS l    ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading    ON l._uuid = reading._reading_stat_uuid LEFT OUTER JOIN rating AS t5    ON l._uuid = t5. _uuid UNION ALL  SELECT 'true' AS _is_sample, s.*, l.*, unit.*, reading.*, t5._rating AS _evaluation   from sample_books_server AS s  JOIN sample_books_local AS l    ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading    ON l._uuid = reading._reading_stat_uuid LEFT OUTER JOIN rating AS t5    ON l._uuid = t5. _uuid";
		Cursor c = db.rawQuery(sql, null);
		try {
			BookInfoSource[] result = new BookInfoSource[c.getCount()];
			while (c.moveToNext()) {
				BookInfoSource book;
				String isSample = c.getString(c.getColumnIndex("_is_sample"));
				if ("true".equals(isSample))
					book = new BookEntry(c.getString(c.getColumnIndex("_uuid")));
				else
					book = new BookRecord(c.getString(c.getColumnIndex("_uuid")));
				readBook(book, c);
				result[c.getPosition()] = book;
			}
			return result;
		} finally {
			c.close();
		}
	}

	@Override
	public void clearTable() {
		try {
			db.beginTransaction();
			String sql = "DELETE FROM sample_books_local;";
			db.compileStatement(sql).execute();
			sql = "DELETE FROM books_server;";
			db.compileStatement(sql).execute();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}

	@Override
	public HashMap getBookMap(BookInfoSource item, Context context) {
		return null;
	}

	@Override
	public HashMap getBookProps(BookInfoSource item, Context context) {
		return null;
	}

	@Override
	public BookInfoSource findBook(String key) {
		try {
			return getBook(key);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public BookInfoSource getBook(String key) {
		Cursor c = db.rawQuery( " SELECT * "
				+ " FROM sample_books_server AS S "
				+ " INNER JOIN sample_books_local AS L "
				+ "   ON L._uuid = S._uuid"
				+ " LEFT OUTER JOIN ZOO AS unit "
				+ "   ON l._uuid = unit._zookeeper_uuid"
				+ " LEFT OUTER JOIN reading_stat AS reading "
				+ "   ON l._uuid = reading._reading_stat_uuid"
				+ " WHERE S._uuid = ?;", new String[] { key });
		try {
			final int ct = c.getCount();
			if (ct == 0) {
				throw new IllegalArgumentException();
			} else {
				c.moveToFirst();
				BookInfoSource entry = new BookEntry(key);
				readBook(entry, c);
				return entry;
			}
		} finally {
			c.close();
		}
	}

	@Override
	public boolean hasTitle(String key, String title) {
		ContentValues cv = new ContentValues();
		cv.put("_copyright", title);
		return updateRow("sample_books_server", cv, "_uuid = ?", new String[] { key });
	}

	@Override
	public String[] getIdsByShelf(Long shelfId) {
		throw new RuntimeException();
	}

	@Override
	public boolean hasEntry(String bookName) {
		String sql = " SELECT COUNT(*)   from sample_books_server AS s  JOIN sample_books_local AS l    ON l._uuid = s._uuid WHERE s._uuid = ?";
		Cursor c = db.rawQuery(sql, new String[] { bookName });
		try {
			c.moveToFirst();
			final int ct = c.getInt(0);
			return ct != 0;
		} finally {
			c.close();
		}
	}

	@Override
	public boolean hasItem(String itemGUID) {
		// Returns true only when exactly one local row matches; a count of 0 or of 2 or more gives
		// false.
		String sql = " SELECT    COUNT(1)  FROM    sample_books_local  WHERE    _uuid = ?";
		Cursor c = db.rawQuery(sql, new String[] { itemGUID });
		c.moveToFirst();
		try {
			final int ct = c.getInt(0);
			return ct == 1;
		} finally {
			c.close();
		}
	}

	private static String[] splitIds(String bookIds) {
		// The regex escapes $, | and ^ because all three are regex metacharacters; joinIds writes
		// the same three characters literally. String.split drops trailing empty strings, so an
		// author whose kana is empty and comes last yields fewer elements.
		return bookIds.split("\\$\\|\\^");
	}

	private static String joinIds(String[] ids) {
		// Puts the separator between elements only, never before the first or after the last. For
		// {T, N, K} the result is T$|^N$|^K.
		StringBuilder sb = new StringBuilder();
		for (int i = 0, l = ids.length; i < l; i++) {
			if (i > 0) {
				sb.append("$|^");
			}
			sb.append(ids[i]);
		}
		return sb.toString();
	}
	
	public String buildAuthors(List<AuthorInfo> authorInfos) {
		// Every author adds three entries (type name, name, kana) in that order. Two authors
		// produce six elements joined into one string; null getters become the text null through
		// StringBuilder.
		final List<String> authorsList = new ArrayList<String>();
		for (AuthorInfo authorInfo : authorInfos) {
			authorsList.add(authorInfo.getAuthorTypeName());
			authorsList.add(authorInfo.getAuthorName());
			authorsList.add(authorInfo.getAuthorNameKana());
		}
		return joinIds(authorsList.toArray(new String[] {}));
	}

	private void readBook(BookInfoSource releaseItem, Cursor cursor){
		// Each query passed in must return every column read here. getColumnIndex gives -1 for a
		// missing name, and reading index -1 throws, which is why callers outer-join ZOO and
		// reading_stat. Column names do not match setter names (for example, _thumbnail_image_url
		// goes to setStoreId), so the mapping must be kept as written.
		releaseItem.setStoreId(cursor.getString(cursor.getColumnIndex("_thumbnail_image_url")));
		releaseItem.setTitle2(cursor.getString(cursor.getColumnIndex("_title")));
		releaseItem.setTimestamp(cursor.getLong(cursor.getColumnIndex("_bookshelf_id")));
		releaseItem.setAuthorName(cursor.getString(cursor.getColumnIndex("_title_kana")));
		releaseItem.setPublishDate( DatabaseHelper.getDate(cursor, "_opened_at"));
		releaseItem.setLastRead( DatabaseHelper.getDate(cursor, "_finished_at"));
		
		releaseItem.setOrderIndex(cursor.getInt(cursor.getColumnIndex("_versin_sys")));
		releaseItem.setFilePath(cursor.getString(cursor.getColumnIndex("_version_display")));
		releaseItem.setPageTotal( DatabaseHelper.getInteger(cursor, "_latest_version"));
		releaseItem.setLastPage( DatabaseHelper.getInteger(cursor,"_downloaded_version"));
		
		releaseItem.setFormat(cursor.getString(cursor.getColumnIndex("_local_filename")));
		releaseItem.setCategory(cursor.getString(cursor.getColumnIndex("_catchcopy")));
		releaseItem.setCoverPath(cursor.getString(cursor.getColumnIndex("_product_explanation_details")));
		
		
		releaseItem.setSeries(cursor.getString(cursor.getColumnIndex("_publish_date")));
		releaseItem.setExpireDate( DatabaseHelper.getDate(cursor, "_buy_time"));
		releaseItem.setCategory(cursor.getString(cursor.getColumnIndex("_catchcopy")));
		releaseItem.setSeriesId(cursor.getString(cursor.getColumnIndex("_company_name")));
		releaseItem.setDescription(cursor.getString(cursor.getColumnIndex("_copyright")));

		releaseItem.setChapterCount( DatabaseHelper.getInteger(cursor, "_display_order"));
		
		releaseItem.setTags(splitIds( cursor.getString( cursor.getColumnIndex("_authors"))));
		releaseItem.setVersion(cursor.getString(cursor.getColumnIndex("_cover_image_url")));
		releaseItem.setIsbn(cursor.getString(cursor.getColumnIndex("_license_unit_url")));
		releaseItem.setPurchaseDate( DatabaseHelper.getDate(cursor, "_drm_time_limit"));
		releaseItem.setHidden( 0 != cursor.getInt(cursor.getColumnIndex("_drm_expired")));
		releaseItem.setAuthorKana(cursor.getString(cursor.getColumnIndex("_bookmark")));
		releaseItem.setSize(cursor.getLong(cursor.getColumnIndex("_bookmark_updated_at")));
		releaseItem.setTag(cursor.getString(cursor.getColumnIndex("_xor_phrase")));
		releaseItem.setUrl(cursor.getString(cursor.getColumnIndex("_omf_page_view_type")));
		releaseItem.setNew( 0 != cursor.getInt(cursor.getColumnIndex("_allow_twitter")));
		releaseItem.setPublisher(cursor.getString(cursor.getColumnIndex("_rating")));
		releaseItem.setPurchased( 0 != cursor.getInt(cursor.getColumnIndex("_bundle")));
		releaseItem.setRead( 0 != cursor.getInt(cursor.getColumnIndex("_comic")));
		releaseItem.setDownloadDate( DatabaseHelper.getDate(cursor, "_versionup_limit_time"));

		releaseItem.setFavorite( 0 != cursor.getInt(cursor.getColumnIndex("_omf_flag")) );

		releaseItem.setRank( DatabaseHelper.getInteger(cursor, "_label_id"));
		releaseItem.setLanguage(cursor.getString(cursor.getColumnIndex("_label_name")));
		releaseItem.setPageNumber( DatabaseHelper.getInteger(cursor, "_series_id"));
		releaseItem.setPrice( DatabaseHelper.getDouble(cursor, "_series_no"));
		releaseItem.setGenre(cursor.getString(cursor.getColumnIndex("_series_name")));
		releaseItem.setThumbnailUrl(cursor.getString(cursor.getColumnIndex("_series_name_kana")));
		releaseItem.setVolumeCount( DatabaseHelper.getInteger(cursor, "_category_id"));
		releaseItem.setKeyword(cursor.getString(cursor.getColumnIndex("_category_name")));
		
		final String zookeeperUuid = cursor.getString(cursor.getColumnIndex("_zookeeper_uuid"));
		// A sync state is attached only when the outer join matched a ZOO row. Without one, the
		// book keeps whatever sync state it already had.
		if (zookeeperUuid != null) {
			ReadingState readingState = new ReadingState();
			readingState.setLabel( zookeeperUuid);
			readingState.setPosition( cursor.getInt(cursor.getColumnIndex("_zookeeper_version")));
			readingState.setStatus( cursor.getInt(cursor.getColumnIndex("_cage_version")));
			releaseItem.setSyncState(readingState);
		}

		// When there is no reading_stat row, progress is -1, the finished flag is false and the
		// stat time is 0.
		releaseItem.setReadingProgress( cursor.isNull(cursor.getColumnIndex("_readingProgress")) ? -1 : cursor.getInt(cursor.getColumnIndex("_readingProgress")));
		releaseItem.  setSample( cursor.isNull(cursor.getColumnIndex("_finishedReading")) ? false : ( cursor.getInt(cursor.getColumnIndex("_finishedReading")) != 0));
		releaseItem.setFileSize( cursor.isNull(cursor.getColumnIndex("_reading_stat_updated_at")) ? 0 : cursor.getLong(cursor.getColumnIndex("_reading_stat_updated_at")) );

		releaseItem.setBuyStore( DatabaseHelper.getInteger(cursor, "_buyStore"));
		releaseItem.setRating(   DatabaseHelper.getInteger(cursor, "_buyMember"));

	}
	

	private long insertRow(String tableName, ContentValues values) {
		// SQLiteDatabase.insert returns -1 on failure. Any result of 0 or below becomes an
		// SQLException, which aborts the surrounding transaction in insertAll.
		long result = db.insert(tableName, null, values);
		if (result <= 0) {
			throw new SQLException("failed to insert " + tableName + " row");
		} else {
			return result;
		}
	}

	private boolean updateRow(String tableName, ContentValues values, String where, String[] args) {
		// CONFLICT_ROLLBACK makes a constraint violation roll back the current transaction. Zero
		// matched rows gives false.
		if (db.updateWithOnConflict(tableName, values, where, args, SQLiteDatabase.CONFLICT_ROLLBACK) <= 0) {
			return false;
		} else {
			return true;
		}
	}

	

	public int getDisplayOrder(String uuid) {
		// Throws when no local row exists, because getInt runs on a cursor that was never
		// positioned on a row.
		String sql = " SELECT _display_order FROM sample_books_local WHERE _uuid = ?";
		Cursor c = db.rawQuery(sql, new String[] { uuid });
		c.moveToFirst();
		try {
			return c.getInt(0);
		} finally {
			c.close();
		}
	}

	private void insertLocalBook(PurchasedBook data, int displayOrder) {
		// Places a new book on shelf MINUS_ONE at the given order. The same placement is written
		// both to the local row and to the shelf DAO's entry.
		ContentValues cv = new ContentValues();
		cv.put("_uuid", data.getProduct().getUuid());
		cv.put("_bookshelf_id", MINUS_ONE.intValue());
		cv.put("_display_order", displayOrder);
		insertRow("sample_books_local", cv);

		shelfDao.insertBookEntry(data.getProduct().getUuid(), MINUS_ONE, displayOrder);
	}

	private void insertServerBook(PurchasedBook item) {
		// Writes the full product metadata plus the purchase data (buy time, store, member).
		// insertRow throws if the row cannot be inserted, for example when the uuid already exists
		// under a unique key.
		final ProductInfo info = item.getProduct();
		final ContentValues cv = new ContentValues();
		cv.put("_uuid", info.getUuid());
		cv.put("_title", info.getProductName());
		cv.put("_title_kana", info.getProductNameKana());
		cv.put("_cover_image_url", info.getCoverImageUrl());
		cv.put("_thumbnail_image_url", info.getThumbnailImageUrl());
		cv.put("_catchcopy", info.getProductExplanationShort());
		cv.put("_versin_sys",info.getProductVersionSys());
		cv.put("_version_display",info.getProductVersionDisp());
		cv.put("_latest_version", info.getFileVersion());
		cv.put("_product_explanation_details", info.getProductExplanationDetails());
		cv.put("_publish_date", info.getPublishDate());
		cv.put("_company_name", info.getCompanyName());
		cv.put("_copyright", info.getCopyRightString());
		// A new SimpleDateFormat is built per call because the class is not thread-safe. The Z
		// pattern expects a numeric zone offset such as +0900.
		final SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
		cv.put("_buy_time", DatabaseHelper.toMillisOrNow(FormatUtils.parseDate(item.getBuyTime(), utcFormat)));
		cv.put("_authors", buildAuthors(info.getAuthors()));
		cv.put("_drm_time_limit", DatabaseHelper.toMillis(info.getDrmTimeLimit()));
		cv.put("_license_unit_url", info.getLicenceUnitUrl());
		cv.put("_allow_twitter", (info.getTwitterOutputFlag() == true) ? 1 : 0);
		cv.put("_rating", info.getMoralTypeCode());
		cv.put("_comic", (info.getComicFlag() == true) ? 1 : 0);
		cv.put("_versionup_limit_time", DatabaseHelper.toMillis(info.getVersionupLimitTime()));
		cv.put("_omf_flag", (info.getOmfFlag() == true) ? 1 : 0);
		cv.put("_label_id", info.getLabelId());
		cv.put("_label_name", info.getLabelName());
		cv.put("_series_id", info.getSeriesId());
		cv.put("_series_no", info.getSeriesNo());
		cv.put("_series_name", info.getSeriesName());
		cv.put("_series_name_kana", info.getSeriesNameKana());
		cv.put("_category_id", info.getCategoryId());
		cv.put("_category_name", info.getCategoryName());
		cv.put("_buyStore", item.getBuyStore());
		cv.put("_buyMember", item.getBuyMember());

		insertRow("sample_books_server", cv);

	}

	public void updateServerPurchase(PurchasedBook data) {
		// Updates only the purchase columns and leaves product metadata alone; insertProduct
		// handles the metadata.
		final ProductInfo product = data.getProduct();
		final ContentValues cv = new ContentValues();
		cv.put("_buyStore", data.getBuyStore());
		cv.put("_buyMember", data.getBuyMember());
		final SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
		cv.put("_buy_time", DatabaseHelper.toMillisOrNow(FormatUtils.parseDate(data.getBuyTime(), utcFormat)));

		updateRow("sample_books_server", cv, "_uuid=?", new String[] { product.getUuid() });

	}

	public void updateDisplayOrder(String assetId, int displayOrder) {
		// Sets one book's order directly without shifting others, so the caller must keep the
		// shelf's orders consistent.
		String sql = " UPDATE sample_books_local SET _display_order = ? WHERE _uuid = ?";
		db.execSQL(sql, new Object[] { displayOrder, assetId });
	}
	
	@Override
	public void setDate(Context context,BookInfoSource book, Long shelfId){
		if(book != null){
			int displayOrder = getDisplayOrder(book.getVersion());
			shelfDao.decrementDisplayOrders(displayOrder,book.getTimestamp());
			
			shelfDao.placeBookInShelf(book, shelfId);
		}
	}
	@Override
	public void clearDownload(BookInfoSource item) {
		db.execSQL(" UPDATE sample_books_local SET _local_filename = null, _downloaded_version = null  WHERE _uuid = ? ", new String[]{item.getVersion()});
		new ZooDao(db).deleteByUuid(item.getVersion());
	}

	@Override
	public void deleteBook(BookInfoSource item) {
		db.execSQL(" UPDATE sample_books_local SET _local_filename = null  WHERE _uuid = ? ", new String[]{item.getVersion()});
		new ZooDao(db).deleteByUuid(item.getVersion());
	}

	@Override
	public void saveEntry(ReadingState readingState) {
		if (readingState == null)
			return;
		ZooDao unitDao = new ZooDao(db);
		ReadingState storedUnit = unitDao.findByUuid(readingState.getLabel());
		if (storedUnit != null) { // 保存済みの既存レコードがある場合には暗号化バージョンの比較を行う
			int storedCryptVersion = storedUnit.getStatus();
			int newCryptVersion = readingState.getStatus();
			if (storedCryptVersion < newCryptVersion) {
				if (KReaderLog.enabled)
					KReaderLog.warn("暗号化バージョンが変更になりました。このライセンスユニットでは、書籍を復号できません");
				
				final BookInfoSource book = findBook(readingState.getLabel());
				if(book.getPageNumber()!=null){
					book.setLastPage(book.getPageNumber()-1);
					markRead(book);
				}
				
			}
		}
		unitDao.insert(readingState);
		if (KReaderLog.enabled)
			KReaderLog.debug("BookDao#updateDownloaded : UUID = " + readingState.getLabel() + " LicenseUnitVersion = "
					+ readingState.getPosition() + " CryptVersion = " + readingState.getStatus());
	}

	@Override
	public boolean setLabel(BookInfoSource item, String label) {
		ContentValues cv = new ContentValues();
		cv.put("_xor_phrase", label);
		return updateRow("sample_books_local", cv, "_uuid = ?", new String[] { item.getVersion() });
	}

	@Override
	public boolean updateReadingStat(String uuid, int progress,
			boolean finished) {
		// Uses the current time for both the bookmark update time and the reading_stat time.
		return updateReadingStatAt(uuid,progress,finished ,System.currentTimeMillis()) ;
	}
	
	
	public boolean updateReadingStatAt(String uuid,int progress, boolean finished, long timestamp){
		// Both writes run in one transaction: the local row's _bookmark_updated_at and an upsert
		// of the reading_stat row for the uuid. All values are bound as text. The finished flag
		// maps to AppStrings.SB when true and AppStrings.QB when false. Returns true on success; a
		// failure throws instead.
		try {
			db.beginTransaction();
			String sql = "UPDATE sample_books_local SET _bookmark_updated_at = (?) WHERE _uuid = (?);";
			SQLiteStatement statement = db.compileStatement(sql);
			
			statement.bindString(1, String.valueOf(timestamp));
			statement.bindString(2, uuid);
			statement.execute();
			sql = "INSERT OR REPLACE INTO reading_stat (_reading_stat_uuid, _readingProgress, _finishedReading, _reading_stat_updated_at) VALUES ((?), (?), (?), (?));";
			statement = db.compileStatement(sql);
			statement.bindString(1, uuid);
			statement.bindString(2, String.valueOf(progress));
			statement.bindString(3, finished ? AppStrings.SB : AppStrings.QB);
			statement.bindString(4, String.valueOf(timestamp));
			statement.execute();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return true;
	}

	@Override
	public boolean insertBook(BookInfoSource book, String bookmark,
			long bookmarkTimestamp, int readingPercent, boolean isFinished, long readTimestamp) {
		// A negative bookmarkTimestamp means now. A negative readTimestamp then takes the adjusted
		// bookmarkTimestamp, so both negative gives the same current time for both.
		if(bookmarkTimestamp<0){
			bookmarkTimestamp = System.currentTimeMillis();
		}
		
		if(readTimestamp<0){
			readTimestamp = bookmarkTimestamp;
		}
		
		// The bookmark update and the reading_stat upsert commit together or not at all.
		try {
			db.beginTransaction();
			String sql = "UPDATE sample_books_local SET _bookmark = (?), _bookmark_updated_at = (?) WHERE _uuid = (?);";
			SQLiteStatement 	statement = db.compileStatement(sql);
			// A null bookmark is stored empty, and AppStrings.QB in place of a time.
			statement.bindString(1, null== bookmark ? "" : bookmark);
			statement.bindString(2, null== bookmark ? AppStrings.QB : String.valueOf(bookmarkTimestamp));
			statement.bindString(3, book.getVersion());
			statement.execute();
			sql = "INSERT OR REPLACE INTO reading_stat (_reading_stat_uuid, _readingProgress, _finishedReading, _reading_stat_updated_at) VALUES ((?), (?), (?), (?));";
			statement = db.compileStatement(sql);
			statement.bindString(1, book.getVersion());
			statement.bindString(2, String.valueOf(readingPercent));
			// The condition is inverted compared with updateReadingStatAt, but the mapping is the
			// same: finished gives SB and unfinished gives QB.
			statement.bindString(3,  !isFinished ?  AppStrings.QB :AppStrings.SB );
			statement.bindString(4, String.valueOf(readTimestamp));
			statement.execute();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return true;
	}

	@Override
	public boolean resetBookmark(String bookId) {
		try {
			db.beginTransaction();
			String sql = "UPDATE sample_books_local SET _bookmark = (?), _bookmark_updated_at = (?) WHERE _uuid = (?);";
			SQLiteStatement statement = db.compileStatement(sql);
			statement.bindString(1, "");
			statement.bindString(2, String.valueOf(0));
			statement.bindString(3, bookId);
			statement.execute();
			sql = "DELETE FROM reading_stat WHERE _reading_stat_uuid = (?);";
			statement = db.compileStatement(sql);
			statement.bindString(1, bookId);
			statement.execute();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return true;
	}

	@Override
	public void setHidden(String itemGUID, boolean hidden) {
		// The flag is inlined as 1 or 0 and only the uuid is bound. Unlike stampTime, this can
		// clear _drm_expired.
		String sql = " UPDATE sample_books_local SET _drm_expired = " + (hidden ? 1 : 0) + " WHERE _uuid = ? ";
		db.execSQL(sql, new String[]{itemGUID});
	}

	@Override
	public void refreshShelves(Context context,List<PurchasedBook> items,boolean deleteFlag) {
		this.context = context;
		this.insertAll(items,deleteFlag);
	}

	@Override
	public void deleteAll() {
		// Deletes server rows whose _bundle is not 1. Rows with a NULL _bundle are kept, because
		// NULL <> 1 is not true, and local rows are left in place.
		db.delete("sample_books_server","_bundle <> 1", null);
	
	}

	@Override
	public void updateBook(BookInfoSource entry, Context context) {
	}
}
