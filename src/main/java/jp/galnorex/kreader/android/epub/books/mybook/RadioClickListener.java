/*
 * Handles the confirm click of a dialog holding a radio group. One choice marks the list for
 * refresh, opens the user's depot in the store and closes the dialog. Another closes it and opens
 * a cancelable confirmation whose positive button upgrades the database and then runs
 * OwnerActionCallback. Any other selection, including none, does nothing and leaves the dialog
 * open; getCheckedRadioButtonId returns -1 when nothing is checked. The static helpers forward to
 * the private actions, and the confirmation's two buttons use two of them.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.app.AlertDialog;
import android.view.View;
import android.widget.RadioGroup;

import jp.galnorex.kreader.android.epub.books.VersionUpHelper;
import jp.galnorex.kreader.android.epub.store.StoreLauncher;
import jp.galnorex.kreader.android.epub.widget.InputDialog;

class RadioClickListener implements View.OnClickListener {
    final MyBookListActivity listActivity;
    final AlertDialog dialog;

    RadioClickListener(MyBookListActivity activity, AlertDialog dialog) {
        this.listActivity = activity;
        this.dialog = dialog;
    }

    public static void onDeleteClick(RadioClickListener listener, View v) {
        listener.startBookDelete(v);
    }

    public static void onResetClick(RadioClickListener listener) {
        listener.confirmReset();
    }

    public static void onNoopClick(View v) {
        onEmptyClick(v);
    }

    private static void onEmptyClick(View v) {
    }

    private void confirmReset() {
        // The refresh flag is set before refreshData is called.
        MyBookListActivity.markRefreshNeeded();
        this.listActivity.refreshData();
    }

    private void startBookDelete(View v) {
        // The true argument is passed unchanged to the upgrade; OwnerActionCallback runs once
        // upgradeDatabaseThen calls it back.
        VersionUpHelper.upgradeDatabaseThen(this.listActivity.hostActivity, true, new OwnerActionCallback(this));
    }
    
    @Override
    public void onClick(View v) {
        RadioGroup radioGroup = (RadioGroup)this.dialog.findViewById(2131296408);
        int selected = radioGroup.getCheckedRadioButtonId();
        // The checked id is compared against the resource ids of the radio buttons in that group.
        if (selected == 2131296271) {
            MyBookListActivity.markRefreshNeeded();
            StoreLauncher.openMyDepot(this.listActivity.hostActivity);
            this.dialog.dismiss();
            return;
        }
        if (selected == 2131296311) {
            this.dialog.dismiss();
            // The confirmation can be cancelled by back or by touching outside (InputDialog's
            // setCancelable sets both); only its positive button acts.
            new InputDialog.Builder(this.listActivity.hostActivity).setCancelable(true).setTitle(2131755294)
                    .setMessage(2131755293)
                    .setNegativeButton(2131755423, RadioClickListener::onNoopClick)
                    .setPositiveButton(2131756185, view -> onDeleteClick(this, view)).create().show();
        }
    }
}
