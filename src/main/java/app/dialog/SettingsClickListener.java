/*
 * Passes each click to the static OrderSortDialog.handleCloseClicked, together with the clicked
 * view and the dialog instance held by this listener.
 */
package app.dialog;

import android.view.View;

import jp.galnorex.kreader.android.epub.widget.OrderSortDialog;

public final class SettingsClickListener implements View.OnClickListener {

    public final OrderSortDialog target;

    public SettingsClickListener(OrderSortDialog target) {
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        OrderSortDialog.handleCloseClicked(target, view);
    }
}
