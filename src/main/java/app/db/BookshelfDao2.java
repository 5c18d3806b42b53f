/*
 * Reads and writes bookshelf rows in an SQLite database that the caller hands in. The main tables
 * are bookshelves and its companion bookshelves_uuid, keyed by the same _id, with a few writes to
 * bookshelf_books and books_local. Read methods run a query, copy rows into ShelfSummary,
 * BookshelfRecord, ShelfOrder, enums or plain values, and close the cursor; queryAllShelves,
 * queryShelvesWithUuid and queryShelvesOrdered instead hand the open cursor to the caller. Every
 * method that creates a shelf inserts the bookshelves row first and then uses its generated _id
 * for the uuid row. Sort modes are kept as text in _order and _order_prev and turned back into
 * BookSortMode by matching each constant's value, with ADD as the fallback.
 */
package app.db;

import app.bookshelf.ui.BookSortMode;
import app.bookshelf.ui.BookshelfDisplaySize;
import app.bookshelf.ui.BookshelfSortOrder;
import app.bookshelf.ui.ServerBookInfo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.io.Serializable;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookshelfGroup;
import jp.galnorex.kreader.android.epub.support.BookshelfManager;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.FormatUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import util001.framework.init.AppStrings;

public class BookshelfDao2 {

    /**
     * Orders ShelfSummary items by name for the resort in loadShelvesBy. Each comparison runs two
     * getCreateAt queries, so sorting n shelves costs on the order of n log n database reads.
     */
    private class ShelfNameComparator implements Comparator<ShelfSummary> {

        @Override
        public int compare(ShelfSummary object1, ShelfSummary object2) {
            return compareShelves(object1, object2);
        }

        /**
         * Shelves with no name come before named ones. Two nameless shelves, or two whose names
         * match ignoring case, fall back to creation time, older first; otherwise the uppercased
         * names go to compareTitles. Example: "abc" and "ABC" tie on name, so the shelf with the
         * smaller _create_at sorts first. getCreateAt returns 0 for a missing row, so such a shelf
         * counts as the oldest.
         */
        public int compareShelves(ShelfSummary shelf1, ShelfSummary shelf2) {
            Long create1 = getCreateAt(shelf1.id);
            Long create2 = getCreateAt(shelf2.id);

            String name1 = shelf1.name == null ? null : shelf1.name.toUpperCase();
            String name2 = shelf2.name == null ? null : shelf2.name.toUpperCase();

            if (name1 == null && name2 == null) {
                return create1.compareTo(create2);
            } else if (name1 == null) {
                return -1;
            } else if (name2 == null) {
                return 1;
            } else {
                int namecompare = name1.compareTo(name2);
                if (namecompare == 0) {
                    return create1.compareTo(create2);
                } else {
                    return compareTitles(name1, name2);
                }
            }
        }

    }

    /**
     * Null or empty titles sort first. A title whose first character encodes to one byte in the
     * platform default charset sorts before any title whose first character takes more bytes. Two
     * single-byte-start titles compare in plain String order, and two multi-byte-start titles use
     * a collator for the "TH" locale. Example under UTF-8: "Zoo" against "Éclair" gives -1,
     * because "Z" is one byte and "É" is two.
     */
    private int compareTitles(String title1, String title2) {
        if (EpubTextUtils.isNullOrEmpty(title1)) {
            return -1;
        } else if (EpubTextUtils.isNullOrEmpty(title2)) {
            return 1;
        }

        title1 = title1.toUpperCase();
        title2 = title2.toUpperCase();

        String firstLetter1 = title1.substring(0, 1);
        String firstLetter2 = title2.substring(0, 1);

        boolean letter1_ascii = firstLetter1.getBytes().length == 1 ? true : false;
        boolean letter2_ascii = firstLetter2.getBytes().length == 1 ? true : false;

        if (letter1_ascii && !letter2_ascii) {
            return -1;
        } else if (!letter1_ascii && letter2_ascii) {
            return 1;
        } else if (letter1_ascii && letter2_ascii) {
            return title1.compareTo(title2);
        } else {
            // A new collator is fetched on every call that reaches this branch, that is, once per
            // comparison of two multi-byte-start titles.
            Locale locale = new Locale("TH");
            RuleBasedCollator clt = (RuleBasedCollator) Collator.getInstance(locale);
            return clt.compare(title1, title2);
        }
    }
    /**
     * Bookshelf grouping mode enumeration.
     */

    public static enum GroupKind {
        /**
         * value is the integer that updateGroupKind stores in _group_kbn; getGroupKind maps a
         * stored 1 back to SERIES, and any other number or a missing shelf to UNSETTLED.
         */
        UNSETTLED(0),

        SERIES(1);
        public int value;

        GroupKind(int value) {
            this.value = value;
        }
    }

    /**
     * Holds the current and previous sort modes of one shelf as filled by getOrderPair; both stay
     * null until set.
     */
    public static class ShelfOrder implements Serializable {
        private BookSortMode orderPrev; // 一個前のソートキー
        private BookSortMode order; // 現在のソートキー

        public BookSortMode getOrderPrev() {
            return orderPrev;
        }

        public BookSortMode getOrder() {
            return order;
        }

        public void setOrderPrev(BookSortMode orderPrev) {
            this.orderPrev = orderPrev;
        }

        public void setOrder(BookSortMode order) {
            this.order = order;
        }

    }

    /**
     * Lightweight shelf view; the load methods in this class fill only id and name, leaving
     * bookIds null until addBook or insertBook creates the list.
     */
    public static class ShelfSummary implements Serializable {

        public long id;
        public String name;
        /**
         * Raw list of book id strings, kept free of duplicates and empty entries by the two add
         * methods.
         */
        private List bookIds;

        /**
         * Appends bookId unless it is null, empty or already present, so adding the same id twice
         * leaves one entry.
         */
        public void addBook(String bookId) {
            if (EpubTextUtils.isNullOrEmpty(bookId)) {
                return;
            }

            if (this.bookIds == null) {
                this.bookIds = new ArrayList();
            }

            if (this.bookIds.contains(bookId)) {
                return;
            }

            this.bookIds.add(bookId);
        }

        /**
         * Places bookId at position and shifts later entries right; a position at or past the end
         * appends instead. Null or empty ids, negative positions and ids already in the list are
         * ignored. Example: with [a, b], insertBook("c", 1) gives [a, c, b], and insertBook("c",
         * 5) gives [a, b, c].
         */
        public void insertBook(String bookId, int position) {
            if (EpubTextUtils.isNullOrEmpty(bookId)) {
                return;
            }
            if (position < 0) {
                return;
            }

            if (this.bookIds == null) {
                this.bookIds = new ArrayList();
            }

            if (this.bookIds.contains(bookId)) {
                return;
            }

            int listSize = this.bookIds.size();
            if (position >= listSize) {
                this.bookIds.add(bookId);
                return;
            }
            this.bookIds.add(position, bookId);
        }
    }

    /**
     * Used by updateOrderChangeTime. Besides storing the change time, it switches the shelf's
     * _order to BookSortMode.HAND, whose value is fixed into the SQL text when the class loads.
     * The parameters are the change time, then the shelf id.
     */
    static final String UPDATE_ORDER_SQL = " UPDATE bookshelves SET _order_change_time = ? ,_order = " + BookSortMode.HAND.value + " WHERE _id = ? ";
    /**
     * The value createShelf writes to _order for a new shelf.
     */
    public static final int ADD_ORDER_CODE = BookSortMode.ADD.value;

    /**
     * Connection used by every query. It is neither opened nor closed here, so the caller owns its
     * life cycle and must keep it open while this object is in use.
     */
    private SQLiteDatabase db;

    /**
     * Stores the connection as given, without checks.
     */
    public BookshelfDao2(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * True whenever BookshelfManager returns any array, even an empty one; only a null result
     * gives false.
     */
    private boolean hasSkinData(Context context) {
        BookshelfManager bsm = new BookshelfManager(context);
        BookshelfGroup[] bookshelfArray = bsm.getBookshelves();
        if (bookshelfArray == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns an open cursor over every bookshelves column in ascending _display_order, which the
     * caller must close. loadAllShelves, getFirstId, countShelves and getPosition all rely on this
     * order.
     */
    public Cursor queryAllShelves() {
        SQLiteQueryBuilder shelvesQuery = new SQLiteQueryBuilder();
        shelvesQuery.setTables("bookshelves");
        Cursor cursor = shelvesQuery.query(db, null, null, null, null, null, "_display_order");
        return cursor;
    }

    public Cursor queryShelvesWithUuid() {
        // SELECT * , BS._id FROM bookshelves AS BS LEFT OUTER JOIN
        // bookshelves_uuid AS U ON U._id = BS._id ORDER BY BS._display_order

        String sql = "SELECT * , BS._id FROM bookshelves AS BS" + " LEFT OUTER JOIN bookshelves_uuid AS U ON U._id = BS._id" + " ORDER BY BS._display_order";
        // The LEFT OUTER JOIN keeps shelves that have no bookshelves_uuid row, giving them a null
        // _uuid. The trailing BS._id adds a bookshelves id column even where the joined side has
        // no row. The caller must close the cursor.
        Cursor cursor = db.rawQuery(sql, null);
        return cursor;
    }

    /**
     * Largest _display_order across shelves, or 0 when the table is empty: MAX over no rows still
     * yields one row holding NULL, and getInt reads that NULL as 0.
     */
    public int maxDisplayOrder() {
        String sql = "SELECT max(_display_order) AS _display_order" + " FROM bookshelves";

        int max_shelf_order = 0;
        try (Cursor shelf_order_cursor = db.rawQuery(sql, new String[] {})) {
            int count = shelf_order_cursor.getCount();
            if (count != 0) {
                shelf_order_cursor.moveToFirst();
                int index = shelf_order_cursor.getColumnIndex("_display_order");
                max_shelf_order = shelf_order_cursor.getInt(index);
            }
        }
        return max_shelf_order;
    }

    /**
     * Copies id and _name of every shelf, in ascending _display_order, into an array sized from
     * the cursor count and indexed by cursor position; an empty table gives an empty array.
     */
    public ShelfSummary[] loadAllShelves() {
        Cursor bookshelves = queryAllShelves();
        ShelfSummary[] summaries = new ShelfSummary[bookshelves.getCount()];
        try {
            while (bookshelves.moveToNext()) {
                summaries[bookshelves.getPosition()] = new ShelfSummary();
                summaries[bookshelves.getPosition()].id = bookshelves.getLong(bookshelves.getColumnIndex("_id"));
                summaries[bookshelves.getPosition()].name = bookshelves.getString(bookshelves.getColumnIndex("_name"));
            }
        } finally {
            bookshelves.close();
        }
        return summaries;
    }

    /**
     * Reads every column of every shelf through the uuid join into BookshelfRecord items in
     * display order, so uuid is null for a shelf without a bookshelves_uuid row. The raw list
     * holds BookshelfRecord objects.
     */
    public List loadRecords() {
        Cursor bookshelves = queryShelvesWithUuid();
        List recordList = new ArrayList();
        try {
            while (bookshelves.moveToNext()) {
                BookshelfRecord record = new BookshelfRecord();
                record.id = bookshelves.getLong(bookshelves.getColumnIndex("_id"));
                record.uuid = bookshelves.getString(bookshelves.getColumnIndex("_uuid"));
                record.name = bookshelves.getString(bookshelves.getColumnIndex("_name"));
                record.skinId = bookshelves.getString(bookshelves.getColumnIndex("_skin_id"));
                record.bookIds = bookshelves.getString(bookshelves.getColumnIndex("_book_ids"));
                record.order = bookshelves.getString(bookshelves.getColumnIndex("_order"));
                record.orderPrev = bookshelves.getString(bookshelves.getColumnIndex("_order_prev"));
                record.orderChangeTime = bookshelves.getLong(bookshelves.getColumnIndex("_order_change_time"));
                record.createAt = bookshelves.getLong(bookshelves.getColumnIndex("_create_at"));
                record.newSkinId = bookshelves.getString(bookshelves.getColumnIndex("_new_skin_id"));

                recordList.add(record);
            }
        } finally {
            bookshelves.close();
        }
        return recordList;
    }

    /**
     * 設定に保存された並び順で全ての本棚情報を取得
     *
     * @param context
     * @return 本棚情報の配列
     */
    public ShelfSummary[] loadShelvesBySetting(Context context) {
        // The stored setting maps 0 to _name, 1 to _create_at and 2 to _last_add_book_at; any
        // other number falls to _display_order. When nothing is stored, the default is
        // BookshelfSortOrder.CREATE_AT's value. queryShelvesOrdered decides the direction, and
        // unlike loadShelvesBy no in-memory resort follows.
        int sortOrder = context.getSharedPreferences("bookshelvesSetting", Context.MODE_PRIVATE).getInt("_order", BookshelfSortOrder.CREATE_AT.getValue());
        String orderBy;
        if (sortOrder == 0) {
            orderBy = "_name";
        } else if (sortOrder == 1) {
            orderBy = "_create_at";
        } else if (sortOrder == 2) {
            orderBy = "_last_add_book_at";
        } else {
            orderBy = "_display_order";
        }

        Cursor bookshelves = queryShelvesOrdered(orderBy);
        ShelfSummary[] summaries = new ShelfSummary[bookshelves.getCount()];
        try {
            while (bookshelves.moveToNext()) {
                summaries[bookshelves.getPosition()] = new ShelfSummary();
                summaries[bookshelves.getPosition()].id = bookshelves.getLong(bookshelves.getColumnIndex("_id"));
                summaries[bookshelves.getPosition()].name = bookshelves.getString(bookshelves.getColumnIndex("_name"));
            }
        } finally {
            bookshelves.close();
        }
        return summaries;
    }

    /**
     * 全ての本棚情報を指定した順で取得
     *
     * @param orderBy
     *            ソートの種類
     * @return 本棚情報をりスト化したもの
     */
    public ShelfSummary[] loadShelvesBy(String orderBy) {

        // Rows arrive in the SQL order for orderBy, so for _name the database's own text ordering
        // fills the array first and may be replaced below.
        Cursor bookshelves = queryShelvesOrdered(orderBy);
        ShelfSummary[] summaries = new ShelfSummary[bookshelves.getCount()];

        try {
            while (bookshelves.moveToNext()) {
                summaries[bookshelves.getPosition()] = new ShelfSummary();
                summaries[bookshelves.getPosition()].id = bookshelves.getLong(bookshelves.getColumnIndex("_id"));
                summaries[bookshelves.getPosition()].name = bookshelves.getString(bookshelves.getColumnIndex("_name"));
            }
        } finally {
            bookshelves.close();
        }

        // On builds where isThBuild holds and orderBy is the "_name" constant, the SQL result is
        // reordered with ShelfNameComparator. That puts unnamed shelves first and
        // single-byte-initial names before multi-byte ones, and breaks name ties by creation time.
        // The array is copied to a list, sorted and copied back in place.
        final boolean isThBuild = BuildVariant.isThBuild();
        if (("_name" == orderBy) && (isThBuild)) {
            int subArrayCounter = 0;
            List<ShelfSummary> numberList = new ArrayList<ShelfSummary>();

            for (subArrayCounter = 0; subArrayCounter < summaries.length; subArrayCounter++) {
                numberList.add(summaries[subArrayCounter]);
            }

            Collections.sort(numberList, new ShelfNameComparator());

            for (int i = 0; i < summaries.length; i++) {
                summaries[i] = numberList.get(i);
            }
        }

        return summaries;
    }

    /**
     * sortKey becomes the ORDER BY clause as is. _create_at and _display_order turn descending;
     * _last_add_book_at turns descending with ties broken by _display_order descending; any other
     * key, _name included, stays ascending. Example: "_last_add_book_at" becomes
     * "_last_add_book_at DESC, _display_order DESC ". The caller closes the cursor.
     */
    public Cursor queryShelvesOrdered(String sortKey) {
        SQLiteQueryBuilder shelvesQuery = new SQLiteQueryBuilder();
        shelvesQuery.setTables("bookshelves");
        if ("_create_at".equals(sortKey) || "_display_order".equals(sortKey)) {
            sortKey += " DESC";
        } else if ("_last_add_book_at".equals(sortKey)) {
            sortKey += " DESC, _display_order DESC ";
        }
        Cursor cursor = shelvesQuery.query(db, null, null, null, null, null, sortKey);
        return cursor;
    }

    /**
     * Stores newSkinId and then has BookDatabase run removeAdultBooksFromShelf for this shelf, so
     * the removal follows the skin write.
     */
    public void updateSkinAndNotify(long id, String newSkinId, Context context, BookDatabase bd) {
        // UPDATE bookshelves SET _new_skin_id = ? WHERE _id = ?
        db.execSQL(" UPDATE bookshelves SET _new_skin_id = ? " + " WHERE _id = ? ", new String[] { newSkinId, String.valueOf(id) });
        bd.removeAdultBooksFromShelf(context, id);

    }

    /**
     * 引数で指定された新規スキンIDを設定し、本棚スキンをデフォルトスキンに変更する
     * 
     * @param newSkinId
     * @param now
     * @param id
     * @param displayOrder
     */
    public void resetShelfSkin(String newSkinId, long now, String id, int displayOrder) {
        // Besides newSkinId, this writes '0' to _skin_id, '5' to both _order and _order_prev, and
        // now to both _order_change_time and _create_at, so the shelf afterwards also sorts as
        // newly created. id is the shelf id as text.
        db.execSQL(" UPDATE bookshelves " + "   SET _new_skin_id = ?, " + "_skin_id = '" + 0 + "', " + "_order = '5', " + "_order_prev = '5', " + "_order_change_time = ?, " + "_create_at = ?, " + "_display_order = ? " + " WHERE _id = ? ", new String[] { newSkinId, String.valueOf(now), String.valueOf(now), String.valueOf(displayOrder), id });
    }

    /**
     * 本棚に本を追加した時の最終更新日を更新
     * 
     * @param shelfId
     */
    public void touchLastAddBookAt(long shelfId) {
        // Stamps the current time in milliseconds; queryShelvesOrdered sorts by this column,
        // newest first, for the _last_add_book_at key.
        db.execSQL(" UPDATE bookshelves SET _last_add_book_at = ? " + " WHERE _id = ? ", new Object[] { System.currentTimeMillis(), shelfId });
    }

    /**
     * Same steps as updateSkinAndNotify, but writes _skin_id instead of _new_skin_id before
     * removeAdultBooksFromShelf runs.
     */
    public void updateSkin(long id, String skin, Context context, BookDatabase bd) {
        // UPDATE bookshelves SET _skin_id = ? WHERE _id = ?
        db.execSQL(" UPDATE bookshelves SET _skin_id = ? " + " WHERE _id = ? ", new String[] { skin, String.valueOf(id) });
        bd.removeAdultBooksFromShelf(context, id);
    }

    /**
     * The loop body runs at most once. When doComp is true, styleSize is halved with integer
     * division before the write; otherwise it is stored unchanged. Example: 5 with doComp true
     * stores 2, and 5 with doComp false stores 5.
     */
    public void halveStyleSize(int styleSize, long id, boolean doComp) {
        while (doComp) {
            if (doComp) {
                styleSize /= 2;
            }
            break;
        }

        // UPDATE bookshelves SET _style_size = ? WHERE _id = ?
        db.execSQL(" UPDATE bookshelves SET _style_size = ? " + " WHERE _id = ? ", new String[] { String.valueOf(styleSize), String.valueOf(id) });
    }

    /**
     * Returns null when no shelf has this id; a stored NULL also comes back as null.
     */
    public String getNewSkinId(long id) {
        // SELECT _new_skin_id FROM bookshelves WHERE _id = ?
        Cursor cursor = db.rawQuery("SELECT _new_skin_id" + " FROM bookshelves" + " WHERE _id = ?", new String[] { Long.toString(id) });
        try {
            if (cursor.getCount() < 1) {
                return null;
            }
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex("_new_skin_id"));
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns 0 when no shelf has this id. ShelfNameComparator calls this for both shelves on
     * every comparison.
     */
    public long getCreateAt(long id) {
        String sql = "SELECT _create_at FROM bookshelves" + " WHERE _id = ?";

        Cursor cursor = db.rawQuery(sql, new String[] { Long.toString(id) });
        try {
            if (cursor.getCount() < 1) {
                return 0;
            }
            cursor.moveToFirst();
            return cursor.getLong(cursor.getColumnIndex("_create_at"));
        } finally {
            cursor.close();
        }
    }

    /**
     * Both arguments are text; the statement also sets the shelf's _order to HAND.
     */
    public void updateOrderChangeTime(String changeTime, String shelfId) {
        db.execSQL(UPDATE_ORDER_SQL, new String[] { changeTime, shelfId });
    }

    /**
     * Empties bookshelves, bookshelves_uuid, cover and bookshelf_books with four separate deletes
     * and no transaction of its own; books_local is left as is.
     */
    public void deleteAll() {
        db.delete("bookshelves", null, null);
        db.delete("bookshelves_uuid", null, null);
        db.delete("cover", null, null);
        db.delete("bookshelf_books", null, null);
    }

    /**
     * 指定したUUIDの本を本棚から取り除き、books_localの所属本棚を更新する
     *
     * @param uuids
     * @param shelfId
     */
    public void removeBooksFromShelf(List uuids, long shelfId) {
        // Null or empty uuids return before any transaction starts. Every element must be a
        // String, since the list is copied into a String array and each item is cast when
        // iterated.
        String separator = AppStrings.SEPARATOR;
        if (uuids == null) {
            return;
        }
        if (uuids.size() <= 0) {
            return;
        }

        // The delete and all updates below share one transaction; an exception skips
        // setTransactionSuccessful, so endTransaction rolls everything back.
        try {
            db.beginTransaction();
            String[] uuidArgs = (String[]) uuids.toArray(new String[0]);
            // Builds one ? per uuid, so three uuids give "?,?,?" and each uuid is bound as its own
            // argument in the IN list.
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < uuidArgs.length; i++) {
                if (i > 0) {
                    placeholders.append(",");
                }
                placeholders.append("?");
            }
            ContentValues values = new ContentValues();
            values.put("_bookshelf_id", AppStrings.PLACEHOLDER_ID);
            // Removes the link rows for these uuids on this shelf only;
            // AppStrings.BOOK_CONDITION_SUFFIX is appended to the condition as it stands.
            db.delete("bookshelf_books", "_uuid IN ( " + placeholders + " ) AND _id = " + shelfId + AppStrings.BOOK_CONDITION_SUFFIX, uuidArgs);

            BookshelfDao booksLocalDao = new BookshelfDao(db);
            int maxOrder;
            // Reads the current highest display order once, before the loop, so every book sent to
            // the default shelf gets the same value, maxOrder + 1.
            try (Cursor cursor = db.rawQuery(BookDatabase.MAX_DISPLAY_ORDER_SQL, null)) {
                cursor.moveToFirst();
                maxOrder = cursor.getInt(0);
            }

            // Asks BookshelfDao for the shelf each uuid should go back to, passing the uuids
            // joined with the separator.
            Map shelfIds = booksLocalDao.findLatestIdsByUuid(shelfId, EpubTextUtils.joinStrings((String[]) uuids.toArray(new String[0]), separator));
            // Both statements are compiled once and rebound for each uuid; try-with-resources
            // closes them before the transaction commits.
            try (SQLiteStatement updateWithOrder = db.compileStatement(" UPDATE books_local SET _bookshelf_id = ? , _display_order = ?  WHERE _uuid = ? ");
                    SQLiteStatement updateShelfOnly = db.compileStatement(" UPDATE books_local SET _bookshelf_id = ?  WHERE _uuid = ? ")) {
                int displayOrder = maxOrder + 1;
                Iterator iterator = uuids.iterator();
                while (iterator.hasNext()) {
                    String uuid = (String) iterator.next();
                    // A uuid missing from the map goes to BookshelfStore2.MINUS_ONE. Example with
                    // maxOrder 10: a uuid mapped to shelf 3 only gets _bookshelf_id 3 and keeps
                    // its display order, while an unmapped uuid gets MINUS_ONE and _display_order
                    // 11. The != below compares long values, because targetShelfId is a primitive.
                    Long defaultShelfId = BookshelfStore2.MINUS_ONE;
                    long targetShelfId = defaultShelfId;
                    if (shelfIds.containsKey(uuid)) {
                        targetShelfId = (Long) shelfIds.get(uuid);
                    }

                    // 既定の本棚以外へ戻す場合は表示順を変更しない
                    if (defaultShelfId != targetShelfId) {
                        updateShelfOnly.bindLong(1, targetShelfId);
                        updateShelfOnly.bindString(2, uuid);
                        updateShelfOnly.executeUpdateDelete();
                        continue;
                    }

                    updateWithOrder.bindLong(1, targetShelfId);
                    updateWithOrder.bindLong(2, displayOrder);
                    updateWithOrder.bindString(3, uuid);
                    updateWithOrder.executeUpdateDelete();
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 本棚のスタイルサイズを取得
     * 
     * @param shelfId
     * @return StyleSize 本棚のサイズ
     */
    public int getStyleSize(long shelfId) {
        // Returns BookshelfDisplaySize.MEDIUM's value when the shelf does not exist; a stored NULL
        // reads as 0 through getInt.
        String sql = " SELECT _style_size" + " FROM bookshelves" + " WHERE _id = ?";

        Cursor cursor = db.rawQuery(sql, new String[] { Long.toString(shelfId) });
        try {
            if (cursor.getCount() < 1) {
                return BookshelfDisplaySize.MEDIUM.getValue();
            }
            cursor.moveToFirst();
            return cursor.getInt(cursor.getColumnIndex("_style_size"));
        } finally {
            cursor.close();
        }
    }

    /**
     * Counts ids in the shelf's _book_ids text, skipping AppStrings.PLACEHOLDER_ID entries and
     * empty pieces. A missing shelf, empty text or a zero count returns 0 before any adult check.
     */
    public int countVisibleBooks(Context context, BookDatabase bd, long shelfId) {
        String sql = "SELECT _book_ids FROM bookshelves WHERE _id = ? ";
        Cursor cursor = db.rawQuery(sql, new String[] { Long.toString(shelfId) });
        try {
            if (cursor.getCount() < 1) {
                return 0;
            }
            cursor.moveToFirst();
            String books = cursor.getString(cursor.getColumnIndex("_book_ids"));

            if (EpubTextUtils.isNullOrEmpty(books)) {
                return 0;
            }

            int count = 0;
            // String.split treats the separator as a regular expression and drops trailing empty
            // strings.
            String[] array = books.split(AppStrings.SEPARATOR);
            boolean doNotCount = false;
            for (int i = 0, len = array.length; i < len; i++) {
                doNotCount = AppStrings.PLACEHOLDER_ID.equals(array[i]);

                if (doNotCount) {
                    doNotCount = true;
                } else if (!EpubTextUtils.isNullOrEmpty(array[i])) {
                    count++;
                }
            }
            if (count == 0) {
                return 0;
            }

            // With a non-null context and safe search mode on, the adult books that BookDatabase
            // counts are subtracted. Example: pieces a, the placeholder, an empty piece and b
            // count 2; with one adult book on the shelf the result is 1.
            if (context != null && AppPreferences.isSafeSearchModeState(context)) {
                // for adult books
                count -= bd.countAdultBooksOnShelf(shelfId, context);
            }
            return count;
        } finally {
            cursor.close();
        }
    }

    /**
     * order is written as text into _display_order, and shelfId is the id as text.
     */
    public void updateNameAndOrder(String name, int order, String shelfId) {
        // UPDATE bookshelves SET _name = ? ,_display_order = ? WHERE _id = ?
        db.execSQL(" UPDATE bookshelves " + "SET _name = ? " + ",_display_order = ? " + " WHERE _id = ? ", new String[] { name, String.valueOf(order), shelfId });
    }

    /**
     * Id of the shelf with the lowest _display_order; an empty table throws RuntimeException
     * rather than returning a sentinel.
     */
    public long getFirstId() {
        Cursor cursor = queryAllShelves();
        try {
            if (cursor.getCount() < 1) {
                throw new RuntimeException("BOOKSHELVES table is empty");
            }
            cursor.moveToFirst();
            return cursor.getLong(cursor.getColumnIndex("_id"));
        } finally {
            cursor.close();
        }
    }

    /**
     * Ids of shelves using skinId, in ascending display order and as strings; no match gives an
     * empty array.
     */
    public String[] getIdsBySkin(String skinId) {
        String sql = "SELECT _id FROM bookshelves" + " WHERE _skin_id = ?" + " ORDER BY _display_order";

        String[] skins;
        Cursor cursor = db.rawQuery(sql, new String[] { skinId });
        try {
            skins = new String[cursor.getCount()];
            while (cursor.moveToNext()) {
                skins[cursor.getPosition()] = cursor.getString(cursor.getColumnIndex("_id"));
            }
        } finally {
            cursor.close();
        }
        return skins;
    }

    /**
     * Names of shelves using skinId, read with the same WHERE and ORDER BY as getIdsBySkin.
     */
    public String[] getNamesBySkin(String skinId) {
        String sql = "SELECT _name FROM bookshelves" + " WHERE _skin_id = ?" + " ORDER BY _display_order";

        String[] names;
        Cursor cursor = db.rawQuery(sql, new String[] { skinId });
        try {
            names = new String[cursor.getCount()];
            while (cursor.moveToNext()) {
                names[cursor.getPosition()] = cursor.getString(cursor.getColumnIndex("_name"));
            }
        } finally {
            cursor.close();
        }
        return names;
    }

    /**
     * Fills only id, skinId and bookIds of each BookshelfRecord, leaving the other fields at null
     * or 0, and the query has no ORDER BY. id is read as text and parsed, so a non-numeric _id
     * would throw.
     */
    public List loadShelfSummaries() {
        String sql = "SELECT _id , _skin_id , _book_ids" + " FROM bookshelves";

        Cursor cursor = db.rawQuery(sql, new String[] {});
        List summaries = new ArrayList();

        try {
            while (cursor.moveToNext()) {
                BookshelfRecord item = new BookshelfRecord();
                item.id = Long.parseLong(cursor.getString(cursor.getColumnIndex("_id")));
                item.skinId = cursor.getString(cursor.getColumnIndex("_skin_id"));
                item.bookIds = cursor.getString(cursor.getColumnIndex("_book_ids"));
                summaries.add(item);
            }
        } finally {
            cursor.close();
        }
        return summaries;
    }

    /**
     * Plain holder for one bookshelves row plus its uuid; order and orderPrev keep the raw _order
     * text, which parseOrder turns into BookSortMode.
     */
    public static class BookshelfRecord {

        public long id;
        public String uuid;
        public String name;
        public String skinId;
        public String bookIds;
        public String order;
        public String orderPrev;
        public long orderChangeTime;
        public long createAt;
        public String newSkinId;
    }

    /**
     * Returns the first row's _name, or "" when no shelf has this id; a stored NULL is returned as
     * null.
     */
    public String getName(long id) {
        Cursor cursor = db.rawQuery("SELECT _name" + " FROM bookshelves" + " WHERE _id = ?",
                new String[] { Long.toString(id) });

        try {
            List list = new ArrayList();
            while (cursor.moveToNext()) {
                list.add(cursor.getString(cursor.getColumnIndex("_name")));
            }
            if (list.size() < 1) {
                return "";
            }

            return (String) list.get(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * bookIds is stored as given; countVisibleBooks later splits it on AppStrings.SEPARATOR.
     */
    public void updateBookIds(String shelfId, String bookIds) {
        // UPDATE bookshelves SET _book_ids = ? WHERE _id = ?
        db.execSQL(" UPDATE bookshelves " + "SET _book_ids = ? " + " WHERE _id = ? ", new Object[] { bookIds, shelfId });
    }

    /**
     * Deletes the bookshelves row and then the bookshelves_uuid row for the id, without a
     * transaction of its own; the deleted counts are logged only when KReaderLog is enabled.
     * bookshelf_books and books_local are not touched here.
     */
    public void deleteShelf(String shelfId) {
        // DELETE FROM bookshelves WHERE _id = ?
        int count = db.delete("bookshelves", "_id" + " = ?", new String[] { shelfId });
        if (KReaderLog.enabled) {
            KReaderLog.debug("  deleted bookshelf id=" + shelfId + ", deleted=" + count);
        }

        count = db.delete("bookshelves_uuid", "_id" + " = ?", new String[] { shelfId });
        if (KReaderLog.enabled) {
            KReaderLog.debug("  deleted bookshelves_uuid id=" + shelfId + ", deleted=" + count);
        }
    }

    /**
     * kind is meant to be a GroupKind value; getGroupKind reads 1 as SERIES and anything else as
     * UNSETTLED.
     */
    public void updateGroupKind(String shelfId, int kind) {
        // UPDATE bookshelves SET _group_kbn = ? WHERE _id = ?
        String sql = " UPDATE bookshelves " + "SET _group_kbn = ? " + " WHERE _id = ? ";
        db.execSQL(sql, new String[] { String.valueOf(kind), shelfId });
    }

    public void updateName(String name, String shelfId) {
        // UPDATE bookshelves SET _name = ? WHERE _id = ?
        db.execSQL(" UPDATE bookshelves " + "SET _name = ? " + " WHERE _id = ? ", new String[] { name, shelfId });
    }

    /**
     * Writes a shelf from text fields. changeTime and createAt are ISO dates converted to
     * milliseconds, _skin_id is forced to '0', and skinId goes into _new_skin_id.
     */
    public void updateShelf(String name, String order, String orderPrev, String orderDisp, String changeTime, String kind, String createAt, long id, BookDatabase bookDatabase, String skinId) {
        String sql = " UPDATE bookshelves " + "SET _name = ? , " + "_order = ? , " + "_order_prev = ? , " + "_display_order = ? , " + "_order_change_time = ? , " + "_skin_id = '0' , " + "_new_skin_id = ? , " + "_group_kbn = ? , " + "_create_at = ? " + " WHERE _id = ? ";

        // If either date fails to parse, the exception is dropped and an empty string is stored in
        // that column instead of milliseconds.
        String changeMillis = "";
        String createMillis = "";
        try {
            changeMillis = String.valueOf(DatabaseHelper.toMillis(FormatUtils.parseIsoDate(changeTime)));
        } catch (Exception e) {
        }
        try {
            createMillis = String.valueOf(DatabaseHelper.toMillis(FormatUtils.parseIsoDate(createAt)));
        } catch (Exception e) {
        }
        db.execSQL(sql, new String[] { name, order, orderPrev, orderDisp, changeMillis, skinId, kind, createMillis, String.valueOf(id) });
    }

    /**
     * Returns null when the shelf has no bookshelves_uuid row, which is the case migrateUuids
     * looks for.
     */
    public String getUuid(long shelfId) {
        String sql = "SELECT _uuid FROM bookshelves_uuid" + " WHERE _id = ?";
        Cursor cursor = db.rawQuery(sql, new String[] { Long.toString(shelfId) });
        try {
            if (cursor.getCount() < 1) {
                return null;
            }
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex("_uuid"));
        } finally {
            cursor.close();
        }
    }

    /**
     * Inside one transaction, gives each shelf whose uuid is null or empty a new row with a random
     * UUID. The sync follow-up runs only if at least one row was added, auto sync of the bookshelf
     * set is on and BookshelfManager returns shelf data. It then resets the sync state and records
     * that uuids were created.
     */
    public void migrateUuids(Context context) {
        db.beginTransaction();
        boolean ordersInitialized = false;
        try {
            ShelfSummary[] shelves = loadAllShelves();
            for (int i = 0, len = shelves.length; i < len; i++) {
                String uuid = getUuid(shelves[i].id);
                if (EpubTextUtils.isNullOrEmpty(uuid)) {
                    ContentValues values = new ContentValues();
                    values.put("_id", shelves[i].id);
                    values.put("_uuid", UUID.randomUUID().toString());
                    db.insert("bookshelves_uuid", "", values);
                    ordersInitialized = true;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (!ordersInitialized) {
            return;
        }
        final boolean isBookshelfSetStateSync = AppPreferences.isAutoSyncBookshelfSetState(context);
        if (!isBookshelfSetStateSync) {
            return;
        }
        final boolean hasSkindata = hasSkinData(context);
        if (!hasSkindata) {
            return;
        }
        BookshelfManager bm = new BookshelfManager(context);
        bm.resetSyncState();
        AppPreferences.setAutoSyncUuidCreated(context, true);
    }

    /**
     * Row count of queryAllShelves, which is the number of shelves.
     */
    public int countShelves() {
        Cursor cursor = queryAllShelves();
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * The shelf's index in display order (0 for the first), or -1 when no shelf has the id.
     */
    public int getPosition(long shelfId) {
        // Walks shelves in ascending _display_order and compares ids one by one, so the cost grows
        // with the number of shelves.
        Cursor cursor = queryAllShelves();
        try {
            while (cursor.moveToNext()) {
                if (cursor.getLong(cursor.getColumnIndex("_id")) == shelfId) {
                    return cursor.getPosition();
                }
            }
            return -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * Joins each shelf's _uuid in display order with AppStrings.SEPARATOR, or returns "" when
     * there are no shelves.
     */
    public String joinUuids() {
        Cursor cursor = queryShelvesWithUuid();
        List uuids = new ArrayList();
        try {
            while (cursor.moveToNext()) {
                uuids.add(cursor.getString(cursor.getColumnIndex("_uuid")));
            }
            if (uuids.isEmpty()) {
                return "";
            }
            return TextUtils.join(AppStrings.SEPARATOR, uuids);
        } finally {
            cursor.close();
        }
    }

    /**
     * Ids are read as text, so the list holds String values.
     */
    public ArrayList getAllIds() {
        String sql = "SELECT _id FROM bookshelves";
        ArrayList bookshelfIds = new ArrayList();

        Cursor cursor = db.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                bookshelfIds.add(cursor.getString(cursor.getColumnIndex("_id")));
            }
        } finally {
            cursor.close();
        }
        return bookshelfIds;
    }

    /**
     * True only when exactly one row has this id; COUNT always returns one row, so calling
     * moveToFirst before the try is enough.
     */
    public boolean exists(long shelfId) {
        String sql = "SELECT COUNT(1) FROM bookshelves" + " WHERE _id = ?";

        Cursor cursor = db.rawQuery(sql, new String[] { Long.toString(shelfId) });
        cursor.moveToFirst();
        try {
            return cursor.getInt(0) == 1;
        } finally {
            cursor.close();
        }
    }

    /**
     * A missing shelf gives ADD for both modes; otherwise each stored text goes through
     * parseOrder.
     */
    public ShelfOrder getOrderPair(long shelfId) {
        ShelfOrder order = new ShelfOrder();
        String sql = "SELECT _order,_order_prev FROM bookshelves" + " WHERE _id = ? ";
        try (Cursor cursor = db.rawQuery(sql, new String[] { Long.toString(shelfId) })) {
            if (cursor.getCount() < 1) {
                order.setOrder(BookSortMode.ADD);
                order.setOrderPrev(BookSortMode.ADD);
                return order;
            }
            cursor.moveToFirst();
            String mode = DatabaseHelper.getString(cursor, "_order");
            String prev = DatabaseHelper.getString(cursor, "_order_prev");
            order.setOrder(parseOrder(mode));
            order.setOrderPrev(parseOrder(prev));
            return order;
        }
    }

    /**
     * Matches the text against each mode's value in turn; null or an unknown value falls back to
     * ADD. Example: the text of BookSortMode.TITLE.value returns TITLE.
     */
    public BookSortMode parseOrder(String order) {
        if (String.valueOf(BookSortMode.ADD.value).equals(order)) {
            return BookSortMode.ADD;
        }

        if (String.valueOf(BookSortMode.PURCHASE.value).equals(order)) {
            return BookSortMode.PURCHASE;
        }

        if (String.valueOf(BookSortMode.SERIES.value).equals(order)) {
            return BookSortMode.SERIES;
        }

        if (String.valueOf(BookSortMode.TITLE.value).equals(order)) {
            return BookSortMode.TITLE;
        }

        if (String.valueOf(BookSortMode.RATING.value).equals(order)) {
            return BookSortMode.RATING;
        }

        if (String.valueOf(BookSortMode.HAND.value).equals(order)) {
            return BookSortMode.HAND;
        }

        return BookSortMode.ADD;
    }

    /**
     * Same mapping as parseOrder, written out inline; a missing shelf also gives ADD.
     */
    public BookSortMode getOrder(long shelfId) {
        String sql = "SELECT _order FROM bookshelves" + " WHERE _id = ?";

        Cursor cursor = db.rawQuery(sql, new String[] { Long.toString(shelfId) });
        try {
            if (cursor.getCount() < 1) {
                return BookSortMode.ADD;
            }
            cursor.moveToFirst();
            String order = cursor.getString(cursor.getColumnIndex("_order"));

            if (String.valueOf(BookSortMode.ADD.value).equals(order)) {
                return BookSortMode.ADD;
            }

            if (String.valueOf(BookSortMode.PURCHASE.value).equals(order)) {
                return BookSortMode.PURCHASE;
            }

            if (String.valueOf(BookSortMode.SERIES.value).equals(order)) {
                return BookSortMode.SERIES;
            }

            if (String.valueOf(BookSortMode.TITLE.value).equals(order)) {
                return BookSortMode.TITLE;
            }

            if (String.valueOf(BookSortMode.RATING.value).equals(order)) {
                return BookSortMode.RATING;
            }

            if (String.valueOf(BookSortMode.HAND.value).equals(order)) {
                return BookSortMode.HAND;
            }

            return BookSortMode.ADD;
        } finally {
            cursor.close();
        }
    }

    public GroupKind getGroupKind(long shelfId) {
        // SELECT _group_kbn FROM bookshelves WHERE _id = ?
        String sql = " SELECT _group_kbn" + " FROM bookshelves" + " WHERE _id = ?";

        Cursor cursor = db.rawQuery(sql, new String[] { Long.toString(shelfId) });
        try {
            if (cursor.getCount() < 1) {
                return GroupKind.UNSETTLED;
            }
            cursor.moveToFirst();
            int kind = cursor.getInt(cursor.getColumnIndex("_group_kbn"));
            if (1 == kind) {
                return GroupKind.SERIES;
            }
            return GroupKind.UNSETTLED;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns null when no shelf has this id.
     */
    public String getSkinId(long shelfId) {
        String sql = "SELECT _skin_id FROM bookshelves" + " WHERE _id = ?";

        Cursor cursor = db.rawQuery(sql, new String[] { Long.toString(shelfId) });
        try {
            if (cursor.getCount() < 1) {
                return null;
            }
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex("_skin_id"));
        } finally {
            cursor.close();
        }
    }

    /**
     * The column is read as text and parsed. A NULL or non-numeric value makes parseLong throw,
     * which is caught and yields 0, the same as a missing shelf.
     */
    public long getOrderChangeTime(long shelfId) {
        // SELECT _order_change_time FROM bookshelves WHERE _id = ?
        String sql = " SELECT _order_change_time" + " FROM bookshelves" + " WHERE _id = ?";
        Cursor cursor = db.rawQuery(sql, new String[] { Long.toString(shelfId) });
        try {
            if (cursor.getCount() < 1) {
                return 0;
            }

            cursor.moveToFirst();
            String change = cursor.getString(cursor.getColumnIndex("_order_change_time"));
            return Long.parseLong(change);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * 指定したUUIDで本棚を新規作成する
     * 
     * @param name
     * @param order
     * @param newSkinId
     * @param uuid
     * @return 新規本棚のID
     */
    public long createShelfWithUuid(String name, int order, String newSkinId, String uuid) {
        // Both inserts run in one transaction. If the shelf insert returns 0 or less, the
        // SQLException leaves without setTransactionSuccessful, so nothing is kept. Unlike
        // createShelf, _create_at and _order are left unset here.
        ContentValues values = new ContentValues();
        long shelfId;
        db.beginTransaction();

        values.put("_name", name);
        values.put("_display_order", order);
        values.put("_skin_id", AppStrings.DEFAULT_SKIN_ID);
        values.put("_new_skin_id", newSkinId);
        values.put("_style_size", BookshelfDisplaySize.MEDIUM.getValue());
        try {
            shelfId = db.insert("bookshelves", "", values);
            if (shelfId <= 0) {
                throw new SQLException("failed to insert bookshelf row");
            }

            values = new ContentValues();
            values.put("_id", shelfId);
            values.put("_uuid", uuid);
            db.insert("bookshelves_uuid", "", values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return shelfId;
    }

    /**
     * 本棚を新規作成（同時にいろいろ）
     * 
     * @param title
     * @param order
     * @param newSkinId
     * @return 新規本棚のID
     */
    public long createShelf(String title, int order, String newSkinId) {
        // Inserts the shelf with creation time now, sort mode ADD and medium style size, then a
        // random UUID row keyed by the new id. The two inserts run without a transaction here, so
        // a caller that needs them atomic must open one around this call.
        long now = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        long shelfId;
        values.put("_name", title); // 本棚の名前
        values.put("_display_order", order); // 本棚のディスプレイ順
        values.put("_skin_id", AppStrings.DEFAULT_SKIN_ID);
        values.put("_new_skin_id", newSkinId);
        values.put("_create_at", now);
        values.put("_order", ADD_ORDER_CODE); // 登録順
        values.put("_style_size", BookshelfDisplaySize.MEDIUM.getValue());
        shelfId = db.insert("bookshelves", "", values);
        if (shelfId <= 0) {
            throw new SQLException("failed to insert bookshelf row");
        }

        values = new ContentValues();
        values.put("_id", shelfId);
        values.put("_uuid", UUID.randomUUID().toString());
        db.insert("bookshelves_uuid", "", values);
        return shelfId;
    }

    /**
     * Copies a ServerBookInfo onto a shelf row getter by getter as written: title to _name,
     * version to _display_order, author to _skin_id, and so on. It then stores the given uuid for
     * the new id, and throws SQLException when the shelf insert fails.
     */
    public long insertShelf(ServerBookInfo book, String uuid) {
        ContentValues values = new ContentValues();
        long shelfId;

        values.put("_name", book.getTitle());
        values.put("_display_order", book.getVersion());
        values.put("_skin_id", book.getAuthor());
        values.put("_new_skin_id", book.getLastModified());
        values.put("_book_ids", book.getCoverUrl());
        values.put("_order", book.getFileName());
        values.put("_order_prev", book.getFilePath());
        values.put("_style_size", book.getFileSize());
        values.put("_group_kbn", book.getDownloadState());
        values.put("_order_change_time", book.getUpdatedAt());
        values.put("_create_at", book.getCreatedAt());

        shelfId = db.insert("bookshelves", "", values);
        if (shelfId <= 0) {
            throw new SQLException("failed to insert bookshelf row");
        }

        values = new ContentValues();
        values.put("_id", shelfId);
        values.put("_uuid", uuid);
        db.insert("bookshelves_uuid", "", values);
        return shelfId;
    }

    /**
     * Same column mapping as insertShelf, but the uuid row gets a fresh random UUID.
     */
    public long insertShelfRecord(ServerBookInfo book) {
        ContentValues values = new ContentValues();
        long shelfId;

        values.put("_name", book.getTitle());
        values.put("_display_order", book.getVersion());
        values.put("_skin_id", book.getAuthor());
        values.put("_new_skin_id", book.getLastModified());
        values.put("_book_ids", book.getCoverUrl());
        values.put("_order", book.getFileName());
        values.put("_order_prev", book.getFilePath());
        values.put("_style_size", book.getFileSize());
        values.put("_group_kbn", book.getDownloadState());
        values.put("_order_change_time", book.getUpdatedAt());
        values.put("_create_at", book.getCreatedAt());

        shelfId = db.insert("bookshelves", "", values);
        if (shelfId <= 0) {
            throw new SQLException("failed to insert bookshelf row");
        }

        values = new ContentValues();
        values.put("_id", shelfId);
        values.put("_uuid", UUID.randomUUID().toString());
        db.insert("bookshelves_uuid", "", values);
        return shelfId;
    }

    /** The date a book list cell shows in place of its page number. */
    public String formatDate(long time) {
        // The pattern has a four-digit year, a two-digit month and a two-digit day separated by
        // slashes, with no time part.
        return FormatUtils.formatEpoch(time, "yyyy/MM/dd");
    }
}
