package app.auth.token;

import android.view.View;

import jp.galnorex.kreader.android.epub.auth.AdditionalLoginActivity;

/**
 * Forwards clicks to the activity's static onCloseButton. It keeps a strong reference to the
 * activity.
 */
public final class AdditionalLoginClickListener implements View.OnClickListener {
   public final AdditionalLoginActivity activity;

   public AdditionalLoginClickListener(AdditionalLoginActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      AdditionalLoginActivity.onCloseButton(this.activity, view);
   }
}
