/*
 * Deletes a book's reading state and bookmarks on the server in the background, then reports
 * through SyncCallback. The constructor opens a writable database that DeleteReadingStat uses
 * through BookDatabase, and onSyncResult closes it once the background work finishes, so each
 * instance suits a single run. runSync runs the shelf step and then the bookmark step, and it
 * reports success only when both count as done.
 */
package app.sync;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.BookDatabase;
import app.db.DatabaseHelper;
import app.dialog.WaitDialog;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;

public class SyncTask extends AsyncTaskWrapper<Void, Void, Boolean> {
    public interface SyncCallback {
        public void onSuccess();
        public void onFailure();
    }
    private DeleteReadingStat shelfSync;
    private BookmarkDeleteRequest bookmarkSync;
    private Dialog dialog;
    private SyncCallback callback;
    private SQLiteDatabase db;

    public SyncTask(Context context, String bookUuid, boolean bProgress, SyncCallback callback) {
        db = new DatabaseHelper(context).getWritableDatabase();
        this.shelfSync = new DeleteReadingStat(context, new BookDatabase(db), bookUuid);
        this.bookmarkSync = new BookmarkDeleteRequest(context, bookUuid);
        this.callback = callback;

        // When bProgress is true, no wait dialog is created, and onPreExecute and onSyncResult
        // skip the dialog through their null checks.
        if(bProgress) return;
        this.dialog = new WaitDialog(context);
    }

    protected Boolean runSync(Void... unused) {
        boolean didChange = false;
        try {
            // Update shelf
            ApiResultCode result = this.shelfSync.deleteReadingStat();
            if(ApiResultCode.SUCCESS == result
                    || ApiResultCode.PRODUCT_NOT_FOUND == result) {
                didChange = true;
            }

            // Update bookmarks (always runs, even if the shelf update failed)
            result = this.bookmarkSync.deleteBookmarks();
            if(ApiResultCode.SUCCESS != result) {
                return false;
            }

            // If both steps succeed, the result is true. If the shelf step returns any other code
            // and the bookmarks succeed, the result is false. If the bookmarks fail, the result is
            // false whatever the shelf step returned.
            return didChange;
        } catch(EpubException e) {
            return false;
        }
    }

    protected void onSyncResult(Boolean result) {
        super.onPostExecute(result);
        // The database opened in the constructor is closed on both the success and failure paths,
        // before the callback runs.
        db.close();

        if(null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }

        if(result) {
            callback.onSuccess();
        } else {
            callback.onFailure();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return runSync(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onSyncResult(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if(null != this.dialog) {
            this.dialog.setCancelable(false);
            this.dialog.show();
        }
    }
}
