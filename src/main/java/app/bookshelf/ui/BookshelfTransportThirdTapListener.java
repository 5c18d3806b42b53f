package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSetTransportActivity;

/**
 * Back click handler that forwards the held activity and clicked view to dispatchBackClicked.
 */
public final class BookshelfTransportThirdTapListener implements View.OnClickListener {

    public final BookshelfSetTransportActivity activity;

    public BookshelfTransportThirdTapListener(BookshelfSetTransportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        BookshelfSetTransportActivity.dispatchBackClicked(activity, v);
    }
}
