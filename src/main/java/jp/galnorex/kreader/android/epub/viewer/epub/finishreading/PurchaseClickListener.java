/*
 * Handles the negative button of the purchase-success dialog by running a BookListVersionUpTask
 * serially. When the task reports back, its PurchaseSuccessCallback highlights the product and
 * opens it for reading.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import android.view.View;

import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;

class PurchaseClickListener implements View.OnClickListener {

    final ErrorHandlerCallback errorCallback;

    PurchaseClickListener(ErrorHandlerCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    @Override
    public void onClick(View v) {
        new BookListVersionUpTask(
                errorCallback.buyListener.presenter.getBookStore(), null,
                errorCallback.buyListener.presenter.activity,
                new PurchaseSuccessCallback(this), true, true)
                .executeSerially(new Void[0]);
    }

}
