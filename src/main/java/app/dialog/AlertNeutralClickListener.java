/*
 * Turns a View click into a call to the custom alert builder's static neutral-click handler,
 * passing the builder captured at construction and the clicked view.
 */
package app.dialog;

import android.view.View;

public final class AlertNeutralClickListener implements View.OnClickListener {
    public final jp.galnorex.kreader.android.epub.widget.CustomAlertDialog.Builder target;

    public AlertNeutralClickListener(jp.galnorex.kreader.android.epub.widget.CustomAlertDialog.Builder obj) {
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        jp.galnorex.kreader.android.epub.widget.CustomAlertDialog.Builder.onNeutralClick(target, view);
    }
}
