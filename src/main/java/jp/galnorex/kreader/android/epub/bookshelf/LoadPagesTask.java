package jp.galnorex.kreader.android.epub.bookshelf;

import java.util.List;

/**
 * Runs on a DispatcherPool thread. It loads the books from the repositories, rebuilds the adapter's
 * book list on the UI thread and hands the UI work to UpdateAfterLoadTask.
 */
class LoadPagesTask implements Runnable {

    final PageLoadAttachListener parent;

    LoadPagesTask(PageLoadAttachListener listener) {
        this.parent = listener;
    }

    @Override
    public void run() {
        final List items = this.parent.adapter.getBooks();
        List freshItems = this.parent.activity.navigator.listBooks(
                this.parent.shelfId,
                this.parent.activity.bookRepository,
                this.parent.activity.shelfRepository);

        final List grouped = this.parent.activity.groupBooksBySeries(
                freshItems, this.parent.shelfId, this.parent.group);

        this.parent.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoadPagesTask.this.parent.activity.clearBookItems(items);
                // Inserting at index 1 needs one entry left at index 0 after clearBookItems. An empty list
                // makes addAll throw IndexOutOfBoundsException.
                items.addAll(1, grouped);

                new UpdateAfterLoadTask(LoadPagesTask.this).run();
            }
        });
    }
}
