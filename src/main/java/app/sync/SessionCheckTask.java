/*
 * Follows the same sequence as the delete-based check, but calls fetchReadTimeSetting.
 * onPreExecute shows the dialog, doInBackground runs checkSession, and onPostExecute hands the
 * result on and dismisses the dialog.
 */
package app.sync;

import android.app.Dialog;
import android.content.Context;

import app.dialog.WaitDialog;
import app.net.EpubException;

import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;

/**
 * Runs the read-time setting fetch behind a non-cancelable wait dialog and delivers true only for
 * ApiResultCode.SUCCESS.
 */
public class SessionCheckTask extends AsyncTaskWrapper<Void, Boolean, Boolean> {
    private final ReadTimeSettingRequest checker;
    private final Context context;
    private Dialog progressDialog;

    public SessionCheckTask(Context context) {
        checker = new ReadTimeSettingRequest(context);
        this.context = context;
    }

    /**
     * An EpubException is swallowed without a trace and gives false, as does any code other than
     * SUCCESS.
     */
    protected Boolean checkSession(Void... voids) {
        try {
            ApiResultCode resultCode = checker.fetchReadTimeSetting();
            if (ApiResultCode.SUCCESS.equals(resultCode)) {
                return true;
            } else {
                return false;
            }
        } catch (EpubException e) {
            return false;
        }
    }

    protected void dismissDialog(Boolean aBoolean) {
        // The wrapper's onPostExecute receives the result before the dialog is dismissed.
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
        // Non-cancelable, so the user cannot close it before onPostExecute does.
        progressDialog = new WaitDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
