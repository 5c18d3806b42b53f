/*
 * Handles the choice made in the BookSelectionDialog opened by the DELETE action. Choosing ready
 * books deletes them at once and drops the shelf page back to NORMAL mode. Choosing all books
 * hands them with the adapter to a BookshelfBulkLoader on the thread pool and leaves the display
 * mode unchanged. Both paths reach the activity, group, adapter and recycler view through the
 * SelectionActionHandler.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import androidx.recyclerview.widget.RecyclerView;

import jp.galnorex.kreader.android.epub.widget.BookSelectionDialog;

import java.util.List;

class DeleteCallback implements BookSelectionDialog.Callback {

    final SelectionActionHandler handler;

    DeleteCallback(SelectionActionHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onReadyBooksChosen(List books) {
        // Deletion is requested before any layout change below.
        this.handler.clickListener.activity.deleteBooks(books);
        // The mode is reset to NORMAL before both applyViewMode calls run, so both work
        // on the non-selection layout.
        this.handler.adapter.setDisplayMode(BookshelfItemView.DisplayMode.NORMAL);
        BookshelfViewPagerActivity activity = this.handler.clickListener.activity;
        BookshelfViewGroup group = this.handler.group;
        long shelfId = this.handler.clickListener.activity.shelfId;
        BookshelfAdapter4 adapter = this.handler.adapter;
        RecyclerView recyclerView = this.handler.recyclerView;
        activity.applyViewMode(BookshelfItemView.DisplayMode.NORMAL, group, shelfId, adapter, recyclerView);
        // The mode is read back from the adapter, which is NORMAL after the reset above, so the
        // activity-wide view mode matches the page.
        this.handler.clickListener.activity.applyViewMode(this.handler.adapter.getDisplayMode());
    }

    @Override
    public void onAllBooksChosen(List books) {
        // BookshelfBulkLoader is an inner class of the activity, hence the activity.new form.
        this.handler.clickListener.activity.new BookshelfBulkLoader(books, this.handler.adapter).executeOnThreadPool(new String[0]);
        // The display mode is not reset here, so the activity reapplies whatever mode the adapter
        // is still in.
        this.handler.clickListener.activity.applyViewMode(this.handler.adapter.getDisplayMode());
    }
}
