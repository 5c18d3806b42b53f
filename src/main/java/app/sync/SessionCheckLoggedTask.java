/*
 * Checks the session by sending a read-time setting delete request while a non-cancelable wait
 * dialog is shown. onPreExecute creates and shows the dialog, doInBackground runs checkSession,
 * and onPostExecute passes the result to the wrapper and then dismisses the dialog.
 */
package app.sync;

import android.app.Dialog;
import android.content.Context;

import app.dialog.WaitDialog;
import app.net.EpubException;

import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;

public class SessionCheckLoggedTask extends AsyncTaskWrapper<Void, Boolean, Boolean> {
    private final ReadTimeSettingDeleteRequest checker;
    private final Context context;
    private Dialog progressDialog;

    public SessionCheckLoggedTask(Context context) {
        // The request is built once, so each task instance uses the same checker.
        checker = new ReadTimeSettingDeleteRequest(context);
        this.context = context;
    }

    /**
     * True only for ApiResultCode.SUCCESS; any other code, or an EpubException after its stack trace
     * is printed, gives false.
     */
    protected Boolean checkSession(Void... voids) {
        try {
            ApiResultCode resultCode = checker.deleteReadTimeSetting();
            if (ApiResultCode.SUCCESS.equals(resultCode)) {
                return true;
            } else {
                return false;
            }
        } catch (EpubException e) {
            e.printStackTrace();
            return false;
        }
    }

    protected void dismissDialog(Boolean aBoolean) {
        // The result goes to the wrapper's onPostExecute before the dialog closes.
        super.onPostExecute(aBoolean);
        // The dialog is null if onPreExecute never ran.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return checkSession(voids);
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        dismissDialog(aBoolean);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Created at pre-execute time rather than in the constructor, so each execution shows its
        // own dialog.
        progressDialog = new WaitDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }


}
