/*
 * Reads and writes bookshelf data in a SQLite database: server metadata for purchased and sample
 * books (books_server, sample_books_server), per-device state (books_local, sample_books_local),
 * reading statistics, and a table of failed statistic sends. Reads use rawQuery with bound
 * arguments and close their cursor in a finally block, except queryCursor, which hands its open
 * cursor to the caller. Single-row writes go through updateValues and insertRow, and multi-table
 * changes run inside one transaction so they commit or roll back together. The database and
 * bookshelfStore fields must be set before any method runs; bookshelfStore handles shelf
 * references and timestamped shelf entries.
 */
package app.db;
import app.bookshelf.ui.BookInfoSource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import app.books.api.ProductInfo;
import app.books.api.PurchasedBook;
import app.license.BookSource;
import app.subscription.SubscriptionManager;
import store.item.StoreProduct;
import jp.galnorex.kreader.android.epub.support.AppSettings;
import jp.galnorex.kreader.android.epub.support.FormatUtils;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.StatusCodes;
import jp.galnorex.kreader.android.epub.support.UriSource;

import util001.framework.init.AppStrings;

public class BookDatabase implements BookshelfStore2 {
    /**
     * The MINUS_ONE constant is joined into the SQL text rather than bound, so this query counts
     * books_local rows whose _bookshelf_id equals that constant.
     */
    public static final String BOOKSHELF_COUNT_QUERY = " SELECT COUNT(1) FROM books_local WHERE _bookshelf_id = " + BookshelfStore2.MINUS_ONE;
    private Context context;
    private SubscriptionManager helper;
    protected SQLiteDatabase database;
    private BookShelfSortDao bookshelfStore;

    /**
     * Returns null when the book has no series id, a series id of 0, or no series number.
     * Otherwise it returns up to 20 books from the same series whose _series_no is greater, in
     * ascending order. For example, a book numbered 2 in series 7 yields the books numbered 3, 4.5
     * and so on, each built as a StoreProduct from its row.
     */
    public List getNextSeriesBooks(String bookUuid) {
        Integer seriesId = this.getSeriesId(bookUuid);
        if (seriesId == null || seriesId == 0) {
            return null;
        }

        Double seriesNo = this.getSeriesNumber(bookUuid);
        if (seriesNo == null) {
            return null;
        }

        Cursor cursor = this.database.rawQuery(
                " SELECT _uuid,_title,_authors,_thumbnail_image_url FROM books_server WHERE _series_id = ? AND _series_no > ?  ORDER BY _series_no LIMIT 20 ",
                new String[]{String.valueOf(seriesId), String.valueOf(seriesNo)});
        try {
            ArrayList list = new ArrayList();
            while (cursor.moveToNext()) {
                list.add(new StoreProduct(cursor));
            }
            return list;
        } finally {
            cursor.close();
        }
    }

    /**
     * Passes the work to bookshelfStore unchanged; this class adds nothing to it.
     */
    public void updateBookStatus(String bookUuid, String cancel, String confirm) {
        bookshelfStore.updateBookShelfRef(bookUuid, cancel, confirm);
    }

    @Override
    public boolean hasTitle(String string, String bookId) {
        // Stores bookId in the _copyright column of the books_server row whose _uuid equals the
        // first argument, and returns what updateValues reports.
        ContentValues values = new ContentValues();
        values.put("_copyright", bookId);
        return updateValues("books_server", values, "_uuid = ?", new String[]{string});
    }

    public Double getSeriesNumber(String bookUuid) {
        Cursor cursor = this.database.rawQuery(
                " SELECT _series_no FROM books_server WHERE _uuid = ? ",
                new String[]{bookUuid});
        // The result of moveToFirst is not checked; the value comes from DatabaseHelper.getDouble,
        // and getNextSeriesBooks treats a null result as "no series number".
        cursor.moveToFirst();
        try {
            return DatabaseHelper.getDouble(cursor, "_series_no");
        } finally {
            cursor.close();
        }
    }

    /**
     * Copies getVersion into _uuid, getVolume into _buyMember and getPageTotal into _buyStore,
     * keyed on the same version string.
     */
    void saveSampleBookServer(BookInfoSource book) {
        ContentValues values = new ContentValues();
        values.put("_uuid", book.getVersion());
        values.put("_buyMember", book.getVolume());
        values.put("_buyStore", book.getPageTotal());
        updateValues("sample_books_server", values, "_uuid=?",
                new String[]{book.getVersion()});
    }

    @Override
    public Cursor queryCursor() {
        // Combines purchased and sample books. The inner join to the matching local table keeps
        // only books that have a local row. The two LEFT OUTER JOINs add no selected columns and
        // drop no rows. UNION removes rows that are identical in both halves. The caller owns the
        // returned cursor and must close it.
        return this.database.rawQuery(
                " SELECT s. _uuid AS _uuid, s._versin_sys AS _versin_sys, s._thumbnail_image_url AS _thumbnail_image_url, s._comic AS _comic   from books_server AS s  JOIN books_local AS l    ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading    ON l._uuid = reading._reading_stat_uuid UNION  SELECT s. _uuid AS _uuid, s._versin_sys AS _versin_sys, s._thumbnail_image_url AS _thumbnail_image_url, s._comic AS _comic   from sample_books_server AS s  JOIN sample_books_local AS l    ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading    ON l._uuid = reading._reading_stat_uuid",
                (String[]) null);
    }

    ArrayList getBookUuidsInSeries(int seriesId) {
        ArrayList list = new ArrayList();
        // The series id is bound twice, once for each placeholder, and UNION returns a uuid
        // present in both tables only once.
        Cursor cursor = this.database.rawQuery(
                " SELECT _uuid FROM ( SELECT _uuid FROM books_server WHERE _series_id = ?  UNION  SELECT _uuid FROM sample_books_server WHERE _series_id = ?)",
                new String[]{String.valueOf(seriesId), String.valueOf(seriesId)});

        try {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(cursor.getColumnIndex("_uuid")));
            }

            return list;
        } finally {
            cursor.close();
        }
    }

    /**
     * Same column mapping as saveSampleBookServer, but written to books_server; _buy_time is added
     * only when a purchase record is given.
     */
    public void saveServerBook(BookInfoSource book, PurchasedBook purchasedBook) {
        ContentValues values = new ContentValues();
        values.put("_uuid", book.getVersion());
        values.put("_buyMember", book.getVolume());
        values.put("_buyStore", book.getPageTotal());

        if (purchasedBook != null) {
            // The pattern expects milliseconds and a numeric zone offset such as +0900. A new
            // formatter is made on every call because SimpleDateFormat instances are not
            // thread-safe.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            values.put("_buy_time", DatabaseHelper.toMillisOrNow(FormatUtils.parseDate(purchasedBook.getBuyTime(), format)));
        }

        updateValues("books_server", values, "_uuid=?", new String[]{book.getVersion()});
    }

    @Override
    public String getTitle(String bookUuid) {
        // Despite the method name, this reads the _bookmark column of books_local. It returns null
        // when there is no row, and otherwise the first column of the first row.
        Cursor cursor = this.database.rawQuery(
                " SELECT _bookmark FROM books_local WHERE _uuid = ?",
                new String[]{bookUuid});
        int count = cursor.getCount();
        if (count == 0) {
            cursor.close();
            return null;
        } else {
            int columnCount = cursor.getColumnCount();
            if (columnCount >= 1) {
                cursor.moveToFirst();
                try {
                    return cursor.getString(0);
                } finally {
                    cursor.close();
                }
            } else {
                cursor.close();
                return null;
            }
        }
    }

    /**
     * Lists books_local books that have no books_server row but do have a local file, in display
     * order.
     */
    public String[] listLocalOnlyUuids() {
        Cursor cursor = this.database.rawQuery(
                " SELECT " + "l._uuid "
                        + "FROM " + "books_local" + " AS l "
                        + " LEFT OUTER JOIN " + "books_server" + " AS s "
                        + "   ON " + "l._uuid = s._uuid"
                        + " WHERE " + "s._uuid" + " IS NULL AND " + "l._local_filename IS NOT NULL " + "ORDER BY "
                        + "   _display_order ASC",
                (String[]) null);

        String[] uuidArray;
        boolean hasNext;
        try {
            // The array is sized from the row count and filled by cursor position, so index 0 to
            // count-1 lines up with each row. A query with no rows gives an empty array, not null.
            uuidArray = new String[cursor.getCount()];
            while (true) {
                hasNext = cursor.moveToNext();

                if (!hasNext) {
                    break;
                }

                uuidArray[cursor.getPosition()] = cursor.getString(0);
            }

            return uuidArray;
        } finally {
            cursor.close();
        }
    }

    @Override
    public void insertEntry(BookInfoSource book) {
        // Clears the download columns but keeps the books_local row, then removes the book's
        // pending entry through PendingIdFinder.
        this.database.execSQL(
                " UPDATE books_local SET _local_filename = null, _downloaded_version = null, _bvDownloadedVersion = null  WHERE _uuid = ? ",
                new String[]{book.getVersion()});
        PendingIdFinder finder = new PendingIdFinder(this.database);
        finder.deleteByUuid(book.getVersion());
    }

    /**
     * Returns the uuids on one shelf in display order, or an empty array when the shelf has no
     * books.
     */
    public String[] listBookUuidsInShelf(String shelfId) {
        Cursor cursor = this.database.rawQuery(
                " SELECT "
                        + "_uuid "
                        + "FROM "
                        + "books_local"
                        + " WHERE "
                        + "_bookshelf_id = ?"
                        + " ORDER BY "
                        + "_display_order ASC",
                new String[]{shelfId});

        String[] uuidArray;
        boolean hasNext;
        try {
            uuidArray = new String[cursor.getCount()];

            while (true) {
                hasNext = cursor.moveToNext();

                if (!hasNext) {
                    break;
                }

                uuidArray[cursor.getPosition()] = cursor.getString(0);
            }

            return uuidArray;
        } finally {
            cursor.close();
        }
    }

    @Override
    public BookInfoSource getBookByIdAndTime(String bookId, long timeMillis) {
        BookInfoSource sourcebook;

        try {
            sourcebook = this.getBook(bookId);

            // When timeMillis equals MINUS_ONE, the getBook result is returned as is and may be
            // null. Otherwise both the book and its shelf entry must exist, and the entry's
            // timestamp and revision are copied onto the book.
            if (BookshelfStore2.MINUS_ONE != timeMillis) {
                BookInfoSource shelfEntry = this.bookshelfStore.findBookEntry(bookId, timeMillis);

                if (sourcebook == null || shelfEntry == null) {
                    return null;
                }

                sourcebook.setTimestamp(shelfEntry.getTimestamp());
                sourcebook.setChapterCount(shelfEntry.getRevision());
            }
        } catch (IllegalArgumentException e) {
            return null;
        }

        return sourcebook;
    }

    @Override
    public HashMap getBookMap(BookInfoSource bookInfo, Context context) {
        // The info key is the series string followed directly by the version string.
        Cursor cursor = this.database.rawQuery(
                " SELECT _info,_img FROM info WHERE _uuid = ? ", new String[]{

                        bookInfo.getSeries() + bookInfo.getVersion() });
        cursor.moveToFirst();

        try {
            boolean isBookmark;
            String saleInfo;
            String shareId;
            HashMap saleMap;

            // The flag is reused twice: here it means "no info row", and later it means "_img is
            // empty".
            isBookmark = cursor.getCount() == 0;

            if (!isBookmark) {
                saleInfo = cursor.getString(cursor.getColumnIndex("_info"));
                shareId = cursor.getString(cursor.getColumnIndex("_img"));
                saleMap = new HashMap();
            } else {
                return null;
            }

            // Returns null when there is no info row or the server name is empty. Otherwise each
            // non-empty column adds one entry of the form server name, separator, KEY_SEPARATOR,
            // separator, value: _info under MODE_READ and _img under MODE_WRITE. If both columns
            // are empty, the map is returned empty.
            String serverName = bookInfo.getServerName(context);

            if (EpubTextUtils.isNullOrEmpty(serverName)) {
                return null;
            }

            String separator = AppStrings.SEPARATOR;

            if (!EpubTextUtils.isNullOrEmpty(saleInfo)) {
                saleMap.put(UriSource.MODE_READ, serverName + separator + BookSource.KEY_SEPARATOR + separator + saleInfo);
            }

            isBookmark = EpubTextUtils.isNullOrEmpty(shareId);

            if (!isBookmark) {
                saleMap.put(UriSource.MODE_WRITE, serverName + separator + BookSource.KEY_SEPARATOR + separator + shareId);
            }

            return saleMap;
        } finally {
            cursor.close();
        }
    }

    @Override
    public boolean isShelved(String bookId) {
        // Clears the bookmark, resets its update time to "0", and deletes the book's reading
        // statistics and send-failure history in one transaction. If any step throws,
        // setTransactionSuccessful is never reached, so endTransaction rolls everything back and
        // the exception propagates. The method returns true only after a commit.
        try {
            this.database.beginTransaction();

            SQLiteStatement update = this.database
                    .compileStatement("UPDATE books_local SET _bookmark = (?), _bookmark_updated_at = (?) WHERE _uuid = (?);");

            update.bindString(1, "");
            update.bindString(2, String.valueOf(0));
            update.bindString(3, bookId);
            update.execute();
            SQLiteStatement delete = this.database
                    .compileStatement("DELETE FROM reading_stat WHERE _reading_stat_uuid = (?);");
            delete.bindString(1, bookId);
            delete.execute();

            this.deleteSendFailedHistory(bookId);

            this.database.setTransactionSuccessful();
            return true;
        } finally {
            this.database.endTransaction();
        }
    }

    public void deleteAllServerBooks() {
        // Empties both server tables together; the local tables are left untouched.
        try {
            this.database.beginTransaction();
            this.database.delete("books_server", null, null);
            this.database.delete("sample_books_server", null, null);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Stores the product's uuid with its product id in the product_id table.
     */
    void saveProductInfo(PurchasedBook purchasedBook) {
        ProductInfo productInfo = purchasedBook.getProduct();
        ContentValues values = new ContentValues();
        values.put("_uuid", productInfo.getUuid());
        values.put("_product_id", productInfo.getProductId());
        insertRow("product_id", values);
    }

    public void removeBooks(String[] uuids, Context context) {
        List books = new ArrayList();

        // A uuid that findBook2 cannot resolve has its local row, reading statistics and
        // send-failure history deleted right away. Resolved books are collected and passed to
        // deleteBooks in a single call, even when the array is empty.
        for (int i = 0; i < uuids.length; ++i) {
            BookInfoSource book = this.findBook2(uuids[i]);
            if (book == null) {
                String[] whereArgs = new String[]{uuids[i]};
                this.database.delete("books_local", "_uuid = ?", whereArgs);
                this.database.delete("reading_stat", "_reading_stat_uuid = ?", whereArgs);
                this.deleteSendFailedHistory(uuids[i]);
            } else {
                books.add(book);
            }
        }

        this.deleteBooks((BookInfoSource[]) books.toArray(new BookInfoSource[0]), context);
    }

    /**
     * Adds one history row for the uuid inside its own transaction.
     */
    public void recordSendFailure(String uuid) {
        ContentValues values = new ContentValues();
        this.database.beginTransaction();

        try {
            values.put("_uuid", uuid);
            this.database.insert("reading_stat_send_faild_hist", null, values);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

    }

    @Override
    public boolean setLabel(BookInfoSource book, String label) {
        // Writes the label to _xor_phrase. Locked books are stored in sample_books_local and all
        // others in books_local.
        ContentValues values = new ContentValues();
        values.put("_xor_phrase", label);
        return !book.isLocked()
                ? updateValues("books_local", values, "_uuid = ?", new String[]{book.getVersion()})
                : updateValues("sample_books_local", values, "_uuid = ?", new String[]{book.getVersion()});
    }

    /**
     * Removes the downloads of held SB and VB books, skipping books held once from stores 4 to 6,
     * and returns how many of the removed SB books did not pass both the settings and the code check.
     */
    @Override
    public int countBooks(List purchasedBooks, Context context) {
        Iterator i = purchasedBooks.iterator();

        int needRemove = 0;

        while (i.hasNext()) {
            PurchasedBook purchasedBook = (PurchasedBook) i.next();
            // The count is 1 when the book exists in both books_server and books_local with a
            // _buyStore of 4, 5 or 6. Only a count of exactly 1 skips the book.
            Cursor cursor = this.database.rawQuery(
                    " SELECT COUNT(*)    from books_server AS s  JOIN books_local AS l    ON l._uuid = s._uuid WHERE (( s._buyStore = 4 OR s._buyStore = 5 OR s._buyStore = 6 ) AND s._uuid = ? )",
                    new String[]{purchasedBook.getProduct().getUuid()});
            long storeCount;

            try {
                cursor.moveToFirst();
                storeCount = cursor.getLong(0);
            } finally {
                cursor.close();
            }

            if (storeCount == 1L) {
                continue;
            }

            // SB books are the only ones that can raise the returned count. VB books have their
            // download removed when hasItem is true but are never counted, and books with any
            // other status are skipped.
            boolean statusSB = AppStrings.SB.equals(purchasedBook.getDeliveryStatus());

            if (!statusSB) {
                boolean statusDV = AppStrings.VB.equals(purchasedBook.getDeliveryStatus());

                if (!statusDV) {
                    continue;
                }

                if (this.hasItem(purchasedBook.getProduct().getUuid())) {
                    BookDownloadManager.removeDownload(purchasedBook.getProduct().getUuid(), context);
                }
                continue;
            }

            if (!this.hasItem(purchasedBook.getProduct().getUuid())) {
                continue;
            }

            // A held SB book is counted when safe search mode is off or its moral type code is not
            // valid; its download is removed in every case. For example, a store-5 SB book is
            // skipped, a held VB book is removed without being counted, and a held SB book with
            // safe search off is removed and counted, so the method returns 1.
            if (!AppSettings.isSafeSearchModeState(context)
                    || !StatusCodes.isValidCode(purchasedBook.getProduct().getMoralTypeCode())) {
                ++needRemove;
            }
            BookDownloadManager.removeDownload(purchasedBook.getProduct().getUuid(), context);
        }

        return needRemove;
    }
}
