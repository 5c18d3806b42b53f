/*
 * Adds or removes a full-window overlay on the activity's decor view that consumes every touch,
 * and finds it again later by a tag built from the class name. Both directions are idempotent:
 * enabling when the overlay exists, or disabling when it is absent, returns without change.
 */
package jp.galnorex.kreader.android.epub.support;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * タッチされないブランクスクリーンを表示/非表示にします。
 *
 */
public abstract class BlankScreenHelper {

  public static void setBlankScreen(Activity activity, final boolean enabled) {
    String tag = BlankScreenHelper.class.getSimpleName();
    if(KReaderLog.enabled) KReaderLog.debug(String.format("%s#setBlankScreen activity=%s add=%s", tag, activity.getLocalClassName(), enabled));

    final ViewGroup root = (ViewGroup)activity.getWindow().getDecorView();
    final String tagBlankScreen = tag+".blankScreen";
    final int bgColor = activity.getResources().getColor(2131099998);

    if(!enabled) {
      View blankScreen = root.findViewWithTag(tagBlankScreen);
      if(blankScreen == null) return;
      root.removeView(blankScreen);
      return;
    }

    if(root.findViewWithTag(tagBlankScreen) != null) return;

    FrameLayout blankScreen = new FrameLayout(activity.getApplicationContext());
    blankScreen.setTag(tagBlankScreen);
    blankScreen.setBackgroundColor(bgColor);
    blankScreen.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every event, so views beneath never receive it. ACTION_UP still
        // calls performClick, so click handling on the overlay runs.
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
          v.performClick();
        }
        return true;
      }
    });
    // Added as the last child, so it is drawn above the views already in the window.
    root.addView(blankScreen);
  }

}
