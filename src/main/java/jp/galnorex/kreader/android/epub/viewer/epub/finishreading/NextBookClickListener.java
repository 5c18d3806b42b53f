package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import android.view.View;

/**
 * Forwards a next-book tap to FinishPopup.invokeNextBook, along with the popup actions given
 * at construction.
 */
public final class NextBookClickListener implements View.OnClickListener {
    public final FinishPopup.PopupActions handler;

    public NextBookClickListener(final FinishPopup.PopupActions handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(final View view) {
        FinishPopup.invokeNextBook(this.handler, view);
    }
}
