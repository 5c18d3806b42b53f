/*
 * Draws a book title in bold sans-serif, cutting out the middle of titles too wide for the line
 * count set at inflation. onDraw measures the text with a private TextPaint whose size and color
 * are copied once in init. It builds either the full title or a head, ellipsis and tail, and draws
 * that through a StaticLayout inside the padding instead of calling super.onDraw.
 */
package jp.galnorex.kreader.android.epub.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import util001.framework.init.AppStrings;

public class CustomBookTitleTextView extends AppCompatTextView {
    private TextPaint paint;
    private int originalMaxLines;

    public CustomBookTitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Captured once, so later setMaxLines calls don't change which branch onDraw takes; only 1
        // and 2 draw any text.
        originalMaxLines = getMaxLines();
        setEllipsize(TextUtils.TruncateAt.MIDDLE);
        paint = new TextPaint();
        paint.setTextSize(getTextSize());
        paint.setColor(getCurrentTextColor());
        Typeface typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        paint.setTypeface(typeface);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        String text = this.getText().toString();
        float width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        float maxWidth = width * 2;
        float titleWidth = paint.measureText(text);
        switch (originalMaxLines) {
            case 1:
                if(titleWidth > width) {
                    // breakText from the front, then from the back, counts the characters fitting
                    // one line, and half of each becomes head and tail. Example: if 20 fit both
                    // ways, the head keeps 8 characters plus the ellipsis and the tail the last
                    // 10.
                    int count = paint.breakText(text, 0, text.length(), true, width, null);
                    String head = text.substring(0, Math.max(0, count/2-2)) + "…";
                    count = paint.breakText(text, 0, text.length(), false, width, null);
                    text = head + text.substring(text.length()-count/2);
                }
                break;
            case 2:
                // Cuts only when wider than two lines: one line of head minus two characters, the
                // ellipsis, the separator, then one line of tail.
                if(titleWidth > maxWidth) {
                    int count = paint.breakText(text, 0, text.length(), true, width, null);
                    String head = text.substring(0, Math.max(0, count-2)) + "…";
                    count = paint.breakText(text, 0, text.length(), false, width, null);
                    text = head + AppStrings.TITLE_PART_SEPARATOR + text.substring(text.length()-count);
                }
                break;
            default:
                // Any other max-lines value draws an empty title.
                text = "";
                break;
        }
        paint.setAntiAlias(true);
        Layout staticLayout = StaticLayout.Builder.obtain(
                text, 0, text.length(), paint, (int)width).build();
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        staticLayout.draw(canvas);
        canvas.restore();
    }
}
