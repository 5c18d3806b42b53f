/*
 * After the refresh started by ReturnClickListener, highlights the purchased product by its uuid
 * in the activity and does nothing else; unlike PurchaseSuccessCallback, it starts no reading.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import android.widget.Toast;

import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;

class ReturnDoneCallback implements BookListVersionUpTask.ToastListener {

    final ReturnClickListener returnClickListener;

    ReturnDoneCallback(ReturnClickListener returnClickListener) {
        this.returnClickListener = returnClickListener;
    }

    @Override
    public void onToast(Toast toast) {
        returnClickListener.errorCallback.buyListener.presenter.activity
                .highlightItem(returnClickListener.errorCallback.buyListener.product.getUuid());
    }

}
