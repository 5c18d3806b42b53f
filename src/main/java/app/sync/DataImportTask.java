/*
 * Clears local book data on a background thread while a wait dialog covers the screen. The
 * background step first runs the helper's book cleanup against a BookDatabase built on the given
 * SQLite handle, then deletes all book files. The main-thread completion step dismisses the dialog
 * and calls the listener.
 */
package app.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.BookDatabase;
import app.dialog.WaitDialog;
import app.subscription.SubscriptionManager;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.EpubDownloadHelper;

public class DataImportTask extends AsyncTaskWrapper<Void, Void, Void> {

    public interface Listener {
        void onFinish();
    }

    private Context context;
    private WaitDialog progressDialog;
    private BookDatabase store;
    private Listener listener;

    public DataImportTask(Context ctx, SQLiteDatabase db, Listener listener) {
        context = ctx;
        store = new BookDatabase(db);
        this.listener = listener;
    }

    protected Void runSync(Void... params) {
        EpubDownloadHelper.cleanupBooks(context, store);
        SubscriptionManager.deleteAllBookFiles(context);
        return null;
    }

    protected void onSyncDone(Void result) {
        // Calls the parent's onPostExecute directly, because calling the overridden one here would
        // loop back into this method.
        super.onPostExecute(result);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // The listener must be non-null; it is called whether or not a dialog was shown.
        listener.onFinish();
    }

    @Override
    protected Void doInBackground(Void... params) {
        return runSync(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        onSyncDone(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new WaitDialog(context);
        progressDialog.show();
    }

}
