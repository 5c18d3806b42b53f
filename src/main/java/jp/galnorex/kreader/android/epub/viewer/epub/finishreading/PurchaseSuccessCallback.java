/*
 * Runs when the book list refresh from PurchaseClickListener reports back. It highlights the
 * purchased product by uuid and then asks the presenter to start reading it.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import android.widget.Toast;

import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;

class PurchaseSuccessCallback implements BookListVersionUpTask.ToastListener {

    final PurchaseClickListener clickListener;

    PurchaseSuccessCallback(PurchaseClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onToast(Toast toast) {
        clickListener.errorCallback.buyListener.presenter.activity
                .highlightItem(clickListener.errorCallback.buyListener.product.getUuid());

        // The presenter and product both come from the BuyClickListener at the root of the chain.
        BuyClickListener listener = clickListener.errorCallback.buyListener;
        listener.presenter.startReadingBook(listener.product, true);
    }

}
