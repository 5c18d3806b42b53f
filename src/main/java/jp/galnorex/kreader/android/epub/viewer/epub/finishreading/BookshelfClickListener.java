package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import android.view.View;

/**
 * Forwards a bookshelf tap to FinishReadingPopup.bookshelfClick, along with the popup actions
 * given at construction.
 */
public final class BookshelfClickListener implements View.OnClickListener {
    public final FinishReadingPopup.PopupActions handler;

    public BookshelfClickListener(final FinishReadingPopup.PopupActions handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(final View view) {
        FinishReadingPopup.bookshelfClick(this.handler, view);
    }
}
