package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Map;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.ScreenUtils;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import app.sync.MemoUpdateTask;
import app.sync.ReadingNotesSyncTask;

public class PageViewActivity extends KreaderBaseActivity implements BookInfoUpdateTask.UpdateCallback,
        ReadingNotesSyncTask.SyncCallbacks, MemoUpdateTask.Callback {

    private View contentView2;
    private View headerView;
    private LinearLayout footerView;
    private LinearLayout toolbarLayout;

    private float density;

    private int pendingPage;
    private int pendingWidth;
    private float verticalMarginRatio;
    boolean isReady = false;

    private LinearLayout contentLayout;
    private LinearLayout bottomLayout;

    private TextView headerLeftLabel;
    private TextView headerRightLabel;
    private TextView bottomRightLabel;
    private TextView bottomLeftLabel;

    private int pageIndex = 0;
    private boolean paused = false;
    private boolean isLoading = false;
    boolean flag = false;
    private View bottomBar;

    private Map highlightMap;
    private String bookId;

    private String bookId2;

    private boolean isVisible = true;
    int bottomMargin = 0;

    private int lastOrientation;

    int currentPage;

    /**
     * Reapplies tap area sides, navigation bar padding, margins and direction labels from the
     * viewer settings, and does nothing while the settings are null.
     */
    private void updateLayout() {
        // The application context must be an ApplicationStatus, or this cast throws
        // ClassCastException.
        ApplicationStatus applicationStatus = (ApplicationStatus) getApplicationContext();
        EpubViewerSettings mViewerSettings = applicationStatus.getViewerSettings();
        if (mViewerSettings != null) {
            // Place the tap areas according to the tap direction setting
            if (!mViewerSettings.isReverseTapRange()) {
                FrameLayout.LayoutParams ft = (FrameLayout.LayoutParams)footerView.getLayoutParams();
                ft.gravity = Gravity.START|Gravity.CENTER_VERTICAL;
                footerView.setLayoutParams(ft);

                FrameLayout.LayoutParams tl = (FrameLayout.LayoutParams)toolbarLayout.getLayoutParams();
                tl.gravity = Gravity.END|Gravity.CENTER_VERTICAL;
                toolbarLayout.setLayoutParams(tl);

                FrameLayout.LayoutParams bl = (FrameLayout.LayoutParams)bottomLayout.getLayoutParams();
                bl.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
                bottomLayout.setLayoutParams(bl);

                FrameLayout.LayoutParams cl = (FrameLayout.LayoutParams)contentLayout.getLayoutParams();
                cl.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
                contentLayout.setLayoutParams(cl);
            } else {
                FrameLayout.LayoutParams ft = (FrameLayout.LayoutParams)footerView.getLayoutParams();
                ft.gravity = Gravity.END|Gravity.CENTER_VERTICAL;
                footerView.setLayoutParams(ft);

                FrameLayout.LayoutParams tl = (FrameLayout.LayoutParams)toolbarLayout.getLayoutParams();
                tl.gravity = Gravity.START|Gravity.CENTER_VERTICAL;
                toolbarLayout.setLayoutParams(tl);

                FrameLayout.LayoutParams bl = (FrameLayout.LayoutParams)bottomLayout.getLayoutParams();
                bl.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
                bottomLayout.setLayoutParams(bl);

                FrameLayout.LayoutParams cl = (FrameLayout.LayoutParams)contentLayout.getLayoutParams();
                cl.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
                contentLayout.setLayoutParams(cl);
            }

            Display display = getWindowManager().getDefaultDisplay();
            Point displaySize = new Point(0, 0);
            Point availableSize = new Point(0, 0);
            // Width taken by the navigation bar
            int navigationBarHeight;
            display.getRealSize(displaySize);
            display.getSize(availableSize);
            // Without a notch the side bar width is the real width minus the available width.
            if (DisplayCutoutHelper.NotchInfo.hasNotch) {
                navigationBarHeight = (DisplayCutoutHelper.getNavBarHeight(getWindow()));
            } else {
                navigationBarHeight = displaySize.x - availableSize.x;
            }

            boolean reverse = DisplayCutoutHelper.isReverseLandscape(getWindow());

            // Padding on the left (reverse landscape) or on the right (otherwise)
            int navBarPadding = 0;
            // After this block at most one of navBarPadding and navigationBarHeight is nonzero.
            // With a real width of 2340 and an available width of 2214, reverse landscape gives
            // left padding 126 and height 0, and normal landscape gives height 126 on the right.
            if (DisplayCutoutHelper.NotchInfo.hasNotch) {
                // With a notch, portrait and multi-window both zero navigationBarHeight, so only
                // landscape side bars affect the padding.
                if (!isInMultiWindow() && ScreenUtils.isLandscape(getApplicationContext())) {
                    boolean isShown = getViewerSettings().isNavigationbar();
                    if (isShown && reverse) {
                        navBarPadding = navigationBarHeight;
                    }
                    isShown = getViewerSettings().isNavigationbar();
                    if (!isShown || reverse) {
                        navigationBarHeight = 0;
                    }
                } else {
                    navigationBarHeight = 0;
                }
            } else {
                if (!isInMultiWindow()) {
                    boolean isShown = getViewerSettings().isNavigationbar();
                    if (isShown && reverse) {
                        navBarPadding = navigationBarHeight;
                    }
                    isShown = getViewerSettings().isNavigationbar();
                    if (!isShown || reverse) {
                        navigationBarHeight = 0;
                    }
                } else {
                    navigationBarHeight = 0;
                }
            }

            // Keep the tap area on the navigation bar side clear of it
            if (reverse) {
                boolean isShown = mViewerSettings.isReverseTapRange();
                if (!isShown) {
                    footerView.setPadding(navBarPadding, 0, 0, 0);
                    toolbarLayout.setPadding(0, 0, 0, 0);
                } else {
                    footerView.setPadding(0, 0, 0, 0);
                    toolbarLayout.setPadding(navBarPadding, 0, 0, 0);
                }
            } else {
                boolean isShown = mViewerSettings.isReverseTapRange();
                if (!isShown) {
                    footerView.setPadding(0, 0, 0, 0);
                    toolbarLayout.setPadding(0, 0, navigationBarHeight, 0);
                } else {

                    footerView.setPadding(0, 0, navigationBarHeight, 0);
                    toolbarLayout.setPadding(0, 0, 0, 0);
                }
            }


            display.getRealSize(displaySize);
            display.getSize(availableSize);
            // In multi-window the header and content heights are left as they are, not stretched
            // to the real screen height.
            if (!isInMultiWindow()) {
                headerView.getLayoutParams().height = displaySize.y;
                contentView2.getLayoutParams().height = displaySize.y;

            }

            // firstLayout always ends up as whichever layout has TOP gravity above and
            // secondLayout as the BOTTOM one, so the top margin and the bottom margin below always
            // go to the right views, whatever the tap setting.
            LinearLayout firstLayout = contentLayout;
            LinearLayout secondLayout = bottomLayout;
            if (mViewerSettings.isReverseTapRange()) {
                firstLayout = bottomLayout;
                secondLayout = contentLayout;
            }

            int defMarginTop = DisplayCutoutHelper.getDisplayValue(this);

            FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams)firstLayout.getLayoutParams();
            FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams)secondLayout.getLayoutParams();
            // Margins depend on lastOrientation. Portrait uses the notch height on top and
            // bottomMargin, plus the bottom notch height, at the bottom; landscape uses
            // defMarginTop on top and no bottom margin.
            if (DisplayCutoutHelper.NotchInfo.hasNotch) {
                params1.setMargins(0, (lastOrientation == Configuration.ORIENTATION_PORTRAIT) ?
                        DisplayCutoutHelper.NotchInfo.topNotchHeight : defMarginTop, 0, 0);
                firstLayout.setLayoutParams(params1);

                params2.setMargins(0, 0, 0,
                        (lastOrientation == Configuration.ORIENTATION_PORTRAIT) ?
                                bottomMargin + DisplayCutoutHelper.NotchInfo.bottomNotchHeight : 0);
                secondLayout.setLayoutParams(params2);
            } else {
                params1.setMargins(0, defMarginTop, 0, 0);
                firstLayout.setLayoutParams(params1);
                params2.setMargins(0, 0, 0,
                        (lastOrientation == Configuration.ORIENTATION_PORTRAIT) ? bottomMargin : 0);
                secondLayout.setLayoutParams(params2);
            }

            // Only the header labels swap for right-to-left. The bottom labels keep one order in
            // both directions, and neither is changed when neither direction applies.
            if (isLeftToRight()) {
                if (KReaderLog.enabled) KReaderLog.debug("taptap rev toleft");
                headerLeftLabel.setText(getString(R.string.toleft_label));
                headerRightLabel.setText(getString(R.string.toright_label));
                bottomLeftLabel.setText(getString(R.string.toleft_label));
                bottomRightLabel.setText(getString(R.string.toright_label));
            } else if (isRightToLeft()) {
                if (KReaderLog.enabled) KReaderLog.debug("taptap rev toright");
                headerLeftLabel.setText(getString(R.string.toright_label));
                headerRightLabel.setText(getString(R.string.toleft_label));
                bottomLeftLabel.setText(getString(R.string.toleft_label));
                bottomRightLabel.setText(getString(R.string.toright_label));
            }


            // The two layouts always get opposite flags.
            rebuildLayout(contentLayout, mViewerSettings.isReverseTapRange());
            rebuildLayout(bottomLayout, !mViewerSettings.isReverseTapRange());

        }
    }

    private void positionBottomBar() {
        // Moves the bottom bar above the navigation bar once it has been laid out
        bottomBar.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                Display defaulDisplay = getWindowManager().getDefaultDisplay();
                                Point displaySize = new Point(0, 0);
                                Point availableSize = new Point(0, 0);
                                defaulDisplay.getRealSize(displaySize);
                                defaulDisplay.getSize(availableSize);
                                // Height of the navigation bar
                                final int navHigh = displaySize.y - availableSize.y;
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {

                                        // A multi-window window does not span the screen, so the
                                        // bar is aligned to the available height, not the real
                                        // one.
                                        if (isInMultiWindow()) {
                                            bottomBar.setY(availableSize.y - bottomBar.getHeight());


                                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                            // With gesture navigation the bar sits flush with the
                                            // screen bottom, with no space kept for navigation
                                            // buttons.
                                            if (DisplayCutoutHelper.isGestureNavBar()) {
                                                bottomBar.setY(displaySize.y - bottomBar.getHeight());
                                            } else {
                                                bottomBar.setY(displaySize.y - navHigh - bottomBar.getHeight());
                                            }
                                        } else {
                                            boolean isShown = getViewerSettings().isNavigationbar();

                                            if (isShown) {
                                                bottomBar.setY(displaySize.y - navHigh - bottomBar.getHeight());
                                            } else {
                                                bottomBar.setY(displaySize.y - bottomBar.getHeight());
                                            }
                                        }
                                    }
                                });
                            }
                        });
                        // This runs before either posted Runnable, so the listener fires once per
                        // positionBottomBar call, and the nested posts run after the current
                        // layout pass when getHeight() is set.
                        bottomBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
        );
    }

    // Stores the screen size and 0.4% of each side of it
    private void computeScreenSize() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point displaySize = new Point(0, 0);

        // In multi-window only the app's own area is used; otherwise the full real size is used,
        // system bars included.
        if (isInMultiWindow()) {
            display.getSize(displaySize);
        } else {
            display.getRealSize(displaySize);
        }

        // pendingPage takes the width and pendingWidth the height. For 1080x2340, density becomes
        // 4.32 and verticalMarginRatio 9.36.
        pendingPage = displaySize.x;
        pendingWidth = displaySize.y;
        density = (displaySize.x * 0.4f / 100.0f);
        verticalMarginRatio = (displaySize.y * 0.4f / 100.0f);
    }

    /**
     * Calls refreshLayout on every global layout pass for as long as it stays registered.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            refreshLayout();
        }

    };
}
