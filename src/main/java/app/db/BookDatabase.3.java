/*
 * Stores and reads book records in an SQLite database and moves books between shelves.
 * insertProduct copies a purchased product's metadata into books_server. The has* methods each
 * count matching rows in a single table. The shelf methods load shelf entries, hand display-order
 * and membership writes to bookshelfStore, then call removeAdultBooksFromShelf on each shelf they
 * touched. findBook3 checks bookCache first, then falls back to a union query over the regular and
 * sample tables. All queries share the one database handle.
 */
package app.db;

import app.bookshelf.ui.BookEntry;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.SampleBook;
import app.books.api.ProductInfo;
import app.books.api.PurchasedBook;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.HashMap;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

public class BookDatabase implements BookshelfDatabase {

    protected SQLiteDatabase database;
    /**
     * Receives every shelf-membership and display-order write made here; this class only picks the
     * rows and the order of the calls.
     */
    private BookShelfSortDao bookshelfStore;
    /**
     * findBook3 checks this first, and a non-null result skips the SQL query entirely.
     */
    private ExternalLinkStore bookCache;
    /**
     * Used only by moveBooksOut; the other shelf methods take a Context argument instead.
     */
    private Context context;

    // 書籍登録
    @Override
    public void insertProduct(PurchasedBook purchasedBook) {

        // The product is fetched once here, but the two time-limit lines below call getProduct()
        // again and then convert the value to milliseconds.
        ProductInfo productInfo = purchasedBook.getProduct();
        ContentValues values = new ContentValues();
        values.put("_uuid", productInfo.getUuid());
        values.put("_title", productInfo.getProductName());
        values.put("_title_kana", productInfo.getProductNameKana());
        values.put("_cover_image_url", productInfo.getCoverImageUrl());
        values.put("_thumbnail_image_url", productInfo.getThumbnailImageUrl());
        values.put("_catchcopy", productInfo.getProductExplanationShort());
        values.put("_versin_sys", productInfo.getProductVersionSys());
        values.put("_version_display", productInfo.getProductVersionDisp());
        values.put("_latest_version", productInfo.getFileVersion());
        values.put("_bvLatestVersion", productInfo.getBvFileVersion());
        values.put("_product_explanation_details", productInfo.getProductExplanationDetails());
        values.put("_publish_date", productInfo.getPublishDate());
        values.put("_company_name", productInfo.getCompanyName());
        values.put("_copyright", productInfo.getCopyRightString());
        // The authors column gets whatever collectBookKeys builds from the product's sell infos,
        // not a single author field.
        values.put("_authors", collectBookKeys(productInfo.getProductSellInfos()));
        values.put("_drm_time_limit", BookFileUtil.toMillis(purchasedBook.getProduct().getDrmTimeLimit()));
        values.put("_license_unit_url", productInfo.getLicenceUnitUrl());
        // Boolean flags are stored as 1 or 0, so SQL filters compare these columns with integers.
        values.put("_allow_twitter", productInfo.getTwitterOutputFlag() ? 1 : 0);
        values.put("_rating", productInfo.getMoralTypeCode());
        values.put("_comic", productInfo.getComicFlag() ? 1 : 0);
        values.put("_versionup_limit_time", BookFileUtil.toMillis(purchasedBook.getProduct().getVersionupLimitTime()));
        values.put("_omf_flag", productInfo.getOmfFlag() ? 1 : 0);
        values.put("_bvOpenFlag", productInfo.getBvOpenFlag());
        values.put("_bvAudioVisualTypeCode", productInfo.getBvAudioVisualTypeCode());
        values.put("_label_id", productInfo.getLabelId());
        values.put("_label_name", productInfo.getLabelName());
        values.put("_series_id", productInfo.getSeriesId());
        values.put("_series_no", productInfo.getSeriesNo());
        values.put("_series_name", productInfo.getSeriesName());
        values.put("_series_name_kana", productInfo.getSeriesNameKana());
        values.put("_category_id", productInfo.getCategoryId());
        values.put("_category_name", productInfo.getCategoryName());
        // The uuid is both a stored column and the selection argument, so the row written is the
        // one keyed by this product's _uuid.
        updateValues("books_server", values, "_uuid=?", new String[]{productInfo.getUuid()});
    }

    public boolean hasProduct(String id) {
        // Matches on _product_id, unlike hasProductUuid, which matches the same table by _uuid.
        Cursor cursor = database.rawQuery("SELECT    COUNT(_product_id) "
                + " FROM    product_id AS P "
                + "  WHERE    P._product_id = ?", new String[]{id});
        int count;
        // COUNT always yields exactly one row, so moveToFirst succeeds even with no match and
        // getInt returns 0.
        cursor.moveToFirst();
        try {
            count = cursor.getInt(0);
        } finally {
            cursor.close();
        }
        return count > 0;
    }

    public void updateShelfMap(boolean createBookshelf, HashMap hashMap) {
        this.bookshelfStore.updateShelfMap(createBookshelf, hashMap);
    }

    @Override
    public void deleteAll() {
        // Keeps bundle rows (_bundle = 1) and rows whose member type is 1 or 2 and whose store is
        // 4, 5 or 6. For example, _bundle 0, _buyMember 1, _buyStore 5 is kept, while _buyMember
        // 3, _buyStore 5 is deleted.
        database.delete("books_server",
                "_bundle <> 1 AND  NOT ( ( _buyMember = 1 OR _buyMember = 2 ) AND ( _buyStore = 4 OR _buyStore = 5 OR _buyStore = 6 ) )",
                null);
    }

    public void moveBooksOut(Long bookShelf) {
        // The array is taken once before the loop, so reassigning books inside the loop does not
        // change what is iterated.
        BookInfoSource[] allBooksInShelf = getBooksByShelf(bookShelf);
        int len = allBooksInShelf.length;
        for (int i = 0; i < len; ++i) {
            BookInfoSource bookEntry = allBooksInShelf[i];
            this.bookshelfStore.placeBookInShelf(bookEntry, BookshelfDatabase.MINUS_ONE);
        }
        // Runs after every book has been sent to MINUS_ONE, on the shelf they left.
        this.removeAdultBooksFromShelf(context, bookShelf);
    }

    @Override
    public boolean hasItem(String uuid) {
        Cursor cursor = database.rawQuery("SELECT    COUNT(1) "
                + " FROM    books_local "
                + " WHERE    _uuid = ?", new String[]{uuid});
        int count;
        cursor.moveToFirst();
        try {
            count = cursor.getInt(0);
        } finally {
            cursor.close();
        }
        return count > 0;
    }

    /**
     * Each book currently on the shelf is passed to placeBookAt with MINUS_ONE; unlike
     * moveBooksOut, no follow-up removeAdultBooksFromShelf call is made.
     */
    public void addBooksToShelf(Long bookShelf) {
        BookInfoSource[] allBooksInShelf = getBooksByShelf(bookShelf);
        int len = allBooksInShelf.length;
        for (int i = 0; i < len; i++) {
            BookInfoSource book = allBooksInShelf[i];
            this.bookshelfStore.placeBookAt(book, BookshelfDatabase.MINUS_ONE);
        }

    }

    @Override
    public boolean existsWithStatus(String uuid, int readingStatus, boolean bii) {
        // Delegates to updateReadingStat, stamped with the current wall-clock time, and returns
        // that call's result.
        return updateReadingStat(uuid, readingStatus, bii, System.currentTimeMillis());
    }

    boolean hasProductUuid(String id) {
        Cursor cursor = database.rawQuery(" SELECT COUNT(*) "
                + " FROM product_id"
                + " WHERE _uuid = ?", new String[]{id});
        int count;
        cursor.moveToFirst();
        try {
            count = cursor.getInt(0);
        } finally {
            cursor.close();
        }
        return count > 0;
    }

    public void removeBooksFromShelf(Long bookShelf) {
        BookInfoSource[] allBooksInShelf = getBooksByShelf(bookShelf);
        int len = allBooksInShelf.length;
        for (int i = 0; i < len; ++i) {
            BookInfoSource bookEntry = allBooksInShelf[i];
            // Same loop as moveBooksOut, but it goes through placeBookByDisplayOrder and skips the
            // follow-up shelf call.
            this.bookshelfStore.placeBookByDisplayOrder(bookEntry, BookshelfDatabase.MINUS_ONE);
        }
    }

    @Override
    public boolean isInstalled(Context context, String uuid1, String uuid2, String stringLastUpdate) {
        if (!EpubTextUtils.isNullOrEmpty(stringLastUpdate)) {
            // One timestamp is used for both lookups; a non-numeric string makes parseLong throw
            // NumberFormatException.
            long time = Long.parseLong(stringLastUpdate);
            BookInfoSource bookEntry1 = getBookByIdAndTime(uuid1, time);
            BookInfoSource bookEntry2 = getBookByIdAndTime(uuid2, time);
            if (!(bookEntry1 == null | bookEntry2 == null)) {
                long timestamp1 = bookEntry1.getTimestamp();
                long timestamp2 = bookEntry2.getTimestamp();
                // getTimestamp serves as the shelf id here. The reorder runs only when both books
                // sit on the same shelf; otherwise the method returns false.
                if (timestamp1 == timestamp2) {
                    long timestamp = bookEntry1.getTimestamp();

                    Long to_shelfId = Long.valueOf(timestamp);
                    int to_displayOrder = bookEntry2.getRank();

                    try {
                        database.beginTransaction();
                        // Example: entry1 rank 5 and entry2 rank 2 on shelf 7. placeBook(5, 7)
                        // runs, orders past 1 are shifted, and entry1 takes rank 2 ahead of
                        // entry2. The three calls share a transaction so a partial reorder is
                        // never committed.
                        bookshelfStore.placeBook(bookEntry1.getRank(), to_shelfId);
                        bookshelfStore.incrementDisplayOrdersAfter(bookEntry2.getRank() - 1, to_shelfId);
                        bookshelfStore.updateBookDisplayOrder(bookEntry1, timestamp, to_displayOrder);
                        database.setTransactionSuccessful();
                    } finally {
                        // If setTransactionSuccessful was not reached because of an exception,
                        // endTransaction rolls the three writes back.
                        database.endTransaction();
                    }

                    // Runs after the commit, outside the transaction, and only on the success path
                    // that returns true.
                    removeAdultBooksFromShelf(context, timestamp);
                    return true;
                }
            }
        }
        return false;

    }

    public boolean isSampleBookLocal(String bookUuid) {
        Cursor cursor = database.rawQuery("SELECT    COUNT(1) " +
                " FROM    sample_books_local "
                + " WHERE    _uuid = ?", new String[]{bookUuid});
        int sampleCount;
        cursor.moveToFirst();
        try {
            sampleCount = cursor.getInt(0);
        } finally {
            cursor.close();
        }

        return sampleCount > 0;
    }

    public void setShelfBooks(boolean c, long shelfId, final String bookId2) {
        // Wraps the single id in a one-element list, via an anonymous ArrayList subclass, to fit
        // the store's list-taking call.
        bookshelfStore.removeBooksFromShelf(c, shelfId, new ArrayList(){{this.add(bookId2);}});
    }

    @Override
    public boolean isDownloaded(Context context, String uuid1, String uuid2, String date1, String date2) {
        // Each uuid is paired with its own date. The method returns false on an empty date, a
        // missing entry, or when both books share a shelf, which is the opposite condition to
        // isInstalled.
        if (EpubTextUtils.isNullOrEmpty(date1)) return false;
        if (EpubTextUtils.isNullOrEmpty(date2)) return false;
        long userData1 = Long.parseLong(date1);
        long userData2 = Long.parseLong(date2);
        BookInfoSource bookEntry1 = getBookByIdAndTime(uuid1, userData1);
        BookInfoSource bookEntry2 = getBookByIdAndTime(uuid2, userData2);
        if (bookEntry1 == null) return false;
        if (bookEntry2 == null) return false;
        long shelf1 = bookEntry1.getTimestamp();
        long shelf2 = bookEntry2.getTimestamp();
        if (shelf1 == shelf2) return false;

        boolean insertFromContainer = false;
        long shelfId = bookEntry2.getTimestamp();
        Long to_shelfId = Long.valueOf(shelfId);
        int to_displayOrder = bookEntry2.getRank();
        boolean from_bookShelf = uuid1.equals(uuid2);
        // The containment check applies only when both uuids are equal and the target is a real
        // shelf, not MINUS_ONE, MINUS_TWO or ZERO.
        if (from_bookShelf && !BookshelfDatabase.MINUS_ONE.equals(to_shelfId) && !BookshelfDatabase.MINUS_TWO.equals(to_shelfId)
                && !ZERO.equals(to_shelfId)) {
            insertFromContainer = this.bookshelfStore.containsBook(uuid2, shelfId);
        }

        // Update Database
        try {
            database.beginTransaction();
            boolean from_bookShelf1 = uuid1.equals(uuid2);
            // With different uuids, entry1 goes right after entry2: if entry2 has rank 3, orders
            // past 3 shift and entry1 gets 4. With equal uuids, entry1 takes rank 3 directly with
            // no shift.
            if (!from_bookShelf1) {
                bookshelfStore.placeBook(bookEntry1.getRank(), bookEntry1.getTimestamp());
                bookshelfStore.incrementDisplayOrdersAfter(to_displayOrder, to_shelfId);
                bookshelfStore.updateBookDisplayOrder(bookEntry1, shelfId, to_displayOrder + 1);
            } else {
                bookshelfStore.placeBook(bookEntry1.getRank(), bookEntry1.getTimestamp());
                bookshelfStore.updateBookDisplayOrder(bookEntry1, shelfId, to_displayOrder);
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        // The source shelf is always refreshed; the target shelf is refreshed only when the
        // containment check was false. Both paths return true.
        long shelfId2 = bookEntry1.getTimestamp();
        removeAdultBooksFromShelf(context, shelfId2);

        if (insertFromContainer) {
            return true;
        } else {
            long shelfId3 = bookEntry2.getTimestamp();
            removeAdultBooksFromShelf(context, shelfId3);
            return true;
        }
    }

    public Cursor queryShelfBooks(Long bookShelf) {

        // Shelf membership is found by a LIKE substring match of the uuid inside _book_ids. Books
        // rated '01' are excluded. UNION merges the regular and sample branches, dropping
        // duplicate rows, and orders them by display order.
        String SQt = " SELECT _is_sample, _uuid, _display_order FROM ( " +
                " SELECT 'false' AS _is_sample, l._uuid, _display_order FROM (" +
                " SELECT _uuid, x._display_order , y._id AS _bookshelf_id, _book_ids FROM books_local AS x" +
                " LEFT OUTER JOIN bookshelves AS y " +
                "  ON y._book_ids LIKE '%' || x._uuid || '%' " +
                " ) AS l" +
                " JOIN books_server AS s " +
                "   ON l._uuid = s._uuid" +
                " LEFT OUTER JOIN ZOO AS unit " +
                "   ON l._uuid = unit._zookeeper_uuid" +
                " WHERE _bookshelf_id = ? AND _rating != '01' " +
                " UNION " +
                " SELECT 'true' AS _is_sample, l._uuid, _display_order FROM (" +
                " SELECT _uuid, x._display_order , y._id AS _bookshelf_id, _book_ids FROM books_local AS x" +
                " LEFT OUTER JOIN bookshelves AS y " +
                "  ON y._book_ids LIKE '%' || x._uuid || '%' " +
                " ) AS l" +
                " JOIN sample_books_server AS s " +
                "   ON l._uuid = s._uuid" +
                " LEFT OUTER JOIN ZOO AS unit " +
                "   ON l._uuid = unit._zookeeper_uuid" +
                " WHERE _bookshelf_id = ? AND _rating != '01' " +
                " ) " +
                " ORDER BY _display_order;";
        // The shelf id is bound twice, once per UNION branch. The caller owns the returned cursor
        // and must close it.
        return database.rawQuery(SQt, new String[]{bookShelf.toString(), bookShelf.toString()});
    }

    @Override
    public void setDate(Context context, BookInfoSource book, Long to_bookShelf) {
        if (book == null) {
            return;
        }
        // Stays false for MINUS_ONE, MINUS_TWO and ZERO targets, so those targets always get the
        // second removeAdultBooksFromShelf call.
        boolean c = false;

        if (!BookshelfDatabase.MINUS_ONE.equals(to_bookShelf) && !BookshelfDatabase.MINUS_TWO.equals(to_bookShelf)
                && !ZERO.equals(to_bookShelf)) {
            // The file path serves as the book id for both containsBook and getDisplayOrder.
            String bookShelfId = book.getFilePath();
            c = this.bookshelfStore.containsBook(bookShelfId, to_bookShelf);
        }

        // Update Database
        bookshelfStore.placeBook(getDisplayOrder(book.getFilePath()), book.getTimestamp());
        bookshelfStore.placeBookInShelf(book, to_bookShelf);

        // The source shelf is refreshed first; the target is refreshed only when it did not
        // already contain the book.
        removeAdultBooksFromShelf(context, book.getTimestamp());
        if (!c) {
            removeAdultBooksFromShelf(context, to_bookShelf);
        }
    }

    public BookInfoSource findBook3(String bookId) {
        BookInfoSource b = bookCache.findExternalLinkBook(bookId);
        if (b != null) {
            return b;
        }

        // The lowercase alias l resolves to L because SQLite identifiers are case-insensitive. The
        // literal _is_sample column tells the two branches apart.
        String SQL = " SELECT 'false' AS _is_sample, * "
                + " FROM books_server AS S "
                + " INNER JOIN books_local AS L "
                + "   ON L._uuid = S._uuid"
                + " LEFT OUTER JOIN ZOO AS unit "
                + "   ON l._uuid = unit._zookeeper_uuid"
                + " LEFT OUTER JOIN reading_stat AS reading "
                + "   ON l._uuid = reading._reading_stat_uuid"
                + " LEFT OUTER JOIN product_id AS p "
                + "   ON l._uuid = p._uuid"
                + " WHERE S._uuid = ?"
                + " UNION "
                + " SELECT 'true' AS _is_sample, * "
                + " FROM sample_books_server AS S "
                + " INNER JOIN sample_books_local AS L "
                + "   ON L._uuid = S._uuid"
                + " LEFT OUTER JOIN ZOO AS unit "
                + "   ON l._uuid = unit._zookeeper_uuid"
                + " LEFT OUTER JOIN reading_stat AS reading "
                + "   ON l._uuid = reading._reading_stat_uuid"
                + " LEFT OUTER JOIN product_id AS p "
                + "   ON l._uuid = p._uuid"
                + " WHERE S._uuid = ?;";

        // The same id fills both branches' placeholders.
        Cursor c = database.rawQuery(SQL, new String[] { bookId, bookId });
        try {
            if (c.getCount() == 0) {
                return null;
            }

            // Only the first row is read, even if both the regular and sample tables match.
            c.moveToFirst();
            // The string literal from the query picks SampleBook over BookEntry; any other value
            // yields a BookEntry.
            boolean isTypeOfSampleBook = "true".equals(c.getString(c.getColumnIndex("_is_sample")));
            BookInfoSource bookEntry;
            if (isTypeOfSampleBook) {
                bookEntry = new SampleBook(c.getString(c.getColumnIndex("_uuid")));
            } else {
                bookEntry = new BookEntry(c.getString(c.getColumnIndex("_uuid")));
            }
            // Fills the entry from the still-open cursor; the close in finally happens only after
            // this returns.
            bindProductBook(bookEntry, c);
            return bookEntry;
        } finally {
            c.close();
        }
    }

}
