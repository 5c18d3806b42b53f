/*
 * Fetches the bookshelf sets in the background behind a non-cancelable wait dialog and routes the
 * result to one of four listener callbacks. onPreExecute shows the dialog, doInBackground calls
 * BookshelfSetFetcher once, and onPostExecute dismisses the dialog before calling the listener.
 * SUCCESS, NETWORK_ERROR and LOGIN_FAILED each have their own callback; every other code goes to
 * onError.
 */
package app.sync;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.dialog.WaitDialog;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;

public class LoginTask3 extends AsyncTaskWrapper<Void, Void, ApiResultCode> {

    private final Context context;
    private Dialog progressDialog;
    /**
     * Created in the constructor from the same context and database handed to this task.
     */
    private final BookshelfSetFetcher repository;
    private final LoginListener listener;

    public interface LoginListener {
        void onError();
        void onNetworkError();
        void onSuccess();
        void onLoginFailed();
    }

    public LoginTask3(Context context, SQLiteDatabase db, LoginListener listener) {
        this.context = context;
        this.repository = new BookshelfSetFetcher(context, db);
        this.listener = listener;
    }

    @Override
    protected ApiResultCode doInBackground(Void... params) {
        try {
            return repository.fetchBookshelfSet();
        } catch (EpubException e) {
            return ApiResultCode.NETWORK_ERROR;
        }
    }

    @Override
    protected void onPostExecute(ApiResultCode resultCode) {
        super.onPostExecute(resultCode);

        // The dialog is dismissed before the listener runs, so a callback that opens its own UI
        // does not have it showing underneath.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        switch (resultCode) {
            case SUCCESS:
                listener.onSuccess();
                break;
            case NETWORK_ERROR:
                listener.onNetworkError();
                break;
            case LOGIN_FAILED:
                listener.onLoginFailed();
                break;
            // Any code without its own case, including ones the fetcher may add later, ends up in
            // onError.
            default:
                listener.onError();
                break;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new WaitDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
