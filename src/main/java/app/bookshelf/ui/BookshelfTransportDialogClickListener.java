/*
 * Forwards each click to BookshelfSetTransportActivity.dispatchSetNameEntered with the activity
 * and the InputDialog captured at construction, so the handler receives the same dialog instance
 * on every click.
 */
package app.bookshelf.ui;

import android.view.View;

import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSetTransportActivity;
import jp.galnorex.kreader.android.epub.widget.InputDialog;

public final class BookshelfTransportDialogClickListener implements View.OnClickListener {

    public final BookshelfSetTransportActivity activity;
    /**
     * Final, so each listener stays tied to the one dialog passed in.
     */
    public final InputDialog dialog;

    public BookshelfTransportDialogClickListener(BookshelfSetTransportActivity activity, InputDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        BookshelfSetTransportActivity.dispatchSetNameEntered(activity, dialog, v);
    }
}
