/*
 * Handles the go-ahead from a login check by opening a book by id, with a second try after the
 * book list is refreshed. A viewer link clears the current download, and that choice is passed to
 * both open attempts. If the second attempt also fails, a choice dialog is shown and any toast
 * from the refresh is kept on the activity.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.net.Uri;
import android.widget.Toast;

import app.sync.LoginCheckTask;
import app.db.BookDatabase;
import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.DeepLinkMatcher;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

/**
 * Opens the book named by target after the login check; all of the work happens when the check
 * proceeds, and a failed login does nothing.
 */
class UriOpenCallback implements LoginCheckTask.LoginCallback {
    final MyBookListActivity activity;
    final String target;

    UriOpenCallback(MyBookListActivity activity, String target) {
        this.activity = activity;
        this.target = target;
    }

    @Override
    public void onLoginFailed() {
    }

    @Override
    public void onProceed() {
        // A null or empty target returns before any download state is changed.
        if (EpubTextUtils.isNullOrEmpty(target)) {
            return;
        }
        Uri intentUri = activity.intentUri;
        boolean isViewerScheme = false;
        if (intentUri != null) {
            // A viewer host or a subscription read URI counts as the viewer scheme. A null
            // intentUri leaves it false.
            boolean isViewerHost = "viewer".equals(activity.intentUri.getHost());
            if (isViewerHost || DeepLinkMatcher.isSubscriptionReadUri(activity.intentUri)) {
                BookDownloadManager.clearCurrentDownload();
                isViewerScheme = true;
            }
        }
        boolean opened = activity.openBookById(target, isViewerScheme);
        if (opened) {
            return;
        }
        // Copied to a final local so the lambda can capture it.
        final boolean useViewerScheme = isViewerScheme;
        BookDatabase db = activity.itemDao;
        BookListVersionUpTask upTask = new BookListVersionUpTask(db, null, activity.hostActivity, toast -> openBookFromUri(target, useViewerScheme, toast));
        upTask.executeSerially(new Void[0]);
    }

    private void openBookFromUri(String bookId, boolean useViewerScheme, Toast toast) {
        boolean opened = activity.openBookById(bookId, useViewerScheme);
        if (opened) {
            return;
        }
        // Reached only when the book is still not found after the version-up task has run.
        activity.showRadioChoiceDialog(false);
        if (toast != null) {
            activity.setToast(toast);
        }
    }
}
