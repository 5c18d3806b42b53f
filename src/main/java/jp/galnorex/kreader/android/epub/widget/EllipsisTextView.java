/*
 * A TextView that rebuilds its own text after each layout once the line count reaches the line
 * limit. It copies the laid-out lines before the last allowed one, then shortens the remaining
 * text one character at a time until it fits the view width together with an ellipsis and a tail
 * of the original text. The ellipsis and the tail length come from styled attributes, defaulting
 * to "..." and 10. A suppressLayout flag marks text the view sets itself, so that setText skips
 * the extra requestLayout it issues for outside text. Break strategy is always forced to 0.
 */
package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;


// TextViewの行数制限、超えたら省略できるようにする
public class EllipsisTextView extends AppCompatTextView {
    private String ellipsis;
    private int suffixCount;
    private boolean suppressLayout = false;

    public EllipsisTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public EllipsisTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EllipsisTextView, defStyle, 0);

        // Styleable index 0 is read as the ellipsis and index 1 as the suffix length; both
        // branches fall back to 10 for the length.
        String ellipsisAttr = a.getString(0);
        if (ellipsisAttr != null) {
            setEllipsis(ellipsisAttr);
            setSuffixCount(a.getInt(1, 10));
        } else {
            setEllipsis("...");
            setSuffixCount(a.getInt(1, 10));  // attrs から取得
        }

        a.recycle();
        applyBreakStrategy();
    }

    private void truncateToLines() {
        int lineCount = getLineCount();
        int maxLines = getMaxLines();
        if (lineCount >= maxLines) {
            String ellipsis = this.ellipsis;
            int suffixCount = this.suffixCount;
            if (ellipsis != null) {
                if (suffixCount >= 0) {
                    int lastLine = this.getMaxLines() - 1;

                    String fullText = this.getText().toString();
                    StringBuilder builder = new StringBuilder();
                    int i = 0;
                    if (0 <= lastLine) {
                        while (true) {
                            String segment;
                            if (i == lastLine) {
                                // 最終行：ellipsis + suffix 追加
                                String suffixText = ellipsis + fullText.substring(Math.max(0, fullText.length() - suffixCount));
                                // The last line starts where the copied lines end, so
                                // builder.length() is the offset, and it takes all the remaining
                                // text, not just one layout line.
                                String lineText = fullText.substring(builder.length());
                                float pw = this.getPaint().measureText(lineText);
                                boolean widthExceeded = false;  // フラグで幅オーバー追跡

                                // The first measurement covers the line alone, and later ones
                                // include the suffix. If the remaining text already fits,
                                // widthExceeded stays false and the line is kept without any
                                // suffix.
                                while (pw >= (float) this.getWidth() && !lineText.isEmpty()) {
                                    // 少しずつ短くするループ
                                    lineText = lineText.substring(0, lineText.length() - 1);
                                    pw = this.getPaint().measureText(lineText + suffixText);
                                    widthExceeded = true;
                                }
                                if (widthExceeded) {
                                    lineText += suffixText;
                                }
                                segment = lineText;
                            } else {
                                segment = fullText.substring(this.getLayout().getLineStart(i), this.getLayout().getLineEnd(i));
                            }

                            builder.append(segment);
                            if (i == lastLine) {
                                break;
                            }
                            ++i;
                        }
                    }
                    // 自分で設定したテキストでは再レイアウトしない
                    this.suppressLayout = true;
                    this.setText(builder);
                }
            }
        }
    }

    private void applyBreakStrategy() {
        // Any value passed here is replaced by 0 in the override below.
        this.setBreakStrategy(0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after each layout so the line count and line bounds match the current width.
        truncateToLines();
    }

    // 指定値に関わらず常にシンプルな改行方式を使う
    @Override
    public void setBreakStrategy(int strategy) {
        super.setBreakStrategy(0);
    }

    public void setEllipsis(String ellipsis) {
        this.ellipsis = ellipsis;
    }

    public void setSuffixCount(int suffixCount) {
        this.suffixCount = suffixCount;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Text set from outside requests a layout so onLayout truncates it again; the flag is
        // cleared on both paths.
        super.setText(text, type);
        if (suppressLayout) {
            suppressLayout = false;
        } else {
            requestLayout();
            suppressLayout = false;
        }
    }
}
