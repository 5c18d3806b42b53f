package jp.galnorex.kreader.android.epub.books.mybook;

import selection.BookSelectionController;

/**
 * Forwards selection toggles to the owning item view, passing the flag through unchanged.
 */
public final class ToggleListener implements BookSelectionController.BookSelectionListener {
    public final BookListItemView owner;

    public ToggleListener(BookListItemView bookListItemView) {
        this.owner = bookListItemView;
    }

    @Override // selection.BookSelectionController.BookSelectionListener
    public final void onToggled(boolean z) {
        BookListItemView.onDownloadVisibleChanged(this.owner, z);
    }
}
