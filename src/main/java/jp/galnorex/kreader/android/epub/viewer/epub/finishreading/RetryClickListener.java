/*
 * Click handler for the reload footer. It asks for confirmation in an InputDialog with no title.
 * The negative button does nothing beyond the dialog's own handling, and the positive button
 * passes to ConfirmClickListener, which performs the reload.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import android.view.View;

import jp.galnorex.kreader.android.epub.widget.InputDialog;

class RetryClickListener implements View.OnClickListener {
    final DataListener dataListener;

    RetryClickListener(DataListener listener) {
        this.dataListener = listener;
    }

    @Override
    public void onClick(View v) {
        InputDialog.Builder builder = new InputDialog.Builder(this.dataListener.activity);
        builder.setTitleVisible(false);
        builder.setMessage(2131755727);
        // noOpClick gives the button a non-null handler that takes no action.
        builder.setNegativeButton(2131755423, view -> noOpClick(view));
        builder.setNegativeVisible(true);
        builder.setPositiveButton(2131755747, new ConfirmClickListener(this));
        builder.create().show();
    }

    private static void noOpClick(View v) {
    }
}
