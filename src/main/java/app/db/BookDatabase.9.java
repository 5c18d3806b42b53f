/*
 * Keeps the bookshelf's local SQLite records: shelf placement and display order, bookmarks and
 * reading progress, stored file-path values and counts of rows matching fixed store or rating
 * filters. Most methods run raw SQL on the shared `database` handle. Shelf moves and ordering go
 * through `bookshelfStore`, and the unsorted shelf is identified by `BookshelfStore2.MINUS_ONE`. A
 * book's row in the `info` table is keyed by its series joined directly to its version. Two
 * methods read that row, one decoding the values into files and one returning them raw.
 */
package app.db;
import app.bookshelf.ui.BookInfoSource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import app.subscription.SubscriptionManager;
import app.valvizo.ReflectFile;
import app.license.BookSource;
import app.license.CryptoUtil;
import app.bookshelf.ui.BookRecord;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.UriSource;

import util001.framework.init.AppStrings;

public class BookDatabase implements BookshelfStore2 {

    /**
     * Open database handle shared by every query here; it must be set before any method runs.
     */
    protected SQLiteDatabase database;
    /**
     * Read by `countAdultBooksForShelf` and passed to `moveBook` by `trimShelf`; when null, the
     * shelf count returns 0.
     */
    private Context context;
    private BookShelfSortDao bookshelfStore;
    /**
     * Created on the first `initHelper` call and reused by later calls.
     */
    private SubscriptionManager helper;

    /**
     * Visits only the last `overflow` entries of the shelf's book array, so `overflow` must be
     * between 0 and the array length; a larger value makes the start index negative. With 10 books
     * and overflow 3, indexes 7 to 9 are visited.
     */
    public void trimShelf(Long shelf, int overflow) {
        BookInfoSource[] reversed = getBooksByShelf(shelf);
        for (int i = reversed.length - overflow; i < reversed.length; i++) {
            BookInfoSource cached = getBookByIdAndTime(reversed[i].getVersion(), shelf);
            // A book with no stored record, or one whose last page is 0 or 1, goes to the unsorted
            // shelf.
            if (cached == null || cached.getLastPage() <= 1) {
                bookshelfStore.placeBookInShelf(reversed[i], BookshelfStore2.MINUS_ONE);
            } else {
                // Books read past the first page are not moved to the unsorted shelf
                if (KReaderLog.enabled) {
                    KReaderLog.debug("★★★本棚に格納しているため、未整理に移動しない。uuid:" + cached.getVersion() + AppStrings.LOG_SEPARATOR + cached.getTitle());
                }
                // Shelf ids come back as strings, so the current shelf id is turned into a string
                // for `equals`; only the first differing id is used.
                String[] shelfIds = getBookshelfIds(cached.getVersion());
                String currentShelfId = String.valueOf(cached.getBookshelfId());
                for (String otherShelfId : shelfIds) {
                    if (!otherShelfId.equals(currentShelfId)) {
                        // The same version value is passed as both the source and the target book
                        // argument.
                        moveBook(context, cached.getVersion(), cached.getVersion(), currentShelfId, otherShelfId);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns null when no `info` row exists, when the server name is null or empty, or when URL
     * decoding throws. Otherwise the map holds up to two files, one per non-empty column.
     */
    public HashMap queryBookFilePaths(BookInfoSource bookInfoSource, Context context) {
        // The lookup key is series and version joined with no separator.
        Cursor cursor = database.rawQuery(" SELECT _info,_img FROM info WHERE _uuid = ? ", new String[]{bookInfoSource.getSeries() + bookInfoSource.getVersion()});
        cursor.moveToFirst();
        try {
            if (cursor.getCount() != 0) {
                String infoValue = cursor.getString(cursor.getColumnIndex("_info"));
                String imgValue = cursor.getString(cursor.getColumnIndex("_img"));
                HashMap paths = new HashMap<>();
                String serverName = bookInfoSource.getServerName(context);
                if (EpubTextUtils.isNullOrEmpty(serverName)) {
                    return null;
                }
                if (!EpubTextUtils.isNullOrEmpty(infoValue)) {
                    // Each stored value is URL-decoded as UTF-8, then passed to
                    // `decryptBase64Text`. The result is appended to server name, separator,
                    // `PATH_PREFIX` and separator to form the file path.
                    paths.put(UriSource.MODE_READ, new ReflectFile(serverName + AppStrings.PATH_SEPARATOR + BookSource.PATH_PREFIX + AppStrings.PATH_SEPARATOR + CryptoUtil.decryptBase64Text(URLDecoder.decode(infoValue, "UTF-8"))));
                }
                if (!EpubTextUtils.isNullOrEmpty(imgValue)) {
                    paths.put(UriSource.MODE_WRITE, new ReflectFile(serverName + AppStrings.PATH_SEPARATOR + BookSource.PATH_PREFIX + AppStrings.PATH_SEPARATOR + CryptoUtil.decryptBase64Text(URLDecoder.decode(imgValue, "UTF-8"))));
                }
                return paths;
            }
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Does nothing when the book has no library items. Otherwise the first item, which must be a
     * decimal string, is taken as its shelf.
     */
    public void updateBookIndex(String uuid) {
        ArrayList items = getLibraryItems(uuid);
        if (items == null || items.isEmpty()) {
            return;
        }
        long shelf = Long.parseLong((String) items.get(0));
        // `indexOf` gives -1 when the uuid is not in that shelf's list, and -1 is then stored as
        // the index.
        int index = Arrays.asList(getShelfBookUuids(shelf)).indexOf(uuid);
        updateBookStatus(uuid, String.valueOf(shelf), String.valueOf(index));
    }

    /**
     * Timestamp is stored as text; the returned flag comes straight from `updateValues`.
     */
    public boolean updateBookmark(String uuid, String jsonBookmark, long modified) {
        ContentValues values = new ContentValues();
        values.put("_bookmark", jsonBookmark);
        values.put("_bookmark_updated_at", String.valueOf(modified));
        return updateValues("books_local", values, "_uuid = ?", new String[]{uuid});
    }

    /**
     * Numbers the unsorted shelf's books by their current `_display_order` from 0 upward inside
     * one transaction. Three books with orders 4, 9 and 12 become 0, 1 and 2.
     */
    public void renumberDisplayOrder() {
        String query = "SELECT _uuid  FROM books_local  WHERE _bookshelf_id = " + BookshelfStore2.MINUS_ONE + " ORDER BY _display_order";
        Cursor cursor = this.database.rawQuery(query, new String[0]);
        // Empty shelf: the cursor is closed here because the later `finally` block is never
        // reached.
        if (cursor.getCount() == 0) {
            cursor.close();
            return;
        }
        this.database.beginTransaction();
        try {
            long order = 0;
            while (cursor.moveToNext()) {
                long order2 = order + 1;
                this.database.execSQL(" UPDATE books_local SET _display_order = ? WHERE _uuid = ? ", new Object[]{Long.valueOf(order), cursor.getString(cursor.getColumnIndex("_uuid"))});
                order = order2;
            }
            this.database.setTransactionSuccessful();
        } finally {
            // Ending without `setTransactionSuccessful`, for example after an exception, rolls
            // back every update made in the loop.
            this.database.endTransaction();
            cursor.close();
        }
    }

    /**
     * Counts `books_server` rows with `_buyStore` 4, 5 or 6 and `_buyMember` 1 or 2. The inner
     * join keeps only those that also have a `books_local` row.
     */
    public int countLocalAdultBooks() {
        Cursor cursor = database.rawQuery(" SELECT COUNT(*)   from books_server AS s  JOIN books_local AS l    ON l._uuid = s._uuid WHERE ( (s._buyStore = 4 OR s._buyStore = 5 OR s._buyStore = 6) AND s._buyMember IN (1,2) )", null);
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * A negative `bookmarkedAt` becomes the current time. A negative `readingUpdatedAt` takes
     * `bookmarkedAt` after that replacement, so both negative gives the same current time to both.
     */
    public boolean saveReadingProgress(String uuid, String bookmark, long bookmarkedAt, int readingProgress, boolean isFinished, long readingUpdatedAt) {

        if (bookmarkedAt < 0) {
            bookmarkedAt = System.currentTimeMillis();
        }
        if (readingUpdatedAt < 0) {
            readingUpdatedAt = bookmarkedAt;
        }


        try {
            // The two writes share no transaction. If the second throws `SQLException`, the
            // bookmark update stays applied and the method returns false.
            SQLiteStatement statement = this.database.compileStatement("UPDATE books_local SET _bookmark = (?), _bookmark_updated_at = (?) WHERE _uuid = (?);");
            // A null bookmark is stored as an empty string, with `DEFAULT_FLAG` in place of its
            // timestamp.
            statement.bindString(1, bookmark != null ? bookmark : "");
            statement.bindString(2, bookmark != null ? String.valueOf(bookmarkedAt) : AppStrings.DEFAULT_FLAG);
            statement.bindString(3, uuid);
            statement.execute();
            // `INSERT OR REPLACE` creates the stat row on first save and overwrites it afterwards.
            SQLiteStatement statement2 = this.database.compileStatement("INSERT OR REPLACE INTO reading_stat (_reading_stat_uuid, _readingProgress, _finishedReading, _reading_stat_updated_at) VALUES ((?), (?), (?), (?));");
            statement2.bindString(1, uuid);
            statement2.bindString(2, String.valueOf(readingProgress));
            statement2.bindString(3, isFinished ? AppStrings.ALT_FLAG : AppStrings.DEFAULT_FLAG);
            statement2.bindString(4, String.valueOf(readingUpdatedAt));
            statement2.execute();
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    @Override
    public HashMap getBookProps(BookInfoSource bookInfoSource, Context context) {
        Cursor cursor = this.database.rawQuery(" SELECT _info,_img FROM info WHERE _uuid = ? ", new String[]{bookInfoSource.getSeries() + bookInfoSource.getVersion()});
        cursor.moveToFirst();
        try {
            if (cursor.getCount() != 0) {
                HashMap props = new HashMap<>();
                String info = DatabaseHelper.getString(cursor, "_info");
                if (!EpubTextUtils.isNullOrEmpty(info)) {
                    props.put(UriSource.MODE_READ, info);
                }
                String img = DatabaseHelper.getString(cursor, "_img");
                if (!EpubTextUtils.isNullOrEmpty(img)) {
                    props.put(UriSource.MODE_WRITE, img);
                }
                return props;
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns 0 when `context` is null or the safe-search preference is off. Otherwise it counts
     * distinct uuids with `_rating` other than '01' across purchased and sample tables.
     */
    int countAdultBooksForShelf(Long shelfID) {
        KReaderLog.warn("adultBooksCountInSpecifiedBookshelf context : " + this.context);
        if (this.context != null) {
            if (!AppPreferences.isSafeSearchModeState(this.context)) {
                return 0;
            }
            // On the unsorted shelf, books are matched by `_bookshelf_id`. On any other shelf, a
            // book matches when its uuid appears anywhere in the shelf's `_book_ids` text. `UNION`
            // removes duplicate uuids between the two tables.
            String query = MINUS_ONE.equals(shelfID) ? " SELECT COUNT(*) FROM ( SELECT s._uuid FROM books_server AS s  JOIN books_local AS l ON l._uuid = s._uuid WHERE _bookshelf_id = ? AND _rating != '01'  UNION  SELECT s._uuid FROM sample_books_server AS s  JOIN sample_books_local AS l ON l._uuid = s._uuid WHERE _bookshelf_id = ? AND _rating != '01' )" : " SELECT COUNT(*) FROM ( SELECT s._uuid FROM books_server AS s  JOIN ( SELECT x.* FROM books_local AS x  JOIN bookshelves AS y    ON y._book_ids LIKE '%' || x._uuid || '%'    AND y._id = ? ) AS l ON l._uuid = s._uuid WHERE _rating != '01'  UNION  SELECT s._uuid FROM sample_books_server AS s  JOIN ( SELECT x.* FROM sample_books_local AS x  JOIN bookshelves AS y    ON y._book_ids LIKE '%' || x._uuid || '%'    AND y._id = ? ) AS l ON l._uuid = s._uuid WHERE _rating != '01' )";
            // Both placeholders get the same shelf id, one per half of the union.
            Cursor cursor = this.database.rawQuery(query, new String[]{shelfID.toString(), shelfID.toString()});
            int totalAdultBooks;
            try {
                cursor.moveToFirst();
                totalAdultBooks = cursor.getInt(0);
            } finally {
                cursor.close();
            }
            KReaderLog.warn("adultBooksCountInSpecifiedBookshelf(" + shelfID + ") : " + totalAdultBooks);
            return totalAdultBooks;
        } else {
            return 0;
        }
    }

    /**
     * Same store and member filter as `countLocalAdultBooks`, but counts server rows whether or
     * not a local row exists.
     */
    public int countAdultBooks() {
        Cursor cursor = this.database.rawQuery(" SELECT COUNT(*)   from books_server AS s  WHERE ( (s._buyStore = 4 OR s._buyStore = 5 OR s._buyStore = 6) AND s._buyMember IN (1,2) );", null);
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * The shelf id is put into the record's timestamp field before delegating, and the display
     * order is passed unchanged.
     */
    public void addBookToShelf(String uuid, long shelfID, int displayOrder) {
        BookInfoSource book = new BookRecord(uuid);
        book.setTimestamp(shelfID);
        bookshelfStore.updateBookDisplayOrder(book, shelfID, displayOrder);

    }

    @Override
    public void clearTable() {
        clearAllBookData();
        deleteAllServerBooks();
    }

    /**
     * Same result as `countAdultBooksForShelf`, but the caller supplies the context instead of the
     * stored field.
     */
    int countAdultBooksOnShelf(Long shelf, Context context) {
        KReaderLog.warn("adultBooksCountInSpecifiedBookshelf context : " + context);
        int result = 0;
        if (context != null) {
            if (!AppPreferences.isSafeSearchModeState(context)) {
                return result;
            }
            String sql;
            if (MINUS_ONE.equals(shelf)) {
                sql = " SELECT COUNT(*) FROM ( SELECT s._uuid FROM books_server AS s  JOIN books_local AS l ON l._uuid = s._uuid WHERE _bookshelf_id = ? AND _rating != '01'  UNION  SELECT s._uuid FROM sample_books_server AS s  JOIN sample_books_local AS l ON l._uuid = s._uuid WHERE _bookshelf_id = ? AND _rating != '01' )";
            } else {
                sql = " SELECT COUNT(*) FROM ( SELECT s._uuid FROM books_server AS s  JOIN ( SELECT x.* FROM books_local AS x  JOIN bookshelves AS y    ON y._book_ids LIKE '%' || x._uuid || '%'    AND y._id = ? ) AS l ON l._uuid = s._uuid WHERE _rating != '01'  UNION  SELECT s._uuid FROM sample_books_server AS s  JOIN ( SELECT x.* FROM sample_books_local AS x  JOIN bookshelves AS y    ON y._book_ids LIKE '%' || x._uuid || '%'    AND y._id = ? ) AS l ON l._uuid = s._uuid WHERE _rating != '01' )";
            }
            Cursor cursor = this.database.rawQuery(sql, new String[]{shelf.toString(), shelf.toString()});
            try {
                cursor.moveToFirst();
                result = cursor.getInt(0);
            } finally {
                cursor.close();
            }
            KReaderLog.warn("adultBooksCountInSpecifiedBookshelf(" + shelf + ") : " + result);
            return result;
        } else {
            return result;
        }
    }

    /**
     * Always runs a subscription check. It reuses the existing manager, or creates one when none
     * exists yet.
     */
    public void initHelper(Context context) {
        if (helper != null) {
            helper.checkSubscription(context);
            return;
        }
        helper = new SubscriptionManager();
        helper.checkSubscription(context);
    }


}
