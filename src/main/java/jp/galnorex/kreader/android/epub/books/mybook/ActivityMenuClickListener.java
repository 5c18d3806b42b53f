package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

/**
 * Sends clicks to MyBookListActivity.invokeButtonClicked along with the activity given at
 * construction.
 */
public final class ActivityMenuClickListener implements View.OnClickListener {
   public final MyBookListActivity activity;

   public ActivityMenuClickListener(MyBookListActivity p_activity) {
      this.activity = p_activity;
   }

   @Override
   public final void onClick(View p_view) {
      MyBookListActivity.invokeButtonClicked(this.activity, p_view);
   }
}
