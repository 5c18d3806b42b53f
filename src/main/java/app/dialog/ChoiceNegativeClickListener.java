/*
 * Forwards a View click to the choice dialog's static negative handler, passing the dialog
 * captured at construction and the clicked view.
 */
package app.dialog;

import android.view.View;

public final class ChoiceNegativeClickListener implements View.OnClickListener {
    public final jp.galnorex.kreader.android.epub.widget.ChoiceDialog target;

    public ChoiceNegativeClickListener(jp.galnorex.kreader.android.epub.widget.ChoiceDialog obj) {
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        jp.galnorex.kreader.android.epub.widget.ChoiceDialog.onNegativeClicked(target, view);
    }
}
