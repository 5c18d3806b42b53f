/*
 * Forwards a View click to the prompt dialog's static cancel handler, passing the dialog captured
 * at construction and the clicked view.
 */
package app.dialog;

import android.view.View;

public final class PromptCancelClickListener implements View.OnClickListener {
    public final jp.galnorex.kreader.android.epub.widget.PromptDialog target;

    public PromptCancelClickListener(jp.galnorex.kreader.android.epub.widget.PromptDialog obj) {
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        jp.galnorex.kreader.android.epub.widget.PromptDialog.onCancelClick(target, view);
    }
}
