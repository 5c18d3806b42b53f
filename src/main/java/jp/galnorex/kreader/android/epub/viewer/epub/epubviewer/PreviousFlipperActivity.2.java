package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import app.books.api.EpubInfo;
import app.dialog.DialogUtils;
import app.sync.ReadingNotesSyncTask;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.BookDetailViewActivity;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BitmapCache;
import jp.galnorex.kreader.android.epub.support.ChapterNavigator;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

public class PreviousFlipperActivity extends KreaderBaseActivity implements BookInfoUpdateTask.UpdateCallback, ReadingNotesSyncTask.SyncCallbacks, View.OnTouchListener {

    public static final String ACTION_NOTICE;
    public static final String EXTRA_NOTICE;
    public static final String PASSPHRASE_KEY;
    public static final String CUSTOM_URI_PARAM_KEY;
    public static final String BOOK_VERSION_UP_FLAG_KEY;

    /**
     * Static, so the count is shared by every instance of this activity in the process and
     * outlives a single one.
     */
    private static int amountReadPages;

    private static int flipCount;

    private int lastPageIndex;
    private int firstPageIndex;

    private View headerView, bottomPanel;
    private LinearLayout leftPageLayout;
    private TextView leftPageLabel;
    private LinearLayout footerBar;
    private TextView rightPageLabel;

    private float screenWidth, screenHeight;
    private ViewFlipper flipper;
    private EpubInfo bookInfo;
    private List pageList;
    private PreviousHeaderMenu headerMenu;
    private PreviousMenu menu;

    private int currentSpreadIndex;
    private int nextSpread;
    private String bookId;
    private boolean hasStartFlag;
    private int currentPage = 1;
    private boolean debugMode = false;

    /**
     * Rebuilds the flipper around currentPage: the page window plus preloaded following entries.
     * It also repositions the seek bar and widens the read range.
     */
    private void drawPages() {
        // Old views are dropped first, otherwise each redraw would stack more children onto the
        // flipper.
        flipper.removeAllViews();
        LinkedList pages = buildPageWindow(this.currentPage);
        LinkedList nextPages = new LinkedList<>();
        if (!isLandscape()) {
            // Portrait preloads by page number, while landscape below preloads by screen index.
            // nextSpread is used as a page in one branch and a screen in the other.
            nextPages.addAll(findEntriesForPage(nextSpread + 1));
        } else {
            LinkedList currentEntries = collectEntriesByPage(currentSpreadIndex);
            LinkedList nextEntries = collectEntriesByPage(nextSpread);
            // Preload one more spread when the visible ones hold fewer than three entries
            if (currentEntries.size() + nextEntries.size() < 3) {
                nextPages.addAll(collectEntriesByPage(nextSpread + 1));
            }
        }
        if (!isLandscape()) {
            for (Object page : pages) {
                addPageView((EpubInfo.PageStruct) page, false, false);
            }
            for (Object page : nextPages) {
                addPageView((EpubInfo.PageStruct) page, false, true);
            }
        } else {
            // Entries of type 3 always get a view of their own; others are paired unless the screen is single-page
            while (pages.size() != 0) {
                EpubInfo.PageStruct first = (EpubInfo.PageStruct) pages.poll();
                if (first.getType() != 3) {
                    EpubInfo.PageStruct second;
                    if (!isSinglePageSpread(first.getScreenIndex())) {
                        // LinkedList.poll returns null once the list is empty, so an odd leftover
                        // entry is laid out with no partner.
                        second = (EpubInfo.PageStruct) pages.poll();
                    } else {
                        second = null;
                    }
                    addPageViews(first, second, false, false);
                    continue;
                }
                addPageView(first, false, false);
            }
            while (nextPages.size() != 0) {
                EpubInfo.PageStruct first = (EpubInfo.PageStruct) nextPages.poll();
                if (first.getType() != 3) {
                    EpubInfo.PageStruct second;
                    if (!isSinglePageSpread(first.getScreenIndex())) {
                        second = (EpubInfo.PageStruct) nextPages.poll();
                    } else {
                        second = null;
                    }
                    addPageViews(first, second, false, true);
                    continue;
                }
                addPageView(first, false, true);
            }
        }
        // No interval and no animations, so the jump to the target child after a rebuild shows no
        // transition.
        flipper.setFlipInterval(0);
        flipper.setInAnimation(null);
        flipper.setOutAnimation(null);
        // From page 2 on, child 1 is shown and child 0 is left for what precedes it. Page 1 shows
        // child 0.
        if (this.currentPage >= 2) {
            flipper.setDisplayedChild(1);
        } else {
            flipper.setDisplayedChild(0);
        }
        menu.refreshPageInfo();
        menu.setSeekBarProgress(this.currentPage);
        KReaderLog.warn("incrementAmountPage - drawPages");
        addReadPages();
        updateReadRange();
    }

    private void bindViews() {
        headerView = findViewById(R.id.header_include);
        bottomPanel = findViewById(R.id.bottom_panel_include);
        leftPageLayout = (LinearLayout) findViewById(R.id.left_page_layout);
        leftPageLabel = (TextView) findViewById(R.id.left_page_label);
        footerBar = (LinearLayout) findViewById(R.id.footer_bar_container);
        rightPageLabel = (TextView) findViewById(R.id.right_page_label);
    }

    /**
     * Positions the book at a saved bookmark. An empty bookmark means page 1, and a bookmark that
     * cannot be resolved keeps the current page. Each outcome resets flipCount.
     */
    private void encodeBookmark(String bookmark) {
        if (EpubTextUtils.isEmpty(bookmark)) {
            currentPage = 1;
            drawPages();
            flipCount = 0;
            KReaderLog.warn("incrementAmountPage - encodeBookmark");
            addReadPages();
            return;
        }
        String encoded;
        try {
            // UTF-8 is always supported by the platform, so the catch branch does not occur in
            // practice.
            encoded = URLEncoder.encode(bookmark, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            encoded = null;
        }
        if (encoded == null) {
            return;
        }
        ChapterNavigator.findPage(encoded, bookInfo, new ChapterNavigator.Callback() {
            @Override
            public void onFailure() {
                if (KReaderLog.enabled) {
                    // The toast appears only while logging is enabled.
                    Toast.makeText(PreviousFlipperActivity.this,
                            "\u3057\u304a\u308a\u306e\u5909\u63db\u306b\u5931\u6557\u3057\u307e\u3057\u305f onCompleteLastReadingPointUpdate",
                            Toast.LENGTH_SHORT).show();
                }
                PreviousFlipperActivity.this.drawPages();
                PreviousFlipperActivity.flipCount = 0;
                KReaderLog.warn("incrementAmountPage - encodeBookmark");
                PreviousFlipperActivity.this.addReadPages();
            }

            @Override
            public void onPageResolved(int page) {
                // currentPage is stored even when pageList is not ready yet, so a later draw
                // starts from the resolved page.
                PreviousFlipperActivity.this.currentPage = page;
                if (PreviousFlipperActivity.this.pageList == null) {
                    return;
                }
                // The start point is set before drawing, so drawPages and the header see the new
                // position.
                PreviousFlipperActivity.this.setStartReadingPoint();
                PreviousFlipperActivity.this.drawPages();
                PreviousFlipperActivity.this.headerMenu.refresh();
                PreviousFlipperActivity.this.menu.setSeekBarProgress(PreviousFlipperActivity.this.currentPage);
                PreviousFlipperActivity.flipCount = 0;
                KReaderLog.warn("incrementAmountPage - encodeBookmark");
                PreviousFlipperActivity.this.addReadPages();
            }
        });
    }

    private void showSystemBars() {
        SystemUiHelper.applySystemUiVisibility(true, true, getWindow().getDecorView(), isInMultiWindow());
        // Forcing not-fullscreen and clearing FULLSCREEN lets the status bar appear over the
        // reader.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        applyStatusBarLayout(true, getViewerSettings().isStatusBarVisible());
        updateMenuLayout(true, getViewerSettings().isMenuVisible());
    }

    /**
     * Classes are compared by identity. For BookDetailViewActivity the shelf is only restarted in
     * debug mode, and any other class does nothing.
     */
    final void returnToCaller(Serializable className) {
        if (className == MyBookListActivity.class) {
            BookshelfViewPagerActivity.startBookshelf(this, false, bookId, false, false, hasStartFlag);
        } else if (className == BookshelfViewPagerActivity.class) {
            BookshelfViewPagerActivity.refreshShelf();
        } else if (className == BookDetailViewActivity.class) {
            if (debugMode) {
                BookshelfViewPagerActivity.startBookshelf(this, false, bookId, false, false, hasStartFlag);
            }
        }
    }

    /**
     * Closes the book, first asking with a dialog only when the preference allows it. Cancel turns
     * the dialog off for later and still closes.
     */
    private void checkProgressiveEnd() {
        boolean isProgressionEndNeeded = AppPreferences.isProgressiveEndDialogVisible(this);
        if (! isProgressionEndNeeded) {
            closeBook();
            return;
        }
        DialogInterface.OnClickListener onOkListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                closeBook();
            }
        };
        DialogInterface.OnClickListener onCancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppPreferences.setProgressiveEndDialogVisible(false,PreviousFlipperActivity.this);
                closeBook();
            }
        };
        DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Keys other than back are consumed so they cannot dismiss the dialog. Back
                // dismisses it and closes the book.
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    DialogUtils.dismissCurrent();
                    closeBook();
                    return false;
                }
            }
        };
        DialogUtils.showWithKeyListener(this, onOkListener, onCancelListener, onKeyListener);
    }

    /**
     * Cache keys are page numbers as strings. A miss returns null. Together the checks scale any
     * bitmap shorter than the larger screen side. On a 1080x1920 screen, height 1500 is scaled and
     * height 2000 is returned as is.
     */
    private Bitmap getPageBitmap(int page) {
        Bitmap bitmap = BitmapCache.get(String.valueOf(page));
        if (KReaderLog.enabled) {
            String simpleName = getClass().getSimpleName();
            String state = (bitmap != null) ? "is not null." : "is null.";
            KReaderLog.debug(String.format("%s getBitmapImage  pageNo: %s  Bitmap %s", simpleName, page, state));
        }
        if (bitmap == null) {
            return bitmap;
        }
        float height = bitmap.getHeight();
        if (height < screenWidth) {
            return scaleBitmapToScreen(bitmap);
        }
        if (height < screenHeight) {
            bitmap = scaleBitmapToScreen(bitmap);
        }
        return bitmap;
    }

    /**
     * Does nothing when the start dialog is turned off, so the end check is then skipped too.
     */
    private void checkProgressiveStart() {
        boolean isProgressiveMat = AppPreferences.isProgressiveStartDialogVisible(getApplicationContext());
        if (! isProgressiveMat) {
            return;
        }
        DialogInterface.OnClickListener onOkListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean shouldProceed = shouldProceedAfterDialog();
                if (shouldProceed) {
                    checkProgressiveEnd();
                }
            }
        };
        DialogInterface.OnClickListener onCancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppPreferences.setProgressiveStartDialogVisible(false, PreviousFlipperActivity.this);
                // Cancel turns the start dialog off for later and otherwise behaves like OK.
                boolean shouldProceed = shouldProceedAfterDialog();
                if (shouldProceed) {
                    checkProgressiveEnd();
                }
            }
        };
        DialogUtils.showConfirm(this, onOkListener, onCancelListener);
    }

    // Widens the range of pages that have been shown so far
    private void updateReadRange() {
        int page = this.currentPage;
        if (page < firstPageIndex) {
            firstPageIndex = page;
        }
        if (page > lastPageIndex) {
            lastPageIndex = page;
        }
        recordLoadedPages();
    }

    // Lowest or highest page number among the entries of the given screen
    private int getEdgePageOfScreen(int screenIndex, boolean lowest) {
        int minPage = Integer.MAX_VALUE;
        int maxPage = Integer.MIN_VALUE;
        for (Object item : pageList) {
            EpubInfo.PageStruct entry = (EpubInfo.PageStruct) item;
            if (screenIndex != entry.getScreenIndex()) {
                continue;
            }
            if (entry.getPage() < minPage) {
                minPage = entry.getPage();
            }
            if (entry.getPage() > maxPage) {
                maxPage = entry.getPage();
            }
        }
        if (lowest) {
            return minPage;
        }
        return maxPage;
    }

    /**
     * Returns the entries for that page in pageList order, or an empty list when none match.
     */
    private LinkedList findEntriesForPage(int page) {
        LinkedList result = new LinkedList<>();
        for (Object item : pageList) {
            EpubInfo.PageStruct entry = (EpubInfo.PageStruct) item;
            if (page != entry.getPage()) {
                continue;
            }
            result.add(entry);
        }
        return result;
    }
}
