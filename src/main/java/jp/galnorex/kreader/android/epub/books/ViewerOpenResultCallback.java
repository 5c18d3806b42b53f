/*
 * Called back by the version-up task, this retries the open with the stored flag. If the retry
 * fails again, it shows the radio choice dialog with false and, when the task supplied a non-null
 * toast, hands that toast to the activity.
 */
package jp.galnorex.kreader.android.epub.books;

import android.widget.Toast;

class ViewerOpenResultCallback implements BookListVersionUpTask.ToastListener {
    final ViewerOpenCallback viewerOpenCallback;
    final boolean subscriptionRead;

    ViewerOpenResultCallback(ViewerOpenCallback viewerOpenCallback, boolean subscriptionRead) {
        this.viewerOpenCallback = viewerOpenCallback;
        this.subscriptionRead = subscriptionRead;
    }

    @Override
    public void onToast(Toast toast) {
        boolean ok = viewerOpenCallback.activity.openBookById(viewerOpenCallback.bookId, subscriptionRead);
        if (ok) {
            return;
        }
        viewerOpenCallback.activity.showRadioChoiceDialog(false);
        if (toast == null) {
            return;
        }
        viewerOpenCallback.activity.setToast(toast);
    }
}
