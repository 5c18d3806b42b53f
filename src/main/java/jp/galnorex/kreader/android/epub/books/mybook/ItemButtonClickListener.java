package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;
import android.widget.ImageButton;

/**
 * Passes clicks to MyBookListActivity.forwardToggleEditMode together with the activity and the button
 * captured at creation.
 */
public final class ItemButtonClickListener implements View.OnClickListener {
   public final MyBookListActivity activity;
   public final ImageButton button;

   public ItemButtonClickListener(MyBookListActivity p_activity, ImageButton p_button) {
      this.activity = p_activity;
      this.button = p_button;
   }

   @Override
   public final void onClick(View p_view) {
      MyBookListActivity.forwardToggleEditMode(this.activity, this.button, p_view);
   }
}
