/*
 * Runs EpubDownloadHelper.installFromZipArchive in the background with an item id, token, key and
 * iv, shows a non-cancelable wait dialog meanwhile, and then reports the boolean result.
 * onPreExecute creates the dialog, verify makes the install call, and reportResult closes the
 * dialog before calling the callback.
 */
package app.sync;

import android.content.Context;

import app.dialog.WaitDialog;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.EpubDownloadHelper;

public class VerifyTask extends AsyncTaskWrapper {
    private final Context context;
    private WaitDialog progressDialog;
    private final String itemId;
    private final String token;
    private final byte[] key;
    private final byte[] iv;
    private final StatusCallback listener;

    public interface StatusCallback {
        void onResult(boolean result);
    }

    public VerifyTask(Context context, String id, String token, byte[] key, byte[] iv, StatusCallback listener) {
        this.context = context;
        this.itemId = id;
        this.token = token;
        this.key = key;
        this.iv = iv;
        this.listener = listener;
    }

    protected Boolean verify(Void... voidArr) {
        return EpubDownloadHelper.installFromZipArchive(this.itemId, this.token, this.key, this.iv);
    }

    /**
     * The callback runs whether or not a dialog was showing; only the dismiss depends on it.
     */
    protected void reportResult(Boolean bool) {
        super.onPostExecute(bool);
        WaitDialog progressDialog = this.progressDialog;
        if (progressDialog != null && progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        this.listener.onResult(bool);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return verify((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        reportResult((Boolean) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is kept in a field so reportResult can close it. Making it non-cancelable
        // keeps it up until the result arrives.
        this.progressDialog = new WaitDialog(this.context);
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }
}
