package app.auth.token;

import android.view.View;

import jp.galnorex.kreader.android.epub.auth.AdditionalLoginActivity;

/**
 * Closes the activity on a click, as its close button does. It keeps a strong reference to the
 * activity.
 */
public final class AdditionalLoginClickListener implements View.OnClickListener {
   public final AdditionalLoginActivity activity;

   public AdditionalLoginClickListener(AdditionalLoginActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      this.activity.finish();
   }
}
