/*
 * Click listener that holds one Switch and, on each click, passes it with the clicked view to
 * SyncSwitchClickListener.callUncheckSwitchAlt.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.view.View;
import android.widget.Switch;

public final class SwitchSaveListener implements View.OnClickListener {
    public final Switch switchView;

    public SwitchSaveListener(Switch aSwitch) {
        this.switchView = aSwitch;
    }

    @Override
    public final void onClick(View view) {
        SyncSwitchClickListener.callUncheckSwitchAlt(this.switchView, view);
    }
}
