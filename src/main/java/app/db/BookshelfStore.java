/*
 * Reads and writes bookshelves, the books on them and their display order in an Android SQLite
 * database using raw SQL. The outer object keeps the context and the open database, and it builds
 * five inner DAOs, exposed as public fields, that all use that connection. A bookshelves row lists
 * its books in a _book_ids text that queries match with LIKE on each uuid. The books_local and
 * sample_books_local tables also carry a _bookshelf_id column, which is used to find the
 * BookshelfStore2.MINUS_ONE shelf. Regular and sample books are read as one UNION tagged by
 * _is_sample, and the read is filtered on _rating when safe search is on. Only
 * releaseBooksFromShelves opens its own transaction.
 */
package app.db;

import app.bookshelf.ui.BookEntry;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import util001.framework.init.AppStrings;

public class BookshelfStore {

    /**
     * Each of the five DAO fields holds a non-static inner-class instance built once in the
     * constructor, so every DAO reaches the same database and context through BookshelfStore.this.
     */
    public BookshelfSetDao bookshelfSetDao;
    public ShelfDao bookshelfDao;
    public BookshelfBookDao bookshelfBookDao;
    public BookIdsDao bookIdsDao;
    public EmptyHolder emptyDao;
    /**
     * May be null. When it is, countHiddenBooks returns 0 and loadBooks uses its queries without a
     * rating filter.
     */
    private Context context;
    private SQLiteDatabase database;
    /**
     * Built over the same context and database. releaseBooksFromShelves uses it to list the books
     * of each shelf being released.
     */
    private BookDatabase localBookStore;
    /**
     * Supplies the order pair that releaseBooksFromShelves passes to listBooksOnShelf.
     */
    private BookshelfDao2 bookshelfTable;
    /**
     * Maps book uuids to the shelf id each book should go to when a shelf is released.
     */
    private BookshelfDao bookShelfIndex;

    /**
     * Returns the ordered books of one shelf with their _bundle column. Each branch first pairs
     * every local book with each bookshelves row whose _book_ids text contains the book's uuid, so
     * a book listed on several shelves gives one row per shelf, and the WHERE keeps the row for
     * the requested shelf. Both ? placeholders take the same shelf id: the first for regular
     * books, the second for sample books. The constant _is_sample column keeps the two kinds apart
     * after the UNION.
     */
    private final String bookshelfQueryAll = " SELECT _is_sample, _uuid, _display_order, _bundle FROM ("
            + "  SELECT 'false' AS _is_sample, l._uuid, _display_order, _bundle FROM ("
            + " SELECT _uuid, x._display_order , y._id AS _bookshelf_id, _book_ids FROM books_local AS x"
            + " LEFT OUTER JOIN bookshelves AS y"
            + "   ON y._book_ids LIKE '%' || x._uuid || '%'"
            + "  ) AS l JOIN books_server AS s"
            + "    ON l._uuid = s._uuid"
            + " LEFT OUTER JOIN ZOO AS unit"
            + "    ON l._uuid = unit._zookeeper_uuid WHERE _bookshelf_id = ?"
            + " UNION"
            + "  SELECT 'true' AS _is_sample, l._uuid, _display_order, _bundle FROM ("
            + " SELECT _uuid, x._display_order , y._id AS _bookshelf_id, _book_ids FROM sample_books_local AS x"
            + " LEFT OUTER JOIN bookshelves AS y"
            + "   ON y._book_ids LIKE '%' || x._uuid || '%'"
            + "  ) AS l JOIN sample_books_server AS s"
            + "    ON l._uuid = s._uuid"
            + " LEFT OUTER JOIN ZOO AS unit"
            + "    ON l._uuid = unit._zookeeper_uuid WHERE _bookshelf_id = ? )"
            + "  ORDER BY _display_order;";

    /**
     * Same shape as bookshelfQueryAll, with a _rating filter added. Regular books pass when
     * _rating is '01' or NULL, but sample books pass only when it equals '01', so a sample book
     * with a NULL rating is left out. Here _bundle is taken from the server table.
     */
    private final String bookshelfQueryFiltered = " SELECT _is_sample, _uuid, _display_order, _bundle FROM ("
            + "  SELECT 'false' AS _is_sample, l._uuid, _display_order, s._bundle FROM ("
            + " SELECT _uuid, x._display_order , y._id AS _bookshelf_id, _book_ids FROM books_local AS x"
            + " LEFT OUTER JOIN bookshelves AS y"
            + "   ON y._book_ids LIKE '%' || x._uuid || '%'"
            + "  ) AS l JOIN books_server AS s"
            + "    ON l._uuid = s._uuid"
            + " LEFT OUTER JOIN ZOO AS unit"
            + "    ON l._uuid = unit._zookeeper_uuid WHERE _bookshelf_id = ?"
            + " AND (_rating == '01' "
            + " OR _rating IS NULL) "
            + " UNION"
            + "  SELECT 'true' AS _is_sample, l._uuid, _display_order, s._bundle FROM ("
            + " SELECT _uuid, x._display_order , y._id AS _bookshelf_id, _book_ids FROM sample_books_local AS x"
            + " LEFT OUTER JOIN bookshelves AS y"
            + "   ON y._book_ids LIKE '%' || x._uuid || '%'"
            + "  ) AS l JOIN sample_books_server AS s"
            + "    ON l._uuid = s._uuid"
            + " LEFT OUTER JOIN ZOO AS unit"
            + "    ON l._uuid = unit._zookeeper_uuid WHERE _bookshelf_id = ?"
            + " AND _rating == '01' "
            + " )"
            + "  ORDER BY _display_order;";

    /**
     * Only wires up objects and runs no query, so the database only needs to be open when the DAO
     * methods are called.
     */
    public BookshelfStore(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
        this.localBookStore = new BookDatabase(context, database);
        this.bookshelfTable = new BookshelfDao2(database);
        this.bookShelfIndex = new BookshelfDao(database);
        this.bookshelfSetDao = new BookshelfSetDao();
        this.bookshelfDao = new ShelfDao();
        this.bookshelfBookDao = new BookshelfBookDao();
        this.bookIdsDao = new BookIdsDao();
        this.emptyDao = new EmptyHolder();
    }

    /**
     * Has no members; the emptyDao field only holds an instance of it.
     */
    public class EmptyHolder {
    }

    /**
     * Writes shelf membership at the lowest level: the _book_ids text of a bookshelves row, and
     * the _bookshelf_id and _display_order columns of books_local and sample_books_local.
     */
    public class BookIdsDao {

        /**
         * Throws SQLException when no bookshelves row has this id, and turns a NULL _book_ids into
         * an empty string. Callers therefore get either a string or an exception, never null.
         */
        String getBookIds(Long bookshelfId) {
            Cursor cursor = BookshelfStore.this.database.rawQuery(
                    "SELECT _book_ids "
                            + " FROM bookshelves "
                            + " WHERE _id = ?",
                    new String[]{String.valueOf(bookshelfId)});

            try {
                // カーソルのカウントが0の場合、対象の本棚が存在しない
                int count = cursor.getCount();
                if (count == 0) {
                    throw new SQLException("not found bookshelves row");
                }

                cursor.moveToFirst();
                String bookIds = cursor.getString(cursor.getColumnIndex("_book_ids"));
                return bookIds == null ? "" : bookIds;
            } finally {
                cursor.close();
            }
        }

        /**
         * Replaces the whole _book_ids text of one shelf. ids is bound as a parameter, while the
         * numeric shelf id is written into the SQL text. The new value is logged only when
         * KReaderLog.enabled is set.
         */
        void updateBookIds(long shelfId, String ids) {
            String sql =
                    " UPDATE bookshelves SET _book_ids ="
                            + " ? "
                            + "WHERE _id = " + shelfId;
            BookshelfStore.this.database.execSQL(sql, new Object[]{ids});
            if (KReaderLog.enabled) {
                KReaderLog.debug("★★★本棚ID:" + shelfId + " 変更後book_ids:" + ids);
            }
        }

        /**
         * cases must be WHEN ... THEN ... clauses for CASE _uuid, and uuids must be a quoted,
         * comma-separated list that AppStrings.listSuffix follows. For example, cases WHEN 'a'
         * THEN 0 WHEN 'b' THEN 1 with uuids 'a','b' gives a order 0 and b order 1, and moves both
         * to shelfId. A uuid in the list with no WHEN clause gets a NULL display order, because
         * the CASE has no ELSE.
         */
        void updateBooksOrder(long shelfId, String cases, String uuids) {
            String sql = " UPDATE books_local SET _display_order = "
                    + " CASE _uuid" + cases
                    + " END "
                    + " , _bookshelf_id = " + shelfId
                    + " WHERE _uuid IN (" + uuids + AppStrings.listSuffix;
            BookshelfStore.this.database.execSQL(sql);
        }

        /**
         * Runs the same statement as updateBooksOrder against sample_books_local, with the same
         * formats for cases and uuids. The two methods are separate because regular and sample
         * books live in different tables.
         */
        void updateSampleBooksOrder(long shelfId, String cases, String uuids) {
            String sql = " UPDATE sample_books_local SET _display_order = "
                    + " CASE _uuid" + cases
                    + " END "
                    + " , _bookshelf_id = " + shelfId
                    + " WHERE _uuid IN (" + uuids + AppStrings.listSuffix;
            BookshelfStore.this.database.execSQL(sql);
        }

        /**
         * BookEntry objects are the sample books, since loadBooks builds them from rows tagged
         * _is_sample 'true'. They are therefore updated in sample_books_local, and every other
         * book in books_local.
         */
        void updateBookPlacement(BookInfoSource book, long bookshelfId, int displayOrder) {
            String table;
            if (book instanceof BookEntry) {
                table = "sample_books_local";
            } else {
                table = "books_local";
            }
            String sql =
                    " UPDATE " + table
                            + " SET _bookshelf_id = ?, _display_order = ? "
                            + " WHERE _uuid = ? ";
            // getVersion() is bound as the uuid, as it is throughout this class. A book with no
            // row in the chosen table is left as it is, without an error.
            BookshelfStore.this.database.execSQL(sql, new Object[]{bookshelfId, displayOrder, book.getVersion()});
        }

        /**
         * For the BookshelfStore2.MINUS_ONE shelf, the new order is the number of books already on
         * that shelf across both tables, which puts the book after them: with three books there,
         * the order becomes 3. For any other shelf, the order is what EpubTextUtils.indexOfBookId
         * returns for the shelf's _book_ids. In both cases updateBookPlacement then sets the
         * book's _bookshelf_id and _display_order.
         */
        void placeBookInShelf(BookInfoSource book, long shelfId) {
            int displayOrder;
            boolean isUnsortedShelf = BookshelfStore2.MINUS_ONE == shelfId;

            Cursor localBookCursor;
            if (isUnsortedShelf) {
                String sql = " SELECT COUNT(_id) "
                        + " FROM ("
                        + " SELECT _id "
                        + " FROM books_local WHERE _bookshelf_id = ? "
                        + " UNION "
                        + " SELECT _id "
                        + " FROM sample_books_local WHERE _bookshelf_id = ?"
                        + " )";
                localBookCursor = BookshelfStore.this.database.rawQuery(sql,
                        new String[]{Long.toString(shelfId), Long.toString(shelfId)});
            } else {
                // The constant 0 column keeps getInt(0) valid for both queries. On this branch its
                // value is replaced by the indexOfBookId result.
                String sql = " SELECT 0 AS DUMMY_DISPLAY_ORDER , _book_ids FROM bookshelves WHERE _id = ? ";
                localBookCursor = BookshelfStore.this.database.rawQuery(sql,
                        new String[]{Long.toString(shelfId)});
            }

            try {
                // Only the named-shelf query can return no rows, when the shelf id has no
                // bookshelves row; COUNT always yields one row. Order 0 is then used and the book
                // is still placed.
                if (localBookCursor.getCount() == 0) {
                    displayOrder = 0;
                } else {
                    localBookCursor.moveToFirst();
                    displayOrder = localBookCursor.getInt(0);
                    if (!isUnsortedShelf) {
                        displayOrder = EpubTextUtils.indexOfBookId(localBookCursor.getString(localBookCursor.getColumnIndex("_book_ids")),
                                null, shelfId);
                    }
                }
                // The placement is written inside the try, so the cursor is closed even when the
                // update throws.
                updateBookPlacement(book, shelfId, displayOrder);
            } finally {
                localBookCursor.close();
            }
        }
    }

    /**
     * Handles per-shelf rows: deletion across the shelf tables, lookups between uuid and id, and
     * updates of the cover flag, name, order, skin and style size.
     */
    public class ShelfDao {
        /**
         * ids is a comma-separated id list written directly into each IN clause. The four deletes
         * run one after another without their own transaction, so a caller that needs all or none
         * of them must wrap the call in one. Book rows keep their _bookshelf_id; only tables on
         * the shelf side are cleared.
         */
        public void deleteBookshelves(String ids) {
            String sql = " DELETE FROM bookshelves WHERE _id IN (" + ids + AppStrings.listSuffix;
            BookshelfStore.this.database.execSQL(sql);
            String sql2 = " DELETE FROM bookshelves_uuid WHERE _id IN (" + ids + AppStrings.listSuffix;
            BookshelfStore.this.database.execSQL(sql2);
            String sql3 = " DELETE FROM cover WHERE _book_shelf_id IN (" + ids + AppStrings.listSuffix;
            BookshelfStore.this.database.execSQL(sql3);
            String sql4 = " DELETE FROM bookshelf_books WHERE _id IN (" + ids + AppStrings.listSuffix;
            BookshelfStore.this.database.execSQL(sql4);
        }

        /**
         * Has three results: 0 for a null uuid, -1 when bookshelves_uuid has no matching row, and
         * the stored id otherwise. releaseBooksFromShelves passes whatever comes back on as a
         * shelf id.
         */
        public long findIdByUuid(String uuid) {
            // uuid が null の場合は0を返す
            if (uuid == null) {
                return 0;
            }

            String sql = "SELECT _id "
                    + "FROM bookshelves_uuid "
                    + "WHERE _uuid = ?";
            Cursor cursor = BookshelfStore.this.database.rawQuery(sql, new String[]{uuid});
            try {
                // カーソルのカウントが1未満の場合、対象が存在しない
                int count = cursor.getCount();
                if (count < 1) {
                    return -1;
                }

                cursor.moveToFirst();
                return cursor.getLong(cursor.getColumnIndex("_id"));
            } finally {
                cursor.close();
            }
        }

        /**
         * Does the reverse of findIdByUuid. Returns null when no row has the id, and the first row
         * when several do.
         */
        public String findUuidById(long id) {
            String sql = "SELECT _uuid "
                    + "FROM bookshelves_uuid "
                    + "WHERE _id = ?";
            Cursor cursor = BookshelfStore.this.database.rawQuery(sql, new String[]{Long.toString(id)});
            try {
                // カーソルのカウントが1未満の場合、対象が存在しない
                int count = cursor.getCount();
                if (count < 1) {
                    return null;
                }

                cursor.moveToFirst();
                return cursor.getString(cursor.getColumnIndex("_uuid"));
            } finally {
                cursor.close();
            }
        }

        /**
         * 表示順の昇順で並べられたUUID一覧を取得します。
         *
         * @return 表示順の昇順で並べられたUUID一覧
         */
        public LinkedList listUuids() {
            // The LEFT OUTER JOIN keeps shelves that have no bookshelves_uuid row. For those,
            // _uuid reads as null and a null entry is added, so the list has one entry per
            // bookshelves row, in ascending _display_order.
            String sql = "SELECT * , BS._id FROM bookshelves AS BS"
                    + " LEFT OUTER JOIN bookshelves_uuid AS U"
                    + " ON U._id = BS._id"
                    + " ORDER BY BS._display_order"; //表示順

            Cursor cursor = BookshelfStore.this.database.rawQuery(sql, null);
            LinkedList uuids = new LinkedList();
            try {
                while (cursor.moveToNext()) {
                    uuids.add(cursor.getString(cursor.getColumnIndex("_uuid")));
                }
            } finally {
                cursor.close();
            }
            return uuids;
        }

        /**
         * Sets the flag on every cover row of the shelf; both values are bound as strings.
         */
        public void updateCoverDisplayFlag(String displayFlag, String bookShelfId) {
            String sql = " UPDATE cover SET _display_flg = ? "
                    + " WHERE _book_shelf_id = ?";
            BookshelfStore.this.database.execSQL(sql, new String[]{displayFlag, bookShelfId});
        }

        public void updateName(String name, String bookShelfId) {
            String sql =
                    " UPDATE bookshelves SET _name = ? "
                            + " WHERE _id = ? ";
            BookshelfStore.this.database.execSQL(sql, new String[]{name, bookShelfId});
        }

        public void updateDisplayOrder(long bookshelfId, int displayOrder) {
            String sql =
                    " UPDATE bookshelves SET _display_order = ? "
                            + " WHERE _id = ? ";
            BookshelfStore.this.database.execSQL(sql, new String[]{String.valueOf(displayOrder), String.valueOf(bookshelfId)});
        }

        public void updateSkinId(long bookshelfId, String skinId) {
            String sql =
                    " UPDATE bookshelves SET _skin_id = ? "
                            + " WHERE _id = ? ";
            BookshelfStore.this.database.execSQL(sql, new String[]{skinId, String.valueOf(bookshelfId)});
        }

        public void updateStyleSize(String styleSize, String bookshelfId) {
            String sql =
                    " UPDATE bookshelves SET _style_size = ? "
                            + " WHERE _id = ? ";
            BookshelfStore.this.database.execSQL(sql, new String[]{styleSize, bookshelfId});
        }
    }

    /**
     * Handles shelf contents: loading and counting books, renumbering the unsorted shelf, trimming
     * a shelf, and moving the books of released shelves.
     */
    public class BookshelfBookDao {

        /**
         * This class never assigns these three maps, so their getters return null unless other
         * code sets the fields.
         */
        HashMap bookIndexes;
        HashMap shelfIndexes;
        HashMap bookTitles;
        /**
         * A separate BookDatabase over the outer context and database, used to look up books, bind
         * cursor rows and call isDownloaded.
         */
        BookDatabase localBookDao = new BookDatabase(BookshelfStore.this.context, BookshelfStore.this.database);

        BookshelfBookDao() {
        }

        /**
         * Matches books on their _bookshelf_id column, not on the shelf's _book_ids text, and
         * returns the open cursor, which the caller must close. The safe search preference is read
         * on each call, and both placeholders take the same shelf id.
         */
        Cursor queryBooksInShelf(Long bookshelfId) {
            String query;
            boolean safeSearchModeState = AppPreferences.isSafeSearchModeState(context);
            if (safeSearchModeState) {
                query = " SELECT * FROM ("
                        + "  SELECT 'false' AS _is_sample, *, s._title FROM books_server AS s"
                        + "  JOIN books_local AS l"
                        + "   ON l._uuid = s._uuid"
                        + " LEFT OUTER JOIN ZOO AS unit"
                        + "    ON l._uuid = unit._zookeeper_uuid"
                        + " LEFT OUTER JOIN reading_stat AS reading"
                        + "    ON l._uuid = reading._reading_stat_uuid"
                        + " WHERE _bookshelf_id = ?"
                        + " AND (_rating == '01' "
                        + " OR _rating IS NULL) "
                        + " UNION"
                        + "  SELECT 'true' AS _is_sample, *, s._title FROM sample_books_server AS s"
                        + "  JOIN sample_books_local AS l"
                        + "   ON l._uuid = s._uuid"
                        + " LEFT OUTER JOIN ZOO AS unit"
                        + "    ON l._uuid = unit._zookeeper_uuid"
                        + " LEFT OUTER JOIN reading_stat AS reading"
                        + "    ON l._uuid = reading._reading_stat_uuid"
                        + " WHERE _bookshelf_id = ?"
                        + " AND _rating == '01' "
                        + " )"
                        + "  ORDER BY"
                        + "    _display_order ASC";
            } else {
                query = " SELECT * FROM ("
                        + "  SELECT 'false' AS _is_sample, *, s._title FROM books_server AS s"
                        + "  JOIN books_local AS l"
                        + "   ON l._uuid = s._uuid"
                        + " LEFT OUTER JOIN ZOO AS unit"
                        + "    ON l._uuid = unit._zookeeper_uuid"
                        + " LEFT OUTER JOIN reading_stat AS reading"
                        + "    ON l._uuid = reading._reading_stat_uuid"
                        + " WHERE _bookshelf_id = ?"
                        + " UNION"
                        + "  SELECT 'true' AS _is_sample, *, s._title FROM sample_books_server AS s"
                        + "  JOIN sample_books_local AS l"
                        + "   ON l._uuid = s._uuid"
                        + " LEFT OUTER JOIN ZOO AS unit"
                        + "    ON l._uuid = unit._zookeeper_uuid"
                        + " LEFT OUTER JOIN reading_stat AS reading"
                        + "    ON l._uuid = reading._reading_stat_uuid"
                        + " WHERE _bookshelf_id = ? )"
                        + "  ORDER BY"
                        + "    _display_order ASC";
            }
            return BookshelfStore.this.database.rawQuery(query, new String[]{bookshelfId.toString(), bookshelfId.toString()});
        }

        // 末尾 top 冊を本棚から外し、残りの UUID を _book_ids に書き戻す
        public void removeLastBooks(Long bookshelfId, int top) {
            // Worked example: loadBooks returns 5 books in ascending _display_order and top is 2,
            // so i is 3. Books 0 to 2 are kept and written back to _book_ids, and books 3 and 4
            // are taken off. If top is larger than the count, i is negative and every book is
            // taken off. If top is 0 or less, none is.
            BookshelfDao2 localBookshelfStore = new BookshelfDao2(BookshelfStore.this.database);
            List<String> fileUuids = new ArrayList<String>();
            BookInfoSource[] infoList = this.loadBooks(bookshelfId);
            int i = infoList.length - top;
            for (int j = 0; j < infoList.length; j++) {
                String uuid = infoList[j].getVersion();
                if (j >= i) {
                    BookInfoSource info = this.localBookDao.findBook(uuid);
                    // A removed book whose getLastPage() is above 1 is not moved to the unsorted
                    // shelf. Instead, isDownloaded is called once for each other shelf, with this
                    // shelf's id and that shelf's id. Every other removed book goes to
                    // BookshelfStore2.MINUS_ONE through placeBookInShelf.
                    if (info.getLastPage() > 1) {
                        if (KReaderLog.enabled) {
                            KReaderLog.warn("★★★ 複数本棚に格納されているため、未整理に移動しないで現在の本棚から削除する。uuid:" + info.getVersion() + AppStrings.fieldSeparator + info.getTitle());
                        }
                        BookshelfDao2.ShelfSummary[] shelfList = localBookshelfStore.loadAllShelves();
                        for (int k = 0; k < shelfList.length; k++) {
                            BookshelfDao2.ShelfSummary shelf = shelfList[k];
                            if (!String.valueOf(bookshelfId).equals(String.valueOf(shelf.id))) {
                                localBookDao.isDownloaded(context, uuid, uuid, bookshelfId.toString(), String.valueOf(shelf.id));
                            }
                        }
                        continue;
                    }
                    BookshelfStore.this.bookIdsDao.placeBookInShelf(infoList[j], BookshelfStore2.MINUS_ONE);
                    continue;
                }
                fileUuids.add(uuid);
            }
            // The kept uuids are joined with AppStrings.listSeparator in the order they were
            // loaded, so they keep their relative order in the new text.
            String removedIds = EpubTextUtils.joinStrings(fileUuids.toArray(new String[0]), AppStrings.listSeparator);
            updateBookIds(bookshelfId, removedIds);
        }

        /**
         * Returns 0 when the context is null or safe search is off, so books count as hidden only
         * in safe search mode. Counts books whose _rating differs from '01'. A NULL rating
         * compares as unknown and is not counted, which matches the reads that keep regular books
         * with a NULL rating visible.
         */
        int countHiddenBooks(Long bookshelfId) {
            if (BookshelfStore.this.context == null) {
                return 0;
            }

            String query;
            int hiddenCount = 0;
            boolean safeSearchModeState = AppPreferences.isSafeSearchModeState(context);
            if (!safeSearchModeState) {
                return hiddenCount;
            }

            // The unsorted shelf is matched on _bookshelf_id, and any other shelf on the LIKE
            // against its _book_ids. countVisibleBooks uses the same split, so both counts cover
            // the same books.
            if (BookshelfStore2.MINUS_ONE.equals(bookshelfId)) {
                query = " SELECT COUNT(*) FROM ("
                        + " SELECT s._uuid FROM books_server AS s"
                        + "  JOIN books_local AS l"
                        + " ON l._uuid = s._uuid"
                        + " WHERE _bookshelf_id = ? AND _rating != "
                        + "'01' "
                        + " UNION"
                        + "  SELECT s._uuid FROM sample_books_server AS s"
                        + "  JOIN sample_books_local AS l"
                        + " ON l._uuid = s._uuid"
                        + " WHERE _bookshelf_id = ? AND _rating != "
                        + "'01' )";
            } else {
                query = " SELECT COUNT(*) FROM ("
                        + " SELECT s._uuid FROM books_server AS s"
                        + "  JOIN ( SELECT x.* FROM books_local AS x"
                        + "  JOIN bookshelves AS y"
                        + "    ON y._book_ids LIKE '%' || x._uuid || '%'"
                        + "    AND y._id = ? ) AS l ON l._uuid = s._uuid"
                        + " WHERE _rating != "
                        + "'01' "
                        + " UNION"
                        + "  SELECT s._uuid FROM sample_books_server AS s"
                        + "  JOIN ( SELECT x.* FROM sample_books_local AS x"
                        + "  JOIN bookshelves AS y"
                        + "    ON y._book_ids LIKE '%' || x._uuid || '%'"
                        + "    AND y._id = ? ) AS l ON l._uuid = s._uuid"
                        + " WHERE _rating != "
                        + "'01' )";
            }
            Cursor cursor = BookshelfStore.this.database.rawQuery(query,
                    new String[]{bookshelfId.toString(), bookshelfId.toString()});
            try {
                // COUNT(*) always returns exactly one row, so moveToFirst needs no check.
                cursor.moveToFirst();
                hiddenCount = cursor.getInt(0);
            } finally {
                cursor.close();
            }
            return hiddenCount;
        }

        /**
         * The visible count is the total minus the hidden count. A shelf with 10 books, 3 of them
         * rated other than '01', gives 7 in safe search mode and 10 otherwise, because
         * countHiddenBooks then returns 0.
         */
        public int countVisibleBooks(Long bookshelfId) {
            int totalCount;
            int hiddenCount;
            String query;
            if (BookshelfStore2.MINUS_ONE.equals(bookshelfId)) {
                query = " SELECT COUNT(*) FROM ( SELECT s._uuid FROM books_server AS s"
                        + "  JOIN books_local AS l ON l._uuid = s._uuid"
                        + " WHERE _bookshelf_id = ?"
                        + " UNION"
                        + "  SELECT s._uuid FROM sample_books_server AS s"
                        + "  JOIN sample_books_local AS l ON l._uuid = s._uuid"
                        + " WHERE _bookshelf_id = ?)";
            } else {
                query = " SELECT COUNT(*) FROM (" +
                        " SELECT s._uuid FROM books_server AS s" +
                        "  JOIN ( SELECT x.* FROM books_local AS x" +
                        "  JOIN bookshelves AS y" +
                        "    ON y._book_ids LIKE '%' || x._uuid || '%'" +
                        "    AND y._id = ? ) AS l ON l._uuid = s._uuid" +
                        " UNION" +
                        "  SELECT s._uuid FROM sample_books_server AS s" +
                        "  JOIN ( SELECT x.* FROM sample_books_local AS x" +
                        "  JOIN bookshelves AS y" +
                        "    ON y._book_ids LIKE '%' || x._uuid || '%'" +
                        "    AND y._id = ? ) AS l ON l._uuid = s._uuid)";
            }
            Cursor cursor = BookshelfStore.this.database.rawQuery(query,
                    new String[]{bookshelfId.toString(), bookshelfId.toString()});
            try {
                cursor.moveToFirst();
                totalCount = cursor.getInt(0);
                // The hidden count is fetched while the total cursor is still open; the finally
                // block closes that cursor either way.
                hiddenCount = this.countHiddenBooks(bookshelfId);
            } finally {
                cursor.close();
            }
            return totalCount - hiddenCount;
        }

        /**
         * Chooses its SQL in two steps: first a query that matches _book_ids with LIKE for a named
         * shelf, then, for BookshelfStore2.MINUS_ONE or MINUS_TWO, a query on the _bookshelf_id
         * column instead. With a null context no rating filter is applied. With safe search on,
         * regular books need _rating '01' or NULL, and sample books need '01'.
         */
        public BookInfoSource[] loadBooks(Long shelfId) {
            String script;
            if (context != null) {
                boolean safeSearchModeState = AppPreferences.isSafeSearchModeState(context);
                if (safeSearchModeState) {
                    // y._id is aliased to _bookshelf_id, so the WHERE keeps rows whose shelf's
                    // _book_ids contains the book. A book on two shelves yields a row for each,
                    // and only the row for the requested shelf remains.
                    script = " SELECT * FROM ("
                            + "  SELECT 'false' AS _is_sample, *, s._title FROM books_server AS s"
                            + "  JOIN ("
                            + "  SELECT y._id AS _bookshelf_id, y._book_ids, x.*"
                            + "  FROM books_local AS x LEFT OUTER JOIN bookshelves AS y"
                            + "   ON y._book_ids LIKE '%' || x._uuid || '%'"
                            + "  ) AS l"
                            + "   ON l._uuid = s._uuid"
                            + " LEFT OUTER JOIN ZOO AS unit"
                            + "    ON l._uuid = unit._zookeeper_uuid" +
                            " LEFT OUTER JOIN reading_stat AS reading"
                            + "    ON l._uuid = reading._reading_stat_uuid"
                            + " WHERE _bookshelf_id = ?"
                            + " AND (_rating == '01' "
                            + " OR _rating IS NULL) "
                            + " UNION"
                            + "  SELECT 'true' AS _is_sample, *, s._title FROM sample_books_server AS s"
                            + "  JOIN ("
                            + "  SELECT y._id AS _bookshelf_id, y._book_ids, x.*"
                            + "  FROM sample_books_local AS x LEFT OUTER JOIN bookshelves AS y"
                            + "   ON y._book_ids LIKE '%' || x._uuid || '%'"
                            + "  ) AS l"
                            + "   ON l._uuid = s._uuid"
                            + " LEFT OUTER JOIN ZOO AS unit"
                            + "    ON l._uuid = unit._zookeeper_uuid"
                            + " LEFT OUTER JOIN reading_stat AS reading"
                            + "    ON l._uuid = reading._reading_stat_uuid"
                            + " WHERE _bookshelf_id = ?"
                            + " AND _rating == '01' "
                            + " )"
                            + "  ORDER BY"
                            + "    _display_order ASC";
                } else {
                    script = " SELECT * FROM ("
                            + "  SELECT 'false' AS _is_sample, *, s._title FROM books_server AS s"
                            + "  JOIN ("
                            + "  SELECT y._id AS _bookshelf_id, y._book_ids, x.*"
                            + "  FROM books_local AS x LEFT OUTER JOIN bookshelves AS y"
                            + "   ON y._book_ids LIKE '%' || x._uuid || '%'"
                            + "  ) AS l"
                            + "   ON l._uuid = s._uuid"
                            + " LEFT OUTER JOIN ZOO AS unit"
                            + "    ON l._uuid = unit._zookeeper_uuid"
                            + " LEFT OUTER JOIN reading_stat AS reading"
                            + "    ON l._uuid = reading._reading_stat_uuid"
                            + " WHERE _bookshelf_id = ? UNION"
                            + "  SELECT 'true' AS _is_sample, *, s._title FROM sample_books_server AS s"
                            + "  JOIN ("
                            + "  SELECT y._id AS _bookshelf_id, y._book_ids, x.*"
                            + "  FROM sample_books_local AS x LEFT OUTER JOIN bookshelves AS y"
                            + "   ON y._book_ids LIKE '%' || x._uuid || '%'"
                            + "  ) AS l"
                            + "   ON l._uuid = s._uuid"
                            + " LEFT OUTER JOIN ZOO AS unit"
                            + "    ON l._uuid = unit._zookeeper_uuid"
                            + " LEFT OUTER JOIN reading_stat AS reading"
                            + "    ON l._uuid = reading._reading_stat_uuid"
                            + " WHERE _bookshelf_id = ? )"
                            + "  ORDER BY"
                            + "    _display_order ASC";
                }
            } else {
                script = " SELECT * FROM ("
                        + "  SELECT 'false' AS _is_sample, *, s._title FROM books_server AS s"
                        + "  JOIN ("
                        + "  SELECT y._id AS _bookshelf_id, y._book_ids, x.*"
                        + "  FROM books_local AS x LEFT OUTER JOIN bookshelves AS y"
                        + "   ON y._book_ids LIKE '%' || x._uuid || '%'"
                        + "  ) AS l"
                        + "   ON l._uuid = s._uuid"
                        + " LEFT OUTER JOIN ZOO AS unit"
                        + "    ON l._uuid = unit._zookeeper_uuid"
                        + " LEFT OUTER JOIN reading_stat AS reading"
                        + "    ON l._uuid = reading._reading_stat_uuid"
                        + " WHERE _bookshelf_id = ? UNION"
                        + "  SELECT 'true' AS _is_sample, *, s._title FROM sample_books_server AS s"
                        + "  JOIN ("
                        + "  SELECT y._id AS _bookshelf_id, y._book_ids, x.*"
                        + "  FROM sample_books_local AS x LEFT OUTER JOIN bookshelves AS y"
                        + "   ON y._book_ids LIKE '%' || x._uuid || '%'"
                        + "  ) AS l"
                        + "   ON l._uuid = s._uuid"
                        + " LEFT OUTER JOIN ZOO AS unit"
                        + "    ON l._uuid = unit._zookeeper_uuid"
                        + " LEFT OUTER JOIN reading_stat AS reading"
                        + "    ON l._uuid = reading._reading_stat_uuid"
                        + " WHERE _bookshelf_id = ? )"
                        + "  ORDER BY"
                        + "    _display_order ASC";
            }

            BookInfoSource[] bookList;
            BookInfoSource book;
            // これらの本棚では _bookshelf_id で直接絞り込む
            if (BookshelfStore2.MINUS_ONE.equals(shelfId) || BookshelfStore2.MINUS_TWO.equals(shelfId)) {
                // These two shelves are found by the _bookshelf_id column, not by _book_ids, using
                // the same rating rules as the queries above.
                if (context != null) {
                    boolean safeSearchModeState = AppPreferences.isSafeSearchModeState(context);
                    if (safeSearchModeState) {
                        script = " SELECT * FROM ("
                                + "  SELECT 'false' AS _is_sample, *, s._title FROM books_server AS s"
                                + "  JOIN books_local AS l"
                                + "   ON l._uuid = s._uuid"
                                + " LEFT OUTER JOIN ZOO AS unit"
                                + "    ON l._uuid = unit._zookeeper_uuid"
                                + " LEFT OUTER JOIN reading_stat AS reading"
                                + "    ON l._uuid = reading._reading_stat_uuid"
                                + " WHERE _bookshelf_id = ?"
                                + " AND (_rating == '01' "
                                + " OR _rating IS NULL) "
                                + " UNION"
                                + "  SELECT 'true' AS _is_sample, *, s._title FROM sample_books_server AS s"
                                + "  JOIN sample_books_local AS l"
                                + "   ON l._uuid = s._uuid"
                                + " LEFT OUTER JOIN ZOO AS unit"
                                + "    ON l._uuid = unit._zookeeper_uuid"
                                + " LEFT OUTER JOIN reading_stat AS reading"
                                + "    ON l._uuid = reading._reading_stat_uuid"
                                + " WHERE _bookshelf_id = ?"
                                + " AND _rating == '01' "
                                + " )"
                                + "  ORDER BY"
                                + "    _display_order ASC";
                    } else {
                        script = " SELECT * FROM ("
                                + "  SELECT 'false' AS _is_sample, *, s._title FROM books_server AS s"
                                + "  JOIN books_local AS l"
                                + "   ON l._uuid = s._uuid"
                                + " LEFT OUTER JOIN ZOO AS unit"
                                + "    ON l._uuid = unit._zookeeper_uuid"
                                + " LEFT OUTER JOIN reading_stat AS reading"
                                + "    ON l._uuid = reading._reading_stat_uuid"
                                + " WHERE _bookshelf_id = ? UNION"
                                + "  SELECT 'true' AS _is_sample, *, s._title FROM sample_books_server AS s"
                                + "  JOIN sample_books_local AS l"
                                + "   ON l._uuid = s._uuid"
                                + " LEFT OUTER JOIN ZOO AS unit"
                                + "    ON l._uuid = unit._zookeeper_uuid"
                                + " LEFT OUTER JOIN reading_stat AS reading"
                                + "    ON l._uuid = reading._reading_stat_uuid"
                                + " WHERE _bookshelf_id = ? )"
                                + "  ORDER BY"
                                + "    _display_order ASC";
                    }
                } else {
                    script = " SELECT * FROM ("
                            + "  SELECT 'false' AS _is_sample, *, s._title FROM books_server AS s"
                            + "  JOIN books_local AS l"
                            + "   ON l._uuid = s._uuid"
                            + " LEFT OUTER JOIN ZOO AS unit"
                            + "    ON l._uuid = unit._zookeeper_uuid"
                            + " LEFT OUTER JOIN reading_stat AS reading"
                            + "    ON l._uuid = reading._reading_stat_uuid"
                            + " WHERE _bookshelf_id = ? UNION"
                            + "  SELECT 'true' AS _is_sample, *, s._title FROM sample_books_server AS s"
                            + "  JOIN sample_books_local AS l"
                            + "   ON l._uuid = s._uuid"
                            + " LEFT OUTER JOIN ZOO AS unit"
                            + "    ON l._uuid = unit._zookeeper_uuid"
                            + " LEFT OUTER JOIN reading_stat AS reading"
                            + "    ON l._uuid = reading._reading_stat_uuid"
                            + " WHERE _bookshelf_id = ? )"
                            + "  ORDER BY"
                            + "    _display_order ASC";
                }
            }

            Cursor fullCursor = BookshelfStore.this.database.rawQuery(script,
                    new String[]{shelfId.toString(), shelfId.toString()});

            try {
                // The array is sized from the row count, and each book is stored at its cursor
                // position, so the array follows the query's _display_order.
                bookList = new BookInfoSource[fullCursor.getCount()];
                while (fullCursor.moveToNext()) {

                    // The literal _is_sample column decides the class: BookEntry for sample rows
                    // and BookRecord for the rest. updateBookPlacement later uses that class to
                    // send writes to the matching table.
                    boolean isSample = "true".equals(fullCursor.getString(fullCursor.getColumnIndex("_is_sample")));
                    if (isSample) {
                        book = new BookEntry(fullCursor.getString(fullCursor.getColumnIndex("_uuid")));
                    } else {
                        book = new BookRecord(fullCursor.getString(fullCursor.getColumnIndex("_uuid")));
                    }

                    // bindBook fills the book's remaining fields from the current row.
                    localBookDao.bindBook(book, fullCursor);

                    bookList[fullCursor.getPosition()] = book;
                }
            } finally {
                fullCursor.close();
            }

            return bookList;
        }

        /**
         * Rewrites the display orders of the unsorted shelf to 0..n-1, keeping their current
         * order. For example, orders 2, 5, 9 become 0, 1, 2 with three updates, while 0, 1, 4
         * needs only the third update. All rows are copied into the lists before any update runs.
         * Because queryBooksInShelf applies the safe search filter, hidden books keep their old
         * orders in that mode.
         */
        public void renumberDisplayOrder() {

            // サンプルブック対応
            SampleBookDao sampleBookDao = new SampleBookDao(BookshelfStore.this.database);

            // Only the BookshelfStore2.MINUS_ONE shelf is renumbered, so the loop body runs once.
            for (Long bookshelfId : Collections.singletonList(BookshelfStore2.MINUS_ONE)) {

                // 現表示順を記憶する
                List<String> bookUuidList = new ArrayList<String>();
                List<Integer> displayOrderList = new ArrayList<Integer>();
                List<Boolean> isSampleBookList = new ArrayList<Boolean>();

                Cursor cursor = this.queryBooksInShelf(bookshelfId);
                try {
                    while (cursor.moveToNext()) {
                        boolean isSample = "true".equals(cursor.getString(cursor.getColumnIndex("_is_sample")));
                        String uuid = cursor.getString(cursor.getColumnIndex("_uuid"));
                        bookUuidList.add(uuid);
                        displayOrderList.add(cursor.getInt(cursor.getColumnIndex("_display_order")));
                        isSampleBookList.add(isSample);
                    }
                    for (int i = 0; i < bookUuidList.size(); i++) {
                        int displayOrder = displayOrderList.get(i);
                        if (displayOrder == i) { // 現表示順＝新表示順
                            continue;
                        }
                        boolean isSample = isSampleBookList.get(i);
                        // Sample rows are updated through SampleBookDao, and regular rows are
                        // updated in books_local directly.
                        if (isSample) {
                            sampleBookDao.updateDisplayOrder(bookUuidList.get(i), i);
                        } else {
                            BookshelfStore.this.database.execSQL(" UPDATE books_local SET _display_order = ? WHERE _uuid = ?",
                                    new Object[]{i, bookUuidList.get(i)});
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        /**
         * Delegates to BookIdsDao.getBookIds, which throws SQLException for an unknown shelf.
         */
        public String getBookIds(Long shelfId) {
            return bookIdsDao.getBookIds(shelfId);
        }

        public HashMap getShelfIndexes() {
            return this.shelfIndexes;
        }

        public HashMap getBookTitles() {
            return this.bookTitles;
        }

        /**
         * プロダクトIDからUUIDを取得します。
         *
         * @param productId プロダクトID
         * @return UUID
         */
        public String findUuidByProductId(String productId) {
            // Returns null when no product_id row matches, and the first row's uuid otherwise. The
            // cursor is closed on both branches.
            String uuid = null;
            String query = " SELECT _uuid FROM product_id WHERE _product_id = ?";
            Cursor cursor = BookshelfStore.this.database.rawQuery(query, new String[]{productId});
            int count = cursor.getCount();
            if (count != 0) {
                cursor.moveToFirst();
                try {
                    uuid = cursor.getString(0);
                } finally {
                    cursor.close();
                }
            } else {
                cursor.close();
            }
            return uuid;
        }

        public HashMap getBookIndexes() {
            return this.bookIndexes;
        }

        /*
         * Per shelf (the server's shelf id), the books that a sync keeps on it besides the server's
         * list (AutoSyncBookshelfReceiverUtil.updateBookIds): those already on it, its local ones and
         * the owned ones. Nothing in this version records them, so they stay empty and the server's
         * list alone makes up the shelf.
         */
        private final HashMap<String, List<String>> shelfBooks = new HashMap<String, List<String>>();
        private final HashMap<String, List<String>> localBooks = new HashMap<String, List<String>>();
        private final HashMap<String, List<String>> ownedBooks = new HashMap<String, List<String>>();

        /**
         * Each getter returns the map itself, so entries one caller adds are seen by every later
         * caller.
         */
        public HashMap<String, List<String>> getShelfBooks() {
            return this.shelfBooks;
        }

        public HashMap<String, List<String>> getLocalBooks() {
            return this.localBooks;
        }

        public HashMap<String, List<String>> getOwnedBooks() {
            return this.ownedBooks;
        }

        /**
         * Removes the shelf rows (bookshelf_books) of books that no book table holds any more: the
         * tables the shelf's queries join a row with (books_local, sample_books_local,
         * external_link_product).
         */
        public void deleteUnregisteredBooks() {
            BookshelfStore.this.database.execSQL("DELETE FROM bookshelf_books"
                    + " WHERE _uuid NOT IN (SELECT _uuid FROM books_local)"
                    + " AND _uuid NOT IN (SELECT _uuid FROM sample_books_local)"
                    + " AND _uuid NOT IN (SELECT _uuid FROM external_link_product)");
        }

        /**
         * Same as the two-argument form with smartBackup set to false.
         */
        public String releaseBooksFromShelves(List list) {
            return releaseBooksFromShelves(list, false);
        }

        // 指定された本棚の書籍を所属先の本棚か未整理へ移し、処理した本棚IDを連結して返す
        public String releaseBooksFromShelves(List backup, boolean smartBackup) {
            String bookIdsString = "";
            // Every shelf in the list is handled inside one transaction. If any step throws,
            // endTransaction runs without setTransactionSuccessful and all the updates are rolled
            // back.
            BookshelfStore.this.database.beginTransaction();
            try {
                for (Object uuid1 : backup) {
                    String uuid = (String) uuid1;
                    // Each list entry is a shelf uuid, turned here into the id of the shelf whose
                    // books are listed and moved.
                    long bookshelfId = BookshelfStore.this.bookshelfDao.findIdByUuid(uuid);
                    BookshelfDao2.ShelfOrder order = bookshelfTable.getOrderPair(bookshelfId);
                    List<BookInfoSource> retakedBackup = BookshelfStore.this.localBookStore.listBooksOnShelf(
                            bookshelfId,
                            order.getOrder(),
                            order.getOrderPrev(),
                            false);

                    int lastOrder = 0;
                    // lastOrder is read again for each shelf from
                    // BookDatabase.BOOKSHELF_COUNT_QUERY, and the books sent to the unsorted shelf
                    // get the numbers after it.
                    Cursor cursor = BookshelfStore.this.database.rawQuery(BookDatabase.BOOKSHELF_COUNT_QUERY, null);
                    try {
                        cursor.moveToFirst();
                        lastOrder = cursor.getInt(0);
                    } finally {
                        cursor.close();
                    }

                    List<String> showIdList = new ArrayList<String>();
                    for (BookInfoSource info : retakedBackup) {
                        showIdList.add(info.getVersion());
                    }
                    // findLatestIdsByUuid maps some of the listed uuids to a shelf id. The uuids
                    // are passed as one quoted list built by EpubTextUtils.joinQuoted.
                    Map<String, Long> findRet = BookshelfStore.this.bookShelfIndex.findLatestIdsByUuid(
                            bookshelfId,
                            EpubTextUtils.joinQuoted(showIdList.toArray(new String[0]),
                                    AppStrings.listSeparator));

                    // Two statements are compiled per shelf and closed in the finally block. One
                    // moves a book and sets its order, and the other only changes its shelf. Both
                    // update books_local, keyed by getVersion().
                    SQLiteStatement stmtNoDefaultBookshelf = BookshelfStore.this.database.compileStatement(
                            " UPDATE books_local SET _bookshelf_id = ? , _display_order = ? "
                                    + " WHERE _uuid = ? ");

                    SQLiteStatement stmtDefaultBookshelf = null;

                    try {
                        stmtDefaultBookshelf = BookshelfStore.this.database.compileStatement(
                                " UPDATE books_local SET _bookshelf_id = ? "
                                        + " WHERE _uuid = ? ");
                        for (BookInfoSource b2 : retakedBackup) {
                            String uuid2 = b2.getVersion();
                            // A book mapped to a shelf other than BookshelfStore2.MINUS_ONE only
                            // changes shelf and keeps its _display_order. Any other book goes to
                            // MINUS_ONE with the next number: with lastOrder 7, three such books
                            // get 8, 9 and 10.
                            long bookshelfIdOverride = BookshelfStore2.MINUS_ONE;
                            if (findRet.containsKey(uuid2)) {
                                bookshelfIdOverride = findRet.get(uuid2);
                            }
                            if (bookshelfIdOverride != BookshelfStore2.MINUS_ONE) {
                                stmtDefaultBookshelf.bindLong(1, bookshelfIdOverride);
                                stmtDefaultBookshelf.bindString(2, uuid2);
                                stmtDefaultBookshelf.executeUpdateDelete();
                            } else {
                                ++lastOrder;
                                stmtNoDefaultBookshelf.bindLong(1, bookshelfIdOverride);
                                stmtNoDefaultBookshelf.bindLong(2, lastOrder);
                                stmtNoDefaultBookshelf.bindString(3, uuid2);
                                stmtNoDefaultBookshelf.executeUpdateDelete();
                            }
                        }
                    } finally {
                        if (stmtDefaultBookshelf != null) {
                            stmtDefaultBookshelf.close();
                        }
                        if (stmtNoDefaultBookshelf != null) {
                            stmtNoDefaultBookshelf.close();
                        }
                    }

                    // Each processed shelf appends AppStrings.idPrefix, its id, then a quote and a
                    // comma. The result therefore ends with a comma, and it stays empty for an
                    // empty list.
                    bookIdsString = bookIdsString + AppStrings.idPrefix + bookshelfId + "',";
                }
                // Reached only after every shelf has finished, so a partial run is never
                // committed.
                BookshelfStore.this.database.setTransactionSuccessful();
            } finally {
                BookshelfStore.this.database.endTransaction();
            }

            return bookIdsString;
        }

        /**
         * These three methods pass their arguments unchanged to BookIdsDao, so the string formats
         * described there apply.
         */
        public void updateBookIds(long shelfId, String ids) {
            bookIdsDao.updateBookIds(shelfId, ids);
        }

        public void updateBooksOrder(long shelfId, String cases, String ids) {
            bookIdsDao.updateBooksOrder(shelfId, cases, ids);
        }

        public void updateSampleBooksOrder(long shelfId, String cases, String ids) {
            bookIdsDao.updateSampleBooksOrder(shelfId, cases, ids);
        }
    }

    /**
     * Reads and writes the bookshelf_set table. The getters read only the first row, and the
     * updates have no WHERE, so they change every row.
     */
    public class BookshelfSetDao {

        /**
         * テーブル bookshelf_set にデータが存在しているかを取得します。
         *
         * @return テーブル bookshelf_set にデータがある場合は「true」
         */
        public boolean hasBookshelfSet() {
            // COUNT(1) always returns one row, so this method works on an empty table and is the
            // check to make before calling the other getters.
            String query = "SELECT COUNT(1) FROM bookshelf_set";
            Cursor cursor = BookshelfStore.this.database.rawQuery(query, null);
            int count = 0;
            cursor.moveToFirst();
            try {
                count = cursor.getInt(0);
            } finally {
                cursor.close();
            }
            return count <= 0 ? false : true;

        }

        /**
         * テーブル bookshelf_set の _BOOKSHELF_SET_ID を取得します。
         *
         * @return テーブル bookshelf_set の _BOOKSHELF_SET_ID
         */
        public String getBookshelfSetId() {
            // On an empty table moveToFirst fails and reading the column throws, so call this only
            // after hasBookshelfSet returns true. The same holds for the name and version getters.
            String id = null;
            String query = "SELECT _bookshelf_set_id FROM bookshelf_set";
            Cursor cursor = BookshelfStore.this.database.rawQuery(query, null);
            cursor.moveToFirst();
            try {
                id = cursor.getString(cursor.getColumnIndex("_bookshelf_set_id"));
            } finally {
                cursor.close();
            }
            return id;
        }

        /**
         * テーブル bookshelf_set の _BOOKSHELF_SET_NAME を取得します。
         *
         * @return テーブル bookshelf_set の _BOOKSHELF_SET_NAME
         */
        public String getBookshelfSetName() {
            String name = null;
            String query = "SELECT _bookshelf_set_name FROM bookshelf_set";
            Cursor cursor = BookshelfStore.this.database.rawQuery(query, null);
            cursor.moveToFirst();
            try {
                name = cursor.getString(cursor.getColumnIndex("_bookshelf_set_name"));
            } finally {
                cursor.close();
            }
            return name;
        }

        /**
         * テーブル bookshelf_set の _UPDATE_RECEIVE_VERSION を取得します。
         *
         * @return テーブル bookshelf_set の _UPDATE_RECEIVE_VERSION
         */
        public long getUpdateReceiveVersion() {
            long version = 0;
            String query = "SELECT _update_receive_version FROM bookshelf_set";
            Cursor cursor = BookshelfStore.this.database.rawQuery(query, null);
            cursor.moveToFirst();
            try {
                version = cursor.getLong(cursor.getColumnIndex("_update_receive_version"));
            } finally {
                cursor.close();
            }
            return version;
        }

        public void resetBookshelfSet() {
            // Keeps only the set name. The name is read before the delete because the delete
            // removes it; then one row is inserted with a null id and a null update time. This
            // needs an existing row, since getBookshelfSetName throws on an empty table, and it
            // does not run in a transaction.
            String name = getBookshelfSetName();
            BookshelfStore.this.database.delete("bookshelf_set", null, null);
            insertBookshelfSet(null, name, null);
        }

        public long insertBookshelfSet(String id, String name, Date lastUpdateTime) {
            long result;
            ContentValues values;
            values = new ContentValues();
            // Columns not set here, such as the receive and send versions, get their column
            // defaults. SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
            values.put("_bookshelf_set_id", id);
            values.put("_bookshelf_set_name", name);
            values.put("_update_at", DatabaseHelper.toMillis(lastUpdateTime));
            result = BookshelfStore.this.database.insert("bookshelf_set", null, values);
            return result;
        }

        public void updateReceiveVersion(Long receiveVersion) {
            // Sets the version on every bookshelf_set row; the Long is bound as a parameter.
            String sql = " UPDATE bookshelf_set SET _update_receive_version = ?";
            BookshelfStore.this.database.execSQL(sql, new Long[]{receiveVersion});
        }

        public void updateSendVersion(Long sendVersion) {
            // Works like updateReceiveVersion, but writes _update_send_version on every row.
            String sql = " UPDATE bookshelf_set SET _update_send_version = ?";
            BookshelfStore.this.database.execSQL(sql, new Long[]{sendVersion});
        }

        public void updateBookshelfSetName(String name) {
            // Renames every row. resetBookshelfSet is the path that keeps the name while clearing
            // the other columns.
            String sql = " UPDATE bookshelf_set SET _bookshelf_set_name = ?";
            BookshelfStore.this.database.execSQL(sql, new String[]{name});
        }
    }
}
