package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.bookshelf.ui.BookInfoSource;
import app.db.BookshelfStore2;
import app.books.api.EpubInfo;
import app.books.api.ReadingRecord;
import app.sync.ReadingNotesSyncTask;
import app.sync.ReadTimeSettingUpdateTask;

import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.ScreenUtils;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

public class PreviousFlipperActivity extends KreaderBaseActivity implements BookInfoUpdateTask.UpdateCallback, ReadingNotesSyncTask.SyncCallbacks, View.OnTouchListener {

    public static ReadingRecord bookHelper;

    private ViewFlipper flipper;

    private int currentPage3 = 1;// 現在のページ

    private boolean active = true;                            // 現在のViewerのActive状態
    private boolean autoFlip = false;                        // 自動読書モード
    private boolean loaded = false;

    private ArrayList loadedPages = new ArrayList<>();
    private boolean debugMode = false;

    private int pendingPage;
    private int lastPageIndex;
    private int currentPage;

    // view ids of the pages held by the flipper
    private int firstPage;
    private int currentPage2;
    private int nextPage;

    private PreviousHeaderMenu headerMenu;
    private View headerView, bottomPanel;
    private BookInfoSource book;

    private BookshelfStore2 bookRepository;
    private EpubInfo bookInfo;
    private String bookId;

    private static long lastFlipTime;
    private static double lastScale;
    private static int sCounter;
    private static int amountReadPages;

    private void adjustLayoutPadding(){
        // Starts with the cutout helper's value; the notch branch below replaces it with the
        // legacy status bar height.
        int topPadding = DisplayCutoutHelper.getDisplayValue(PreviousFlipperActivity.this), bottomPadding = 0, rightPadding = 0;
        Display display = getWindowManager().getDefaultDisplay();
        Point appSize = new Point(), realSize = new Point();
        int version = Build.VERSION.SDK_INT;
        display.getRealSize(realSize); display.getSize(appSize);

        // check padding size
        if(isInMultiWindow()){ // in multiwindow -> no paddings except for status bar
                bottomPadding = rightPadding = 0;
        } else {
            if(!DisplayCutoutHelper.NotchInfo.hasNotch) {
                // Without a notch, the bottom and right paddings are the space the system bars
                // take from the real screen, e.g. real 1080x2340 and app 1080x2214 give bottom 126
                // and right 0.
                bottomPadding = realSize.y - appSize.y;
                rightPadding = realSize.x - appSize.x;
            } else {
                // status bar padding and bottom/right padding based on the window
                topPadding = DisplayCutoutHelper.getStatusBarHeightLegacy(getWindow());
                bottomPadding = DisplayCutoutHelper.getNavBarHeight(getWindow());
                rightPadding = DisplayCutoutHelper.getNavBarHeight(getWindow());
            }
            // Both panels start at the full real height; the combined top and bottom padding is
            // taken off at the end of this method.
            headerView.getLayoutParams().height = realSize.y;
            bottomPanel.getLayoutParams().height = realSize.y;

            // subtract the notch height: from the right in landscape, from the bottom in portrait
            int notchHeight = DisplayCutoutHelper.NotchInfo.topNotchHeight;
            boolean lndsp = ScreenUtils.isLandscape(getApplicationContext());
            if (lndsp) {
                // In landscape the notch height comes off the right padding only up to API 30;
                // above that the right padding keeps the full nav bar height.
                if (version <= 30) {
                    rightPadding -= notchHeight;
                }
            }
            else {
                // In portrait the notch height always comes off the bottom padding, so with a
                // notch the bottom padding is the nav bar height minus the notch.
                bottomPadding -= notchHeight;
            }
        }
        boolean reverseLandscape = DisplayCutoutHelper.isReverseLandscape(getWindow());
        int leftPadding;
        if (!isInMultiWindow() && !DisplayCutoutHelper.NotchInfo.hasNotch) {
            leftPadding = getViewerSettings().isHeaderVisible() && reverseLandscape ? rightPadding : 0;
            if (!getViewerSettings().isFullscreen()) {
                topPadding = 0;
            }
            if (!getViewerSettings().isHeaderVisible() || reverseLandscape) {
                rightPadding = 0;
            }
            if (!getViewerSettings().isHeaderVisible()) {
                bottomPadding = 0;
            }
        }
        else if (DisplayCutoutHelper.NotchInfo.hasNotch && !isInMultiWindow() && ScreenUtils.isLandscape(getApplicationContext())) {
            // notch in landscape: in reverse landscape the right padding moves to the left
            leftPadding = getViewerSettings().isHeaderVisible() && reverseLandscape ? rightPadding : 0;
            if (!getViewerSettings().isHeaderVisible() || reverseLandscape) {
                rightPadding = 0;
            }
            topPadding = 0;
            bottomPadding = 0;
        }
        else {
            // Multi-window, and a notch in portrait, end with no padding on any side.
            topPadding = bottomPadding = rightPadding = leftPadding = 0;
        }
        // Auto-flip with gesture navigation in landscape drops both side paddings.
        if (autoFlip && DisplayCutoutHelper.isGestureNavBar() && ScreenUtils.isLandscape(getApplicationContext())) {
            leftPadding = 0;
            rightPadding = 0;
        }
        // In landscape outside auto-flip only one side keeps its padding: reverse landscape clears
        // the left, normal landscape the right.
        if (!autoFlip && !isInMultiWindow() && ScreenUtils.isLandscape(getApplicationContext())) {
            if (reverseLandscape) {
                leftPadding = 0;
            } else {
                rightPadding = 0;
            }
        }
        // remove the combined padding from the header and bottom panel heights
        headerView.getLayoutParams().height -= topPadding + bottomPadding;
        bottomPanel.getLayoutParams().height -= topPadding + bottomPadding;
        ((LinearLayout)findViewById(R.id.rl_flipper)).setPadding(0, 0, rightPadding, 0);
        ((LinearLayout)findViewById(R.id.ll_previous_bottom)).setPadding(leftPadding,0, 0, 0);
        ((LinearLayout)findViewById(R.id.vw_child)).setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
    }

    private void setStartReadingPoint(){
        int nWaka, nRange, nMax;
        double dPercent;

        // Integer.MIN_VALUE marks that no page is pending; any pending jump is dropped here.
        if(pendingPage != Integer.MIN_VALUE) {
            pendingPage = Integer.MIN_VALUE;
        }
        if(!isLandscape()){
            nWaka = sCounter = currentPage3;
        } else {
            // start from the screen of the first page struct of the current page
            sCounter = getPageNumberForScreen(((EpubInfo.PageStruct)(getPageStructs(currentPage3).getFirst())).getScreen(), true);
            if (KReaderLog.enabled) KReaderLog.debug(String.format("%s setStartReadingPoint  currentPageNum=%s, startPageNo=%s", getClass().getSimpleName(), currentPage3, sCounter));
            nWaka = sCounter;
        }

        nRange = 1;
        // The ratio is a percentage of the total page count, e.g. start page 25 of 200 gives 12.5;
        // page 1 gives 0.
        if(nRange != nWaka){
            nMax = getTotalPageCount();
            dPercent = (nWaka * 100) / (double)nMax;
            lastScale = dPercent;
        } else { lastScale = 0.0D / getTotalPageCount();}
        // The last page index and current page both restart from the computed start point.
        lastPageIndex = currentPage = sCounter;

        return;
    }


    private void setSystemUiState(){
        // With the menu shown the system bars are brought back; otherwise immersive mode follows
        // the fullscreen and header settings.
        if(headerMenu.getVisibility() == View.VISIBLE){
            DisplayCutoutHelper.applySystemUiFlags(true, getViewerSettings().isHeaderVisible(), PreviousFlipperActivity.this.getWindow().getDecorView(), true, isInMultiWindow(), false);
            applyStatusBarLayout(true, getViewerSettings().isFullscreen());
            updateMenuLayout(true, getViewerSettings().isHeaderVisible());
        }
        else {
            DisplayCutoutHelper.setImmersiveMode(getViewerSettings().isFullscreen(), getViewerSettings().isHeaderVisible(), PreviousFlipperActivity.this.getWindow().getDecorView(), isInMultiWindow());
            applyStatusBarLayout(getViewerSettings().isFullscreen(), getViewerSettings().isFullscreen());
            updateMenuLayout(getViewerSettings().isHeaderVisible(), getViewerSettings().isHeaderVisible());
        }
    }

    private void resetReadingState(){
        // The flip time is kept in whole seconds.
        final long flipTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

        lastFlipTime = flipTime;
        // Static fields are shared by every instance of this activity, so each load resets them.
        lastScale = -1.0d; // not set yet
        sCounter = 0;
        amountReadPages = 0;

        loadedPages = new ArrayList<>();
    }

    private void recycleNearbyPages(){
        // Page indices are view ids in the flipper; ids with no view are skipped.
        recyclePageImages(firstPage);
        recyclePageImages(currentPage2);
        recyclePageImages(nextPage);

        // Besides the three held pages, the two ids before the first and the two after the next
        // are cleared too.
        for (int i = 1; i <= 2; i++) {
            recyclePageImages(firstPage - i);
            recyclePageImages(nextPage + i);
        }
    }


    private void loadBook(){
        // A new static record replaces the one from any earlier book before the counters are
        // reset.
        bookHelper = new ReadingRecord();
        resetReadingState();

        ReadTimeSettingUpdateTask.synchronizedUpdate(this, new ReadTimeSettingUpdateTask.UpdateCallback() {
            @Override
            public void onFinished() {}
        });

        // This branch opens the file at once; the other one starts the book info update and opens
        // the file only if the book is completed.
        if(!getViewerSettings().isLocalBook()){
            openBookFile(book.getFilePath());
        } else {
            BookInfoUpdateTask.start(getApplicationContext(), bookId, this);
            if(book.isCompleted()){
                openBookFile(book.getFilePath());
            }
        }
    }


    private void recyclePageImages(int index) {
        View nextScreen = null, cuScreen = null;
        nextScreen = flipper.findViewById(index);
        if(nextScreen != null) {
            ImageView iv_Left = nextScreen.findViewById(R.id.iv_left);
            if (iv_Left != null) {
                iv_Left.setImageDrawable(null);
                Drawable tDraw = iv_Left.getDrawable();
                if (tDraw != null) ((BitmapDrawable) tDraw).getBitmap().recycle();
            }
        }
        // Recycles Center and Right Page
        cuScreen = flipper.findViewById(index);
        if (cuScreen != null) {
            ImageView iv_Center = cuScreen.findViewById(R.id.iv_center);
            if (iv_Center != null) {
                iv_Center.setImageDrawable(null);
                Drawable tDraw = iv_Center.getDrawable();
                if (tDraw != null) ((BitmapDrawable) tDraw).getBitmap().recycle();
            }
            ImageView iv_Right = cuScreen.findViewById(R.id.iv_right);
            if (iv_Right != null) {
                iv_Right.setImageDrawable(null);
                Drawable tDraw = iv_Right.getDrawable();
                if (tDraw != null) ((BitmapDrawable) tDraw).getBitmap().recycle();
            }
        }
    }


    private void applyDisplaySettings(){
        if(!getViewerSettings().isBrightnessAuto()) {
            setScreenBrightness(getViewerSettings().getBrightness());
        }
        // The page width setting is parsed as an int; a non-numeric value throws
        // NumberFormatException.
        setPageWidth(Integer.parseInt(getViewerSettings().getPageWidthSetting()));

        try{
            if(!getViewerSettings().isOrientationAuto()) {
                this.setRequestedOrientation(getViewerSettings().getOrientation());
            } else {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } catch (IllegalStateException e) {
            // ignored: the current orientation is kept
        }
        // The notch info is reset here, before the window flags change.
        DisplayCutoutHelper.resetNotchInfo(this);
        // FULLSCREEN and FORCE_NOT_FULLSCREEN are always kept exclusive; FULLSCREEN is added only
        // when the setting is off outside multi-window.
        if(getViewerSettings().isFullscreen()){
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else if(!isInMultiWindow()){
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else{
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }


    private void closeBook(){
        // Loaded and active are cleared before the book record is reloaded and the book info
        // handed to the application, and finish comes last.
        this.loaded = false;
        this.active = false;
        this.book = bookRepository.getBook(this.bookId);
        ((ApplicationStatus)this.getApplication()).setDataRepository(this.bookInfo);
        this.finish();
    }

}
