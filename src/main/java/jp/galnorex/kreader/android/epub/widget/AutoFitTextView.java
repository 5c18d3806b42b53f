/*
 * Fits a text view's font size to the area inside its compound paddings. resizeText does nothing
 * until onSizeChanged sets needsResize; after that it runs on size, text, line-limit and text-size
 * changes. It fills targetBounds and asks findCachedSize, which looks the size up by text length
 * and otherwise binary-searches in findBestSize. Each probe goes through the anonymous SizeTester,
 * which lays the text out with a scratch paint and the tracked line spacing. The winner is applied
 * in pixels through super.setTextSize, bypassing the overrides below, which treat textSize as the
 * search ceiling.
 */
package jp.galnorex.kreader.android.epub.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class AutoFitTextView extends AppCompatTextView {

    /**
     * Scratch rectangle overwritten on every checkFit call.
     */
    private RectF textBounds = new RectF();
    private RectF targetBounds;
    private SparseIntArray sizeCache;
    private boolean needsResize;
    /**
     * textSize is the upper end of the search; the spacing values mirror setLineSpacing because
     * StaticLayout needs them explicitly.
     */
    private float textSize, lineSpacingExtra = 0.0f;
    /**
     * Set by resizeText and used by checkFit as the wrap width.
     */
    private int availableWidth;
    /**
     * -1 stands for no line limit; kept locally because getMaxLines is overridden to return it.
     */
    private int maxLines;
    private TextPaint textPaint;
    private float lineSpacingMultiplier = 1.0f;
    /**
     * checkFit returns -1 when the laid-out text lies within targetBounds and 1 otherwise; it
     * never returns 0, so findBestSize runs until its limits cross.
     */
    private final SizeTester sizeTester = new SizeTester() {
        @SuppressWarnings("deprecation")
        @Override
        public int checkFit(final int suggestedSize, final RectF targetBounds) {

            // Update the text paint object
            textPaint.setTextSize(suggestedSize);

            final String text = AutoFitTextView.this.getText().toString();

            StaticLayout layout;
            // A single line is measured without wrapping: height is the font spacing and width is
            // the advance of the whole string.
            if (getMaxLines() == 1) {

                textBounds.bottom = textPaint.getFontSpacing();
                textBounds.right = textPaint.measureText(text);

            } else {

                // Lines wrap at availableWidth, so the checks that can fail are the height and the
                // line count.
                layout = new StaticLayout(text, textPaint, availableWidth,
                        Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier,
                        lineSpacingExtra, true);

                // Return early if we have more lines
                if (getMaxLines() != -1 && layout.getLineCount() > getMaxLines()) {
                    // Too many lines is treated like too large, steering the search to smaller
                    // sizes.
                    return 1;
                }
                textBounds.bottom = layout.getHeight();

                // Find widest line
                int maxWidth = -1;
                for (int l = 0; l < layout.getLineCount(); l++) {
                    if (maxWidth < layout.getLineWidth(l)) {
                        maxWidth = (int) layout.getLineWidth(l);
                    }
                }
                textBounds.right = maxWidth;
            }

            // targetBounds keeps left and top at 0, so after this shift contains() only compares
            // right and bottom.
            textBounds.offsetTo(0, 0);

            if (targetBounds.contains(textBounds)) {
                // Fits, look upwards
                return -1;
            } else {
                // Doesn't fit, look downwards
                return 1;
            }
        }
    };

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {

        // A separate paint lets checkFit change sizes without touching the view's own paint.
        textPaint = new TextPaint(getPaint());

        // Text size:
        textSize = getTextSize();

        // Bounds:
        targetBounds = new RectF();

        sizeCache = new SparseIntArray();

        // No line limit unless one was set while inflating
        if (maxLines == 0) {
            maxLines = -1;
        }
    }

    /** Fits the text size to the area inside the compound paddings. */
    private void resizeText() {
        if (!needsResize) {
            return;
        }

        // Lower end of the search range, in pixels.
        int startSize = 20;

        int textHeight = (getMeasuredHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop());
        int textWidth = availableWidth = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();

        targetBounds.right = textWidth;
        targetBounds.bottom = textHeight;

        // The current textSize serves as the upper end of the search.
        int bestSize = findCachedSize(startSize, (int) textSize, sizeTester,
                targetBounds);

        // Set the proper text size
        super.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, bestSize);
    }

    /**
     * Example with minSize 20, maxSize 30 and sizes up to 25 fitting: probes 24 (fits), 27 (too
     * big), 25 (fits), 26 (too big), then the limits cross and 25 is returned.
     */
    private static int findBestSize(final int minSize, final int maxSize,
            final SizeTester sizeTester, final RectF targetBounds) {

        int lowerLimit = minSize;
        int upperLimit = maxSize - 1;

        int suggestedSize = minSize;
        int mSuggestedSize = minSize;

        while (lowerLimit <= upperLimit) {

            // The unsigned shift halves the sum without yielding a negative midpoint if the sum
            // overflows.
            suggestedSize = (lowerLimit + upperLimit) >>> 1;
            final int smallerDiff = sizeTester.checkFit(suggestedSize, targetBounds);

            if (smallerDiff < 0) { // Proposed size is too small
                mSuggestedSize = lowerLimit;
                lowerLimit = suggestedSize + 1;
            } else if (smallerDiff > 0) { // Proposed size is too big
                upperLimit = suggestedSize - 1;
                mSuggestedSize = upperLimit;
            } else {
                // Equals the required size
                return suggestedSize;
            }
        }

        return mSuggestedSize;
    }

    private int findCachedSize(int minSize, int maxSize, SizeTester sizeTester, RectF bound) {

        final String text = AutoFitTextView.this.getText().toString();
        // Keyed only by length, so texts of equal length share a size until the cache is cleared.
        int key = text.length();

        int size = sizeCache.get(key);

        // SparseIntArray.get returns 0 for a missing key, so 0 marks a size not yet computed.
        if (size == 0) {
            size = findBestSize(minSize, maxSize, sizeTester, bound);
            sizeCache.put(key, size);
        }

        return size;
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        needsResize = true;

        // Cached sizes depend on the bounds, so a new view size discards them all.
        sizeCache.clear();

        super.onSizeChanged(w, h, oldw, oldh);

        if (w != oldw) {
            resizeText();
        } else if (h != oldh) {
            resizeText();
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before,
            final int after) {
        super.onTextChanged(text, start, before, after);

        // The cache is not cleared here, so a new text of a length already seen reuses its stored
        // size.
        resizeText();

    }

    /** Size tester used to check whether the suggested text size is too large or too small to
     * fit size. */
    private interface SizeTester {
        /***
         * Tests if the suggested size fits the target size.
         *
         * @param suggestedSize the suggested size for the font
         * @param availableSpace the available space
         * @return -1 if the text fits, 1 if it is too large
         */
        public int checkFit(final int suggestedSize, final RectF availableSpace);
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        // Only stored for later layouts; no resize is triggered.
        lineSpacingMultiplier = mult;
        lineSpacingExtra = add;
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        maxLines = lines;
        resizeText();
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
        resizeText();
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        maxLines = 1;
        resizeText();
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        if (singleLine) {
            maxLines = 1;
        } else {
            maxLines = -1;
        }
        resizeText();
    }

    @Override
    public void setTextSize(float size) {
        // The value is stored without unit conversion and used directly as the pixel ceiling.
        textSize = size;
        sizeCache.clear();
        resizeText();
    }

    @Override
    public void setTextSize(int unit, float size) {
        Context mContext = getContext();
        Resources r;
        if (mContext == null) {
            r = Resources.getSystem();
        } else {
            r = mContext.getResources();
        }
        // Converts to pixels; for example, 16 sp at a scaled density of 2 becomes 32 px.
        textSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
        sizeCache.clear();
        resizeText();
    }
}
