package jp.galnorex.kreader.android.epub.bookshelf;

import androidx.recyclerview.widget.RecyclerView;

import jp.galnorex.kreader.android.epub.widget.BookSelectionDialog;

import java.util.List;

/**
 * Receives the choice made in the BookSelectionDialog opened by the DELETE action.
 */
class DeleteCallback implements BookSelectionDialog.Callback {

    final SelectionActionHandler this$0;

    DeleteCallback(SelectionActionHandler handler) {
        this.this$0 = handler;
    }

    @Override
    public void onReadyBooksChosen(List books) {
        this.this$0.clickListener.activity.deleteBooks(books);
        // The mode is reset to NORMAL before both applyViewMode calls run, so both work
        // on the non-selection layout.
        this.this$0.adapter.setDisplayMode(BookshelfItemView.DisplayMode.NORMAL);
        BookshelfViewPagerActivity activity = this.this$0.clickListener.activity;
        BookshelfViewGroup group = this.this$0.group;
        long shelfId = this.this$0.clickListener.activity.shelfId;
        BookshelfAdapter4 adapter = this.this$0.adapter;
        RecyclerView recyclerView = this.this$0.recyclerView;
        activity.applyViewMode(BookshelfItemView.DisplayMode.NORMAL, group, shelfId, adapter, recyclerView);
        // Reads the adapter's mode back, which is NORMAL after the reset above.
        this.this$0.clickListener.activity.applyViewMode(this.this$0.adapter.getDisplayMode());
    }

    @Override
    public void onAllBooksChosen(List books) {
        // This path does not reset the display mode, so applyViewMode gets whatever mode the
        // adapter still holds.
        this.this$0.clickListener.activity.new BookshelfBulkLoader(books, this.this$0.adapter).executeOnThreadPool(new String[0]);
        this.this$0.clickListener.activity.applyViewMode(this.this$0.adapter.getDisplayMode());
    }
}
