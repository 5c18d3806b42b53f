/*
 * Passes each click on the confirm dialog's cancel button to ConfirmDialog.handleNegativeClick,
 * together with the dialog it was built with.
 */
package app.dialog;

import android.view.View;

public final class ConfirmCancelListener implements View.OnClickListener {

    public final ConfirmDialog target;

    public ConfirmCancelListener(ConfirmDialog target) {
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        ConfirmDialog.handleNegativeClick(target, view);
    }
}
