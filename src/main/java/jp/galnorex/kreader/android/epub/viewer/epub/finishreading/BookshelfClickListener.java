package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import android.view.View;

/**
 * Forwards a bookshelf tap to FinishPopup.invokeBookshelf, along with the popup actions
 * given at construction.
 */
public final class BookshelfClickListener implements View.OnClickListener {
    public final FinishPopup.PopupActions handler;

    public BookshelfClickListener(final FinishPopup.PopupActions handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(final View view) {
        FinishPopup.invokeBookshelf(this.handler, view);
    }
}
