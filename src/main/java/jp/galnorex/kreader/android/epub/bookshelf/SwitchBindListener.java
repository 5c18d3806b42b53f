/*
 * Click listener that keeps a handler and a Switch from construction and, on each click, passes
 * both with the clicked view to SyncSwitchClickListener.callEnableSync.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.view.View;
import android.widget.Switch;

public final class SwitchBindListener implements View.OnClickListener {
    public final Switch switchView;
    public final SyncSwitchClickListener preferenceHandler;

    public SwitchBindListener(SyncSwitchClickListener handler, Switch aSwitch) {
        this.preferenceHandler = handler;
        this.switchView = aSwitch;
    }

    @Override
    public final void onClick(View view) {
        SyncSwitchClickListener.callEnableSync(this.preferenceHandler, this.switchView, view);
    }
}
