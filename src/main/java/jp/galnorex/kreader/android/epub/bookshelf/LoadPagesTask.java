package jp.galnorex.kreader.android.epub.bookshelf;

import java.util.List;

/**
 * Runs on a DispatcherPool thread. It rebuilds the adapter's book list from the repositories and
 * hands the UI work to UpdateAfterLoadTask.
 */
class LoadPagesTask implements Runnable {

    final PageLoadAttachListener parent;

    LoadPagesTask(PageLoadAttachListener listener) {
        this.parent = listener;
    }

    @Override
    public void run() {
        List items = this.parent.adapter.getBooks();
        List freshItems = this.parent.activity.navigator.listBooks(
                this.parent.shelfId,
                this.parent.activity.bookRepository,
                this.parent.activity.shelfRepository);

        this.parent.activity.clearBookItems(items);
        // Inserting at index 1 needs one entry left at index 0 after clearBookItems. An empty list
        // makes addAll throw IndexOutOfBoundsException.
        items.addAll(1, this.parent.activity.groupBooksBySeries(
                freshItems, this.parent.shelfId, this.parent.group));

        this.parent.activity.runOnUiThread(new UpdateAfterLoadTask(this));
    }
}
