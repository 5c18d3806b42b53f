/*
 * Starts a coin purchase of this product when tapped and hands the outcome to an
 * ErrorHandlerCallback, which reaches back through this listener for the presenter and product.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import android.view.View;

import app.epub.nav.CoinPurchaser;

class BuyClickListener implements View.OnClickListener {

    /**
     * ErrorHandlerCallback and every callback it creates read both fields through this listener.
     */
    final FinishReadingPresenter presenter;
    final ProductInfo product;

    BuyClickListener(FinishReadingPresenter presenter, ProductInfo product) {
        this.presenter = presenter;
        this.product = product;
    }

    @Override
    public void onClick(View v) {
        CoinPurchaser.PurchaseListener purchaseListener = new ErrorHandlerCallback(this);
        new CoinPurchaser(presenter.activity, product.getUuid(), purchaseListener)
                .startPurchase();
    }

}
