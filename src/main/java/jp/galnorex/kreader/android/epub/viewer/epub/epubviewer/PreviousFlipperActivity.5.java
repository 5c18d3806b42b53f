package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.books.api.ReadingRecord;
import app.sync.ReadingNotesSyncTask;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;
import androidx.appcompat.widget.L_2;
import androidx.core.view.s0_2;
import jp.galnorex.kreader.android.epub.support.WindowInsetsUtils;
import jp.galnorex.kreader.android.epub.support.InsetsUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.ScreenUtils;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

@SuppressWarnings("deprecation")
public class PreviousFlipperActivity extends KreaderBaseActivity
        implements BookInfoUpdateTask.UpdateCallback, ReadingNotesSyncTask.SyncCallbacks, View.OnTouchListener {
    public static final String PASSPHRASE_KEY;
    public static final String ACTION_NOTICE;
    private static long lastFlipTime;
    private static int flipCount;
    private static double lastScale;

    public static ReadingRecord bookHelper;

    private PreviousHeaderMenu headerMenu;
    private PreviousMenu menu;

    private ViewFlipper flipper;

    private boolean debugMode = false;

    /**
     * Recomputes the margins of the header menu, the bottom menu, the flipper and its container,
     * then positions the bottom menu in a posted task. Above API 34 it defers entirely to
     * applyWindowInsets and changes nothing here.
     */
    private void updateMenuLayout(boolean finalFullscreen, boolean coreStopped) {
        final boolean fullscreen = finalFullscreen;
        // Newer releases lay the menus out from the window insets instead.
        if (Build.VERSION.SDK_INT > 34) {
            applyWindowInsets(finalFullscreen, coreStopped);
            return;
        }
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        final Point realSize = new Point(0, 0);
        final Point size = new Point(0, 0);
        defaultDisplay.getRealSize(realSize);
        defaultDisplay.getSize(size);

        // This is the width taken outside the usable area, e.g. a real width of 2400 and a usable
        // width of 2280 leaves 120 px.
        int widthDiff = realSize.x - size.x;
        int heightDelta = realSize.y - size.y;
        // A positive height difference is used as it stands. Only when it is zero or negative does
        // API 30+ take the gap from InsetsUtils.ignoringVisibility on the current window metrics.
        // Below API 30 the raw difference is kept even then.
        int menuPopupBottomGapVal = heightDelta > 0 ? realSize.y - size.y : Build.VERSION.SDK_INT >= 30 ? L_2.a(InsetsUtils.ignoringVisibility(WindowInsetsUtils.fromMetrics(androidx.window.layout.c_2.a(getWindowManager())), s0_2.a())) : realSize.y - size.y;
        boolean isReverseLandscape = DisplayCutoutHelper.isReverseLandscape(getWindow());
        int midValue = DisplayCutoutHelper.getDisplayValue(this);
        // Only in full-screen single-window landscape do the menus get side and bottom margins.
        // Reverse landscape puts the side margin on the left, normal landscape on the right.
        if (fullscreen && !isInMultiWindow() && ScreenUtils.isLandscape(getApplicationContext())) {
            ViewGroup.MarginLayoutParams headerMenuLayoutParams = (ViewGroup.MarginLayoutParams) this.headerMenu.getLayoutParams();
            ViewGroup.MarginLayoutParams menuLayoutParams = (ViewGroup.MarginLayoutParams) this.menu.getLayoutParams();
            if (isReverseLandscape) {
                headerMenuLayoutParams.setMargins(widthDiff - DisplayCutoutHelper.NotchInfo.topNotchHeight, headerMenuLayoutParams.topMargin, 0, menuPopupBottomGapVal);
                menuLayoutParams.setMargins(widthDiff - DisplayCutoutHelper.NotchInfo.topNotchHeight, menuLayoutParams.topMargin, 0, menuPopupBottomGapVal);
            } else {
                headerMenuLayoutParams.setMargins(0, headerMenuLayoutParams.topMargin, widthDiff - DisplayCutoutHelper.NotchInfo.topNotchHeight, menuPopupBottomGapVal);
                menuLayoutParams.setMargins(0, menuLayoutParams.topMargin, widthDiff - DisplayCutoutHelper.NotchInfo.topNotchHeight, menuPopupBottomGapVal);
            }
            // With a gesture bar this replaces the side margins just set, so only the bottom gap
            // remains.
            if (DisplayCutoutHelper.isGestureNavBar()) {
                headerMenuLayoutParams.setMargins(0, headerMenuLayoutParams.topMargin, 0, menuPopupBottomGapVal);
                menuLayoutParams.setMargins(0, menuLayoutParams.topMargin, 0, menuPopupBottomGapVal);
            }
        } else {
            // setMargins replaces all four values, so the top margin is read back to keep it. The
            // other three are cleared so margins from an earlier call do not linger.
            ViewGroup.MarginLayoutParams headerMenuLayoutParams2 = (ViewGroup.MarginLayoutParams) this.headerMenu.getLayoutParams();
            ViewGroup.MarginLayoutParams menuLayoutParams2 = (ViewGroup.MarginLayoutParams) this.menu.getLayoutParams();
            headerMenuLayoutParams2.setMargins(0, headerMenuLayoutParams2.topMargin, 0, 0);
            menuLayoutParams2.setMargins(0, menuLayoutParams2.topMargin, 0, 0);
        }
        ViewGroup.MarginLayoutParams flipperLayoutParams = (ViewGroup.MarginLayoutParams) this.flipper.getLayoutParams();
        final LinearLayout linFlip = findViewById(R.id.linear_viewpager);
        final ViewGroup.MarginLayoutParams viewflipperLayoutParams = (ViewGroup.MarginLayoutParams) linFlip.getLayoutParams();
        if (coreStopped && !isInMultiWindow() && !DisplayCutoutHelper.NotchInfo.hasNotch) {
            if (isReverseLandscape) {
                flipperLayoutParams.setMargins(widthDiff, flipperLayoutParams.topMargin, 0, menuPopupBottomGapVal);
                // On API 29 the container keeps whatever margins it already had in reverse
                // landscape. Only the flipper moves.
                if (Build.VERSION.SDK_INT != 29) {
                    viewflipperLayoutParams.setMargins(widthDiff, viewflipperLayoutParams.topMargin, 0, menuPopupBottomGapVal);
                }
            } else {
                flipperLayoutParams.setMargins(0, flipperLayoutParams.topMargin, widthDiff, menuPopupBottomGapVal);
                viewflipperLayoutParams.setMargins(0, viewflipperLayoutParams.topMargin, widthDiff, menuPopupBottomGapVal);
            }
        } else if (isInMultiWindow() && !ScreenUtils.isLandscape(getApplicationContext())) {
            // Outside API 29, portrait multi-window always gets a zero bottom margin.
            int flipperBottomMargin = 0;
            if (Build.VERSION.SDK_INT == 29) {
                KReaderLog.warn("getWindowVisibleRectTop : " + DisplayCutoutHelper.getVisibleRect(getWindow(), isInMultiWindow()).top);
                if (!DisplayCutoutHelper.NotchInfo.hasNotch) {
                    KReaderLog.warn("topHeight : " + midValue);
                    int visibleTop = DisplayCutoutHelper.getVisibleRect(getWindow(), isInMultiWindow()).top;
                    // On API 29 without a notch, the flipper is lifted by the container's height
                    // only when the visible area starts at 0 or at midValue.
                    if (visibleTop == 0 || DisplayCutoutHelper.getVisibleRect(getWindow(), isInMultiWindow()).top == midValue) {
                        flipperBottomMargin = linFlip.getHeight();
                    }
                } else {
                    KReaderLog.warn("topHeight : " + DisplayCutoutHelper.NotchInfo.topNotchHeight);
                    if (DisplayCutoutHelper.getVisibleRect(getWindow(), isInMultiWindow()).top == DisplayCutoutHelper.NotchInfo.topNotchHeight) {
                        flipperBottomMargin = linFlip.getHeight();
                    }
                }
            }
            flipperLayoutParams.setMargins(0, flipperLayoutParams.topMargin, 0, flipperBottomMargin);
            viewflipperLayoutParams.setMargins(0, viewflipperLayoutParams.topMargin, 0, flipperBottomMargin);
        } else if (Build.VERSION.SDK_INT != 29 && !DisplayCutoutHelper.NotchInfo.hasNotch) {
            flipperLayoutParams.setMargins(0, flipperLayoutParams.topMargin, 0, 0);
            viewflipperLayoutParams.setMargins(0, viewflipperLayoutParams.topMargin, 0, 0);
        } else {
            // This branch is reached only on API 29 or on notched devices. The gap defaults to the
            // top notch height when the core is stopped, or to the container height otherwise.
            // Landscape cases below overwrite it.
            int menuPopupMiddleGapVal;
            if (coreStopped) {
                menuPopupMiddleGapVal = DisplayCutoutHelper.NotchInfo.topNotchHeight;
            } else {
                menuPopupMiddleGapVal = linFlip.getHeight();
            }
            if (ScreenUtils.isLandscape(getApplicationContext()) && !DisplayCutoutHelper.isGestureNavBar()) {
                if (fullscreen) {
                    if (coreStopped) {
                        menuPopupMiddleGapVal = DisplayCutoutHelper.getNavBarHeight(getWindow());
                    } else {
                        menuPopupMiddleGapVal = DisplayCutoutHelper.NotchInfo.bottomNotchHeight;
                    }
                } else {
                    menuPopupMiddleGapVal = 0;
                }
            }
            if (ScreenUtils.isLandscape(getApplicationContext()) && DisplayCutoutHelper.isGestureNavBar()) {
                // The top margin is kept only while the status bar is shown. The bottom margin is
                // the nav bar height only when full screen, single window and core stopped.
                int topValue = 0;
                if (getViewerSettings().isStatusBarShown()) {
                    topValue = flipperLayoutParams.topMargin;
                }
                int bottomValue;
                if (fullscreen && !isInMultiWindow() && coreStopped) {
                    bottomValue = DisplayCutoutHelper.getNavBarHeight(getWindow());
                } else {
                    bottomValue = 0;
                }
                flipperLayoutParams.setMargins(0, topValue, 0, bottomValue);
                viewflipperLayoutParams.setMargins(0, topValue, 0, bottomValue);
            } else if (ScreenUtils.isLandscape(getApplicationContext())) {
                int percentHeight = DisplayCutoutHelper.getDisplayValue(this);
                if (isReverseLandscape) {
                    if (isInMultiWindow()) {
                        menuPopupMiddleGapVal = 0;
                    }
                    if (isInMultiWindow() || !getViewerSettings().isStatusBarShown()) {
                        percentHeight = 0;
                    }
                    // In reverse landscape the gap goes on the left edge. Multi-window or a hidden
                    // status bar also drops the top margin.
                    flipperLayoutParams.setMargins(menuPopupMiddleGapVal, percentHeight, 0, 0);
                    viewflipperLayoutParams.setMargins(menuPopupMiddleGapVal, percentHeight, 0, 0);
                } else {
                    if (isInMultiWindow()) {
                        menuPopupMiddleGapVal = 0;
                    }
                    flipperLayoutParams.setMargins(0, isInMultiWindow() || !getViewerSettings().isStatusBarShown() ? 0 : percentHeight, menuPopupMiddleGapVal, 0);
                    // Unlike the flipper, the container gets no top margin here.
                    viewflipperLayoutParams.setMargins(0, 0, menuPopupMiddleGapVal, 0);
                }
            } else {
                int navBarHeight = 0;
                if (coreStopped) {
                    navBarHeight = DisplayCutoutHelper.getNavBarHeight(getWindow());
                }
                boolean notchView = DisplayCutoutHelper.getNavBarInteractionMode(getApplicationContext()) == 2;
                if (Build.VERSION.SDK_INT == 34 && DisplayCutoutHelper.NotchInfo.hasNotch) {
                    int notchHeight;
                    if (!ScreenUtils.isLandscape(getApplicationContext())) {
                        notchHeight = DisplayCutoutHelper.NotchInfo.topNotchHeight;
                    } else {
                        notchHeight = 0;
                    }
                    // For example, a top notch of 80 and a nav bar of 126 give a bottom margin of
                    // 206. A notch of 150 gives 276 only in interaction mode 2, since 150 < 252. A
                    // notch of 300 leaves just 126.
                    if (notchHeight < navBarHeight) {
                        flipperLayoutParams.setMargins(0, flipperLayoutParams.topMargin, 0, navBarHeight + notchHeight);
                        viewflipperLayoutParams.setMargins(0, viewflipperLayoutParams.topMargin, 0, navBarHeight + notchHeight);
                    } else if (notchHeight < navBarHeight * 2 && notchView) {
                        flipperLayoutParams.setMargins(0, flipperLayoutParams.topMargin, 0, navBarHeight + notchHeight);
                        viewflipperLayoutParams.setMargins(0, viewflipperLayoutParams.topMargin, 0, navBarHeight + notchHeight);
                    } else {
                        flipperLayoutParams.setMargins(0, flipperLayoutParams.topMargin, 0, navBarHeight);
                        viewflipperLayoutParams.setMargins(0, viewflipperLayoutParams.topMargin, 0, navBarHeight);
                    }
                } else if (Build.VERSION.SDK_INT >= 30) {
                    int bottomGap = 0;
                    if (fullscreen) {
                        if (coreStopped) {
                            bottomGap = DisplayCutoutHelper.getNavBarHeight(getWindow());
                        } else {
                            bottomGap = DisplayCutoutHelper.NotchInfo.bottomNotchHeight;
                        }
                    }
                    flipperLayoutParams.setMargins(0, flipperLayoutParams.topMargin, 0, bottomGap);
                    viewflipperLayoutParams.setMargins(0, viewflipperLayoutParams.topMargin, 0, bottomGap);
                } else {
                    flipperLayoutParams.setMargins(0, flipperLayoutParams.topMargin, 0, navBarHeight);
                    viewflipperLayoutParams.setMargins(0, viewflipperLayoutParams.topMargin, 0, navBarHeight);
                }
            }
        }
        final int menuPopupBottomGap = menuPopupBottomGapVal;
        // Heights of the menu, toolbar and container are read when this posted task runs, not
        // while the margins above are being set.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                int toolbarMarginHeight = 0;

                if (!PreviousFlipperActivity.this.isInMultiWindow()) {
                    if (!fullscreen) {
                        // Outside full screen the menu's bottom edge sits on the real screen
                        // bottom, e.g. 2400 - 200 = 2200.
                        PreviousFlipperActivity.this.menu.setY(realSize.y - PreviousFlipperActivity.this.menu.getHeight());
                        return;
                    }
                    if (!ScreenUtils.isLandscape(PreviousFlipperActivity.this.getApplicationContext())) {
                        toolbarMarginHeight = DisplayCutoutHelper.NotchInfo.topNotchHeight;
                    }
                    if (ScreenUtils.isLandscape(PreviousFlipperActivity.this.getApplicationContext())) {
                        int headerMenuHeight = PreviousFlipperActivity.this.findViewById(R.id.toolbar).getHeight();
                        if (PreviousFlipperActivity.this.getViewerSettings().isStatusBarShown()) {
                            int headerMenuMarginTop = size.y;
                            // For example, real height 1080, bottom gap 126, menu 180 and no notch
                            // offset give y = 774. The status bar setting does not change the
                            // result.
                            PreviousFlipperActivity.this.menu.setY((realSize.y - menuPopupBottomGap) - PreviousFlipperActivity.this.menu.getHeight() + toolbarMarginHeight);
                            return;
                        }
                        PreviousFlipperActivity.this.menu.setY((realSize.y - menuPopupBottomGap) - PreviousFlipperActivity.this.menu.getHeight() + toolbarMarginHeight);
                        return;
                    }
                    PreviousFlipperActivity.this.menu.setY((realSize.y - menuPopupBottomGap) - PreviousFlipperActivity.this.menu.getHeight() + toolbarMarginHeight);
                    return;
                }
                // In multi-window the starting value is the usable height minus the menu height.
                int popupViewPortInitHeight = size.y - PreviousFlipperActivity.this.menu.getHeight();
                int viewertestTop = Build.VERSION.SDK_INT;
                Rect rectView = DisplayCutoutHelper.getVisibleRect(PreviousFlipperActivity.this.getWindow(), PreviousFlipperActivity.this.isInMultiWindow());
                int visibleScreenHeight = rectView.bottom - rectView.top;
                // Only on API 28, when the usable height differs from the visible rect, and only
                // in landscape or with the window at the top, is the visible height used instead.
                if (size.y != visibleScreenHeight && viewertestTop == 28
                        && (ScreenUtils.isLandscape(PreviousFlipperActivity.this.getApplicationContext()) || rectView.top == 0)) {
                    popupViewPortInitHeight = visibleScreenHeight - PreviousFlipperActivity.this.menu.getHeight();
                }
                int statusBarHeight = DisplayCutoutHelper.getStatusBarHeight(PreviousFlipperActivity.this.getWindow());
                if (rectView.top == 0) {
                    popupViewPortInitHeight -= statusBarHeight;
                    if (!DisplayCutoutHelper.NotchInfo.hasNotch) {
                        if (ScreenUtils.isLandscape(PreviousFlipperActivity.this.getApplicationContext())) {
                            // If the starting value was kept, this reduces to toolbar height minus
                            // menu height. For example, (900 + 60 - 1080) + 150 = 30 with a
                            // toolbar of 150 and a menu of 180. That gives the same value as the
                            // API 30+ rule below.
                            popupViewPortInitHeight = ((popupViewPortInitHeight + statusBarHeight) - size.y) + PreviousFlipperActivity.this.findViewById(R.id.toolbar).getHeight();
                        }
                    } else if (!ScreenUtils.isLandscape(PreviousFlipperActivity.this.getApplicationContext())) {
                        popupViewPortInitHeight = size.y - PreviousFlipperActivity.this.menu.getHeight();
                    } else {
                        popupViewPortInitHeight = ((popupViewPortInitHeight + statusBarHeight) - size.y) + PreviousFlipperActivity.this.findViewById(R.id.toolbar).getHeight();
                    }
                }
                // On API 30+ this replaces every adjustment above.
                if (viewertestTop >= 30) {
                    popupViewPortInitHeight = PreviousFlipperActivity.this.findViewById(R.id.toolbar).getHeight() - PreviousFlipperActivity.this.menu.getHeight();
                }
                // The final position is offset by the container height plus its bottom margin. For
                // example, 30 + 1800 + 0 = 1830.
                PreviousFlipperActivity.this.menu.setY(popupViewPortInitHeight + linFlip.getHeight() + viewflipperLayoutParams.bottomMargin);
            }
        });
    }
}
