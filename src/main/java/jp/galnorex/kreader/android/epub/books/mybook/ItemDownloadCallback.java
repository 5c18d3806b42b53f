/*
 * Listens for one pending book id in a batch download. When states arrive, it registers that id
 * through SubscriptionUtil.addEntry, and ProductDownloadCallback handles the reply using this
 * object's activity, id and storage. When results arrive, it lets the activity go on with
 * processPendingBooks using the chosen storage.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import java.util.HashMap;

import app.subscription.CourseStatusManager;
import app.subscription.SubscriptionUtil;
import jp.galnorex.kreader.android.epub.support.FontStorageType;

class ItemDownloadCallback implements CourseStatusManager.StatusListener {
    final MyBookListActivity listActivity;
    final String bookId;
    final FontStorageType storage;

    ItemDownloadCallback(MyBookListActivity activity, String bookId, FontStorageType storage) {
        this.listActivity = activity;
        this.bookId = bookId;
        this.storage = storage;
    }

    @Override
    public void onResultsUpdated(HashMap results) {
        this.listActivity.processPendingBooks(this.storage);
    }

    @Override
    public void onStatesUpdated(HashMap states) {
        SubscriptionUtil.addEntry(this.listActivity.hostActivity, this.bookId, false, this.listActivity.handler2,  new ProductDownloadCallback(this));
    }
}
