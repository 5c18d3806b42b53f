/*
 * Holds a SwitchCheckedListener and routes each click to the static
 * SwitchCheckedListener.dispatchSaveOff with that owner and the clicked view.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.view.View;

public final class TransportAClickListener implements View.OnClickListener {

    public final SwitchCheckedListener owner;

    public TransportAClickListener(SwitchCheckedListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        SwitchCheckedListener.dispatchSaveOff(this.owner, v);
    }
}
