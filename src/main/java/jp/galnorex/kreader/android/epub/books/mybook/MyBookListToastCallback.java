package jp.galnorex.kreader.android.epub.books.mybook;

import android.widget.Toast;

import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;

/**
 * Passes every toast from BookListVersionUpTask to the showToastOnce of the
 * captured SyncCompleteCallback.
 */
public final class MyBookListToastCallback implements BookListVersionUpTask.ToastListener {
    public final SyncCompleteCallback owner;

    @Override
    public final void onToast(Toast toast) {
        this.owner.showToastOnce(toast);
    }

    public MyBookListToastCallback(SyncCompleteCallback syncCompleteCallback) {
        this.owner = syncCompleteCallback;
    }
}
