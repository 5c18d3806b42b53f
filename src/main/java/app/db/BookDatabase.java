/*
 * Answers bookshelf questions over one SQLiteDatabase handle. It covers existence checks, joined
 * lookups and counts across the books_local, books_server, sample and bookshelf tables, plus title
 * ordering and deletion of a book and every row that refers to it. Both constructors hand the same
 * handle to a BookShelfSortDao and an ExternalLinkStore, so all three work on one connection. Only
 * the constructor that takes a Context sets context, and countBooks and sortBooksByTitle read
 * preferences or resources through it. deleteBooks does all its row removal inside one transaction
 * and clears the external link store only after that transaction ends.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteStatement;
import android.text.format.Time;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import app.books.api.AuthorInfo;
import app.books.api.ProductInfo;
import app.books.api.PurchasedBook;
import app.bookshelf.ui.BookEntry;
import app.bookshelf.ui.BookInfo;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import app.bookshelf.ui.BookSortMode;
import app.bookshelf.ui.ReadingState;
import app.license.BookSource;
import app.license.CryptoUtil;
import app.subscription.CourseStatusManager;
import app.subscription.SubscriptionManager;
import app.valvizo.ReflectFile;
import jp.galnorex.kreader.android.epub.books.mybook.BookListBase;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.support.FormatUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.StatusCodes;
import jp.galnorex.kreader.android.epub.support.UriSource;
import store.item.StoreProduct;
import util001.framework.init.AppStrings;
import util001.framework.init.Strings;

public class BookDatabase implements BookshelfStore2 {
    /**
     * Built once at class load by appending BookshelfStore2.MINUS_ONE, so the query counts
     * books_local rows whose _bookshelf_id equals that constant.
     */
    public static final String BOOKSHELF_COUNT_QUERY =
            new StringBuilder().append(" SELECT COUNT(1) FROM books_local WHERE _bookshelf_id = ").append(BookshelfStore2.MINUS_ONE).toString();
    /**
     * The highest display order on the MINUS_ONE shelf; MAX gives one row even on an empty shelf.
     */
    public static final String MAX_DISPLAY_ORDER_SQL =
            " SELECT MAX(_display_order) FROM books_local WHERE _bookshelf_id = " + BookshelfStore2.MINUS_ONE;
    private SubscriptionManager helper;
    private Context context;
    protected SQLiteDatabase database;
    private BookShelfSortDao bookshelfStore;
    private ExternalLinkStore bookCache;

    /**
     * Use this constructor when counts or title sorting are needed, because those paths read
     * preferences and string resources through context.
     */
    public BookDatabase(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
        this.bookshelfStore = new BookShelfSortDao(database);
        this.bookCache = new ExternalLinkStore(database);
    }

    /**
     * Here context stays null, so countBooks always returns 0.
     */
    public BookDatabase(SQLiteDatabase database) {
        this.database = database;
        this.bookshelfStore = new BookShelfSortDao(database);
        this.bookCache = new ExternalLinkStore(database);
    }

    /**
     * Inverse of splitIds: {"a","b","c"} becomes "a$|^b$|^c" and an empty array becomes "". An id
     * that itself contains "$|^" would not survive a round trip.
     */
    private static String joinIds(String[] bookIds) {
        StringBuilder sBuilder = new StringBuilder();
        for (int i = 0; i < bookIds.length; i++) {
            if (i > 0) {
                sBuilder.append("$|^");
            }
            sBuilder.append(bookIds[i]);
        }
        return sBuilder.toString();
    }

    /**
     * Each delimiter character is escaped because $, | and ^ are regex metacharacters. Null gives
     * an empty array, while "" gives a one-element array holding "", per String.split.
     */
    public static String[] splitIds(String aggregatedIds) {
        if (aggregatedIds == null) {
            return new String[0];
        }
        return aggregatedIds.split("\\$\\|\\^");
    }

    private boolean isLocalBook(final String uuid) {
        // COUNT(*) always yields exactly one row, so moveToFirst always lands on it and getInt(0)
        // is the match count.
        final Cursor c = database.rawQuery(" SELECT COUNT(*) "
                + " FROM books_local WHERE _uuid = ?", new String[]{uuid});
        c.moveToFirst();
        try {
            return c.getInt(0) > 0;
        } finally {
            c.close();
        }
    }

    private boolean isServerBook(final String uuid) {
        // Same check as isLocalBook, but against books_server.
        final Cursor c = database.rawQuery(" SELECT COUNT(*) "
                + " FROM books_server WHERE _uuid = ?", new String[]{uuid});
        c.moveToFirst();
        try {
            return c.getInt(0) > 0;
        } finally {
            c.close();
        }
    }

    private BookInfoSource findServerBook(String uuid) {
        // The inner join returns a row only when the uuid exists in both books_server and
        // books_local, and the result is null otherwise.
        Cursor cursor = database.rawQuery(" SELECT S._uuid,_buy_time,_buyMember,_buyStore FROM books_server AS S "
                + " INNER JOIN books_local AS L "
                + "   ON L._uuid = S._uuid"
                + " WHERE S._uuid = ?", new String[]{uuid});
        try {
            int count = cursor.getCount();
            if (count != 0) {
                cursor.moveToFirst();
                BookInfoSource b = new BookRecord(cursor.getString(cursor.getColumnIndex("_uuid")));
                // The column mapping is deliberate as written: _buy_time fills the expire date,
                // _buyStore fills the buy store and _buyMember fills the rating.
                b.setExpireDate(DatabaseHelper.getDate(cursor, "_buy_time"));
                b.setBuyStore(DatabaseHelper.getInteger(cursor, "_buyStore"));
                b.setRating(DatabaseHelper.getInteger(cursor, "_buyMember"));
                return b;
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Turns an IllegalArgumentException from findBook into a null result, so callers test for null
     * instead of catching.
     */
    private BookInfoSource findBookOrNull(String uuid) {
        BookInfoSource bookRecord = null;
        try {
            bookRecord = findBook(uuid);
        } catch (IllegalArgumentException e) {
        }
        return bookRecord;
    }

    /**
     * Buckets books without sorting inside any bucket, so input order survives within each. The
     * output order is: Latin-letter titles, digit titles, numbered groups, numbers of 16 and up,
     * then everything else.
     */
    private List sortBooksByTitle(List list) {
        BookListBase.IndexRangeMatcher indexRangeMatcher = new BookListBase.IndexRangeMatcher(context);
        indexRangeMatcher.addAlphabetRange();
        LinkedHashMap numberGroups = new LinkedHashMap();
        LinkedList sorted = new LinkedList();
        ArrayList highNumberBooks = new ArrayList();
        ArrayList letterBooks = new ArrayList();
        ArrayList digitBooks = new ArrayList();
        ArrayList otherBooks = new ArrayList();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            BookInfoSource book = (BookInfoSource) it.next();
            Integer scNumber = parseScNumber(book);
            if (scNumber != null) {
                int intValue = scNumber.intValue();
                // For example, parseScNumber 20 lands in the shared 16-and-up bucket, while 3 gets
                // its own group keyed "3" plus the string resource text.
                if (16 <= intValue) {
                    highNumberBooks.add(book);
                } else {
                    String groupSuffix = context.getString(2131755147);
                    // LinkedHashMap keeps insertion order, so groups appear in the order their
                    // number was first seen, not in numeric order.
                    List group = (List) numberGroups.get(scNumber + groupSuffix);
                    if (group == null) {
                        List newGroup = new ArrayList();
                        numberGroups.put(scNumber + groupSuffix, newGroup);
                    }
                    ((List) numberGroups.get(scNumber + groupSuffix)).add(book);
                }
            } else {
                if (!EpubTextUtils.isNullOrEmpty(book.getTitle())) {
                    String firstLetter = book.getTitle().substring(0, 1).toUpperCase();
                    // getBytes uses the platform default charset, UTF-8 on Android, so only
                    // one-byte characters get past here. Kana, kanji or accented first letters go
                    // to the last bucket.
                    if (firstLetter.getBytes().length != 1) {
                        otherBooks.add(book);
                    } else {
                        if (firstLetter.matches("[a-zA-Z]")) {
                            letterBooks.add(book);
                        } else if (firstLetter.matches("[0-9]")) {
                            digitBooks.add(book);
                        } else {
                            otherBooks.add(book);
                        }
                    }
                } else {
                    otherBooks.add(book);
                }
            }
        }
        // The list is assembled from the buckets in the fixed order described above, so changing
        // this sequence changes the shelf order users see.
        sorted.addAll(letterBooks);
        sorted.addAll(digitBooks);
        for (Object entry : numberGroups.entrySet()) {
            sorted.addAll((Collection) ((Map.Entry) entry).getValue());
        }
        sorted.addAll(highNumberBooks);
        sorted.addAll(otherBooks);
        return sorted;
    }

    private boolean updateValues(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
        // The method reports true only when at least one row changed.
        int updated = database.updateWithOnConflict(tableName, values, whereClause, whereArgs, SQLiteDatabase.CONFLICT_ROLLBACK);
        if (updated <= 0) {
            return false;
        }
        return true;
    }

    private int getIntOrDefault(Cursor cursor, String columnName, int defaultValue) {
        // A NULL column returns the default instead of the 0 that getInt would give.
        int columnIndex = cursor.getColumnIndex(columnName);
        if (cursor.isNull(columnIndex)) {
            return defaultValue;
        }
        return cursor.getInt(columnIndex);
    }

    private long getLongOrDefault(Cursor cursor, String columnName, long defaultValue) {
        int columnIndex = cursor.getColumnIndex(columnName);
        if (cursor.isNull(columnIndex)) {
            return defaultValue;
        }
        return cursor.getLong(columnIndex);
    }

    /**
     * Returns 0 without a context or when safe search mode is off. Otherwise it counts distinct
     * uuids present in both the server and local tables, for purchased and sample books, excluding
     * _rating '01'.
     */
    private int countBooks(boolean localOnly) {
        if (context == null) {
            return 0;
        }
        boolean isSafeSearchModeState = AppPreferences.isSafeSearchModeState(context);
        if (!isSafeSearchModeState) {
            return 0;
        }
        Cursor c;
        // The localOnly branch applies just the rating filter. The other branch also drops rows
        // whose _buyStore is 4, 5 or 6 and whose _buyMember is 1 or 2.
        if (localOnly) {
            c = database.rawQuery(
                    " SELECT COUNT(*) FROM ("
                            + " SELECT s._uuid "
                            + "  from books_server AS s "
                            + " JOIN books_local AS l "
                            + "   ON l._uuid = s._uuid"
                            + " WHERE _rating != '01' "
                            + " UNION "
                            + " SELECT s._uuid "
                            + "  from sample_books_server AS s "
                            + " JOIN sample_books_local AS l "
                            + "   ON l._uuid = s._uuid"
                            + " WHERE _rating != '01'"
                            + " )", null);
        }
        else {
            c = database.rawQuery(
                    " SELECT COUNT(*) FROM ("
                    + " SELECT s._uuid "
                    + "  from books_server AS s "
                    + " JOIN books_local AS l "
                    + "   ON l._uuid = s._uuid"
                    + " WHERE _rating != '01'"
                    + "   AND NOT ("
                    + " (s._buyStore = 4 OR s._buyStore = 5 OR s._buyStore = 6) AND s._buyMember IN (1,2)"
                    + " )"
                    + " UNION "
                    + " SELECT s._uuid "
                    + "  from sample_books_server AS s "
                    + " JOIN sample_books_local AS l "
                    + "   ON l._uuid = s._uuid"
                    + " WHERE _rating != '01'"
                    + "   AND NOT ("
                    + " (s._buyStore = 4 OR s._buyStore = 5 OR s._buyStore = 6) AND s._buyMember IN (1,2)"
                    + " )"
                    + ")", null);
        }
        // UNION has already removed a uuid that appears in both the purchased and sample sets, and
        // the outer COUNT returns one row.
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    private Integer getSeriesId(String uuid) {
        final Cursor c = database.rawQuery(" SELECT _series_id FROM books_server WHERE _uuid = ? " , new String[] {uuid});
        c.moveToFirst();
        try {
            // The value comes from the first matching row, and any further books_server rows for
            // the uuid are ignored.
            return DatabaseHelper.getInteger(c, "_series_id");
        } finally {
            c.close();
        }
    }

    /**
     * A null or empty first title returns -1 even when the second is also empty. Otherwise both
     * are upper-cased and classified by whether their first character encodes to one byte. For
     * example, "apple" and "Banana" compare as "APPLE" and "BANANA" with String.compareTo, giving
     * a negative value.
     */
    private int compareTitles(String title1, String title2) {
        int result = -1;
        if (EpubTextUtils.isNullOrEmpty(title1)) {
            return -1;
        } else if (EpubTextUtils.isNullOrEmpty(title2)) {
            return 1;
        } else {
            String upperTitle1 = title1.toUpperCase();
            title2 = title2.toUpperCase();
            title1 = upperTitle1.substring(0, 1);
            String toComp2 = title2.substring(0, 1);
            boolean ascii1 = title1.getBytes().length == 1;
            boolean ascii2 = toComp2.getBytes().length == 1;

            if (ascii1 && ascii2) {
                result = upperTitle1.compareTo(title2);
            } else if (ascii1 && !ascii2) {
                result = -1;
            } else if (!ascii1 && ascii2) {
                result = 1;
            } else {
                // When both titles start with multi-byte characters, the full titles are compared
                // with the collator for locale "TH".
                result = ((RuleBasedCollator) Collator.getInstance(new Locale("TH"))).compare(upperTitle1, title2);
            }
        }
        return result;
    }

    /**
     * ShelfBook instances only have their image file deleted and their id queued for the external
     * link store. Any other book is processed only when it has a books_local row, and books that
     * match neither case are skipped.
     */
    private void deleteBooks(BookInfoSource[] books, Context context) {
        final String separator = AppStrings.ID_SEPARATOR;
        List<String> removeBookIdList = new ArrayList<String>();
        // Every book's deletes share one transaction, so an exception skips
        // setTransactionSuccessful and rolls back all of them.
        database.beginTransaction();
        try {
            final int length = books.length;
            for (int i = 0; i < length; i++) {
                BookInfoSource book = books[i];
                if (book instanceof ShelfBook) {
                    removeBookIdList.add(book.getUuid());
                    BookImageCache.deleteExpiredFile(book.getUuid(), book.getFilePath(), context, true);
                } else if (this.isLocalBook(book.getUuid())) {
                    String[] args = new String[]{book.getUuid()};

                    final List<String> shelfIdBuffer = new ArrayList<String>();
                    final List<String> bookshelfIds = this.addShelfIdsContainingBook("★★★本棚から書籍を削除する前 ★★★",
                            book.getUuid(), shelfIdBuffer);

                    for (String bookshelfId : bookshelfIds) {
                        final long curShelfId = Long.parseLong(bookshelfId);
                        // The shelf id is put on the book before setDate, which receives the book,
                        // and then that shelf's bookshelf_books row is removed.
                        book.setTimestamp(curShelfId);
                        this.setDate(context, book, BookshelfStore2.ZERO);
                        database.delete("bookshelf_books", "_uuid = ? AND _id = ? ", new String[]{book.getUuid(), bookshelfId});
                    }
                    if (book.isAvailable(context)) {
                        book.runSync(context, this);
                    }
                    // updateBook runs while the books_local row still exists, before the deletes
                    // that follow.
                    this.updateBook(book, context);

                    database.delete("books_local", "_uuid = ?", args);
                    database.delete("reading_stat", "_reading_stat_uuid = ?", args);
                    deleteSendFailedHistory(book.getUuid());
                    SQLiteStatement st = database.compileStatement("DELETE FROM books_server WHERE _uuid =?");
                    st.bindString(1, book.getUuid());
                    st.execute();
                    st = database.compileStatement("DELETE FROM product_id WHERE _uuid =?");
                    st.bindString(1, book.getUuid());
                    st.execute();
                    st = database.compileStatement("DELETE FROM bookshelf_books WHERE _uuid =?");
                    st.bindString(1, book.getUuid());
                    st.execute();

                    // Three passes strip the uuid from the _book_ids lists. The first removes
                    // "uuid<sep>", the second "<sep>uuid" and the third a bare uuid. Removing b
                    // from "a<sep>b<sep>c" gives "a<sep>c". From "a<sep>b", only the second pass
                    // matches and leaves "a". A list holding only "b" becomes "" on the third
                    // pass.
                    database.execSQL(" UPDATE bookshelves SET _book_ids = "
                            + " REPLACE( _book_ids , ? , '' ) "
                            + " WHERE _book_ids LIKE '%' || ? || '%' ", new String[]{book.getUuid() + separator, book.getUuid()});
                    database.execSQL(" UPDATE bookshelves SET _book_ids = "
                            + " REPLACE( _book_ids , ? , '' ) "
                            + " WHERE _book_ids LIKE '%' || ? || '%' ", new String[]{separator + book.getUuid(), book.getUuid()});
                    database.execSQL(" UPDATE bookshelves SET _book_ids = "
                            + " REPLACE( _book_ids , ? , '' ) "
                            + " WHERE _book_ids LIKE '%' || ? || '%' ", new String[]{book.getUuid(), book.getUuid()});

                    // Runs the shelf lookup again after deletion, reusing the earlier result list
                    // as the buffer.
                    this.addShelfIdsContainingBook("★★★本棚から書籍を削除した後 ★★★",
                            book.getUuid(), bookshelfIds);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // Runs after the transaction has ended and removes only the ShelfBook ids collected above.
        bookCache.removeAll(removeBookIdList.toArray(new String[0]), context);
    }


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
        deleteBooks(removable.toArray(new BookInfoSource[0]), context);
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
        Long defaultShelfId = BookshelfStore2.MINUS_ONE;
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
    private boolean resetSampleBookmark(String bookId) {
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
        values.put("_authors", collectBookKeys(product.getAuthors()));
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
                ((ShelfBook) book).setType(DatabaseHelper.getString(cursor, "link_type"));
            }
            linkTypeCol = cursor.getColumnIndex("link_url");
            if (linkTypeCol >= 0) {
                ((ShelfBook) book).setUrl(DatabaseHelper.getString(cursor, "link_url"));
            }
            linkTypeCol = cursor.getColumnIndex("link_uri");
            if (linkTypeCol >= 0) {
                ((ShelfBook) book).setUri(DatabaseHelper.getString(cursor, "link_uri"));
            }
            linkTypeCol = cursor.getColumnIndex("link_external_service_id");
            if (linkTypeCol >= 0) {
                ((ShelfBook) book).setExternalServiceId(DatabaseHelper.getString(cursor, "link_external_service_id"));
            }
            linkTypeCol = cursor.getColumnIndex("link_isbn");
            if (linkTypeCol >= 0) {
                ((ShelfBook) book).setIsbn(DatabaseHelper.getString(cursor, "link_isbn"));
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
        book.setHidden(true);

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
        Long defaultShelfId = BookshelfStore2.MINUS_ONE;
        boolean isInDefaultShelf = defaultShelfId.equals(book.getTimestamp());
        if (!isInDefaultShelf) {
            book.setTimestamp(shelfId);
        }
        // Example: a book on the default shelf moving to shelf 5 keeps the default timestamp, so
        // orders in the default shelf are decremented from its revision; a book on shelf 3 gets
        // timestamp 5 and skips this unless 5 is the default id.
        if (defaultShelfId.longValue() == book.getTimestamp()) {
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
        database.execSQL(" UPDATE books_local SET _bookshelf_id = ?", new String[] { BookshelfStore2.MINUS_ONE.toString() });
        database.execSQL(" UPDATE sample_books_local SET _bookshelf_id = ?", new String[] { BookshelfStore2.MINUS_ONE.toString() });
    }


    public ArrayList getShelfBooks(boolean includeAdult, ArrayList excludeIds) {
        // The raw lists are passed straight through; includeAdult and excludeIds are applied by
        // the DAO.
        return bookshelfStore.mapBooksToShelves(includeAdult, excludeIds);
    }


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
        values.put("_authors", collectBookKeys(productInfo.getAuthors()));
        values.put("_drm_time_limit", DatabaseHelper.toMillis(purchasedBook.getProduct().getDrmTimeLimit()));
        values.put("_license_unit_url", productInfo.getLicenceUnitUrl());
        // Boolean flags are stored as 1 or 0, so SQL filters compare these columns with integers.
        values.put("_allow_twitter", productInfo.getTwitterOutputFlag() ? 1 : 0);
        values.put("_rating", productInfo.getMoralTypeCode());
        values.put("_comic", productInfo.getComicFlag() ? 1 : 0);
        values.put("_versionup_limit_time", DatabaseHelper.toMillis(purchasedBook.getProduct().getVersionupLimitTime()));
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
        this.bookshelfStore.removeBooksFromShelves(createBookshelf, hashMap);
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
            this.bookshelfStore.placeBookInShelf(bookEntry, BookshelfStore2.MINUS_ONE);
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
            this.bookshelfStore.placeBookAt(book, BookshelfStore2.MINUS_ONE);
        }

    }


    @Override
    public boolean updateReadingStat(String uuid, int readingStatus, boolean finished) {
        // Delegates to updateReadingStat, stamped with the current wall-clock time, and returns
        // that call's result.
        return updateReadingStat(uuid, readingStatus, finished, System.currentTimeMillis());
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
            this.bookshelfStore.placeBookByDisplayOrder(bookEntry, BookshelfStore2.MINUS_ONE);
        }
    }


    @Override
    public boolean isInstalled(Context context, String uuid1, String uuid2, String entryId) {
        if (!EpubTextUtils.isNullOrEmpty(entryId)) {
            // One shelf id is used for both lookups; a non-numeric string makes parseLong throw
            // NumberFormatException.
            long entryShelfId = Long.parseLong(entryId);
            BookInfoSource bookEntry1 = getBookByIdAndTime(uuid1, entryShelfId);
            BookInfoSource bookEntry2 = getBookByIdAndTime(uuid2, entryShelfId);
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
                        bookshelfStore.decrementDisplayOrders(bookEntry1.getRank(), to_shelfId);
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


    public void setShelfBooks(boolean notify, long shelfId, final String bookId) {
        // Wraps the single id in a one-element list, via an anonymous ArrayList subclass, to fit
        // the store's list-taking call.
        bookshelfStore.removeBooksFromShelf(notify, shelfId, new ArrayList(){{this.add(bookId);}});
    }


    @Override
    public boolean isDownloaded(Context context, String uuid1, String uuid2, String entryId1, String entryId2) {
        // Each uuid is paired with its own shelf id. The method returns false on an empty id, a
        // missing entry, or when both books share a shelf, which is the opposite condition to
        // isInstalled.
        if (EpubTextUtils.isNullOrEmpty(entryId1)) return false;
        if (EpubTextUtils.isNullOrEmpty(entryId2)) return false;
        long entryShelfId1 = Long.parseLong(entryId1);
        long entryShelfId2 = Long.parseLong(entryId2);
        BookInfoSource bookEntry1 = getBookByIdAndTime(uuid1, entryShelfId1);
        BookInfoSource bookEntry2 = getBookByIdAndTime(uuid2, entryShelfId2);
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
        if (from_bookShelf && !BookshelfStore2.MINUS_ONE.equals(to_shelfId) && !BookshelfStore2.MINUS_TWO.equals(to_shelfId)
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
                bookshelfStore.decrementDisplayOrders(bookEntry1.getRank(), bookEntry1.getTimestamp());
                bookshelfStore.incrementDisplayOrdersAfter(to_displayOrder, to_shelfId);
                bookshelfStore.updateBookDisplayOrder(bookEntry1, shelfId, to_displayOrder + 1);
            } else {
                bookshelfStore.decrementDisplayOrders(bookEntry1.getRank(), bookEntry1.getTimestamp());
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


    @Override
    public void setDate(Context context, BookInfoSource book, Long to_bookShelf) {
        if (book == null) {
            return;
        }
        // Stays false for MINUS_ONE, MINUS_TWO and ZERO targets, so those targets always get the
        // second removeAdultBooksFromShelf call.
        boolean targetHadBook = false;

        if (!BookshelfStore2.MINUS_ONE.equals(to_bookShelf) && !BookshelfStore2.MINUS_TWO.equals(to_bookShelf)
                && !ZERO.equals(to_bookShelf)) {
            // The file path serves as the book id for both containsBook and getDisplayOrder.
            String bookId = book.getFilePath();
            targetHadBook = this.bookshelfStore.containsBook(bookId, to_bookShelf);
        }

        // Update Database
        bookshelfStore.decrementDisplayOrders(getDisplayOrder(book.getFilePath()), book.getTimestamp());
        bookshelfStore.placeBookInShelf(book, to_bookShelf);

        // The source shelf is refreshed first; the target is refreshed only when it did not
        // already contain the book.
        removeAdultBooksFromShelf(context, book.getTimestamp());
        if (!targetHadBook) {
            removeAdultBooksFromShelf(context, to_bookShelf);
        }
    }


    public BookInfoSource findBook3(String bookId) {
        BookInfoSource b = bookCache.findBook(bookId);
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
            // The string literal from the query picks a sample BookEntry over a BookRecord; any other
            // value yields a BookRecord.
            boolean isTypeOfSampleBook = "true".equals(c.getString(c.getColumnIndex("_is_sample")));
            BookInfoSource bookEntry;
            if (isTypeOfSampleBook) {
                bookEntry = new BookEntry(c.getString(c.getColumnIndex("_uuid")));
            } else {
                bookEntry = new BookRecord(c.getString(c.getColumnIndex("_uuid")));
            }
            // Fills the entry from the still-open cursor; the close in finally happens only after
            // this returns.
            bindProductBook(bookEntry, c);
            return bookEntry;
        } finally {
            c.close();
        }
    }


	/**
	 * Runs the display order fix first, before any row for this uuid is deleted below;
	 * book.getVersion() is the uuid used as the key everywhere.
	 */
	public void removeBook(Context context, BookInfoSource book) {

		// 表示順序を修正する。
		bookshelfStore.decrementDisplayOrders(
				getDisplayOrder(book.getVersion()), book.getTimestamp());

		book.updateFromServer(context, this);

		resetSampleBookmark(book.getVersion());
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
		List<String> update_shelf_ids = this.addShelfIdsContainingBook("★★★本棚から書籍を削除する前 ★★★", book.getVersion(), shelfIds);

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
		this.addShelfIdsContainingBook("★★★本棚から書籍を削除した後 ★★★", book.getVersion(), update_shelf_ids);

		removeAdultBooksFromShelf(context, book.getTimestamp());
	}


	/**
	 * Returns placeholder BookRecords holding only the uuid and the shelf position, sorted by
	 * ascending _display_order.
	 */
	public List<BookInfoSource> getBookshelfBooks(Long bookshelf_id) {
		Cursor c = null;
		List<BookInfoSource> bookTmpList = new ArrayList<BookInfoSource>();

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
				BookInfoSource book = new BookRecord(bid);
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
	public BookInfoSource[] getBooks(Integer buyType, AppPreferences.LoginStatus modelKind) {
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
		if (AppPreferences.LoginStatus.BW_LOGIN_ONLY == modelKind) {
			bookQuery = bookQuery + " AND _buyMember IN (1,3) ";
			sampleBookQuery = sampleBookQuery + " AND _buyMember IN (1,3) ";

			if ((buyType != null) && (2 == buyType.intValue())) {
				bookQuery = bookQuery + " AND NOT ( _buyStore = 3 AND _buyMember = 3 ) ";
				sampleBookQuery = sampleBookQuery + " AND NOT ( _buyStore = 3 AND _buyMember = 3 ) ";
			}

		}

		// Mirror of the case above: NICO_LOGIN_ONLY keeps members 2 and 3, and drops store
		// 3/member 3 rows when buyType is 1.
		if (AppPreferences.LoginStatus.NICO_LOGIN_ONLY == modelKind) {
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

		List<BookInfoSource> books = new ArrayList<BookInfoSource>();
		Cursor c = null;
		try {
			c = database.rawQuery(query, null);

			while (c.moveToNext()) {

				BookInfoSource book = null;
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
		if (AppPreferences.LoginStatus.BW_LOGIN_ONLY == modelKind
				|| AppPreferences.LoginStatus.NICO_BW_LOGIN_ALL == modelKind) {
			if (buyType == null || buyType.intValue() == 1) {
				ExternalLinkStore external_booksdb = new ExternalLinkStore(database);
				BookInfoSource[] external_books = external_booksdb.getAllBooks();

				if (external_books != null) {
					int i = 0;
					for (int len = external_books.length; i < len; i++) {
						books.add(external_books[i]);
					}
				}
			}
		}

		return books.toArray(new BookInfoSource[0]);
	}


	/**
	 * Passes true as the fourth argument of the longer overload.
	 */
	public List<BookInfoSource> listBooksOnShelf(long shelfId, BookSortMode memberKind, BookSortMode loginMode) {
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
	public void markOpened(String uuid) {
		// Saves the current epoch milliseconds as text and clears _finished_at, so the book counts
		// as reopened and not finished. An unknown uuid matches no row and changes nothing.
		database.execSQL(" UPDATE books_local SET _opened_at = ?,      _finished_at = NULL  WHERE _uuid = ? ",
				new String[] { String.valueOf(System.currentTimeMillis()), uuid });
	}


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
					book = new BookInfo();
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


	/**
	 * The inner JOIN keeps only samples that have both a server row and a local row. The LEFT
	 * joins still yield a row, with nulls, when ZOO or reading_stat has no match. With no rows the
	 * result is an empty array.
	 */
	BookInfoSource[] getSampleBooks() {
		String sql = " SELECT *, s._title  " +
				" from sample_books_server AS s " +
				" JOIN sample_books_local AS l " +
				"   ON l._uuid = s._uuid " +
				"LEFT OUTER JOIN ZOO AS unit " +
				"   ON l._uuid = unit._zookeeper_uuid " +
				"LEFT OUTER JOIN reading_stat AS reading " +
				"   ON l._uuid = reading._reading_stat_uuid";
		List<BookInfoSource> bookList = new ArrayList<>();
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
		return bookList.toArray(new BookInfoSource[0]);
	}


	@Override
	public void deleteByName(String uuid, Context context) {
		// The found book is held in a local, so its timestamp is still readable after removeBook
		// has run.
		BookInfoSource book = this.findBook(uuid);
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
		String[] ids = bookshelfStore.getUuidsByDisplayOrder(shelfId);
		// An empty sorted list means the shelf has no saved order. For example, a shelf that was
		// never reordered falls through to the unsorted IDs.
		if (ids.length > 0) {
			return ids;
		}
		return bookshelfStore.getBookIdsOf(shelfId);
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
	public void deleteBook(BookInfoSource book) {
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
		List<BookInfoSource> books = new ArrayList<>();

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

				BookInfoSource book = null;

				// A row with both local and server data becomes a BookRecord. A row with a link
				// UUID and local data becomes a ShelfBook keyed by the link UUID. Any other row is
				// dropped: for example, local "a", server null and link "a" gives a ShelfBook, but
				// a link with no local row gives nothing.
				if (serverUuid != null && localUuid != null) {
					book = new BookRecord(localUuid);
					bindProductBook(book, cursor);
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
	public void markRead(BookInfoSource book) {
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
							String.valueOf(((BookRecord) book).getViewMode().getCode()),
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

		Cursor cursor = database.rawQuery(sql.replace("#IDS_AREA#", EpubTextUtils.joinStrings(defaultIds, tail)), args);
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
					EpubTextUtils.joinStrings(ids.toArray(new String[0]), tail));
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
		if (AppPreferences.isSafeSearchModeState(context)) {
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
	public void setHidden(String uuid, boolean expired) {
		// The boolean is written into the SQL as a literal 1 or 0, and only the uuid is bound as a
		// parameter.
		String sql = " UPDATE books_local SET _drm_expired = " + (expired ? 1 : 0) + " WHERE _uuid = ? ";
		this.database.execSQL(sql, new String[] { uuid });
	}


	/**
	 * Flags each listed book through setHidden (_drm_expired); the rows stay in the database.
	 */
	public void updateDeletedFlag(boolean deleted, List<String> uuids) {
		for (String uuid : uuids) {
			setHidden(uuid, deleted);
		}
	}


	public String[] getBookUuids(long shelfId) {
		// Unlike getSortedBookUuids, this never consults the saved sort order.
		return bookshelfStore.getBookIdsOf(shelfId);
	}


	public Cursor queryShelfBooks(Long baseShelf) {
		// Filtering is requested only when a context exists and the rating preference is enabled,
		// the same rule queryShelfBooks2 follows. The SQL itself comes from queryBookshelfBooks.
		if (null == context) {
			return queryBookshelfBooks(baseShelf, false);
		}
		if (!AppPreferences.isSafeSearchModeState(context)) {
			return queryBookshelfBooks(baseShelf, false);
		}
		return queryBookshelfBooks(baseShelf, true);
	}


	// Stores the encrypted info and image for a uuid, updating the row if it already exists.
	@Override
	public boolean existsBook(final String appid, final String bid,
			final String reservedTitle) {
		final ContentValues values = new ContentValues();
		values.put("_uuid", reservedTitle);
		try {
			// If encryption throws, the catch below only logs it, so the matching column is left
			// out and the row is still written without it.
			if (!EpubTextUtils.isNullOrEmpty(appid)) {
				values.put("_info", URLEncoder.encode(CryptoUtil.encryptString(appid), "UTF-8"));
			}
			if (!EpubTextUtils.isNullOrEmpty(bid)) {
				values.put("_img", URLEncoder.encode(CryptoUtil.encryptString(bid), "UTF-8"));
			}
		}
		catch (InvalidKeyException | IOException | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException | NoSuchPaddingException e) {
			e.printStackTrace();
		}
		// The query is used only for its row count, which decides between update and insert.
		final Cursor cursor = BookDatabase.this.database.rawQuery(" SELECT _info,_img FROM info WHERE _uuid = ? ",
				new String[] {reservedTitle});
		cursor.moveToFirst();
		try {
			final int count = cursor.getCount();
			long rowid = 0;
			if (count != 0) {
				// An existing row gets only the columns set above, so a null or empty `appid` or
				// `bid` leaves that stored column unchanged.
				return this.updateValues("info", values, "_uuid = ?", new String[] {reservedTitle});
			}
			rowid = this.insertRow("info", values);
			// Reports success only when the insert returned a row id above zero.
			return 0L < rowid;
		}
		finally {
			cursor.close();
		}
	}


	public BookRecord[] getBundles() {
		final Cursor cursor = this.database
				.rawQuery(
						" SELECT *, s._title FROM books_server AS s " +
								" JOIN books_local AS l ON l._uuid = s._uuid " +
								"LEFT OUTER JOIN ZOO AS unit " +
								"   ON l._uuid = unit._zookeeper_uuid " +
								"LEFT OUTER JOIN reading_stat AS reading " +
								"   ON l._uuid = reading._reading_stat_uuid" +
								" WHERE _bundle = 1 ORDER BY    _display_order ASC", null);
		try {
			// The array is sized from the row count up front and filled by cursor position, so its
			// order follows `_display_order`.
			final BookRecord[] res = new BookRecord[cursor.getCount()];
			while (cursor.moveToNext()) {
				final BookRecord bookRec = new BookRecord(cursor.getString(cursor
						.getColumnIndex("_uuid")));
				bindBook(bookRec, cursor);
				res[cursor.getPosition()] = bookRec;
			}
			return res;
		}
		finally {
			cursor.close();
		}
	}


	/**
	 * The same shelf id fills both `?` placeholders, one per UNION branch, so `id` must not be
	 * null. The returned cursor stays open and must be closed by the caller.
	 */
	public Cursor queryBookshelfBooks(Long id, boolean showSamples) {
		// find books for a bookshelf
		String queryBookshelf = showSamples ?
				// only normal books rated '01' or unrated, and sample books rated '01'
				" SELECT _is_sample, _uuid, _display_order , _book_ids" +
						" FROM (  SELECT 'false' AS _is_sample, l._uuid, _display_order , _book_ids" +
						" FROM ( SELECT _uuid, x._display_order , y._id AS _bookshelf_id, _book_ids" +
						" FROM books_local AS x LEFT OUTER JOIN bookshelves AS y" +
						"   ON y._book_ids LIKE '%' || x._uuid || '%' " +
						" ) AS l JOIN books_server AS s " +
						"   ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit " +
						"   ON l._uuid = unit._zookeeper_uuid WHERE _bookshelf_id = ? AND (_rating == '01' "
						+
						" OR _rating IS NULL) " +

						// for sample books
						" UNION  SELECT 'true' AS _is_sample, l._uuid, _display_order , _book_ids" +
						" FROM ( SELECT _uuid, x._display_order , y._id AS _bookshelf_id, _book_ids" +
						" FROM sample_books_local AS x LEFT OUTER JOIN bookshelves AS y" +
						"   ON y._book_ids LIKE '%' || x._uuid || '%' " +
						" ) AS l JOIN sample_books_server AS s " +
						"   ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit " +
						"   ON l._uuid = unit._zookeeper_uuid WHERE _bookshelf_id = ? AND _rating == '01' "
						+ " ) " +

						// The result is union of "normal books" and "sample books",
						// and every record has "_is_sample" column in which
						// 'true' or 'false' is written.
						" ORDER BY _display_order;"

				:
				// no rating filter
				" SELECT _is_sample, _uuid, _display_order , _book_ids" +
						" FROM (  SELECT 'false' AS _is_sample, _uuid, _display_order , _book_ids" +
						" FROM ( SELECT _uuid, x._display_order , y._id AS _bookshelf_id, _book_ids" +
						" FROM books_local AS x LEFT OUTER JOIN bookshelves AS y" +
						"   ON y._book_ids LIKE '%' || x._uuid || '%' " +
						" ) AS l LEFT OUTER JOIN ZOO AS unit " +
						"   ON l._uuid = unit._zookeeper_uuid WHERE _bookshelf_id = ?" +

				// for sample books
						" UNION  SELECT 'true' AS _is_sample, _uuid, _display_order , _book_ids" +
						" FROM ( SELECT _uuid, x._display_order , y._id AS _bookshelf_id, _book_ids" +
						" FROM sample_books_local AS x LEFT OUTER JOIN bookshelves AS y" +
						"   ON y._book_ids LIKE '%' || x._uuid || '%' " +
						" ) AS l LEFT OUTER JOIN ZOO AS unit " +
						"   ON l._uuid = unit._zookeeper_uuid WHERE _bookshelf_id = ?" +

						" ) " +

						// The result is union of "normal books" and "sample books",
						// and every record has "_is_sample" column in which
						// 'true' or 'false' is written.
						" ORDER BY _display_order;";

		final Cursor cursor =
				BookDatabase.this.database.rawQuery(queryBookshelf, new String[] {
						id.toString(), id.toString() });
		return cursor;
	}


	@Override
	public BookInfoSource[] getAllBooks() {
		String query = " SELECT 'false' AS _is_sample, s.*, l.*, unit.*, reading.*, t5._rating AS _evaluation  " +
						" from books_server AS s " +
						" JOIN books_local AS l " +
						"   ON l._uuid = s._uuid" +
						" LEFT OUTER JOIN ZOO AS unit " +
						"   ON l._uuid = unit._zookeeper_uuid" +
						" LEFT OUTER JOIN reading_stat AS reading " +
						"   ON l._uuid = reading._reading_stat_uuid" +
							" LEFT OUTER JOIN rating AS t5 " +
							"   ON l._uuid = t5. _uuid";
	// With safe search on, normal books pass if rated '01' or unrated and samples only if rated
	// '01'. The first WHERE sits before UNION ALL, so it binds to the normal-book SELECT only.
	if (context != null && AppPreferences.isSafeSearchModeState(context)) {
		query += // for normal books, when safesearch
				" WHERE s._rating == '01' "
				+ " OR s._rating IS NULL "

						+ " UNION ALL "
				+
				// for sample books
				" SELECT 'true' AS _is_sample, s.*, l.*, unit.*, reading.*, t5._rating AS _evaluation  " +
						" from sample_books_server AS s " +
						" JOIN sample_books_local AS l " +
						"   ON l._uuid = s._uuid" +
						" LEFT OUTER JOIN ZOO AS unit " +
						"   ON l._uuid = unit._zookeeper_uuid" +
						" LEFT OUTER JOIN reading_stat AS reading " +
						"   ON l._uuid = reading._reading_stat_uuid" +
							" LEFT OUTER JOIN rating AS t5 " +
							"   ON l._uuid = t5. _uuid" +
							" WHERE s._rating == '01' ";
		} else {
			// Without safe search, UNION ALL keeps every row from both tables, with no
			// de-duplication.
			query += " UNION ALL "
					+
					// for sample books
					" SELECT 'true' AS _is_sample, s.*, l.*, unit.*, reading.*, t5._rating AS _evaluation  " +
							" from sample_books_server AS s " +
							" JOIN sample_books_local AS l " +
							"   ON l._uuid = s._uuid" +
							" LEFT OUTER JOIN ZOO AS unit " +
							"   ON l._uuid = unit._zookeeper_uuid" +
							" LEFT OUTER JOIN reading_stat AS reading " +
							"   ON l._uuid = reading._reading_stat_uuid" +
							" LEFT OUTER JOIN rating AS t5 " +
							"   ON l._uuid = t5. _uuid";
		}
		Cursor mCursor = null;
		List<BookInfoSource> books = new ArrayList<BookInfoSource>();
		try {
			mCursor = this.database.rawQuery(query, null);
			while (mCursor.moveToNext()) {
				// The `_is_sample` literal set in each SELECT decides the type built: rows from
				// the sample tables become `BookEntry` and the rest become `BookRecord`.
				boolean isSample = "true".equals(mCursor.getString(mCursor
						.getColumnIndex("_is_sample")));

				BookInfoSource book = isSample ? new BookEntry(mCursor.getString(mCursor
						.getColumnIndex("_uuid"))) :

				new BookRecord(mCursor.getString(mCursor.getColumnIndex("_uuid")));

				bindBook(book, mCursor);
				books.add(book);
			}
		}
		finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}
		// Books returned by the external link store from the same database are appended after the
		// local rows, and a null result adds nothing.
		ExternalLinkStore cloudStore = new ExternalLinkStore(this.database);
		BookInfoSource[] cloudBooks = cloudStore.getAllBooks();
		if (cloudBooks != null) {
			int cb = cloudBooks.length;
			int c = 0;
			for (; c < cb; c++) {
				books.add(cloudBooks[c]);
			}
		}
		return (books.toArray(new BookInfoSource[0]));
	}


	public List getSeriesBooks(String reservedTitle) {
		// Returns null unless the book has a non-null, non-zero series id and a series number; the
		// number only gates the call and is not used in the query.
		final Integer seriesId = this.getSeriesId(reservedTitle);
		if (seriesId == null) {
			return null;
		}
		final int intValue = seriesId;
		if (intValue == 0) {
			return null;
		}
		final Double d = this.getSeriesNumber(reservedTitle);
		if (d == null) {
			return null;
		}
		// Lists every `books_server` row in the series ordered by `_series_no`, including the book
		// passed in, each wrapped in a `StoreProduct`.
		final Cursor cursor = this.database.rawQuery(
				" SELECT _uuid,_title,_authors,_thumbnail_image_url" +
						" FROM books_server WHERE _series_id = ? " +
						" ORDER BY _series_no",
				new String[] { String.valueOf(seriesId) });
		try {
			final ArrayList list = new ArrayList();
			while (cursor.moveToNext()) {
				list.add(new StoreProduct(cursor));
			}
			return (List) list;
		}
		finally {
			cursor.close();
		}
	}


	/**
	 * Returns 0 when `books_server` has no row for `workID`, otherwise the `_buyMember` value of
	 * the first matching row.
	 */
	public int getBuyMember(String workID) {
		Cursor cursor = null;
		String sql = " SELECT _buyMember" +
				" FROM books_server WHERE _uuid = ?";
		cursor = this.database.rawQuery(sql, new String[] { workID });
		int count = cursor.getCount();
		if (count == 0) {
			cursor.close();
			return 0;
		}
		cursor.moveToFirst();
		try {
			return cursor.getInt(0);
		}
		finally {
			cursor.close();
		}
	}


	@Override
	public void updateBook(BookInfoSource bookRecord, Context context) {
		// The map's values are read as URL-encoded, encrypted text, the same form `existsBook`
		// stores: URL-decode, then `decryptBase64Text`, then resolve a file through the record's
		// loader and delete it recursively.
		final HashMap props = this.getBookProps(bookRecord, context);
		if (props != null) {
			Iterator iterator = props.entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				try {
					ReflectFile file = bookRecord.createLoader(context, CryptoUtil.decryptBase64Text(URLDecoder.decode((String) entry.getValue(), "UTF-8")), null);
					if (file != null) {
						FileUtil.deleteRecursively(file);
					}
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}

		// The info row is keyed by series and version concatenated as strings, so it is removed
		// whether or not any file deletion ran.
		String[] args = {bookRecord.getSeries() + bookRecord.getVersion()};
		this.database.delete("info", "_uuid = ? ", args);
	}


	public int getDisplayOrder(String entry) { //books_local テーブルの_display_orderが取得される
		// Both tables are searched with the same uuid; UNION removes duplicate values, and the
		// first row's value is returned.
		final Cursor cursor = this.database.rawQuery(" SELECT _display_order" +
				" FROM books_local WHERE _uuid = ?" +
				" UNION " +
				" SELECT _display_order" +
				" FROM sample_books_local WHERE _uuid = ?", new String[] { entry, entry });
		cursor.moveToFirst();
		try {
			return cursor.getInt(0);
		}
		finally {
			cursor.close();
		}
	}


	public Cursor getThumbnailPage(final int page) {
		// The LIMIT and OFFSET apply to the whole UNION. `page` is used directly as the row
		// offset, so page 3 returns up to 1000 rows starting at the fourth row.
		final String query = " SELECT s. _uuid AS _uuid, s._thumbnail_image_url AS _thumbnail_image_url  " +
				" from books_server AS s " +
				" JOIN books_local AS l " +
				"   ON l._uuid = s._uuid" +

				" UNION " +

				" SELECT s. _uuid AS _uuid, s._thumbnail_image_url AS _thumbnail_image_url  " +
				" from sample_books_server AS s " +
				" JOIN sample_books_local AS l " +
				"   ON l._uuid = s._uuid" +

				" LIMIT 1000 OFFSET " + page;
		return this.database.rawQuery(query, null);
	}


	public int countBooks() {
		// Counts downloaded books not rated '01' across both tables. Rows with `_buyStore` 4, 5 or
		// 6 and `_buyMember` 1 are excluded. UNION counts a uuid present in both tables once.
		final String query1 = " SELECT COUNT(*) FROM (" +

				// レーティングが '01' 以外の本
				" SELECT s._uuid  " +
				" from books_server AS s " +
				" JOIN books_local AS l " +
				"   ON l._uuid = s._uuid" +
				" WHERE s._rating != '01' " +

				"  AND NOT ( " +
				"(s._buyStore = 4 " +
				"OR s._buyStore = 5 " +
				"OR s._buyStore = 6)" +
				" AND s._buyMember = 1 )" +

				// ダウンロード済み
				" AND l._local_filename IS NOT NULL" +

				" UNION " +

				// サンプル
				" SELECT s._uuid  " +
				" from sample_books_server AS s " +
				" JOIN sample_books_local AS l " +
				"   ON l._uuid = s._uuid" +
				" WHERE s._rating != '01' " +

				"  AND NOT ( " +
				"(s._buyStore = 4 " +
				"OR s._buyStore = 5 " +
				"OR s._buyStore = 6)" +
				" AND s._buyMember = 1 )" +

				// ダウンロード済み
				" AND l._local_filename IS NOT NULL)";

		// Counts all downloaded books across both tables. Rows with `_buyStore` 4, 5 or 6 and
		// `_buyMember` 1 or 2 are excluded.
		final String query2 = " SELECT COUNT(*) FROM"
				+ " ( SELECT l._uuid FROM books_local AS l"
				+ "  JOIN books_server AS s"
				+ "  ON l._uuid = s._uuid"
				+ " WHERE _local_filename IS NOT NULL "
				+ " AND NOT ( "
				+ "(s._buyStore = 4 "
				+ "OR s._buyStore = 5 "
				+ "OR s._buyStore = 6) "
				+ "AND s._buyMember IN (1,2) )"
				+ " UNION "
				+ " SELECT l._uuid FROM sample_books_local AS l"
				+ "  JOIN sample_books_server AS s"
				+ "  ON l._uuid = s._uuid"
				+ " WHERE _local_filename IS NOT NULL "
				+ " AND NOT ( "
				+ "(s._buyStore = 4 "
				+ "OR s._buyStore = 5 "
				+ "OR s._buyStore = 6) "
				+ "AND s._buyMember IN (1,2) ))";

		int count1 = 0;
		// `query1` runs only under safe search, so otherwise the result is simply `count2`.
		if (context != null && AppPreferences.isSafeSearchModeState(context)) {
			final Cursor cursor1 = this.database.rawQuery(query1, null);
			try {
				cursor1.moveToFirst();
				count1 = cursor1.getInt(0);
			}
			finally {
				cursor1.close();
			}
		}

		int count2 = 0;
		final Cursor cursor2 = this.database.rawQuery(query2, null);
		try {
			cursor2.moveToFirst();
			count2 = cursor2.getInt(0);
		}
		finally {
			cursor2.close();
		}
		// Subtracts the hidden, non-'01' books from the total. For example, 10 downloaded books
		// with 3 rated other than '01' gives 7 under safe search and 10 without it.
		return count2 - count1;
	}


	public ArrayList getLibraryItems(String shelfId) {
		// The ids of the shelves whose _book_ids hold the given book key.
		return new ArrayList(addShelfIdsContainingBook("getLibraryItems", shelfId, new ArrayList()));
	}


    /**
     * Adds every book in bookList to shelf bookshelfId inside one transaction; any exception skips
     * setTransactionSuccessful, so endTransaction rolls all writes back.
     */
    public void addBooksToBookshelf(boolean store,
                                    BookshelfDao bookshelfDao,
                                    long bookshelfId,
                                    LinkedHashMap<String, BookInfoSource> bookList,
                                    int minAddOrder) {
        try {
            database.beginTransaction();

            Cursor curBook = null;
            String addBookIds = "";
            try {
                curBook = database.rawQuery(
                        "SELECT _book_ids  FROM bookshelves  WHERE _id = ?",
                        new String[]{Long.toString(bookshelfId)}
                );
                // A missing shelf row throws before any write, so nothing is changed.
                if (curBook.getCount() == 0) {
                    throw new SQLException("not found bookshelves row");
                }
                curBook.moveToFirst();
                addBookIds = curBook.getString(curBook.getColumnIndex("_book_ids"));
            } finally {
                if (curBook != null) {
                    curBook.close();
                }
            }

            // Existing ids are split into uuids for the membership test, and a separator is
            // appended so new ids can follow; a null or empty list starts from an empty string.
            String[] addBookUuids = new String[0];
            String splitChar = AppStrings.BOOK_ID_SEPARATOR;
            if (EpubTextUtils.isNullOrEmpty(addBookIds)) {
                addBookIds = "";
            } else {
                addBookUuids = addBookIds.split(splitChar);
                addBookIds += splitChar;
            }

            StringBuilder bookIdsSb = new StringBuilder(addBookIds);
            // New books get display orders that continue after the existing ones: with 3 ids
            // already on the shelf, the first new book gets 4.
            int bookIndex = addBookUuids.length;

            // Both statements are compiled once, rebound for each book, and closed in the finally
            // block even when an insert fails.
            SQLiteStatement pstAdd = database.compileStatement("insert into bookshelf_books(_id,_uuid,_book_type,_empty_book_flag,_add_book_at,_display_order) values(?,?,?,?,?,?)");
            SQLiteStatement pstUp = database.compileStatement(" UPDATE books_local SET _bookshelf_id = ? ,_display_order = ?  WHERE _uuid = ? ");
            try {
                long time = System.currentTimeMillis();
                int index = 0;

                // Membership is tested only against the ids read at the start, not against ids
                // appended earlier in this loop.
                for(BookInfoSource book : bookList.values()) {
                    String version = book.getVersion();
                    // 本棚にまだ無い本だけ並び順を更新して ID 一覧に追加する
                    if (!Arrays.asList(addBookUuids).contains(version)) {
                        bookIndex++;
                        bookIdsSb.append(version).append(splitChar);
                        pstUp.bindLong(1, bookshelfId);
                        pstUp.bindLong(2, bookIndex);
                        pstUp.bindString(3, version);
                        pstUp.executeUpdateDelete();
                    }
                    // Every book gets a bookshelf_books row, whether or not it was already on the
                    // shelf, with orders counting down from minAddOrder: for minAddOrder 10 and
                    // three books, 9, 8 and 7.
                    index++;
                    pstAdd.bindLong(1, bookshelfId);
                    pstAdd.bindString(2, version);
                    pstAdd.bindString(3, bookshelfDao.classifyBook(book).code);
                    pstAdd.bindString(4, AppStrings.EMPTY_BOOK_FLAG);
                    pstAdd.bindLong(5, time);
                    pstAdd.bindLong(6, minAddOrder - index);
                    pstAdd.executeInsert();
                }
            } finally {
                pstAdd.close();
                pstUp.close();
            }
            // Removes the separator left after the last appended id when that last character is a
            // comma.
            int length = bookIdsSb.length() - 1;
            char lastStr = bookIdsSb.charAt(length);
            if (lastStr == ',') {
                bookIdsSb.deleteCharAt(length);
            }
            // Stores the merged id list and stamps _last_add_book_at with a fresh current time,
            // which can be slightly later than the time written to the rows.
            database.execSQL(" UPDATE bookshelves SET _book_ids = ? ,_last_add_book_at = ?  WHERE _id = ? ", new Object[]{bookIdsSb.toString(), Long.valueOf(System.currentTimeMillis()), Long.valueOf(bookshelfId)});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }


    /**
     * ダウンロード済みの本の冊数から、セーフサーチ有効時に表示できる冊数を引いた数を取得
     *
     * @param loginStatus ログイン状態
     * @return ダウンロード済みの本の冊数とセーフサーチ有効時に表示できる冊数の差
     */
    public int countBooksForLogin(AppPreferences.LoginStatus loginStatus) {
        String sql = "";
        int allLocalCount = 0;
        // With safe search off or no context, nothing is subtracted, so the result is the full
        // downloaded count.
        if (this.context == null || !AppPreferences.isSafeSearchModeState(this.context)) {
            allLocalCount = 0;
        } else {
            // Counts downloaded books whose _rating is not '01', limited by _buyMember for the
            // current login status; UNION merges the main and sample tables so a uuid found in
            // both counts once.
            if (AppPreferences.LoginStatus.BW_LOGIN_ONLY == loginStatus) {
                sql = " SELECT COUNT(*) FROM ( SELECT s._uuid   from ( SELECT * FROM books_server WHERE _buyMember IN (1,3) ) AS s  JOIN books_local AS l    ON l._uuid = s._uuid WHERE s._rating != '01'   AND NOT ( (s._buyStore = 4 OR s._buyStore = 5 OR s._buyStore = 6) AND s._buyMember = 1 ) AND l._local_filename IS NOT NULL UNION  SELECT s._uuid   from ( SELECT * FROM sample_books_server WHERE _buyMember IN (1,3) ) AS s  JOIN sample_books_local AS l    ON l._uuid = s._uuid WHERE s._rating != '01'   AND NOT ( (s._buyStore = 4 OR s._buyStore = 5 OR s._buyStore = 6) AND s._buyMember = 1 ) AND l._local_filename IS NOT NULL)";
            } else if (AppPreferences.LoginStatus.NICO_LOGIN_ONLY == loginStatus) {
                sql = " SELECT COUNT(*) FROM ( SELECT s._uuid   from ( SELECT * FROM books_server WHERE _buyMember IN (2,3) ) AS s  JOIN books_local AS l    ON l._uuid = s._uuid WHERE s._rating != '01'   AND NOT ( (s._buyStore = 4 OR s._buyStore = 5 OR s._buyStore = 6) AND s._buyMember = 2 ) AND l._local_filename IS NOT NULL UNION  SELECT s._uuid   from ( SELECT * FROM sample_books_server WHERE _buyMember IN (2,3) ) AS s  JOIN sample_books_local AS l    ON l._uuid = s._uuid WHERE s._rating != '01'   AND NOT ( (s._buyStore = 4 OR s._buyStore = 5 OR s._buyStore = 6) AND s._buyMember = 2 ) AND l._local_filename IS NOT NULL)";
            } else {
                sql = " SELECT COUNT(*) FROM ( SELECT s._uuid   from books_server AS s  JOIN books_local AS l    ON l._uuid = s._uuid WHERE s._rating != '01'   AND NOT ( (s._buyStore = 4 OR s._buyStore = 5 OR s._buyStore = 6) AND s._buyMember = 1 ) AND l._local_filename IS NOT NULL UNION  SELECT s._uuid   from sample_books_server AS s  JOIN sample_books_local AS l    ON l._uuid = s._uuid WHERE s._rating != '01'   AND NOT ( (s._buyStore = 4 OR s._buyStore = 5 OR s._buyStore = 6) AND s._buyMember = 1 ) AND l._local_filename IS NOT NULL)";
            }
            Cursor allLocalBook = this.database.rawQuery(sql, null);
            try {
                allLocalBook.moveToFirst();
                allLocalCount = allLocalBook.getInt(0);
            } finally {
                allLocalBook.close();
            }
        }

        // Same count without the rating filter, so the difference is the number of downloaded
        // books the filter removes: 12 downloaded with 9 passing returns 3.
        String query = "";
        if (AppPreferences.LoginStatus.BW_LOGIN_ONLY == loginStatus) {
            query = " SELECT COUNT(*) FROM ( SELECT l._uuid FROM books_local AS l  JOIN ( SELECT * FROM books_server WHERE _buyMember IN (1,3) ) AS s  ON l._uuid = s._uuid WHERE _local_filename IS NOT NULL  AND NOT ( (s._buyStore = 4 OR s._buyStore = 5 OR s._buyStore = 6) AND s._buyMember = 1 ) UNION  SELECT l._uuid FROM sample_books_local AS l  JOIN ( SELECT * FROM sample_books_server WHERE _buyMember IN (1,3) ) AS s  ON l._uuid = s._uuid WHERE _local_filename IS NOT NULL  AND NOT ( (s._buyStore = 4 OR s._buyStore = 5 OR s._buyStore = 6) AND s._buyMember = 1 ))";
        } else if (AppPreferences.LoginStatus.NICO_LOGIN_ONLY == loginStatus) {
            query = " SELECT COUNT(*) FROM ( SELECT l._uuid FROM books_local AS l  JOIN ( SELECT * FROM books_server WHERE _buyMember IN (2,3) ) AS s  ON l._uuid = s._uuid WHERE _local_filename IS NOT NULL  AND NOT ( (s._buyStore = 4 OR s._buyStore = 5 OR s._buyStore = 6) AND s._buyMember = 2 ) UNION  SELECT l._uuid FROM sample_books_local AS l  JOIN ( SELECT * FROM sample_books_server WHERE _buyMember IN (2,3) ) AS s  ON l._uuid = s._uuid WHERE _local_filename IS NOT NULL  AND NOT ( (s._buyStore = 4 OR s._buyStore = 5 OR s._buyStore = 6) AND s._buyMember = 2 ))";
        } else {
            query = " SELECT COUNT(*) FROM ( SELECT l._uuid FROM books_local AS l  JOIN books_server AS s  ON l._uuid = s._uuid WHERE _local_filename IS NOT NULL  AND NOT ( (s._buyStore = 4 OR s._buyStore = 5 OR s._buyStore = 6) AND s._buyMember IN (1,2) ) UNION  SELECT l._uuid FROM sample_books_local AS l  JOIN sample_books_server AS s  ON l._uuid = s._uuid WHERE _local_filename IS NOT NULL  AND NOT ( (s._buyStore = 4 OR s._buyStore = 5 OR s._buyStore = 6) AND s._buyMember IN (1,2) ))";
        }
        Cursor cursorLocalBook = this.database.rawQuery(query, null);
        int localBookCount = 0;
        try {
            cursorLocalBook.moveToFirst();
            localBookCount = cursorLocalBook.getInt(0);
        } finally {
            cursorLocalBook.close();
        }

        return localBookCount - allLocalCount;
    }


    //商品ストアの本の取得
    public BookRecord[] getBooksByStore(String store) {
        // The inner join keeps only server books that have a local row; the outer joins add ZOO
        // and reading_stat columns when present and nulls otherwise.
        String sql = " SELECT *  FROM books_server AS S  INNER JOIN books_local AS L    ON L._uuid = S._uuid LEFT OUTER JOIN ZOO AS unit    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading    ON l._uuid = reading._reading_stat_uuid WHERE _buyStore = ?;";
        Cursor cursor = this.database.rawQuery(sql, new String[]{store});
        if (cursor == null) {
            return null;
        }
        BookRecord[] books;
        try {
            // The array is sized from the row count and filled by cursor position, so no rows
            // yields an empty array and each slot matches its row.
            books = new BookRecord[cursor.getCount()];
            while (cursor.moveToNext()) {
                BookRecord record = new BookRecord(cursor.getString(cursor.getColumnIndex("_uuid")));
                bindBook(record, cursor);
                books[cursor.getPosition()] = record;
            }
        } finally {
            cursor.close();
        }
        return books;
    }


    public void loadBookMaps(boolean store,
                             HashMap allBookMap,
                             HashMap sampleMap,
                             BookshelfDao dao) {
        // Null maps are replaced so the delegate never receives null; those replacements are
        // local, so only maps the caller passed in carry results back.
        if (allBookMap == null) {
            allBookMap = new HashMap<>();
        }
        if (sampleMap == null) {
            sampleMap = new HashMap<>();
        }
        this.bookshelfStore.updateAllShelves(store, allBookMap, sampleMap, dao);
    }


    public String[] getLocalBookUuids() {
        // UNION removes duplicates, so a uuid downloaded as both a main and a sample book appears
        // once.
        Cursor cursor = this.database.rawQuery(" SELECT _uuid FROM ( SELECT _uuid FROM books_local WHERE _local_filename IS NOT NULL UNION  SELECT _uuid FROM sample_books_local WHERE _local_filename IS NOT NULL )", null);
        try {
            String[] uuids = new String[cursor.getCount()];
            while (cursor.moveToNext()) {
                uuids[cursor.getPosition()] = cursor.getString(cursor.getColumnIndex("_uuid"));
            }
            return uuids;
        } finally {
            cursor.close();
        }
    }


    public String getUuidByProductId(String productId) {
        Cursor cursor = this.database.rawQuery(" SELECT _uuid FROM product_id WHERE _product_id = ?", new String[]{productId});
        // No match returns null; with several matches, the uuid from the first row is returned.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        try {
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }


    public void saveBookList(boolean store, ArrayList list) {
        this.bookshelfStore.assignDisplayOrders(store, list);
        // Renumbering runs after the save so it sees the saved list.
        renumberDisplayOrder();
    }


    public java.util.List<jp.galnorex.kreader.android.epub.viewer.epub.finishreading.ProductInfo> getSeriesBooks2(String seriesTitle) {
        // A missing or zero series id, or a missing series number, returns null, unlike a series
        // with no rows, which returns an empty list.
        final Integer seriesId = getSeriesId(seriesTitle);
        if (seriesId == null) {
            return null;
        }
        if (0 == seriesId) {
            return null;
        }
        final Double seriesNumber = getSeriesNumber(seriesTitle);
        if (seriesNumber == null) {
            return null;
        }
        // Lists every book in the series ordered by _series_no; each ProductInfo is built from the
        // cursor's current row.
        String sql = " SELECT _uuid,_title,_authors,_thumbnail_image_url FROM books_server WHERE _series_id = ?  ORDER BY _series_no";
        final Cursor cursor = database.rawQuery(sql, new String[]{Integer.toString(seriesId)});
        try {
            final List<jp.galnorex.kreader.android.epub.viewer.epub.finishreading.ProductInfo> seriesTitles  = new ArrayList<>();
            while (cursor.moveToNext()) {
                seriesTitles.add(new jp.galnorex.kreader.android.epub.viewer.epub.finishreading.ProductInfo(cursor));
            }
            return seriesTitles;
        }
        finally {
            cursor.close();
        }
    }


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
                String[] shelfIds = (String[]) addShelfIdsContainingBook("trimShelf", cached.getVersion(), new ArrayList()).toArray(new String[0]);
                String currentShelfId = String.valueOf(cached.getTimestamp());
                for (String otherShelfId : shelfIds) {
                    if (!otherShelfId.equals(currentShelfId)) {
                        bindShelf(context, cached.getVersion(), currentShelfId, Long.valueOf(otherShelfId));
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
        int index = Arrays.asList(getBookUuids(shelf)).indexOf(uuid);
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


    /**
     * Moves a book to the given shelf. A book that is already stored on a shelf
     * is not moved back to the default shelf.
     */
    public boolean addBook(String productId, long destinationShelfId, int displayOrder) {
        String bookUuid = getUuidByProductId(productId);
        // BookshelfStore2.MINUS_ONE is the default shelf id; only moves to it are guarded.
        long validShelfId = BookshelfStore2.MINUS_ONE;
        if (validShelfId == destinationShelfId) {
            BookInfoSource tmp = getBook(bookUuid);

            // A positive timestamp marks a book already on a shelf, since addBook stores the shelf
            // id in the timestamp below.
            if (tmp != null && tmp.getTimestamp() > 0) {
                boolean logging = KReaderLog.enabled;

                // The result is false either way; logging only adds a debug line before returning.
                if (!logging) {
                    return false;

                }

                KReaderLog.debug("★★★本棚に格納しているため、未整理に移動しない。"
                                         + "uuid:" + tmp.getVersion()
                                         + AppStrings.SEPARATOR + tmp.getTitle());

                return false;
            }
        }

        // A fresh record carrying only the uuid and target shelf id is enough for moveBookToShelf.
        BookInfoSource record = new BookRecord(bookUuid);
        record.setTimestamp(destinationShelfId);
        bookshelfStore.moveBookToShelf(record, destinationShelfId, displayOrder);
        return true;
    }


    /**
     * Insert a list of PurchasedBook entries into the database. When skipSample
     * is true, books that are already registered are left where they are.
     */
    @Override
    public void insertAll(List books, boolean skipSample) {
        BookInfoDao bookInfoDao = new BookInfoDao(this.database);

        // Unlimited-reading processing is skipped without an active subscription
        // and on this build variant.
        boolean isFree = (helper == null);
        // With a helper present, isFree becomes true when hasNothingPending() is false.
        if (!isFree) {
            CourseStatusManager sm = new CourseStatusManager();
            boolean isExpired = !sm.hasNothingPending();
            isFree = isExpired;
        }

        boolean hasReadingPractice = isFree;
        boolean twBuild = BuildVariant.isTwBuild();
        // This build variant always takes the skip path, so findServerBook is never called and
        // existingBook stays null.
        if (twBuild) {
            hasReadingPractice = true;
        }

        // Counts down once per newly added book: the first gets -1, the second -2, and three new
        // books end at -3.
        int displayOrderOffset = 0;
        boolean loggingOn = KReaderLog.enabled;
        if (loggingOn) {
            if (hasReadingPractice) {
                KReaderLog.debug("★★★読み放題未加入のため、読み放題関連の処理を飛ばす．．．");
            }
        }

        // Single transaction for the whole book list.
        try {
            // Every write in the loop shares this transaction; if anything throws before
            // setTransactionSuccessful, endTransaction in finally rolls all of it back.
            database.beginTransaction();

            for (Iterator it = books.iterator(); it.hasNext(); ) {
                PurchasedBook purchasedBook = (PurchasedBook) it.next();
                String deliveryStatus = purchasedBook.getDeliveryStatus();
                // Comparing from the constant means a null status counts as not ready, and the
                // book is removed instead of throwing.
                boolean isReady = AppStrings.DELIVERY_STATUS_OK.equals(deliveryStatus);
                if (!isReady) {
                    removeUnknownBooks(new String[]{purchasedBook.getProduct().getUuid()}, context);
                    continue;
                }

                BookInfoSource existingBook = hasReadingPractice
                                              ? null : findServerBook(purchasedBook.getProduct().getUuid());
                if (existingBook != null) {
                    boolean isCompleted = existingBook.isCompleted();
                    if (isCompleted) {
                        // Flag and rating are set before saveServerBook so the rewritten row
                        // carries them; the info row is then deleted by uuid.
                        existingBook.setFlag(1);
                        existingBook.setRating(1);

                        saveServerBook(existingBook, purchasedBook);
                        bookInfoDao.deleteByUuid(existingBook.getVersion());
                    }
                }

                boolean serverBookExists = isLocalBook(purchasedBook.getProduct().getUuid());
                if (serverBookExists) {
                    boolean registered = isBookRegistered(purchasedBook.getProduct().getUuid());
                    if (registered) {
                        // With skipSample true a registered book keeps its shelf; otherwise it is
                        // put back on the default shelf.
                        if (skipSample) {
                            continue;
                        }

                        bookshelfStore.placeUuidInShelf(purchasedBook.getProduct().getUuid(), BookshelfStore2.MINUS_ONE);
                    }
                } else {
                    // Decremented before use so the first new book gets -1 and existing orders are
                    // shifted once after the loop.
                    displayOrderOffset--;
                    addLocalBook(purchasedBook, displayOrderOffset);

                    String bookUuid = purchasedBook.getProduct().getUuid();
                    boolean showLog = KReaderLog.enabled;
                    if (showLog) {
                        KReaderLog.debug("xxx Formal book insert uuid:" + bookUuid);
                    }

                    boolean isSample = isSampleBookLocal(bookUuid);
                    if (isSample) {
                        if (showLog) {
                            KReaderLog.debug("xxx Sample book delete uuid:" + bookUuid);
                        }

                        BookInfoSource sample = getBook(bookUuid);
                        long timestamp = sample.getTimestamp();
                        // The sample's display order is only updated when it sits on a shelf
                        // (positive timestamp).
                        if (timestamp > 0) {
                            bookshelfStore.updateBookDisplayOrder(sample, sample.getTimestamp(), sample.getRevision());
                        }

                        // The sample is refreshed from the server and its bookmark and marks are
                        // cleared before its sample rows and product_id row are deleted.
                        getBook(bookUuid).updateFromServer(context, this);
                        resetSampleBookmark(bookUuid);
                        deleteMark(bookUuid);
                        deleteSampleBook(bookUuid);
                        deleteSampleServerBook(bookUuid);

                        // Compiled per sample book and bound to its uuid, so only that book's
                        // product_id row goes.
                        SQLiteStatement delete = database.compileStatement("DELETE FROM product_id WHERE _uuid =?");
                        delete.bindString(1, bookUuid);
                        delete.execute();
                    }
                }

                boolean existsServerBook = isServerBook(purchasedBook.getProduct().getUuid());
                if (existsServerBook) {
                    BookInfoSource nativeBook = findBook(purchasedBook.getProduct().getUuid());
                    if (nativeBook != null) {
                        // getPageTotal holds the buy store and getVolume the buy member, matching
                        // the columns saveServerBook writes; the member is compared only when the
                        // store matches.
                        boolean sameBuyStore = nativeBook.getPageTotal().equals(purchasedBook.getBuyStore());
                        boolean sameBuyMember = sameBuyStore && nativeBook.getVolume().equals(purchasedBook.getBuyMember());
                        if (!sameBuyStore || !sameBuyMember) {
                            saveBuyInfo(purchasedBook);
                            // Read again after saving so the debug lines can show old and new
                            // values.
                            BookInfoSource afterBook = findBook(purchasedBook.getProduct().getUuid());
                            KReaderLog.debug("★★★★★ update book BuyMember: " + nativeBook.getVolume() + " to " + afterBook.getVolume());
                            KReaderLog.debug("★★★★★ update book BuyStore: " + nativeBook.getPageTotal() + " to " + afterBook.getPageTotal());
                            KReaderLog.debug("★★★★★ update book buy_time: " + FormatUtils.formatShortDate(nativeBook.getCreatedDate(), context) + " to " + FormatUtils.formatShortDate(afterBook.getCreatedDate(), context));
                        }
                    }
                } else {
                    insertServerBook(purchasedBook);
                }

                // Product info is saved only once per uuid; later runs skip it.
                boolean hasProductInfo = hasProductUuid(purchasedBook.getProduct().getUuid());
                if (!hasProductInfo) {
                    saveProductInfo(purchasedBook);
                }
            }

            // One bulk shift by the number of added books, e.g. 3 when the offset ended at -3.
            if (displayOrderOffset < 0) {
                bookshelfStore.decrementDisplayOrders(-displayOrderOffset, BookshelfStore2.MINUS_ONE);
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }


    /**
     * Counts the server books and sample books whose rating is not '01'.
     * Returns 0 without a context or when the preference is off.
     */
    public int countBooks2() {
        int total = 0;

        // Read into a local once, so the null check and the preference call use the same context.
        Context snap = this.context;
        if (snap == null) {
            return 0;
        }

        // Counting happens only while safe search mode is on; otherwise the result is 0.
        boolean safeMode = AppPreferences.isSafeSearchModeState(snap);
        if (!safeMode) {
            return 0;
        }

        // UNION drops duplicate uuids, so a book in both server and sample tables counts once;
        // rows rated '01' are excluded.
        String sql = " SELECT COUNT(*) FROM ( "
                + "SELECT s._uuid  "
                + " from books_server AS s  JOIN books_local AS l  "
                + "  ON l._uuid = s._uuid "
                + "WHERE _rating != '01'  UNION  "
                + "SELECT s._uuid  "
                + " from sample_books_server AS s  JOIN sample_books_local AS l  "
                + "  ON l._uuid = s._uuid "
                + "WHERE _rating != '01' )";
        Cursor c = database.rawQuery(sql, null);

        try {
            // COUNT(*) always yields one row, so an empty match still reads 0 here.
            c.moveToFirst();

            total = c.getInt(0);
        } finally {
            // Closed in finally so the cursor is released even if reading fails.
            c.close();
        }

        return total;
    }


    /** Persist the buy member and buy store of a book to books_server. */
    void saveServerBook(BookInfoSource bookInfo) {
        ContentValues cv = new ContentValues();
        cv.put("_uuid", bookInfo.getVersion());
        cv.put("_buyMember", bookInfo.getVolume());
        cv.put("_buyStore", bookInfo.getPageTotal());
        // Rows are matched on _uuid, the same value written into the row, so the uuid itself does
        // not change.
        updateValues("books_server", cv, "_uuid=?", new String[]{bookInfo.getVersion()});
    }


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
		if ( BookshelfStore2.MINUS_ONE.equals( shelfId ) || BookshelfStore2.MINUS_TWO.equals( shelfId ) ) {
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
				if ( BookshelfStore2.MINUS_ONE.equals( shelfId ) ) {
					continue;
				}
				if ( BookshelfStore2.MINUS_TWO.equals( shelfId ) ) {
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

		// Extra books come from the external link store over the same database, and a null result
		// adds nothing.
		BookInfoSource[] arrayOfTempBook = (new ExternalLinkStore( database ) ).getBooksByShelf( shelfId );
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
				if ( BookshelfStore2.MINUS_ONE.equals( shelfId ) ) {
					continue;
				} 
				if ( BookshelfStore2.MINUS_TWO.equals( shelfId ) ) {
					continue;
				}
				int i = EpubTextUtils.indexOfBookId( bookIds, book.getUuid(), shelfId );
				map.put(i, book);
			}
		}
		// list holds every book in arrival order: query rows first, then the sync manager's books.
		BookInfoSource[] arrayOfBook = list.toArray( new BookInfoSource[0] );
		if ( BookshelfStore2.MINUS_ONE.equals( shelfId ) ) {
			return arrayOfBook;
		}
		if ( BookshelfStore2.MINUS_TWO.equals( shelfId ) ) {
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
		final ProductInfo p = purchasedBook.getProduct();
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


  /**
   * Counts the rows the shelf query returns, read as cursor.getCount(), not a SQL COUNT. For
   * MINUS_ONE and MINUS_TWO, books match on their own _bookshelf_id column. Every other id goes
   * through bookshelves, where a book belongs when its uuid appears as a substring of _book_ids.
   * In each case the same id is bound to both halves of the UNION, and UNION drops rows that are
   * exact duplicates.
   */
  public int countShelfBooks(Long bookshelfId) {

    /**
     * 書棚に含まれる本の数を数える
     *
     * note: サンプルもとってくる
     */

    String sql;
    // In safe search, purchased books pass when _rating is '01' or NULL, but sample books pass
    // only on '01'. A sample row with a NULL rating is therefore left out, while a purchased one
    // is kept.
    if (context != null && AppPreferences.isSafeSearchModeState(context)) {
      sql = " SELECT * FROM ("
        + "  SELECT 'false' AS _is_sample, *, s._title FROM books_server AS s "
        + " JOIN ("
        + "  SELECT y._id AS _bookshelf_id, y._book_ids, x.*"
        + "  FROM books_local AS x LEFT OUTER JOIN bookshelves AS y"
        + "   ON y._book_ids LIKE '%' || x._uuid || '%'"
        + "  ) AS l"
        + "   ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit"
        + "    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading"
        + "    ON l._uuid = reading._reading_stat_uuid"
        + " WHERE _bookshelf_id = ? AND (_rating == '01'"
        + "  OR _rating IS NULL)"
        + "  UNION"
        + "  SELECT 'true' AS _is_sample, *, s._title FROM sample_books_server AS s "
        + " JOIN ("
        + "  SELECT y._id AS _bookshelf_id, y._book_ids, x.*"
        + "  FROM sample_books_local AS x LEFT OUTER JOIN bookshelves AS y"
        + "   ON y._book_ids LIKE '%' || x._uuid || '%'"
        + "  ) AS l"
        + "   ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit"
        + "    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading"
        + "    ON l._uuid = reading._reading_stat_uuid"
        + " WHERE _bookshelf_id = ? AND _rating == '01'"
        + "  ) "
        + " ORDER BY "
        + "   _display_order ASC";
    } else {
      // Default query for ordinary shelf ids; the MINUS_ONE and MINUS_TWO branches below replace
      // it before it runs.
      sql = " SELECT * FROM ("
        + "  SELECT 'false' AS _is_sample, *, s._title FROM books_server AS s "
        + " JOIN ("
        + "  SELECT y._id AS _bookshelf_id, y._book_ids, x.*"
        + "  FROM books_local AS x LEFT OUTER JOIN bookshelves AS y"
        + "   ON y._book_ids LIKE '%' || x._uuid || '%'"
        + "  ) AS l"
        + "   ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit"
        + "    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading"
        + "    ON l._uuid = reading._reading_stat_uuid"
        + " WHERE _bookshelf_id = ?"
        + " UNION"
        + "  SELECT 'true' AS _is_sample, *, s._title FROM sample_books_server AS s "
        + " JOIN ("
        + "  SELECT y._id AS _bookshelf_id, y._book_ids, x.*"
        + "  FROM sample_books_local AS x LEFT OUTER JOIN bookshelves AS y"
        + "   ON y._book_ids LIKE '%' || x._uuid || '%'"
        + "  ) AS l"
        + "   ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit"
        + "    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading"
        + "    ON l._uuid = reading._reading_stat_uuid"
        + " WHERE _bookshelf_id = ?"
        + " ) "
        + " ORDER BY "
        + "   _display_order ASC";
    }

    // For these ids the books are matched by their own _bookshelf_id, without joining bookshelves
    if (BookshelfStore2.MINUS_ONE.equals(bookshelfId)) {
      // A null context counts as safe search being off, the same rule as the default query above.
      if (context == null || !AppPreferences.isSafeSearchModeState(context)) {
        sql = " SELECT * FROM ("
          + "  SELECT 'false' AS _is_sample, *, s._title FROM books_server AS s "
          + " JOIN books_local AS l"
          + "   ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit"
          + "    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading"
          + "    ON l._uuid = reading._reading_stat_uuid"
          + " WHERE _bookshelf_id = ?"
          + " UNION"
          + "  SELECT 'true' AS _is_sample, *, s._title FROM sample_books_server AS s "
          + " JOIN sample_books_local AS l"
          + "   ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit"
          + "    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading"
          + "    ON l._uuid = reading._reading_stat_uuid"
          + " WHERE _bookshelf_id = ?"
          + " ) "
          + " ORDER BY "
          + "   _display_order ASC";

        // The same id fills both ? placeholders, one for the purchased half of the UNION and one
        // for the sample half.
        Cursor cursor = database.rawQuery(sql, new String[] {
          bookshelfId.toString(),
          bookshelfId.toString()
        });
        // The full joined rows are fetched only to be counted, and the cursor is closed right
        // after.
        int count = cursor.getCount();
        cursor.close();

        return count;
      } else {  // セーフサーチモードである場合、処理を変える
        // Same query as the branch above, with the safe-search rating filter: '01' or NULL for
        // purchased books, '01' only for samples.
        sql = " SELECT * FROM ("
          + "  SELECT 'false' AS _is_sample, *, s._title FROM books_server AS s "
          + " JOIN books_local AS l"
          + "   ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit"
          + "    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading"
          + "    ON l._uuid = reading._reading_stat_uuid"
          + " WHERE _bookshelf_id = ? AND (_rating == '01'"
          + "  OR _rating IS NULL)"
          + "  UNION"
          + "  SELECT 'true' AS _is_sample, *, s._title FROM sample_books_server AS s "
          + " JOIN sample_books_local AS l"
          + "   ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit"
          + "    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading"
          + "    ON l._uuid = reading._reading_stat_uuid"
          + " WHERE _bookshelf_id = ? AND _rating == '01'"
          + "  ) "
          + " ORDER BY "
          + "   _display_order ASC";

        Cursor cursor = database.rawQuery(sql, new String[] {
          bookshelfId.toString(),
          bookshelfId.toString()
        });
        int count = cursor.getCount();
        cursor.close();

        return count;
      }
    } else if (BookshelfStore2.MINUS_TWO.equals(bookshelfId)) {
      // The SQL here matches the MINUS_ONE branch; only the bound id differs.
      if (context == null || !AppPreferences.isSafeSearchModeState(context)) {
        sql = " SELECT * FROM ("
                + "  SELECT 'false' AS _is_sample, *, s._title FROM books_server AS s "
                + " JOIN books_local AS l"
                + "   ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit"
                + "    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading"
                + "    ON l._uuid = reading._reading_stat_uuid"
                + " WHERE _bookshelf_id = ?"
                + " UNION"
                + "  SELECT 'true' AS _is_sample, *, s._title FROM sample_books_server AS s "
                + " JOIN sample_books_local AS l"
                + "   ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit"
                + "    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading"
                + "    ON l._uuid = reading._reading_stat_uuid"
                + " WHERE _bookshelf_id = ?"
                + " ) "
                + " ORDER BY "
                + "   _display_order ASC";
        Cursor cursor = database.rawQuery(sql, new String[] {
                bookshelfId.toString(),
                bookshelfId.toString()
        });
        int count = cursor.getCount();
        cursor.close();
        return count;
      } else {  // セーフサーチモードである場合、処理を変える
        sql = " SELECT * FROM ("
                + "  SELECT 'false' AS _is_sample, *, s._title FROM books_server AS s "
                + " JOIN books_local AS l"
                + "   ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit"
                + "    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading"
                + "    ON l._uuid = reading._reading_stat_uuid"
                + " WHERE _bookshelf_id = ? AND (_rating == '01'"
                + "  OR _rating IS NULL)"
                + "  UNION"
                + "  SELECT 'true' AS _is_sample, *, s._title FROM sample_books_server AS s "
                + " JOIN sample_books_local AS l"
                + "   ON l._uuid = s._uuid LEFT OUTER JOIN ZOO AS unit"
                + "    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading"
                + "    ON l._uuid = reading._reading_stat_uuid"
                + " WHERE _bookshelf_id = ? AND _rating == '01'"
                + "  ) "
                + " ORDER BY "
                + "   _display_order ASC";
        Cursor cursor = database.rawQuery(sql, new String[] {
                bookshelfId.toString(),
                bookshelfId.toString()
        });
        int count = cursor.getCount();
        cursor.close();

        return count;
      }
    } else {
      // Runs the bookshelves-join query chosen at the top, with or without the rating filter.
      Cursor cursor = database.rawQuery(sql, new String[] {
              bookshelfId.toString(),
              bookshelfId.toString()
      });
      int count = cursor.getCount();
      cursor.close();

      return count;
    }
  }


  /**
   * Returns the stored update time for uuid, or 0 when reading_stat has no row for it, so callers
   * cannot tell a missing row from a stored 0.
   */
  public long getReadingUpdatedAt(String uuid) {
    Cursor cursor = database.rawQuery(" SELECT _reading_stat_updated_at FROM reading_stat WHERE _reading_stat_uuid = ?",
            new String[] { uuid });
    try {
      int count = cursor.getCount();

      // Without this check, moveToFirst would fail on an empty cursor and getLong would have no
      // row to read.
      if (count == 0) {
        return 0;
      } else {
        cursor.moveToFirst();
        long readingUpdatedAt = cursor.getLong(0);
        return readingUpdatedAt;
      }

    } finally {
      cursor.close();
    }
  }


  /** _buyMember == 2 の本を 1 にする */
  public void resetBuyMemberFlags() {
    // Rows with any other _buyMember value are left unchanged.
    database.execSQL("UPDATE books_server SET _buyMember = 1 WHERE _buyMember = 2");
  }


  @Override
  public void removeAll(String[] uuids, Context context) {
    // Books that still resolve through findBook are gathered here and handed to deleteBooks
    // together after the loop; only books that no longer resolve are cleaned up row by row below.
    List<BookInfoSource> booksToRemove = new ArrayList<BookInfoSource>();

    BookInfoSource book;
    List<String> shelves;
    for (int i = 0, length = uuids.length; i < length; ++i) {

      // A non-null result means the book is known to the cache or the database, so the full delete
      // path handles it.
      book = findBook(uuids[i]);
      if (book != null) {
        // 今リストから削除しようとしている本が存在して入ればそのまま削除する
        booksToRemove.add(book);
        continue;
      }

      // The book no longer resolves: clear what is left of it locally and on the shelves
      String[] uuidArgs = new String[] { uuids[i] };
      // Removes whatever local state is left for an unresolvable uuid: its books_local row, its
      // reading statistics and its failed-send history.
      database.delete("books_local", "_uuid = ?", uuidArgs);
      database.delete("reading_stat", "_reading_stat_uuid = ?", uuidArgs);
      deleteSendFailedHistory(uuids[i]);

      // findShelvesContainingBook receives this list and returns the one used below; each shelf id
      // in it has its bookshelf_books row for this uuid deleted.
      shelves = new ArrayList<String> ();
      shelves = addShelfIdsContainingBook("★★★本棚から書籍を削除する前 ★★★", uuids[i], shelves);

      for (String shelfItem : shelves) {
        database.delete("bookshelf_books",  "_uuid = ? AND _id = ? ", new String[] {
          uuids[i],
          shelfItem
        });
      }

      // _book_ids から「uuid+区切り」「区切り+uuid」「uuid」の順に取り除く
      String uuidWithSeparator = uuids[i];
      // Order matters. Take the separator as "|" and _book_ids "A|B|C". Removing "B|" first gives
      // "A|C". If B is last, as in "A|B", the second pass removes "|B" and leaves "A". A lone "B"
      // falls through to the third pass and becomes an empty string. Removing the bare uuid first
      // would leave doubled or dangling separators.
      uuidWithSeparator = uuidWithSeparator + AppStrings.BOOK_ID_SEPARATOR;

      database.execSQL(" UPDATE bookshelves SET _book_ids = "
              + " REPLACE( _book_ids , ? , '' )"
              + "  WHERE _book_ids LIKE '%' || ? || '%' ", new String[] {
              uuidWithSeparator,
              uuids[i]
      });
      // Strips separator-plus-uuid, which covers a uuid at the end of the list.
      database.execSQL(" UPDATE bookshelves SET _book_ids = "
              + " REPLACE( _book_ids , ? , '' )"
              + "  WHERE _book_ids LIKE '%' || ? || '%' ", new String[] {
              AppStrings.BOOK_ID_SEPARATOR + uuids[i],
              uuids[i]
      });
      // Strips a bare uuid, which is all that is left when it was the shelf's only entry.
      database.execSQL(" UPDATE bookshelves SET _book_ids = "
              + " REPLACE( _book_ids , ? , '' )"
              + "  WHERE _book_ids LIKE '%' || ? || '%' ", new String[] {
              uuids[i],
              uuids[i]
      });

      // Runs again after the updates; its return value is not used.
      addShelfIdsContainingBook("★★★本棚から書籍を削除した後 ★★★", uuids[i], shelves);
    }

    // Handles the resolvable books in one call, after the unresolvable ones have been cleaned up.
    deleteBooks(booksToRemove.toArray(new BookInfoSource[0]), context);
  }


  /**
   * Counts distinct uuids that have both a server row and a local row for the shelf, then
   * subtracts countAdultBooksForShelf. COUNT(*) always yields one row, so moveToFirst always
   * succeeds. Only MINUS_ONE matches on _bookshelf_id; every other id, MINUS_TWO included, joins
   * bookshelves on a substring match and y._id.
   */
  public int countShelfBooksNotLocal(Long bookshelfId) {

    String sql;
    if (BookshelfStore2.MINUS_ONE.equals(bookshelfId)) {
      sql = " SELECT COUNT(*) FROM ("
        + " SELECT s._uuid FROM books_server AS s "
        + " JOIN books_local AS l"
        + " ON l._uuid = s._uuid WHERE _bookshelf_id = ?"
        + " UNION "
        + " SELECT s._uuid FROM sample_books_server AS s "
        + " JOIN sample_books_local AS l"
        + " ON l._uuid = s._uuid WHERE _bookshelf_id = ?"
        + ")";
    } else {
      // 各棚
      sql = " SELECT COUNT(*) FROM ("
        + " SELECT s._uuid FROM books_server AS s "
        + " JOIN ("
        + " SELECT x.* FROM books_local AS x "
        + " JOIN bookshelves AS y  "
        + "  ON y._book_ids LIKE '%' || x._uuid || '%'   "
        + " AND y._id = ? ) AS l ON l._uuid = s._uuid"
        + " UNION "
        + " SELECT s._uuid FROM sample_books_server AS s "
        + " JOIN ("
        + " SELECT x.* FROM sample_books_local AS x "
        + " JOIN bookshelves AS y  "
        + "  ON y._book_ids LIKE '%' || x._uuid || '%'   "
        + " AND y._id = ? ) AS l ON l._uuid = s._uuid)";
    }

    Cursor cursor = database.rawQuery(sql, new String[] {
      bookshelfId.toString(),
      bookshelfId.toString()
    });

    try {
      cursor.moveToFirst();

      // For example, 12 matching uuids with 3 counted by countAdultBooksForShelf returns 9.
      return (cursor.getInt(0) - countAdultBooksForShelf(bookshelfId));
    } finally {
      cursor.close();
    }
  }


  /**
   * Returns one entry per distinct uuid in the series across purchased and sample books, as a raw
   * List. When findBook cannot resolve a uuid, a null is added in its place.
   */
  List listBooksInSeries(int seriesId) {
    String sql;

    // Uses the same rating rule as countShelfBooks: purchased books pass on '01' or NULL, samples
    // on '01' only.
    if (!AppPreferences.isSafeSearchModeState(context)) {
      sql = " SELECT _uuid FROM ("
        + " SELECT _uuid FROM books_server WHERE _series_id = ? "
        + " UNION "
        + " SELECT _uuid FROM sample_books_server WHERE _series_id = ?"
        + ")";
    } else {
      // セーフサーチモードである場合、処理を変える
      sql = " SELECT _uuid FROM ("
        + " SELECT _uuid FROM books_server WHERE _series_id = ? "
        + " AND (_rating == '01'"
        + "  OR _rating IS NULL)"
        + "  UNION "
        + " SELECT _uuid FROM sample_books_server WHERE _series_id = ? "
        + "AND _rating == '01' "
        + ")";
    }

    Cursor cursor = database.rawQuery(sql, new String[] {
      String.valueOf(seriesId),
      String.valueOf(seriesId)
    });

    try {
      List books = new ArrayList();
      // Results come from the UNION without an ORDER BY, so the order of the list is whatever
      // SQLite returns.
      while (cursor.moveToNext()) {
        final BookInfoSource book = findBook(cursor.getString(
          cursor.getColumnIndex("_uuid")));
        books.add(book);
      }
      return books;
    } finally {
      cursor.close();
    }
  }


  /**
   * Writes only to books_local; a uuid found only in sample_books_local is not updated.
   */
  public void updateDisplayOrder(String uuid, int displayOrder) {
    database.execSQL(" UPDATE books_local SET _display_order = ? WHERE _uuid = ?",
      new Object[] { displayOrder, uuid });
  }


  @Override
  public BookInfoSource findBook(String bookId) {
    // A hit in the cache is returned without touching the database.
    BookInfoSource bookInfo = bookCache.findBook(bookId);
    if (bookInfo != null) {
      return bookInfo;
    } else {
      try {
        BookInfoSource ret = getBook(bookId);
        return ret;
      } catch (IllegalArgumentException e) {
        return null;
      }
    }
  }


  /**
   * Counts distinct uuids across purchased and sample books filtered by login status, then
   * subtracts countBooks(false). For example, under BW_LOGIN_ONLY a row with _buyMember 3 and
   * _buyStore 5 is counted, because the excluded combination needs _buyMember 1. A row with
   * _buyMember 1 and _buyStore 4 is left out.
   */
  public int countBooksForLoginType(AppPreferences.LoginStatus loginStatus) {

    final String sql;
    if (AppPreferences.LoginStatus.BW_LOGIN_ONLY == loginStatus) {
      sql = " SELECT COUNT(*) FROM ("
              + " SELECT s._uuid "
              + "  from ( SELECT * FROM books_server WHERE _buyMember IN (1,3) ) AS s "
              + " JOIN books_local AS l "
              + "   ON l._uuid = s._uuid"
              + " WHERE NOT ( "
              + "(s._buyStore = 4 OR s._buyStore = 5 OR s._buyStore = 6)"
              + " AND s._buyMember = 1 ) "
              // sample
              + "UNION "
              + " SELECT s._uuid "
              + "  from ( SELECT * FROM sample_books_server WHERE _buyMember IN (1,3) ) AS s "
              + " JOIN sample_books_local AS l "
              + "   ON l._uuid = s._uuid"
              + " WHERE NOT ( "
              + "(s._buyStore = 4 OR s._buyStore = 5 OR s._buyStore = 6)"
              + " AND s._buyMember = 1 )"
              + ")";
    } else if (AppPreferences.LoginStatus.NICO_LOGIN_ONLY == loginStatus) {
      // Mirrors the branch above, with _buyMember 2 in place of 1.
      sql = " SELECT COUNT(*) FROM ("
              + " SELECT s._uuid "
              + "  from ( SELECT * FROM books_server WHERE _buyMember IN (2,3) ) AS s "
              + " JOIN books_local AS l "
              + "   ON l._uuid = s._uuid"
              + " WHERE NOT ( "
              + "(s._buyStore = 4 OR s._buyStore = 5 OR s._buyStore = 6)"
              + " AND s._buyMember = 2 ) "
              // sample
              + "UNION "
              + " SELECT s._uuid "
              + "  from ( SELECT * FROM sample_books_server WHERE _buyMember IN (2,3) ) AS s "
              + " JOIN sample_books_local AS l "
              + "   ON l._uuid = s._uuid"
              + " WHERE NOT ( "
              + "(s._buyStore = 4 OR s._buyStore = 5 OR s._buyStore = 6)"
              + " AND s._buyMember = 2 )"
              + ")";
    } else {
      // Any other login status keeps every row except those with _buyStore 4, 5 or 6 combined with
      // _buyMember 1 or 2.
      sql = " SELECT COUNT(*) FROM ("
          + " SELECT s._uuid "
          + "  from books_server AS s "
          + " JOIN books_local AS l "
          + "   ON l._uuid = s._uuid"
          + " WHERE NOT ( "
          + "(s._buyStore = 4 OR s._buyStore = 5 OR s._buyStore = 6)"
          + " AND s._buyMember IN (1,2) ) "
          // sample
          + "UNION "
          + " SELECT s._uuid "
          + "  from sample_books_server AS s "
          + " JOIN sample_books_local AS l "
          + "   ON l._uuid = s._uuid"
          + " WHERE NOT ( "
          + "(s._buyStore = 4 OR s._buyStore = 5 OR s._buyStore = 6)"
          + " AND s._buyMember IN (1,2) )"
          + ")";
    }
    // The SQL has no placeholders, so null is passed for the selection arguments.
    Cursor cursor = database.rawQuery(sql, null);

    try {
      cursor.moveToFirst();
      int value = cursor.getInt(0);
      return value - this.countBooks(false);
    } finally {
      cursor.close();
    }
  }


  // update books_local or sample_books_local, and reading_stat
  public boolean updateReadingStat(String uuid, int readingProgress,
      boolean finishedReading, long updatedAt) {
    try {
      database.beginTransaction();
      final String tableName;
      // Picks the local table by asking isSampleBookLocal whether the uuid has a sample row;
      // otherwise books_local is used.
      if (isSampleBookLocal(uuid)) {
        tableName = "sample_books_local";
      } else {
        tableName = "books_local";
      }

      SQLiteStatement updateStatement = database.compileStatement(
        "UPDATE " + tableName + " SET " +
          "_bookmark_updated_at" + " = (?) WHERE " +
          "_uuid" + " = (?);");
      // Every value is bound as a string, including the numeric timestamp and progress.
      updateStatement.bindString(1, String.valueOf(updatedAt));
      updateStatement.bindString(2, uuid);
      updateStatement.execute();

      // INSERT OR REPLACE creates the reading_stat row if it is missing; otherwise it swaps out
      // the conflicting row in full.
      SQLiteStatement replaceStatement = database.compileStatement("INSERT OR REPLACE INTO reading_stat"
        + " (_reading_stat_uuid, _readingProgress, _finishedReading, _reading_stat_updated_at)"
        + " VALUES ((?), (?), (?), (?));");
      replaceStatement.bindString(1, uuid);
      replaceStatement.bindString(2, String.valueOf(readingProgress));
      String finishedReadingValue;
      if (finishedReading) {
        finishedReadingValue = AppStrings.FINISHED_READING_TRUE;
      } else {
        finishedReadingValue = AppStrings.FINISHED_READING_FALSE;
      }
      replaceStatement.bindString(3, finishedReadingValue);
      replaceStatement.bindString(4, String.valueOf(updatedAt));
      replaceStatement.execute();

      // If any step above throws, this line is skipped, endTransaction rolls both writes back, and
      // the exception propagates to the caller.
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
    // Always true when control gets here; a failure surfaces as an exception, never as false.
    return true;
  }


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
    public void clearDownload(BookInfoSource book) {
        // Clears the download columns but keeps the books_local row, then removes the book's
        // licence unit row (ZOO) through ZooDao.
        this.database.execSQL(
                " UPDATE books_local SET _local_filename = null, _downloaded_version = null, _bvDownloadedVersion = null  WHERE _uuid = ? ",
                new String[]{book.getVersion()});
        ZooDao finder = new ZooDao(this.database);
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
    public BookInfoSource getBookByIdAndTime(String bookId, long shelfId) {
        BookInfoSource sourcebook;

        try {
            sourcebook = this.getBook(bookId);

            // When shelfId equals MINUS_ONE, the getBook result is returned as is and may be
            // null. Otherwise both the book and its shelf entry must exist, and the entry's
            // timestamp and revision are copied onto the book.
            if (BookshelfStore2.MINUS_ONE != shelfId) {
                BookInfoSource shelfEntry = this.bookshelfStore.findBookEntry(bookId, shelfId);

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
    public boolean resetBookmark(String bookId) {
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
            BookInfoSource book = this.findBook(uuids[i]);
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
            if (!AppPreferences.isSafeSearchModeState(context)
                    || !StatusCodes.isValidCode(purchasedBook.getProduct().getMoralTypeCode())) {
                ++needRemove;
            }
            BookDownloadManager.removeDownload(purchasedBook.getProduct().getUuid(), context);
        }

        return needRemove;
    }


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
    public String findProductId(final String uuid) {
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
	 * Runs setDate with SHELF_ID_ZERO, deleteLocalBook and updateFromServer in that order, and deletes
	 * the server row last.
	 */
	public void saveBook(BookInfoSource book, Context context) {
        setDate(context, book, BookshelfStore2.ZERO);
        deleteLocalBook(book.getVersion());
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
        if (shelfId == BookshelfStore2.MINUS_ONE) {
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
                	this.bookshelfStore.placeBookInShelf(book, BookshelfStore2.MINUS_ONE);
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
            this.bookCache.refreshBook(book);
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

        BookShelfSortDao store = this.bookshelfStore;
        boolean flag = false;
        
        // For the three special shelf ids, flag stays false. A null shelf reaches containsBook in
        // the else branch.
        if (BookshelfStore2.MINUS_ONE.equals(shelf)) {
        	// 重複チェックは行わない
        } else if (BookshelfStore2.MINUS_TWO.equals(shelf)) {
        	// 重複チェックは行わない
        } else if (BookshelfStore2.ZERO.equals(shelf)) {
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


    /**
     * タイトル用ソート比較クラス
     */
    private class TitleComparator implements Comparator<BookInfoSource> {
        /**
         * Nulls sort first: an untitled book comes before any titled one, and two untitled books
         * are ordered by id. Titles are upper-cased first, so "abc" and "ABC" tie and their ids
         * decide.
         */
        public int compare(BookInfoSource b1, BookInfoSource b2) {
            String t1 = (b1.getTitle() != null) ? b1.getTitle().toUpperCase() : null;
            String t2 = (b2.getTitle() != null) ? b2.getTitle().toUpperCase() : null;

            if (t1 == null && t2 == null) {
                return Long.compare(b1.getId(), b2.getId());
            }
            if (t1 == null) {
                return -1;
            }
            if (t2 == null) {
                return 1;
            }

            // When the upper-cased titles differ, compareTitles supplies the final order and cmp
            // only decides whether it is called; if compareTitles still returns 0, the ids decide.
            int cmp = t1.compareTo(t2);
            if (cmp != 0) {
                int titleCmp = compareTitles(t1, t2);
                if(titleCmp != 0){
                    return titleCmp;
                }
                return Long.compare(b1.getId(), b2.getId());
            }
            return Long.compare(b1.getId(), b2.getId());
        }
    }

    /**
     * 複数項目によるソート比較クラス（判定できない場合はタイトル順）
     */
    private class SortComparator implements Comparator<BookInfoSource> {
        /**
         * Keys are compared in the order format, getDefaultId, price, and at each key a null sorts
         * first. If both books lack a key, TitleComparator decides at once and the later keys are
         * never looked at.
         */
        @Override
        public int compare(BookInfoSource b1, BookInfoSource b2) {
            String f1 = b1.getFormat();
            String f2 = b2.getFormat();

            if (f1 == null && f2 == null) {
                return new TitleComparator().compare(b1, b2);
            }
            if (f1 == null) {
                return -1;
            }
            if (f2 == null) {
                return 1;
            }

            // Differing formats are ordered by compareTitles rather than by cmp, with the ids as
            // tie-breaker if that call returns 0.
            int cmp = f1.compareTo(f2);
            if (cmp != 0) {
                int formatCmp = compareTitles(f1, f2);
                if(formatCmp != 0){
                    return formatCmp;
                }
                return Long.compare(b1.getId(), b2.getId());
            }

            Integer ord1 = b1.getDefaultId();
            Integer ord2 = b2.getDefaultId();

            if (ord1 == null && ord2 == null) {
                return new TitleComparator().compare(b1, b2);
            }
            if (ord1 == null) {
                return -1;
            }
            if (ord2 == null) {
                return 1;
            }

            // For example, default ids 3 and 7 give a negative result, so the book with 3 comes
            // first.
            cmp = ord1.compareTo(ord2);
            if (cmp != 0) {
                return cmp;
            }

            Double p1 = b1.getPrice();
            Double p2 = b2.getPrice();

            if (p1 == null && p2 == null) {
                return new TitleComparator().compare(b1, b2);
            }
            if (p1 == null) {
                return -1;
            }
            if (p2 == null) {
                return 1;
            }

            // Double.compareTo gives a negative, zero or positive result; 980.0 against 1200.0 is
            // negative, so the cheaper book comes first, and equal prices go on to title order.
            cmp = p1.compareTo(p2);
            if (cmp != 0) {
                return (int) (cmp);
            }

            // Format, default id and price are all equal, so the title and then the id decide.
            return new TitleComparator().compare(b1, b2);
        }
    }


    @Override
    public void refreshShelves(Context context, List shelves, boolean isRefreshBooks){
        // The context is saved before insertAll runs, and isRefreshBooks is passed through
        // unchanged.
        this.context = context;
        insertAll(shelves, isRefreshBooks);
    }


    /**
     * 指定した書籍を含む書棚、または指定IDの書棚のIDを一覧に追加する
     * @param logLabel ログ出力用の文字列
     * @param bookId 書籍ID
     * @param shelfIds 書棚IDの一覧（検索結果が追加される）
     * @return 書棚IDの一覧
     */
    public List addShelfIdsContainingBook(String logLabel, String bookId, List shelfIds) {
        // Matches shelves whose _book_ids text contains bookId anywhere as a substring, plus
        // shelves whose id is already in shelfIds. Those ids are joined with
        // AppStrings.ID_SEPARATOR and placed into the IN list as text, while bookId is bound as
        // the only parameter.
        String sql = " SELECT _id, _name, _book_ids FROM bookshelves WHERE _book_ids LIKE '%' || ? || '%'  OR _id IN ( #IDS_AREA# )"
                .replace("#IDS_AREA#", EpubTextUtils.joinStrings((String[]) shelfIds.toArray(new String[0]), AppStrings.ID_SEPARATOR));
        Cursor cursor = database.rawQuery(sql, new String[]{bookId});
        KReaderLog.debug(logLabel + AppStrings.QUERY_LOG_SEPARATOR + bookId);
        try {
            while (cursor.moveToNext()) {
                String shelfId = cursor.getString(cursor.getColumnIndex("_id"));
                String shelfName = cursor.getString(cursor.getColumnIndex("_name"));
                String bookIds = cursor.getString(cursor.getColumnIndex("_book_ids"));
                // Matches are appended to the caller's own list, which is also the return value,
                // so a shelf that was already in shelfIds and matches the query appears twice.
                shelfIds.add(shelfId);
                // The flag is checked first so that the log string is only built when logging is
                // on.
                if (KReaderLog.enabled) {
                    KReaderLog.debug("本棚id:" + shelfId + AppStrings.SHELF_LOG_NAME_LABEL + shelfName
                            + AppStrings.SHELF_LOG_BOOK_IDS_LABEL + bookIds);
                }
            }
        } finally {
            cursor.close();
        }
        return shelfIds;
    }


    /**
     * Book Entity共通項目バインド。
     *
     * @param book
     *            Bookエンティティ
     * @param cursor
     *            カーソル
     */
    public void bindBook(BookInfoSource book, Cursor cursor) {

        // Each DatabaseHelper getter reads the named column from the current row, so the cursor
        // must already be positioned on a row.
        book.setStoreId(DatabaseHelper.getString(cursor, "_thumbnail_image_url"));
        book.setTitle2(DatabaseHelper.getString(cursor, "_title"));
        book.setTimestamp(DatabaseHelper.getLong(cursor, "_bookshelf_id"));
        book.setAuthorName(DatabaseHelper.getString(cursor, "_title_kana"));
        book.setPublishDate(DatabaseHelper.getDate(cursor, "_opened_at"));
        book.setLastRead(DatabaseHelper.getDate(cursor, "_finished_at"));
        book.setOrderIndex(DatabaseHelper.getInteger(cursor, "_versin_sys"));
        book.setFilePath(DatabaseHelper.getString(cursor, "_version_display"));
        book.setPageTotal(DatabaseHelper.getInteger(cursor, "_latest_version"));
        book.setLastPage(DatabaseHelper.getInteger(cursor, "_downloaded_version"));
        book.setFormat(DatabaseHelper.getString(cursor, "_local_filename"));
        book.setCategory(DatabaseHelper.getString(cursor, "_catchcopy"));
        book.setCoverPath(DatabaseHelper.getString(cursor, "_product_explanation_details"));
        book.setSeries(DatabaseHelper.getString(cursor, "_publish_date"));
        book.setExpireDate(DatabaseHelper.getDate(cursor, "_buy_time"));
        book.setCategory(DatabaseHelper.getString(cursor, "_catchcopy"));
        book.setSeriesId(DatabaseHelper.getString(cursor, "_company_name"));
        book.setDescription(DatabaseHelper.getString(cursor, "_copyright"));
        book.setChapterCount(DatabaseHelper.getInteger(cursor, "_display_order"));
        book.setTags(splitIds(DatabaseHelper.getString(cursor, "_authors")));
        book.setVersion(DatabaseHelper.getString(cursor, "_cover_image_url"));
        book.setIsbn(DatabaseHelper.getString(cursor, "_license_unit_url"));
        book.setPurchaseDate(DatabaseHelper.getDate(cursor, "_drm_time_limit"));
        book.setHidden(getBooleanColumn(cursor, "_drm_expired"));
        book.setAuthorKana(DatabaseHelper.getString(cursor, "_bookmark"));
        book.setSize(getLongOrDefault(cursor, "_bookmark_updated_at", 0L));
        book.setTag(DatabaseHelper.getString(cursor, "_xor_phrase"));
        book.setUrl(DatabaseHelper.getString(cursor, "_omf_page_view_type"));
        book.setNew(getBooleanColumn(cursor, "_allow_twitter"));
        book.setPublisher(DatabaseHelper.getString(cursor, "_rating"));
        book.setPurchased(getBooleanColumn(cursor, "_bundle"));
        book.setRead(getBooleanColumn(cursor, "_comic"));
        book.setDownloadDate(DatabaseHelper.getDate(cursor, "_versionup_limit_time"));
        book.setFavorite(getBooleanColumn(cursor, "_omf_flag"));
        book.setRank(DatabaseHelper.getInteger(cursor, "_label_id"));
        book.setLanguage(DatabaseHelper.getString(cursor, "_label_name"));
        book.setPageNumber(DatabaseHelper.getInteger(cursor, "_series_id"));
        book.setPrice(DatabaseHelper.getDouble(cursor, "_series_no"));
        book.setGenre(DatabaseHelper.getString(cursor, "_series_name"));
        book.setThumbnailUrl(DatabaseHelper.getString(cursor, "_series_name_kana"));
        book.setVolumeCount(DatabaseHelper.getInteger(cursor, "_category_id"));
        book.setKeyword(DatabaseHelper.getString(cursor, "_category_name"));
        book.setStatus(getIntOrDefault(cursor, "_evaluation", 0));
        // BookRecord 固有の項目をバインド
        if (book instanceof BookRecord) {
            BookRecord record = (BookRecord) book;
            record.setVersionCode(getIntOrDefault(cursor, "_bvAudioVisualTypeCode", 0));
            record.setViewModeCode(getIntOrDefault(cursor, "_file_type", 0));
            record.setMinVersion(DatabaseHelper.getInteger(cursor, "_bvDownloadedVersion"));
            record.setSubLevel(DatabaseHelper.getInteger(cursor, "_bvLatestVersion"));
            record.setSpreadCount(getIntOrDefault(cursor, "_bvOpenFlag", 0));
        }
        String zookeeperUuid = DatabaseHelper.getString(cursor, "_zookeeper_uuid");
        // A ReadingState is attached only when _zookeeper_uuid is non-null; otherwise setSyncState
        // is not called and the book keeps whatever sync state it already had.
        if (zookeeperUuid != null) {
            ReadingState syncState = new ReadingState();
            syncState.setLabel(zookeeperUuid);
            syncState.setPosition(getIntOrDefault(cursor, "_zookeeper_version", 0));
            syncState.setStatus(getIntOrDefault(cursor, "_cage_version", 0));
            book.setSyncState(syncState);
        }
        // The default passed for _readingProgress is -1, unlike the 0 used for the other integer
        // columns.
        book.setReadingProgress(getIntOrDefault(cursor, "_readingProgress", -1));
        book.setSample(getBooleanColumn(cursor, "_finishedReading"));
        book.setFileSize(getLongOrDefault(cursor, "_reading_stat_updated_at", 0L));
        book.setBuyStore(DatabaseHelper.getInteger(cursor, "_buyStore"));
        book.setRating(DatabaseHelper.getInteger(cursor, "_buyMember"));
        // getColumnIndex returns -1 when the cursor lacks this column, and the volume number is
        // then set to 0 instead of being read.
        int volColIdx = cursor.getColumnIndex("_stored_bookshelves_count");
        if (volColIdx >= 0) {
            book.setVolumeNumber(DatabaseHelper.getInteger(cursor, "_stored_bookshelves_count"));
        } else {
            book.setVolumeNumber(0);
        }
    }


    public void bindProductBook(BookInfoSource book, Cursor cursor) {
        // The id comes from _product_id before the common binding, because bindBook never sets the
        // id.
        book.setId(getLongOrDefault(cursor, "_product_id", 0L));

        bindBook(book, cursor);
    }


    /**
     * DRM有効期限切れの書籍に期限切れフラグを立てる（ロック時などは最大10回まで再試行）
     * @param limitTime 期限切れ判断基準日時
     */
    @Override
    public void stampTime(Context context, Time limitTime) {
        // A null limit leaves every row unchanged.
        if (limitTime == null) {
            return;
        }

        // There are at most 10 attempts, each preceded by a 100 ms sleep, so a run in which every
        // attempt fails waits about one second. After the tenth failure the method returns without
        // marking any row.
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(100);
                database.beginTransaction();
                // Sets _drm_expired on local rows whose books_server row has a _drm_time_limit
                // earlier than limitTime in milliseconds, as computed by toMillis(true).
                database.execSQL(
                        "  UPDATE books_local SET _drm_expired = 1" +
                                "  WHERE _uuid IN " +
                                " ( SELECT _uuid FROM books_server" +
                                "   WHERE _drm_time_limit < ?" +
                                "  )",
                        new Object[]{limitTime.toMillis(true)});
                database.setTransactionSuccessful();
            } catch (SQLiteDatabaseLockedException e) {
                KReaderLog.debug("★★★データベースロック掛かっているため、リトライする(" + (i + 1) + "回目)");
                continue;
            } catch (InterruptedException e) {
                KReaderLog.debug("★★★スリップ処理失敗したため、リトライする(" + (i + 1) + "回目)");
                continue;
            }
            // Ending the transaction after setTransactionSuccessful commits the update, and the
            // first successful attempt returns.
            database.endTransaction();
            return;
        }
    }


    /**
     * ローカル書籍のダウンロード済みバージョンをクリアする
     */
    public void clearDownloadedVersions() {
        // Runs one update per uuid returned by getLocalBookUuids, setting both downloaded-version
        // columns to 0.
        for (String uuid : getLocalBookUuids()) {
            String[] args = {uuid};
            ContentValues values = new ContentValues();
            Integer initValue = Integer.valueOf(0);
            values.put("_downloaded_version", initValue);
            values.put("_bvDownloadedVersion", initValue);
            // The IS NOT NULL condition leaves rows with a null _bvDownloadedVersion untouched, so
            // neither column is reset for them.
            updateValues("books_local", values, "_uuid=? AND _bvDownloadedVersion IS NOT NULL", args);
        }
    }


    /**
     * 書棚に含まれる書籍ID文字列の一覧を取得する
     * @param shelfId 書籍ID文字列を取得する書棚のID
     * @return 書籍ID文字列の一覧
     */
    @Override
    public String[] getIdsByShelf(Long shelfId) {
        List<String> uuids = new ArrayList<String>();

        String sql;
        // MINUS_ONE selects books through the _bookshelf_id column of books_local. Any other id
        // splits that shelf's comma-separated _book_ids with the recursive query: "5,9" becomes
        // "5,9,", which yields "5" and then "9" and stops once the remainder is empty. Empty
        // pieces, such as those from ",,", are dropped.
        if (BookshelfStore2.MINUS_ONE.equals(shelfId)) {
            // ローカル書籍の書棚IDで対象書籍を絞り込む
            sql = " SELECT s._uuid AS _uuid " +
                            ", s._bundle AS _bundle" +
                            " FROM books_server AS s " +
                            " WHERE s._buyStore IN (1,2,3) " +
                            "   AND s._uuid IN " +
                            " ( SELECT l._uuid " +
                            "  FROM books_local AS l " +
                            "  WHERE _bookshelf_id = ? " +
                            " )";
        } else {
            // 書棚の書籍ID（カンマ区切り）を再帰WITH句で分解して対象書籍を絞り込む
            sql = " SELECT s._uuid AS _uuid " +
                            ", s._bundle AS _bundle" +
                            " FROM books_server AS s " +
                            " WHERE s._buyStore IN (1,2,3) " +
                            "   AND s._uuid IN " +
                            " ( WITH RECURSIVE split(book_id, str) AS (" +
                            "    SELECT '', p._book_ids||',' FROM bookshelves AS p" +
                            "     WHERE p._id = ? " +
                            "    UNION ALL SELECT substr(str, 0, instr(str, ',')), substr(str, instr(str, ',')+1)" +
                            "    FROM split WHERE str!='' )" +
                            "    SELECT book_id FROM split WHERE book_id!=''" +
                            "  )";
        }
        // Both queries bind shelfId as their one parameter and return only books_server rows whose
        // _buyStore is 1, 2 or 3. A null shelfId is not equal to MINUS_ONE, so it reaches toString
        // here and throws.
        Cursor bookCursor = database.rawQuery(sql, new String[]{shelfId.toString()});
        try {
            while (bookCursor.moveToNext()) {
                String uuid = bookCursor.getString(bookCursor.getColumnIndex("_uuid"));
                uuids.add(uuid);
            }
        } finally {
            bookCursor.close();
        }
        // BOOK_UUID_LIST_SUFFIX is always appended last, so the returned array is never empty,
        // even when no book matches.
        uuids.add(AppStrings.BOOK_UUID_LIST_SUFFIX);
        return uuids.toArray(new String[0]);
    }


    /**
     * 著者情報をsearch系テーブル用文字列に編集する
     * @param authors 著者情報の一覧
     * @return search系テーブル用文字列
     */
    public String collectBookKeys(List<AuthorInfo> authors) {
        // Adds each author's type name, name and kana in that order, three entries per author with nulls
        // kept, and passes them all to joinIds. An empty list gives joinIds an empty array, and a
        // null list throws at the loop.
        List<String> keys = new ArrayList<String>();
        for (AuthorInfo author: authors) {
            keys.add(author.getAuthorTypeName());
            keys.add(author.getAuthorName());
            keys.add(author.getAuthorNameKana());
        }
        return joinIds(keys.toArray(new String[0]));
    }
}
