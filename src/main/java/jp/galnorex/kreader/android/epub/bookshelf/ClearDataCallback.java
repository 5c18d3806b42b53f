/*
 * Receives the book list and base URL from the ShelfUpdateTask started by the CLEAR_DATA action.
 * It shows them in a BookImageListDialog for the bookshelf detail screen class, built on the
 * activity reached through the handler's click listener. Choices made in the dialog go to
 * BookshelfRemoveCallback.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.dialog.ScreenClass;
import app.sync.ShelfUpdateTask;

import java.util.List;

import jp.galnorex.kreader.android.epub.widget.BookImageListDialog;

class ClearDataCallback implements ShelfUpdateTask.ResultListener {

    final SelectionActionHandler handler;

    ClearDataCallback(SelectionActionHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onSyncFinished(List books, String baseUrl) {
        BookImageListDialog dialog = new BookImageListDialog(
                this.handler.clickListener.activity,
                this.handler.clickListener.activity.getSupportFragmentManager(),
                ScreenClass.CLASS_BOOKSHELF_DETAIL,
                books,
                baseUrl);
        // The dialog listener is given this callback, so it reaches the handler's state through
        // this callback's handler field.
        dialog.setListener(new BookshelfRemoveCallback(this));
        // The listener is attached before showSheet, so it is in place once the sheet is visible.
        dialog.showSheet();
    }
}
