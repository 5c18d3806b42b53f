/*
 * Adapts the switch popup's action callback to the activity. Whichever action was chosen goes
 * unchanged to the static menu-action handler.
 */
package ui.additionalbook.listeners;

import app.dialog.SwitchPopup;

import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivity;

public final class ResultCallback implements SwitchPopup.OnSwitchListener {
    public final AdditionalBookListActivity activity;

    public ResultCallback(AdditionalBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAction(SwitchPopup.SwitchAction switchAction) {
        AdditionalBookListActivity.invokeMenuAction(this.activity, switchAction);
    }
}
