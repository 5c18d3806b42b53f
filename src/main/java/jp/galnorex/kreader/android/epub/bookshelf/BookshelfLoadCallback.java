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
        // loadBookshelves runs before pendingBooks is read, so the returned list is whatever it
        // left there.
        parent.owner.activity.loadBookshelves();
        return parent.owner.activity.pendingBooks;
    }

    @Override
    public void onBookAdded(long selectedIndex, List selectedBooks, Map bookMap, List bookList) {
        // Books are added to the shelf before the view returns to NORMAL. The progress dialog is
        // shown only after items are redrawn.
        parent.owner.activity.addBooksToShelf(selectedIndex, selectedBooks);
        parent.adapter.setDisplayMode(BookshelfItemView.DisplayMode.NORMAL);
        parent.owner.activity.applyViewMode(BookshelfItemView.DisplayMode.NORMAL,
                parent.group, parent.owner.activity.shelfId,
                parent.adapter, parent.recyclerView);
        parent.adapter.refreshItems();
        parent.owner.activity.showProgressDialog(selectedBooks, bookMap, bookList);
        parent.owner.activity.onDisplayModeChanged(parent.adapter.getDisplayMode());
    }

    @Override
    public void onBookRemoved(long selectedIndex, List selectedBooks, Map bookMap, List bookList) {
        // Removal runs as a ShelfChangeTask. The view resets without waiting for it, and items are
        // not redrawn here.
        parent.owner.activity.new ShelfChangeTask(selectedIndex, selectedBooks, bookMap, bookList).start(new Void[0]);
        parent.adapter.setDisplayMode(BookshelfItemView.DisplayMode.NORMAL);
        parent.owner.activity.applyViewMode(BookshelfItemView.DisplayMode.NORMAL,
                parent.group, parent.owner.activity.shelfId,
                parent.adapter, parent.recyclerView);
        parent.owner.activity.onDisplayModeChanged(parent.adapter.getDisplayMode());
    }
}
