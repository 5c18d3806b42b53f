/*
 * Toast listener that passes each toast to MyBookListActivity.showBookTransferToast, together with
 * the activity and the LoginCheckTask fixed at construction, so the handler receives that same
 * task on every call.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.widget.Toast;
import app.sync.LoginCheckTask;
import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;

public final class ActivitySourceToastCallback implements BookListVersionUpTask.ToastListener {
    public final MyBookListActivity activity;
    public final LoginCheckTask source;

    public ActivitySourceToastCallback(MyBookListActivity myBookListActivity, LoginCheckTask loginCheckTask) {
        this.activity = myBookListActivity;
        this.source = loginCheckTask;
    }

    @Override
    public final void onToast(Toast toast) {
        MyBookListActivity.showBookTransferToast(this.activity, this.source, toast);
    }
}
