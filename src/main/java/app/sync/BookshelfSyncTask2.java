/*
 * Runs one bookshelf fetch on a background thread while a wait dialog that the user cannot cancel
 * is on screen, then reports the outcome to a listener. The framework calls onPreExecute first,
 * which shows the dialog, then doInBackground, which hands off to runSync, then onPostExecute,
 * which hands off to notifyResult. notifyResult dismisses the dialog and calls exactly one
 * listener method for the result code.
 */
package app.sync;

import jp.galnorex.kreader.android.epub.R;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.dialog.WaitDialog;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;

public class BookshelfSyncTask2 extends AsyncTaskWrapper<Void, Void, ApiResultCode>
{
    /**
     * Callbacks run after the background work ends; notifyResult picks one per task from the
     * result code.
     */
    public static interface SyncResultListener
    {
        void onBookshelfNotFound();

        void onLoginFailed();

        void onNetworkError();

        void onSuccess();

        void onUnexpectedError();
    }

    private final BookshelfSync apiClient;
    private final Context context;
    private final SyncResultListener listener;
    /**
     * Created in onPreExecute and dismissed in notifyResult; it stays null if notifyResult runs
     * without onPreExecute having run first.
     */
    private Dialog progressDialog;

    public BookshelfSyncTask2(Context context, SQLiteDatabase database, SyncResultListener listener)
    {
        this.context = context;
        this.apiClient = new BookshelfSync(context, database);
        this.listener = listener;
    }

    /**
     * Any EpubException from the fetch becomes NETWORK_ERROR, whatever code the exception carries,
     * so the listener never sees that code.
     */
    protected ApiResultCode runSync(Void[] args)
    {
        try
        {
            ApiResultCode resultCode = apiClient.fetchBookshelf();
            return resultCode;
        }
        catch (EpubException exception)
        {
            return ApiResultCode.NETWORK_ERROR;
        }
    }

    protected void notifyResult(ApiResultCode resultCode)
    {
        super.onPostExecute(resultCode);

        // The null check lets notifyResult run even when no dialog was ever shown.
        if (this.progressDialog != null)
            this.progressDialog.dismiss();

        // BOOKSHELF_NOT_FOUND goes to onUnexpectedError, NETWORK_ERROR to onBookshelfNotFound, and
        // RESPONSE_PARSE_ERROR falls through to onNetworkError. Any other code is treated as login
        // failure.
        switch (resultCode)
        {
        default:
            this.listener.onLoginFailed();
            return;
        case SUCCESS:
            this.listener.onSuccess();
            return;
        case BOOKSHELF_NOT_FOUND:
            this.listener.onUnexpectedError();
            return;
        case NETWORK_ERROR:
            this.listener.onBookshelfNotFound();
            return;
        case RESPONSE_PARSE_ERROR:
        }
        this.listener.onNetworkError();
    }

    @Override
    protected ApiResultCode doInBackground(Void[] params)
    {
        return runSync(params);
    }

    @Override
    protected void onPostExecute(ApiResultCode resultCode)
    {
        notifyResult(resultCode);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        this.progressDialog = new WaitDialog(this.context, R.string.sync_bookshelf_message);
        // With cancel turned off, only notifyResult closes the dialog, so it stays up for the
        // whole fetch.
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }
}
