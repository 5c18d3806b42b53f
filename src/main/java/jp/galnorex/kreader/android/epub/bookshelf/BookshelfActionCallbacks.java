/*
 * Handles the bookshelf menu actions for a BookshelfListActivity. Refresh reloads the books
 * directly, and sort opens a SortDialog preset to the activity's current sort code. Load starts a
 * books LoadTask, or goes to the reload path when no network is available. The reload path posts a
 * ReloadRunnable to the UI thread. SortOrderListener and ConfirmDialogCallback get this object and
 * reach the activity and grid manager through its fields.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import jp.galnorex.kreader.android.epub.support.NetworkUtils;

import androidx.recyclerview.widget.GridLayoutManager;

import app.db.DatabaseHelper;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.widget.SortDialog;

import model.SortOrder;

import task.LoadTask;

class BookshelfActionCallbacks implements BookshelfMenu.ActionListener {
    final BookshelfListActivity activity;
    final GridLayoutManager manager;

    BookshelfActionCallbacks(BookshelfListActivity bookshelfListActivity, GridLayoutManager gridLayoutManager) {
        this.activity = bookshelfListActivity;
        this.manager = gridLayoutManager;
    }

    /**
     * runOnUiThread runs the reload at once when already on the UI thread, and otherwise posts it.
     * This lets ConfirmDialogCallback call it from its task callbacks.
     */
    final void scheduleReload() {
        this.activity.runOnUiThread(new ReloadRunnable(this));
    }

    @Override
    public void onRefreshRequested() {
        this.activity.reloadBooks();
    }

    @Override
    public void onSortRequested() {
        BookshelfListActivity bookshelfListActivity = this.activity;
        SortDialog sortDialog = new SortDialog(bookshelfListActivity, bookshelfListActivity.getSupportFragmentManager());
        sortDialog.setSelected(SortOrder.fromCode(this.activity.sortOrder));
        sortDialog.setListener(new SortOrderListener(this));
        sortDialog.show();
    }

    @Override
    public void onLoadRequested() {
        if (!NetworkUtils.isNetworkAvailable(this.activity)) {
            scheduleReload();
        } else {
            // The task gets a writable database and a ConfirmDialogCallback, which decides between
            // downloading and reloading.
            LoadTask loadTask = new LoadTask(this.activity, LoadTask.Kind.BOOKS, DatabaseHelper.getInstance(this.activity).getWritableDatabase(), new ConfirmDialogCallback(this));
            loadTask.execute(new Void[0]);
        }
    }
}
