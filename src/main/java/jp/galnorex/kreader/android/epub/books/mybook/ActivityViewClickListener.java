/*
 * A click adapter whose only state is the final activity reference; onClick passes that activity
 * and then the clicked view to the static handler.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

/**
 * Routes clicks to MyBookListActivity.onReloadAllClick with the activity supplied at
 * construction.
 */
public final class ActivityViewClickListener implements View.OnClickListener {
   public final MyBookListActivity activity;

   public ActivityViewClickListener(MyBookListActivity p_activity) {
      this.activity = p_activity;
   }

   @Override
   public final void onClick(View p_view) {
      MyBookListActivity.onReloadAllClick(this.activity, p_view);
   }
}
