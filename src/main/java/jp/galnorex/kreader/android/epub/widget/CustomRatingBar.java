/*
 * Turns a tap into a whole-star rating out of five and consumes every touch event itself. Tapping
 * the value the bar held at ACTION_DOWN clears the rating to zero.
 */
package jp.galnorex.kreader.android.epub.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatRatingBar;

public class CustomRatingBar extends AppCompatRatingBar {

    int pressedProgress;

    public CustomRatingBar(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
    }

    public CustomRatingBar(Context paramContext, AttributeSet paramAttributeSet,
            int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent paramMotionEvent) {

        if (paramMotionEvent.getAction() == MotionEvent.ACTION_UP) {
            // The tap's share of the width picks the star: x 230 on a 500-wide bar gives 2.3 and a
            // rating of 3, and a negative x gives 0.
            float f1 = paramMotionEvent.getX() / getWidth();
            float f2 = 5.0F * f1;
            int newValue = (int) f2 + 1;
            if (0.0F > f2) {
                newValue = 0;
            }
            if (newValue != this.pressedProgress) {
                setRating(newValue);
            } else {
                setRating(0.0F);
            }
            setPressed(false);
        }
        if (paramMotionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            this.pressedProgress = getProgress();
            setPressed(true);
        }
        if (paramMotionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            setPressed(false);
        }
        // Asks the parent not to intercept while the finger moves, so a scrolling container leaves
        // the gesture to this bar.
        if (paramMotionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        return true;
    }

}
