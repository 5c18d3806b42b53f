/*
 * Receives the toast produced by the version-up task and gives it to the activity's static
 * handler, which decides how to show it.
 */
package ui.additionalbook.listeners;

import android.widget.Toast;

import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;
import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivity;

public final class ToastCallback implements BookListVersionUpTask.ToastListener {
    public final AdditionalBookListActivity activity;

    public ToastCallback(AdditionalBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onToast(Toast toast) {
        AdditionalBookListActivity.invokeShowLoadToast(this.activity, toast);
    }
}
