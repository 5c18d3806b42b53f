/*
 * Splits touches on a TextView between its right-hand compound drawable and the rest of the view.
 * The constructor captures that drawable once. onTouch checks each ACTION_DOWN point against a
 * band around it and hands the event to one of two abstract handlers that subclasses supply.
 */
package app.book.storage;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public abstract class DrawableTouchListener implements View.OnTouchListener {
    /**
     * Pixels added to each edge of the hit band, so touches just outside the drawable still count
     * as drawable touches.
     */
    private final int touchSlop = 20;
    Drawable drawable;

    /**
     * If the view reports no drawables, or not four of them, the field stays null and onTouch
     * returns false for every event.
     */
    public DrawableTouchListener(TextView view) {
        Drawable[] compoundDrawables = view.getCompoundDrawables();
        if (compoundDrawables == null) {
            return;
        }
        if (compoundDrawables.length != 4) {
            return;
        }
        // right-hand compound drawable
        this.drawable = compoundDrawables[2];
    }

    public abstract boolean handleTextTouch(View view, MotionEvent motionEvent);

    public abstract boolean handleRightDrawableTouch(MotionEvent motionEvent);

    @Override // android.view.View.OnTouchListener
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN is handled. Returning false lets the view handle other events itself.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        Drawable drawable = this.drawable;
        if (drawable == null) {
            return false;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        Rect bounds = drawable.getBounds();
        // handleRightDrawableTouch is reached only when the point lies inside the right-hand band
        // around the drawable, widened by the slop.
        if (x < (v.getWidth() - bounds.width()) - this.touchSlop) {
            // For example, with a view 300 wide and a drawable 40 wide, any x below 240 - 20 = 220
            // goes to the text handler.
            return handleTextTouch(v, event);
        }
        if (x > (v.getWidth() - v.getPaddingRight()) + this.touchSlop) {
            return handleTextTouch(v, event);
        }
        if (y < v.getPaddingTop() - this.touchSlop) {
            return handleTextTouch(v, event);
        }
        if (y > (v.getHeight() - v.getPaddingBottom()) + this.touchSlop) {
            return handleTextTouch(v, event);
        }
        return handleRightDrawableTouch(event);
    }
}
