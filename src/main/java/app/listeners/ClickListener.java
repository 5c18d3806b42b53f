/*
 * Click listener that passes each click, together with its BarHider, to the static
 * BarHider.onClicked.
 */
package app.listeners;

import android.view.View;

public final class ClickListener implements View.OnClickListener {

    public final BarHider holder;

    public ClickListener(BarHider holder) {
        this.holder = holder;

    }

    @Override
    public final void onClick(View v) {
        BarHider.onClicked(holder, v);
    }
}
