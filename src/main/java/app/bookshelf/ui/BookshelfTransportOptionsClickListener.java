/*
 * Forwards each click to BookshelfSetTransportActivity.dispatchRetryConfirmed together with the
 * activity, an options array and an enabled flag, all captured at construction.
 */
package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSetTransportActivity;

public final class BookshelfTransportOptionsClickListener implements View.OnClickListener {

    public final BookshelfSetTransportActivity activity;
    /**
     * Kept by reference, not copied here, so element changes the creator makes later show up in
     * the next dispatch.
     */
    public final String[] options;
    public final boolean enabled;

    public BookshelfTransportOptionsClickListener(
        BookshelfSetTransportActivity activity,
        String[] options,
        boolean enabled
    ) {
        this.activity = activity;
        this.options = options;
        this.enabled = enabled;
    }

    @Override
    public final void onClick(View v) {
        BookshelfSetTransportActivity.dispatchRetryConfirmed(activity, options, enabled, v);
    }
}
