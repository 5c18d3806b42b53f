/*
 * Adapts checkbox change events for CheckboxDialogBuilder, forwarding each change, with the
 * builder it was created for, to bridgeCheckChanged.
 */
package app.dialog;

import android.widget.CompoundButton;

public final class CheckChangeRelay implements CompoundButton.OnCheckedChangeListener {
    public final CheckboxDialog.CheckboxDialogBuilder builder;

    public CheckChangeRelay(CheckboxDialog.CheckboxDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        CheckboxDialog.CheckboxDialogBuilder.bridgeCheckChanged(builder, buttonView, isChecked);
    }
}
