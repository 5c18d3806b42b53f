/*
 * Applies one skin to a set of shelves on a background task, with a wait dialog that cannot be
 * cancelled shown meanwhile and the activity's list reloaded afterward. applySkinToShelves updates
 * all shelves inside one database transaction. For each shelf, updateShelfSkin first handles the
 * books that exceed the skin's book count and then stores the skin id. When auto sync is on, each
 * shelf's skin and book-id string are recorded before and after the change and handed to a sync
 * controller, and the shelves are pushed once the transaction ends.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.bookshelf.ui.BookInfoSource;
import app.db.BookDatabase;
import app.db.BookshelfDao2;
import app.db.BookshelfStore2;
import app.db.SkinDao2;
import app.dialog.WaitDialog;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.BookshelfManager;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import util001.framework.init.AppStrings;

public class ShelfSkinApplyTask extends AsyncTaskWrapper {

    private BookshelfApplyActivity activity;
    /**
     * Only the values are read; each is a Map whose "id" entry is a numeric string parsed as a
     * long and whose "name" entry is used for logging.
     */
    private Map shelves;
    private String skinId;
    private SQLiteDatabase database;
    private BookshelfDao2 bookshelfDao;
    private BookDatabase shelfBookStore;
    private Dialog progressDialog;
    private SkinDao2 skinManager;

    ShelfSkinApplyTask(SQLiteDatabase database, BookshelfApplyActivity activity, Map shelves, String skinId) {
        this.activity = activity;
        this.shelves = shelves;
        this.skinId = skinId;
        this.database = database;
        this.bookshelfDao = new BookshelfDao2(database);
        this.shelfBookStore = new BookDatabase(activity, database);
        this.skinManager = new SkinDao2(database);
    }

    /**
     * Does nothing for a null book. A book whose last page is above 1 gets isDownloaded called
     * once for every other shelf, with its version passed twice; otherwise setDate is called with
     * MINUS_ONE.
     */
    private void applySkinToBook(String bookshelfId, BookInfoSource bookInfoSource) {
        if (bookInfoSource != null) {
            String version = bookInfoSource.getVersion();
            int lastPage = bookInfoSource.getLastPage();
            if (lastPage > 1) {
                BookshelfDao2.ShelfSummary[] shelfSummaries = this.bookshelfDao.loadAllShelves();
                int length = shelfSummaries.length;

                for (int i = 0; i < length; ++i) {
                    BookshelfDao2.ShelfSummary shelfSummary = shelfSummaries[i];
                    // Shelf ids are compared as strings because the caller passes the current
                    // shelf id through String.valueOf.
                    boolean equals = bookshelfId.equals(String.valueOf(shelfSummary.id));
                    if (!equals) {
                        this.shelfBookStore.isDownloaded(this.activity, version, version, bookshelfId, String.valueOf(shelfSummary.id));
                    }
                }

            } else {
                this.shelfBookStore.setDate(this.activity, bookInfoSource, BookshelfStore2.MINUS_ONE);
            }
        }
    }

    private void applySkinToShelves() {
        try {
            // If any step throws, for example parseLong on a non-numeric id, the finally block
            // ends the transaction without it being marked successful, so no shelf change is
            // committed and the exception propagates.
            this.database.beginTransaction();
            Iterator iterator = this.shelves.values().iterator();

            while (iterator.hasNext()) {
                Map shelf = (Map) iterator.next();
                BookshelfApplyActivity activity = this.activity;
                BookshelfManager bookshelfManager = new BookshelfManager(activity.getApplicationContext(), this.database);
                BookshelfSyncController.ShelfChangeLog changeLog = new BookshelfSyncController.ShelfChangeLog();
                // The before snapshot must be taken ahead of updateShelfSkin so it still holds the
                // shelf's old skin id.
                if (AppPreferences.isAutoSyncBookshelfSetState(this.activity)) {
                    changeLog.before.put(BookshelfSyncController.ShelfKey.SHELF_ID, shelf.get("id"));
                    changeLog.before.put(BookshelfSyncController.ShelfKey.SKIN_ID, this.bookshelfDao.getSkinId(Long.parseLong((String) shelf.get("id"))));
                    changeLog.before.put(BookshelfSyncController.ShelfKey.BOOK_IDS, bookshelfManager.getBookIdsString(Long.parseLong((String) shelf.get("id"))));
                }

                KReaderLog.debug("bookshelf:" + (String) shelf.get("name") + " apply to skin:" + this.skinId);
                this.updateShelfSkin(Long.parseLong((String) shelf.get("id")), this.skinId);
                // With auto sync off, the shelf is still updated but no after snapshot is built
                // and no sync runs.
                if (!AppPreferences.isAutoSyncBookshelfSetState(this.activity)) {
                    continue;
                }

                changeLog.after.put(BookshelfSyncController.ShelfKey.SHELF_ID, shelf.get("id"));
                changeLog.after.put(BookshelfSyncController.ShelfKey.SKIN_ID, this.skinId);
                changeLog.after.put(BookshelfSyncController.ShelfKey.BOOK_IDS, bookshelfManager.getBookIdsString(Long.parseLong((String) shelf.get("id"))));
                (new BookshelfSyncController(activity, this.database, BookshelfSyncController.BookshelfScreen.BOOKSHELF_DESIGN_LIST, BookshelfSyncController.BookshelfAction.BOOKSHELF_DESIGN_APPLY, null, changeLog)).syncShelf();
            }

            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

        // The push runs only after endTransaction, outside the transaction, using a controller
        // built with null arguments.
        BookshelfSyncController syncController = new BookshelfSyncController(this.activity, null, null, null, null);
        if (AppPreferences.isAutoSyncBookshelfSetState(this.activity)) {
            syncController.pushShelves();
        }

    }

    /**
     * Returns null when the shelf has no rows. The returned array holds the _uuid of each row
     * unless the last row read has a non-empty _book_ids, in which case the non-empty pieces of
     * that value are returned instead. For example, a value with an empty piece between two ids
     * gives a two-element array.
     */
    private String[] loadBookUuids(long shelfId) {
        Cursor cursor = this.shelfBookStore.queryShelfBooks(shelfId);
        int count = cursor.getCount();
        if (count < 1) {
            cursor.close();
            return null;
        }

        String[] uuids = new String[count];
        String bookIdsString = null;
        // Rewinds before the first row so the first moveToNext lands on row 0.
        cursor.moveToPosition(-1);
        int index = 0;

        while (cursor.moveToNext()) {
            uuids[index++] = cursor.getString(cursor.getColumnIndex("_uuid"));
            bookIdsString = cursor.getString(cursor.getColumnIndex("_book_ids"));
        }

        cursor.close();
        boolean empty = TextUtils.isEmpty(bookIdsString);
        if (empty) {
            return uuids;
        }

        String[] bookIds = bookIdsString.split(AppStrings.ID_SEPARATOR);
        ArrayList list = new ArrayList<>();

        for (String bookId : bookIds) {
            boolean emptyId = TextUtils.isEmpty(bookId);
            if (!emptyId) {
                list.add(bookId);
            }
        }

        return (String[]) list.toArray(new String[0]);
    }

    private void updateShelfSkin(long shelfId, String skinId) {
        if (!this.skinManager.isWithinBookLimit(this.activity, skinId, this.bookshelfDao.countVisibleBooks(this.activity, this.shelfBookStore, shelfId))) {
            // Number of books over the skin's capacity: 12 visible books and a skin holding 10
            // give 2, so the loop handles the last two entries.
            int limit = this.bookshelfDao.countVisibleBooks(this.activity, this.shelfBookStore, shelfId) - this.skinManager.newShelfState(this.activity, skinId).getBookCount();
            String[] strUuid = this.loadBookUuids(shelfId);

            // Handle the books beyond the skin's limit, starting from the last one.
            for (int i = strUuid.length - 1; i > strUuid.length - 1 - limit; --i) {
                this.applySkinToBook(String.valueOf(shelfId), this.shelfBookStore.getBookByIdAndTime(strUuid[i], shelfId));
            }
        }

        // Runs whether or not any books exceeded the limit.
        this.bookshelfDao.updateSkin(shelfId, skinId, this.activity, this.shelfBookStore);
    }

    /**
     * Always returns null; failures from the apply step propagate as exceptions rather than being
     * returned.
     */
    protected Exception runApply(Void... params) {
        this.applySkinToShelves();
        return null;
    }

    /**
     * Clears and reloads the activity's items so the list shows the new skins, then sets the
     * shared filterActive flag.
     */
    protected void onApplyFinished(Exception exception) {
        Dialog dialog = this.progressDialog;
        if (dialog != null) {
            dialog.dismiss();
        }

        this.activity.itemList.clear();
        this.activity.loadItems();
        this.activity.refreshList();
        BookshelfBaseActivity.filterActive = true;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.runApply((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        this.onApplyFinished((Exception) result);
    }

    @Override
    protected void onPreExecute() {
        // Back presses and outside touches cannot close the dialog, so it stays up until
        // onApplyFinished dismisses it.
        this.progressDialog = new WaitDialog(this.activity);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.show();
    }

}
