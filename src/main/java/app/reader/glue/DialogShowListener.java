/*
 * Forwards the dialog's show event, with the held presenter, to the static
 * TutorialDialog.runDismissed call.
 */
package app.reader.glue;

import android.content.DialogInterface;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final TutorialDialog presenter;

    public DialogShowListener(TutorialDialog presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        TutorialDialog.runDismissed(presenter, dialog);
    }
}
