package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSetTransportActivity;

/**
 * Import click handler that forwards the held activity and clicked view to dispatchImportConfirmed.
 */
public final class BookshelfTransportSecondTapListener implements View.OnClickListener {

    public final BookshelfSetTransportActivity activity;

    public BookshelfTransportSecondTapListener(BookshelfSetTransportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        BookshelfSetTransportActivity.dispatchImportConfirmed(activity, v);
    }
}
