/*
 * Passes each click on the confirm dialog's OK button to ConfirmDialog.handlePositiveClick,
 * together with the dialog it was built with.
 */
package app.dialog;

import android.view.View;

public final class ConfirmOkListener implements View.OnClickListener {

    public final ConfirmDialog target;

    public ConfirmOkListener(ConfirmDialog target) {
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        ConfirmDialog.handlePositiveClick(target, view);
    }
}
