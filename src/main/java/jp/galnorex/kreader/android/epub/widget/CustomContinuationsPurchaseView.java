/*
 * Inflates one of two layouts into this row, picked by whether the hosting context is a
 * BookDetailViewActivity. For the other layout it also sets the button text and puts a
 * density-scaled icon at the left of that text.
 */
package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.galnorex.kreader.android.epub.books.BookDetailViewActivity;

public class CustomContinuationsPurchaseView extends LinearLayout {

    /**
     * Set by the constructor before setupLayout reads it, and cleared again once the detail layout
     * has been inflated.
     */
    private boolean detailMode = false;
    private Context context;

    private final int spacingLeft = 15;
    private final int spacingTop = 15;
    private final int spacingRight = 15;
    final private int textResId = R.string.btn_continuations_purchase;
    final private int iconResId = R.drawable.icn_senneneshinagara;
    final private int iconWidth = 20;
    final private int iconHeight = 20;

    public CustomContinuationsPurchaseView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        // The check is on the constructor's context itself, so only a view created directly with
        // that activity as its context gets the detail layout.
        if (context instanceof BookDetailViewActivity) {
            this.detailMode = true;
            setupLayout();
            return;
        }

        setupLayout();
    }

    private void setupLayout() {
        if (this.detailMode) {
            View.inflate(getContext(), R.layout.widget_continuations_purchase_view_detail, this);
            detailMode = false;
        } else {
            View.inflate(getContext(), R.layout.widget_continuations_purchase_view, this);
            TextView btnNextmonth = (TextView) findViewById(R.id.text_btn_nextmonth);
            btnNextmonth.setText(textResId);
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            float density = metrics.density;
            Drawable image = getResources().getDrawable(iconResId);
            // Icon size is converted from density-independent units to pixels and truncated, so
            // density 1.5 gives 30 by 30 pixels. setCompoundDrawables draws with the bounds
            // already set on the drawable, so this call must come first.
            image.setBounds(0, 0, ((int) (density * iconWidth)), ((int) (density * iconHeight)));
            btnNextmonth.setCompoundDrawables (image, null, null, null);
        }
    }
}
