package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import android.view.View;

/**
 * Forwards a restart tap to FinishPopup.invokeRestart, along with the popup actions given at
 * construction.
 */
public final class RestartClickListener implements View.OnClickListener {
    public final FinishPopup.PopupActions handler;

    public RestartClickListener(final FinishPopup.PopupActions handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(final View view) {
        FinishPopup.invokeRestart(this.handler, view);
    }
}
