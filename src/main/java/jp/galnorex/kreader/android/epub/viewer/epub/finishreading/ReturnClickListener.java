/*
 * Handles the positive button of the purchase-success dialog. It refreshes the book list the same
 * way as PurchaseClickListener, but its ReturnDoneCallback only highlights the product and does
 * not open it.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import android.view.View;

import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;

class ReturnClickListener implements View.OnClickListener {

    final ErrorHandlerCallback errorCallback;

    ReturnClickListener(ErrorHandlerCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    @Override
    public void onClick(View v) {
        new BookListVersionUpTask(
                errorCallback.buyListener.presenter.getBookStore(), null,
                errorCallback.buyListener.presenter.activity, new ReturnDoneCallback(this), true,
                true)
                .executeSerially(new Void[0]);
    }

}
