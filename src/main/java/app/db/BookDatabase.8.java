/*
 * Reads and writes the app's SQLite book tables. It adds books to a bookshelf, counts downloaded
 * books that safe search hides, and lists books by store, local uuids and series members. It also
 * maps product ids to uuids. Every query goes through the shared database handle, and the
 * shelf-add path runs in one transaction so the shelf's id list, the bookshelf_books rows and the
 * books_local ordering change together. Map loading and list saving are handed to bookshelfStore,
 * and saving then renumbers display order.
 */
package app.db;

import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.ProductInfo;

import util001.framework.init.AppStrings;

public class BookDatabase implements BookshelfStore2 {
    /**
     * Used only to read the safe-search preference; when it is null, safe search is treated as
     * off.
     */
    private Context context;
    /**
     * Shared handle used by every method; the queries and the transaction in addBooksToBookshelf
     * all run on it.
     */
    protected SQLiteDatabase database;
    private BookShelfSortDao bookshelfStore;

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
                    pstAdd.bindString(3, bookshelfDao.classifyBook(book).bookType);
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
        String str = " SELECT *  FROM books_server AS S  INNER JOIN books_local AS L    ON L._uuid = S._uuid LEFT OUTER JOIN ZOO AS unit    ON l._uuid = unit._zookeeper_uuid LEFT OUTER JOIN reading_stat AS reading    ON l._uuid = reading._reading_stat_uuid WHERE _buyStore = ?;";
        Cursor cursor = this.database.rawQuery(str, new String[]{store});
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
        this.bookshelfStore.loadBookMaps(store, allBookMap, sampleMap, dao);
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
        this.bookshelfStore.saveBookList(store, list);
        // Renumbering runs after the save so it sees the saved list.
        renumberDisplayOrder();
    }

    public java.util.List<ProductInfo> getSeriesBooks2(String seriesTitle) {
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
            final List<ProductInfo> seriesTitles  = new ArrayList<>();
            while (cursor.moveToNext()) {
                seriesTitles.add(new ProductInfo(cursor));
            }
            return seriesTitles;
        }
        finally {
            cursor.close();
        }
    }

}
