/*
 * Implements the version-up task's toast callback; the activity reference is fixed at
 * construction, so every toast the task reports reaches that same activity instance.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.widget.Toast;

import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;

/**
 * Forwards each toast to MyBookListActivity.onRefreshAfterLogin with the activity given at
 * construction.
 */
public final class ActivityToastListener implements BookListVersionUpTask.ToastListener {
   public final MyBookListActivity activity;

   public ActivityToastListener(MyBookListActivity p_activity) {
      this.activity = p_activity;
   }

   @Override
   public final void onToast(Toast p_toast) {
      // No filtering happens here, so a null toast would be forwarded as given.
      MyBookListActivity.onRefreshAfterLogin(this.activity, p_toast);
   }
}
