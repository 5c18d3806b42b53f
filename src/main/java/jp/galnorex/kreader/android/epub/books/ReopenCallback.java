/*
 * After the purchase options finish, runs the activity's checkAndOpenBook again for the same book,
 * both taken from the listener that created this callback.
 */
package jp.galnorex.kreader.android.epub.books;

import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

class ReopenCallback implements KreaderBaseActivity.ActionCallback {
    final PurchaseResultListener listener;

    ReopenCallback(PurchaseResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFinished() {
        listener.activity.checkAndOpenBook(listener.book);
    }
}
