/*
 * Reruns the owner's loadTask task after a load result or a retry. The result code is ignored,
 * and a null loadTask makes both calls do nothing.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import app.sync.ApiResultCode;
import app.sync.BookshelfUpdateTask;

class ListReloadCallback implements BookshelfUpdateTask.UpdateListener {
    final MyBookListActivity owner;

    ListReloadCallback(MyBookListActivity activity) {
        this.owner = activity;
    }

    @Override // BookshelfUpdateTask.UpdateListener
    public void onResult(ApiResultCode state) {
        AsyncTaskWrapper task = this.owner.loadTask;
        if (task != null) {
            this.owner.loadTask.execute(new Void[0]);
        }
    }

    @Override // BookshelfUpdateTask.UpdateListener
    public void onComplete() {
        AsyncTaskWrapper task = this.owner.loadTask;
        if (task != null) {
            this.owner.loadTask.execute(new Void[0]);
        }
    }
}
