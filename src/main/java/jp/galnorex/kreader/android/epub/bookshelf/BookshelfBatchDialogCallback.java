/*
 * Handles the two batch choices of a book filter dialog by uploading the chosen books and then
 * putting the bookshelf back into normal display. Each choice first shows a notice. It then builds
 * a ShelfUploadTask from the owning activity, its book repository, a choice-specific flag and the
 * stored forceSync value, and runs the task on a thread pool. Success and failure of the task take
 * the same four steps to leave selection mode, so the shelf is restored however the upload ends.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import java.util.List;

import app.sync.ApiResultCode;
import app.sync.ShelfUploadTask;
import jp.galnorex.kreader.android.epub.widget.BookFilterDialog2;
import jp.galnorex.kreader.android.epub.widget.Notifier;

class BookshelfBatchDialogCallback implements BookFilterDialog2.BookChoiceListener {

    /**
     * Owning selection handler. Every reach into the activity, adapter, group and recycler view
     * goes through it, so it must be fully set up before either choice fires.
     */
    final SelectionActionHandler parent;

    /**
     * Passed unchanged as the fifth argument of every ShelfUploadTask this callback creates.
     */
    final boolean forceSync;

    BookshelfBatchDialogCallback(SelectionActionHandler parent, boolean forceSync) {
        this.parent = parent;
        this.forceSync = forceSync;
    }

    @Override
    public void onTertiarySelected(List list) {
        // The notice goes out before the task starts, so it appears even if the upload later
        // fails.
        Notifier.show(parent.clickListener.activity.getApplicationContext(),
                parent.clickListener.activity.getText(2131755815),
                getClass().getName(),
                parent.clickListener.activity.getText(2131755840));
        // The fourth argument is false here and true in onFirstSelected. Apart from that flag and
        // the notice text, the two choices run the same code.
        new ShelfUploadTask(parent.clickListener.activity, list, parent.clickListener.activity.bookRepository, false, forceSync, new ShelfUploadTask.ShelfTaskCallback() {
            @Override
            public void onFailure(ApiResultCode errorCode) {
                // The adapter mode is set to NORMAL first, so the final applyViewMode, which reads
                // the mode back from the adapter, also receives NORMAL.
                parent.adapter.setDisplayMode(BookshelfItemView.DisplayMode.NORMAL);
                parent.clickListener.activity.applyViewMode(
                        BookshelfItemView.DisplayMode.NORMAL,
                        parent.group, parent.clickListener.activity.shelfId,
                        parent.adapter, parent.recyclerView
                );
                parent.adapter.refreshItems();
                parent.clickListener.activity.applyViewMode(parent.adapter.getDisplayMode());
            }

            @Override
            public void onSuccess() {
                parent.adapter.setDisplayMode(BookshelfItemView.DisplayMode.NORMAL);
                parent.clickListener.activity.applyViewMode(
                        BookshelfItemView.DisplayMode.NORMAL,
                        parent.group, parent.clickListener.activity.shelfId,
                        parent.adapter, parent.recyclerView
                );
                parent.adapter.refreshItems();
                parent.clickListener.activity.applyViewMode(parent.adapter.getDisplayMode());
            }
        }).executeOnThreadPool(new Void[0]);
    }

    @Override
    public void onFirstSelected(List list) {
        Notifier.show(parent.clickListener.activity.getApplicationContext(),
                parent.clickListener.activity.getText(2131755815),
                getClass().getName(),
                parent.clickListener.activity.getText(2131755846));
        // Same as onTertiarySelected, except the fourth argument is true.
        new ShelfUploadTask(parent.clickListener.activity, list, parent.clickListener.activity.bookRepository, true, forceSync, new ShelfUploadTask.ShelfTaskCallback() {
            @Override
            public void onFailure(ApiResultCode errorCode) {
                parent.adapter.setDisplayMode(BookshelfItemView.DisplayMode.NORMAL);
                parent.clickListener.activity.applyViewMode(
                        BookshelfItemView.DisplayMode.NORMAL,
                        parent.group, parent.clickListener.activity.shelfId,
                        parent.adapter, parent.recyclerView
                );
                parent.adapter.refreshItems();
                parent.clickListener.activity.applyViewMode(parent.adapter.getDisplayMode());
            }

            @Override
            public void onSuccess() {
                parent.adapter.setDisplayMode(BookshelfItemView.DisplayMode.NORMAL);
                parent.clickListener.activity.applyViewMode(
                        BookshelfItemView.DisplayMode.NORMAL,
                        parent.group, parent.clickListener.activity.shelfId,
                        parent.adapter, parent.recyclerView
                );
                parent.adapter.refreshItems();
                parent.clickListener.activity.applyViewMode(parent.adapter.getDisplayMode());
            }
        }).executeOnThreadPool(new Void[0]);
    }
}
