/*
 * Draws an author list itself instead of letting TextView draw it, deciding on each draw how many
 * names to show, whether to add a trailing label, and at what text size. onDraw splits the current
 * text into names and measures them with a private TextPaint against the padded width and a
 * two-line width. It then builds the string, records the line count it chose, and renders the
 * result through a StaticLayout. getLineCount returns that recorded count, so it follows the last
 * onDraw rather than TextView's own layout. The display-size preference, read once at
 * construction, decides whether oversized text is scaled to fit or simply halved.
 */
package jp.galnorex.kreader.android.epub.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import jp.galnorex.kreader.android.epub.books.mybook.BaseBookView;
import jp.galnorex.kreader.android.epub.support.AppPreferences;

import util001.framework.init.AppStrings;

public class CustomAuthorTextView extends AppCompatTextView {
    private TextPaint paint;
    /**
     * Set to 1 or 2 by the onDraw branches; it starts at 0, and getLineCount reports it.
     */
    private int lineCount;
    private final Context context;
    private boolean isLargeFont;

    public CustomAuthorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private String[] getAuthors() {
        String text = this.getText().toString();
        // String.split treats AUTHOR_SEPARATOR as a regular expression; empty text yields a single
        // empty name, which measures 0 and lands in the one-line branch.
        return text.split(AppStrings.AUTHOR_SEPARATOR);
    }

    private void init() {
        // Max lines and end ellipsis only affect TextView's own measuring, because onDraw builds
        // and draws its own layout and never calls super.onDraw.
        this.setMaxLines(2);
        this.setEllipsize(TextUtils.TruncateAt.END);
        paint = new TextPaint();
        paint.setTextSize(getTextSize());
        paint.setColor(getCurrentTextColor());
        lineCount = 0;
        // Only the LAGER and SMALL values set isLargeFont; any other value leaves the field at its
        // default false, so the text is handled as small.
        String size = AppPreferences.getMyBookDisplaySize(this.context);
        if(size.equals(BaseBookView.ViewSize.LAGER.toString())) {
            isLargeFont = true;
        } else if(size.equals(BaseBookView.ViewSize.SMALL.toString())) {
            isLargeFont = false;
        }
    }

    private boolean exceeds(float nameWidth, float maxWidth) {
        if(nameWidth > maxWidth)
            return true;
        return false;
    }

    @Override
    public int getLineCount() {
        return lineCount;
    }



    @Override
    protected void onDraw(Canvas canvas) {

        // Reset on every draw because the branches below change the paint size; without this a
        // reduced size would carry into the next draw.
        paint.setTextSize(getTextSize());
        StringBuilder textBuilder = new StringBuilder();
        // Label added after the shown names when some are left out, read from a string resource by
        // its numeric id.
        String moreAuthorsLabel = this.context.getResources().getString(2131756083);
        float width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        // Width of two full lines: with 300 px of content width, names up to 600 px can wrap into
        // two lines.
        float authorMaxWidth = width * 2;

        String[] authorNameList = getAuthors();
        // The first name needs more than one line but fits in two, so only that name is shown,
        // plus the label when there are more authors.
        if(paint.measureText(authorNameList[0]) >= width && paint.measureText(authorNameList[0]) < authorMaxWidth) {
            //判定1 最初の1人目がwidthより大きい
            if(authorNameList.length > 1) {
                //2人以上の著者がいる場合
                textBuilder.append(authorNameList[0]);
                textBuilder.append(AppStrings.SUFFIX_SEPARATOR);
                textBuilder.append(moreAuthorsLabel);
            } else if(authorNameList.length == 1) {
                //1人だけの場合
                textBuilder.append(authorNameList[0]);
            }
            float authorNameWidth = paint.measureText(textBuilder.toString());
            boolean authorNameExceeds = exceeds(authorNameWidth, authorMaxWidth);
            //判定2 textBuilderの幅はauthorMaxWidth（2行）におさまるか
            if(authorNameExceeds) {//おさまらない
                // The scale brings the text down to exactly two lines; a 750 px string against 600
                // px gives 0.8. Small-font mode ignores the scale and halves the size instead.
                float scale = authorMaxWidth / authorNameWidth;
                paint.setTextSize(getTextSize() * scale);
                if (isLargeFont) {
                    paint.setTextSize(getTextSize() * scale);
                } else {
                    paint.setTextSize(getTextSize() * 0.5f);
                }
            } else {//おさまる
                paint.setTextSize(getTextSize());
                if (!isLargeFont) {
                    paint.setTextSize(getTextSize() * 0.5f);
                }
            }
            lineCount = 2;
        } else if(paint.measureText(authorNameList[0]) >= authorMaxWidth) {
            //判定0
            paint.setTextSize(getTextSize() * 0.5f);
            // Halving the size halves the measured width, so this tests whether the first name
            // fits two lines at 50%; if it does not, nothing is drawn.
            boolean authorExceeds = exceeds(paint.measureText(authorNameList[0]), authorMaxWidth);
            if (authorExceeds) {
                //半分のサイズでも2行におさまらない場合は空にする
                textBuilder.append("");
                lineCount = 1;
            } else {
                // Full size is restored so the scale below comes from the unscaled width of name
                // plus label.
                paint.setTextSize(getTextSize());
                if (authorNameList.length > 1) {
                    //2人以上の著者がいる場合
                    textBuilder.append(authorNameList[0]);
                    textBuilder.append(AppStrings.SUFFIX_SEPARATOR);
                    textBuilder.append(moreAuthorsLabel);
                } else if (authorNameList.length == 1) {
                    //1人だけの場合
                    textBuilder.append(authorNameList[0]);
                }
                float authorNameWidth2 = paint.measureText(textBuilder.toString());
                float scale2 = authorMaxWidth / authorNameWidth2;
                paint.setTextSize(getTextSize() * scale2);
                if (isLargeFont) {
                    paint.setTextSize(getTextSize() * scale2);
                } else {
                    paint.setTextSize(getTextSize() * 0.5f);
                }
                lineCount = 2;
            }
        } else {
            //1行で表現
            //判定1 最初の1人目がwidthより小さいか
            textBuilder.append(authorNameList[0]);
            if (authorNameList.length > 1) {
                //2人以上の著者がいる場合
                int index, i;
                i = 1;

                // Names are added greedily while the joined string still fits one line; index
                // stops at the first name that does not fit, and i counts the names shown.
                for(index = 1; index < authorNameList.length; index++) {

                    String addString = String.valueOf(textBuilder) + AppStrings.AUTHOR_SEPARATOR + authorNameList[index];
                    float setString = paint.measureText(addString);
                    boolean tooWide = exceeds(setString, width);
                    if (!tooWide) {
                        //判定2
                        //textBuilderの幅はwidthにおさまる
                        textBuilder.append(AppStrings.AUTHOR_SEPARATOR);
                        textBuilder.append(authorNameList[index]);
                        i++;
                    } else {
                        //断念
                        break;
                    }

                }
                //全員おさまった場合は末尾の表記を付けない
                if (index < authorNameList.length) {
                    //判定3
                    //textBuilderの幅はwidthにおさまるか
                    String newAuthor = textBuilder + AppStrings.SUFFIX_SEPARATOR + moreAuthorsLabel;
                    boolean tooWide = exceeds(paint.measureText(newAuthor), width);
                    // If adding the label overflows, a lone name shrinks the text by 1 sp, while
                    // several names drop the last one added. Example: with A, B, C where C didn't
                    // fit and "A,B" plus the label is too wide, the result is "A" plus the label.
                    if (tooWide) {
                        //判定4
                        if (i == 1) {
                            //1人だけ
                            float setSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,1f, getContext().getResources().getDisplayMetrics());
                            paint.setTextSize(getTextSize() - setSize);
                        } else {
                            //2人以上
                            textBuilder.delete(textBuilder.lastIndexOf(AppStrings.AUTHOR_SEPARATOR), textBuilder.length());
                        }
                    }
                    textBuilder.append(AppStrings.SUFFIX_SEPARATOR);
                    textBuilder.append(moreAuthorsLabel);
                    lineCount = 1;
                }
            } else {
                //1人だけの場合
                lineCount = 1;
            }
        }
        paint.setAntiAlias(true);
        // Wraps the chosen text at the content width and draws it with the adjusted paint at the
        // canvas origin.
        @SuppressLint("DrawAllocation") StaticLayout staticLayout = new StaticLayout(
                textBuilder.toString(), paint, (int)width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
        canvas.save();
        canvas.translate(0, 0);
        staticLayout.draw(canvas);
        canvas.restore();
    }
}
