/*
 * Shows the given message in a titleless, one-button dialog on the activity held by
 * PaymentResultCallback; the button's action is empty.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import jp.galnorex.kreader.android.epub.widget.InputDialog;

class SuccessMessageRunnable implements Runnable {
    final PaymentResultCallback callback;
    final String message;

    public SuccessMessageRunnable(PaymentResultCallback callback, String message) {
        this.callback = callback;
        this.message = message;
    }

    @Override
    public void run() {
        new InputDialog.Builder(this.callback.activity)
                .setTitleVisible(false).setMessage(this.message)
                .setPositiveButton(2131756185, v -> { }).create().show();
    }
}
