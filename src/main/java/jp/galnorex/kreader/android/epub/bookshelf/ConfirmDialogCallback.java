/*
 * Receives the result of the books LoadTask started by BookshelfActionCallbacks. A READY state
 * starts DownloadTask for the activity. Any other state, or a failure, takes the reload path
 * through scheduleReload.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import jp.galnorex.kreader.android.epub.support.DownloadTask;

import task.LoadState;
import task.LoadTask;

class ConfirmDialogCallback implements LoadTask.Callback {
    final BookshelfActionCallbacks callbacks;

    ConfirmDialogCallback(BookshelfActionCallbacks bookshelfActionCallbacks) {
        this.callbacks = bookshelfActionCallbacks;
    }

    @Override
    public void onLoaded(LoadState loadState) {
        LoadState ready = LoadState.READY;
        if (ready != loadState) {
            this.callbacks.scheduleReload();
        } else {
            DownloadTask.start(this.callbacks.activity);
        }
    }

    @Override
    public void onFailed(LoadState loadState) {
        this.callbacks.scheduleReload();
    }
}
