/*
 * Toast listener for BookListVersionUpTask that stores an activity, a name and an Intent at
 * construction. Each toast it receives is passed, together with the stored name and Intent, to
 * MyBookListActivity.showBookDownloadToast.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.Intent;
import android.widget.Toast;

import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;

public final class MyBookListFileCallback implements BookListVersionUpTask.ToastListener {
    public final MyBookListActivity activity;
    public final Intent intent;
    public final String name;

    @Override
    public final void onToast(Toast toast) {
        MyBookListActivity.showBookDownloadToast(this.activity, this.name, this.intent, toast);
    }

    public MyBookListFileCallback(MyBookListActivity myBookListActivity, String name, Intent intent) {
        this.activity = myBookListActivity;
        this.name = name;
        this.intent = intent;
    }
}
