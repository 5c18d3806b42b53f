/*
 * Stores and edits the bookshelf's SQLite data: local book rows in books_local and
 * sample_books_local, server metadata in books_server, reading progress in reading_stat and a
 * send-failed history table. Writes go through the shared database field and are mostly wrapped in
 * beginTransaction, setTransactionSuccessful and endTransaction, so an exception thrown midway
 * rolls every step back. Shelf placement and display-order bookkeeping are handed to the
 * bookshelfStore DAO, which addLocalBook, removeBook and moveToShelf update alongside the local
 * rows. Reads join a local row to its server, ZOO and reading_stat rows by uuid and fill a
 * BookInfoSource from the cursor.
 */
package app.db;

import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import app.books.api.ProductInfo;
import app.books.api.PurchasedBook;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.support.FormatUtils;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

import util001.framework.init.AppStrings;

public class BookDatabase implements BookshelfStore2 {
    /**
     * Shared handle used by every method; no method here opens or closes it, so it must be open
     * before any call.
     */
    protected SQLiteDatabase database;
    /**
     * Keeps shelf membership and display order, changed together with local rows in addLocalBook,
     * removeBook and moveToShelf.
     */
    private BookShelfSortDao bookshelfStore;
    private ExternalLinkStore bookCache;

    // Rows of unknown books are dropped at once; known books that are not completed are removed together.
    private void removeUnknownBooks(String[] bookUuids, Context context) {
        // Known books are only collected here and handed to deleteBooks in one call after the
        // loop.
        List<BookInfoSource> removable = new ArrayList<>();
        for (int i = 0; i < bookUuids.length; i++) {
            BookInfoSource book = findBook(bookUuids[i]);

            // A book found by findBook but already completed matches neither branch and is left
            // untouched.
            if (book == null) {
                String[] whereArgs = { bookUuids[i] };
                database.delete("books_local", "_uuid = ?", whereArgs);
                database.delete("reading_stat", "_reading_stat_uuid = ?", whereArgs);
                deleteSendFailedHistory(bookUuids[i]);
            } else if (!book.isCompleted()) {
                removable.add(book);
            }
        }
        // When nothing was collected, an empty array is still passed to deleteBooks.
        deleteBooks((BookInfoSource[]) removable.toArray(new BookInfoSource[0]), context);
    }

    // Parses the number of a summary of the form SC_nn; null when it does not match or is zero.
    private Integer parseScNumber(BookInfoSource book) {
        if (EpubTextUtils.isNullOrEmpty(book.getSummary())) {
            return null;
        }
        // Only a five-character summary can be SC_ plus two digits, so other lengths return before
        // the pattern is compiled; "SC_7" stops here.
        if (book.getSummary().length() != 5) {
            return null;
        }
        Matcher matcher = Pattern.compile("^SC_([0-9]{2})$").matcher(book.getSummary());
        if (!matcher.find()) {
            return null;
        }
        // Two digits bound the result to 0..99 and parseInt drops a leading zero, so "SC_07"
        // yields 7 while "SC_00" falls to null below.
        int number = Integer.parseInt(matcher.group(1));
        if (number == 0) {
            return null;
        }
        return number;
    }

    private void clearAllBookData() {
        try {
            // All three tables and the history are emptied in one transaction;
            // clearSendFailedHistory opens a nested transaction that joins this one, so a failure
            // anywhere leaves every table intact.
            database.beginTransaction();
            database.compileStatement("DELETE FROM books_local;").execute();
            database.compileStatement("DELETE FROM reading_stat;").execute();
            database.compileStatement("DELETE FROM sample_books_local;").execute();
            clearSendFailedHistory();
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }

    private long insertRow(String tableName, ContentValues values) {
        database.beginTransaction();
        try {
            long rowId;
            // insert returns -1 on failure; any non-positive id becomes an SQLException, so
            // endTransaction rolls back and callers get an exception instead of an id.
            if ((rowId = database.insert(tableName, null, values)) <= 0) {
                throw new SQLException("failed to insert " + tableName + " row");
            }
            database.setTransactionSuccessful();
            return rowId;
        } finally {
            database.endTransaction();
        }
    }

    private void clearSendFailedHistory() {
        try {
            database.beginTransaction();
            database.compileStatement("DELETE FROM reading_stat_send_faild_hist;").execute();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Always puts the book on the default shelf with display order equal to volume, both in
     * books_local and in the DAO. The local insert commits in its own transaction before the DAO
     * call runs.
     */
    private void addLocalBook(PurchasedBook book, int volume) {
        ContentValues values = new ContentValues();
        values.put("_uuid", book.getProduct().getUuid());
        Long defaultShelfId = BookshelfStore2.DEFAULT_SHELF_ID;
        // The shelf id is narrowed from Long to an int for the column value.
        values.put("_bookshelf_id", Integer.valueOf(defaultShelfId.intValue()));
        values.put("_display_order", Integer.valueOf(volume));
        insertRow("books_local", values);
        bookshelfStore.insertBookEntry(book.getProduct().getUuid(), defaultShelfId, volume);
    }

    /**
     * Blanks the sample book's bookmark to an empty string with time 0 and deletes its reading
     * stats in one transaction; returns true whenever no exception escapes.
     */
    private boolean resetBookmark2(String bookId) {
        try {
            database.beginTransaction();
            SQLiteStatement resetStmt = database.compileStatement("UPDATE sample_books_local SET _bookmark = (?), _bookmark_updated_at = (?) WHERE _uuid = (?);");
            resetStmt.bindString(1, "");
            resetStmt.bindString(2, String.valueOf(0));
            resetStmt.bindString(3, bookId);
            resetStmt.execute();
            SQLiteStatement deleteStmt = database.compileStatement("DELETE FROM reading_stat WHERE _reading_stat_uuid = (?);");
            deleteStmt.bindString(1, bookId);
            deleteStmt.execute();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return true;
    }

    private void insertServerBook(PurchasedBook book) {
        ProductInfo product = book.getProduct();
        ContentValues values = new ContentValues();
        values.put("_uuid", product.getUuid());
        values.put("_title", product.getProductName());
        values.put("_title_kana", product.getProductNameKana());
        values.put("_cover_image_url", product.getCoverImageUrl());
        values.put("_thumbnail_image_url", product.getThumbnailImageUrl());
        values.put("_catchcopy", product.getProductExplanationShort());
        values.put("_versin_sys", product.getProductVersionSys());
        values.put("_version_display", product.getProductVersionDisp());
        values.put("_latest_version", Integer.valueOf(product.getFileVersion()));
        values.put("_bvLatestVersion", Integer.valueOf(product.getBvFileVersion()));
        values.put("_product_explanation_details", product.getProductExplanationDetails());
        values.put("_publish_date", product.getPublishDate());
        values.put("_company_name", product.getCompanyName());
        values.put("_copyright", product.getCopyRightString());
        // FormatUtils.parseDate reads the raw buy time with this pattern (milliseconds and a
        // numeric zone offset), and DatabaseHelper.toMillisOrNow turns the result into the stored
        // value.
        SimpleDateFormat buyTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        values.put("_buy_time", DatabaseHelper.toMillisOrNow(FormatUtils.parseDate(book.getBuyTime(), buyTimeFormat)));
        values.put("_authors", collectBookKeys(product.getProductSellInfos()));
        values.put("_drm_time_limit", DatabaseHelper.toMillis(product.getDrmTimeLimit()));
        values.put("_license_unit_url", product.getLicenceUnitUrl());
        // Boolean flags are stored as integers 1 or 0.
        values.put("_allow_twitter", Integer.valueOf(product.getTwitterOutputFlag() ? 1 : 0));
        values.put("_rating", product.getMoralTypeCode());
        values.put("_comic", Integer.valueOf(product.getComicFlag() ? 1 : 0));
        values.put("_versionup_limit_time", DatabaseHelper.toMillis(product.getVersionupLimitTime()));
        values.put("_omf_flag", Integer.valueOf(product.getOmfFlag() ? 1 : 0));
        values.put("_bvOpenFlag", Integer.valueOf(product.getBvOpenFlag()));
        values.put("_bvAudioVisualTypeCode", Integer.valueOf(product.getBvAudioVisualTypeCode()));
        values.put("_label_id", Integer.valueOf(product.getLabelId()));
        values.put("_label_name", product.getLabelName());
        values.put("_series_id", Integer.valueOf(product.getSeriesId()));
        values.put("_series_no", Double.valueOf(product.getSeriesNo()));
        values.put("_series_name", product.getSeriesName());
        values.put("_series_name_kana", product.getSeriesNameKana());
        values.put("_category_id", Integer.valueOf(product.getCategoryId()));
        values.put("_category_name", product.getCategoryName());
        values.put("_buyStore", Integer.valueOf(book.getBuyStore()));
        values.put("_buyMember", Integer.valueOf(book.getBuyMember()));
        // insertRow throws SQLException if the row is rejected, so nothing is returned on failure.
        insertRow("books_server", values);
    }

    /**
     * Display orders are shifted in the DAO first, using the book's revision and its timestamp as
     * the shelf id, then the local and server rows keyed by getVersion() are deleted, with no
     * transaction around the three steps.
     */
    private void removeBook(BookInfoSource book) {
        bookshelfStore.decrementDisplayOrders(book.getRevision(), book.getTimestamp());
        String[] whereArgs = { book.getVersion() };
        database.delete("books_local", "_uuid = ?", whereArgs);
        database.delete("books_server", "_uuid = ?", whereArgs);
    }

    private boolean getBooleanColumn(Cursor cursor, String columnName) {
        int column = cursor.getColumnIndex(columnName);
        // A SQL NULL reads as false; otherwise any non-zero integer is true.
        if (cursor.isNull(column)) {
            return false;
        }
        return cursor.getInt(column) != 0;
    }

    private void deleteSampleBook(String bookId) {
        String[] args = { bookId };
        database.delete("sample_books_local", "_uuid = ?", args);
    }

    /**
     * Deletes every mark row for the uuid; returns true even when none matched, since execute
     * reports no count.
     */
    private boolean deleteMark(String bookId) {
        try {
            database.beginTransaction();
            SQLiteStatement stmt = database.compileStatement("DELETE FROM mark WHERE _uuid = (?);");
            stmt.bindString(1, bookId);
            stmt.execute();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return true;
    }

    private void deleteSampleServerBook(String bookId) {
        String[] args = { bookId };
        database.delete("sample_books_server", "_uuid = ?", args);
    }

    /**
     * Copies cursor columns onto the book. Link columns are optional: each is read only when
     * getColumnIndex finds it and only for ShelfBook instances, so cursors without link columns
     * still work. Columns read unconditionally below must be present in every cursor passed in.
     */
    private static void populateBook(BookInfoSource book, Cursor cursor) {
        Long productId = DatabaseHelper.getLong(cursor, "_product_id");
        if (productId != null) {
            book.setId(productId);
        }

        if (book instanceof ShelfBook) {
            int linkTypeCol = cursor.getColumnIndex("link_type");
            if (linkTypeCol >= 0) {
                ((ShelfBook) book).setLinkType(DatabaseHelper.getString(cursor, "link_type"));
            }
            linkTypeCol = cursor.getColumnIndex("link_url");
            if (linkTypeCol >= 0) {
                ((ShelfBook) book).setLinkUrl(DatabaseHelper.getString(cursor, "link_url"));
            }
            linkTypeCol = cursor.getColumnIndex("link_uri");
            if (linkTypeCol >= 0) {
                ((ShelfBook) book).setLinkUri(DatabaseHelper.getString(cursor, "link_uri"));
            }
            linkTypeCol = cursor.getColumnIndex("link_external_service_id");
            if (linkTypeCol >= 0) {
                ((ShelfBook) book).setLinkExternalServiceId(DatabaseHelper.getString(cursor, "link_external_service_id"));
            }
            linkTypeCol = cursor.getColumnIndex("link_isbn");
            if (linkTypeCol >= 0) {
                ((ShelfBook) book).setLinkIsbn(DatabaseHelper.getString(cursor, "link_isbn"));
            }
            linkTypeCol = cursor.getColumnIndex("link_register_at");
            if (linkTypeCol >= 0) {
                book.setExpireDate(DatabaseHelper.getDate(cursor, "link_register_at"));
            }
        }

        // The same thumbnail column value feeds both the store id and the version.
        String coverUrl = DatabaseHelper.getString(cursor, "link_thumbnail_image_url");
        book.setStoreId(coverUrl);
        book.setVersion(coverUrl);
        book.setTitle2(DatabaseHelper.getString(cursor, "link_title"));
        // _bookshelf_id is kept as the book's timestamp; moveToShelf and removeBook later read
        // getTimestamp back as the shelf id.
        Long timestamp = DatabaseHelper.getLong(cursor, "_bookshelf_id");
        if (timestamp != null) {
            book.setTimestamp(timestamp);
        }
        book.setChapterCount(DatabaseHelper.getInteger(cursor, "_display_order"));
        // Tags, rating and hidden get fixed values here rather than cursor data.
        book.setTags(new String[0]);
        book.setRating(1);
        book.setHidden(1);

        // When the cursor has no count column, the volume number is set to 0.
        int volumeCol = cursor.getColumnIndex("_stored_bookshelves_count");
        if (volumeCol < 0) {
            book.setVolumeNumber(0);
        } else {
            book.setVolumeNumber(DatabaseHelper.getInteger(cursor, "_stored_bookshelves_count"));
        }
    }

    private BookInfoSource findBook4(String bookId) {
        // The local uuid is aliased SPECIAL__uuid because * also returns each joined table's _uuid
        // column, and the server one is null when the outer join finds no match.
        String flatColumnsQuery = " SELECT L._uuid AS SPECIAL__uuid , * "
            + " FROM books_local AS L "
            + " LEFT OUTER JOIN books_server AS S "
            + "   ON L._uuid = S._uuid"
            + " LEFT OUTER JOIN ZOO AS unit"
            + "    ON L._uuid = unit._zookeeper_uuid"
            + " LEFT OUTER JOIN reading_stat AS reading"
            + "    ON L._uuid = reading._reading_stat_uuid"
            + " WHERE L._uuid = ?;";
        Cursor cursor = database.rawQuery(flatColumnsQuery, new String[] { bookId });
        BookInfoSource book;
        try {
            // An unknown uuid throws IllegalArgumentException instead of returning null; the
            // finally block still closes the cursor.
            if (cursor.getCount() == 0) {
                throw new IllegalArgumentException();
            }
            cursor.moveToFirst();
            book = new BookRecord(cursor.getString(cursor.getColumnIndex("SPECIAL__uuid")));
            bindBook(book, cursor);
        }
        finally {
            cursor.close();
        }
        return book;
    }

    /**
     * A null book is ignored. The book's timestamp is treated as its current shelf: if it is not
     * the default shelf it is overwritten with shelfId first. The DAO then places the book in
     * shelfId and removeAdultBooksFromShelf runs for that shelf.
     */
    @Override
    public void moveToShelf(Context context, BookInfoSource book, Long shelfId) {
        if (book == null) {
            return;
        }
        Long defaultShelfId = BookshelfStore2.DEFAULT_SHELF_ID;
        boolean isInDefaultShelf = defaultShelfId.equals(book.getTimestamp());
        if (!isInDefaultShelf) {
            book.setTimestamp(shelfId);
        }
        // Example: a book on the default shelf moving to shelf 5 keeps the default timestamp, so
        // orders in the default shelf are decremented from its revision; a book on shelf 3 gets
        // timestamp 5 and skips this unless 5 is the default id.
        if (defaultShelfId.longValue() == book.getTimestamp().longValue()) {
            bookshelfStore.decrementDisplayOrders(book.getRevision(), defaultShelfId);
        }
        bookshelfStore.placeBookInShelf(book, shelfId);
        removeAdultBooksFromShelf(context, shelfId);
    }

    public int countBooksSince(long timestamp) {
        // Counts server books bought strictly after timestamp, compared against the stored
        // _buy_time values.
        String sql = " SELECT COUNT(*) FROM books_server WHERE _buy_time>" + timestamp;
        Cursor cursor = database.rawQuery(sql, null);
        try {
            // COUNT(*) always yields exactly one row, so the result of moveToFirst need not be
            // checked.
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
        finally {
            cursor.close();
        }
    }

    @Override
    public boolean insertBook(BookInfoSource book, String bookmark, long bookmarkTimestamp, int readingPercent, boolean isFinished, long readTimestamp) {
        // Negative timestamps mean now: the bookmark time falls back to the current clock and the
        // read time to the bookmark time, so (-1, -1) at clock T stores T for both.
        if (bookmarkTimestamp < 0) {
            bookmarkTimestamp = System.currentTimeMillis();
        }
        if (readTimestamp < 0) {
            readTimestamp = bookmarkTimestamp;
        }
        try {
            database.beginTransaction();
            SQLiteStatement bookmarkStmt;
            // Locked books keep their bookmark in sample_books_local, others in books_local; both
            // updates and the reading_stat row are keyed by book.getVersion().
            if (!book.isLocked()) {
                bookmarkStmt = database.compileStatement("UPDATE books_local SET _bookmark = (?), _bookmark_updated_at = (?) WHERE _uuid = (?);");
            }
            else {
                bookmarkStmt = database.compileStatement("UPDATE sample_books_local SET _bookmark = (?), _bookmark_updated_at = (?) WHERE _uuid = (?);");
            }

            bookmarkStmt.bindString(1, bookmark == null ? "" : bookmark);
            // A null bookmark is stored as an empty string with AppStrings.UNSET_VALUE as its
            // time, discarding bookmarkTimestamp.
            String timestampStr = bookmark == null ? AppStrings.UNSET_VALUE : String.valueOf(bookmarkTimestamp);
            bookmarkStmt.bindString(2, timestampStr);
            bookmarkStmt.bindString(3, book.getVersion());
            bookmarkStmt.execute();

            // INSERT OR REPLACE overwrites a conflicting row instead of failing, so repeated calls
            // refresh the stats.
            SQLiteStatement readingStmt = database.compileStatement("INSERT OR REPLACE INTO reading_stat (_reading_stat_uuid, _readingProgress, _finishedReading, _reading_stat_updated_at) VALUES ((?), (?), (?), (?));");
            readingStmt.bindString(1, book.getVersion());
            readingStmt.bindString(2, String.valueOf(readingPercent));
            // The finished flag is stored as the AppStrings set or unset string, not as 1/0.
            readingStmt.bindString(3, isFinished ? AppStrings.SET_VALUE : AppStrings.UNSET_VALUE);
            readingStmt.bindString(4, String.valueOf(readTimestamp));
            readingStmt.execute();

            database.setTransactionSuccessful();
            // True is returned only after both statements run; any failure throws out and
            // endTransaction rolls both back.
            return true;
        }
        finally {
            database.endTransaction();
        }
    }

    public void resetBookshelfId() {
        // Both updates touch every row and run outside a transaction, one after the other.
        database.execSQL(" UPDATE books_local SET _bookshelf_id = ?", new String[] { BookshelfStore2.RESET_SHELF_ID.toString() });
        database.execSQL(" UPDATE sample_books_local SET _bookshelf_id = ?", new String[] { BookshelfStore2.RESET_SHELF_ID.toString() });
    }

    public ArrayList getShelfBooks(boolean includeAdult, ArrayList excludeIds) {
        // The raw lists are passed straight through; includeAdult and excludeIds are applied by
        // the DAO.
        return bookshelfStore.mapBooksToShelves(includeAdult, excludeIds);
    }
}
