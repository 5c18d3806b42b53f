/*
 * Passes each click to the static BookshelfAdapter.onDialogRequest, together with the clicked view
 * and the adapter instance held by this listener.
 */
package app.dialog;

import android.view.View;

import jp.galnorex.kreader.android.epub.widget.BookshelfAdapter;

public final class ReaderClickListener implements View.OnClickListener {

    public final BookshelfAdapter target;

    public ReaderClickListener(BookshelfAdapter target) {
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        BookshelfAdapter.onDialogRequest(target, view);
    }
}
