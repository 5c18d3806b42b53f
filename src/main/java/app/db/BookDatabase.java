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

import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.subscription.SubscriptionManager;
import jp.galnorex.kreader.android.epub.books.mybook.BookIndex;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.BookImageCache;

import util001.framework.init.AppStrings;

public class BookDatabase implements BookshelfStore {
    /**
     * Built once at class load by appending BookshelfStore.MINUS_ONE, so the query counts
     * books_local rows whose _bookshelf_id equals that constant.
     */
    public static final String BOOKSHELF_COUNT_QUERY =
            new StringBuilder().append(" SELECT COUNT(1) FROM books_local WHERE _bookshelf_id = ").append(BookshelfStore.MINUS_ONE).toString();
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
        BookIndex.IndexRangeMatcher indexRangeMatcher = new BookIndex.IndexRangeMatcher(context);
        indexRangeMatcher.addAlphabetRange();
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        LinkedList linkedList = new LinkedList();
        ArrayList arrayList = new ArrayList();
        ArrayList arrayList2 = new ArrayList();
        ArrayList arrayList3 = new ArrayList();
        ArrayList arrayList4 = new ArrayList();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            BookInfoSource book = (BookInfoSource) it.next();
            Integer scNumber = parseScNumber(book);
            if (scNumber != null) {
                int intValue = scNumber.intValue();
                // For example, parseScNumber 20 lands in the shared 16-and-up bucket, while 3 gets
                // its own group keyed "3" plus the string resource text.
                if (16 <= intValue) {
                    arrayList.add(book);
                } else {
                    String string = context.getString(2131755147);
                    // LinkedHashMap keeps insertion order, so groups appear in the order their
                    // number was first seen, not in numeric order.
                    List list2 = (List) linkedHashMap.get(scNumber + string);
                    if (list2 == null) {
                        List arrayList5 = new ArrayList();
                        linkedHashMap.put(scNumber + string, arrayList5);
                    }
                    ((List) linkedHashMap.get(scNumber + string)).add(book);
                }
            } else {
                if (!EpubTextUtils.isNullOrEmpty(book.getTitle())) {
                    String toUpperCase = book.getTitle().substring(0, 1).toUpperCase();
                    // getBytes uses the platform default charset, UTF-8 on Android, so only
                    // one-byte characters get past here. Kana, kanji or accented first letters go
                    // to the last bucket.
                    if (toUpperCase.getBytes().length != 1) {
                        arrayList4.add(book);
                    } else {
                        List list3 = (List) linkedHashMap.get(toUpperCase);
                        if (toUpperCase.matches("[a-zA-Z]")) {
                            arrayList2.add(book);
                        } else if (toUpperCase.matches("[0-9]")) {
                            arrayList3.add(book);
                        } else {
                            arrayList4.add(book);
                        }
                    }
                } else {
                    arrayList4.add(book);
                }
            }
        }
        // The list is assembled from the buckets in the fixed order described above, so changing
        // this sequence changes the shelf order users see.
        linkedList.addAll(arrayList2);
        linkedList.addAll(arrayList3);
        for (Object entry : linkedHashMap.entrySet()) {
            linkedList.addAll((Collection) ((Map.Entry) entry).getValue());
        }
        linkedList.addAll(arrayList);
        linkedList.addAll(arrayList4);
        return linkedList;
    }

    private boolean updateValues(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
        // Conflict algorithm 1 is SQLiteDatabase.CONFLICT_ROLLBACK. The method reports true only
        // when at least one row changed.
        int updated = database.updateWithOnConflict(tableName, values, whereClause, whereArgs, 1);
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
            String str = title1.toUpperCase();
            title2 = title2.toUpperCase();
            title1 = str.substring(0, 1);
            String toComp2 = title2.substring(0, 1);
            boolean ascii1 = title1.getBytes().length == 1;
            boolean ascii2 = toComp2.getBytes().length == 1;

            if (ascii1 && ascii2) {
                result = str.compareTo(title2);
            } else if (ascii1 && !ascii2) {
                result = -1;
            } else if (!ascii1 && ascii2) {
                result = 1;
            } else {
                // When both titles start with multi-byte characters, the full titles are compared
                // with the collator for locale "TH".
                result = ((RuleBasedCollator) Collator.getInstance(new Locale("TH"))).compare(str, title2);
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
                BookInfoSource book = (BookInfoSource) books[i];
                if (book instanceof ShelfBook) {
                    removeBookIdList.add(book.getUuid());
                    BookImageCache.deleteExpiredFile(book.getUuid(), book.getFilePath(), context, true);
                } else if (this.isLocalBook(book.getUuid())) {
                    String[] args = new String[]{book.getUuid()};

                    final List<String> shelfIdBuffer = new ArrayList<String>();
                    final List<String> bookshelfIds = this.findShelvesContainingBook("★★★本棚から書籍を削除する前 ★★★",
                            book.getUuid(), shelfIdBuffer);

                    for (String bookshelfId : bookshelfIds) {
                        final long curShelfId = Long.parseLong(bookshelfId);
                        // The shelf id is put on the book before setDate, which receives the book,
                        // and then that shelf's bookshelf_books row is removed.
                        book.setBookshelfId(curShelfId);
                        this.setDate(context, book, BookshelfStore.ZERO);
                        database.delete("bookshelf_books", "_uuid = ? AND _id = ? ", new String[]{book.getUuid(), bookshelfId});
                    }
                    if (book.isDownloaded(context)) {
                        book.deleteDownload(context, this);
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
                    this.findShelvesContainingBook("★★★本棚から書籍を削除した後 ★★★",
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
}
