/*
 * Keeps purchased books, their server and product rows, and their shelf placement in step inside
 * SQLite. insertAll walks a PurchasedBook list in one transaction: undelivered items are removed,
 * completed server entries are rewritten, new books are added locally with decreasing negative
 * display offsets, any sample copy of the same uuid is cleared, and server and product rows are
 * inserted or their buyer fields refreshed. The shelf DAO then shifts display orders once. addBook
 * uses the same DAO for a single move, and countBooks2 counts rows with a raw UNION query.
 */
package app.db;
import app.bookshelf.ui.BookInfoSource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import app.books.api.PurchasedBook;
import app.bookshelf.ui.BookRecord;
import app.subscription.CourseStatusManager;
import app.subscription.SubscriptionManager;
import java.util.Iterator;
import java.util.List;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.FormatUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import util001.framework.init.AppStrings;

/**
 * Stores books and their metadata in SQLite.
 */
public class BookDatabase implements BookshelfStore2 {

    /**
     * Used for removing books, formatting dates and reading preferences; countBooks2 returns 0
     * while this is null.
     */
    private Context context;
    protected SQLiteDatabase database;

    private ExternalLinkStore bookCache;
    /**
     * When null, insertAll treats the user as free without asking CourseStatusManager.
     */
    private SubscriptionManager helper;
    private BookShelfSortDao bookshelfStore;

    /**
     * Moves a book to the given shelf. A book that is already stored on a shelf
     * is not moved back to the default shelf.
     */
    public boolean addBook(String productId, long destinationShelfId, int displayOrder) {
        String bookUuid = getUuidByProductId(productId);
        // BookshelfStore2.c is the default shelf id; only moves to it are guarded.
        long validShelfId = BookshelfStore2.c;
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
                        // Flag and rating are set before updateServerBook so the rewritten row
                        // carries them; the info row is then deleted by uuid.
                        existingBook.setFlag(1);
                        existingBook.setRating(1);

                        updateServerBook(existingBook, purchasedBook);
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

                        bookshelfStore.placeUuidInShelf(purchasedBook.getProduct().getUuid(), BookshelfStore2.c);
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
                        resetBookmark2(bookUuid);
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
                bookshelfStore.decrementDisplayOrders(-displayOrderOffset, BookshelfStore2.c);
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
}
