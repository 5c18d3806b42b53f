/*
 * Passes each checked change in a RadioGroup, with the group and the newly checked id, to
 * OrderSortDialog.handleOrderChanged for the dialog held by this listener.
 */
package app.dialog;

import android.widget.RadioGroup;

import jp.galnorex.kreader.android.epub.widget.OrderSortDialog;

public final class SettingsCheckedListener implements RadioGroup.OnCheckedChangeListener {

    public final OrderSortDialog target;

    public SettingsCheckedListener(OrderSortDialog target) {
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int id) {
        OrderSortDialog.handleOrderChanged(target, group, id);
    }
}
