/*
 * Forwards a checked-state change to the book image sheet's static switch bridge, passing the
 * sheet and Switch captured at construction, the button that reported the change and its new
 * checked value.
 */
package app.dialog;

import android.widget.CompoundButton;
import android.widget.Switch;

public final class SwitchCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final jp.galnorex.kreader.android.epub.widget.BookImageSheet owner;
    public final Switch switchView;

    public SwitchCheckListener(jp.galnorex.kreader.android.epub.widget.BookImageSheet owner, Switch switchView) {
        this.owner = owner;
        this.switchView = switchView;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        jp.galnorex.kreader.android.epub.widget.BookImageSheet.bridgeSwitch(owner, switchView, compoundButton, isChecked);
    }
}
