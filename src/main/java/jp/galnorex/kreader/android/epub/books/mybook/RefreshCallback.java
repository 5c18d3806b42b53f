/*
 * Used for each pending book id when the user declines the storage dialog. Whether results or
 * states arrive, it only reloads the activity's book list through refreshBooks.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import java.util.HashMap;

import app.subscription.CourseStatusManager;

class RefreshCallback implements CourseStatusManager.StatusListener {
    final StorageDialogHandler owner;

    RefreshCallback(StorageDialogHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onResultsUpdated(HashMap results) {
        this.owner.listActivity.refreshBooks();
    }

    @Override
    public void onStatesUpdated(HashMap states) {
        this.owner.listActivity.refreshBooks();
    }
}
