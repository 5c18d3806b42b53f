/*
 * First stage of fetching one pending book. A results update moves the activity on to its pending
 * books, while a states update adds the book as a subscription entry. FetchResultCallback handles
 * the outcome of that second call.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import java.util.HashMap;

import app.subscription.CourseStatusManager;
import app.subscription.SubscriptionUtil;
import jp.galnorex.kreader.android.epub.support.FontStorageType;

class FetchBookCallback implements CourseStatusManager.StatusListener {
    /**
     * These fields are package-private so that FetchResultCallback can reach the activity, book id
     * and storage through its owner.
     */
    final MyBookListActivity activity;
    final String bookId;
    final FontStorageType storage;

    FetchBookCallback(MyBookListActivity activity, String bookId, FontStorageType storage) {
        this.activity = activity;
        this.bookId = bookId;
        this.storage = storage;
    }

    @Override
    public void onResultsUpdated(HashMap results) {
        activity.processPendingBooks(storage);
    }

    @Override
    public void onStatesUpdated(HashMap results) {
        // Passing this callback as the owner lets the second stage reuse the same book id and
        // storage.
        SubscriptionUtil.addEntry(activity.hostActivity, bookId, false, activity.handler2,
                new FetchResultCallback(this));
    }
}
