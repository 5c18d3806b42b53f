/*
 * Handles clicks on the auto-assign switch after the switch has taken its new state. It either
 * saves the auto-assign preference or puts the switch back, depending on locale and the
 * bookshelf-set auto-sync setting.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.app.Dialog;
import android.view.View;
import android.widget.Switch;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.LocaleUtils;
import jp.galnorex.kreader.android.epub.widget.InputDialog;

class SyncSwitchClickListener implements View.OnClickListener {
    final ApplicationPreferenceActivity activity;
    final Switch switchView;

    public SyncSwitchClickListener(ApplicationPreferenceActivity activity, Switch switchView) {
        this.activity = activity;
        this.switchView = switchView;
    }

    @Override
    public void onClick(View v) {
        // This is the state after the click: CompoundButton toggles before it calls its click
        // listener, and the row handler calls setChecked before callOnClick.
        boolean isChecked = this.switchView.isChecked();
        if (isChecked) {
            boolean isJapaneseLocale = LocaleUtils.isJapanese();
            // Outside a Japanese locale, turning the switch on is refused. The dialog's only
            // button sets the switch back to off, and nothing is saved.
            if (!isJapaneseLocale) {
                Dialog dialog = new InputDialog.Builder(this.activity)
                        .setTitleVisible(false).setMessage(2131755175)
                        .setCancelable(false).setPositiveButton(2131756185, view -> this.switchView.setChecked(false)).create();
                dialog.setCancelable(false);
                dialog.show();
                return;
            }
            boolean isAutoSyncBookshelfSetState = AppPreferences.isAutoSyncBookshelfSetState(this.activity.getApplicationContext());
            // With bookshelf-set auto sync on, confirming enables auto-assign, turns auto sync off
            // and refreshes the status label on the activity. The other button just sets the
            // switch back to off.
            if (isAutoSyncBookshelfSetState) {
                Dialog dialog2 = new InputDialog.Builder(this.activity).setTitleVisible(false).setMessage(
                        2131755175)
                        .setCancelable(true).setNegativeButton(2131756151,
                                view -> this.switchView.setChecked(false))
                        .setPositiveButton(2131756560, view -> {
                            this.switchView.setChecked(true);
                            AppPreferences.setKadokawaAutoAssignEnabled(this.activity.getApplicationContext(), true);
                            AppPreferences.setAutoSyncBookshelfSetState(this.activity.getApplicationContext(), false);
                            this.activity.updateStatusText();
                        }).create();
                dialog2.setCancelable(false);
                dialog2.show();
                return;
            }
            AppPreferences.setKadokawaAutoAssignEnabled(this.activity.getApplicationContext(), true);
            return;
        }
        // Turning the switch off saves false at once, with no confirmation.
        AppPreferences.setKadokawaAutoAssignEnabled(this.activity.getApplicationContext(), false);
    }
}
