/*
 * Binds one MyBookListActivity to a click callback, so the static handler always gets that
 * activity first and the clicked view second, whatever view was clicked.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

/**
 * Relays clicks to MyBookListActivity.invokeButtonClicked, passing the activity held since
 * construction.
 */
public final class ActivityClickListener2 implements View.OnClickListener {
   public final MyBookListActivity activity;

   public ActivityClickListener2(MyBookListActivity p_activity) {
      this.activity = p_activity;
   }

   @Override
   public final void onClick(View p_view) {
      MyBookListActivity.invokeButtonClicked(this.activity, p_view);
   }
}
