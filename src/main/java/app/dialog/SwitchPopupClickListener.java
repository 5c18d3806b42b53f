/*
 * Forwards a View click to SwitchPopup's static handler with the popup captured at construction
 * and the clicked view.
 */
package app.dialog;

import android.view.View;

public final class SwitchPopupClickListener implements View.OnClickListener {
    public final SwitchPopup owner;

    public SwitchPopupClickListener(SwitchPopup switchPopup) {
        this.owner = switchPopup;
    }

    @Override
    public final void onClick(View view) {
        SwitchPopup.forwardSwitchClick(owner, view);
    }
}
