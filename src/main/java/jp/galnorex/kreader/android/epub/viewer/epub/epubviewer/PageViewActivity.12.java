package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.core.view.s0_2;
import com.talbeza.bookreader.BookPageView;
import java.util.HashMap;
import java.util.Map;
import jp.galnorex.kreader.android.epub.support.InsetsUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.WindowInsetsUtils;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import app.sync.MemoUpdateTask;
import app.sync.ReadingNotesSyncTask;

/**
 * Reader screen that lays out its page view, header and menu around system bars and display
 * cutouts, and receives book info, reading notes sync and memo update callbacks.
 */
public class PageViewActivity extends KreaderBaseActivity implements BookInfoUpdateTask.UpdateCallback, ReadingNotesSyncTask.SyncCallbacks, MemoUpdateTask.Callback {

    BookPageView pageView;

    int currentPage;

    private LinearLayout toolbarLayout;
    private LinearLayout footerView;

    private boolean analysisFinished = false;
    private boolean isCopyAllowed = false;

    boolean isReady = false;

    private String bookId;

    private boolean pendingReload;

    private boolean paused = false;
    private boolean isLoading = false;
    private String bookTitle;

    private Map highlightMap;
    private HashMap styleRules;

    private EpubViewerHeaderMenu headerMenu;
    private EpubViewerMenu menu;

    private boolean firstRun = true;
    private boolean isVisible = true;
    boolean flag = false;
    int bottomMargin = 0;

    private String bookId2;

    /**
     * 終了時ダイアログ
     */
    public static class ExitConfirmDialog extends androidx.fragment.app.DialogFragment {

        /**
         * Static, so onCreateDialog always uses the activity from the latest newInstance call, and
         * newInstance must run before the dialog is created.
         */
        static PageViewActivity activity;

        // Factory
        public static ExitConfirmDialog newInstance(PageViewActivity pageViewActivity) {
            ExitConfirmDialog dialog = new ExitConfirmDialog();
            activity = pageViewActivity;
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(activity, R.style.AlertDialogStyle));
            builder.setMessage(R.string.QAH21_12);
            DialogInterface.OnClickListener dialogPositive = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.finish();
                }
            };
            builder.setPositiveButton(R.string.QAE11_1, dialogPositive);
            // Back and outside touches cannot dismiss the dialog, so the positive button, which
            // finishes the activity, is the only way to close it.
            builder.setCancelable(false);
            return builder.create();
        }
    }

    /**
     * Sets the side and bottom margins of the header, menu, page view and page parent layout for
     * the current bars and cutout, then positions the menu after layout. Top margins are kept
     * except in some landscape branches.
     */
    private void applyLayoutMargins(final boolean showTopInset, final boolean showBottomInset) {
        // Newer versions are laid out from the window insets
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Only API levels up to UPSIDE_DOWN_CAKE run the size-based layout below.
            applyInsetMargins(showTopInset, showBottomInset);
            return;
        }

        Display disp = getWindowManager().getDefaultDisplay();
        final Point outP = new Point(0, 0);
        final Point inP = new Point(0, 0);
        // The real size includes the system bars and getSize leaves them out, so the difference is
        // the bar size. For example, a real height of 2400 and a usable height of 2274 give a bar
        // height of 126.
        disp.getRealSize(outP);
        disp.getSize(inP);

        final int leftWidth;
        final int rightWidth;

        ViewGroup.MarginLayoutParams headerParams;
        ViewGroup.MarginLayoutParams menuParams;

        int barHeight;

        //ナビゲーションバーの高さ
        if (outP.y - inP.y <= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On R and later the bar can overlap the content, leaving no size difference, so its
            // height is read from the window insets instead.
            barHeight = androidx.appcompat.widget.L_2.a(InsetsUtils.getInsets(
                    WindowInsetsUtils.getWindowInsets(androidx.window.layout.c_2.a(getWindowManager())), s0_2.a()));
        } else {
            barHeight = outP.y - inP.y;
        }

        // Decides which side gets the horizontal margin in landscape.
        boolean toggle = DisplayCutoutHelper.isNavigationBarOnLeft(getWindow());

        int topsize = DisplayCutoutHelper.getTopHeight(this);

        //ヘッダー等の幅調整
        if (showTopInset && !isInMultiWindow() && jp.galnorex.kreader.android.epub.support.ScreenUtils.isLandscape(getApplicationContext())) {
            headerParams = (ViewGroup.MarginLayoutParams) headerMenu.getLayoutParams();
            menuParams = (ViewGroup.MarginLayoutParams) menu.getLayoutParams();
            if (toggle) {
                // The side margin is the horizontal bar size less the notch height. For example,
                // 2400 real against 2274 usable with a notch of 80 leaves 46.
                headerParams.setMargins((outP.x - inP.x) - DisplayCutoutHelper.NotchInfo.notchHeight, headerParams.topMargin, 0, barHeight);
                menuParams.setMargins((outP.x - inP.x) - DisplayCutoutHelper.NotchInfo.notchHeight, menuParams.topMargin, 0, barHeight);
            } else {
                headerParams.setMargins(0, headerParams.topMargin, (outP.x - inP.x) - DisplayCutoutHelper.NotchInfo.notchHeight, barHeight);
                menuParams.setMargins(0, menuParams.topMargin, (outP.x - inP.x) - DisplayCutoutHelper.NotchInfo.notchHeight, barHeight);
            }

            // Edge-to-edge drops the side margins but keeps barHeight at the bottom.
            if (DisplayCutoutHelper.isEdgeToEdge()) {
                if (toggle) {
                    headerParams.setMargins(0, headerParams.topMargin, 0, barHeight);
                    menuParams.setMargins(0, menuParams.topMargin, 0, barHeight);
                } else {
                    headerParams.setMargins(0, headerParams.topMargin, 0, barHeight);
                    menuParams.setMargins(0, menuParams.topMargin, 0, barHeight);
                }
            }
        } else {
            // Portrait, multi-window or a hidden top inset clears the side and bottom margins and
            // keeps the top.
            headerParams = (ViewGroup.MarginLayoutParams) headerMenu.getLayoutParams();
            menuParams = (ViewGroup.MarginLayoutParams) menu.getLayoutParams();
            headerParams.setMargins(0, headerParams.topMargin, 0, 0);
            menuParams.setMargins(0, menuParams.topMargin, 0, 0);
        }

        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) pageView.getLayoutParams();
        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.page_parent_layout);
        final ViewGroup.MarginLayoutParams linearLayoutParams = (ViewGroup.MarginLayoutParams) linearLayout.getLayoutParams();

        if (showBottomInset && !isInMultiWindow() && !DisplayCutoutHelper.NotchInfo.hasNotch) {
            if (toggle) {
                params.setMargins(outP.x - inP.x, params.topMargin, 0, barHeight);
                // On Android 10 only the page view gets the side margin
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.Q) {
                    linearLayoutParams.setMargins(outP.x - inP.x, linearLayoutParams.topMargin, 0, barHeight);
                }
            } else {
                params.setMargins(0, params.topMargin, outP.x - inP.x, barHeight);
                linearLayoutParams.setMargins(0, linearLayoutParams.topMargin, outP.x - inP.x, barHeight);
            }
        } else if (isInMultiWindow() && !jp.galnorex.kreader.android.epub.support.ScreenUtils.isLandscape(getApplicationContext())) {
            // Stays 0, clearing the bottom margin, unless an Android 10 window's visible top
            // matches the expected value below.
            int test = 0;
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                KReaderLog.warn("getWindowVisibleRectTop : " + DisplayCutoutHelper.getWindowVisibleRect(getWindow(), isInMultiWindow()).top);
                if (!DisplayCutoutHelper.NotchInfo.hasNotch) {
                    KReaderLog.warn("topHeight : " + topsize);
                    if (DisplayCutoutHelper.getWindowVisibleRect(getWindow(), isInMultiWindow()).top == 0
                            || DisplayCutoutHelper.getWindowVisibleRect(getWindow(), isInMultiWindow()).top == topsize) {
                        // Uses the current laid-out height, which is 0 before the first layout.
                        test = linearLayout.getHeight();
                    }
                } else {
                    KReaderLog.warn("topHeight : " + DisplayCutoutHelper.NotchInfo.notchHeight);
                    if (DisplayCutoutHelper.getWindowVisibleRect(getWindow(), isInMultiWindow()).top == DisplayCutoutHelper.NotchInfo.notchHeight) {
                        test = linearLayout.getHeight();
                    }
                }
            }
            params.setMargins(0, params.topMargin, 0, test);
            linearLayoutParams.setMargins(0, linearLayoutParams.topMargin, 0, test);
        } else if (Build.VERSION.SDK_INT != Build.VERSION_CODES.Q && !DisplayCutoutHelper.NotchInfo.hasNotch) {
            params.setMargins(0, params.topMargin, 0, 0);
            linearLayoutParams.setMargins(0, linearLayoutParams.topMargin, 0, 0);
        } else {
            int sideWidth;
            // Default before the landscape rules below replace it.
            if (showBottomInset) {
                sideWidth = DisplayCutoutHelper.NotchInfo.notchHeight;
            } else {
                sideWidth = linearLayout.getHeight();
            }
            if (jp.galnorex.kreader.android.epub.support.ScreenUtils.isLandscape(getApplicationContext()) && !DisplayCutoutHelper.isEdgeToEdge()) {
                if (showTopInset) {
                    if (showBottomInset) {
                        sideWidth = DisplayCutoutHelper.getNavigationBarHeight(getWindow());
                    } else {
                        // With the bottom inset hidden the live bar height is not used, so the
                        // saved height keeps the side margin steady.
                        sideWidth = DisplayCutoutHelper.NotchInfo.savedNavigationBarHeight;
                    }
                } else {
                    sideWidth = 0;
                }
            }

            if (jp.galnorex.kreader.android.epub.support.ScreenUtils.isLandscape(getApplicationContext()) && DisplayCutoutHelper.isEdgeToEdge()) {
                int headerheight;
                // The existing top margin is kept only while the status bar is shown.
                if (getViewerSettings().isStatusBarShown()) {
                    headerheight = params.topMargin;
                } else {
                    headerheight = 0;
                }
                int navHeight;
                if (showTopInset && !isInMultiWindow() && showBottomInset) {
                    navHeight = DisplayCutoutHelper.getNavigationBarHeight(getWindow());
                } else {
                    navHeight = 0;
                }
                params.setMargins(0, headerheight, 0, navHeight);
                linearLayoutParams.setMargins(0, headerheight, 0, navHeight);
            } else if (jp.galnorex.kreader.android.epub.support.ScreenUtils.isLandscape(getApplicationContext())) {
                int topInset = DisplayCutoutHelper.getTopHeight(this);
                if (toggle) {
                    if (isInMultiWindow()) {
                        leftWidth = 0;
                    } else {
                        leftWidth = sideWidth;
                    }
                    if (isInMultiWindow() || !getViewerSettings().isStatusBarShown()) {
                        topInset = 0;
                    }
                    params.setMargins(leftWidth, topInset, 0, 0);
                    linearLayoutParams.setMargins(leftWidth, topInset, 0, 0);
                } else {
                    if (isInMultiWindow()) {
                        rightWidth = 0;
                    } else {
                        rightWidth = sideWidth;
                    }
                    if (isInMultiWindow() || !getViewerSettings().isStatusBarShown()) {
                        topInset = 0;
                    }
                    params.setMargins(0, topInset, rightWidth, 0);
                    linearLayoutParams.setMargins(0, 0, rightWidth, 0);
                }
            } else {
                int navMarginTop;
                //ナビゲーションバーは表示する場合
                if (showBottomInset) {
                    navMarginTop = DisplayCutoutHelper.getNavigationBarHeight(getWindow());
                } else {
                    navMarginTop = 0;
                }
                int navigationMode = DisplayCutoutHelper.getNavigationMode(getApplicationContext());
                // In portrait on UPSIDE_DOWN_CAKE with a notch, the notch height is added to the
                // bottom margin when it is below the bar height, or below twice the bar height in
                // gesture navigation. With a bar of 48 and a notch of 80, gesture mode gives 128
                // and other modes give 48.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.UPSIDE_DOWN_CAKE && DisplayCutoutHelper.NotchInfo.hasNotch) {
                    int notchMargin = 0;
                    if (!jp.galnorex.kreader.android.epub.support.ScreenUtils.isLandscape(getApplicationContext())) {
                        notchMargin = DisplayCutoutHelper.NotchInfo.notchHeight;
                    }

                    if (notchMargin < navMarginTop) {
                        params.setMargins(0, params.topMargin, 0, navMarginTop + notchMargin);
                        linearLayoutParams.setMargins(0, linearLayoutParams.topMargin, 0, navMarginTop + notchMargin);
                    } else if (notchMargin < (navMarginTop * 2) && navigationMode == 2) {
                        // 2: gesture navigation
                        params.setMargins(0, params.topMargin, 0, navMarginTop + notchMargin);
                        linearLayoutParams.setMargins(0, linearLayoutParams.topMargin, 0, navMarginTop + notchMargin);
                    } else {
                        params.setMargins(0, params.topMargin, 0, navMarginTop);
                        linearLayoutParams.setMargins(0, linearLayoutParams.topMargin, 0, navMarginTop);
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    int bottomMarginNw;
                    if (showTopInset) {
                        if (showBottomInset) {
                            bottomMarginNw = DisplayCutoutHelper.getNavigationBarHeight(getWindow());
                        } else {
                            // The saved height is used while the bar is hidden.
                            bottomMarginNw = DisplayCutoutHelper.NotchInfo.savedNavigationBarHeight;
                        }
                    } else {
                        bottomMarginNw = 0;
                    }
                    // 高さだけセットする
                    params.setMargins(0, params.topMargin, 0, bottomMarginNw);
                    linearLayoutParams.setMargins(0, linearLayoutParams.topMargin, 0, bottomMarginNw);
                } else {
                    params.setMargins(0, params.topMargin, 0, navMarginTop);
                    linearLayoutParams.setMargins(0, linearLayoutParams.topMargin, 0, navMarginTop);
                }
            }
        }

        // Position the menu once the new margins have been laid out
        Handler hn = new Handler();
        // The posted task runs after the current message, so the heights it reads reflect the
        // margins set above.
        hn.post(new Runnable() {
            @Override
            public void run() {
                if (!isInMultiWindow()) {
                    if (!showTopInset) {
                        // Without the top inset, the menu sits against the bottom of the real
                        // screen.
                        PageViewActivity.this.menu.setY(outP.y - menu.getHeight());
                        return;
                    }
                    int notchOffset;
                    if (jp.galnorex.kreader.android.epub.support.ScreenUtils.isLandscape(getApplicationContext())) {
                        notchOffset = 0;
                    } else {
                        notchOffset = DisplayCutoutHelper.NotchInfo.notchHeight;
                    }
                    if (jp.galnorex.kreader.android.epub.support.ScreenUtils.isLandscape(getApplicationContext())) {
                        findViewById(R.id.page_footerparent_layout).getHeight();
                        getViewerSettings().isStatusBarShown();
                    }
                    // For example, a real height of 2400, barHeight 126, menu height 200 and notch
                    // 80 in portrait put the menu at 2154.
                    PageViewActivity.this.menu.setY(outP.y - barHeight - menu.getHeight() + notchOffset);
                    return;
                }

                // Multi-window starts from the usable height and adjusts for the visible window
                // rect.
                int test = inP.y - menu.getHeight();
                Rect rect = DisplayCutoutHelper.getWindowVisibleRect(getWindow(), isInMultiWindow());
                int visibleHeight = rect.bottom - rect.top;
                // On Android 9 the visible rect height replaces the usable height when the two
                // differ, in landscape or when the window starts at the top.
                if (inP.y != visibleHeight && Build.VERSION.SDK_INT == Build.VERSION_CODES.P
                        && (jp.galnorex.kreader.android.epub.support.ScreenUtils.isLandscape(getApplicationContext()) || rect.top == 0)) {
                    test = visibleHeight - menu.getHeight();
                }
                int statusBarHeight = DisplayCutoutHelper.getStatusBarHeight(getWindow());
                if (rect.top == 0) {
                    test = test - statusBarHeight;
                    if (jp.galnorex.kreader.android.epub.support.ScreenUtils.isLandscape(getApplicationContext())) {
                        int footerHeight = findViewById(R.id.page_footerparent_layout).getHeight();
                        test = test + statusBarHeight - inP.y + footerHeight;
                    } else if (DisplayCutoutHelper.NotchInfo.hasNotch) {
                        test = inP.y - menu.getHeight();
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // On R and later the earlier value is replaced, and the menu is placed from
                    // the footer height, the page layout height and its bottom margin.
                    test = findViewById(R.id.page_footerparent_layout).getHeight() - menu.getHeight();
                    PageViewActivity.this.menu.setY(test + linearLayout.getHeight() + linearLayoutParams.bottomMargin);
                    return;
                } else {
                    PageViewActivity.this.menu.setY(test + linearLayout.getHeight() + linearLayoutParams.bottomMargin);
                }
            }
        });
    }
}
