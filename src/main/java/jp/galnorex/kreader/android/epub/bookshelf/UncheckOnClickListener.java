/*
 * Dialog button listener that turns off the auto-sync switch of the activity reached through its
 * owning SwitchCheckedListener, whichever button was pressed.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.content.DialogInterface;

class UncheckOnClickListener implements DialogInterface.OnClickListener {

    final SwitchCheckedListener owner;

    UncheckOnClickListener(SwitchCheckedListener listener) {
        owner = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.activity.autoSyncSwitch.setChecked(false);
    }
}
