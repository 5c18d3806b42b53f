/*
 * Receives the result of a coin purchase started by BuyClickListener. On success it shows a
 * two-button dialog: PurchaseClickListener refreshes the book list and then opens the product,
 * while ReturnClickListener refreshes it and only highlights the product. On error it either
 * refreshes the list and checks again through RetryAfterErrorCallback for one specific code, or
 * asks the presenter for an error dialog.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import app.epub.nav.CoinPurchaser;

import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;
import jp.galnorex.kreader.android.epub.widget.InputDialog;

class ErrorHandlerCallback implements CoinPurchaser.PurchaseListener {

    final BuyClickListener buyListener;

    ErrorHandlerCallback(BuyClickListener buyListener) {
        this.buyListener = buyListener;
    }

    @Override
    public void onSuccess() {
        // 購入成功
        String title = buyListener.presenter.activity.getString(2131755757);
        String message = buyListener.presenter.activity.getString(2131755728);
        InputDialog.Builder builder = new InputDialog.Builder(buyListener.presenter.activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveVisible(true);
        builder.setNegativeButton(2131755717, new PurchaseClickListener(this));
        builder.setPositiveButton(2131755423, new ReturnClickListener(this));
        // The builder is prepared first, but it is not shown once the activity is finishing, so no
        // dialog is attached to an activity that is closing.
        if (buyListener.presenter.activity.isFinishing()) {
            return;
        }
        builder.create().show();
    }

    @Override
    public void onError(String errorCode) {
        // Only this code triggers a book list refresh. RetryAfterErrorCallback keeps the code so
        // it can still show this error if the product is not found afterwards.
        if ("E08003".equals(errorCode)) {
            new BookListVersionUpTask(
                    buyListener.presenter.getBookStore(), null,
                    buyListener.presenter.activity,
                    new RetryAfterErrorCallback(this, errorCode), true, true)
                    .executeSerially(new Void[0]);
        } else {
            buyListener.presenter.showErrorDialog(buyListener.product, errorCode);
        }
    }

}
