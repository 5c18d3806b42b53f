package jp.galnorex.kreader.android.epub.bookshelf;

import app.dialog.ScreenClass;
import app.sync.ShelfUpdateTask;

import java.util.List;

import jp.galnorex.kreader.android.epub.widget.BookImageListDialog;

/**
 * Receives the result of the ShelfUpdateTask started by the CLEAR_DATA action and lists the
 * returned books in a BookImageListDialog.
 */
class ClearDataCallback implements ShelfUpdateTask.ResultListener {

    final SelectionActionHandler this$0;

    ClearDataCallback(SelectionActionHandler handler) {
        this.this$0 = handler;
    }

    @Override
    public void onSyncFinished(List books, String baseUrl) {
        BookImageListDialog dialog = new BookImageListDialog(
                this.this$0.clickListener.activity,
                this.this$0.clickListener.activity.getSupportFragmentManager(),
                ScreenClass.CLASS_BOOKSHELF_DETAIL,
                books,
                baseUrl);
        // The dialog listener is given this callback, so it reaches the handler's state through
        // this$0.
        dialog.setListener(new BookshelfRemoveCallback(this));
        dialog.showSheet();
    }
}
