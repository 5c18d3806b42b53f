/*
 * Adapts BookListVersionUpTask.ToastListener to the activity: each toast the task reports goes,
 * with the activity stored at construction, to the static MyBookListActivity.handleToastMessage.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.widget.Toast;

import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;

public final class ActivityToastDismissListener implements BookListVersionUpTask.ToastListener {
   public final MyBookListActivity activity;

   public ActivityToastDismissListener(MyBookListActivity p_activity) {
      this.activity = p_activity;
   }

   @Override
   public final void onToast(Toast p_toast) {
      MyBookListActivity.handleToastMessage(this.activity, p_toast);
   }
}
