/*
 * Moves the selected books off the bookshelf in a background task. A progress dialog shows first.
 * Then one database transaction deletes each book's bookshelf_books row and rewrites its
 * books_local shelf id and display order. Each affected shelf is then reordered and synced. Back
 * on the UI thread, the list resets and a completion message flashes. The task uses the activity's
 * database, readingStatusFilter and helper methods.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import java.util.HashMap;
import java.util.List;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;
import jp.galnorex.kreader.android.epub.widget.CustomDialog;
import model.BookEntry2;
import shelf.ShelfLoader;
import shelf.ShelfSettings;

public class MyBookListActivity extends BookListBase implements androidx.loader.app.LoaderManager.LoaderCallbacks {
    private static MyBookListState listState;

    // Removes the given books from the bookshelf in one transaction, then syncs the affected shelves.
    class DeleteShelfBooksTask extends AsyncTaskWrapper {
        /**
         * These are the entries to move; each one's getVersion() value is the uuid key in both
         * tables.
         */
        private final List<BookEntry2> bookUuids;

        DeleteShelfBooksTask(final List<BookEntry2> bookUuids) {
            this.bookUuids = bookUuids;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        /**
         * Runs off the UI thread. If any query throws, endTransaction runs without
         * setTransactionSuccessful, so every delete and update rolls back, and the exception also
         * skips the restart flag and the syncs.
         */
        protected Void deleteBooksInBackground(final Void... params) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            final List<Long> trashedShelfIds;
            try {
                database.beginTransaction();
                int order = 0;
                // order starts at the count that BOOKSHELF_COUNT_QUERY returns, so moved books are
                // numbered after it. With a count of 5 and three selected books, two of them on
                // the shelf, those two get display orders 6 and 7.
                try (final Cursor orderCursor = database.rawQuery(ShelfLoader.BOOKSHELF_COUNT_QUERY, null)) {
                    orderCursor.moveToFirst();
                    order = orderCursor.getInt(0);
                }
                // Shelf ids are resolved before any row is deleted, inside the same transaction.
                trashedShelfIds = readingStatusFilter.resolveShelfIds(bookUuids);
                // The three statements are compiled once and rebound on each pass; binding index 1
                // again replaces the previous uuid.
                try (final SQLiteStatement checkStmt = database.compileStatement(" SELECT COUNT(1) FROM bookshelf_books WHERE _uuid =  ? ");
                     final SQLiteStatement delStmt = database.compileStatement(" DELETE FROM bookshelf_books WHERE _uuid = ? ");
                     final SQLiteStatement insStmt = database.compileStatement(" UPDATE books_local SET _bookshelf_id = ? , _display_order = ?  WHERE _uuid = ? ")) {
                    for (BookEntry2 bookUuid : bookUuids) {
                        final String uuid = bookUuid.getVersion();
                        long shelfId = ShelfSettings.MINUS_ONE;
                        checkStmt.bindString(1, uuid);
                        long checkCount = checkStmt.simpleQueryForLong();
                        // A book with no bookshelf_books row is skipped and uses up no order
                        // number.
                        if (checkCount == 0) {
                            continue;
                        }
                        delStmt.bindString(1, uuid);
                        delStmt.executeUpdateDelete();
                        order++;
                        // shelfId stays MINUS_ONE for every book, so all moved books get the same
                        // _bookshelf_id.
                        insStmt.bindLong(1, shelfId);
                        insStmt.bindLong(2, order);
                        insStmt.bindString(3, uuid);
                        insStmt.executeUpdateDelete();
                    }
                }
                // Each affected shelf's item order is saved before the commit, so it is part of
                // the same transaction.
                for (Long demotedShelfId : trashedShelfIds) {
                    saveItemOrder(demotedShelfId);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            ((ApplicationStatus) getApplication()).markRestartRequested();
            // After the commit, each affected shelf gets its own sync, with its id under SHELF_ID
            // in both parameter maps.
            for (Long bookshelfId : trashedShelfIds) {
                BookshelfSyncController.ShelfChangeLog changeLog = new BookshelfSyncController.ShelfChangeLog();
                HashMap primaryParams = changeLog.primaryParams;
                BookshelfSyncController.ParamKey key = BookshelfSyncController.ParamKey.SHELF_ID;
                primaryParams.put(key, String.valueOf(bookshelfId));
                changeLog.secondaryParams.put(key, String.valueOf(bookshelfId));
                new BookshelfSyncController(
                        MyBookListActivity.this,
                        BookshelfSyncController.BookshelfScreen.BOOKSHELF,
                        BookshelfSyncController.BookshelfAction.BOOK_DELETE,
                        null, changeLog).syncShelfAndReload();
            }
            return null;
        }

        /**
         * Runs on the UI thread through onPostExecute, after the background work returns.
         */
        protected void onDeleteFinished(final Void result) {
            // 削除完了後リストを更新する
            resetToNormalMode();
            refreshBooks();
            // Shows the completion message for one second
            final CustomDialog dialog = new CustomDialog.Builder(MyBookListActivity.this).setMessage(2131755535).build();
            dialog.show();
            final CustomDialog dialog2 = dialog;
            // A separate thread waits the one second, so the UI thread is not blocked while the
            // message is shown.
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    dialog2.dismiss();
                }
            }.start();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return deleteBooksInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onDeleteFinished((Void) result);
        }
    }
}
