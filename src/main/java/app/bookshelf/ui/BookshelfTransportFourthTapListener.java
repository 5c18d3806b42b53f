package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSetTransportActivity;

/**
 * Cancel click handler that forwards the held activity and clicked view to dispatchCancelClicked.
 */
public final class BookshelfTransportFourthTapListener implements View.OnClickListener {

    public final BookshelfSetTransportActivity activity;

    public BookshelfTransportFourthTapListener(BookshelfSetTransportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        BookshelfSetTransportActivity.dispatchCancelClicked(activity, v);
    }
}
