/*
 * Reruns the owner's loadTask task on a result or a retry without a null check. loadTask
 * must therefore be set before either call, or a NullPointerException is thrown.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import app.sync.ApiResultCode;
import app.sync.BookshelfUpdateTask;

class ListReloadDirectCallback implements BookshelfUpdateTask.UpdateListener {
    final MyBookListActivity owner;

    ListReloadDirectCallback(MyBookListActivity activity) {
        this.owner = activity;
    }

    @Override // BookshelfUpdateTask.UpdateListener
    public void onResult(ApiResultCode state) {
        this.owner.loadTask.execute(new Void[0]);
    }

    @Override // BookshelfUpdateTask.UpdateListener
    public void onComplete() {
        this.owner.loadTask.execute(new Void[0]);
    }
}
