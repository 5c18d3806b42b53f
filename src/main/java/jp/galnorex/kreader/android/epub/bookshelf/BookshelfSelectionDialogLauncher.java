/*
 * Turns the result of an item selection task into a book image sheet. Once the user confirms, it
 * deletes the confirmed books and puts the shelf back into normal display.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import java.util.List;

import app.sync.ItemSelectionTask;
import jp.galnorex.kreader.android.epub.widget.BookImageDialog;

class BookshelfSelectionDialogLauncher implements ItemSelectionTask.ResultCallback {

    final SelectionActionHandler parent;

    BookshelfSelectionDialogLauncher(SelectionActionHandler parent) {
        this.parent = parent;
    }

    @Override
    public void onFinished(List selected, List unfinished, boolean changed) {
        // unfinished and changed come before selected in the dialog arguments.
        BookImageDialog dialog = new BookImageDialog(parent.clickListener.activity,
                parent.clickListener.activity.getSupportFragmentManager(), unfinished, changed,
                selected);

        dialog.setOnConfirmListener(new BookImageDialog.OnConfirmListener() {
            @Override
            public void onConfirm(List selectedBooks) {
                // The confirmed list is stored on the activity before deleteBooks runs, so
                // anything reading selectedBooks during deletion sees this choice.
                parent.clickListener.activity.selectedBooks = selectedBooks;
                parent.clickListener.activity.deleteBooks(selectedBooks);
                parent.adapter.setDisplayMode(BookshelfItemView.DisplayMode.NORMAL);
                // This uses the one-argument applyViewMode, with no group, shelf or recycler view, unlike the
                // other handlers.
                parent.clickListener.activity.applyViewMode(BookshelfItemView.DisplayMode.NORMAL);
                parent.adapter.refreshItems();
                parent.clickListener.activity.applyViewMode(parent.adapter.getDisplayMode());
            }
        });
        // The confirm listener is attached before the sheet is shown.
        dialog.showSheet();
    }
}
