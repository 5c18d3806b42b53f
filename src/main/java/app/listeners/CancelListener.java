/*
 * Dialog cancel listener that passes each cancel, together with its BarHider, to the static
 * BarHider.onCancelled.
 */
package app.listeners;

import android.content.DialogInterface;

public final class CancelListener implements DialogInterface.OnCancelListener {

    public final BarHider holder;

    public CancelListener(BarHider holder) {
        this.holder = holder;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        BarHider.onCancelled(holder, dialog);
    }
}
