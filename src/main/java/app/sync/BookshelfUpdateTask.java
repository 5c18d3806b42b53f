/*
 * Runs a bookshelf sync in two stages on background tasks and reports the outcome to an
 * UpdateListener. BookshelfUpdateTask fetches shelves through BookshelfSyncController when the
 * session helper reports a pending sync. runResultTask starts an UpdateResultTask with a given
 * code; that task may sync with BookshelfSyncer, and its onPostExecute shows toasts and calls
 * onComplete or onResult. Both tasks share one AutoSyncBookshelfReceiverUtil, which holds the
 * pending flag and the added and updated counts, and both switch the static test mode on before
 * running and off when they report.
 */
package app.sync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import app.net.EpubException;

import jp.galnorex.kreader.android.R;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.AutoSyncBookshelfManager;
import jp.galnorex.kreader.android.epub.support.AutoSyncBookshelfReceiverUtil;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

public class BookshelfUpdateTask extends AsyncTaskWrapper {
    private Activity activity;
    /**
     * Set only by the second constructor, before createProgressDialog runs; when true, that method
     * returns null, so the session helper gets no dialog.
     */
    private boolean quiet;
    /**
     * Passed to every UpdateResultTask this task starts, so its pending flag and counts decide the
     * results of both stages.
     */
    private AutoSyncBookshelfReceiverUtil sessionHelper;
    private AutoSyncBookshelfManager bookshelf;
    private UpdateListener listener;

    public BookshelfUpdateTask(Activity activity, UpdateListener listener) {
        this.quiet = false;
        this.activity = activity;
        this.listener = listener;
        this.sessionHelper = new AutoSyncBookshelfReceiverUtil(activity, createProgressDialog(activity));
        this.bookshelf = AutoSyncBookshelfManager.getInstance(activity);
    }

    public BookshelfUpdateTask(boolean quiet, Activity activity, UpdateListener listener) {
        this.quiet = quiet;
        this.activity = activity;
        this.listener = listener;
        this.sessionHelper = new AutoSyncBookshelfReceiverUtil(activity, createProgressDialog(activity));
        this.bookshelf = AutoSyncBookshelfManager.getInstance(activity);
    }

    public BookshelfUpdateTask(Activity activity, boolean fastSync, UpdateListener listener) {
        this.quiet = false;
        this.activity = activity;
        this.listener = listener;
        this.sessionHelper = new AutoSyncBookshelfReceiverUtil(activity, createProgressDialog(activity));
        this.bookshelf = AutoSyncBookshelfManager.getInstance(activity);
        // With fastSync an UpdateResultTask starts at construction with SUCCESS, whether or not
        // this task is ever executed, so it syncs at once if a sync is pending and no download is
        // unfinished.
        if (fastSync) {
            new UpdateResultTask(activity, listener, sessionHelper, ApiResultCode.SUCCESS).executeSerially(new Void[0]);
        }
    }

    /**
     * Builds a non-cancelable horizontal dialog with the synchronizing message; it is handed to
     * the session helper and never shown here.
     */
    private ProgressDialog createProgressDialog(Activity activity) {
        if (quiet) {
            return null;
        } else {
            ProgressDialog progress = new ProgressDialog(activity);
            progress.setMessage(activity.getString(R.string.SYNCHRONIZING_BOOKSHELF));
            progress.setIndeterminate(false);
            progress.setCancelable(false);
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            return progress;
        }
    }

    /**
     * When a sync is pending and no download is unfinished, a code other than SUCCESS makes
     * doUpdate return that code instead of syncing.
     */
    public void runResultTask(ApiResultCode result) {
        new UpdateResultTask(activity, listener, sessionHelper, result).executeSerially(new Void[0]);
    }

    protected ApiResultCode runUpdate(Void... params) {
        if (sessionHelper.hasPendingSync()) {
            // The controller receives this task, and the code it returns becomes this task's
            // background result.
            return new BookshelfSyncController(activity, null, null, null, null).fetchShelves(this);
        } else {
            // This runs from doInBackground, so onComplete is posted to the main thread, where the
            // other branch reports from onPostExecute.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete();
                    AutoSyncBookshelfReceiverUtil.setTestMode(false);
                }
            });
            return ApiResultCode.SUCCESS;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Test mode is set here and in UpdateResultTask.onPreExecute. It is cleared at the end of
        // showUpdateResult, or after onComplete when no sync is pending.
        AutoSyncBookshelfReceiverUtil.setTestMode(true);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runUpdate((Void[]) params);
    }

    public interface UpdateListener {
        public void onComplete();

        public void onResult(ApiResultCode result);
    }

    /**
     * The second stage keeps its own references, passed in rather than read from the outer fields,
     * plus the code it was started with.
     */
    class UpdateResultTask extends AsyncTaskWrapper {
        private AutoSyncBookshelfReceiverUtil sessionHelper;
        private Activity activity;
        private UpdateListener listener;
        private ApiResultCode result;

        UpdateResultTask(Activity activity, UpdateListener listener, AutoSyncBookshelfReceiverUtil sessionHelper, ApiResultCode result) {
            this.activity = activity;
            this.listener = listener;
            this.sessionHelper = sessionHelper;
            this.result = result;
        }

        /**
         * Examples: pending sync with unfinished books gives SUCCESS without syncing; pending with
         * none unfinished and SUCCESS runs BookshelfSyncer.sync, where an EpubException becomes
         * UNEXPECTED_ERROR; pending with any other code returns that code; nothing pending gives
         * SUCCESS.
         */
        protected ApiResultCode doUpdate(Void... params) {
            if (sessionHelper.hasPendingSync()) {
                if (BookDownloadManager.hasUnfinishedBooks()) {
                    return ApiResultCode.SUCCESS;
                } else if (ApiResultCode.SUCCESS == result) {
                    try {
                        BookshelfSyncer syncer = new BookshelfSyncer(activity, sessionHelper);
                        return syncer.sync();
                    } catch (EpubException error) {
                        return ApiResultCode.UNEXPECTED_ERROR;
                    }
                } else {
                    return result;
                }
            } else {
                return ApiResultCode.SUCCESS;
            }
        }

        protected void showUpdateResult(ApiResultCode result) {
            // Called from onPostExecute, so the base post-execute step still runs before the
            // result is shown.
            super.onPostExecute(result);

            // Only SUCCESS with a sync still pending counts as completion; SUCCESS with nothing
            // pending falls to the else branch and reaches onResult.
            if (result == ApiResultCode.SUCCESS && sessionHelper.hasPendingSync()) {
                listener.onComplete();

                // With three added books the message is formatted with the string "3".
                if (sessionHelper.getAddedCount() > 0) {
                    Toast.makeText(this.activity, activity.getApplicationContext().getString(R.string.BOOKSHELF_UPDATED_NUM, String.valueOf(sessionHelper.getAddedCount())), Toast.LENGTH_SHORT).show();
                }
                if (sessionHelper.getUpdatedCount() > 0) {
                    Toast.makeText(this.activity, activity.getApplicationContext().getString(R.string.BOOKSHELF_DELETE_NUM, String.valueOf(sessionHelper.getUpdatedCount())), Toast.LENGTH_SHORT).show();
                }

                if (KReaderLog.enabled) {
                    // The outer condition already required a pending sync, so this choice depends
                    // on whether any download is unfinished.
                    if (sessionHelper.hasPendingSync() && !BookDownloadManager.hasUnfinishedBooks()) {
                        Toast.makeText(activity, "更新完了", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, "更新処理スキップ", Toast.LENGTH_SHORT).show();
                    }
                }

            } else {
                // Only BOOKSHELF_NOT_FOUND gets a user-facing toast; every other code reaches just
                // the listener and the debug toast.
                if (ApiResultCode.BOOKSHELF_NOT_FOUND == result) {
                    Toast.makeText(activity, activity.getApplicationContext().getString(R.string.BOOKSHELF_ERROR), Toast.LENGTH_SHORT).show();
                }

                listener.onResult(result);

                if (KReaderLog.enabled) {
                    Toast.makeText(this.activity, "更新失敗", Toast.LENGTH_SHORT).show();
                }
            }

            AutoSyncBookshelfReceiverUtil.setTestMode(false);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doUpdate((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showUpdateResult((ApiResultCode) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AutoSyncBookshelfReceiverUtil.setTestMode(true);
            KReaderLog.warn("sendResult : " + result);
        }
    }
}
