/*
 * Stores external link products in SQLite and serves them as bookshelf books through the
 * BookshelfStore2 interface, with many interface methods answering fixed values or throwing.
 * saveProducts runs a whole product list in one transaction: it maps each external id to a uuid in
 * product_id, adds a books_local row on the MINUS_ONE shelf for new books, and inserts or updates
 * the external_link_product row, or removes the book when its delivery status differs from the
 * expected one. Reads join external_link_product with books_local, sometimes with a count of
 * shelves whose _book_ids text contains the uuid, and copy each row into a ShelfBook through
 * readBookFields. Removal goes from removeAll to deleteBooks, which clears bookshelf_books,
 * external_link_product and product_id rows and strips the uuid from each shelf's id list. Every
 * method works on the one SQLiteDatabase given to the constructor, and the insert helper opens
 * transactions that nest inside the callers' outer ones.
 */
package app.db;

import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import app.bookshelf.ui.ReadingState;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.format.Time;

import app.books.api.BookProduct;
import app.books.api.ExternalLinkProduct;
import app.books.api.PurchasedBook;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.FormatUtils;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import util001.framework.init.AppStrings;

public class ExternalLinkStore implements BookshelfStore2 {
    /**
     * Shelf-entry DAO built on the same database handle, so its writes join whatever transaction
     * this store has open; it is used for new book entries, display-order shifts and per-shelf
     * lookups.
     */
    private BookShelfSortDao bookshelfLinks;
    private final SQLiteDatabase database;

    public ExternalLinkStore(SQLiteDatabase database) {
        this.database = database;
        this.bookshelfLinks = new BookShelfSortDao(database);
    }

    /**
     * Removes each given book from its shelves and from the external link tables in a single
     * transaction. Books without a books_local row are skipped entirely. For each remaining book,
     * the shelf ids found by updateShelfReferences drive both the per-shelf setDate call and the
     * bookshelf_books delete.
     */
    private void deleteBooks(BookInfoSource[] books, Context context) {
        String separator = AppStrings.idSeparator;
        BookDatabase bookDatabase = new BookDatabase(this.database);
        this.database.beginTransaction();
        try {
            for (BookInfoSource bookInfoSource : books) {
                if (existsLocalBook(bookInfoSource.getUuid())) {
                    String[] uuidArgs = new String[]{bookInfoSource.getUuid()};
                    ArrayList arrayList = new ArrayList();
                    // updateShelfReferences appends the id of every shelf whose _book_ids mentions
                    // the uuid to arrayList and returns that same list, so the loop below and the
                    // second call after the REPLACE steps both see these ids.
                    Iterator it = updateShelfReferences("★★★本棚から書籍を削除する前 ★★★", bookInfoSource.getUuid(), arrayList).iterator();
                    while (it.hasNext()) {
                        String shelfId = (String) it.next();
                        String[] deleteArgs = new String[2];
                        // The shelf id text is parsed as a long and set as the book's timestamp
                        // before setDate, so BookDatabase receives the shelf being cleared; a
                        // non-numeric _id makes parseLong throw, and the whole transaction rolls
                        // back.
                        bookInfoSource.setTimestamp(Long.parseLong(shelfId));
                        bookDatabase.setDate(context, bookInfoSource, BookshelfStore2.ZERO);
                        SQLiteDatabase db = this.database;
                        deleteArgs[0] = bookInfoSource.getUuid();
                        deleteArgs[1] = shelfId;
                        // Deletes only the bookshelf_books row that pairs this uuid with this
                        // shelf; rows for other books on the same shelf stay.
                        db.delete("bookshelf_books", "_uuid = ? AND _id = ? ", deleteArgs);
                    }
                    // The external link row and the product id mapping are removed by uuid, so a
                    // later saveProducts for the same external id would create a new mapping.
                    this.database.delete("external_link_product", "_uuid = ?", uuidArgs);
                    SQLiteStatement statement = this.database.compileStatement("DELETE FROM product_id WHERE _uuid =?");
                    try {
                        statement.bindString(1, bookInfoSource.getUuid());
                        statement.execute();
                    } finally {
                        statement.close();
                    }
                    // Strip the uuid from every shelf's id list, with its separator on either side or alone
                    this.database.execSQL(" UPDATE bookshelves SET _book_ids =  REPLACE( _book_ids , ? , '' )  WHERE _book_ids LIKE '%' || ? || '%' ", new String[]{bookInfoSource.getUuid() + separator, bookInfoSource.getUuid()});
                    // The order of the three REPLACE passes matters: uuid plus separator first,
                    // then separator plus uuid, then the bare uuid. With ids A,B,C joined by the
                    // separator, removing B matches B-with-separator and leaves A,C; for A,B only
                    // the second pass matches and leaves A; a shelf holding only B is emptied by
                    // the third. Running the bare pass first would leave a doubled separator.
                    this.database.execSQL(" UPDATE bookshelves SET _book_ids =  REPLACE( _book_ids , ? , '' )  WHERE _book_ids LIKE '%' || ? || '%' ", new String[]{separator + bookInfoSource.getUuid(), bookInfoSource.getUuid()});
                    this.database.execSQL(" UPDATE bookshelves SET _book_ids =  REPLACE( _book_ids , ? , '' )  WHERE _book_ids LIKE '%' || ? || '%' ", new String[]{bookInfoSource.getUuid(), bookInfoSource.getUuid()});
                    // Runs the shelf query again for logging; because arrayList already holds the
                    // shelves found before, their ids go into the IN clause and they are listed
                    // even though they no longer contain the uuid.
                    updateShelfReferences("★★★本棚から書籍を削除した後 ★★★", bookInfoSource.getUuid(), arrayList);
                }
            }
            // Marked successful only after every book is processed; any exception on the way skips
            // this, and endTransaction rolls back all the deletes.
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * True when books_local has at least one row for the uuid; the same query as hasItem.
     */
    private boolean existsLocalBook(String uuid) {
        // COUNT(1) always yields exactly one row, so moveToFirst succeeds and column 0 holds the
        // count, zero when nothing matches.
        Cursor rawQuery = this.database.rawQuery("SELECT    COUNT(1)  FROM    books_local  WHERE    _uuid = ?", new String[]{uuid});
        rawQuery.moveToFirst();
        try {
            return rawQuery.getInt(0) > 0;
        } finally {
            rawQuery.close();
        }
    }

    /**
     * True when product_id already maps this external product id to a uuid; saveProducts uses it
     * to choose between reusing the stored uuid and inserting a new mapping.
     */
    private boolean existsProductId(String productId) {
        Cursor rawQuery = this.database.rawQuery("SELECT    COUNT(1)  FROM    product_id  WHERE    _product_id = ?", new String[]{productId});
        rawQuery.moveToFirst();
        try {
            return rawQuery.getInt(0) > 0;
        } finally {
            rawQuery.close();
        }
    }

    /**
     * Inserts one row in its own transaction and returns the new row id. SQLiteDatabase.insert
     * returns -1 on failure, and any value up to 0 is turned into an SQLException here. Inside an
     * outer transaction, such as the one saveProducts holds, the exception leaves the outer
     * transaction unsuccessful too.
     */
    private long insertRow(String tableName, ContentValues contentValues) {
        this.database.beginTransaction();
        try {
            long insert = this.database.insert(tableName, null, contentValues);
            if (insert <= 0) {
                throw new SQLException("failed to insert " + tableName + " row");
            }
            this.database.setTransactionSuccessful();
            return insert;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Adds the book to books_local on the MINUS_ONE shelf with the given display order, then
     * records the same uuid, shelf and order through the shelf DAO so both places stay in step.
     */
    private void insertLocalBook(ExternalLinkProduct externalLinkProduct, int displayOrder) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_uuid", externalLinkProduct.getProduct().getUuid());
        Long shelfId = BookshelfStore2.MINUS_ONE;
        contentValues.put("_bookshelf_id", Integer.valueOf(shelfId.intValue()));
        contentValues.put("_display_order", Integer.valueOf(displayOrder));
        insertRow("books_local", contentValues);
        this.bookshelfLinks.insertBookEntry(externalLinkProduct.getProduct().getUuid(), shelfId, displayOrder);
    }

    /**
     * Records the mapping from the product's own uuid to its external id; saveProducts calls this
     * only when the external id is not yet known.
     */
    private void insertProductId(ExternalLinkProduct externalLinkProduct) {
        BookProduct product = externalLinkProduct.getProduct();
        ContentValues contentValues = new ContentValues();
        contentValues.put("_uuid", product.getUuid());
        contentValues.put("_product_id", product.getExternalId());
        insertRow("product_id", contentValues);
    }

    /**
     * Writes a new external_link_product row from the product fields, keyed by uuid; the column
     * set matches updateExternalLink.
     */
    private void insertExternalLink(ExternalLinkProduct externalLinkProduct) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_type", externalLinkProduct.getProduct().getType());
        contentValues.put("_uuid", externalLinkProduct.getProduct().getUuid());
        contentValues.put("_title", externalLinkProduct.getProduct().getProductName());
        contentValues.put("_url", externalLinkProduct.getProduct().getUrl());
        contentValues.put("_uri", externalLinkProduct.getProduct().getAndroidUrl());
        contentValues.put("_thumbnail_image_url", externalLinkProduct.getProduct().getThumbnailImageUrl());
        contentValues.put("_external_service_id", externalLinkProduct.getProduct().getExternalServiceId());
        contentValues.put("_isbn", externalLinkProduct.getProduct().getIsbn());
        // The registration date is parsed with a SimpleDateFormat pattern whose Z expects an
        // offset written like +0900, then DatabaseHelper.toMillisOrNow turns the parsed result
        // into the stored value.
        contentValues.put("_register_at", DatabaseHelper.toMillisOrNow(FormatUtils.parseDate(externalLinkProduct.getProduct().getRegistDate(), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US))));
        insertRow("external_link_product", contentValues);
    }

    /**
     * Copies one joined row into a book. The ShelfBook-only columns and the shelf count are read
     * only when getColumnIndex finds them, since the callers' queries select different column
     * sets. The other columns are looked up without a check, so every caller's query must include
     * _thumbnail_image_url, _title, _bookshelf_id and _display_order.
     */
    private void readBookFields(BookInfoSource bookInfoSource, Cursor cursor) {
        if (bookInfoSource instanceof ShelfBook) {
            int columnIndex = cursor.getColumnIndex("_type");
            if (columnIndex >= 0) {
                ((ShelfBook) bookInfoSource).setType(cursor.getString(cursor.getColumnIndex("_type")));
            }
            int columnIndex2 = cursor.getColumnIndex("_url");
            if (columnIndex2 >= 0) {
                ((ShelfBook) bookInfoSource).setUrl(cursor.getString(cursor.getColumnIndex("_url")));
            }
            int columnIndex3 = cursor.getColumnIndex("_uri");
            if (columnIndex3 >= 0) {
                ((ShelfBook) bookInfoSource).setUri(cursor.getString(cursor.getColumnIndex("_uri")));
            }
            int columnIndex4 = cursor.getColumnIndex("_external_service_id");
            if (columnIndex4 >= 0) {
                ((ShelfBook) bookInfoSource).setExternalServiceId(cursor.getString(cursor.getColumnIndex("_external_service_id")));
            }
            int columnIndex5 = cursor.getColumnIndex("_isbn");
            if (columnIndex5 >= 0) {
                ((ShelfBook) bookInfoSource).setIsbn(cursor.getString(cursor.getColumnIndex("_isbn")));
            }
            int columnIndex6 = cursor.getColumnIndex("_register_at");
            if (columnIndex6 >= 0) {
                // The _register_at value is read through DatabaseHelper.getDate and stored as the
                // book's expire date.
                bookInfoSource.setExpireDate(DatabaseHelper.getDate(cursor, "_register_at"));
            }
        }
        bookInfoSource.setStoreId(cursor.getString(cursor.getColumnIndex("_thumbnail_image_url")));
        bookInfoSource.setVersion(cursor.getString(cursor.getColumnIndex("_thumbnail_image_url")));
        bookInfoSource.setTitle2(cursor.getString(cursor.getColumnIndex("_title")));
        // The books_local _bookshelf_id goes into the timestamp field and _display_order into the
        // chapter count; getBookByIdAndTime later overwrites both from a shelf entry.
        bookInfoSource.setTimestamp(cursor.getLong(cursor.getColumnIndex("_bookshelf_id")));
        bookInfoSource.setChapterCount(DatabaseHelper.getInteger(cursor, "_display_order"));
        // Fields with no source column get fixed values: no tags, rating and status 1, page 0,
        // price 0 and empty author and series.
        bookInfoSource.setTags(new String[0]);
        bookInfoSource.setRating(1);
        bookInfoSource.setStatus(1);
        bookInfoSource.setPageNumber(0);
        bookInfoSource.setPrice(0.0d);
        bookInfoSource.setAuthorName("");
        bookInfoSource.setSeriesId("");
        // _stored_bookshelves_count comes only from the subquery in getBook and refreshBook;
        // getAllBooks and getBooksByShelf lack it, so their books get volume number 0.
        int columnIndex7 = cursor.getColumnIndex("_stored_bookshelves_count");
        if (columnIndex7 >= 0) {
            bookInfoSource.setVolumeNumber(cursor.getInt(cursor.getColumnIndex("_stored_bookshelves_count")));
            return;
        }
        bookInfoSource.setVolumeNumber(0);
    }

    /**
     * Returns the uuid mapped to the external product id, or null when product_id has no row for
     * it; with several rows, the first one returned wins.
     */
    private String findUuidByProductId(String productId) {
        Cursor rawQuery = this.database.rawQuery(" SELECT _uuid FROM product_id WHERE _product_id = ?", new String[]{productId});
        int count = rawQuery.getCount();
        if (count == 0) {
            rawQuery.close();
            return null;
        }
        rawQuery.moveToFirst();
        try {
            return rawQuery.getString(0);
        } finally {
            rawQuery.close();
        }
    }

    private boolean updateRow(String tableName, ContentValues contentValues, String whereClause, String[] whereArgs) {
        // CONFLICT_ROLLBACK makes a constraint clash roll back the whole open transaction,
        // including the one saveProducts holds. Returns true only if at least one row changed.
        return this.database.updateWithOnConflict(tableName, contentValues, whereClause, whereArgs, SQLiteDatabase.CONFLICT_ROLLBACK) > 0;
    }

    /**
     * Rewrites every column of the existing external_link_product row matched by uuid; the result
     * of updateRow is ignored, so a missing row goes unreported.
     */
    private void updateExternalLink(ExternalLinkProduct externalLinkProduct) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_type", externalLinkProduct.getProduct().getType());
        contentValues.put("_uuid", externalLinkProduct.getProduct().getUuid());
        contentValues.put("_title", externalLinkProduct.getProduct().getProductName());
        contentValues.put("_url", externalLinkProduct.getProduct().getUrl());
        contentValues.put("_uri", externalLinkProduct.getProduct().getAndroidUrl());
        contentValues.put("_thumbnail_image_url", externalLinkProduct.getProduct().getThumbnailImageUrl());
        contentValues.put("_external_service_id", externalLinkProduct.getProduct().getExternalServiceId());
        contentValues.put("_isbn", externalLinkProduct.getProduct().getIsbn());
        contentValues.put("_register_at", DatabaseHelper.toMillisOrNow(FormatUtils.parseDate(externalLinkProduct.getProduct().getRegistDate(), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US))));
        updateRow("external_link_product", contentValues, "_uuid=?", new String[]{externalLinkProduct.getProduct().getUuid()});
    }

    /**
     * Finds shelves whose _book_ids text contains the uuid, or whose _id is already in list, logs
     * each shelf with its name and id text, and appends each found _id to list. The same list
     * object is returned, so callers may keep using their own reference.
     */
    public List updateShelfReferences(String logLabel, String uuid, List list) {
        // The ids in list are joined with AppStrings.idSeparator and placed straight into the IN
        // clause, while only the uuid is bound; with an empty list SQLite treats IN () as false,
        // and only the LIKE condition selects rows.
        Cursor rawQuery = this.database.rawQuery(" SELECT _id, _name, _book_ids FROM bookshelves WHERE _book_ids LIKE '%' || ? || '%'  OR _id IN ( #IDS_AREA# )".replace("#IDS_AREA#", EpubTextUtils.joinStrings((String[]) list.toArray(new String[0]), AppStrings.idSeparator)), new String[]{uuid});
        KReaderLog.debug(logLabel + AppStrings.logSeparator + uuid);
        while (rawQuery.moveToNext()) {
            try {
                String shelfId = rawQuery.getString(rawQuery.getColumnIndex("_id"));
                String name = rawQuery.getString(rawQuery.getColumnIndex("_name"));
                String bookIds = rawQuery.getString(rawQuery.getColumnIndex("_book_ids"));
                list.add(shelfId);
                if (KReaderLog.enabled) {
                    KReaderLog.debug("本棚id:" + shelfId + AppStrings.fieldSeparator + name + AppStrings.valueSeparator + bookIds);
                }
            } catch (Throwable th) {
                // Closes the cursor before rethrowing, since the normal close below is reached
                // only after the loop finishes.
                rawQuery.close();
                throw th;
            }
        }
        rawQuery.close();
        return list;
    }

    @Override
    public boolean existsBook(String str, String str2, String str3) {
        // Answers false for any arguments without reading the database.
        return false;
    }

    @Override
    public boolean hasItem(String uuid) {
        // Same count query as existsLocalBook: true when books_local has a row for the uuid,
        // whether or not an external link row exists.
        Cursor rawQuery = this.database.rawQuery("SELECT    COUNT(1)  FROM    books_local  WHERE    _uuid = ?", new String[]{uuid});
        rawQuery.moveToFirst();
        try {
            return rawQuery.getInt(0) > 0;
        } finally {
            rawQuery.close();
        }
    }

    /**
     * True when external_link_product has a row for the uuid; saveProducts uses it to choose
     * between update and insert.
     */
    public boolean hasExternalLink(String uuid) {
        Cursor rawQuery = this.database.rawQuery("SELECT    COUNT(1)  FROM    external_link_product  WHERE    _uuid = ?", new String[]{uuid});
        rawQuery.moveToFirst();
        try {
            return rawQuery.getInt(0) > 0;
        } finally {
            rawQuery.close();
        }
    }

    /**
     * Reloads a book's stored fields in place. The caller's timestamp is saved before
     * readBookFields overwrites it with _bookshelf_id, and put back afterwards. The category read
     * before the load is written to the summary. Throws IllegalArgumentException when the uuid has
     * no row in both external_link_product and books_local.
     */
    public void refreshBook(BookInfoSource bookInfoSource) {
        Cursor rawQuery = this.database.rawQuery(" SELECT *  FROM external_link_product AS S  INNER JOIN books_local AS L    ON L._uuid = S._uuid JOIN (  SELECT COUNT( _id ) AS _stored_bookshelves_count FROM bookshelves WHERE _book_ids LIKE '%' || ? || '%'  ) AS z WHERE S._uuid = ?;", new String[]{bookInfoSource.getUuid(), bookInfoSource.getUuid()});
        try {
            int count = rawQuery.getCount();
            if (count == 0) {
                throw new IllegalArgumentException();
            }
            rawQuery.moveToFirst();
            long timestamp = bookInfoSource.getTimestamp();
            String category = bookInfoSource.getCategory();
            readBookFields(bookInfoSource, rawQuery);
            bookInfoSource.setTimestamp(timestamp);
            bookInfoSource.setSummary(category);
        } finally {
            rawQuery.close();
        }
    }

    @Override
    public BookInfoSource getBook(String uuid) {
        // The first bound uuid feeds the LIKE in the shelf-count subquery and the second the outer
        // WHERE. The subquery always returns one row, so the join yields rows only when both main
        // tables hold the uuid.
        Cursor rawQuery = this.database.rawQuery(" SELECT *  FROM external_link_product AS S  INNER JOIN books_local AS L    ON L._uuid = S._uuid JOIN (  SELECT COUNT( _id ) AS _stored_bookshelves_count FROM bookshelves WHERE _book_ids LIKE '%' || ? || '%'  ) AS z WHERE S._uuid = ?;", new String[]{uuid, uuid});
        try {
            int count = rawQuery.getCount();
            if (count == 0) {
                return null;
            }
            rawQuery.moveToFirst();
            ShelfBook shelfBook = new ShelfBook(rawQuery.getString(rawQuery.getColumnIndex("_uuid")));
            readBookFields(shelfBook, rawQuery);
            return shelfBook;
        } finally {
            rawQuery.close();
        }
    }

    /**
     * Like getBook, but left-joins product_id so a book without a product mapping is still
     * returned, and reads the product id into the book's id; no shelf count is selected, so the
     * volume number is 0.
     */
    public BookInfoSource getBookWithProductId(String uuid) {
        Cursor rawQuery = this.database.rawQuery(" SELECT *  FROM external_link_product AS S  INNER JOIN books_local AS L    ON L._uuid = S._uuid LEFT OUTER JOIN product_id AS p    ON l._uuid = p._uuid WHERE S._uuid = ?;", new String[]{uuid});
        try {
            int count = rawQuery.getCount();
            if (count == 0) {
                return null;
            }
            rawQuery.moveToFirst();
            ShelfBook shelfBook = new ShelfBook(rawQuery.getString(rawQuery.getColumnIndex("_uuid")));
            readProductBook(shelfBook, rawQuery);
            return shelfBook;
        } finally {
            rawQuery.close();
        }
    }

    public void readProductBook(BookInfoSource bookInfoSource, Cursor cursor) {
        // The product id column is read with getLong and must come from a query that selects it,
        // as getBookWithProductId's does.
        bookInfoSource.setId(cursor.getLong(cursor.getColumnIndex("_product_id")));
        readBookFields(bookInfoSource, cursor);
    }

    /**
     * Wraps getBook, which already returns null for an unknown uuid; an IllegalArgumentException
     * thrown during the read is also turned into null.
     */
    @Override
    public BookInfoSource findBook(String uuid) {
        try {
            return getBook(uuid);
        } catch (IllegalArgumentException unused) {
            return null;
        }
    }

    /**
     * Syncs a list of external products in one transaction, so a failure on any product rolls back
     * the whole list. Products whose delivery status is not AppStrings.expectedStatus are removed.
     * All others get a product id mapping, a books_local row when missing, and an inserted or
     * updated external link row.
     */
    public void saveProducts(Context context, List list) {
        String expectedStatus;
        this.database.beginTransaction();
        try {
            Iterator it = list.iterator();
            int i = 0;
            while (it.hasNext()) {
                ExternalLinkProduct externalLinkProduct = (ExternalLinkProduct) it.next();
                expectedStatus = AppStrings.expectedStatus;
                if (!expectedStatus.equals(externalLinkProduct.getProduct().getDeliveryStatus())) {
                    // The uuid comes from the stored product id mapping rather than from the
                    // incoming product, so the removal reaches the book saved earlier for this
                    // external id.
                    removeAll(new String[]{findUuidByProductId(externalLinkProduct.getProduct().getExternalId())}, context);
                } else {
                    if (existsProductId(externalLinkProduct.getProduct().getExternalId())) {
                        // A known external id keeps its stored uuid, which replaces the incoming
                        // uuid on the product; every later step in this iteration then works on
                        // the existing book.
                        externalLinkProduct.getProduct().setUuid(findUuidByProductId(externalLinkProduct.getProduct().getExternalId()));
                    } else {
                        insertProductId(externalLinkProduct);
                    }
                    if (!existsLocalBook(externalLinkProduct.getProduct().getUuid())) {
                        // New books get negative display orders; they are shifted up after the loop
                        i--;
                        // With three new books the orders are -1, -2 and -3, so the last new book
                        // in the list gets the lowest value.
                        insertLocalBook(externalLinkProduct, i);
                    }
                    if (hasExternalLink(externalLinkProduct.getProduct().getUuid())) {
                        updateExternalLink(externalLinkProduct);
                    } else {
                        insertExternalLink(externalLinkProduct);
                    }
                }
            }
            if (i < 0) {
                // -i is the number of new books, 3 in the example, and is passed as the shift for
                // the MINUS_ONE shelf.
                bookshelfLinks.shiftDisplayOrders(-i, BookshelfStore2.MINUS_ONE);
            }
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public BookInfoSource getBookByIdAndTime(String uuid, long shelfId) {
        try {
            BookInfoSource book = getBook(uuid);
            if (BookshelfStore2.MINUS_ONE == shelfId) {
                return book;
            }
            BookInfoSource shelfEntry = this.bookshelfLinks.findBookEntry(uuid, shelfId);
            if (book == null) {
                return null;
            }
            if (shelfEntry == null) {
                return null;
            }
            book.setTimestamp(shelfEntry.getTimestamp());
            book.setChapterCount(shelfEntry.getRevision());
            return book;
        } catch (IllegalArgumentException unused) {
            return null;
        }
    }

    @Override
    public boolean insertBook(BookInfoSource bookInfoSource, String bookmark, long bookmarkTimestamp, int readingPercent, boolean isFinished, long readTimestamp) {
        return false;
    }

    @Override
    public void insertProduct(PurchasedBook purchasedBook) {
    }

    @Override
    public boolean updateReadingStat(String uuid, int progress, boolean finished) {
        return false;
    }

    @Override
    public boolean isInstalled(Context context, String uuid1, String uuid2, String entryId) {
        return false;
    }

    @Override
    public boolean isDownloaded(Context context, String uuid1, String uuid2, String entryId1, String entryId2) {
        return false;
    }

    @Override
    public void setHidden(String uuid, boolean hidden) {
    }

    @Override
    public boolean resetBookmark(String uuid) {
        return false;
    }

    @Override
    public boolean isSkinBundled(String uuid) {
        return false;
    }

    @Override
    public void markOpened(String uuid) {
    }

    @Override
    public void deleteByName(String uuid, Context context) {
    }

    @Override
    public void clearDownload(BookInfoSource bookInfoSource) {
    }

    @Override
    public void markRead(BookInfoSource bookInfoSource) {
    }

    @Override
    public void updateBook(BookInfoSource bookInfoSource, Context context) {
    }

    @Override
    public void moveToShelf(Context context, BookInfoSource bookInfoSource, Long shelfId) {
    }

    /**
     * Same effect as clearTable(): product_id, books_local and shelf rows are left in place.
     */
    public void clearExternalLinks() {
        this.database.delete("external_link_product", null, null);
    }

    @Override
    public void removeBook(Context context, BookInfoSource bookInfoSource) {
    }

    @Override
    public void insertAll(List list, boolean z) {
    }

    @Override
    public String getTitle(String uuid) {
        return null;
    }

    @Override
    public void deleteBook(BookInfoSource bookInfoSource) {
    }

    @Override
    public void setDate(Context context, BookInfoSource bookInfoSource, Long shelfId) {
        throw new RuntimeException();
    }

    @Override
    public void bindShelf(Context context, String str, String str2, Long l) {
    }

    @Override
    public void refreshShelves(Context context, List list, boolean z) {
    }

    @Override
    public void deleteAll() {
        throw new RuntimeException();
    }

    @Override
    public void clearTable() {
        this.database.delete("external_link_product", null, null);
    }

    @Override
    public BookInfoSource[] getAllBooks() {
        ArrayList arrayList = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = this.database.rawQuery(" SELECT *    from external_link_product AS s  JOIN books_local AS l    ON l._uuid = s._uuid", null);
            while (cursor.moveToNext()) {
                ShelfBook shelfBook = new ShelfBook(cursor.getString(cursor.getColumnIndex("_uuid")));
                readBookFields(shelfBook, cursor);
                arrayList.add(shelfBook);
            }
            return (BookInfoSource[]) arrayList.toArray(new BookInfoSource[0]);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public boolean setLabel(BookInfoSource bookInfoSource, String label) {
        return false;
    }

    @Override
    public int count() {
        Cursor rawQuery = this.database.rawQuery(" SELECT COUNT(*) FROM external_link_product", null);
        try {
            rawQuery.moveToFirst();
            return rawQuery.getInt(0);
        } finally {
            rawQuery.close();
        }
    }

    @Override
    public String findProductId(String uuid) {
        throw new RuntimeException();
    }

    @Override
    public BookInfoSource[] listAll() {
        return getBookRecords();
    }

    @Override
    public int countBooks(List list, Context context) {
        return 0;
    }

    @Override
    public boolean hasTitle(String str, String str2) {
        return false;
    }

    @Override
    public void removeAll(String[] uuids, Context context) {
        ArrayList arrayList = new ArrayList();
        for (String uuid : uuids) {
            BookInfoSource book = findBook(uuid);
            if (book != null) {
                arrayList.add(book);
            }
        }
        deleteBooks((BookInfoSource[]) arrayList.toArray(new BookInfoSource[0]), context);
    }

    @Override
    public HashMap getBookMap(BookInfoSource bookInfoSource, Context context) {
        return null;
    }

    @Override
    public BookInfoSource[] getBooksByShelf(Long shelfId) {
        ArrayList arrayList = new ArrayList();
        Cursor cursor = null;
        try {
            // shelfId must not be null; its text is bound as the shelf id.
            cursor = this.database.rawQuery(" SELECT *    from external_link_product AS s  JOIN books_local AS l    ON l._uuid = s._uuid WHERE _bookshelf_id = ?", new String[]{shelfId.toString()});
            while (cursor.moveToNext()) {
                ShelfBook shelfBook = new ShelfBook(cursor.getString(cursor.getColumnIndex("_uuid")));
                readBookFields(shelfBook, cursor);
                arrayList.add(shelfBook);
            }
            return (BookInfoSource[]) arrayList.toArray(new BookInfoSource[0]);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public String[] getIdsByShelf(Long shelfId) {
        throw new RuntimeException();
    }

    @Override
    public HashMap getBookProps(BookInfoSource bookInfoSource, Context context) {
        return null;
    }

    @Override
    public void saveEntry(ReadingState readingState) {
    }

    @Override
    public Cursor queryCursor() {
        return null;
    }

    @Override
    public boolean hasEntry(String uuid) {
        return false;
    }

    @Override
    public void stampTime(Context context, Time time) {
    }

    public BookRecord[] getBookRecords() {
        // Always throws RuntimeException; listAll reaches it too.
        throw new RuntimeException();
    }

    @Override
    public BookInfoSource[] getBooks(Integer num, AppPreferences.LoginStatus loginStatus) {
        throw new RuntimeException();
    }
}
