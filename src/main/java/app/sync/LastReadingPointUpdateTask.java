/*
 * Runs one reading-point fetch at a time in the background behind a non-cancelable wait dialog.
 * register is the entry point. It calls the caller's onError for a finishing activity, a null
 * store, or a call made while another task is running, and otherwise starts a new task whose
 * callback wraps the caller's. A successful fetch starts a reading-amount send task, stores the
 * read-progress revision date and reports the result code. The static running flag is cleared only
 * after the wrapped callback has passed the result on.
 */
package app.sync;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import app.db.BookshelfStore2;
import app.db.DatabaseHelper;
import app.dialog.WaitDialog;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

public class LastReadingPointUpdateTask extends AsyncTaskWrapper<Void, Void, Boolean> {

    public interface Callback {
        void onSuccess(ApiResultCode result);

        void onError();
    }

    /**
     * Guards register so that only one task exists at a time; it is set when a task starts and
     * cleared by releaseTask.
     */
    private static boolean running = false;
    private static LastReadingPointUpdateTask instance;

    private Context context;
    private Callback callback;
    private Dialog progressDialog;
    private ReadingPointGroupTask repository;
    /**
     * Result code of the last fetch, passed to onSuccess; an EpubException is recorded as
     * NETWORK_ERROR.
     */
    private ApiResultCode lastResult = null;

    private LastReadingPointUpdateTask(Context context, String revisionDate, Callback callback) {
        this.context = context;
        // create db first
        DatabaseHelper.getInstance(context).getWritableDatabase();

        // create client later
        repository = new ReadingPointGroupTask(context, revisionDate);
        this.callback = callback;
        this.progressDialog = new WaitDialog(context);
    }

    private static void releaseTask() {
        if(KReaderLog.enabled) {
            KReaderLog.debug("AsyncLastReadingPointUpdateGroupService.finish()");
        }
        instance = null;
        running = false;
    }

    public static void register(final Context context, BookshelfStore2 store, String revisionDate, final Callback callback) {
        if (context instanceof Activity) {
            if (((Activity)context).isFinishing()) {
                // Errors rejected here go straight to the caller's callback, so running and
                // instance keep their current values.
                callback.onError();
                return;
            }
        }

        if (store == null) {
            callback.onError();
            return;
        }

        if (!running) {
            if(KReaderLog.enabled) {
                KReaderLog.debug("AsyncLastReadingPointUpdateGroupService.synchronizedRegister() : new task");
            }
            running = true;
            instance = new LastReadingPointUpdateTask(context, revisionDate, new Callback() {
                @Override
                public void onSuccess(ApiResultCode result) {
                    callback.onSuccess(result);
                    // Releasing after notifying means a new register call made from inside the
                    // caller's callback is still rejected as already running.
                    releaseTask();
                }

                @Override
                public void onError() {
                    callback.onError();
                    releaseTask();
                }
            });
            instance.executeSerially();
        } else {
            if(KReaderLog.enabled) {
                KReaderLog.debug("AsyncLastReadingPointUpdateGroupService.synchronizedRegister() : already running");
            }
            callback.onError();
        }
    }

    protected Boolean runUpdate(Void... params) {
        try {
            lastResult = repository.fetchNextPage();
            switch(lastResult) {
                case SUCCESS:
                    // Only SUCCESS starts the reading-amount send and returns true. Every other
                    // code makes handleResult call onError, though lastResult still holds that
                    // code.
                    new ReadingAmountSendTask(context).executeSerially();
                    return true;
                default:
                    return false;
            }
        } catch (EpubException e) {
            lastResult = ApiResultCode.NETWORK_ERROR;
            return false;
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return runUpdate(params);
    }

    protected void handleResult(final Boolean isSucceeded) {
        super.onPostExecute(isSucceeded);

        if (progressDialog.isShowing()) {
            try {
                // dismiss can throw IllegalArgumentException when the dialog's window is no longer
                // attached, for example after the activity has gone. The exception is swallowed so
                // that the callback still runs.
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // ignored
            }
        }

        if (isSucceeded) {
            //先にrevision date更新
            AppPreferences.setReadProgressRevisionDate(context);
            callback.onSuccess(lastResult);
        } else {
            callback.onError();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Boolean isSucceeded) {
        handleResult(isSucceeded);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is made non-cancelable so the user cannot dismiss it while the fetch runs; it
        // is shown only if it is not already visible.
        progressDialog.setCancelable(false);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }
}
