package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import android.view.View;

/**
 * Forwards a next-book tap to FinishReadingPopup.nextBookClick, along with the popup actions given
 * at construction.
 */
public final class NextBookClickListener implements View.OnClickListener {
    public final FinishReadingPopup.PopupActions handler;

    public NextBookClickListener(final FinishReadingPopup.PopupActions handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(final View view) {
        FinishReadingPopup.nextBookClick(this.handler, view);
    }
}
