/*
 * Touch listener that hands each touch event to FinishReadingActivity.onTouchStatic for the stored
 * activity.
 */
package app.reader.glue;

import android.view.MotionEvent;
import android.view.View;

import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.FinishReadingActivity;

public final class ActivityTouchListener implements View.OnTouchListener {
    public final FinishReadingActivity activity;
    public ActivityTouchListener(FinishReadingActivity activity) {
        this.activity = activity;
    }
    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // The return value is passed straight back, so the static method decides whether the event
        // is consumed.
        return FinishReadingActivity.onTouchStatic(activity, view, motionEvent);
    }
}
