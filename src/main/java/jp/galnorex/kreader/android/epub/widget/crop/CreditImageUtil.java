/*
 * Builds a credit image: a logo with a block of wrapped white-on-black text above it and another
 * below it. The constructor stores the logo, its pixel size and the two texts, turning a null text
 * into a single space. createCreditImage picks the output width and scales textSize and padding.
 * It then has wrapText break each text into lines, each drawn by renderTextLine into its own
 * bitmap, and stacks those bitmaps. Finally it stacks top text, logo and bottom text, with white
 * rules between them.
 */
package jp.galnorex.kreader.android.epub.widget.crop;

import android.content.Context;
import android.net.ParseException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.LinkedList;

public class CreditImageUtil {
    private Bitmap logo;
    private String topText;
    private String bottomText;

    /**
     * Pixel size of the logo, taken once in the constructor and used for all layout.
     */
    private float width, height;

    /**
     * Starting values only: createCreditImage adds to textSize and padding while it builds an image
     * and restores them before it returns, so each call starts from the same values.
     */
    float textSize = 10;
    float padding = 2;
    /**
     * Narrower logos are centred in an image this wide; wider logos set the width themselves.
     */
    final float maxWidth = 200f;

    public CreditImageUtil(Context context, Bitmap logo, String bottomText, String topText) {
        this.logo = logo;
        if (bottomText == null)
            bottomText = " ";
        this.bottomText = bottomText;
        if (topText == null)
            topText = " ";
        this.topText = topText;
        // The logo must be non-null, since its size is read here.
        this.width = logo.getWidth();
        this.height = logo.getHeight();
    }

    /**
     * The Paint reads textSize when it is built, so it has to be created after createCreditImage
     * has updated textSize.
     */
    private Paint createPaint() {
        try {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setTextSize(textSize);
            paint.setARGB(255, 255, 255, 255);
            return paint;
        } catch (ParseException pe) {
            return null;
        }
    }

    /**
     * Greedy wrap: the substring grows by one character per step, and once its width plus padding
     * exceeds maxWidth, the text up to the previous character is emitted as one line and the next
     * line starts there.
     */
    private Bitmap wrapText(float maxWidth, Paint paint, String text) {
        try {
            int start = 0;
            int height = 0;
            LinkedList<Bitmap> bitmaps = new LinkedList<Bitmap>();
            // split the text into lines that fit into maxWidth, one bitmap per line
            for (int i = 0, len = text.length(); i <= len; i++) {
                String substring = text.substring(start, i);
                float textWidth = paint.measureText(substring) + padding;
                if (maxWidth < textWidth) {
                    Bitmap bitmap;
                    int end = i - 1;
                    String line = text.substring(start, end);
                    bitmap = renderTextLine((int) (paint.measureText(substring) + padding * 2f),
                            paint, line);
                    bitmaps.add(bitmap);
                    height += bitmap.getHeight();
                    start = end;
                    substring = text.substring(start, i);
                }
                if (i == len) {
                    Bitmap bitmap = renderTextLine((int) (paint.measureText(substring) + padding * 2f),
                            paint, substring);
                    bitmaps.add(bitmap);
                    height += bitmap.getHeight();
                }
            }
            // Lines are stacked top-down on a black background maxWidth wide, whose height is the
            // sum of the line heights.
            Bitmap combine = Bitmap.createBitmap((int) maxWidth, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(combine);
            canvas.drawARGB(255, 0, 0, 0);
            int offset = 0;
            for (Bitmap b : bitmaps) {
                canvas.drawBitmap(b, 0, offset, null);
                offset += b.getHeight();
            }
            return combine;
        } catch (ParseException pe) {
            return null;
        }
    }


    private Bitmap renderTextLine(int width, Paint textPaint, String textLine) {
        try {
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // For example, fm.top -11, descent 3 and padding 3 give 11 + 3 + 6 = 20 pixels.
            int height = (int) (Math.abs(fm.top) + Math.abs(fm.descent) + padding * 2f);
            Bitmap bitmap = Bitmap.createBitmap(width,
                    height,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The baseline sits at padding plus ascent, so the glyph tops start just below the top
            // padding.
            canvas.drawText(textLine, padding, padding + Math.abs(fm.ascent), textPaint);
            return bitmap;
        } catch (ParseException pe) {
            return null;
        }
    }

    public Bitmap createCreditImage() {
        Bitmap topTextBitmap, bottomTextBitmap;
        float baseTextSize = textSize, basePadding = padding;
        float finalWidth = maxWidth;
        // A 150-pixel logo gives width 200, textSize 11 and padding 3; a 400-pixel logo gives d =
        // 2, textSize 12, padding 4 and width 400.
        if (width < maxWidth) {
            // enlarge the text and pad a little
            textSize += 1;
            padding += 1;
            topTextBitmap = wrapText(maxWidth, createPaint(), topText);
            bottomTextBitmap = wrapText(maxWidth, createPaint(), bottomText);
        } else {
            // for logo bigger, widen the text and credit image
            float d = width / maxWidth;
            finalWidth = width;
            textSize += d;
            padding += d;
            topTextBitmap = wrapText((int) width, createPaint(), topText);
            bottomTextBitmap = wrapText((int) width, createPaint(), bottomText);
        }
        Bitmap newCreditBitmap = Bitmap.createBitmap((int) finalWidth,
                (int) (height + topTextBitmap.getHeight() + bottomTextBitmap.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newCreditBitmap);
        canvas.drawARGB(255, 0, 0, 0);
        Paint linePaint = new Paint();
        linePaint.setColor(Color.argb(255, 255, 255, 255));
        linePaint.setStrokeWidth(1);
        canvas.drawBitmap(topTextBitmap, 0, 0, null);
        float x = 0;
        if (finalWidth - width > 0)
            x = (finalWidth - width) / 2f;
        float y = (float) topTextBitmap.getHeight();
        canvas.drawBitmap(logo, x, y, null);
        // The rule lies one pixel above the logo, on the last row of the top text.
        canvas.drawLine(0, y - 1, finalWidth, y - 1, linePaint);
        y += height;
        canvas.drawBitmap(bottomTextBitmap, 0, y, null);
        // This rule is drawn over the first row of the bottom text.
        canvas.drawLine(0, y, finalWidth, y, linePaint);
        textSize = baseTextSize;
        padding = basePadding;
        return newCreditBitmap;
    }


}
