package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import android.view.View;

/**
 * Forwards a restart tap to FinishReadingPopup.restartClick, along with the popup actions given at
 * construction.
 */
public final class RestartClickListener implements View.OnClickListener {
    public final FinishReadingPopup.PopupActions handler;

    public RestartClickListener(final FinishReadingPopup.PopupActions handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(final View view) {
        FinishReadingPopup.restartClick(this.handler, view);
    }
}
