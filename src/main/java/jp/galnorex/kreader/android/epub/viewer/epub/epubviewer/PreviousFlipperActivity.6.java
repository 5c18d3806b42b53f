package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.bookshelf.ui.BookInfoSource;

import app.sync.ReadingNotesSyncTask;

import app.books.api.ReadingRecord;
import android.graphics.Insets;
import android.os.Build;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.I_2;
import androidx.appcompat.widget.K_2;
import androidx.appcompat.widget.L_2;
import androidx.core.view.s0_2;
import androidx.core.view.y0_2;
import androidx.window.layout.c_2;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.WindowInsetsUtils;
import jp.galnorex.kreader.android.epub.support.InsetsUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.ScreenUtils;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

import util001.framework.init.AppStrings;

public class PreviousFlipperActivity extends KreaderBaseActivity implements BookInfoUpdateTask.UpdateCallback, ReadingNotesSyncTask.SyncCallbacks, View.OnTouchListener {
    public static ReadingRecord bookHelper;
    private PreviousHeaderMenu headerMenu;
    private PreviousMenu menu;
    private ViewFlipper flipper;
    private String bookId;
    private BookInfoSource book;
    private int currentPage;
    /**
     * Starts at 1, the value that the rate calculations treat as 0%.
     */
    private int currentPage3 = 1;
    private int lastPageIndex;
    private ArrayList loadedPages = new ArrayList();

    /**
     * These are static, so their values carry over between instances of this activity.
     */
    private static int amountReadPages;
    private static int flipCount;
    private static long lastFlipTime;
    private static double lastScale;
    private static Time startTime;
    static Time endTime;

    private void saveReadingNotes() {
        // readingTime
        long readingTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - lastFlipTime;
        // pageCount
        int pageCount = getPageCount();
        int endPage = this.currentPage3;

        // startingRate
        double startingRate = 1 == endPage ? 0.0d : (((double) (endPage * 100)) / ((double) pageCount));
        // readRate
        double readRate = startingRate < lastScale ? (startingRate - lastScale) + 100.0d : startingRate - lastScale;

        bookHelper.setUuid(this.bookId);
        bookHelper.setReadSeconds(readingTime);
        bookHelper.setReadRate(readRate);
        bookHelper.setStartRate(lastScale);
        bookHelper.setEndRate(startingRate);
        // startPage
        if (flipCount == 0) {
            // This writes the static field, so the substituted 1 is kept for later calls too.
            flipCount = 1;
        }
        bookHelper.setStartPage(flipCount);
        // endPage
        if (endPage == 0) {
            endPage = 1;
        }
        bookHelper.setEndPage(endPage);
        bookHelper.setAmountPage(amountReadPages);

        // Debug
        KReaderLog.info("======== readingNotes ========");
        KReaderLog.info(AppStrings.readSecondsLabel + readingTime);
        KReaderLog.info(AppStrings.pageCountLabel + pageCount);
        KReaderLog.info(AppStrings.startPageLabel + flipCount);
        KReaderLog.info(AppStrings.startRateLabel + lastScale);
        KReaderLog.info(AppStrings.endPageLabel + endPage);
        KReaderLog.info(AppStrings.endRateLabel + startingRate);
        KReaderLog.info(AppStrings.readRateLabel + readRate);
        KReaderLog.info(AppStrings.amountPageLabel + amountReadPages);
        KReaderLog.info("=============================");

        // maxRate
        double maxRate = 1 == this.currentPage ? 0.0d : (((double) (this.currentPage * 100)) / ((double) pageCount));
        bookHelper.setMaxRate(maxRate);

        // minRate
        double minRate = 0.0d;
        // Same rule as the max rate: index 1 counts as 0%, any other index as index*100/pageCount.
        if (1 != this.lastPageIndex) {
            minRate = (((double) (this.lastPageIndex * 100)) / ((double) pageCount));
        }
        bookHelper.setMinRate(minRate);

        // startTime and endTime are static and must be set before this runs, or format3339 is
        // called on null.
        bookHelper.setStartTime(startTime.format3339(false));
        bookHelper.setEndTime(endTime.format3339(false));
        bookHelper.setPages(this.loadedPages);

        // Debug
        KReaderLog.info("===== EXAMPLECO subscriptionNotes =====");
        KReaderLog.info(AppStrings.currentPageLabel + this.currentPage);
        KReaderLog.info(AppStrings.lastPageIndexLabel + this.lastPageIndex);
        KReaderLog.info(AppStrings.maxRateLabel + bookHelper.getMaxRate());
        KReaderLog.info(AppStrings.minRateLabel + bookHelper.getMinRate());
        KReaderLog.info(AppStrings.startTimeLabel + startTime.format3339(false));
        KReaderLog.info(AppStrings.endTimeLabel + endTime.format3339(false));
        KReaderLog.info(AppStrings.pagesLabel + bookHelper.getPagesText());
        KReaderLog.info("=============================");
    }

    private void applyWindowInsets(boolean withNav, boolean withMarginBottom) {
        LinearLayout llNav = (LinearLayout) findViewById(R.id.ll_nav);
        ViewGroup.MarginLayoutParams headerLp = (ViewGroup.MarginLayoutParams) this.headerMenu.getLayoutParams();
        ViewGroup.MarginLayoutParams menuLp = (ViewGroup.MarginLayoutParams) this.menu.getLayoutParams();
        ViewGroup.MarginLayoutParams navLp = (ViewGroup.MarginLayoutParams) llNav.getLayoutParams();
        // In multi-window mode every margin is reset to zero and no insets are read.
        if (isInMultiWindow()) {
            headerLp.setMargins(0, 0, 0, 0);
            menuLp.setMargins(0, 0, 0, 0);
            navLp.setMargins(0, 0, 0, 0);
            return;
        }
        WindowInsets windowInsets = WindowInsetsUtils.getWindowInsets(c_2.a(getWindowManager()));
        Insets insetsIgnoreVisibility = InsetsUtils.getInsetsIgnoringVisibility(windowInsets, s0_2.a());
        InsetsUtils.getInsetsIgnoringVisibility(windowInsets, y0_2.a());
        // Only the side margins change; the header keeps its own top and bottom margins.
        headerLp.setMargins(I_2.a(insetsIgnoreVisibility), headerLp.topMargin, K_2.a(insetsIgnoreVisibility), headerLp.bottomMargin);
        menuLp.setMargins(I_2.a(insetsIgnoreVisibility), menuLp.topMargin, K_2.a(insetsIgnoreVisibility), L_2.a(insetsIgnoreVisibility));
        // Without nav the bar sits flush at the bottom; with nav it gets the same bottom value as
        // the menu.
        if (!withNav) {
            navLp.setMargins(I_2.a(insetsIgnoreVisibility), navLp.topMargin, K_2.a(insetsIgnoreVisibility), 0);
        } else {
            navLp.setMargins(I_2.a(insetsIgnoreVisibility), navLp.topMargin, K_2.a(insetsIgnoreVisibility), L_2.a(insetsIgnoreVisibility));
        }
    }

    private void updateReadingPercent() {
        int allPageNo = this.currentPage3;
        int pageNo = getPageCount();
        if (KReaderLog.enabled) {
            KReaderLog.debug("setReadingPercent allPageNo val:" + pageNo);
        }
        // This guard keeps the division below from dividing by zero.
        if (pageNo <= 0) {
            return;
        }
        if (allPageNo == pageNo) {
            BookInfoSource book = this.book;
            book.setSample(true);
        }
        // Integer division truncates; e.g. 150 of 200 gives 75, while 3 of 400 gives 0, which is
        // raised to 1 so an opened book never reports 0%.
        int readingPercent = (allPageNo * 100) / pageNo;
        if (readingPercent == 0) {
            readingPercent = 1;
        }
        if (this.book != null) {
            this.book.setReadingProgress(readingPercent);
            if (KReaderLog.enabled) {
                KReaderLog.debug("setReadingPercent val:" + this.book.getFontSize());
            }
        }
    }

    private void applyStatusBarLayout(boolean hideMenu, boolean isIrregular) {
        int savedStatusbarHeight = AppPreferences.getStatusbarHeight(getApplicationContext());
        int statusbarHeight = DisplayCutoutHelper.getStatusBarHeight(getWindow());
        // The stored height is written only when it differs, which avoids needless preference
        // writes.
        if (savedStatusbarHeight != statusbarHeight) {
            AppPreferences.setStatusbarHeight(getApplicationContext(), statusbarHeight);
        }
        int cutoutHeight = DisplayCutoutHelper.getDisplayValue(this);
        if (DisplayCutoutHelper.NotchInfo.hasNotch && !ScreenUtils.isLandscape(getApplicationContext()) && !isInMultiWindow()) {
            this.headerMenu.setY(DisplayCutoutHelper.getDisplayValue(this));
        } else {
            View view = this.headerMenu;
            float y;
            if (hideMenu && !isInMultiWindow()) {
                y = cutoutHeight;
            } else {
                y = 0.0f;
            }
            view.setY(y);
        }
        if (!isInMultiWindow() && ((DisplayCutoutHelper.NotchInfo.hasNotch && hideMenu) || isIrregular)) {
            ViewGroup.MarginLayoutParams flParam = (ViewGroup.MarginLayoutParams) this.flipper.getLayoutParams();
            flParam.setMargins(flParam.leftMargin, cutoutHeight, flParam.rightMargin, flParam.bottomMargin);
        } else {
            ViewGroup.MarginLayoutParams flParam2 = (ViewGroup.MarginLayoutParams) this.flipper.getLayoutParams();
            // The top margin is explicitly reset to 0 so that a cutout offset from an earlier call
            // does not remain.
            flParam2.setMargins(flParam2.leftMargin, 0, flParam2.rightMargin, flParam2.bottomMargin);
        }
        // Android 10 only: move the navigation bar layout depending on the screen orientation
        if (Build.VERSION.SDK_INT == 29) {
            LinearLayout layoutNav = (LinearLayout) findViewById(R.id.ll_nav);
            FrameLayout.LayoutParams navLayoutParam = (FrameLayout.LayoutParams) layoutNav.getLayoutParams();
            ViewGroup.MarginLayoutParams navParam = (ViewGroup.MarginLayoutParams) layoutNav.getLayoutParams();
            if (DisplayCutoutHelper.isReverseLandscape(getWindow())) {
                // 48 is Gravity.TOP; in reverse landscape the bar moves to the top, and the cutout
                // offset applies only for irregular screens.
                navLayoutParam.gravity = 48;
                navParam.setMargins(0, isIrregular ? cutoutHeight : 0, 0, 0);
            } else {
                // 80 is Gravity.BOTTOM; the margins set in the reverse-landscape branch are left
                // unchanged here.
                navLayoutParam.gravity = 80;
            }
        }
    }

    // Maps a 0-100 value to a window brightness between 0.1 and 1.0
    private void setScreenBrightness(int value) {
        // For example, 0 gives 0.1, 50 gives 0.55 and 100 gives 1.0; the input is not clamped, so
        // 120 gives 1.18.
        float screenBrightness = (value * 0.01f * 0.9f) + 0.1f;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = screenBrightness;
        getWindow().setAttributes(lp);
    }
}
