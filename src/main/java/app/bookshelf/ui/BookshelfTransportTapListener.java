package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSetTransportActivity;

/**
 * Negative click handler that forwards the held activity and clicked view to
 * dispatchNegativeClicked.
 */
public final class BookshelfTransportTapListener implements View.OnClickListener {

    public final BookshelfSetTransportActivity activity;

    public BookshelfTransportTapListener(BookshelfSetTransportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        BookshelfSetTransportActivity.dispatchNegativeClicked(activity, v);
    }
}
