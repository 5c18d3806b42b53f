package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSetTransportActivity;

/**
 * Dismiss click handler that forwards the held activity and clicked view to dispatchDismissClicked.
 */
public final class BookshelfTransportClickListener implements View.OnClickListener {

    public final BookshelfSetTransportActivity activity;

    public BookshelfTransportClickListener(BookshelfSetTransportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        BookshelfSetTransportActivity.dispatchDismissClicked(activity, v);
    }
}
