/*
 * Runs the reading-progress upload on a background thread behind a non-cancelable wait dialog,
 * then reports the outcome through ShelfTaskCallback. onPreExecute shows the wait dialog, and
 * doInBackground delegates to runInBackground, which stores the detailed ApiResultCode in the
 * result field. onPostExecute then delegates to onResult, which dismisses the dialog, calls
 * onSuccess or onFailure, and briefly shows a second message dialog. The stored field is the only
 * way the failure reason reaches the callback, because the Boolean carries only success or
 * failure.
 */
package app.sync;

import android.app.Dialog;
import android.content.Context;

import java.util.List;

import app.db.BookDatabase;
import app.dialog.WaitDialog;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.widget.CustomDialog;

public class ShelfUploadTask extends AsyncTaskWrapper<Void, Void, Boolean>{

    /**
     * onResult calls exactly one of these two methods per run.
     */
    public interface ShelfTaskCallback{
        public void onSuccess();
        public void onFailure(ApiResultCode code);
    }

    private ReadingProgressUploader shelfRequest;
    private ShelfTaskCallback listener;
    private Dialog progressDialog;
    private CustomDialog loadingWidget;
    /**
     * Written on the background thread and read later in onResult; it stays null until
     * runInBackground has run.
     */
    private ApiResultCode result = null;

    /**
     * progressDialog is always created. Only the loadingWidget message depends on localOnly.
     */
    public ShelfUploadTask(Context context, List shelves, BookDatabase db, boolean localOnly, boolean backgroundSync, ShelfTaskCallback listener) {
        this.shelfRequest = new ReadingProgressUploader(context, db, shelves, localOnly, backgroundSync);
        progressDialog = new WaitDialog(context);
        if(localOnly){
            // localOnly only chooses which of two messages the loading widget shows; the wait
            // dialog above is built the same way either way.
            loadingWidget = new CustomDialog.Builder(context).setMessage(2131755409).build();
        }else{
            loadingWidget = new CustomDialog.Builder(context).setMessage(2131755405).build();
        }
        this.listener = listener;
    }

    protected Boolean runInBackground(Void... params) {
        try {
            result = this.shelfRequest.uploadProgress();
            return ApiResultCode.SUCCESS == result;
        } catch (EpubException e) {
            // A thrown EpubException is reported as NETWORK_ERROR, so onFailure receives a
            // non-null code on this path.
            result = ApiResultCode.NETWORK_ERROR;
            return false;
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return runInBackground(params);
    }

    protected void onResult(Boolean result) {
        super.onPostExecute(result);

        if (progressDialog.isShowing()) {
            // An IllegalArgumentException from dismiss is swallowed, so a failing dismiss does not
            // prevent the callback below from running.
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
            }
        }

        if(!result) {
            listener.onFailure(this.result);
        } else {
            listener.onSuccess();
        }

        // The message dialog is shown after the callback, whether the upload succeeded or failed,
        // and a separate thread dismisses it after sleeping about 1000 ms.
        loadingWidget.show();
        new Thread(){
            @Override
            public void run() {
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                loadingWidget.dismiss();
            }
        }.start();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onResult(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.setCancelable(false);
        if(!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }
}
