/*
 * This class drives a SyncBookshelfTask loader for the selected books and acts on its
 * ApiResultCode. onCreateLoader splits the books into plain book versions, shelf-book versions and
 * product ids with one leading E removed, each list deduplicated. On success, each id gathered by
 * BookSelectionHandler is synced through its own BookshelfSyncController and handler.loaded is
 * set; login failures and other failures show an alert. Every result path ends by refreshing the
 * list and dismissing the dialog.
 */
package jp.galnorex.kreader.android.epub.books;

import android.app.AlertDialog;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.db.BookshelfStore2;
import app.db.MarkDao;
import app.db.StickyPageStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.galnorex.kreader.android.R;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;

import app.sync.ApiResultCode;
import app.sync.SyncBookshelfTask;

import app.bookshelf.ui.BookInfoSource;

class BookSelectionLoaderCallbacks implements LoaderManager.LoaderCallbacks {
    final BookSelectionHandler handler;
    final List books;
    final BookshelfStore2 store;
    final List ids;

    BookSelectionLoaderCallbacks(BookSelectionHandler handler, List books, BookshelfStore2 store, List ids) {
        this.handler = handler;
        this.books = books;
        this.store = store;
        this.ids = ids;
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // On reset the dialog is always dismissed. Data is refreshed only if handler.loaded is
        // already true.
        handler.activity.dismissDialog();
        boolean loaded = handler.loaded;
        if (!loaded) {
            return;
        }
        handler.activity.refreshData();
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        List bookIds = new ArrayList();
        List shelfBookIds = new ArrayList();
        List skinNames = new ArrayList();
        Iterator iterator = books.iterator();
        while (iterator.hasNext()) {
            BookInfoSource book = (BookInfoSource) iterator.next();
            if (book instanceof ShelfBook) {
                if (!shelfBookIds.contains(book.getVersion())) {
                    shelfBookIds.add(book.getVersion());
                }
                String version = store.findProductId(book.getVersion());
                // Drop a leading "E" or "e" prefix
                if (version.startsWith("E") || version.startsWith("e")) {
                    // For example, "E12345" and "e12345" both become "12345", while "X1" is kept
                    // unchanged.
                    version = version.substring(1);
                }
                if (!skinNames.contains(version)) {
                    skinNames.add(version);
                }
            } else {
                if (!bookIds.contains(book.getVersion())) {
                    bookIds.add(book.getVersion());
                }
            }
        }

        // The order is fixed: index 0 holds plain book versions, 1 holds shelf-book versions and 2
        // holds the trimmed product ids.
        String[][] params = new String[][]{
                (String[]) bookIds.toArray(new String[0]),
                (String[]) shelfBookIds.toArray(new String[0]),
                (String[]) skinNames.toArray(new String[0])
        };
        // Both stores are built over the activity's database for this one load.
        StickyPageStore stickyPageStore = new StickyPageStore(handler.activity.database);
        MarkDao markDao = new MarkDao(handler.activity.database);

        return new SyncBookshelfTask(handler.activity, params, store, markDao, stickyPageStore);
    }

    public void handleLoadResult(Loader loader, ApiResultCode result) {
        if (ApiResultCode.SUCCESS == result) {
            Iterator iterator = ids.iterator();
            while (iterator.hasNext()) {
                Long id = (Long) iterator.next();
                BookListActivity activity = handler.activity;
                BookshelfSyncController.ShelfChangeLog changeLog = new BookshelfSyncController.ShelfChangeLog();
                // Before and after carry the same id string; for example, id 42 puts "42" in both.
                changeLog.before.put(BookshelfSyncController.ShelfKey.SHELF_ID, String.valueOf(id));
                changeLog.after.put(BookshelfSyncController.ShelfKey.SHELF_ID, String.valueOf(id));
                // A separate controller and a separate syncShelfAndReload call are made for each
                // id, so three ids trigger three syncs.
                new BookshelfSyncController(activity, BookshelfSyncController.BookshelfScreen.BOOK_LIST,
                        BookshelfSyncController.BookshelfAction.BOOK_LIST_ARCHIVE, null, changeLog).syncShelfAndReload();
            }
            // Only a successful result sets this; failures leave the earlier value in place.
            handler.loaded = true;
        } else if (ApiResultCode.LOGIN_FAILED == result) {
            new AlertDialog.Builder(handler.activity)
                    .setMessage(R.string.sync_login_err_message)
                    .setPositiveButton(R.string.btn_ok, null)
                    .show();
        } else {
            new AlertDialog.Builder(handler.activity)
                    .setMessage(R.string.sync_err_message)
                    .setPositiveButton(R.string.btn_ok, null)
                    .show();
        }

        // If loaded is false, only the adapter is refreshed; otherwise the data is reloaded. Both
        // paths dismiss the dialog afterwards.
        boolean loaded = handler.loaded;
        if (!loaded) {
            handler.activity.refreshAdapter();
            handler.activity.dismissDialog();
            return;
        }
        handler.activity.refreshData();
        handler.activity.dismissDialog();
    }

    @Override
    public void onLoadFinished(Loader loader, Object result) {
        // The result is cast to ApiResultCode; a result of any other type would throw
        // ClassCastException.
        handleLoadResult(loader, (ApiResultCode) result);
    }
}
