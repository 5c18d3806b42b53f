/*
 * A radio button whose drawing is offset only while a left compound drawable is set; without one
 * it draws exactly as the superclass does.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class CenteredDrawableTextView extends androidx.appcompat.widget.AppCompatRadioButton {
    public CenteredDrawableTextView(Context context) {
        super(context);
    }

    // Shifts the content so that the left drawable and the text are centred together
    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getCompoundDrawables()[0];
        if (drawable == null) {
            super.onDraw(canvas);
            return;
        }
        int drawablePadding = getCompoundDrawablePadding();
        int drawableWidth = drawable.getIntrinsicWidth();
        float bodyTextWidth = getPaint().measureText(getText().toString());
        // Example: width 300, text 100, drawable 40 and padding 10 leave 150 spare, so the canvas
        // moves 75 right; negative spare is clamped to zero, never shifting content left.
        float remainingSpace = getWidth() - bodyTextWidth - drawableWidth - drawablePadding;
        if (remainingSpace < 0){
            remainingSpace = 0;
        }
        canvas.translate(remainingSpace / 2, 0);
        super.onDraw(canvas);
    }
}
