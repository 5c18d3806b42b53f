/*
 * Receives purchase-restore results and hands each message to runOnUiThread, so the dialog is
 * built on the UI thread whatever thread calls back. Both results are shown as plain message text
 * in the same kind of one-button dialog.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import jp.galnorex.kreader.android.epub.store.payment.PurchaseRestorer;

class PaymentResultCallback implements PurchaseRestorer.RestoreCallback {
    final ApplicationPreferenceActivity activity;

    public PaymentResultCallback(ApplicationPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(String message) {
        this.activity.runOnUiThread(new SuccessMessageRunnable(this, message));
    }

    @Override
    public void onSuccess(String message) {
        this.activity.runOnUiThread(new ErrorMessageRunnable(this, message));
    }
}
