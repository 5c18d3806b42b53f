package jp.galnorex.kreader.android.epub.books.mybook;

import app.sync.BookCheckTask;

/**
 * Forwards selection toggles to the owning item view, passing the flag through unchanged.
 */
public final class ToggleListener implements BookCheckTask.BooleanCallback {
    public final BookListItemView owner;

    public ToggleListener(BookListItemView bookListItemView) {
        this.owner = bookListItemView;
    }

    @Override // BookCheckTask.BooleanCallback
    public final void onResult(boolean visible) {
        BookListItemView.onDownloadVisibleChanged(this.owner, visible);
    }
}
