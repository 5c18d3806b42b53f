/*
 * These inner tasks link selected books to a bookshelf and rebuild the book list screen from saved
 * state. BookshelfLinkTask rewrites the bookshelf_books and books_local rows for each book inside
 * one database transaction. It then requests a restart, sends a shelf change log through
 * BookshelfSyncController, and refreshes the views on the UI thread. RestoreStateTask reloads
 * lists and shelves in the background, then restores the scroll position, label list, query and
 * filter map from SharedPreferences before re-sorting and possibly prompting for a review. Both
 * tasks show a progress dialog in onPreExecute.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteStatement;
import android.widget.Toast;
import androidx.loader.app.LoaderManager;
import app.dialog.WaitDialog;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfPlacement;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import app.bookshelf.ui.BookInfoSource;

import org.json.JSONArray;
import org.json.JSONObject;

import util001.framework.init.AppStrings;

public class MyBookListActivity extends BookListBase implements LoaderManager.LoaderCallbacks {

    private static MyBookEntry savedItem;
    private static boolean initialized2;
    /**
     * Read at the end of RestoreStateTask: when it is non-null and no longer in items, the list is
     * scrolled back to the top.
     */
    private MyBookEntry selectedItem;
    WaitDialog progressDialog2;
    public BookInfoSource currentBook;
    /**
     * Used as the context when RestoreStateTask stores the review-shown time.
     */
    MyBookListActivity hostActivity;
    private ShelfPlacement shelfPlacement;
    /**
     * True from RestoreStateTask.onPreExecute until its onPostExecute starts.
     */
    boolean downloadRunning = false;

    /**
     * 本棚に本を登録するタスク.
     */
    class BookshelfLinkTask extends AsyncTaskWrapper<Void, Void, Void> {

        /**
         * Each element is cast to BookInfoSource in the loop, so any other element type throws
         * ClassCastException inside the transaction. The same list also feeds toBookIds and the
         * final count dialog.
         */
        private final List bookUuids;
        private final Long shelfId;
        private final Map filterMap;
        private final List bookIds;

        BookshelfLinkTask(long shelfId, List bookUuids, Map filterMap, List bookIds) {
            this.bookUuids = bookUuids;
            this.shelfId = shelfId;
            this.filterMap = filterMap;
            this.bookIds = bookIds;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A short pause before the database work; an interrupt only cuts the pause short and
            // the task carries on.
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                // ignore
            }
            List<Long> uniqBookIds;
            boolean isItemOrderAdded = false;
            try {
                // Every per-book statement and item-order save commits together. If any step
                // throws, setTransactionSuccessful is never reached and endTransaction rolls
                // everything back. The exception also leaves doInBackground, so the restart flag
                // and the sync are skipped.
                MyBookListActivity.this.database.beginTransaction();
                uniqBookIds = MyBookListActivity.this.readingStatusFilter.toBookIds(bookUuids);
                // The four statements are compiled once and rebound for each book.
                // Try-with-resources closes them before the item-order saves run.
                try (SQLiteStatement c = MyBookListActivity.this.database.compileStatement(
                        " SELECT COUNT(1) FROM bookshelf_books WHERE _uuid =  ? AND _id = ? ");
                     SQLiteStatement sI = MyBookListActivity.this.database.compileStatement(""
                             + " INSERT INTO bookshelf_books (_id, _uuid, _book_type,_empty_book_flag,_add_book_at, _display_order) "
                             + " VALUES( ?, ?, 0, '2', ?, 0 );");
                     SQLiteStatement sD = MyBookListActivity.this.database.compileStatement(
                             " DELETE FROM bookshelf_books WHERE _uuid = ? AND _id != ? ");
                     SQLiteStatement sU = MyBookListActivity.this.database.compileStatement(
                             " UPDATE books_local SET _bookshelf_id = ?  WHERE _uuid = ? ")) {
                    for (Object book : this.bookUuids) {
                        String uuid = ((BookInfoSource) book).getUuid();
                        c.bindString(1, uuid);
                        c.bindLong(2, this.shelfId);
                        // A count of zero means this book has no row for the target shelf yet, so
                        // exactly one row is inserted. A book already on the shelf is never
                        // inserted twice.
                        long bookshelfCount = c.simpleQueryForLong();
                        if (bookshelfCount == 0) {
                            // New links get display order 0 and the current time in milliseconds.
                            // The flag records that at least one row was added.
                            sI.bindLong(1, this.shelfId);
                            sI.bindString(2, uuid);
                            sI.bindLong(3, System.currentTimeMillis());
                            sI.executeInsert();
                            isItemOrderAdded = true;
                        }

                        // books_local is pointed at the target shelf whether or not a row was just
                        // inserted.
                        sU.bindLong(1, this.shelfId);
                        sU.bindString(2, uuid);
                        sU.executeUpdateDelete();

                        //移動の場合、元のBookShelfは外す

                        sD.bindString(1, uuid);
                        // Deletes every link of this book to any other shelf, which turns the link
                        // into a move. Example: a book on shelf 3 linked to shelf 7 gets a (7,
                        // uuid) row inserted, books_local set to 7, and the shelf-3 row deleted.
                        sD.bindLong(2, this.shelfId);
                        sD.executeUpdateDelete();

                    }
                }
                // removeShelf runs only when something was inserted. saveItemOrder then runs for
                // the target shelf and for every id from toBookIds, all still inside the
                // transaction.
                if (isItemOrderAdded) {
                    MyBookListActivity.this.bookDao.removeShelf(this.shelfId);
                }
                MyBookListActivity.this.saveItemOrder(this.shelfId);
                for (Long bookId : uniqBookIds) {
                    MyBookListActivity.this.saveItemOrder(bookId);
                }
                MyBookListActivity.this.database.setTransactionSuccessful();
            } finally {
                MyBookListActivity.this.database.endTransaction();
            }
            ((ApplicationStatus)MyBookListActivity.this.getApplication()).markRestartRequested();

            List<String> arrayOfString = new ArrayList<String>();
            for (Long uniqBookId : uniqBookIds) {
                arrayOfString.add(String.valueOf(uniqBookId));
            }
            // Example: ids 5 and 9 join to "5", separator, "9". The log value then appends a
            // separator and the shelf id, and the same string goes into both before and after.
            String location = EpubTextUtils.joinStrings(arrayOfString.toArray(new String[0]), AppStrings.separator);

            BookshelfSyncController.ShelfChangeLog activityParam = new BookshelfSyncController.ShelfChangeLog();
            activityParam.before.put(BookshelfSyncController.ShelfKey.SHELF_ID, location
                    + AppStrings.separator + this.shelfId);
            activityParam.after.put(BookshelfSyncController.ShelfKey.SHELF_ID, location
                    + AppStrings.separator + this.shelfId);
            // The screen is BOOK_LIST and the action is BOOK_LINK_BOOKSHELF. syncShelfAndReload is
            // called from this background thread.
            BookshelfSyncController controller
                    = new BookshelfSyncController(MyBookListActivity.this,
                    BookshelfSyncController.BookshelfScreen.BOOK_LIST
                    , BookshelfSyncController.BookshelfAction.BOOK_LINK_BOOKSHELF
                    ,null
                    , activityParam);
            controller.syncShelfAndReload();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            MyBookListActivity.this.reloadBookViews();
            MyBookListActivity.this.resetToNormalMode();
            MyBookListActivity.this.refreshBooks();
            // Receives the same lists the task was built with.
            MyBookListActivity.this.showSelectedCountDialog(this.bookUuids, this.filterMap, this.bookIds);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

    }

    /**
     * dismissProgress decides whether progressDialog2 is dismissed at the end; the no-argument
     * constructor leaves it false.
     */
    class RestoreStateTask extends AsyncTaskWrapper<Void, Void, Void> {

        boolean dismissProgress;

        RestoreStateTask() {
            dismissProgress = false;
        }

        RestoreStateTask(boolean dialog) {
            dismissProgress = dialog;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                MyBookListActivity.this.reloadBookLists();
                MyBookListActivity.this.loadShelves();
                MyBookListActivity.this.applyFieldValues();
            } catch (IllegalStateException e) {
                this.cancel(true);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            MyBookListActivity.this.showProgressDialog();
            MyBookListActivity.this.downloadRunning = true;
        }

        @Override
        protected void onPostExecute(Void result) {
            MyBookListActivity.this.downloadRunning = false;
            MyBookListActivity.this.checkPendingAutoSync();
            // 保存した状態に戻す
            SharedPreferences pref = MyBookListActivity.this.getSharedPreferences(
                    getPackageName(), Context.MODE_PRIVATE);
            // A missing key gives position 0 and an empty label string, so no label is restored.
            int position = pref.getInt("MyBookListActivityPosition", 0);
            String selectString = pref.getString("selectLabelList", "");
            // bookList is always cleared. A parse failure part way through leaves only the labels
            // read before the failure.
            MyBookListActivity.this.bookList.clear();
            if (!"".equals(selectString)) {
                try {
                    JSONArray jArray = new JSONArray(selectString);
                    for (int j = 0; j < jArray.length(); j++) {
                        MyBookListActivity.this.bookList.add(jArray.getString(j));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            MyBookListActivity.this.currentQuery = pref.getString("editString", "");
            try {
                // The default is an empty JSON object, so with no saved map extraMap ends up
                // empty. Each value is cast to Integer; a non-integer value throws, the exception
                // is caught, and extraMap keeps only the keys copied before it.
                String conditionString = pref.getString(
                        "conditionMap", (new JSONObject()).toString());
                if (conditionString != null) {
                    JSONObject conditionJson = new JSONObject(conditionString);
                    Iterator<String> iterator = conditionJson.keys();
                    MyBookListActivity.this.extraMap.clear();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        Integer value = (Integer) conditionJson.get(key);
                        MyBookListActivity.this.extraMap.put(key, value);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            MyBookListActivity.this.updateSearchHeader();
            MyBookListActivity.this.buildFilterTags(MyBookListActivity.this.filterGroupLayout);
            MyBookListActivity.this.updatePanelPadding();

            // The sort is rebuilt and applied, then the order is reset to defaultSortMode, and
            // only then is the saved position scrolled to.
            MyBookListActivity.this.sortedBooks = MyBookListActivity.this.collectSortedBooks();
            MyBookListActivity.this.applySortedBooks();

            MyBookListActivity.this.setOrderBy(BookListBase.defaultSortMode);

            MyBookListActivity.this.recyclerView.scrollToPosition(position);

            MyBookListActivity.this.dismissDialog();
            // A pending toast is shown once and then cleared so it does not repeat.
            if (MyBookListActivity.this.getToast() != null) {
                MyBookListActivity.this.getToast().show();
                MyBookListActivity.this.setToast(null);
            }
            if (dismissProgress) {
                MyBookListActivity.this.progressDialog2.dismiss();
            }
            MyBookListActivity.this.loadContent();

            //レビューダイアログが出るかの判定基準
            boolean isEligibleForPrompt = MyBookListActivity.this.isEligibleForPrompt();

            // On staging builds a toast marks that the prompt path ran. The current time in
            // milliseconds is then saved as the review-shown time.
            if (isEligibleForPrompt) {

                if(BuildVariant.isStgConfig()) {
                    Toast.makeText(MyBookListActivity.this, "アプリ評価ダイアログを表示しました", Toast.LENGTH_SHORT).show();
                }

                MyBookListActivity.this.fetchSubscriptionStatus();
                MyBookListActivity.this.updateShelfSummary();
                //Reviewを出した時刻を保存する
                AppPreferences.setReviewShowTime(MyBookListActivity.this.hostActivity
                        , System.currentTimeMillis());
            }

            // The scroll to the top happens only when syncing is allowed and a selected item
            // exists but is missing from items. In that case it replaces the restored position.
            if (!MyBookListActivity.this.canSyncBooks()) {
                return;
            }

            if (MyBookListActivity.this.selectedItem == null) {
                return;
            }
            if (MyBookListActivity.this.items.contains(MyBookListActivity.this.selectedItem)) {
                return;
            }
            MyBookListActivity.this.recyclerView.scrollToPosition(0);
        }

    }

}
