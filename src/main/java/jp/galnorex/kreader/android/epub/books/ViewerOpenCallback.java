/*
 * After a login check allows it, this opens the requested book directly. If that open fails, it
 * runs a BookListVersionUpTask serially and retries the open through ViewerOpenResultCallback once
 * the task reports back. The subscriptionRead flag is derived from the intent host and passed
 * along so the retry uses the same value.
 */
package jp.galnorex.kreader.android.epub.books;

import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

import app.sync.LoginCheckTask;

class ViewerOpenCallback implements LoginCheckTask.LoginCallback {
    final BookListActivity activity;
    final String bookId;

    ViewerOpenCallback(BookListActivity activity, String bookId) {
        this.activity = activity;
        this.bookId = bookId;
    }

    @Override
    public void onProceed() {
        // Returns before any work when the id is null or empty.
        if (EpubTextUtils.isNullOrEmpty(bookId)) {
            return;
        }
        // For example, a "viewer" host yields true and a host such as "books" yields false.
        boolean subscriptionRead;
        // Opened from the viewer or a subscription read link
        if (activity.intentUri.getHost().equals("viewer")
                || activity.intentUri.getHost().equals("ksubscription_read")) {
            BookDownloadManager.clearCurrentDownload();
            subscriptionRead = true;
        } else {
            subscriptionRead = false;
        }
        boolean ok = activity.openBookById(bookId, subscriptionRead);
        if (ok) {
            return;
        }
        // Runs only when openBookById returned false; the retry happens in the callback's onToast.
        new BookListVersionUpTask(activity.itemDao, null, activity,
                new ViewerOpenResultCallback(this, subscriptionRead)).executeSerially(new Void[0]);
    }

    @Override
    public void onLoginFailed() {
        // no-op
    }
}
