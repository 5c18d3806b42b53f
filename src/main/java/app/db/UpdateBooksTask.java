/*
 * Background task that refreshes book data, shelf data or both, then reports the outcome on the UI
 * thread. The constructor opens a writable database and creates the book or shelf DAO only for the
 * parts requested, so a null DAO means that part is skipped. doInBackground runs updateBooks,
 * which returns null or the EpubException that stopped it. onPostExecute hands that result to
 * showResult for toasts, a version check, the optional skin scan and physical-delete cleanup, and
 * only then closes the database helper. Subclasses change the executor, the dialog and the skin
 * callback.
 */
package app.db;

import app.bookshelf.ui.BookshelfVersionChecker;
import app.net.EpubException;
import app.sync.BookDownloader;
import app.sync.BookUpdatesRequest;
import app.sync.DepotSyncTask;
import app.sync.SkinScanner;
import app.sync.SystemTimeRequest;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Time;
import android.widget.Toast;

import java.util.Map;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.bookshelf.SkinListActivity;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;

public class UpdateBooksTask extends AsyncTaskWrapper {
    protected final Activity activity;
    private final boolean openSkinList;
    private final Map checkTarget;
    private final Map targetMap;
    private final Map extraMap;

    private final DatabaseHelper dbHelper;
    /**
     * Null unless updateBooks was true; updateBooks uses that null to skip the book refresh.
     */
    private BookDatabase syncDao;
    private final ShelfDataStore bookDao;
    private final SkinRepository autoSyncDao;
    /**
     * Null unless updateShelves was true; both updateBooks and showResult test it before doing any
     * shelf work.
     */
    private SkinDao2 shelfDao;

    
    /**
     * Set only by subclasses in onPreExecute; showResult dismisses it if present.
     */
    protected Dialog dialog;

    protected UpdateBooksTask(boolean updateBooks, boolean updateShelves,
            Activity a, boolean openShelfList, Map checkTarget, Map targetMap, Map extraMap) {
        dbHelper = new DatabaseHelper(a.getApplicationContext());
        this.openSkinList = openShelfList;
        this.checkTarget = checkTarget;
        this.targetMap = targetMap;
        this.extraMap = extraMap;

        // Every DAO shares this one handle, which stays open until dbHelper.close() in
        // onPostExecute.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (updateBooks) {
            syncDao = new BookDatabase(db);
        }
        if (updateShelves) {
            shelfDao = new SkinDao2(db);
        }
        bookDao = new StickyPageStore(db);
        autoSyncDao = new MarkDao(db);

        activity = a;
    }

    public static void start(boolean updateBooks, boolean updateShelves,
            Activity a, boolean openShelfList, Map checkTarget, Map targetMap, Map extraMap) {
        // checkTarget is required for a book update because it is passed to
        // BookUpdatesRequest.requestUpdates.
        if ((updateBooks && checkTarget == null)) {
            throw new IllegalArgumentException("When update book, \"checkTarget\" not  be NULL!!");
        }
        // Runs on the thread pool, so this task is not serialized with other tasks.
        new UpdateBooksTask(
                updateBooks, updateShelves, a, openShelfList, checkTarget, targetMap, extraMap)
                .executeOnThreadPool();
    }

    /**
     * 物理削除フラグが立っていれば解除してトランザクションを実行する。
     */
    private void clearPendingUpdate() {
        if (AppPreferences.isBookshelfPhysicalDeleteEnable(activity)) {
            AppPreferences.setBookshelfPhysicalDeleteEnable(activity, false);
            // Clearing the flag before running the transaction means a second call does not run
            // the transaction again.
            DepotSyncTask.runTransaction();
        }
    }

    protected Exception updateBooks(Void... values) {
        try {
            if (syncDao != null) {
                try {
                    final Time time = SystemTimeRequest.getSystemTime(activity);
                    // A failure to fetch the server time is ignored, and the update continues
                    // without a new stamp.
                    syncDao.stampTime(activity, time);
                } catch (EpubException e) { }
                // An EpubException from this call or from fetchNextPage skips the remaining steps
                // and becomes the task's result.
                BookUpdatesRequest.requestUpdates(activity.getApplicationContext(),
                        syncDao, bookDao, autoSyncDao,
                        checkTarget, targetMap, extraMap);
            }
            if (shelfDao != null) {
                DepotSyncTask.fetchNextPage(activity);
            }
            // Null signals success to showResult.
            return null;
        } catch (EpubException e) {
            return e;
        }
    }

    /**
     * スキンをバックグラウンドで走査する。
     */
    protected void openSkinList() {
        BookDownloader.DownloadListener l =
                SkinListActivity.createSyncListener((BookshelfViewPagerActivity)activity);
        new SkinScanner(l).scanInBackground(activity);
    }

    @Override
    protected Object doInBackground(
            Object[] values) {
        // The returned Exception or null is passed to onPostExecute as its result.
        return updateBooks((Void[])values);
    }

    /**
     * 書籍更新とフォルダ同期の結果を表示する。
     */
    protected void showResult(Exception error) {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (error != null) {
            // A failure shows a toast, but the count report, skin scan and cleanup below still
            // run.
            Toast.makeText(activity.getApplicationContext(), R.string.message_book_sync_failed, Toast.LENGTH_SHORT).show();
        }

        if (shelfDao != null) {
            // For example, a count of 3 is formatted into the message as "3". The count is reset
            // only after it is shown, so the next run starts from zero.
            int itemCount =  DepotSyncTask.getProcessedCount();
            if (itemCount > 0) {
                final Context context = activity.getApplicationContext();
                Toast.makeText(context,
                        context.getString(2131755080, String.valueOf(itemCount)),
                        Toast.LENGTH_SHORT).show();
                DepotSyncTask.resetProcessedCount();
            }
            BookshelfVersionChecker.check(activity);
        }
        if (openSkinList) {
            // Subclasses override openSkinList to supply a callback suited to their own activity.
            openSkinList();
        }
        if (shelfDao != null) {
            // Physical-delete cleanup runs only for shelf updates, and only after the skin scan
            // has been started.
            clearPendingUpdate();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((Exception) result);
        // The helper is closed only after showResult has finished, so the DAOs built on this
        // database cannot be used afterwards.
        dbHelper.close();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
