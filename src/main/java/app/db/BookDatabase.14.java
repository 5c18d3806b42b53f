/*
 * Maps the reader's book objects to rows in a SQLite database. Most lookups union a regular table
 * pair (books_server/books_local) with a sample pair (sample_books_server/sample_books_local),
 * keyed by _uuid. Shelf membership and display order go through bookshelfStore, and refreshBook
 * fills a book either from bookCache or from one large joined query. bindShelf moves a book
 * between shelves and then runs removeAdultBooksFromShelf on the source shelf, and on the
 * destination too unless the book was already there.
 */
package app.db;

import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import app.bookshelf.ui.ReadingState;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import util001.framework.init.Strings;

public class BookDatabase implements BookDao {
    /**
     * Shared handle used by every query and write below.
     */
    protected SQLiteDatabase database;
    /**
     * Holds shelf contents and display order; every shelf move in this class goes through it.
     */
    private BookshelfStore bookshelfStore;
    private BookCache bookCache;

    @Override
    public boolean isSkinBundled(final String filename) {
		// Reads the book's shelf id from whichever local table holds the uuid; the result is true
		// only when the first row equals Strings.BUNDLED_SHELF_ID.
		Cursor s;
        // 書籍の所属本棚IDを取得する
        s = this.database.rawQuery(
        		"SELECT _bookshelf_id   FROM    books_local  WHERE    _uuid = ? UNION SELECT _bookshelf_id   FROM    sample_books_local  WHERE    _uuid = ?",
                new String[] { filename, filename });
        // The first row is read without a count check, so the uuid must exist in one of the two
        // local tables.
        s.moveToFirst();
        try {
            if (s.getString(0).equals(Strings.BUNDLED_SHELF_ID)) {
                return true;
            }
            return false;
        } finally {
            s.close();
        }
    }

	public boolean hasBookshelf(final String filename, final String bookshelfId) {
        return this.bookshelfStore.hasBookInShelf(filename, bookshelfId);
    }

    @Override
	public void saveEntry(final ReadingState entry) {
        if (entry == null) {
            return;
        } else {
            final ZooDao dao = new ZooDao(this.database);
                final ReadingState oldEntry = dao.findByUuid(entry.getLabel());
                if (oldEntry != null
                        && oldEntry.getStatus() < entry.getStatus()) {
                    if (KReaderLog.enabled) {
                        KReaderLog.warn("\u6697\u53f7\u5316\u30d0\u30fc\u30b8\u30e7\u30f3\u304c\u5909\u66f4\u306b\u306a\u308a\u307e\u3057\u305f\u3002\u3053\u306e\u30e9\u30a4\u30bb\u30f3\u30b9\u30e6\u30cb\u30c3\u30c8\u3067\u306f\u3001\u66f8\u7c4d\u3092\u5fa9\u53f7\u3067\u304d\u307e\u305b\u3093");
                    }
                    BookInfoSource book = this.findBook(entry.getLabel());
                    // The cast requires findBook to return a BookRecord; any other type throws
                    // ClassCastException.
                    BookRecord record = (BookRecord) book;
                    if (record.isHispeedMode()) {
                        if (record.getMinVersion() != null) {
                            record.setMinVersion(record.getMinVersion().intValue() - 1);
                            this.markRead(book);
                        }
                    } else if (book.getPageNumber() != null) {
                        book.setLastPage(book.getPageNumber().intValue() - 1);
                        this.markRead(book);
                    }
                }
            // The insert runs whether or not the status comparison matched.
            dao.insert(entry);
        }
        if (KReaderLog.enabled) {
            KReaderLog.debug("BookDao#updateDownloaded : UUID = "
                    + entry.getLabel() + " LicenseUnitVersion = "
                    + entry.getPosition() + " CryptVersion = "
                    + entry.getStatus());
        }
    }

	/**
	 * Removes only the books_local row; books_server is left alone.
	 */
	public void deleteLocalBook(final String uuid) {
        final String[] whereArgs = new String[] { uuid };

        this.database.beginTransaction();
        try {
            this.database.delete("books_local", "_uuid = ?", whereArgs);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
	public int count() {
        Cursor query_all = this.database.rawQuery(
                " SELECT COUNT(*) FROM ( SELECT s._uuid   from books_server AS s  JOIN books_local AS l    ON l._uuid = s._uuid UNION  SELECT s._uuid   from sample_books_server AS s  JOIN sample_books_local AS l    ON l._uuid = s._uuid)",
                null);
        try {
            query_all.moveToFirst();
            return query_all.getInt(0) - countBooks2();
        } finally {
            query_all.close();
        }
    }

	/**
	 * Returns true when neither local table has the uuid; otherwise it compares the first row's
	 * shelf id with Strings.REGISTERED_SHELF_ID.
	 */
	public boolean isBookRegistered(final String filename) {
        Cursor result = this.database.rawQuery(
                "SELECT _bookshelf_id   FROM    books_local  WHERE    _uuid = ? UNION SELECT _bookshelf_id   FROM    sample_books_local  WHERE    _uuid = ?",
                new String[] { filename, filename });
            result.moveToFirst();
            int num = result.getCount();
            if(num >= 1) {
                try {
                	String s = result.getString(0);
                	return s.equals(Strings.REGISTERED_SHELF_ID);
                } finally {
                	result.close();
                }
            } else {
            	// The cursor is closed on both branches, because only the found branch uses
            	// try/finally.
            	result.close();
            	return true;
            }
    }

    @Override
    public String findSkinName(final String uuid) {
        final String where = " SELECT _product_id FROM product_id WHERE _uuid = ?";
        final String[] selectionArgs = new String[] { uuid };
        final Cursor result = this.database.rawQuery(where, selectionArgs);
        
        int count = result.getCount();
        if (count == 0) {
            result.close();
            throw new IllegalArgumentException();
        }

        result.moveToFirst();
        try {
            return result.getString(0);
        } finally {
            result.close();
        }
    }

	/**
	 * Runs setDate with SHELF_ID_ZERO, removeBook and updateFromServer in that order, and deletes
	 * the server row last.
	 */
	public void saveBook(BookInfoSource book, Context context) {
        setDate(context, book, BookDao.SHELF_ID_ZERO);
        removeBook(book.getVersion());
        book.updateFromServer(context, this);
        this.deleteServerBook(book);
    }

    @Override
	public boolean hasEntry(String uuid) {
        Cursor cursor = database.rawQuery(
        		" SELECT COUNT(*)   from books_server AS s  JOIN books_local AS l    ON l._uuid = s._uuid WHERE s._uuid = ?",
                new String[] { uuid });
        try {
            cursor.moveToFirst();
            return cursor.getInt(0) != 0;
        } finally {
            cursor.close();
        }
    }
    
	/**
	 * Runs without a transaction, unlike the other deletes here.
	 */
	public void deleteSendFailedHistory(String uuid) {
        String table = "reading_stat_send_faild_hist";
        String whereClause = "_uuid = ?";
        String[] whereArgs = new String[] { uuid };

        this.database.delete(table, whereClause, whereArgs);
    }

	/**
	 * For each book on the shelf, a book with last page 1 or less leaves the shelf: the display
	 * orders after its slot drop by one and it is placed on MINUS_ONE_SHELF_ID. Any other book is
	 * moved to the display order it holds on the first other shelf where getBookByIdAndTime finds
	 * it. A book found on no other shelf stays. All changes share one transaction.
	 */
	public void removeAdultBooksFromShelf(final Context context, final long shelfId) {
		// セーフサーチ状態でない、または指定された本棚IDが対象外なら、何もせずに終わる
        boolean safeSearchModeState = AppPreferences
                .isSafeSearchModeState(context);
        // セーフサーチ状態のチェック
        if (!safeSearchModeState) {
            return;
        }
        // 本棚IDのチェック
        if (shelfId == BookDao.MINUS_ONE_SHELF_ID) {
            return;
        }

        final Cursor bookshelfCursor;

    	bookshelfCursor = this.queryShelfBooks(shelfId);
        this.database.beginTransaction();
        try {
            BOOK: while (bookshelfCursor.moveToNext()) {
                final String bookUuid = bookshelfCursor
                        .getString(bookshelfCursor.getColumnIndex("_uuid"));
            	BookInfoSource book = this.findBook(bookUuid);
                
                int lastPage = book.getLastPage();
                if (lastPage <= 1) {
                	int displayOrder = getDisplayOrder(bookUuid);
                	this.bookshelfStore.decrementDisplayOrders(displayOrder, shelfId);
                	this.bookshelfStore.placeBookInShelf(book, BookDao.MINUS_ONE_SHELF_ID);
                	continue BOOK;
                }
    			// The book is tagged with the shelf being cleaned, so the loop below can skip that
    			// shelf.
    			book.setTimestamp(shelfId);
                // 同じ書籍が登録されているほかの本棚を探す
            	String[] bookshelfIds = this.getShelfIdsContaining(bookUuid);

                for (final String _shelfId : bookshelfIds) {
                	// A non-numeric stored id throws here, and the transaction is then ended
                	// without being marked successful.
                	long shelfIdLong = Long.parseLong(_shelfId);
                	if (shelfIdLong == book.getTimestamp()) {
                		continue;
                	}
        			final BookInfoSource otherShelfBook = this.getBookByIdAndTime(bookUuid, shelfIdLong);
                	if (otherShelfBook == null) {
                		continue;
                	}
        			if (KReaderLog.enabled) {
        				KReaderLog.debug("\u2605\u2605\u2605\u5bfe\u8c61\u672c\u68da\u304b\u3089\u306e\u307fR18\u66f8\u7c4d\u3092\u524a\u9664\u3059\u308b\u3002uuid:"
        								+ book.getVersion() + " from bookshelfId:"
        								+ book.getTimestamp());
        			}
        			this.bookshelfStore.updateBookDisplayOrder(book, shelfIdLong, otherShelfBook.getRevision());
        			// Only the first matching other shelf is used.
        			break;
                }
            }
            	this.database.setTransactionSuccessful();
        } finally {
        	this.database.endTransaction();
        	// The cursor is closed after the transaction ends, whether it commits or rolls back.
        	bookshelfCursor.close();
       	}
    }
    
    @Override
    public BookInfoSource[] listAll() {
    	return getBundles();
    }
    
    public void deleteServerBook(BookInfoSource book) {
        String[] uuidArr = { book.getVersion() };

        this.database.beginTransaction();
        {
            try {
            	// A locked book is deleted from sample_books_server and an unlocked one from
            	// books_server.
            	if (!book.isLocked()) {
                    this.database.delete("books_server",
                            "_uuid = ?", uuidArr);
            	} else {
                    this.database.delete("sample_books_server",
                            "_uuid = ?", uuidArr);
            	}
                this.database.setTransactionSuccessful();
            } finally {
            	this.database.endTransaction();
            }

        }
    }

    /**
     * A ShelfBook is filled from the cache. Any other book is read with four copies of its uuid:
     * in each half, one feeds the LIKE count and one the WHERE. _stored_bookshelves_count counts
     * shelves whose _book_ids text contains the uuid as a substring. The LEFT joins keep the row
     * when no ZOO or reading_stat row exists.
     */
    public void refreshBook(BookInfoSource book) {
        if (book instanceof ShelfBook) {
            this.bookCache.fillBookState(book);
            return;
        }
        final String sql = " SELECT 'false' AS _is_sample, *  FROM books_server AS S  INNER JOIN books_local AS L    ON L._uuid = S._uuid JOIN (  SELECT COUNT( _id ) AS _stored_bookshelves_count FROM bookshelves WHERE _book_ids LIKE '%' || ? || '%'  ) AS z LEFT OUTER JOIN ZOO AS unit    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading    ON l._uuid = reading._reading_stat_uuid WHERE S._uuid = ? UNION  SELECT 'true' AS _is_sample, *  FROM sample_books_server AS S  INNER JOIN sample_books_local AS L    ON L._uuid = S._uuid JOIN (  SELECT COUNT( _id ) AS _stored_bookshelves_count FROM bookshelves WHERE _book_ids LIKE '%' || ? || '%'  ) AS z LEFT OUTER JOIN ZOO AS unit    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading    ON l._uuid = reading._reading_stat_uuid WHERE S._uuid = ?;";
        Cursor query = this.database.rawQuery(sql, new String[] {
                book.getVersion(), book.getVersion(), book.getVersion(),
                book.getVersion() });
        try {
            int i = query.getCount();
            if (i == 0) {
                // With no row, the finally block still closes the cursor before the exception
                // leaves.
                throw new IllegalArgumentException();
            }
            query.moveToFirst();
            // 本棚IDと概要は読み込み前の値を保持する
            long shelf_id = book.getTimestamp();
            String summary = book.getSummary();
            bindBook(book, query);
            book.setTimestamp(shelf_id);
            book.setSummary(summary);
        } finally {
            query.close();
        }

    }

    @Override
	public void bindShelf(Context context, String uuid, String place, Long shelf) {
        if (EpubTextUtils.isNullOrEmpty(place)) {
            return;
        }
        // A non-numeric place throws NumberFormatException before anything changes.
        BookInfoSource book = getBookByIdAndTime(uuid, Long.parseLong(place));
        if (book == null) {
            return;
        }

        BookshelfStore store = this.bookshelfStore;
        boolean flag = false;
        
        // For the three special shelf ids, flag stays false. A null shelf reaches containsBook in
        // the else branch.
        if (BookDao.MINUS_ONE_SHELF_ID.equals(shelf)) {
        	// 重複チェックは行わない
        } else if (BookDao.MINUS_TWO_SHELF_ID.equals(shelf)) {
        	// 重複チェックは行わない
        } else if (BookDao.SHELF_ID_ZERO.equals(shelf)) {
        	// 重複チェックは行わない
        } else {
        	flag = store.containsBook(book.getVersion(), shelf);
        }
        
    	// 移動元のシェルフ内の位置を再整頓する
    	store.decrementDisplayOrders(
    			book.getRevision(), book.getTimestamp());

    	// 移動先のシェルフ内の表示順をずらす
    	store.incrementDisplayOrders(shelf);

    	// 新規に本を追加する
    	store.updateBookDisplayOrder(book, shelf, 0);

    	// 移動元の本棚にセーフサーチを適用する
    	this.removeAdultBooksFromShelf(context, book.getTimestamp());

    	// この時点で所属本棚IDがすでに存在する場合は、成人向けフラグを適用しない
    	if (flag) {
    		// When the book already sat on the destination shelf, safe search is applied only to
    		// the source shelf.
    		return;
    	}
    	this.removeAdultBooksFromShelf(context, shelf);
    }

}
