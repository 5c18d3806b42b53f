/*
 * Keeps the bookshelf_books table, which links a shelf id (_id) to book uuids with a display
 * order, an empty-book flag and an add time, consistent with the books_local and bookshelves
 * tables. Each query runs on one shared SQLiteDatabase, which is also passed to three helper DAOs
 * built in the constructor. syncBooksFromJson is the main write path: it rebuilds a shelf's rows
 * from a JSON array, points each matched book in books_local at the shelf, stores the newest add
 * time on the shelf, and then deletes the run of placeholder rows at the head of the shelf. The
 * other methods read uuids, records, counts and ids, or delete and reorder single rows, and mostly
 * run without a transaction of their own.
 */
package app.db;

import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookSortMode;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.FormatUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util001.framework.init.AppStrings;

/**
 * 本棚-蔵書の整合処理を含むDAO。
 */
public class BookshelfDao {

    /**
     * The handle that every query here runs on; each helper DAO receives the same instance, so
     * they all share its connection and any transaction open on it.
     */
    private final SQLiteDatabase db;

    /**
     * Supplies the hand-sorted uuid order that getBookIdsString uses when the shelf's sort mode is
     * HAND.
     */
    private BookShelfSortDao bookshelves;

    /**
     * Supplies each shelf's current and previous sort order.
     */
    private BookshelfDao2 orderings;

    /**
     * Book-level lookups: the rows on a shelf, uuid by product id, and buy-member status.
     */
    private BookDatabase books;

    // 先頭（最小表示順）の書籍が空の書籍である本棚のIDを取得する
    private static String emptyBookIdQuery = " SELECT T1._id "
            + " FROM bookshelf_books T1, "
            + " ( SELECT _id ,"
            + " MIN(_display_order ) AS min_display_order "
            + " FROM bookshelf_books"
            + " GROUP BY _id"
            + " ) T2 "
            + " WHERE T1._id = T2._id "
            + " AND T1._display_order = T2.min_display_order "
            + " AND T1._empty_book_flag = 1";

    // 蔵書数を取得する（未整理へ移す書籍の表示順はこの続きから振る）
    public static final String BOOKSHELF_COUNT_QUERY = " SELECT COUNT(1) FROM books_local ";
    
    /**
     * Builds all three helpers on the given database; only the BookDatabase helper also receives
     * the Context.
     */
    public BookshelfDao(Context context, SQLiteDatabase db) {
        this.db = db;
        this.bookshelves = new BookShelfSortDao(db);
        this.orderings = new BookshelfDao2(db);
        this.books = new BookDatabase(context, db);
    }

    /**
     * Same wiring as the other constructor, except that BookDatabase is built without a Context.
     */
    public BookshelfDao(SQLiteDatabase db) {
        this.db = db;
        this.bookshelves = new BookShelfSortDao(db);
        this.orderings = new BookshelfDao2(db);
        this.books = new BookDatabase(db);
    }

    /**
     * Walks the shelf's books in the order the helper returns them and stops at the first book
     * whose version is not AppStrings.ra, so only a leading run of placeholders is touched. Each
     * step deletes flagged rows whose display order lies between the run's first revision and the
     * current one, with revisions used as display-order bounds.
     */
    private void cleanEmptyBooks(Long bookshelfId) {
        List<BookInfoSource> bookshelfBooks = books.getBookshelfBooks(bookshelfId);
        int firstEmptyRevision = -1;
        for (BookInfoSource bookshelfBook : bookshelfBooks) {
            String bookIdentifier = bookshelfBook.getVersion();
            if (!AppStrings.ra.equals(bookIdentifier)) {
                break;
            }
            // -1 marks "no placeholder seen yet", so the start bound is fixed by the first element
            // of the run and then kept.
            if(firstEmptyRevision == -1){
                firstEmptyRevision = bookshelfBook.getRevision();
            }
            // The delete matches only rows with _empty_book_flag = 1, so real books inside the
            // range survive.
            deleteDisplayOrderRange(bookshelfId, firstEmptyRevision, bookshelfBook.getRevision());
        }
    }

    /**
     * Returns the shelf's uuids in ascending display order, or an empty array when the shelf has
     * no rows; bookshelfId must be non-null because it is turned into a string for the bind
     * argument.
     */
    public String[] getBookUuids(Long bookshelfId) {
        List<String> bookIds = new ArrayList<String>();
        Cursor cursor = db.rawQuery(
                " SELECT T1._uuid AS _uuid" +
                        " FROM bookshelf_books AS T1 " +
                        " WHERE T1._id = ? " +
                        " ORDER BY    _display_order ASC", new String[]{bookshelfId.toString()});
        try {
            while (cursor.moveToNext()) {
                bookIds.add(cursor.getString(cursor.getColumnIndex("_uuid")));
            }
        } finally {
            cursor.close();
        }
        return (String[]) bookIds.toArray(new String[]{});
    }

    /**
     * 本棚に関連づけられた書籍を全て削除する。
     *
     * @param bookshelfId 本棚ID。
     */
    public void deleteBooksById(String bookshelfId) {
        // Removes every row for the shelf whatever its flag; the books_local._bookshelf_id values
        // that point at this shelf are left unchanged.
        db.delete("bookshelf_books", "_id = ?", new String[]{bookshelfId});
    }


    /**
     * Removes the uuid from every shelf at once, inside its own transaction.
     */
    public void deleteBookByUuid(String uuid) {
        db.beginTransaction();
        try{
            db.execSQL(
                    " DELETE FROM bookshelf_books" +
                            " WHERE _uuid = ? ",
                    new String[]{uuid});
            db.setTransactionSuccessful();
        }
        finally{
            db.endTransaction();
        }
    }

    /**
     * 空Part書籍を削除する。
     *
     * @param bookId 本棚ID。
     */
    public void deleteEmptyBook(String bookId) {
        // Only rows whose flag equals AppStrings.SB are removed; other rows of the shelf stay.
        db.delete("bookshelf_books", "_id = ? AND _empty_book_flag = ? ",
                new String[] { bookId, AppStrings.SB });
    }

    /**
     * 指定範囲の表示順にある空の書籍を削除する。
     * @param id 本棚ID。
     * @param startOrder 開始表示順。
     * @param endOrder 終了表示順。
     */
    public void deleteDisplayOrderRange(Long id, int startOrder, int endOrder) {
        // Both bounds are inclusive, so startOrder 3 and endOrder 5 delete flagged rows at orders
        // 3, 4 and 5; when startOrder is greater than endOrder nothing matches.
        db.execSQL(" DELETE FROM bookshelf_books"
                + " WHERE _id = ? "
                + " AND _display_order >= ? "
                + " AND _display_order <= ? "
                + " AND _empty_book_flag = 1",
                new String[]{String.valueOf(id), String.valueOf(startOrder), String.valueOf(endOrder)});
    }

    /**
     * 該当カテゴリーを取得する。
     *
     * @param bookInfo 書籍の基本情報。
     * @return カテゴリー
     */
    public BookCategory classifyBook(BookInfoSource bookInfo) {

        // 完結済み書籍かどうか判定
        if(bookInfo.isCompleted()){
            // Checks run in a fixed order and the first match wins, so a book that is completed,
            // hidden and expired still yields READING_BOOK.
            return BookCategory.READING_BOOK;
        }
        // 無料閲覧書籍かどうか判定
        if(bookInfo.isHidden()){
            // Reached only for books that are not completed.
            return BookCategory.COMIC_READ_FREE_BOOKS;
        }

        //未公開/未購入判定
        if(bookInfo.isExpired()){
            // Reached only for books that are neither completed nor hidden.
            return BookCategory.UNPURCHASED_BOOK_BOOKS;
        }
        
        // Pinned status is checked last, so it decides only when none of the earlier checks
        // matched.
        if(bookInfo.isPinned()){
        	return BookCategory.TWITTER;
        }

        // The default when no flag is set.
        return BookCategory.BW_PURCHASE_BOOKS;
    }

    /**
     * Produces the shelf's book identifiers as one string joined with AppStrings.ha, in the order
     * the shelf's current sort mode gives.
     */
    public String getBookIdsString(long bookshelfId) {
        BookshelfDao2.ShelfOrder shelfOrder = orderings.getOrderPair(bookshelfId);

        String[] idOrUUID;
        // In HAND mode the order comes straight from the stored display order; every other mode
        // asks the book helper to sort.
        if (BookSortMode.HAND == shelfOrder.getOrder()) {
            idOrUUID = bookshelves.getUuidsByDisplayOrder(bookshelfId);
        } else {
            // The local list shadows the field, which is why the helper is reached through
            // this.books.
            List<BookInfoSource> books = this.books.listBooksOnShelf(bookshelfId, shelfOrder.getOrder(), shelfOrder.getOrderPrev(), true);
            List<String> bookUuids = new ArrayList<String>();
            for (BookInfoSource book : books) {
                // The version of each BookInfoSource is collected as that book's identifier.
                bookUuids.add(book.getVersion());
            }
            idOrUUID = (String[]) bookUuids.toArray(new String[]{});
        }

        return EpubTextUtils.joinStrings(idOrUUID, AppStrings.ha);
    }

    /**
     * Collects the versions of the given books and returns the distinct shelf ids, as Long values,
     * that hold any of them; rows whose _id is -1 are excluded.
     */
    public List findBookIdsByUuids(List<BookInfoSource> bookInfos) {
        List<String> bookIds = new ArrayList<String>();
        for (BookInfoSource bookInfo : bookInfos) {
            bookIds.add(bookInfo.getVersion());
        }
        String sql = " SELECT DISTINCT _id FROM bookshelf_books WHERE _id != -1 "
                + " AND _uuid IN "
                + " ( #BOOK_IDS# ) ";
        // The identifiers are quoted and spliced into the IN list as text rather than bound, so
        // the statement is built fresh on each call.
        sql = sql.replace("#BOOK_IDS#", EpubTextUtils.joinQuoted(bookIds.toArray(new String[]{}), AppStrings.ha));

        List<Long> result = new ArrayList<Long>();
        Cursor cursor = db.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                result.add(cursor.getLong(cursor.getColumnIndex("_id")));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * 書籍を表示順0で本棚に登録する。
     * 
     * @param bookId 書籍ID。
     * @param shelfId 本棚ID。
     */
    public void insertEmptyBook(String bookId, long shelfId) {

        // The add time is the current wall-clock time in milliseconds, and the display order is
        // fixed at 0.
        long time = System.currentTimeMillis();
        db.execSQL(" INSERT INTO bookshelf_books"
                + " (_id,"
                + " _uuid,"
                + " _empty_book_flag,"
                + "_add_book_at,"
                + " _display_order)"
                + "  VALUES( ?, ?, '2', ?, 0 );", new String[] { String.valueOf(shelfId), bookId, String.valueOf(time) });
    }

    /**
     * 本棚ロケータJSONから構成されている情報を一括登録する。
     * @param bookshelfId 本棚ID。
     * @param arr 書籍情報のJSON配列。
     */
    public void syncBooksFromJson(long bookshelfId, JSONArray arr) throws JSONException {
        // Both statements are compiled once and then rebound for each array entry; the finally
        // block closes them even when parsing throws.
        SQLiteStatement updateBookshelfIdStmt = db.compileStatement(" UPDATE books_local"
                + " SET _bookshelf_id = ? "
                + " WHERE _uuid = ? ");
        SQLiteStatement insertBooksStmt = db.compileStatement(" INSERT INTO bookshelf_books(_id, _uuid, _book_type, _empty_book_flag, _add_book_at, _display_order)"
                + "  VALUES( ?, ?, ?, ?, ?, ? );");

        // rowNum is decremented before each insert, so three entries get display orders 2, 1 and
        // 0, and the first entry sorts highest.
        int rowNum = arr.length();
        long lastAddDate = 0;

        try {
        // No transaction wraps the loop, so rows inserted before an entry that throws
        // JSONException remain in the table.
        for (int i = 0; i < arr.length(); i++) {

            JSONObject obj = arr.getJSONObject(i);
            String bookId = obj.getString("bookId");
            // An entry with a non-empty bookId is a real book; otherwise a placeholder row with
            // uuid AppStrings.ra and flag AppStrings.SB is inserted.
            if (!EpubTextUtils.isNullOrEmpty(bookId)) {
                String uuid = books.getUuidByProductId(bookId);
                // A product id with no local uuid is skipped without using up a display order.
                // With three entries and the second one skipped, the first gets 2, the third gets
                // 1, and 0 stays unused.
                if (uuid == null) {
                    continue;
                }

                // On the TW build, a book whose buy-member value is 2 is also skipped without a
                // row.
                if (BuildVariant.isTwBuild() && 2 == books.getBuyMember(uuid)) {
                    continue;
                }
                
                if (!(/* ''のケースの同期はNG */"".equals(bookId))) {
                    // Moves the book to this shelf in books_local before its link row is inserted.
                    updateBookshelfIdStmt.bindLong(1, bookshelfId);
                    updateBookshelfIdStmt.bindString(2, uuid);
                    updateBookshelfIdStmt.executeUpdateDelete();
                }

                insertBooksStmt.bindLong(1, bookshelfId);
                insertBooksStmt.bindString(2, uuid);
                insertBooksStmt.bindString(3, AppStrings.QB);
                insertBooksStmt.bindString(4, AppStrings.VB);
                // getString throws JSONException when addBookDate is missing; the ISO date is
                // converted to epoch milliseconds.
                String addBookDate = obj.getString("addBookDate");
                long syncTime = DatabaseHelper.toMillis(FormatUtils.parseIsoDate(addBookDate));

                // Only real books feed lastAddDate; placeholder dates never raise it.
                if (syncTime > lastAddDate) {
                    lastAddDate = syncTime;
                }
                insertBooksStmt.bindLong(5, syncTime);
            } else {
                insertBooksStmt.bindLong(1, bookshelfId);
                insertBooksStmt.bindString(2, AppStrings.ra);
                insertBooksStmt.bindString(3, AppStrings.QB);
                insertBooksStmt.bindString(4, AppStrings.SB);
                String addBookDate = obj.getString("addBookDate");
                long syncTime = DatabaseHelper.toMillis(FormatUtils.parseIsoDate(addBookDate));

                insertBooksStmt.bindLong(5, syncTime);
            }
            rowNum--;
            insertBooksStmt.bindLong(6, rowNum);
            insertBooksStmt.executeInsert();
        }
        } finally {
            updateBookshelfIdStmt.close();
            insertBooksStmt.close();
        }
        // Runs after the statements are closed; when no real book was inserted lastAddDate is
        // still 0, and the shelf's last-add time is then stored as NULL.
        updateLastAddBookAt(bookshelfId, lastAddDate);

        // 先頭に並ぶ空の書籍を削除
        cleanEmptyBooks(bookshelfId);
    }

    /**
     * 本棚の蔵書情報を登録する。
     * 
     * @param book 登録する書籍。
     */
    public void insertBook(BookRecord book) {
        // Copies all six columns from the record; SQLiteDatabase.insert reports a failed insert by
        // returning -1 rather than throwing, and that value is ignored here.
        ContentValues values = new ContentValues();
        values.put("_id", book.getId());
        values.put("_uuid", book.getUuid());
        values.put("_book_type", book.getBookType());
        values.put("_empty_book_flag", book.getEmptyBookFlag());
        values.put("_add_book_at", book.getAddBookAt());
        values.put("_display_order", book.getDisplayOrder());
        db.insert("bookshelf_books", null, values);
    }

    /**
     * 指定された本棚に指定された書籍が登録されていないかを検査する。
     * 
     * @param bookUuid 書籍UUID。
     * @param shelfId 本棚ID。
     * @return 登録されていなければtrue、登録されていればfalse。
     */
    public boolean containsBook(String bookUuid, long shelfId) {
        // Returns true only when no row links this uuid to this shelf; a result of true means the
        // book is absent.
        final Cursor cursor = db.rawQuery(
                    " SELECT COUNT(1) FROM bookshelf_books WHERE _uuid =  ? AND _id = ? ",
                    new String[] { bookUuid, String.valueOf(shelfId) });
        try {
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            return count == 0;
        } finally {
            cursor.close();
        }
    }

    public List<BookshelfDao.BookRecord> getBooksInBookshelf(long shelfId) {
        // Keeps a shelf row only if its server record has _buyStore 1, 2 or 3, or it has an
        // external link, or its uuid is -1. Rows come back with the highest display order first
        // and, within the same order, the earliest add time first.
        final Cursor cursor = db.rawQuery(
                " SELECT t1.* " +
                " FROM bookshelf_books AS t1 " +
                " LEFT OUTER JOIN books_server AS s " +
                "             ON s. _uuid = t1. _uuid"+
                " LEFT OUTER JOIN external_link_product AS link "+
                "             ON link. _uuid = t1. _uuid"+
                 " WHERE t1. _id = ? "
                 + "        AND "
                 + "         ( s. _buyStore IN ( 1 , 2 , 3 ) "
                 + "            OR "
                 + "            link. _uuid IS NOT NULL "
                 + "            OR "
                 + "            t1._uuid = -1 ) "
                 + " ORDER BY _display_order DESC, _add_book_at", new String[] { String.valueOf(shelfId) });
        final List<BookshelfDao.BookRecord> result = new ArrayList<BookshelfDao.BookRecord>();
        try {
            // An empty cursor produces an empty list; any read error is rethrown unchecked.
            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    BookshelfDao.BookRecord record = new BookshelfDao.BookRecord();
                    record.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    record.setUuid(cursor.getString(cursor.getColumnIndex("_uuid")));
                    record.setBookType(cursor.getString(cursor.getColumnIndex("_book_type")));
                    record.setEmptyBookFlag(cursor.getString(cursor.getColumnIndex("_empty_book_flag")));
                    record.setAddBookAt(cursor.getLong(cursor.getColumnIndex("_add_book_at")));
                    record.setDisplayOrder(cursor.getInt(cursor.getColumnIndex("_display_order")));
                    result.add(record);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * 指定本棚以外で、UUIDごとに最も新しく追加された本棚IDを取得する。
     * 
     * @param shelfId 除外する本棚ID。
     * @param uuids IN句に埋め込むUUIDの並び。
     * @return UUIDをキー、本棚IDを値とするMap
     */
    public Map findLatestIdsByUuid(long shelfId, String uuids) {
    	// For each listed uuid, takes the latest add time on shelves other than shelfId and joins
    	// it back to the rows that have that uuid and time.
    	final String sql = (" SELECT t2._id, t2._uuid "
            + " FROM"
            + "     ( SELECT _uuid AS _uuid ,"
            + "        MAX ( _add_book_at ) AS _add_book_at "
            + "      FROM bookshelf_books"
            + "      WHERE _uuid IN ( #IDS_AREA# ) "
            + "      AND _id != ? "
            + "      GROUP BY _uuid"
            + "    ) t1"
            + " INNER JOIN bookshelf_books t2 "
            + " WHERE t1._uuid = t2._uuid AND t1._add_book_at = t2._add_book_at ");

        // uuids must already be a comma-separated list in SQL form, because it is inserted into
        // the IN clause as text.
        final String replacedSql = sql.replace("#IDS_AREA#", uuids);
        final Map result = new HashMap();
        final Cursor cursor = db.rawQuery(
                replacedSql,
                new String[] { String.valueOf(shelfId) });
        try {
            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    // When several rows share the latest time for a uuid, the last one read
                    // overwrites the earlier ones in the map.
                    result.put(cursor.getString(cursor.getColumnIndex("_uuid")),
                            cursor.getLong(cursor.getColumnIndex("_id")));
                }
            }
        } catch (Exception e) {
            // On any read error the partial results are dropped, so callers get an empty map
            // rather than part of one.
            result.clear();
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * 該当本棚の最小表示順番号を取得
     *
     * @param bookshelfId 本棚ID。
     * @return 指定本棚IDの最小表示順番号
     */
    public long getMinDisplayOrder(long bookshelfId) {
        // MIN is an aggregate, so the query returns one row even for a shelf with no books; the
        // fallback return of 0 runs only when the cursor is empty.
        final Cursor cursor = db.rawQuery(
                " SELECT min(_display_order) AS _display_order FROM bookshelf_books WHERE _id = ? ",
                new String[] { String.valueOf(bookshelfId) });
        try {
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                long minDisplayOrder = cursor.getLong(cursor.getColumnIndex("_display_order"));
                return minDisplayOrder;
            }
            return 0;
        } finally {
            cursor.close();
        }
    }
    
    /**
     * 該当本棚結果数を取得
     *
     * @param bookshelfId 本棚ID。
     * @return 指定本棚IDの結果数を取得
     */
    public int countBooks(long bookshelfId) {
        // COUNT always yields one row, so a shelf with no rows returns 0 from the query itself.
        final Cursor cursor = db.rawQuery(
                " SELECT COUNT(1) FROM bookshelf_books WHERE _id = ? ",
                new String[] { String.valueOf(bookshelfId) });
        try {
            if (cursor.getCount() >= 1) {
                cursor.moveToFirst();
                int count = cursor.getInt(0);
                return count;
            }
            return 0;
        } finally {
            cursor.close();
        }
    }
 
    /**
     * 先頭の書籍が空の書籍である本棚のIDを取得する。
     * 
     * @return 本棚IDのリスト
     */
    public List getEmptyBookIds() {
        // For each shelf, the query looks at the rows holding the lowest display order and returns
        // the shelf id when such a row has flag 1; a shelf with several flagged rows tied at that
        // order appears more than once.
        final List bookIds = new ArrayList();
        // The cursor starts as null so that the finally block can tell whether rawQuery threw
        // before assigning it.
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(emptyBookIdQuery, null);
            while (cursor.moveToNext()) {
                bookIds.add(cursor.getLong(cursor.getColumnIndex("_id")));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bookIds;
    }

    /**
     * 本棚蔵書の表示順を更新する。
     * 
     * @param item 更新された情報。
     */
    void updateDisplayOrder(BookRecord item) {
        // Only the display order is written; the row is matched by shelf id and uuid, and the
        // record's other fields are ignored.
        ContentValues values = new ContentValues();
        values.put("_display_order", item.getDisplayOrder());
        db.update("bookshelf_books",
                values,
                "_id = ? AND _uuid = ? ",
                new String[] { String.valueOf(item.getId()), item.getUuid() });
    }

    /**
     * 指定された本棚の「最新蔵書追加日時」を更新する。
     * 
     * @param shelfId 本棚ID。
     * @param addTime 最終追加日時。
     */
    public void updateLastAddBookAt(long shelfId, long addTime) {
        // An addTime of 0 is stored as NULL, so a sync that inserted only placeholders clears the
        // shelf's last-add time.
        db.execSQL(" UPDATE bookshelves SET _last_add_book_at = ? "
                + " WHERE _id = ? ", new Object[] { (0 == addTime) ? null : addTime, shelfId });
    }

    /**
     * 本棚蔵書のレコード。
     */
    public static class BookRecord {
        /**
         * Holds the shelf id from the _id column, not a row id of its own.
         */
        private long id;
        private String uuid;
        private String bookType;
        private String emptyBookFlag;
        private long addBookAt;
        private int displayOrder;

        public BookRecord() {
        }

        public long getAddBookAt() {
            return this.addBookAt;
        }

        public long getId() {
            return this.id;
        }

        public String getBookType() {
            return this.bookType;
        }

        public int getDisplayOrder() {
            return this.displayOrder;

        }

        public String getEmptyBookFlag() {
            return this.emptyBookFlag;
        }

        public String getUuid() {
            return this.uuid;
        }

        public void setAddBookAt(long addBookAt) {
            this.addBookAt = addBookAt;
        }


        public void setId(long id) {
            this.id = id;
        }

        public void setBookType(String bookType) {
            this.bookType = bookType;
        }

        public void setDisplayOrder(int displayOrder) {
            this.displayOrder = displayOrder;
        }

        public void setEmptyBookFlag(String bookFlag) {
            this.emptyBookFlag = bookFlag;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }
    }

    /**
     * カテゴリーのEnum。
     */
    public enum BookCategory {
        /**
         * classifyBook returns this as its default; the first three codes come from AppStrings
         * constants and the rest are literals.
         */
        BW_PURCHASE_BOOKS(AppStrings.QB),
        READING_BOOK(AppStrings.SB),
        /** 無料閲覧書籍 */
        COMIC_READ_FREE_BOOKS(AppStrings.VB),
        /** 未購入書籍 **/
        UNPURCHASED_BOOK_BOOKS("3"),
        KINDLE("4"),
        TWITTER("5"),
        SIDE_ROAD("6");

        /**
         * The string value that stands for the category.
         */
        public String code;

        private BookCategory(String code) {
            this.code = code;
        }
    }
}
