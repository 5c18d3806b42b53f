/*
 * A horizontal scroll view that reports every scroll change to an optional listener. After each
 * layout pass it jumps to a preset horizontal offset.
 */
package jp.galnorex.kreader.android.epub.books;

import android.content.Context;
import android.widget.HorizontalScrollView;

public class ObservableHorizontalScrollView extends HorizontalScrollView {

    public interface OnScrollChangedListener {
        void onScrolled(ObservableHorizontalScrollView view, int x, int y, int oldx, int oldy);
    }

    private OnScrollChangedListener scrollListener;
	private int scrollXOnLayout;

    public ObservableHorizontalScrollView(Context context) {
        super(context);
    }

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Each layout, including a re-layout after a size change, moves the view back to
		// scrollXOnLayout. That value is 0 until it is set, so by default the view returns to its
		// left edge.
		scrollTo(scrollXOnLayout, 0);
	}

	@Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // No listener is held until one is set, and setting null stops the reports.
        if (scrollListener != null) {
            scrollListener.onScrolled(this, x, y, oldx, oldy);
        }
    }
 
    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.scrollListener = listener;
    }
    
    public void setScrollXonLayout(int x) {
    	scrollXOnLayout = x;
    }

}
