/*
 * Calls BookshelfListActivity.handleIntentFor with the activity given at construction each time a
 * PagePreviewDialogFragment reports, through its DismissCallback, that it was dismissed.
 */
package app.bookshelf.ui;

import jp.galnorex.kreader.android.epub.bookshelf.BookshelfListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.PagePreviewDialogFragment;

public final class BookshelfListAltCallback implements PagePreviewDialogFragment.DismissCallback {

    public final BookshelfListActivity activity;

    public BookshelfListAltCallback(BookshelfListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismissed() {
        BookshelfListActivity.handleIntentFor(activity);
    }
}
