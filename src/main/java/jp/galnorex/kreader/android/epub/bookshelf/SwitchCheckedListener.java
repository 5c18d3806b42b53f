/*
 * Reacts to the auto-sync switch. Turning it off is passed to dispatchCancelAutoSync. Turning it
 * on needs a network: offline, the switch and the stored state are set back to off and an error is
 * shown. Online, when isBalsForce is false, the sync state is refreshed and the sets are shown;
 * when it is true, a non-cancelable dialog asks first: a single-OK alert that unchecks the switch
 * outside the Japanese locale, or a two-button InputDialog otherwise. The static dispatch methods
 * let other classes in the package reach the private helpers.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import jp.galnorex.kreader.android.epub.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.CompoundButton;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.LocaleUtils;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.widget.InputDialog;

/**
 * スイッチ「本棚を自動的に同期する」 のリスナ
 */
class SwitchCheckedListener implements CompoundButton.OnCheckedChangeListener {

    final BookshelfSetPreferenceActivity activity;

    SwitchCheckedListener(BookshelfSetPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundbutton, boolean check) {
        if (!check) {
            BookshelfSetPreferenceActivity.dispatchCancelAutoSync(activity, compoundbutton);
            return;
        }
        if (NetworkUtils.isNetworkAvailable(activity)) {
            // The dialog paths below run only when isBalsForce is true.
            if (!AppPreferences.isBalsForce(activity)) {
                activity.refreshAutoSyncState();
                activity.updateSetVisibility(true);
                return;
            }
            if (!LocaleUtils.isJapanese()) {
                // Its only button unchecks the switch through UncheckOnClickListener, so auto sync
                // ends up off on this path.
                AlertDialog alertdialog = new AlertDialog.Builder(activity).setMessage(2131756419)
                        .setCancelable(false)
                        .setPositiveButton(R.string.button_ok, new UncheckOnClickListener(this))
                        .create();
                alertdialog.show();
                alertdialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(activity.getResources().getColor(R.color.epub_dialog_item_color));
                return;
            }
            Dialog dialog = new InputDialog.Builder(activity).setTitleVisible(false)
                    .setMessage(2131756419)
                    .setNegativeVisible(true)
                    .setNegativeButton(2131756151, new TransportBClickListener(this))
                    .setPositiveButton(R.string.button_auto_sync, new TransportAClickListener(this))
                    .create();
            // Not cancelable, so the user must pick one of the two buttons.
            dialog.setCancelable(false);
            dialog.show();
            return;
        }
        // オフラインでは自動同期を有効にできない
        activity.autoSyncSwitch.setChecked(false);
        // The stored preference is also written as false so that the switch and the saved state
        // agree.
        AppPreferences.setAutoSyncBookshelfSetState(activity, false);
        activity.showAutoSyncError();
    }


    public static void dispatchSaveOff(SwitchCheckedListener listener, View view) {
        listener.saveOffAndRefresh(view);

    }

    public static void dispatchUncheck(SwitchCheckedListener listener, View view) {
        listener.uncheckSwitch(view);
    }

    private void uncheckSwitch(View view) {
        activity.autoSyncSwitch.setChecked(false);
    }

    private void saveOffAndRefresh(View view) {
        // Clears this preference in the application context, then refreshes the sync state and
        // shows the sets, the same two steps as the no-dialog path.
        AppPreferences.setKadokawaAutoAssignEnabled(activity.getApplicationContext(), false);
        activity.refreshAutoSyncState();
        activity.updateSetVisibility(true);
    }

}
