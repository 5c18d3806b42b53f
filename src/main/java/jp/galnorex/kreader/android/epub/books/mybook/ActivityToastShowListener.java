/*
 * Connects a BookListVersionUpTask toast callback to the activity: each toast goes, with the
 * activity stored at construction, to the static MyBookListActivity.relayToast.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.widget.Toast;

import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;

public final class ActivityToastShowListener implements BookListVersionUpTask.ToastListener {
   public final MyBookListActivity activity;

   public ActivityToastShowListener(MyBookListActivity p_activity) {
      this.activity = p_activity;
   }

   @Override
   public final void onToast(Toast p_toast) {
      MyBookListActivity.relayToast(this.activity, p_toast);
   }
}
