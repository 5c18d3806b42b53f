package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.sync.MemoUpdateTask;
import app.sync.ReadingNotesSyncTask;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

public class PageViewActivity extends KreaderBaseActivity implements BookInfoUpdateTask.UpdateCallback, ReadingNotesSyncTask.SyncCallbacks, MemoUpdateTask.Callback {
    private View bottomBar;
    private View headerView;
    private View contentView;
    private View contentView2;
    private View bottomBar2;
    private View anchorView;
    private int pendingPage;
    private int pendingWidth;
    private float density;
    private float verticalMarginRatio;
    private boolean isVisible = true;

    /** Keeps the anchor view clear of the system navigation bar. */
    private void updateAnchorMargins() {
        boolean isToolbarShown = isToolbarShown();
        // When the toolbar is hidden the margins keep their previous values.
        if (!isToolbarShown) {
            return;
        }
        Display display = getWindowManager().getDefaultDisplay();

        Point size = new Point(0, 0);
        Point realSize = new Point(0, 0);
        // Here size receives the full physical display and realSize the usable app area, so each
        // difference below is the space the system bars take.
        display.getRealSize(size);
        display.getSize(realSize);

        int vSpaceForBottomBar = size.y - realSize.y;
        // The top notch height is removed so only the bottom bar remains, e.g. 2400 - 2232 = 168,
        // minus an 80 px notch gives 88.
        vSpaceForBottomBar -= DisplayCutoutHelper.NotchInfo.topNotchHeight;
        int hSpaceForBottomBar = size.x - realSize.x;

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) anchorView.getLayoutParams();

        boolean isReversedLandscape = DisplayCutoutHelper.isReverseLandscape(getWindow());
        if (isInMultiWindow()) {
            // In multi-window mode the anchor gets no margins at all.
            layoutParams.setMargins(0, 0, 0, 0);
        } else {
            // In reverse landscape the navigation bar sits on the left side
            if (isReversedLandscape) {
                layoutParams.setMargins(hSpaceForBottomBar, 0, 0, vSpaceForBottomBar);
            } else {
                layoutParams.setMargins(0, 0, hSpaceForBottomBar, vSpaceForBottomBar);
            }
        }
    }

    /** Resizes the four edge views by the given factor, then refreshes the layout. */
    private void resizeEdgeViews(int size) {
        // Nothing is resized until the views are bound.
        if (headerView == null) {return;}

        float scale = size;
        // The int cast truncates, e.g. density 2.75 × size 40 = 110 px.
        int headerViewW = (int)(density * scale);

        headerView.setLayoutParams(new LinearLayout.LayoutParams(headerViewW, pendingWidth));
        contentView2.setLayoutParams(new LinearLayout.LayoutParams(headerViewW, pendingWidth));

        contentView.setLayoutParams(new LinearLayout.LayoutParams(pendingPage, (int)(verticalMarginRatio * scale)));
        bottomBar2.setLayoutParams(new LinearLayout.LayoutParams(pendingPage, (int)(verticalMarginRatio * scale)));

        updateLayoutMargins();
        updateLayout();
    }

    private void bindBottomBar() {
        bottomBar = findViewById(R.id.bottom_bar);
    }
}
