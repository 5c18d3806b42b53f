/*
 * Sends a marking-delete request for one uuid in the background and tells the listener whether the
 * server returned SUCCESS. A wait dialog is created only when showDialog is false. onPreExecute
 * shows the dialog if it exists, and the completion step dismisses it before calling onSuccess or
 * onFailure.
 */
package app.sync;

import android.app.Dialog;
import android.content.Context;

import app.dialog.WaitDialog;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;

public class PurchaseCheckTask extends AsyncTaskWrapper<Void, Void, Boolean> {

    public interface Listener {
        void onSuccess();

        void onFailure();
    }

    private MarkingDeleteRequest client;
    private Dialog progressDialog;
    private Listener listener;

    public PurchaseCheckTask(Context context, String uuid, boolean showDialog, Listener listener) {
        this.client = new MarkingDeleteRequest(context, uuid);
        this.listener = listener;
        // the wait dialog is only created when the flag is false
        if (!showDialog) {
            this.progressDialog = new WaitDialog(context);
        }
    }

    protected Boolean checkPurchase(Void... params) {
        try {
            ApiResultCode result = client.deleteMarkings();
            // Any code other than SUCCESS, and any EpubException, becomes false, so the listener
            // cannot tell these failures apart.
            if (ApiResultCode.SUCCESS != result) {
                return false;
            }
        } catch (EpubException e) {
            return false;
        }
        return true;
    }

    protected void notifyResult(final Boolean isSucceeded) {
        // The parent's onPostExecute is called directly, so this does not loop back through the
        // override.
        super.onPostExecute(isSucceeded);

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (isSucceeded) {
            listener.onSuccess();
        } else {
            listener.onFailure();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return checkPurchase(params);
    }

    @Override
    protected void onPostExecute(Boolean isSucceeded) {
        notifyResult(isSucceeded);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // No dialog exists when showDialog was true, so nothing is shown.
        if (progressDialog == null) {
            return;
        }
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
