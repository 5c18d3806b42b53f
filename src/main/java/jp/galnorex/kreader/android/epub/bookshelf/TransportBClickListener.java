/*
 * Holds a SwitchCheckedListener and routes each click to the static
 * SwitchCheckedListener.dispatchUncheck with that owner and the clicked view.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.view.View;

public final class TransportBClickListener implements View.OnClickListener {

    public final SwitchCheckedListener owner;

    public TransportBClickListener(SwitchCheckedListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        SwitchCheckedListener.dispatchUncheck(this.owner, v);
    }
}
