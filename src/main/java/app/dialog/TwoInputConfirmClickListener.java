/*
 * Forwards a View click to the two-input dialog's static confirm handler, passing the dialog
 * captured at construction and the clicked view.
 */
package app.dialog;

import android.view.View;

public final class TwoInputConfirmClickListener implements View.OnClickListener {
    public final jp.galnorex.kreader.android.epub.widget.TwoInputDialog target;

    public TwoInputConfirmClickListener(jp.galnorex.kreader.android.epub.widget.TwoInputDialog obj) {
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        jp.galnorex.kreader.android.epub.widget.TwoInputDialog.onConfirmClick(target, view);
    }
}
