/*
 * Backs the bookshelf detail dialog. It supplies the list of books to show, applies the add or
 * remove the user picks, and then returns the shelf to normal display. All state is reached
 * through the parent selection handler.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import java.util.List;
import java.util.Map;

import jp.galnorex.kreader.android.epub.widget.BookshelfDetailDialog;

class BookshelfLoadCallback implements BookshelfDetailDialog.BookshelfDetailCallback {

    final SelectionActionHandler parent;

    BookshelfLoadCallback(SelectionActionHandler parent) {
        this.parent = parent;
    }

    @Override
    public List fetchBooks() {
        // The returned list is whatever pendingBooks holds once loadBookshelves has returned.
        parent.clickListener.activity.loadBookshelves();
        return parent.clickListener.activity.pendingBooks;
    }

    @Override
    public void onBookAdded(long selectedIndex, List selectedBooks, Map bookMap, List bookList) {
        parent.clickListener.activity.addBooksToShelf(selectedIndex, selectedBooks);
        parent.adapter.setDisplayMode(BookshelfItemView.DisplayMode.NORMAL);
        parent.clickListener.activity.applyViewMode(BookshelfItemView.DisplayMode.NORMAL,
                parent.group, parent.clickListener.activity.shelfId,
                parent.adapter, parent.recyclerView);
        parent.adapter.refreshItems();
        // The progress dialog gets the same selection and maps the dialog passed in, after the
        // adapter has been refreshed.
        parent.clickListener.activity.showProgressDialog(selectedBooks, bookMap, bookList);
        parent.clickListener.activity.applyViewMode(parent.adapter.getDisplayMode());
    }

    @Override
    public void onBookRemoved(long selectedIndex, List selectedBooks, Map bookMap, List bookList) {
        // Removal runs as an activity-owned task that starts before the view is reset. Unlike
        // onBookAdded, this path does not refresh the adapter items.
        parent.clickListener.activity.new ShelfChangeTask(selectedIndex, selectedBooks, bookMap, bookList).start(new Void[0]);
        parent.adapter.setDisplayMode(BookshelfItemView.DisplayMode.NORMAL);
        parent.clickListener.activity.applyViewMode(BookshelfItemView.DisplayMode.NORMAL,
                parent.group, parent.clickListener.activity.shelfId,
                parent.adapter, parent.recyclerView);
        parent.clickListener.activity.applyViewMode(parent.adapter.getDisplayMode());
    }
}
