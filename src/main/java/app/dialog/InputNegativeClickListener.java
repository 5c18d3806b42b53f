/*
 * Forwards a View click to the input dialog builder's static negative handler, passing the builder
 * captured at construction and the clicked view.
 */
package app.dialog;

import android.view.View;

public final class InputNegativeClickListener implements View.OnClickListener {
    public final jp.galnorex.kreader.android.epub.widget.InputDialog.Builder target;

    public InputNegativeClickListener(jp.galnorex.kreader.android.epub.widget.InputDialog.Builder obj) {
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        jp.galnorex.kreader.android.epub.widget.InputDialog.Builder.onNegativeClicked(target, view);
    }
}
