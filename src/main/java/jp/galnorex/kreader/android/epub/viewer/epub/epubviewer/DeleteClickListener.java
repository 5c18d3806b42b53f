/*
 * Handles the popup's delete button by closing the popup and asking for confirmation in an alert
 * dialog. The positive button leads to DeleteConfirmListener, which removes the mark. The negative
 * button leads to CancelListener, which leaves the mark alone.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import android.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.View;

class DeleteClickListener implements View.OnClickListener
{
    final MarkPopupCallback popup;

    DeleteClickListener(MarkPopupCallback popup)
    {
        this.popup = popup;
    }

    public void onClick(View v)
    {
        // The popup is dismissed before the dialog opens, so it does not stay on screen behind it.
        this.popup.activity.popupWindow.dismiss();

        // Both button listeners receive this object and reach the mark id through its popup field.
        new AlertDialog.Builder(
                new ContextThemeWrapper(this.popup.activity, 2131820813))
                .setTitle(2131756040)
                .setMessage(2131756067)
                .setNegativeButton(2131755423, new CancelListener(this))
                .setPositiveButton(2131756185, new DeleteConfirmListener(this))
                .show();
    }
}
