package jp.galnorex.kreader.android.epub.books.mybook;

import android.widget.Toast;
import app.sync.LoginCheckTask;
import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;

/**
 * Keeps the LoginCheckTask it was created for, so onApplyShelfResult receives that task along with
 * the toast.
 */
public final class ActivityToastCallback2 implements BookListVersionUpTask.ToastListener {
    public final MyBookListActivity activity;
    public final LoginCheckTask source;

    public ActivityToastCallback2(MyBookListActivity myBookListActivity, LoginCheckTask loginCheckTask) {
        this.activity = myBookListActivity;
        this.source = loginCheckTask;
    }

    @Override
    public final void onToast(Toast toast) {
        MyBookListActivity.onApplyShelfResult(this.activity, this.source, toast);
    }
}
