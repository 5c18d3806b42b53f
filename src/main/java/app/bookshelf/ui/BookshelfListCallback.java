/*
 * Adapts a MenuPopup action callback so that each onAction call runs
 * BookshelfListActivity.showBookListDialogFor on the activity held since construction.
 */
package app.bookshelf.ui;

import app.dialog.MenuPopup;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfListActivity;

public final class BookshelfListCallback implements MenuPopup.OnActionListener {

    public final BookshelfListActivity activity;

    public BookshelfListCallback(BookshelfListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAction() {
        BookshelfListActivity.showBookListDialogFor(activity);
    }
}
