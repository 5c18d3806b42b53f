/*
 * Forwards each toast received through BookListVersionUpTask.ToastListener to the static
 * MyBookListActivity.showToast, together with the activity supplied at construction.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.widget.Toast;

import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;

/**
 * Adapts ToastListener to MyBookListActivity.showToast for the held activity.
 */
public final class ActivityToastCallback implements BookListVersionUpTask.ToastListener {
    public final MyBookListActivity activity;

    public ActivityToastCallback(MyBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onToast(Toast toast) {
        MyBookListActivity.showToast(activity, toast);
    }
}
