/*
 * Builds the data a bookshelf screen places: one shelf's ordered book list, a filtered list of
 * book entries for a shelf, and two arrays of shelf ids and skin states that line up by position.
 * refreshPlacingInfo fills shelfIds and placingItems from a single cursor over all shelves, so
 * index i in both arrays refers to the same shelf. getShelfId and getPlacingItem read those arrays
 * and need a refresh to have run first. collectPlacingItems walks a shelf's book uuids in order,
 * drops entries through several filters and stops at a size limit.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.bookshelf.ui.BookInfoSource;
import app.db.BookDatabase;
import app.db.BookshelfDao2;
import app.db.BookshelfDao2.GroupKind;
import app.db.BookshelfDao2.ShelfOrder;
import app.db.SkinDao2;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.StatusCodes;

import util001.framework.init.AppStrings;

public class ShelfPlacement {

    public static final Double UNSET_INDEX = Double.valueOf(-1.0);
    public static final Double UNSET_ROW = Double.valueOf(-2.0);
    private long[] shelfIds;
    private BookshelfSkin[] placingItems;

    /**
     * Reads the shelf's current and previous sort order from the DAO and passes both to the
     * database query.
     */
    public List listBooks(long id, BookDatabase bookDatabase, BookshelfDao2 bookshelfDao2) {
        ShelfOrder shelfOrder = bookshelfDao2.getOrderPair(id);
        return bookDatabase.listBooksOnShelf(id, shelfOrder.getOrder(), shelfOrder.getOrderPrev());
    }

    /**
     * The result keeps uuid order. Each kept entry is tagged with the shelf id and its index in
     * the uuid array, so skipped uuids leave gaps in those indexes. With limit 3 and uuids [a, "",
     * b, c, d], entries a, b and c are returned with indexes 0, 2 and 3.
     */
    public List collectPlacingItems(long id, BookDatabase bookDatabase,
            BookshelfDao2 bookshelfDao2, Context context, int limit) {
        List books = new ArrayList();
        List seenDefaultIds = new ArrayList();
        String[] bookUuids = bookDatabase.getBookUuids(id);
        GroupKind kind = bookshelfDao2.getGroupKind(id);
        int length = bookUuids.length;
        for (int i = 0; i < length; i++) {
            String uuid = bookUuids[i];
            if (EpubTextUtils.isNullOrEmpty(uuid)) {
                continue;
            }
            boolean excluded = AppStrings.EXCLUDED_BOOK_UUID.equals(uuid);
            if (excluded) {
                continue;
            }
            BookInfoSource bookInfoSource = bookDatabase.findBook3(uuid);
            if (bookInfoSource == null) {
                continue;
            }
            // In safe search mode, entries with a valid code are only kept when they are shelf books
            boolean validCode = StatusCodes.isValidCode(bookInfoSource.getDescription());
            if (validCode) {
                boolean safeSearchState = AppPreferences.isSafeSearchModeState(context);
                if (safeSearchState && !(bookInfoSource instanceof ShelfBook)) {
                    continue;
                }
            }
            // A series shelf shows only one entry per default id
            if (GroupKind.SERIES == kind && !(bookInfoSource instanceof ShelfBook)
                    && !EpubTextUtils.isNullOrEmpty(bookInfoSource.getFormat())
                    && bookInfoSource.getDefaultId() != -1) {
                // The first entry with a given default id is kept, and later entries with the same
                // default id are skipped.
                if (seenDefaultIds.contains(bookInfoSource.getDefaultId())) {
                    continue;
                }
                seenDefaultIds.add(bookInfoSource.getDefaultId());
            }
            bookInfoSource.setTimestamp(id);
            bookInfoSource.setChapterCount(i);
            books.add(bookInfoSource);
            // This is an equality check, so a limit of zero or below never matches and every entry
            // that passes is collected.
            if (books.size() == limit) {
                return books;
            }
        }
        return books;
    }

    long getShelfId(int position) {
        return this.shelfIds[position];
    }

    BookshelfSkin getPlacingItem(int position) {
        return this.placingItems[position];
    }

    public void refreshPlacingInfo(Context context, BookshelfDao2 shelfDao, SkinDao2 skinDao) {
        Cursor query = shelfDao.queryAllShelves();
        this.shelfIds = new long[query.getCount()];
        this.placingItems = new BookshelfSkin[query.getCount()];
        try {
            // An empty cursor leaves both arrays at length zero and returns early, and the finally
            // block still closes the cursor.
            boolean isEmpty = !query.moveToNext();
            do {
                if (isEmpty) {
                    return;
                }
                long shelfId = query.getLong(query.getColumnIndex("_id"));
                String skinId = query.getString(query.getColumnIndex("_skin_id"));
                // A missing skin id falls back to the default skin instead of failing, and a
                // warning is logged.
                if (EpubTextUtils.isNullOrEmpty(skinId)) {
                    skinId = AppStrings.DEFAULT_SKIN_ID;
                    KReaderLog.warn(" refreshPlacingInfo old skinId is null ");
                }
                // The cursor position is the shared index that keeps both arrays aligned.
                this.shelfIds[query.getPosition()] = shelfId;
                this.placingItems[query.getPosition()] = skinDao.newShelfState(context, skinId);
            } while (query.moveToNext());
        } finally {
            query.close();
        }
    }
}
