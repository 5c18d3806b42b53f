/*
 * Final UI step of a shelf page load. It refreshes the adapter after LoadPagesTask has swapped in
 * the new books, resets the drag view padding for NORMAL mode, and tells the activity that this
 * group and adapter are loaded. LoadPagesTask calls run directly inside its runOnUiThread block,
 * so the task is not queued separately.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

class UpdateAfterLoadTask implements Runnable {

    final LoadPagesTask loadTask;

    UpdateAfterLoadTask(LoadPagesTask task) {
        this.loadTask = task;
    }

    @Override
    public void run() {
        // The adapter is refreshed first, so onShelfLoaded sees it already holding the new books.
        this.loadTask.parent.adapter.refreshItems();

        this.loadTask.parent.dragView.setRecyclerViewPadding(
                BookshelfItemView.DisplayMode.NORMAL);

        this.loadTask.parent.activity.onShelfLoaded(
                this.loadTask.parent.group,
                this.loadTask.parent.adapter);
    }
}
