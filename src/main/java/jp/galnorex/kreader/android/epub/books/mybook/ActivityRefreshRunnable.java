/*
 * A Runnable that, when run, calls updateTopPadding on the activity captured at construction.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

public final class ActivityRefreshRunnable implements Runnable {
   public final MyBookListActivity activity;

   public ActivityRefreshRunnable(MyBookListActivity p_activity) {
      this.activity = p_activity;
   }

   @Override
   public final void run() {
      this.activity.updateTopPadding();
   }
}
