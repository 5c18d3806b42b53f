/*
 * Shows a book as page images in a ViewFlipper that holds a window of three slots (previous,
 * current, next). The slots are built from the page structs in the intent's JSON: single pages in
 * portrait, screens of one or two pages in landscape. Images requested through
 * ChapterNavigator.openBook wait in BitmapCache until a view carrying their page or screen id
 * takes them. Page turns from taps, swipes, menu buttons and volume keys go through flipForward
 * and flipBackward, which shift firstPage, middlePage and nextPage. Reading statistics, kept
 * partly in static fields, are reset from onStart, written into a ReadingRecord via openBook and
 * finish, and sent with ReadingNotesSyncTask.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.bookshelf.ui.BookInfoSource;

import app.db.BookshelfStore2;

import app.sync.ReadingNotesSyncTask;
import app.sync.PreviousBookImageDownloadTask;

import app.books.api.ReadingRecord;
import app.books.api.EpubInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import jp.galnorex.kreader.android.epub.bookshelf.PagePreviewDialogFragment;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.BitmapCache;
import jp.galnorex.kreader.android.epub.support.ChapterNavigator;
import jp.galnorex.kreader.android.epub.support.OrientationTracker;
import jp.galnorex.kreader.android.epub.support.DownloadActionReceiver;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;
import app.dialog.DialogUtils;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.BookDetailViewActivity;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import android.graphics.Matrix;
import android.view.Display;
import app.books.api.EpubInfo.PageStruct;
import java.util.Iterator;
import jp.galnorex.kreader.android.epub.support.BarcodeBitmaps;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.view.ViewTreeObserver;
import android.widget.Button;
import java.beans.PropertyChangeEvent;
import android.graphics.Rect;
import android.view.ViewGroup;
import jp.galnorex.kreader.android.epub.support.WindowInsetsUtils;
import jp.galnorex.kreader.android.epub.support.InsetsUtils;
import jp.galnorex.kreader.android.epub.support.ScreenUtils;
import app.bookshelf.ui.BookInfoSource;
import android.graphics.Insets;
import android.view.WindowInsets;
import java.util.concurrent.TimeUnit;
import util001.framework.init.AppStrings;
import app.sync.ReadTimeSettingUpdateTask;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import app.sync.BookEntry;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.BookInfoUpdateTask;
import app.sync.ProductInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import jp.galnorex.kreader.android.epub.support.BookFormat;
import jp.galnorex.kreader.android.epub.support.EpubDownloadHelper;
import jp.galnorex.kreader.android.epub.support.LoginState;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfListActivity;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.widget.DownloadStatusActivity;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Surface;
import app.db.BookDatabase;
import app.db.DatabaseHelper;
import app.license.NamedNumber;
import app.net.EpubException;
import app.sync.SystemTimeRequest;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.CheckedCodes;
import jp.galnorex.kreader.android.epub.support.CryptoHelper;
import jp.galnorex.kreader.android.epub.support.StatusCodes;
import org.json.JSONException;
import org.json.JSONObject;
import android.content.IntentFilter;

/**
 * Set as the touch listener of every page container that addPageView and addPageViews inflate. It
 * is also passed as the callback to BookInfoUpdateTask.start and ReadingNotesSyncTask.start, which
 * report back through the show and on methods further down.
 */
public class PreviousFlipperActivity extends KreaderBaseActivity
        implements BookInfoUpdateTask.UpdateCallback, ReadingNotesSyncTask.SyncCallbacks, View.OnTouchListener {
    public static ReadingRecord readingRecord;

    public static final String BOOK_KEY = "book";

    public static final String BOOK_UUID_KEY = "bookUuid";

    /**
     * Intent extra whose JSON text onCreate parses into ePubInfo; pageList is taken from it.
     * EXTRA_NOTICE is the same key.
     */
    public static final String PREVIOUS_BOOK_DATA_KEY = "previousBookData";

    /**
     * Extra read into bookTitle, which goes with every image request sent through
     * ChapterNavigator.openBook.
     */
    public static final String PASSPHRASE_KEY = "passphrase";

    /**
     * Extra holding a NamedNumber. Its label becomes bookKey and its number, digested with
     * CryptoHelper.digestWithSalt, becomes keyApi; both go with every image request.
     */
    public static final String DEOBFUSCATION_KEYS_KEY = "deobfuscationKeys";

    /**
     * Extra with a bookmark path. When non-empty, showReadingPoint opens it ahead of the local and
     * server reading positions. For completed books onCreate URI-decodes it first.
     */
    public static final String CUSTOM_URI_PARAM_KEY = "customUriParamURi";

    /**
     * Any non-empty value of this extra sets hasStartFlag; the value
     * IsBookVersionUpModeHispeedBook also sets bookmarkAdded.
     */
    public static final String BOOK_VERSION_UP_FLAG_KEY = "bookVersionUpFlag";

    private static long startAt;
    private static double progressRate;
    private static int savedPage;
    private static int savedPageCount;
    private static Time startTime;
    /**
     * End of the reading session as written by saveReadingNotes. openBook copies sFinishTime into
     * it, and finish sets it to the current time before saving.
     */
    static Time endTime;

    private String bookTitle;
    private String bookKey;
    private byte[] contentKeyBytes;

    /**
     * Same object as db, assigned in onCreate; used to reload the book row and to store the
     * resolved reading position.
     */
    private BookshelfStore2 bookRepository;
    private int pageCount;
    /**
     * Page that drawPages centres its window on. jumpToPage and a resolved bookmark set it, and
     * setStartReadingPoint may move it to the lowest page of its landscape screen. Page flips
     * leave it unchanged and move displayedPage instead.
     */
    private int currentPage;
    /**
     * Highest page reached so far, raised by updateReadRange and reset by setStartReadingPoint;
     * saveReadingNotes turns it into minRate.
     */
    private int lastPageIndex;
    /**
     * Tap zone that isTouchOnLeftPage tests; setPageWidth and adjustLayoutPadding size it together
     * with bottomPanel.
     */
    private View headerView;
    /**
     * Tap zone that isTouchOnRightPage tests.
     */
    private View bottomPanel;
    private View footerView;
    private LinearLayout leftPageLayout;
    private TextView leftPageLabel;
    private LinearLayout footerBar;
    private TextView rightPageLabel;
    /**
     * Height in pixels of the real display, or of the app window in multi-window, set by
     * updatePageSize. It sets the tap zone height and shifts footer touches into page coordinates.
     */
    private int pageHeight;
    /**
     * Pixels per percent of the tap range. updatePageSize sets it to width * 0.4 / 100, so on a
     * 1080 px wide screen it is 4.32 and a tap range of 25 gives zones 108 px wide.
     */
    private float pageWidthRatio;

    /**
     * Display size taken once in onCreate: the real size, or the app size in multi-window.
     * getPageBitmap scales any image shorter than either of these.
     */
    private float screenWidth;
    private float screenHeight;

    /**
     * Tutorial dialog while it is showing, null otherwise. onDownloadComplete and
     * onStartupComplete hold back the close flow while it is visible, and its dismiss callback
     * clears it.
     */
    private PagePreviewDialogFragment pageSettings;
    private OrientationEventListener orientationListener;

    /**
     * Receives each examined sensor reading through updateRotation from orientationListener.
     */
    private OrientationTracker orientationHelper;

    /**
     * Each page view added here carries, as the id of its container, the page number in portrait
     * or the screen index in landscape. Flips and recycling find views this way through firstPage,
     * middlePage and nextPage.
     */
    private ViewFlipper flipper;

    /**
     * Book metadata such as total pages and reading direction, assigned only in the onBookChanged
     * callback of loadPageImages. It is separate from ePubInfo, which supplies only pageList.
     */
    private EpubInfo bookInfo;
    /**
     * All PageStruct entries of the book from the intent JSON. Every lookup here (by page, by
     * screen, edge pages, spread size) scans it from the start.
     */
    private List pageList;

    private PreviousHeaderMenu headerMenu;
    private PreviousMenu menu;
    /**
     * Three-slot window set by buildPageWindow and shifted by each flip: page numbers in portrait,
     * screen indices in landscape. For portrait page 5 they are 4, 5 and 6.
     */
    private int firstPage;
    private int middlePage;
    private int nextPage;
    /**
     * Set once a swipe has flipped a page, and when the footer swipe opens the menus. Further
     * moves and the closing ACTION_UP in onTouch then neither flip again nor count as a tap;
     * onTouch clears it on ACTION_UP.
     */
    private boolean menuVisible;
    /**
     * True after updateOrientationState saw a different orientation. onResume then rebuilds the
     * pages, and every layout pass of the menu re-applies the system UI while it stays true.
     */
    private boolean loading;
    /**
     * Book uuid from the intent. It is compared with the key reported by image downloads and with
     * the product code of download events.
     */
    private String bookId;
    private BookInfoSource book;
    /**
     * Checked code derived in onCreate from ChapterNavigator.getCurrentPage; onResume draws it as
     * a Code128 barcode.
     */
    private String bookTitle2;
    private String bookFilePath;
    private boolean hasStartFlag;
    private boolean bookmarkAdded;
    /**
     * Set by openSettings so that the next onResume skips setStartReadingPoint once and clears it.
     * While it is set, adjustLayoutPadding drops both side paddings under gesture navigation in
     * landscape instead of one side; onDestroy clears it.
     */
    private boolean autoFlip = false;
    /**
     * Set by openFile once a reading position has been requested, and cleared by onStart and
     * closeBook. onPause stores the current chapter position only while it is set.
     */
    private boolean loaded = false;
    /**
     * Distinct page numbers that have been on screen, filled by recordLoadedPages and sent as the
     * pages of the reading record; resetReadingState replaces the list.
     */
    private ArrayList loadedPages = new ArrayList();
    private PropertyChangeListener propertyListener = null;

    /**
     * Registered in onResume. It is unregistered in onPause when in a single window, or in onStop
     * when in multi-window.
     */
    private DownloadActionReceiver screenReceiver = new DownloadActionReceiver(this);

    private int flipCount2 = 0;
    /**
     * Orientation last recorded by updateOrientationState. It starts at Integer.MAX_VALUE, which
     * no Configuration orientation value equals, so the first call to updateOrientationState
     * always records a change and sets loading. Until then isLandscape answers false.
     */
    private int lastOrientation = Integer.MAX_VALUE;

    /**
     * 1-based page shown in the header and seek bar. In landscape it is the lowest page of the
     * middle screen after a forward flip and the highest after a backward flip. getCurrentPage
     * returns it for position saving.
     */
    private int displayedPage = 1;
    /**
     * Cleared while the settings screen is open (request code 13), by closeBook, and by the online
     * finish path. While it is false, onPause skips recording the finish time and calling
     * openBook.
     */
    private boolean active = true;
    /**
     * Set by onSubscriptionStatusUpdated before it finishes. returnToCaller and finish then reopen
     * the book list when the caller was BookDetailViewActivity.
     */
    private boolean debugMode = false;


    /**
     * Requests images for filesToDownload through ChapterNavigator.openBook and places them as
     * they arrive. A view is updated only if the flipper already holds one with the matching id.
     * Otherwise the bitmap stays in BitmapCache until addPageView or addPageViews inflate that
     * page and take it. Placed images are removed from the cache.
     */
    private void loadPageImages(String targetPage, String[] filesToDownload, boolean reload) {
        ChapterNavigator.openBook(targetPage, filesToDownload, bookInfo, getApplicationContext(),
                reload, bookTitle, bookKey, keyApi,
                new PreviousBookImageDownloadTask.DownloadCallback() {
            @Override
            public void onPagesReady(String bookKey, List pages) {
                // An empty key cannot be matched to this book, so the batch is dropped.
                if (EpubTextUtils.isNullOrEmpty(bookKey)) {
                    return;
                }

                // Images for a different book key fall through to clearing the whole cache below.
                if (bookKey.equals(bookId)) {
                    for (Object item : pages) {
                        String page = (String) item;
                        if (KReaderLog.enabled) {
                            KReaderLog.debug(String.format("%s onComplete  pageNo: %s",
                                    "IAsyncDownloadPreviousBookImageService", page));
                        }
                        int pageIndex = Integer.parseInt(page);
                        // Each reported page needs an entry in pageList, because getFirst throws
                        // NoSuchElementException on an empty list. The first entry decides which
                        // layout the page sits in.
                        EpubInfo.PageStruct pageStruct = (EpubInfo.PageStruct) findEntriesForPage(pageIndex).getFirst();

                        // In landscape, pages other than side 3 go to one half of a two-page layout
                        if (isLandscape() && pageStruct.getSide() != 3) {
                            // Two-page layouts carry the screen index as their container id, as
                            // set in addPageViews.
                            View pageLayout = (LinearLayout) findViewById(pageStruct.getScreen());
                            if (pageLayout == null)
                                continue;

                            ImageView pageImage;
                            // Side 1 uses the same image slot and progress view that addPageViews
                            // fills for its side-1 entry; any other side uses the second slot.
                            if (pageStruct.getSide() == 1) {
                                pageImage = (ImageView) pageLayout.findViewById(2131297357);
                            } else {
                                pageImage = (ImageView) pageLayout.findViewById(2131297358);
                            }

                            // getPageBitmap only reads the cache; the remove call after placing
                            // the image is what frees the entry.
                            Bitmap bitmap = getPageBitmap(pageIndex);
                            if (pageStruct.getSide() == 1) {
                                if (bitmap != null) {
                                    pageImage.setImageBitmap(bitmap);
                                    pageLayout.findViewById(2131297499).setVisibility(View.GONE);
                                    BitmapCache.remove(page);
                                } else {
                                    pageLayout.findViewById(2131297499).setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (bitmap != null) {
                                    pageImage.setImageBitmap(bitmap);
                                    pageLayout.findViewById(2131297500).setVisibility(View.GONE);
                                    BitmapCache.remove(page);
                                } else {
                                    pageLayout.findViewById(2131297500).setVisibility(View.VISIBLE);
                                }
                            }
                            continue;
                        }

                        // In landscape, type-3 pages sit in single-page views whose id is the
                        // screen index (see addPageView), so the view lookup switches to it.
                        if (isLandscape() && pageStruct.getSide() == 3) {
                            pageIndex = pageStruct.getScreen();
                        }
                        View pageLayout = (FrameLayout) findViewById(pageIndex);
                        if (pageLayout == null)
                            continue;
                        ImageView pageImage = (ImageView) pageLayout.findViewById(2131297356);
                        // The bitmap is loaded by page number. In landscape side 3 this differs
                        // from the screen number used for the view lookup.
                        Bitmap bitmap = getPageBitmap(Integer.parseInt(page));
                        if (bitmap != null) {
                            pageLayout.findViewById(2131297498).setVisibility(View.GONE);
                            pageImage.setImageBitmap(bitmap);
                            BitmapCache.remove(page);
                            // Landscape views keep their layout scale type. In portrait only
                            // images taller than wide switch to FIT_CENTER: 1000x1500 does,
                            // 1500x1000 keeps the default.
                            if (isLandscape()) {
                                continue;
                            }
                            int x = bitmap.getWidth();
                            int y = bitmap.getHeight();
                            if (x >= y) {
                                continue;
                            }
                            pageImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        } else {
                            pageLayout.findViewById(2131297498).setVisibility(View.VISIBLE);
                        }
                    }
                    return;
                }
                BitmapCache.clear();
            }

            @Override
            public void onFinished(List pages) {
                for (Object item : pages) {
                    int pageIndex = Integer.parseInt((String) item);
                    EpubInfo.PageStruct pageStruct = (EpubInfo.PageStruct) findEntriesForPage(pageIndex).getFirst();

                    // Hide the progress indicator of each listed page
                    if (isLandscape() && pageStruct.getSide() != 3) {
                        View pageLayout = (LinearLayout) findViewById(pageStruct.getScreen());
                        if (pageLayout == null)
                            continue;
                        // Side 1 maps to the first progress view and any other side to the second,
                        // matching onPagesReady.
                        if (pageStruct.getSide() != 1) {
                            pageLayout.findViewById(2131297500).setVisibility(View.GONE);
                        } else {
                            pageLayout.findViewById(2131297499).setVisibility(View.GONE);
                        }
                        continue;
                    }

                    if (isLandscape() && pageStruct.getSide() == 3) {
                        pageIndex = pageStruct.getScreen();
                    }
                    View pageLayout = (FrameLayout) findViewById(pageIndex);
                    if (pageLayout == null)
                        continue;
                    pageLayout.findViewById(2131297498).setVisibility(View.GONE);
                }
            }

            // Only the book metadata is kept; the key and passphrase passed here are not stored.
            @Override
            public void onBookChanged(EpubInfo bookInfo, String bookKey, String aesKeyPassphrase){
                PreviousFlipperActivity.this.bookInfo = bookInfo;
            }
        });
    }

    /**
     * Makes the footer strip both a swipe-up handle for the menus and a pass-through. Every touch
     * on it is fed to a GestureDetector and then forwarded to onTouch as if it had landed at the
     * bottom of the page area.
     */
    private void setupTouchListeners() {
        footerView = findViewById(2131297947);
        final GestureDetector gestureDetector = new GestureDetector(getApplicationContext(), new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent arg0) {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent arg0) {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // dy grows as the finger moves up. Example: with a footer 120 px high, a start y
                // of 1800 and a current y of 1650 give dy 150, so the menus open. onScroll fires
                // repeatedly, and each later event past the threshold shows them again.
                float dy = e1.getY() - e2.getY();
                float threshold = findViewById(2131297947).getHeight();

                // Swiping up further than the footer's height opens the menus
                if (dy > threshold) {

                    menu.startAnimation(AnimationUtils.loadAnimation(
                            getApplicationContext(), 2130772018));
                    headerMenu.startAnimation(AnimationUtils.loadAnimation(
                            getApplicationContext(), 2130772017));
                    menu.show();
                    headerMenu.setVisibility(View.VISIBLE);
                    setSystemUiState();
                    menuVisible = true;
                    updateMenuLayout(true, getViewerSettings().isNavigationbar());

                }
                // Posted on every scroll event, whether or not the menus opened, so the footer and
                // status bar layout are redone after the current touch is handled.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        alignFooterToBottom();
                        applyStatusBarLayout(true, getViewerSettings().isStatusbar());
                    }
                });

                return false;
            }

            @Override
            public void onShowPress(MotionEvent arg0) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent arg0) {
                return false;
            }
        });

        footerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                case MotionEvent.ACTION_UP:
                    v.performClick();
                    break;
                default:
                    break;
                }

                // The detector sees the original coordinates; the event is moved only afterwards.
                boolean wasHandled = gestureDetector.onTouchEvent(event);
                // Pass the touch on to the activity in page coordinates
                event.setLocation(event.getX(), pageHeight - v.getHeight() + event.getY());
                // Example: with pageHeight 2400 and a footer 200 px high, a touch at y 50 becomes
                // 2250 before onTouch runs. The value returned is the detector's, not onTouch's.
                PreviousFlipperActivity.this.onTouch(v, event);
                return wasHandled;
            }
        });
    }



    /**
     * Aliases of BOOK_KEY and PREVIOUS_BOOK_DATA_KEY; onCreate reads the page JSON through
     * EXTRA_NOTICE.
     */
    public static final String ACTION_NOTICE = BOOK_KEY;

    public static final String EXTRA_NOTICE = PREVIOUS_BOOK_DATA_KEY;


    /**
     * Pages turned into view this session. addReadPages adds 1 in portrait and 2 in landscape per
     * call, so it counts views shown, not distinct pages. resetReadingState zeroes it, and it is
     * written as the amount page of the reading record.
     */
    private static int amountReadPages;


    /**
     * Reset to 0 on every bookmark open. saveReadingNotes stores 1 in place of 0 and writes it as
     * the start page.
     */
    private static int flipCount;

    private int firstPageIndex;


    private int currentSpreadIndex;

    private int nextSpread;


    /**
     * Rebuilds the flipper from scratch around currentPage. It clears all views, builds the
     * three-slot window and adds its views in order, requests images one step further ahead
     * without creating views, and shows the current slot without animation. It also updates the
     * seek bar, counts the pages as read and extends the read range, so every call counts as a
     * page view.
     */
    private void drawPages() {
        flipper.removeAllViews();
        LinkedList pages = buildPageWindow(this.currentPage);
        LinkedList nextPages = new LinkedList<>();
        if (!isLandscape()) {
            // Portrait preloads by page number, while landscape below preloads by screen index.
            // nextPage is used as a page in one branch and a screen in the other.
            nextPages.addAll(findEntriesForPage(nextPage + 1));
        } else {
            LinkedList currentEntries = collectEntriesByPage(middlePage);
            LinkedList nextEntries = collectEntriesByPage(nextPage);
            // Preload one more spread when the visible ones hold fewer than three entries
            if (currentEntries.size() + nextEntries.size() < 3) {
                // Example: a middle screen with one type-3 page and a next screen with one page
                // give 2 entries, so screen nextPage + 1 is preloaded too. A pair plus a single
                // page gives 3, and nothing more is loaded.
                nextPages.addAll(collectEntriesByPage(nextPage + 1));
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
                if (first.getSide() != 3) {
                    EpubInfo.PageStruct second;
                    // Entries of one screen are adjacent here because buildPageWindow appends them
                    // screen by screen. The next poll is therefore this entry's partner when its
                    // screen holds more than one.
                    if (!isSinglePageSpread(first.getScreen())) {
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
                if (first.getSide() != 3) {
                    EpubInfo.PageStruct second;
                    if (!isSinglePageSpread(first.getScreen())) {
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
        // A zero interval and no animations make the redraw appear in place; flips set their own
        // animations later.
        flipper.setFlipInterval(0);
        flipper.setInAnimation(null);
        flipper.setOutAnimation(null);
        // Page 1 has no previous slot, so its window starts with the current page at child 0. In
        // portrait, currentPage 1 gives firstPage 0 with no entries and children [1, 2], so child
        // 0 is page 1; currentPage 5 gives [4, 5, 6] and child 1.
        if (this.currentPage >= 2) {
            flipper.setDisplayedChild(1);
        } else {
            flipper.setDisplayedChild(0);
        }
        menu.refreshSeekBar();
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
     * Opens the book at a bookmark. An empty bookmark starts at page 1 and draws at once;
     * otherwise the bookmark is URL-encoded and resolved to a page asynchronously by
     * ChapterNavigator.resolveChapterByName. Every path resets flipCount and calls addReadPages
     * after drawPages, which has already called it, so an open adds 2 to amountReadPages in
     * portrait and 4 in landscape.
     */
    private void encodeBookmark(String bookmark) {
        if (EpubTextUtils.isNullOrEmpty(bookmark)) {
            // Only currentPage is set here; displayedPage keeps its value, which is 1 for a fresh
            // activity.
            currentPage = 1;
            drawPages();
            flipCount = 0;
            KReaderLog.warn("incrementAmountPage - encodeBookmark");
            addReadPages();
            return;
        }
        String encoded;
        try {
            encoded = URLEncoder.encode(bookmark, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            encoded = null;
        }
        if (encoded == null) {
            return;
        }
        ChapterNavigator.resolveChapterByName(encoded, bookInfo, new ChapterNavigator.IndexCallback() {
            @Override
            public void onFailure() {
                if (KReaderLog.enabled) {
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
            public void onIndexFound(int page) {
                PreviousFlipperActivity.this.currentPage = page;
                PreviousFlipperActivity.this.displayedPage = page;
                // Without a page list nothing can be drawn, but the resolved page is still kept in
                // currentPage and displayedPage.
                if (PreviousFlipperActivity.this.pageList == null) {
                    return;
                }
                // setStartReadingPoint runs before drawPages because it may move currentPage to
                // the first page of its landscape screen, and it sets the start rate that
                // saveReadingNotes uses.
                PreviousFlipperActivity.this.setStartReadingPoint();
                PreviousFlipperActivity.this.drawPages();
                PreviousFlipperActivity.this.headerMenu.updatePageText();
                PreviousFlipperActivity.this.menu.setSeekBarProgress(PreviousFlipperActivity.this.currentPage);
                PreviousFlipperActivity.flipCount = 0;
                KReaderLog.warn("incrementAmountPage - encodeBookmark");
                PreviousFlipperActivity.this.addReadPages();
            }
        });
    }


    /**
     * Shows the status and navigation bars while the menus are open and lays out the status bar
     * area and menus for that state. The expand-footer setting is passed as the second layout
     * flag.
     */
    private void showSystemBars() {
        DisplayCutoutHelper.setImmersiveMode(true, true, getWindow().getDecorView(), isInMultiWindow());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        applyStatusBarLayout(true, getViewerSettings().isStatusbar());
        updateMenuLayout(true, getViewerSettings().isExpandFooterMenu());
    }


    /**
     * Routes back according to the class stored in the restartCallingActivity extra; any other
     * class, or null, does nothing. finish calls this and then completes the finish itself.
     */
    final void returnToCaller(Serializable className) {
        if (className == MyBookListActivity.class) {
            BookshelfViewPagerActivity.startMyBookListWithFlags(this, false, bookId, false, false, hasStartFlag);
        } else if (className == BookshelfViewPagerActivity.class) {
            BookshelfViewPagerActivity.refreshShelf();
        } else if (className == BookDetailViewActivity.class) {
            if (debugMode) {
                BookshelfViewPagerActivity.startMyBookListWithFlags(this, false, bookId, false, false, hasStartFlag);
            }
        }
    }


    /**
     * Each handled outcome ends in closeBook: directly when the preference is off, or after the
     * dialog. The second button also turns the dialog off for next time. Keys other than Back are
     * consumed so they do not reach the dialog; Back dismisses it and closes the book.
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
     * Returns the cached image for a page without removing it, or null while it has not arrived.
     * Images shorter than the stored screen width or height are scaled to fit the display; taller
     * ones are returned as they are. On a 1080x2400 screen, height 1600 is scaled and height 2600
     * is not.
     */
    private Bitmap getPageBitmap(int page) {
        Bitmap bitmap = BitmapCache.getBitmap(String.valueOf(page));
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
     * When the start preference is off nothing happens here, so prepareBook and
     * checkProgressiveEnd are not reached through this path. Otherwise both buttons check the book
     * with prepareBook and go on to the close flow only if it returns true. The second button also
     * turns the start dialog off.
     */
    private void checkProgressiveStart() {
        boolean isProgressiveMat = AppPreferences.isProgressiveStartDialogVisible(getApplicationContext());
        if (! isProgressiveMat) {
            return;
        }
        DialogInterface.OnClickListener onOkListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean shouldProceed = prepareBook();
                if (shouldProceed) {
                    checkProgressiveEnd();
                }
            }
        };
        DialogInterface.OnClickListener onCancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppPreferences.setProgressiveStartDialogVisible(false, PreviousFlipperActivity.this);
                boolean shouldProceed = prepareBook();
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
        // recordLoadedPages reads middlePage, so this must run after the window has been set or
        // shifted.
        recordLoadedPages();
    }


    // Lowest or highest page number among the entries of the given screen
    private int getEdgePageOfScreen(int screenIndex, boolean lowest) {
        // A screen with no entries leaves the sentinels, so the result is Integer.MAX_VALUE for
        // the lowest page and Integer.MIN_VALUE for the highest. Example: a screen holding pages 7
        // and 8 gives 7 or 8.
        int minPage = Integer.MAX_VALUE;
        int maxPage = Integer.MIN_VALUE;
        for (Object item : pageList) {
            EpubInfo.PageStruct entry = (EpubInfo.PageStruct) item;
            if (screenIndex != entry.getScreen()) {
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
     * Entries whose page equals the argument, in list order. The list is empty for a page outside
     * the book, such as page 0 in a window built around page 1.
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

	/**
	 * ReadingRecord filled by saveReadingNotes and handed to ReadingNotesSyncTask by openBook;
	 * loadBook creates a fresh one each time the screen starts.
	 */
	public static ReadingRecord bookHelper;


	/**
	 * Collects the entries whose screen equals the argument. With two entries, the one with the
	 * higher side ends up first: sides 1 then 2 give [2, 1], and so do sides 2 then 1.
	 * addPageViews sorts a pair by side itself, so the order only decides which entry is polled
	 * first.
	 */
	private LinkedList collectEntriesByPage(int pageNumber) {
		LinkedList<PageStruct> result = new LinkedList<>();
		Iterator pageIterator = pageList.iterator();

		while(pageIterator.hasNext()) {
			PageStruct page = (PageStruct)pageIterator.next();
			int screen = page.getScreen();
			if (pageNumber == screen) {
				if (result.size() == 0) {
					result.add(page);
				} else {
					int resultSide = ((PageStruct)result.peek()).getSide();
					int pageSide = page.getSide();
					if (resultSide <= pageSide) {
						result.addFirst(page);
					} else {
						result.addLast(page);
					}
				}
			}
		}

		return result;
	}


	private void addReadPages() {
		int pageCnt = amountReadPages;
		int increment;

		if(!isLandscape()) {
			increment = 1;
		} else {
			increment = 2;
		}

		amountReadPages = pageCnt + increment;
		KReaderLog.warn("amountReadPages : " + amountReadPages);
	}


	//エンターボタンが押されてない時の処理
	private boolean isNotEnterKey(int keyCode) {
		// Returns false only for 13, the request code openSettings uses. startActivityForResult
		// and onActivityResult use it to clear and restore active around that screen.
		if( 13 == keyCode ){
			return false;
		}
		return true;
	}


	/**
	 * Answers from lastOrientation, the orientation recorded by updateOrientationState, not from
	 * the live configuration. onConfigurationChanged records the new orientation before redrawing.
	 */
	private boolean isLandscape() {
		if(lastOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			return true;
		}

		return false;
	}


	private boolean isAtLastPage() {
		// In landscape a spread shows two pages, so the index resolved from middlePage is also
		// checked against the total.
		if(displayedPage >= bookInfo.getTotalPage()) {
			return true;
		}

		if(!isLandscape()) {
			return false;
		}

		// Example: 10 pages in landscape, with displayedPage 9 on a screen holding pages 9 and 10.
		// The highest page, 10, reaches the total, so this is the last spread.
		int pageNum = getEdgePageOfScreen(middlePage, false);
		return pageNum >= bookInfo.getTotalPage();
	}


	private boolean isInMultiWindow() {
		return isInMultiWindowMode();
	}


	/**
	 * True when the screen has at most one entry, including a screen with none; counting stops at
	 * the second match.
	 */
	private boolean isSinglePageSpread(int screen) {
		Iterator pageIterator = this.pageList.iterator();
		int i = 0;

		while(pageIterator.hasNext()) {
			PageStruct page = (PageStruct)pageIterator.next();
			if(screen == page.getScreen()) {
				++i;
				if(i > 1) {
					return false;
				}
			}
		}

		return true;
	}


	/**
	 * タッチした座標が表示してい る左ページに当てはまるか計算
	 * @return true :左ページ false:別のページ
	 */
	private boolean isTouchOnLeftPage(MotionEvent ev){
		// Only the horizontal span of headerView is tested; the y coordinate plays no part.
		return isTouchOnView(ev, headerView);
	}


	/**
	 * タッチした座標が表示してい る右ページに当てはまるか計算
	 * @return true :右ページ false:別のページ
	 */
	private boolean isTouchOnRightPage(MotionEvent ev){
		// Same test against the horizontal span of bottomPanel.
		return isTouchOnView(ev, bottomPanel);
	}


	/**
	 * Compares the raw screen x with the view's on-screen left and right edges, both inclusive.
	 * Example: left 0 and width 300 accept x from 0 to 300, so a touch on a shared edge matches
	 * both zones and onTouch's left-zone check wins.
	 */
	private boolean isTouchOnView(MotionEvent ev, View pageView){
		boolean result = false;
		final int touchX = (int)ev.getRawX();
		int[] location = new int[2];
		pageView.getLocationOnScreen(location);
		final int left = location[0];
		final int right = left + pageView.getWidth();
		if(left <= touchX && touchX <= right){
			result = true;
		}
		return result;
	}


	/**
	 * 本文要素の幅指定する
	 */
	private void setPageWidth( int pageWidth ){
		// Returns before bindViews has run. Example: tap range 30 with pageWidthRatio 4.32 gives
		// zones 129 px wide and as tall as pageHeight.
		if ( headerView == null ) return;

		headerView.setLayoutParams( new LinearLayout.LayoutParams((int)(pageWidth*pageWidthRatio), pageHeight) );
		bottomPanel.setLayoutParams( new LinearLayout.LayoutParams((int)(pageWidth*pageWidthRatio), pageHeight) );
		adjustLayoutPadding();
		updateLayout();
	}


	/**
	 * Re-measures the page size and resizes the tap zones after delayMs, posted on the calling
	 * thread's looper. A tap range setting that is not a number skips the whole resize.
	 */
	private void scheduleResize(long delayMs){
		try{
			final int width = Integer.parseInt( getViewerSettings().getTapRange() );
			Handler h = new Handler();
			h.postDelayed( new Runnable() {
				@Override
				public void run() {
					updatePageSize();
					setPageWidth( width );
				}
			}, delayMs );
		}catch (NumberFormatException e) {
		}
	}


	/**
	 * Gives both tap zones the first background and hides the two page labels. onResume and the
	 * viewer stop callback use it; showOverlays reverses it and also redoes padding and gravity.
	 */
	private void hideOverlays(){
		if(headerView != null) {
			headerView.setBackgroundResource(2131231528);
			bottomPanel.setBackgroundResource(2131231528);
		}
		if(leftPageLayout != null) {
			leftPageLayout.setVisibility(View.INVISIBLE);
		}
		if(footerBar != null) {
			footerBar.setVisibility(View.INVISIBLE);
		}
	}


	private void showOverlays(){
		if(headerView != null) {
			headerView.setBackgroundResource(2131231529);
			bottomPanel.setBackgroundResource(2131231529);
		}
		if(leftPageLayout != null) {
			leftPageLayout.setVisibility(View.VISIBLE);
		}
		if(footerBar != null) {
			footerBar.setVisibility(View.VISIBLE);
		}
		adjustLayoutPadding();
		updateLayout();
	}


	private void showBottomBar(){
		View bottomBar = findViewById(2131297587);
		bottomBar.setVisibility(View.VISIBLE);
	}


	/**
	 * Both branches make the same immersive and layout calls, with the status bar setting as every
	 * flag. They differ only in the window flags: with the status bar setting on or in
	 * multi-window the window is forced out of fullscreen, otherwise it is made fullscreen.
	 */
	private void applyFullscreen() {
		boolean isFullscreen = getViewerSettings().isStatusbar();

		if(isFullscreen || isInMultiWindow()) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			DisplayCutoutHelper.setImmersiveMode(getViewerSettings().isStatusbar(), getViewerSettings().isStatusbar(), this.getWindow().getDecorView(), isInMultiWindow());
			applyStatusBarLayout(getViewerSettings().isStatusbar(), getViewerSettings().isStatusbar());
			this.updateMenuLayout(getViewerSettings().isStatusbar(), getViewerSettings().isStatusbar());
		} else {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			DisplayCutoutHelper.setImmersiveMode(getViewerSettings().isStatusbar(), getViewerSettings().isStatusbar(), this.getWindow().getDecorView(), isInMultiWindow());
			applyStatusBarLayout(getViewerSettings().isStatusbar(), getViewerSettings().isStatusbar());
			this.updateMenuLayout(getViewerSettings().isStatusbar(), getViewerSettings().isStatusbar());
		}

	}


	/**
	 * 解像度に合わせて画像を拡縮します。
	 * @param origin 元画像
	 * @return 処理結果画像。
	 */
	private Bitmap scaleBitmapToScreen(Bitmap origin) {
		int width = origin.getWidth();
		int height = origin.getHeight();
		float ratoX;
		float ratoY;
		float ratio;
		Display display = this.getWindowManager().getDefaultDisplay();
		float screenWidth = display.getWidth();
		float screenHeight = display.getHeight();
		ratoX = screenWidth / width;
		ratoY = screenHeight / height;
		Matrix matrix = new Matrix();
		// The smaller ratio keeps the whole image inside the display. Example: 800x1200 on a
		// 1080x2400 display gives ratios 1.35 and 2.0, so the result is 1080x1620.
		if(ratoX > ratoY) {
			ratio = ratoY;
		} else {
			ratio = ratoX;
		}

		matrix.postScale(ratio, ratio);
		Bitmap scaleImg = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
		return scaleImg;
	}


	/**
	 * Saves the session into bookHelper and resolves the shown page to a chapter path. Once that
	 * path is stored with the book row, it starts ReadingNotesSyncTask when bookmark sync,
	 * reading-time sync or a completed book calls for it; all three branches start the same task.
	 * saveReadingNotes formats sStartTime and endTime, so both must be set before this runs.
	 */
	final void openBook() {
		// The finish time set by the caller, local or from the server, becomes the end time of the
		// notes.
		endTime = sFinishTime;
		this.saveReadingNotes();
		ChapterNavigator.resolveChapterById(this.getCurrentPage(), this.bookInfo, new ChapterNavigator.NavigationCallback() {
			@Override
			public void onEmpty() {
				if(KReaderLog.enabled) {
					Toast.makeText(PreviousFlipperActivity.this, "しおりの変換に失敗しました " + "sendServer", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onPage(String resourcePath) {
				if(EpubTextUtils.isNullOrEmpty(resourcePath)) {
					return;
				}

				if(book != null) {

					// The resource path is written back with the book's own font size and download
					// flag; if the write fails, nothing is synced.
					boolean succeed = PreviousFlipperActivity.this.bookRepository.insertBook(book, resourcePath, -1L, book.getFontSize(), book.isDownloadComplete(), -1L);
					if(!succeed) {
						return;
					}

					PreviousFlipperActivity.this.book.setAuthorKana(resourcePath);
					if(PreviousFlipperActivity.this.needsLastReadingPoint()) {
						ReadingNotesSyncTask.start(PreviousFlipperActivity.this.getApplicationContext(), bookId, bookHelper, PreviousFlipperActivity.this);
					} else if(PreviousFlipperActivity.this.isSyncReadingInfo()) {
						ReadingNotesSyncTask.start(PreviousFlipperActivity.this.getApplicationContext(), bookId, bookHelper, PreviousFlipperActivity.this);
					} else if(book.isCompleted()) {
						ReadingNotesSyncTask.start(PreviousFlipperActivity.this.getApplicationContext(), bookId, bookHelper, PreviousFlipperActivity.this);
					}
				}
			}
		});
	}


	/**
	 * バーコード画像を表示します。
	 * @param s バーコード化したい文字列
	 */
	private void showPageImage(String s, boolean needBlank) {
		ImageView iv = (ImageView)findViewById(2131296409);
		iv.setImageDrawable(null);
		iv.setImageBitmap(BarcodeBitmaps.createCode128Bitmap(s, needBlank));
		// setImageAlpha takes 0 to 255, so 85 draws the barcode at one third opacity.
		iv.setImageAlpha(85);
	}


	/**
	 * Builds one two-page view for a landscape screen. The entries are sorted by side, side 1 into
	 * the first slot and side 2 into the second, so argument order does not matter, and either may
	 * be missing for a single page. With forceUpdate set, only the images are requested. Callers
	 * pass entries whose side is not 3.
	 */
	private void addPageViews(PageStruct pageLeft, PageStruct pageRight, boolean addFirst, boolean forceUpdate) {
		PageStruct leftSide;
		PageStruct rightSide;
		// Example: pageLeft with side 2 and pageRight with side 1 give leftSide = pageRight and
		// rightSide = pageLeft. pageLeft with side 1 and pageRight null leave rightSide null.
		if(pageLeft.getSide() == 1) {
			leftSide = pageLeft;
		} else {
			leftSide = pageRight;
		}

		if(pageLeft.getSide() == 2) {
			rightSide = pageLeft;
		} else {
			rightSide = pageRight;
		}

		int pageNumber;
		String leftPageName = null;
		String rightPageName = null;
		if(leftSide != null) {
			leftPageName = String.valueOf(leftSide.getPage());
		}

		if(rightSide != null) {
			rightPageName = String.valueOf(rightSide.getPage());
		}

		if(leftPageName != null && rightPageName != null) {
			String[] pages = new String[]{leftPageName, rightPageName};
			loadPageImages(bookId, pages, forceUpdate);
			// The view id is the screen index, taken from whichever entry exists; flips remove
			// views by this id.
			pageNumber = leftSide.getScreen();
		} else if(leftPageName != null) {
			String[] pages = new String[]{leftPageName};
			loadPageImages(bookId, pages, forceUpdate);
			pageNumber = leftSide.getScreen();
		} else {
			String[] pages = new String[]{rightPageName};
			loadPageImages(bookId, pages, forceUpdate);
			pageNumber = rightSide.getScreen();
		}

		if(forceUpdate) {
			return;
		}

		View pageLayout = View.inflate(this, 2131493134, null);

		ImageView imageview = null;
		Bitmap bm;
		if(leftSide != null) {
			imageview = (ImageView)pageLayout.findViewById(2131297357);
			bm = getPageBitmap(leftSide.getPage());
			imageview.setImageBitmap(bm);
			// A missing image shows the slot's progress view, and loadPageImages fills the slot
			// when the image arrives.
			if(bm == null) {
				pageLayout.findViewById(2131297499).setVisibility(View.VISIBLE);
			} else {
				pageLayout.findViewById(2131297499).setVisibility(View.GONE);
				BitmapCache.remove(String.valueOf(leftSide.getPage()));
			}
		} else {
			// An empty slot hides its progress view so that only the slot with a page can show
			// progress.
			pageLayout.findViewById(2131297499).setVisibility(View.GONE);
		}

		if(rightSide != null) {
			imageview = (ImageView)pageLayout.findViewById(2131297358);
			bm = getPageBitmap(rightSide.getPage());
			imageview.setImageBitmap(bm);
			if(bm == null) {
				pageLayout.findViewById(2131297500).setVisibility(View.VISIBLE);
			} else {
				pageLayout.findViewById(2131297500).setVisibility(View.GONE);
				BitmapCache.remove(String.valueOf(rightSide.getPage()));
			}
		} else {
			pageLayout.findViewById(2131297500).setVisibility(View.GONE);
		}

		// the page container two levels above the last image view receives the id and touch handling
		View parent = (LinearLayout)imageview.getParent().getParent();
		parent.setId(pageNumber);
		parent.setOnTouchListener(this);
		if(addFirst) {
			flipper.addView(pageLayout, 0);
		} else {
			flipper.addView(pageLayout);
		}
	}

    private static int retainedValue;


    /**
     * Builds a three-slot window (previous, current, next) around pageNumber and records those
     * indices in firstPage, middlePage and nextPage. In portrait the slots are pages, so page 5
     * gives 4, 5 and 6. In landscape they are spreads, taken from the spread of the first page of
     * pageNumber.
     */
    private LinkedList buildPageWindow(int pageNumber) {
        LinkedList list = new LinkedList<>();
        if (!isLandscape()) {
            firstPage = pageNumber - 1;
            middlePage = pageNumber;
            nextPage = pageNumber + 1;
            list.addAll(findEntriesForPage(firstPage));
            list.addAll(findEntriesForPage(middlePage));
            list.addAll(findEntriesForPage(nextPage));
            return list;
        }
        // In landscape, pageNumber must exist in pageList, because getFirst throws on an empty
        // result. In portrait a missing page just adds nothing, so the window around page 1 holds
        // pages 1 and 2.
        EpubInfo.PageStruct first = (EpubInfo.PageStruct) findEntriesForPage(pageNumber).getFirst();
        firstPage = first.getScreen() - 1;
        middlePage = first.getScreen();
        nextPage = first.getScreen() + 1;
        list.addAll(collectEntriesByPage(firstPage));
        list.addAll(collectEntriesByPage(middlePage));
        list.addAll(collectEntriesByPage(nextPage));
        return list;
    }


    /**
     * Adds the views for one flip step at the front (prepend) or at the back. With preloadOnly
     * set, only the images are requested and no page is counted. Landscape pairs entries the same
     * way drawPages does.
     */
    private void addPages(LinkedList pages, boolean prepend, boolean preloadOnly) {
        if (!isLandscape()) {
            Iterator iterator = pages.iterator();
            while (iterator.hasNext()) {
                addPageView((EpubInfo.PageStruct) iterator.next(), prepend, preloadOnly);
            }
        } else {
            while (pages.size() != 0) {
                EpubInfo.PageStruct page = (EpubInfo.PageStruct) pages.poll();
                // layout type 3 is always shown alone
                if (page.getSide() == 3) {
                    addPageView(page, prepend, preloadOnly);
                    continue;
                }
                EpubInfo.PageStruct pairedPage;
                if (!isSinglePageSpread(page.getScreen())) {
                    pairedPage = (EpubInfo.PageStruct) pages.poll();
                } else {
                    pairedPage = null;
                }
                addPageViews(page, pairedPage, prepend, preloadOnly);
            }
        }
        if (!preloadOnly) {
            addReadPages();
        }
    }


    /**
     * BRIGHTNESS_OVERRIDE_NONE hands brightness back to the device setting.
     */
    private void resetScreenBrightness() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(lp);
    }


    /**
     * In landscape both edge pages of the middle screen are added: a pair 7/8 adds 7 and 8, and a
     * single-page screen adds its page once. In portrait middlePage itself is added. Numbers
     * already listed are skipped.
     */
    private void recordLoadedPages() {
        if(isLandscape()) {
            int leftBookId = getEdgePageOfScreen(middlePage, true);
            if(!loadedPages.contains(leftBookId)) {
                loadedPages.add(leftBookId);
            }
            int rightBookId = getEdgePageOfScreen(middlePage, false);
            if(!loadedPages.contains(rightBookId )) {
                loadedPages.add(rightBookId);
            }
        } else {
            int bookId = middlePage;
            if(!loadedPages.contains(bookId)) {
                loadedPages.add(bookId);
            }
        }
    }


    /**
     * While loading is true, each layout pass of the menu re-applies the system UI. The listener
     * is not removed here.
     */
    private void observeLayoutChanges() {
        menu.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        if (!loading) {
                            return;
                        }
                        updateSystemUiVisibility();
                    }
                });
    }


    /**
     * Builds a single-page view: one page in portrait, or a type-3 page in landscape; null is
     * ignored. Images are requested first. With preloadOnly set nothing is inflated, and the image
     * waits in BitmapCache for a later call.
     */
    private void addPageView(EpubInfo.PageStruct page, boolean prepend, boolean preloadOnly) {
        if (page == null) {
            return;
        }
        String pageId = String.valueOf(page.getPage());
        String[] ids = {pageId};
        loadPageImages(bookId, ids, preloadOnly);
        if (preloadOnly) {
            return;
        }
        View view = View.inflate(this, 2131493133, null);
        ImageView image = (ImageView) view.findViewById(2131297356);
        Bitmap bitmap = getPageBitmap(page.getPage());
        image.setImageBitmap(bitmap);
        if (bitmap == null) {
            view.findViewById(2131297498).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(2131297498).setVisibility(View.GONE);
            BitmapCache.remove(String.valueOf(page.getPage()));
            // in portrait, pages taller than wide are fitted to the view
            if (!isLandscape()) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                if (width < height) {
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            }
        }
        FrameLayout container = (FrameLayout) image.getParent();
        // The id follows the window numbering, screen index in landscape and page number in
        // portrait, so flips and recyclePageImages can find the view by firstPage or nextPage.
        if (isLandscape()) {
            container.setId(page.getScreen());
        } else {
            container.setId(page.getPage());
        }
        container.setOnTouchListener(this);
        if (prepend) {
            flipper.addView(view, 0);
        } else {
            flipper.addView(view);
        }
    }


    /**
     * In right-to-left books the previous button moves forward and the next button backward. The
     * reading direction is read again on every click.
     */
    private void bindFlipButtons() {
        Button prevBtn = (Button) menu.findViewById(2131297718);
        Button nextBtn = (Button) menu.findViewById(2131297432);
        prevBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                boolean isRtl = getReadingDirection().equals("rtl");
                if (isRtl) {
                    flipForward(getReadingDirection());
                } else {
                    flipBackward(getReadingDirection());
                }
            }
        });
        nextBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                boolean isRtl = getReadingDirection().equals("rtl");
                if (isRtl) {
                    flipBackward(getReadingDirection());
                } else {
                    flipForward(getReadingDirection());
                }
            }
        });
    }


    /**
     * Moves the footer once, after the next layout pass: the listener removes itself, and the new
     * y is set two posts later. Example: real height 2400, app height 2280 (navigation bar 120)
     * and a footer 200 px high give y 2080 on API 30+ or with the navigation bar setting, and 2200
     * otherwise. In multi-window the y is the app height minus the footer height.
     */
    private void alignFooterToBottom() {
        footerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        Handler handler = new Handler();
                        Runnable align = new Runnable() {
                            public void run() {
                                Display display = getWindowManager().getDefaultDisplay();
                                Point screenRealPoint = new Point(0, 0);
                                Point screenPoint = new Point(0, 0);
                                display.getRealSize(screenRealPoint);
                                display.getSize(screenPoint);
                                int navigationBarHeight = screenRealPoint.y - screenPoint.y;
                                new Handler().post(new Runnable() {
                                    public void run() {
                                        if (isInMultiWindow()) {
                                            footerView.setY(screenPoint.y - footerView.getHeight());
                                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                                                || getViewerSettings().isNavigationbar()) {
                                            footerView.setY(screenRealPoint.y - navigationBarHeight - footerView.getHeight());
                                        } else {
                                            footerView.setY(screenRealPoint.y - footerView.getHeight());
                                        }
                                    }
                                });
                            }
                        };
                        handler.post(align);
                        footerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }


    // The orientation changed while the screen was away: the pages are rebuilt for it as
    // onConfigurationChanged does.
    private void resumeLoading() {
        recycleNearbyPages();
        drawPages();
    }


    /**
     * Records the current orientation and sets loading to whether it differs from the one recorded
     * before.
     */
    private void updateOrientationState() {
        int lastOrientation = this.lastOrientation;
        int orientation = getResources().getConfiguration().orientation;
        this.lastOrientation = orientation;
        loading = lastOrientation != orientation ? true : false;
    }


    /**
     * Reacts to viewer setting changes by property name. Tap range resizes the zones, and the
     * brightness values set or release the window brightness. Rotation mode unlocks or locks the
     * orientation, and the navigation bar, reverse tap range and expand-footer settings redo their
     * parts of the layout. The labelled blocks are independent if statements, and onStop removes
     * the listener when finishing.
     */
    private void registerPropertyListener() {
        propertyListener = new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent event) {
                final Handler handler = new Handler();

                KReaderLog.error("PreviousFlipperActivity" + " >> " + event.getPropertyName() +
                        "[" + event.getOldValue() +
                        " --> " + event.getNewValue() + "]");
                CONDITION1 :
                if ("tapRange".equals(event.getPropertyName())) {
                    // The new tap range arrives as a string; Integer.parseInt throws
                    // NumberFormatException for a non-numeric value.
                    final int rangePercent = Integer.parseInt((String) event.getNewValue());
                    setPageWidth(rangePercent);
                } // END CONDITION1

                CONDITION2 :
                if ("screenBrightness".equals(event.getPropertyName())) {
                    int rawBrightness = (Integer) event.getNewValue();
                    setScreenBrightness(rawBrightness);
                } // END CONDITION2

                CONDITION3 :
                if ("deviceBrightnessActivation".equals(event.getPropertyName())) {
                    boolean deviceActive = (Boolean) event.getNewValue();
                    if (deviceActive) {
                        resetScreenBrightness();
                    } else {
                        int customBrightness = getViewerSettings().getScreenBrightness();
                        setScreenBrightness(customBrightness);
                    }
                } // END CONDITION3

                CONDITION4 :
                if ("rotationModeOfScreen".equals(event.getPropertyName())) {
                    final boolean reverse = (Boolean) event.getNewValue();
                    // The orientation request is posted to the handler. An IllegalStateException
                    // from it is ignored, and the orientation stays as it was.
                    handler.post(new Runnable() {
                        public void run() {
                            if(reverse) {
                                try {
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                } catch (IllegalStateException e2) {
                                }
                            } else {
                                lockOrientation();
                            }

                        }});
                    menu.setupOrientationCheckBox();
                } // END CONDITION4

                CONDITION5 :
                if ("navigationbar".equals(event.getPropertyName())) {
                    DisplayCutoutHelper.setImmersiveMode(getViewerSettings().isStatusbar(), getViewerSettings().isNavigationbar(), getWindow().getDecorView(), isInMultiWindow());
                } // END CONDITION5

                CONDITION6 :
                if ("reverseTapRange".equals(event.getPropertyName())) {
                    updateLayout();
                } // END CONDITION6

                CONDITION7 :
                if ("expandFooterMenu".equals(event.getPropertyName())) {
                    menu.setExpandMenuVisibility((Boolean)event.getNewValue());
                } // END CONDITION7
            }
        };
        getViewerSettings().addChangeListener(propertyListener);
    }

    private static long lastFlipTime;

    private static double lastScale;


    /**
     * Positions the header and footer menus and sets flipper margins for system bars, cutouts and
     * multi-window. Once heights are measured, a posted step sets the footer menu's y.
     * finalFullscreen acts as the fullscreen state, and coreStopped is the second flag callers
     * pass (the navigation bar or expand-footer setting, or true). Above API 34 applyWindowInsets
     * does this instead.
     */
    private void updateMenuLayout(boolean finalFullscreen, boolean coreStopped) {
        final boolean fullscreen = finalFullscreen;
        // Newer releases lay the menus out from the window insets instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            applyWindowInsets(finalFullscreen, coreStopped);
            return;
        }
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        final Point realSize = new Point(0, 0);
        final Point size = new Point(0, 0);
        defaultDisplay.getRealSize(realSize);
        defaultDisplay.getSize(size);

        // Real size minus app size gives the space the navigation bar takes: its width when it
        // sits at the side in landscape, its height when it sits at the bottom.
        int widthDiff = realSize.x - size.x;
        int heightDelta = realSize.y - size.y;
        // The bottom gap is the height difference when that is positive. Otherwise it is the
        // system bars' bottom inset ignoring visibility on API 30+, and the non-positive
        // difference on older levels. Example: real height 2400 and app height 2280 give 120.
        int menuPopupBottomGapVal = heightDelta > 0 ? realSize.y - size.y : Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? InsetsUtils.getInsetsIgnoringVisibility(WindowInsetsUtils.getWindowInsets(getWindowManager().getCurrentWindowMetrics()), WindowInsets.Type.systemBars()).bottom : realSize.y - size.y;
        boolean isReverseLandscape = DisplayCutoutHelper.isReverseLandscape(getWindow());
        int midValue = DisplayCutoutHelper.getDisplayValue(this);
        // Fullscreen landscape in a single window: the header and footer menus keep off the
        // navigation bar on its side, less the top notch height, so widthDiff 130 with a notch of
        // 80 leaves 50. With gesture navigation no side margin is used.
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
            if (DisplayCutoutHelper.isGestureNavBar()) {
                headerMenuLayoutParams.setMargins(0, headerMenuLayoutParams.topMargin, 0, menuPopupBottomGapVal);
                menuLayoutParams.setMargins(0, menuLayoutParams.topMargin, 0, menuPopupBottomGapVal);
            }
        } else {
            ViewGroup.MarginLayoutParams headerMenuLayoutParams = (ViewGroup.MarginLayoutParams) this.headerMenu.getLayoutParams();
            ViewGroup.MarginLayoutParams menuLayoutParams = (ViewGroup.MarginLayoutParams) this.menu.getLayoutParams();
            headerMenuLayoutParams.setMargins(0, headerMenuLayoutParams.topMargin, 0, 0);
            menuLayoutParams.setMargins(0, menuLayoutParams.topMargin, 0, 0);
        }
        ViewGroup.MarginLayoutParams flipperLayoutParams = (ViewGroup.MarginLayoutParams) this.flipper.getLayoutParams();
        final LinearLayout linFlip = findViewById(R.id.linear_viewpager);
        final ViewGroup.MarginLayoutParams viewflipperLayoutParams = (ViewGroup.MarginLayoutParams) linFlip.getLayoutParams();
        // With coreStopped, a single window and no notch, the flipper gets widthDiff on the
        // navigation bar side and the bottom gap at the bottom. On API 29 in reverse landscape
        // only the flipper gets them, not linear_viewpager.
        if (coreStopped && !isInMultiWindow() && !DisplayCutoutHelper.NotchInfo.hasNotch) {
            if (isReverseLandscape) {
                flipperLayoutParams.setMargins(widthDiff, flipperLayoutParams.topMargin, 0, menuPopupBottomGapVal);
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.Q) {
                    viewflipperLayoutParams.setMargins(widthDiff, viewflipperLayoutParams.topMargin, 0, menuPopupBottomGapVal);
                }
            } else {
                flipperLayoutParams.setMargins(0, flipperLayoutParams.topMargin, widthDiff, menuPopupBottomGapVal);
                viewflipperLayoutParams.setMargins(0, viewflipperLayoutParams.topMargin, widthDiff, menuPopupBottomGapVal);
            }
        } else if (isInMultiWindow() && !ScreenUtils.isLandscape(getApplicationContext())) {
            int flipperBottomMargin = 0;
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                KReaderLog.warn("getWindowVisibleRectTop : " + DisplayCutoutHelper.getVisibleRect(getWindow(), isInMultiWindow()).top);
                if (!DisplayCutoutHelper.NotchInfo.hasNotch) {
                    KReaderLog.warn("topHeight : " + midValue);
                    int visibleTop = DisplayCutoutHelper.getVisibleRect(getWindow(), isInMultiWindow()).top;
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
        } else if (Build.VERSION.SDK_INT != Build.VERSION_CODES.Q && !DisplayCutoutHelper.NotchInfo.hasNotch) {
            flipperLayoutParams.setMargins(0, flipperLayoutParams.topMargin, 0, 0);
            viewflipperLayoutParams.setMargins(0, viewflipperLayoutParams.topMargin, 0, 0);
        } else {
            int menuPopupMiddleGapVal;
            if (coreStopped) {
                menuPopupMiddleGapVal = DisplayCutoutHelper.NotchInfo.topNotchHeight;
            } else {
                menuPopupMiddleGapVal = linFlip.getHeight();
            }
            // Landscape with button navigation: when fullscreen, the side gap is the navigation
            // bar height (with coreStopped) or the bottom notch height; otherwise it is 0.
            // Multi-window sets it to 0 further down.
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
            // Landscape with gesture navigation: the top margin is kept only with the status bar
            // setting on. The bottom margin is the navigation bar height only when fullscreen,
            // single-window and coreStopped.
            if (ScreenUtils.isLandscape(getApplicationContext()) && DisplayCutoutHelper.isGestureNavBar()) {
                int topValue = 0;
                if (getViewerSettings().isStatusbar()) {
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
                    if (isInMultiWindow() || !getViewerSettings().isStatusbar()) {
                        percentHeight = 0;
                    }
                    flipperLayoutParams.setMargins(menuPopupMiddleGapVal, percentHeight, 0, 0);
                    viewflipperLayoutParams.setMargins(menuPopupMiddleGapVal, percentHeight, 0, 0);
                } else {
                    if (isInMultiWindow()) {
                        menuPopupMiddleGapVal = 0;
                    }
                    flipperLayoutParams.setMargins(0, isInMultiWindow() || !getViewerSettings().isStatusbar() ? 0 : percentHeight, menuPopupMiddleGapVal, 0);
                    viewflipperLayoutParams.setMargins(0, 0, menuPopupMiddleGapVal, 0);
                }
            } else {
                // Portrait. navBarHeight is 0 unless coreStopped. On API 34 with a notch, the
                // notch height is added to it when the notch is shorter than it, or shorter than
                // twice it in interaction mode 2: notch 80 and bar 120 give 200. Otherwise, on API
                // 30 and later only fullscreen gets a bottom gap.
                int navBarHeight = 0;
                if (coreStopped) {
                    navBarHeight = DisplayCutoutHelper.getNavBarHeight(getWindow());
                }
                boolean notchView = DisplayCutoutHelper.getNavBarInteractionMode(getApplicationContext()) == 2;
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.UPSIDE_DOWN_CAKE && DisplayCutoutHelper.NotchInfo.hasNotch) {
                    int notchHeight;
                    if (!ScreenUtils.isLandscape(getApplicationContext())) {
                        notchHeight = DisplayCutoutHelper.NotchInfo.topNotchHeight;
                    } else {
                        notchHeight = 0;
                    }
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
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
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
        // Posted so that the menu's measured height is available. In a single window without
        // fullscreen, the footer menu's bottom edge meets the real screen bottom. In fullscreen
        // every branch uses real height minus bottom gap minus menu height, plus the top notch
        // height in portrait: 2400 - 120 - 300 + 80 = 2060.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                int toolbarMarginHeight = 0;

                if (!PreviousFlipperActivity.this.isInMultiWindow()) {
                    if (!fullscreen) {
                        PreviousFlipperActivity.this.menu.setY(realSize.y - PreviousFlipperActivity.this.menu.getHeight());
                        return;
                    }
                    if (!ScreenUtils.isLandscape(PreviousFlipperActivity.this.getApplicationContext())) {
                        toolbarMarginHeight = DisplayCutoutHelper.NotchInfo.topNotchHeight;
                    }
                    if (ScreenUtils.isLandscape(PreviousFlipperActivity.this.getApplicationContext())) {
                        int headerMenuHeight = PreviousFlipperActivity.this.findViewById(R.id.toolbar).getHeight();
                        if (PreviousFlipperActivity.this.getViewerSettings().isStatusbar()) {
                            int headerMenuMarginTop = size.y;
                            PreviousFlipperActivity.this.menu.setY((realSize.y - menuPopupBottomGap) - PreviousFlipperActivity.this.menu.getHeight() + toolbarMarginHeight);
                            return;
                        }
                        PreviousFlipperActivity.this.menu.setY((realSize.y - menuPopupBottomGap) - PreviousFlipperActivity.this.menu.getHeight() + toolbarMarginHeight);
                        return;
                    }
                    PreviousFlipperActivity.this.menu.setY((realSize.y - menuPopupBottomGap) - PreviousFlipperActivity.this.menu.getHeight() + toolbarMarginHeight);
                    return;
                }
                // Multi-window: starts from the app height minus the menu height, and adjusts on
                // API 28 and when the visible area starts at the top. On API 30+ the value becomes
                // the toolbar height minus the menu height. linear_viewpager's height and bottom
                // margin are added last.
                int popupViewPortInitHeight = size.y - PreviousFlipperActivity.this.menu.getHeight();
                int viewertestTop = Build.VERSION.SDK_INT;
                Rect rectView = DisplayCutoutHelper.getVisibleRect(PreviousFlipperActivity.this.getWindow(), PreviousFlipperActivity.this.isInMultiWindow());
                int visibleScreenHeight = rectView.bottom - rectView.top;
                if (size.y != visibleScreenHeight && viewertestTop == 28
                        && (ScreenUtils.isLandscape(PreviousFlipperActivity.this.getApplicationContext()) || rectView.top == 0)) {
                    popupViewPortInitHeight = visibleScreenHeight - PreviousFlipperActivity.this.menu.getHeight();
                }
                int statusBarHeight = DisplayCutoutHelper.getStatusBarHeight(PreviousFlipperActivity.this.getWindow());
                if (rectView.top == 0) {
                    popupViewPortInitHeight -= statusBarHeight;
                    if (!DisplayCutoutHelper.NotchInfo.hasNotch) {
                        if (ScreenUtils.isLandscape(PreviousFlipperActivity.this.getApplicationContext())) {
                            popupViewPortInitHeight = ((popupViewPortInitHeight + statusBarHeight) - size.y) + PreviousFlipperActivity.this.findViewById(R.id.toolbar).getHeight();
                        }
                    } else if (!ScreenUtils.isLandscape(PreviousFlipperActivity.this.getApplicationContext())) {
                        popupViewPortInitHeight = size.y - PreviousFlipperActivity.this.menu.getHeight();
                    } else {
                        popupViewPortInitHeight = ((popupViewPortInitHeight + statusBarHeight) - size.y) + PreviousFlipperActivity.this.findViewById(R.id.toolbar).getHeight();
                    }
                }
                if (viewertestTop >= 30) {
                    popupViewPortInitHeight = PreviousFlipperActivity.this.findViewById(R.id.toolbar).getHeight() - PreviousFlipperActivity.this.menu.getHeight();
                }
                PreviousFlipperActivity.this.menu.setY(popupViewPortInitHeight + linFlip.getHeight() + viewflipperLayoutParams.bottomMargin);
            }
        });
    }


    /**
     * Fills bookHelper from the session: seconds since lastFlipTime, the start rate lastScale, the
     * end rate of displayedPage, and the read rate between them. It also sets start and end pages,
     * the page count, max and min rates, start and end times, and the list of shown pages. Rates
     * are percentages of the total page count.
     */
    private void saveReadingNotes() {
        // readingTime
        long readingTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - lastFlipTime;
        // pageCount
        int pageCount = getTotalPage();
        int endPage = this.displayedPage;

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
        if (1 != this.lastPageIndex) {
            minRate = (((double) (this.lastPageIndex * 100)) / ((double) pageCount));
        }
        bookHelper.setMinRate(minRate);

        // sStartTime and endTime are static and must be set before this runs, or format3339 is
        // called on null.
        bookHelper.setStartTime(sStartTime.format3339(false));
        bookHelper.setEndTime(endTime.format3339(false));
        bookHelper.setPages(this.loadedPages);

        // Debug
        KReaderLog.info("===== EXAMPLECO subscriptionNotes =====");
        KReaderLog.info(AppStrings.currentPageLabel + this.currentPage);
        KReaderLog.info(AppStrings.lastPageIndexLabel + this.lastPageIndex);
        KReaderLog.info(AppStrings.maxRateLabel + bookHelper.getMaxRate());
        KReaderLog.info(AppStrings.minRateLabel + bookHelper.getMinRate());
        KReaderLog.info(AppStrings.startTimeLabel + sStartTime.format3339(false));
        KReaderLog.info(AppStrings.endTimeLabel + endTime.format3339(false));
        KReaderLog.info(AppStrings.pagesLabel + bookHelper.getPagesText());
        KReaderLog.info("=============================");
    }


    /**
     * Used above API 34 instead of the size-difference arithmetic. Multi-window clears all three
     * margins. Otherwise the system bar insets, measured ignoring visibility, set the side margins
     * of the header, footer menu and navigation layout, plus the footer menu's bottom margin. The
     * navigation layout gets a bottom margin only when withNav is set.
     */
    private void applyWindowInsets(boolean withNav, boolean withMarginBottom) {
        LinearLayout llNav = (LinearLayout) findViewById(R.id.ll_nav);
        ViewGroup.MarginLayoutParams headerLp = (ViewGroup.MarginLayoutParams) this.headerMenu.getLayoutParams();
        ViewGroup.MarginLayoutParams menuLp = (ViewGroup.MarginLayoutParams) this.menu.getLayoutParams();
        ViewGroup.MarginLayoutParams navLp = (ViewGroup.MarginLayoutParams) llNav.getLayoutParams();
        if (isInMultiWindow()) {
            headerLp.setMargins(0, 0, 0, 0);
            menuLp.setMargins(0, 0, 0, 0);
            navLp.setMargins(0, 0, 0, 0);
            return;
        }
        WindowInsets windowInsets = WindowInsetsUtils.getWindowInsets(getWindowManager().getCurrentWindowMetrics());
        Insets insetsIgnoreVisibility = InsetsUtils.getInsetsIgnoringVisibility(windowInsets, WindowInsets.Type.systemBars());
        InsetsUtils.getInsetsIgnoringVisibility(windowInsets, WindowInsets.Type.displayCutout());
        headerLp.setMargins(insetsIgnoreVisibility.left, headerLp.topMargin, insetsIgnoreVisibility.right, headerLp.bottomMargin);
        menuLp.setMargins(insetsIgnoreVisibility.left, menuLp.topMargin, insetsIgnoreVisibility.right, insetsIgnoreVisibility.bottom);
        if (!withNav) {
            navLp.setMargins(insetsIgnoreVisibility.left, navLp.topMargin, insetsIgnoreVisibility.right, 0);
        } else {
            navLp.setMargins(insetsIgnoreVisibility.left, navLp.topMargin, insetsIgnoreVisibility.right, insetsIgnoreVisibility.bottom);
        }
    }


    /**
     * Stores progress as a whole percentage of displayedPage over the total: page 150 of 400 gives
     * 37, and page 3 of 400 gives 0, which is raised to 1. Reaching the last page also calls
     * setSample(true). Does nothing while the total is 0 or less.
     */
    private void updateReadingPercent() {
        int allPageNo = this.displayedPage;
        int pageNo = getTotalPage();
        if (KReaderLog.enabled) {
            KReaderLog.debug("setReadingPercent allPageNo val:" + pageNo);
        }
        if (pageNo <= 0) {
            return;
        }
        if (allPageNo == pageNo) {
            BookInfoSource book = this.book;
            book.setSample(true);
        }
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


    /**
     * Saves the current status bar height in preferences when it has changed. The header menu goes
     * to the cutout display value in notched portrait single-window, otherwise there only when
     * hideMenu and single-window, else to 0. In a single window the flipper gets that top margin
     * when there is a notch and hideMenu is set, or when isIrregular is set; otherwise its top
     * margin is 0.
     */
    private void applyStatusBarLayout(boolean hideMenu, boolean isIrregular) {
        int savedStatusbarHeight = AppPreferences.getStatusbarHeight(getApplicationContext());
        int statusbarHeight = DisplayCutoutHelper.getStatusBarHeight(getWindow());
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
            ViewGroup.MarginLayoutParams flParam = (ViewGroup.MarginLayoutParams) this.flipper.getLayoutParams();
            flParam.setMargins(flParam.leftMargin, 0, flParam.rightMargin, flParam.bottomMargin);
        }
        // Android 10 only: move the navigation bar layout depending on the screen orientation
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            LinearLayout layoutNav = (LinearLayout) findViewById(R.id.ll_nav);
            FrameLayout.LayoutParams navLayoutParam = (FrameLayout.LayoutParams) layoutNav.getLayoutParams();
            ViewGroup.MarginLayoutParams navParam = (ViewGroup.MarginLayoutParams) layoutNav.getLayoutParams();
            if (DisplayCutoutHelper.isReverseLandscape(getWindow())) {
                navLayoutParam.gravity = Gravity.TOP;
                navParam.setMargins(0, isIrregular ? cutoutHeight : 0, 0, 0);
            } else {
                navLayoutParam.gravity = Gravity.BOTTOM;
            }
        }
    }


    // Maps a 0-100 value to a window brightness between 0.1 and 1.0
    private void setScreenBrightness(int value) {
        // Examples: 50 gives 0.55, 0 gives 0.1, and 100 gives 1.0.
        float screenBrightness = (value * 0.01f * 0.9f) + 0.1f;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = screenBrightness;
        getWindow().setAttributes(lp);
    }


    private int pendingPage;

    /**
     * First page of the start point as set by setStartReadingPoint; resetReadingState zeroes it.
     */
    private static int sCounter;


    /**
     * Pads the page container so that pages clear system bars and cutouts, and shrinks the tap
     * zones by the vertical padding. Without a notch, the padding is real size minus app size;
     * with a notch, it comes from the status and navigation bar heights. Settings then zero what
     * is hidden. Example in portrait without a notch: real 2400 and app 2280 give a bottom padding
     * of 120, which becomes 0 with the navigation bar setting off.
     */
    private void adjustLayoutPadding(){
        int topPadding = DisplayCutoutHelper.getDisplayValue(PreviousFlipperActivity.this), bottomPadding = 0, rightPadding = 0;
        Display display = getWindowManager().getDefaultDisplay();
        Point appSize = new Point(), realSize = new Point();
        int version = Build.VERSION.SDK_INT;
        display.getRealSize(realSize); display.getSize(appSize);

        // check padding size
        if(isInMultiWindow()){ // in multiwindow -> no paddings except for status bar
                // Multi-window ends in the last else below, which zeroes every padding and leaves
                // the zone heights as they were.
                bottomPadding = rightPadding = 0;
        } else {
            if(!DisplayCutoutHelper.NotchInfo.hasNotch) {
                bottomPadding = realSize.y - appSize.y;
                rightPadding = realSize.x - appSize.x;
            } else {
                // status bar padding and bottom/right padding based on the window
                topPadding = DisplayCutoutHelper.getStatusBarHeightLegacy(getWindow());
                bottomPadding = DisplayCutoutHelper.getNavBarHeight(getWindow());
                rightPadding = DisplayCutoutHelper.getNavBarHeight(getWindow());
            }
            headerView.getLayoutParams().height = realSize.y;
            bottomPanel.getLayoutParams().height = realSize.y;

            // subtract the notch height: from the right in landscape, from the bottom in portrait
            int notchHeight = DisplayCutoutHelper.NotchInfo.topNotchHeight;
            boolean lndsp = ScreenUtils.isLandscape(getApplicationContext());
            if (lndsp) {
                // In landscape on API 30 and below, the notch height comes off the right padding;
                // in portrait it comes off the bottom.
                if (version <= 30) {
                    rightPadding -= notchHeight;
                }
            }
            else {
                bottomPadding -= notchHeight;
            }
        }
        boolean reverseLandscape = DisplayCutoutHelper.isReverseLandscape(getWindow());
        int leftPadding;
        if (!isInMultiWindow() && !DisplayCutoutHelper.NotchInfo.hasNotch) {
            leftPadding = getViewerSettings().isNavigationbar() && reverseLandscape ? rightPadding : 0;
            if (!getViewerSettings().isStatusbar()) {
                topPadding = 0;
            }
            if (!getViewerSettings().isNavigationbar() || reverseLandscape) {
                rightPadding = 0;
            }
            if (!getViewerSettings().isNavigationbar()) {
                bottomPadding = 0;
            }
        }
        else if (DisplayCutoutHelper.NotchInfo.hasNotch && !isInMultiWindow() && ScreenUtils.isLandscape(getApplicationContext())) {
            // notch in landscape: in reverse landscape the right padding moves to the left
            leftPadding = getViewerSettings().isNavigationbar() && reverseLandscape ? rightPadding : 0;
            if (!getViewerSettings().isNavigationbar() || reverseLandscape) {
                rightPadding = 0;
            }
            topPadding = 0;
            bottomPadding = 0;
        }
        else {
            topPadding = bottomPadding = rightPadding = leftPadding = 0;
        }
        // With autoFlip set, gesture navigation in landscape drops both side paddings. Without it,
        // single-window landscape drops the left padding in reverse landscape and the right
        // padding otherwise.
        if (autoFlip && DisplayCutoutHelper.isGestureNavBar() && ScreenUtils.isLandscape(getApplicationContext())) {
            leftPadding = 0;
            rightPadding = 0;
        }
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


    /**
     * Marks where the session started. sCounter becomes displayedPage in portrait, or the lowest
     * page of its screen in landscape. currentPage and lastPageIndex are set to it, and lastScale
     * becomes its percentage of the total (0 for page 1). Example: landscape, 200 pages,
     * displayedPage 41 on a screen with pages 40 and 41 gives sCounter 40 and lastScale 20.0.
     */
    private void setStartReadingPoint(){
        int nWaka, nRange, nMax;
        double dPercent;

        if(pendingPage != Integer.MIN_VALUE) {
            pendingPage = Integer.MIN_VALUE;
        }
        if(!isLandscape()){
            nWaka = sCounter = displayedPage;
        } else {
            // start from the screen of the first page struct of the current page
            sCounter = getEdgePageOfScreen(((EpubInfo.PageStruct)(findEntriesForPage(displayedPage).getFirst())).getScreen(), true);
            if (KReaderLog.enabled) KReaderLog.debug(String.format("%s setStartReadingPoint  currentPageNum=%s, startPageNo=%s", getClass().getSimpleName(), displayedPage, sCounter));
            nWaka = sCounter;
        }

        nRange = 1;
        if(nRange != nWaka){
            nMax = getTotalPage();
            dPercent = (nWaka * 100) / (double)nMax;
            lastScale = dPercent;
        } else { lastScale = 0.0D / getTotalPage();}
        lastPageIndex = currentPage = sCounter;

        return;
    }



    /**
     * With the menus open, the bars are shown and the layout is done for the menus. With them
     * closed, the window returns to the immersive state that the status and navigation bar
     * settings ask for.
     */
    private void setSystemUiState(){
        if(headerMenu.getVisibility() == View.VISIBLE){
            DisplayCutoutHelper.applySystemUiFlags(true, getViewerSettings().isNavigationbar(), PreviousFlipperActivity.this.getWindow().getDecorView(), true, isInMultiWindow(), false);
            applyStatusBarLayout(true, getViewerSettings().isStatusbar());
            updateMenuLayout(true, getViewerSettings().isNavigationbar());
        }
        else {
            DisplayCutoutHelper.setImmersiveMode(getViewerSettings().isStatusbar(), getViewerSettings().isNavigationbar(), PreviousFlipperActivity.this.getWindow().getDecorView(), isInMultiWindow());
            applyStatusBarLayout(getViewerSettings().isStatusbar(), getViewerSettings().isStatusbar());
            updateMenuLayout(getViewerSettings().isNavigationbar(), getViewerSettings().isNavigationbar());
        }
    }


    /**
     * Starts a new session. The flip clock is set to now in seconds, and lastScale -1 marks the
     * start rate as unset until setStartReadingPoint runs. The page counters and the shown-page
     * list are emptied.
     */
    private void resetReadingState(){
        final long flipTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

        lastFlipTime = flipTime;
        lastScale = -1.0d; // not set yet
        sCounter = 0;
        amountReadPages = 0;

        loadedPages = new ArrayList<>();
    }


    /**
     * Recycles the window and two more slots on each side, so window 4, 5, 6 covers 2 to 8; ids
     * without a view are skipped. The shown callers run it before the views are removed or
     * rebuilt.
     */
    private void recycleNearbyPages(){
        recyclePageImages(firstPage);
        recyclePageImages(middlePage);
        recyclePageImages(nextPage);

        for (int i = 1; i <= 2; i++) {
            recyclePageImages(firstPage - i);
            recyclePageImages(nextPage + i);
        }
    }



    /**
     * Starts a session: a new ReadingRecord and cleared counters, then ReadTimeSettingUpdateTask
     * with an empty callback, then the reading position. Without bookmark sync the file path opens
     * now. With it, BookInfoUpdateTask starts and reports back through this activity's callbacks,
     * and completed books also open the file path at once.
     */
    private void loadBook(){
        bookHelper = new ReadingRecord();
        resetReadingState();

        ReadTimeSettingUpdateTask.synchronizedUpdate(this, new ReadTimeSettingUpdateTask.UpdateCallback() {
            @Override
            public void onFinished() {}
        });

        if(!getViewerSettings().isSyncBookmark()){
            openFile(book.getFilePath());
        } else {
            BookInfoUpdateTask.start(getApplicationContext(), bookId, this);
            if(book.isCompleted()){
                openFile(book.getFilePath());
            }
        }
    }



    /**
     * Clears and recycles the bitmaps of the left, centre and right image views in the view whose
     * id is index; both lookups find the same view. The drawable is detached before recycling, so
     * the view does not draw the freed bitmap. Images set from the cache had their cache entries
     * removed when they were placed.
     */
    private void recyclePageImages(int index) {
        View nextScreen = null, cuScreen = null;
        nextScreen = flipper.findViewById(index);
        if(nextScreen != null) {
            ImageView iv_Left = nextScreen.findViewById(R.id.iv_left);
            if (iv_Left != null) {
                Drawable tDraw = iv_Left.getDrawable();
                iv_Left.setImageDrawable(null);
                if (tDraw != null) ((BitmapDrawable) tDraw).getBitmap().recycle();
            }
        }
        // Recycles Center and Right Page
        cuScreen = flipper.findViewById(index);
        if (cuScreen != null) {
            ImageView iv_Center = cuScreen.findViewById(R.id.iv_center);
            if (iv_Center != null) {
                Drawable tDraw = iv_Center.getDrawable();
                iv_Center.setImageDrawable(null);
                if (tDraw != null) ((BitmapDrawable) tDraw).getBitmap().recycle();
            }
            ImageView iv_Right = cuScreen.findViewById(R.id.iv_right);
            if (iv_Right != null) {
                Drawable tDraw = iv_Right.getDrawable();
                iv_Right.setImageDrawable(null);
                if (tDraw != null) ((BitmapDrawable) tDraw).getBitmap().recycle();
            }
        }
    }



    /**
     * Applies brightness (unless the device setting is in charge), tap zone width, requested
     * orientation, notch info and fullscreen flags. onCreate calls it, and so does every attach of
     * the decor view; the tap range string must be numeric here.
     */
    private void applyDisplaySettings(){
        if(!getViewerSettings().isDeviceBrightnessActivation()) {
            setScreenBrightness(getViewerSettings().getScreenBrightness());
        }
        setPageWidth(Integer.parseInt(getViewerSettings().getTapRange()));

        try{
            if(!getViewerSettings().isRotationModeOfScreen()) {
                this.setRequestedOrientation(getViewerSettings().getScreenMode());
            } else {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } catch (IllegalStateException e) {
            // ignored: the current orientation is kept
        }
        DisplayCutoutHelper.resetNotchInfo(this);
        if(getViewerSettings().isStatusbar()){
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



    /**
     * Clearing loaded and active keeps onPause from storing a position or recording a finish time
     * during this close. The reloaded book and bookInfo are handed on before finish runs its own
     * steps.
     */
    private void closeBook(){
        this.loaded = false;
        this.active = false;
        this.book = bookRepository.getBook(this.bookId);
        ((ApplicationStatus)this.getApplication()).setDataRepository(this.bookInfo);
        this.finish();
    }

    private String customUriPosition;


    /**
     * Places the two page labels at opposite edges, swapped when the reverse tap range setting is
     * on, and keeps them off the navigation bar. In a single window it resets the tap zone heights
     * to the real screen height. It then labels the zones for the reading direction. Does nothing
     * while the application has no viewer settings.
     */
    private void updateLayout() {
        EpubViewerSettings settings = ((ApplicationStatus) getApplicationContext()).getViewerSettings();
        if (settings != null) {
            FrameLayout.LayoutParams leftPageLayoutParams;
            FrameLayout.LayoutParams footerBarLayoutParams;
            if (!settings.isReverseTapRange()) {
                leftPageLayoutParams = (FrameLayout.LayoutParams) leftPageLayout.getLayoutParams();
                leftPageLayoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                leftPageLayout.setLayoutParams(leftPageLayoutParams);

                footerBarLayoutParams = (FrameLayout.LayoutParams) footerBar.getLayoutParams();
                footerBarLayoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                footerBar.setLayoutParams(footerBarLayoutParams);
            } else {
                leftPageLayoutParams = (FrameLayout.LayoutParams) leftPageLayout.getLayoutParams();
                leftPageLayoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                leftPageLayout.setLayoutParams(leftPageLayoutParams);

                footerBarLayoutParams = (FrameLayout.LayoutParams) footerBar.getLayoutParams();
                footerBarLayoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                footerBar.setLayoutParams(footerBarLayoutParams);
            }
            Display display = getWindowManager().getDefaultDisplay();
            Point coordinateRealPixels = new Point(0, 0);
            Point coordinateWithoutNavbar = new Point(0, 0);
            display.getRealSize(coordinateRealPixels);
            display.getSize(coordinateWithoutNavbar);
            // width taken by the navigation bar
            int marginRight = coordinateRealPixels.x - coordinateWithoutNavbar.x;

            boolean isReverseLandscape = DisplayCutoutHelper.isReverseLandscape(getWindow());
            int marginLeft;
            if (isInMultiWindow()) {
                marginRight = 0;
                marginLeft = 0;
            } else {
                // navigation bar on the left in reverse landscape, on the right otherwise
                if (getViewerSettings().isNavigationbar() && isReverseLandscape) {
                    marginLeft = marginRight;
                } else {
                    marginLeft = 0;
                }
                // The navigation bar margin goes on the left only in reverse landscape with the
                // navigation bar setting on. It stays on the right only with the setting on and
                // normal orientation.
                if (!getViewerSettings().isNavigationbar() || isReverseLandscape) {
                    marginRight = 0;
                }
            }
            leftPageLayoutParams = (FrameLayout.LayoutParams) leftPageLayout.getLayoutParams();
            footerBarLayoutParams = (FrameLayout.LayoutParams) footerBar.getLayoutParams();

            if (!isReverseLandscape) {
                if (!settings.isReverseTapRange()) {
                    leftPageLayoutParams.setMargins(0, 0, 0, leftPageLayoutParams.bottomMargin);
                    if (DisplayCutoutHelper.NotchInfo.hasNotch) {
                        // With a notch the margin is halved and reduced by 3, so 130 becomes 62.
                        marginRight = marginRight / 2 - 3;
                    }
                    footerBarLayoutParams.setMargins(0, 0, marginRight, footerBarLayoutParams.bottomMargin);
                } else {
                    if (DisplayCutoutHelper.NotchInfo.hasNotch) {
                        marginRight = marginRight / 2 - 3;
                    }
                    leftPageLayoutParams.setMargins(marginLeft, 0, marginRight, leftPageLayoutParams.bottomMargin);
                    footerBarLayoutParams.setMargins(0, 0, 0, footerBarLayoutParams.bottomMargin);
                }
            } else {
                if (!settings.isReverseTapRange()) {
                    if (DisplayCutoutHelper.NotchInfo.hasNotch) {
                        marginLeft = marginLeft / 2 - 3;
                    }
                    leftPageLayoutParams.setMargins(marginLeft, 0, 0, leftPageLayoutParams.bottomMargin);
                    footerBarLayoutParams.setMargins(0, 0, 0, footerBarLayoutParams.bottomMargin);
                } else {
                    leftPageLayoutParams.setMargins(0, 0, 0, leftPageLayoutParams.bottomMargin);
                    if (DisplayCutoutHelper.NotchInfo.hasNotch) {
                        marginLeft = marginLeft / 2 - 3;
                    }
                    footerBarLayoutParams.setMargins(marginLeft, 0, 0, footerBarLayoutParams.bottomMargin);
                }
            }
            leftPageLayout.setLayoutParams(leftPageLayoutParams);
            footerBar.setLayoutParams(footerBarLayoutParams);

            display.getRealSize(coordinateRealPixels);
            display.getSize(coordinateWithoutNavbar);
            if (isInMultiWindow() == false) {
                headerView.getLayoutParams().height = coordinateRealPixels.y;
                bottomPanel.getLayoutParams().height = coordinateRealPixels.y;
            }

            // Directions other than rtl and ltr, including the empty one returned before bookInfo
            // is set, leave the labels unchanged.
            String direction = getReadingDirection();
            if (direction.equals("rtl")) {
                if (KReaderLog.enabled) {
                    KReaderLog.debug("taptap rev toleft");
                }
                leftPageLabel.setText(getString(2131756554));
                rightPageLabel.setText(getString(2131756555));
            } else if (direction.equals("ltr")) {
                if (KReaderLog.enabled) {
                    KReaderLog.debug("taptap rev toright");
                }
                leftPageLabel.setText(getString(2131756555));
                rightPageLabel.setText(getString(2131756554));
            }
        }
    }


    /**
     * loaded is set as soon as the position is requested, while encodeBookmark may still be
     * resolving it.
     */
    private void openFile(String position) {
        encodeBookmark(position);
        loaded = true;
    }


    /**
     * Uses the real display size in a single window and the app window size in multi-window.
     * pageWidthRatio is 0.4% of the width, so 1080 gives 4.32.
     */
    private void updatePageSize() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point coordinateRealPixels = new Point(0, 0);
        if (isInMultiWindow() == false) {
            display.getRealSize(coordinateRealPixels);
            int width = coordinateRealPixels.x;
            pageHeight = coordinateRealPixels.y;
            pageWidthRatio = width * 0.4F / 100.0F;
        } else {
            display.getSize(coordinateRealPixels);
            int width = coordinateRealPixels.x;
            pageHeight = coordinateRealPixels.y;
            pageWidthRatio = width * 0.4F / 100.0F;
        }
    }


    @Override
    public void showReadingPointError() {
        Toast.makeText(this, 2131756006, Toast.LENGTH_SHORT).show();
        openFile(book.getReadingPosition());
    }


    public void onSyncStarted() {}


    public void onSyncCancelled() {}


    @Override
    public void onDownloadComplete(String productCode, BookEntry productInfo) {
        super.onDownloadComplete(productCode, productInfo);
        ProductInfo.ProductType normalBook = ProductInfo.ProductType.PRODUCT_NORMAL_BOOK;
        if (!productCode.equals(bookId)) {
            return;
        }
        if (normalBook != productInfo.getProductType()) {
            return;
        }
        if (pageSettings == null) {
            checkProgressiveEnd();
            return;
        }
        if (pageSettings.isDialogShowing()) {
            return;
        }
        checkProgressiveEnd();
    }


    /**
     * Reports displayedPage, which openBook and onPause resolve to a chapter to store the reading
     * position.
     */
    public int getCurrentPage() {
        return displayedPage;
    }


    @Override
    public void showBookmarkPage() {}


    /**
     * Empty while bookInfo has not arrived, so callers comparing it with rtl take their
     * left-to-right branch.
     */
    public String getReadingDirection() {
        EpubInfo bookInfo = this.bookInfo;
        if (bookInfo != null) {
            return bookInfo.getDirection();
        }
        return "";
    }


    public int getTotalPage() {
        return bookInfo.getTotalPage();
    }


    /**
     * Pages are 1-based and valid from 1 to the total page count inclusive. displayedPage is
     * updated before rendering so the render, header and seek bar all use the new page.
     * Out-of-range input only shows a dialog and leaves the page unchanged.
     */
    public void jumpToPage(int page) {
        if (page >= 1 && getTotalPage() >= page) {
            this.displayedPage = page;
            this.currentPage = page;
            drawPages();
            headerMenu.updatePageText();
            menu.setSeekBarProgress(this.displayedPage);
            return;
        }
        new AlertDialog.Builder(this).setMessage(2131756194).setPositiveButton(2131756185, null).show();
    }


    public void hideMenus() {
        menu.hide();
        headerMenu.setVisibility(View.GONE);
    }


    /**
     * Without the start flag, the plan type decides. With it, only a launch with
     * IsBookVersionUpModeHispeedBook gives true.
     */
    protected boolean isHispeedAccessAllowed() {
        if (hasStartFlag == false) {
            if (EpubDownloadHelper.getPlanType(getApplicationContext(), book) == BookFormat.HISPEED) {
                return true;
            }
            return false;
        }
        return bookmarkAdded;
    }


    @Override
    public void onMarkMemoSuccess() {}


    /**
     * Returns true only when LoginState.needsLogin is true, the book row exists and the book
     * reports itself available. Callers run the close flow or save notes only then. It also
     * refreshes book from the store.
     */
    public boolean prepareBook() {
        if (!LoginState.needsLogin(this)) {
            return false;
        }

        book = bookRepository.getBook(bookId);
        if (book == null) {
            return false;
        }

        return book.isAvailable(this);
    }


    @Override
    public void onLastReadingPointLoginFailed() {
        Toast.makeText(this, 2131756004, Toast.LENGTH_SHORT).show();
    }


    public void onUploadStarted() {}


    public void onSyncUnavailable() {
        // shown only once per process
        if (ReadingNotesSyncTask.taskIdle) {
            return;
        }
        Toast.makeText(this, 2131756344, Toast.LENGTH_SHORT).show();
        ReadingNotesSyncTask.taskIdle = true;
    }


    @Override
    public void showReadingPoint() {
        String serverPosition = bookRepository.getTitle(bookId);
        String localPosition = book.getReadingPosition();
        if (EpubTextUtils.isNullOrEmpty(bookFilePath)) {
            if (serverPosition == null) {
                if (KReaderLog.enabled) {
                    Toast.makeText(this,
                            "\u2606\u30b5\u30fc\u30d0\u306e\u3057\u304a\u308a\u60c5\u5831\u306a\u3057", Toast.LENGTH_SHORT)
                            .show();
                }
                openFile(localPosition);
                return;
            }
            if (!EpubTextUtils.isNullOrEmpty(book.getReadingPosition())) {
                if (ChapterNavigator.stripMarker(localPosition).equals(ChapterNavigator.stripMarker(serverPosition))) {
                    openFile(localPosition);
                    return;
                }
            }
            // server position differs from the local one
            Toast.makeText(this, 2131756005, Toast.LENGTH_SHORT).show();
            openFile(serverPosition);
            return;
        }
        if (KReaderLog.enabled) {
            Toast.makeText(this, "\u2606\u30ab\u30b9\u30bf\u30e0URI\u306e\u3057\u304a\u308a\u60c5\u5831\u5f15\u7528", Toast.LENGTH_SHORT)
                    .show();
        }
        openFile(bookFilePath);
    }


    @Override
    protected BookshelfStore2 createMenuModel() {
        return null;
    }


    public void onUploadFinished() {}


    public void onDownloadFinished() {}

    public static final String TAG = PreviousFlipperActivity.class.getSimpleName();


    /**
     * Moves one slot forward unless the last page or spread is shown. It drops the oldest view,
     * adds the view after the window (counted as read), requests one more slot's images without a
     * view, and slides to the new middle. In portrait, window 4, 5, 6 loses view 4, gains 7 and
     * preloads 8, becoming 5, 6, 7 with child 1 at page 6. From page 1, children [1, 2] become [1,
     * 2, 3].
     */
    public void flipForward(String transitionName) {
        if (!isAtLastPage()) {
            // Remove the oldest (first) page
            recyclePageImages(firstPage);
            flipper.removeView(findViewById(firstPage));

            // Pre-load next two pages
            boolean landscape = isLandscape();
            if (landscape) {
                LinkedList images = new LinkedList(collectEntriesByPage(nextPage + 1));
                addPages(images, false, false);

                // Check if we still need to add (nextPage + 2)
                LinkedList middleEntries = collectEntriesByPage(middlePage);
                LinkedList nextEntries = collectEntriesByPage(nextPage);
                int count = middleEntries.size() + nextEntries.size();

                // As in drawPages, the next screen is preloaded only when the middle and next
                // screens together hold fewer than three entries.
                if (count < 3) {
                    images = new LinkedList(collectEntriesByPage(nextPage + 2));
                    addPages(images, false, true);
                }
            } else {
                for (int i = 1; i <= 2; i++) {
                    LinkedList images = new LinkedList(findEntriesForPage(nextPage + i));
                    boolean isSecondPage = (i > 1);
                    addPages(images, false, isSecondPage);
                }
            }

            // Set animation
            if (transitionName.equals("rtl")) {
                flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left));
                flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_right));
            } else {
                flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
                flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left));
            }

            firstPage = middlePage;
            middlePage = nextPage;
            nextPage = nextPage + 1;

            // Child 1 is the middle of the three-view window, which is now middlePage.
            flipper.setDisplayedChild(1);

            boolean landscapeCheck = isLandscape();
            // In landscape, displayedPage becomes the lowest page of the new middle screen, so
            // pages 11 and 12 show as 11.
            int newDisplayedPage = landscapeCheck ? getEdgePageOfScreen(middlePage, true) : middlePage;
            displayedPage = newDisplayedPage;

            headerMenu.updatePageText();
            menu.setSeekBarProgress(displayedPage);
        } else {
            // At the end nothing moves; the read range is still updated below.
            flipper.stopFlipping();
        }

        // As at the end of drawPages: the pages now shown join the read range.
        updateReadRange();
    }


    /**
     * Mirror of flipForward, allowed while displayedPage is above 1. It drops the newest view,
     * prepends the slot before the window (counted) and preloads the one before that, then slides
     * back. In portrait, window 5, 6, 7 loses view 7, gains 4 at the front and preloads 3, leaving
     * 4, 5, 6 with child 1 at page 5.
     */
    public void flipBackward(String transition) {
        if (1 < displayedPage) {
            recyclePageImages(nextPage);
            flipper.removeView(findViewById(nextPage));

            boolean landscape = isLandscape();
            if (landscape) {
                LinkedList oldestPages = new LinkedList(collectEntriesByPage(firstPage - 1));
                addPages(oldestPages, true, false);
                LinkedList middleEntries = collectEntriesByPage(middlePage);
                LinkedList nextEntries = collectEntriesByPage(nextPage);
                int totalEntry = middleEntries.size() + nextEntries.size();

                if (totalEntry < 3) {
                    oldestPages = new LinkedList(collectEntriesByPage(firstPage - 2));
                    addPages(oldestPages, true, true);
                }
            } else {
                for (int attempt = 1; attempt <= 2; attempt++) {
                    LinkedList images = new LinkedList(findEntriesForPage(firstPage - attempt));
                    boolean isSecondPage = (attempt > 1);
                    addPages(images, true, isSecondPage);
                }
            }

            // Set animation
            if (transition.equals("rtl")) {
                flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
                flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left));
            } else {
                flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left));
                flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_right));
            }

            nextPage = middlePage;
            middlePage = firstPage;
            firstPage = firstPage - 1;

            // The first page has no earlier page before it in the flipper
            if (middlePage == 1) {
                // Example: flipping back from window 1, 2, 3 to middle 1 removes view 3, and the
                // slot before 1 has no entries. The children are [1, 2], and page 1 is child 0.
                flipper.setDisplayedChild(0);
            } else {
                flipper.setDisplayedChild(1);
            }

            boolean landscapeCheck = isLandscape();
            int newDisplayedPage;
            if (landscapeCheck) {
                // Going back shows the highest page of the middle screen, so pages 11 and 12 show
                // as 12.
                newDisplayedPage = getEdgePageOfScreen(middlePage, false);
            } else {
                newDisplayedPage = middlePage;
            }

            displayedPage = newDisplayedPage;
            headerMenu.updatePageText();
            menu.setSeekBarProgress(displayedPage);
        } else {
            flipper.stopFlipping();
        }

        // As at the end of drawPages: the pages now shown join the read range.
        updateReadRange();
    }


    public void setNavButtonsEnabled(boolean enabled) {
        findViewById(R.id.button_left_page_turn).setEnabled(enabled);
        findViewById(R.id.button_right_page_turn).setEnabled(enabled);
        findViewById(R.id.button_up_prev).setEnabled(enabled);
    }


    @Override
    protected void onDataReady() {
    }


    @Override
    protected void onStartupComplete() {
        if (prepareBook()) {
            if (pageSettings == null) {
                checkProgressiveEnd();
            } else if (!pageSettings.isDialogShowing()) {
                checkProgressiveEnd();
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Clear the page view held by the application
        ApplicationStatus applicationStatus = (ApplicationStatus) getApplication();
        applicationStatus.setPageView(null);

        if (!isNotEnterKey(requestCode)) {
            active = true;
        }

        if (prepareBook()) {
            checkProgressiveEnd();
        }

        if ((requestCode == 13) && (RESULT_OK == resultCode)) {
            boolean result_tapSettingFlag = data.getBooleanExtra("tapSettingOff", false);
            if (result_tapSettingFlag) {
                menu.hide();

                headerMenu.setVisibility(View.GONE);
                alignFooterToBottom();

                setNavButtonsEnabled(false);

                applyFullscreen();

                // Hint animation over the tap area after tap settings were turned off
                final View tapArea = findViewById(R.id.layout_tap_area);
                tapArea.setBackgroundResource(R.drawable.tap_area_shadow);

                final AlphaAnimation alphaAnimation = new AlphaAnimation(1.0F, 0.0F);
                alphaAnimation.setDuration(1000L);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        tapArea.setBackgroundResource(0);
                    }
                });

                final ImageView arrow = (ImageView) findViewById(R.id.arrow);
                float scale = getResources().getDisplayMetrics().density;
                TranslateAnimation translateAnimation = new TranslateAnimation(0.0F, 0.0F, -20.0F * scale, -60.0F * scale);
                translateAnimation.setDuration(1000L);
                translateAnimation.setRepeatCount(2);
                translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        arrow.setVisibility(View.GONE);
                        tapArea.startAnimation(alphaAnimation);
                    }
                });
                arrow.setVisibility(View.VISIBLE);
                arrow.startAnimation(translateAnimation);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * autoFlip makes the next onResume keep the current start point. Request code 13 makes
     * startActivityForResult clear active while the settings screen is open.
     */
    public void openSettings() {
        autoFlip = true;
        Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
        i.putExtra("comicFlag", true);
        i.putExtra("comicViewerFlag", isComicViewer());
        i.putExtra("previousFlag", true);
        startActivityForResult(i, 13);
    }


    /**
     * The end of the finish path that fetched the server time (TimezoneInitRunnable): finish()
     * returned there without closing the screen.
     */
    final void afterPageDataShown() {
        super.finish();
    }


    // This flipper is not the comic viewer; PageViewActivity passes isPagingSupported, which only
    // a comic viewer turns on.
    private boolean isComicViewer() {
        return false;
    }


    @Override
    public void finish() {
        endTime = new Time();
        endTime.setToNow();

        ChapterNavigator.clearSession();

        recycleNearbyPages();

        Serializable callingCls = getIntent().getSerializableExtra("restartCallingActivity");
        if (prepareBook()) {
            saveReadingNotes();

            if (callingCls == MyBookListActivity.class) {
                BookshelfListActivity.restartFromViewer(this, true, bookId, false, true, hasStartFlag);
            } else if (callingCls == DownloadStatusActivity.class) {
                DownloadStatusActivity.requestRefresh();
            } else if (callingCls == BookDetailViewActivity.class) {
                if (debugMode) {
                    BookshelfViewPagerActivity.startMyBookListWithFlags(this, true, bookId, false, true,
                                                         hasStartFlag);
                } else {
                    BookDetailViewActivity.setSharedData(true, book, bookRepository);
                }
            } else {
                BookshelfViewPagerActivity.notifyViewerClosed(bookId, true);
            }
        } else if ((book == null) || (!book.isCompleted())) {
            returnToCaller(callingCls);
        } else {
            boolean isOnline = NetworkUtils.isNetworkAvailable(this);
            if (!isOnline) {
                returnToCaller(callingCls);
            } else {
                active = false;

                Handler timezoneHandler = new Handler();
                Thread thread = new Thread(new TimezoneInitRunnable(this, timezoneHandler, callingCls));
                thread.start();
                return;
            }
        }

        super.finish();
    }


    @Override
    public void onLastReadingPointSuccess() {
        if (KReaderLog.enabled) {
            Toast.makeText(this, "☆しおり送信に成功しました。", Toast.LENGTH_SHORT).show();
        }

    }


    @Override
    public void onLastReadingPointError() {
        Toast.makeText(this, R.string.epub_last_reading_point_save_error, Toast.LENGTH_SHORT).show();
    }


    @Override
    public boolean needsLastReadingPoint() {
        return getViewerSettings().isSyncBookmark();
    }


    @Override
    public void onMaintenance() {
        openFile(book.getFilePath());
    }


    @Override
    public boolean needsBookmark() {
        return false;
    }


    @Override
    public boolean needsMarkMemo() {
        return false;
    }


    // needsBookmark and needsMarkMemo answer false, so the sync tasks never report bookmark or
    // mark-memo results to this viewer; these callbacks have nothing to do.
    @Override
    public void showBookmarkError() {
    }

    @Override
    public void showBookmarkMemo() {
    }

    @Override
    public void onMarkMemoError() {
    }

    @Override
    public void onMarkMemoLoginFailed() {
    }

    @Override
    public void onBookmarkError() {
    }

    @Override
    public void onBookmarkLoginFailed() {
    }

    @Override
    public void onBookmarkInputError() {
    }


    @Override
    public void onBookmarkSuccess() {
    }


    @Override
    public void onServerMaintenance() {
    }


    @Override
    public void onSubscriptionStatusUpdated() {
        super.onSubscriptionStatusUpdated();
        if ((book != null) && (book.isCompleted())) {
            KReaderLog.debug("★PreviousFlipperActivity KadoSubscription book close★");
            MyBookListActivity.markRefreshNeeded();
            debugMode = true;
            finish();
        } else {
            MyBookListActivity.markRefreshNeeded();
        }

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (lastOrientation == newConfig.orientation) {
            return;
        }

        // Rebuild the pages for the new orientation
        updateOrientationState();

        recycleNearbyPages();

        drawPages();

        scheduleResize(0L);

        updateSystemUiVisibility();

        alignFooterToBottom();
    }


    /**
     * Static holder for one start hook. onCreate installs it, dispatchStart runs it if present,
     * and onStop clears it when the activity finishes. Being static, it outlives the instance
     * until it is cleared.
     */
    public abstract static class ViewerCallbacks {
        private static ViewerAction mCallback = null;

        public static void dispatchStart() {
            if (mCallback != null) mCallback.onStart();
        }

        public static void setCallback(ViewerAction mCallback) {
            ViewerCallbacks.mCallback = mCallback;
        }

        public interface ViewerAction {
            void onStart();
        }
    }



    /**
     * Intent extra name for the book uuid that onCreate reads.
     */
    public static final String LOG_TAG = BOOK_UUID_KEY;

    /**
     * Salted digest of the NamedNumber's number, sent with every image request.
     */
    private byte[] keyApi;

    private BookshelfStore2 db;

    private EpubInfo ePubInfo;

    /**
     * Book uuid from the intent; bookId holds the same value.
     */
    private String userId;

    private DatabaseHelper mDBHelper;

    /**
     * Default uncaught-exception handler found in onCreate; onStop puts it back when the activity
     * finishes.
     */
    private Thread.UncaughtExceptionHandler previousCrashHandler;

    /**
     * Finish time of the current stretch. onPause and the start hook set it locally, a worker
     * thread may replace it with server time, and openBook copies it to endTime.
     */
    static Time sFinishTime;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each attach of the decor view refreshes the cutout info and reapplies the display
        // settings.
        getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // View がアタッチされたタイミングで最新化
                DisplayCutoutHelper.applyCutoutInfo(PreviousFlipperActivity.this);
                applyDisplaySettings();
            }

            @Override
            public void onViewDetachedFromWindow(View v) { }
        });

        debugMode = false;

        ApplicationStatus applicationStatus = (ApplicationStatus) getApplicationContext();

        BookDownloadManager.clearCurrentDownload();
        DialogUtils.dismissCurrent();

        Display disp = this.getWindowManager().getDefaultDisplay();
        Point realsize = new Point(0,0);

        boolean isInMultiWindowMode = false;

        isInMultiWindowMode = isInMultiWindow();

        // Multi-window uses the app window size, otherwise the full real size; getPageBitmap
        // compares image heights with these.
        if (isInMultiWindowMode) {
            disp.getSize(realsize);
        } else {
            disp.getRealSize(realsize);
        }

        screenWidth = realsize.x;
        screenHeight = realsize.y;

        // Blocks screenshots and screen recording where the build requires it
        if (BuildVariant.isThBuild()) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_simple);

        DisplayCutoutHelper.setActivity(this);

        flipper = (ViewFlipper) findViewById(R.id.flipper);
        headerMenu = (PreviousHeaderMenu) findViewById(R.id.epub_viewer_header);
        headerMenu.setVisibility(View.GONE);
        menu = (PreviousMenu) findViewById(R.id.epub_viewer_menu);
        menu.hide();
        Intent intent = this.getIntent();
        mDBHelper = new DatabaseHelper(this.getApplicationContext());
        SQLiteDatabase sqliteDatabase = mDBHelper.getWritableDatabase();
        db = new BookDatabase(sqliteDatabase);
        // The store and the uuid are read as bookRepository and bookId elsewhere in the class.
        bookRepository = db;
        userId = intent.getStringExtra(LOG_TAG);
        bookId = userId;
        book = db.getBook(userId);
        String epubNotice = intent.getStringExtra(EXTRA_NOTICE);

        // For completed books the custom path is URL-decoded and also stored on the book through
        // setAuthorKana; for other books it is kept as passed.
        if (book.isCompleted()) {
            bookFilePath = Uri.decode(intent.getStringExtra(CUSTOM_URI_PARAM_KEY));
            if (bookFilePath != null) {
                book.setAuthorKana(bookFilePath);
            }
        } else {
            bookFilePath = intent.getStringExtra(CUSTOM_URI_PARAM_KEY);
        }

        String bookVersionUpMode = intent.getStringExtra(BOOK_VERSION_UP_FLAG_KEY);
        if (! EpubTextUtils.isNullOrEmpty(bookVersionUpMode)) {
            hasStartFlag = true;
        }
        if ("IsBookVersionUpModeHispeedBook".equals(bookVersionUpMode)) {
            bookmarkAdded = true;
        }

        bookTitle = intent.getStringExtra(PASSPHRASE_KEY);
        NamedNumber passPhraseEpubInfo = (NamedNumber) intent.getSerializableExtra(DEOBFUSCATION_KEYS_KEY);
        bookKey = passPhraseEpubInfo.getLabel();
        keyApi = CryptoHelper.digestWithSalt(passPhraseEpubInfo.getNumber());
        String userId2 = String.valueOf(ChapterNavigator.getCurrentPage());
        // A value reading "null" finishes the activity, but onCreate carries on after finish()
        // here. Otherwise the value is turned into the checked code that onResume draws as a
        // barcode.
        if(userId2.equals("null")){
            if (KReaderLog.enabled) {KReaderLog.debug("lost memberId");}
            finish();
        } else {
            bookTitle2 = CheckedCodes.generateCheckedCode(userId2);
        }

        bindViews();
        registerPropertyListener();
        // The page size is measured before applyDisplaySettings sizes the page views with it.
        updatePageSize();
        applyDisplaySettings();
        setupTouchListeners();

        // Start shows the bottom bar, stop hides the overlays, and reset shows them again.
        applicationStatus.setViewerCallback(new PageViewActivity.ActionCallbacks() {
            @Override
            public void onStart() {
                showBottomBar();
            }

            @Override
            public void onStop() {
                hideOverlays();
            }

            @Override
            public void onReset() {
                showOverlays();
            }
        });

        // The tutorial dialog is shown only the first time the viewer opens
        boolean flag = AppPreferences.isTutorialForViewVisible(this);
        // A true flag means the tutorial was already seen, so the progressive-start check runs
        // now. Otherwise the tutorial shows, the flag is set, and the check runs when the tutorial
        // is dismissed.
        if (flag) {
            checkProgressiveStart();
        } else {
            pageSettings = new PagePreviewDialogFragment();
            pageSettings.setDismissListener(new PagePreviewDialogFragment.DismissCallback() {
                @Override
                public void onDismissed() {
                    checkProgressiveStart();
                    pageSettings = null;
                }
            });
            pageSettings.show(getSupportFragmentManager(), "tutorialDialog");

            AppPreferences.setTutorialForViewVisible(this, true);
        }

        // Clears cached state once on a crash, then hands over to the previous handler
        final Thread.UncaughtExceptionHandler previousUEH = Thread.getDefaultUncaughtExceptionHandler();
        previousCrashHandler = previousUEH;
        Thread.setDefaultUncaughtExceptionHandler (
                new Thread.UncaughtExceptionHandler() {

                    // Guards the cleanup so that a second crash through this handler skips it; the
                    // previous handler is called in every case.
                    private volatile boolean handlingCrash = false;

                    @Override
                    public void uncaughtException (Thread thread, Throwable ex) {
                        try {
                            if (!handlingCrash) {
                                handlingCrash = true;

                                ChapterNavigator.clearCurrentPage();
                                BitmapCache.clear();
                            }
                        } finally {
                            previousUEH.uncaughtException(thread, ex);
                        }
                    }
                }
        );

        try {
            ePubInfo = new EpubInfo(new JSONObject(epubNotice));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Every page lookup scans this list, so it has to be set before any draw.
        pageList = ePubInfo.getPageStructs();

        // Starts with an empty cache so that no images from an earlier book are shown.
        BitmapCache.clear();

        // With bookmark sync off, the position opens here: a completed book opens only a custom
        // path if one was passed, and other books open their file path. loadBook, run from
        // onStart, also opens a position.
        if (! needsLastReadingPoint()) {
            if (book.isCompleted()) {
                if (!EpubTextUtils.isNullOrEmpty(bookFilePath)) {
                    openFile(bookFilePath);
                }
            } else {
                openFile(book.getFilePath());
            }
        }

        // Start hook: records the finish time and runs openBook. For a completed book while
        // online, the server time is fetched on a worker thread first and openBook is posted back
        // to the main thread.
        ViewerCallbacks.setCallback(new ViewerCallbacks.ViewerAction() {
            @Override
            public void onStart() {
                sFinishTime = new Time();
                sFinishTime.setToNow();
                if (book == null) {
                    openBook();
                } else if (! book.isCompleted()) {
                    openBook();
                } else {
                    boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(PreviousFlipperActivity.this);
                    if (! isNetworkAvailable) {
                        openBook();
                        return;
                    }
                    // Fetches the server time off the main thread, then opens the book on it
                    final Handler handler = new Handler();
                    Thread thr = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                sFinishTime = SystemTimeRequest.getSystemTime(PreviousFlipperActivity.this);
                                sFinishTime.switchTimezone("Asia/Tokyo");
                            } catch (EpubException e) {
                                KReaderLog.info(e.toString());
                            }

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    openBook();
                                }
                            });
                        }
                    });
                    thr.start();
                }
            }
        });

        // A server error code in the stored description hides the SNS cooperation entry of the
        // header menu.
        String description = db.findBook(this.userId).getDescription();
        if (StatusCodes.isServerErrorCode(description)) {
            headerMenu.setSNSCooperationVisible(false);
        }

        observeLayoutChanges();

        orientationHelper = new OrientationTracker();
        orientationListener = new OrientationEventListener(this.getApplicationContext(), SensorManager.SENSOR_DELAY_UI) {
            private int eventCount;
            private int lastRotation;

            @Override
            public void onOrientationChanged(int orientation) {
                boolean isInMultiWindowMode = false;

                isInMultiWindowMode = isInMultiWindow();

                if (!isInMultiWindowMode) {
                    // Only every tenth event is looked at
                    eventCount++;
                    if (eventCount < 10) {
                        return;
                    }
                    eventCount = 0;

                    // The layout is redone only when the display rotation differs from the last
                    // one seen; the tracker receives every examined reading.
                    boolean changed = false;

                    int rotation = getWindow().getWindowManager().getDefaultDisplay().getRotation();
                    if (rotation != lastRotation) {
                        changed = true;
                    }
                    lastRotation = rotation;

                    orientationHelper.updateRotation(orientation);
                    if (!changed) {
                        return;
                    }

                    adjustLayoutPadding();
                    updateLayout();
                    if (headerMenu.getVisibility() == View.VISIBLE) {
                        applyStatusBarLayout(true, getViewerSettings().isStatusbar());
                        updateMenuLayout(true, getViewerSettings().isExpandFooterMenu());
                    } else {
                        applyStatusBarLayout(getViewerSettings().isStatusbar(), getViewerSettings().isStatusbar());
                        updateMenuLayout(getViewerSettings().isExpandFooterMenu(), getViewerSettings().isExpandFooterMenu());
                    }
                    return;
                }

                // In multi-window, API 28 and lower ignore the readings.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    return;
                }

                // In multi-window mode only a turn by 180 degrees is handled here
                int rotation = getWindow().getWindowManager().getDefaultDisplay().getRotation();
                if (lastRotation == Surface.ROTATION_90 && rotation == Surface.ROTATION_270) {
                    updateSystemUiVisibility();
                } else if (lastRotation == Surface.ROTATION_270 && rotation == Surface.ROTATION_90) {
                    updateSystemUiVisibility();
                }

                lastRotation = rotation;
            }
        };

        // Keeps the screen on unless automatic screen lock is enabled
        boolean tempBoolean = AppPreferences.isAutoLockScreen(this);
        if (! tempBoolean) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        recycleNearbyPages();
        flipper.removeAllViews();

        if (isFinishing()) {
            ChapterNavigator.clearCurrentPage();
            BitmapCache.clear();
            autoFlip = false;
        } else {
            BitmapCache.clear();
            autoFlip = false;
        }
    }


    /**
     * Aliases of the custom path and version-up extra names.
     */
    public static final String EXTRA_KEY_PRIMARY = CUSTOM_URI_PARAM_KEY;

    public static final String EXTRA_KEY_SECONDARY = BOOK_VERSION_UP_FLAG_KEY;


    /**
     * 開始時間のタイマー
     */
    private static Time sStartTime;


    /**
     * Static holder for one dispatch action. dispatch does nothing when none is set, and onStop
     * clears it when the activity finishes.
     */
    public abstract static class CallbackHolder {
        public interface Action {
            void dispatch();
        }

        private static Action callback;

        public static void setCallback(Action action) {
            callback = action;
        }

        public static void dispatch() {
            if (callback == null) {
                return;
            }
            callback.dispatch();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU: {
            if (menu.isMenuVisible()) {
                menu.hide();
                headerMenu.setVisibility(View.GONE);
                setSystemUiState();
                applyFullscreen();
                return true;
            } else if (menu.isHidden()) {
                menu.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), 2130772018));
                headerMenu.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), 2130772017));
                menu.show();
                headerMenu.setVisibility(View.VISIBLE);
                setSystemUiState();
                showSystemBars();
                return true;
            }
            menu.show();
            return true;
        }

        case KeyEvent.KEYCODE_BACK: {
            if (!menu.isHidden()) {
                menu.hide();
                headerMenu.setVisibility(View.GONE);
                setSystemUiState();
                applyFullscreen();
                return true;
            }
            break;
        }

        case KeyEvent.KEYCODE_VOLUME_UP: {
            final boolean enabled = getViewerSettings().isMovePageVolumeButton();
            if (enabled) {
                flipBackward(getReadingDirection());
                return true;
            }
            break;
        }

        case KeyEvent.KEYCODE_VOLUME_DOWN: {
            final boolean enabled = getViewerSettings().isMovePageVolumeButton();
            if (enabled) {
                flipForward(getReadingDirection());
                return true;
            }
            break;
        }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        final boolean enabled = getViewerSettings().isMovePageVolumeButton();
        if (!enabled) {
            return super.onKeyUp(keyCode, event);
        }

        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_DOWN: {
            if (getViewerSettings().isMovePageVolumeButton()) {
                return true;
            }
            break;
        }
        case KeyEvent.KEYCODE_VOLUME_UP: {
            if (getViewerSettings().isMovePageVolumeButton()) {
                return true;
            }
            break;
        }
        }

        return super.onKeyUp(keyCode, event);
    }


    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        KReaderLog.warn("onMultiWindowModeChanged isInMultiWindowMode : " + isInMultiWindowMode);
        try {
            if (getViewerSettings().isRotationModeOfScreen()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                setRequestedOrientation(getViewerSettings().getScreenMode());
            }
        } catch (IllegalStateException e) {
            // ignored
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        final boolean inMultiWindowMode = isInMultiWindow();
        if (!inMultiWindowMode) {
            ChapterNavigator.clearSession();
            unregisterReceiver(screenReceiver);
        }

        updateReadingPercent();

        if (loaded) {
            ChapterNavigator.resolveChapterById(getCurrentPage(), bookInfo, new ChapterNavigator.NavigationCallback() {
                @Override
                public void onPage(String id) {
                    if (EpubTextUtils.isNullOrEmpty(id)) {
                        return;
                    }
                    if (book == null) {
                        return;
                    }
                    final boolean success = bookRepository.insertBook(book, id, -1L, book.getFontSize(), book.isDownloadComplete(), -1L);
                    if (!success) {
                        return;
                    }

                    if (KReaderLog.enabled) {
                        KReaderLog.debug("PageViewActivity finish updateBookmark");
                    }

                    final boolean isPoint = needsLastReadingPoint();
                    if (!isPoint) {
                        return;
                    }

                    if (KReaderLog.enabled) {
                        KReaderLog.debug("PageViewActivity finish isSyncBookmarkPoint");
                    }
                }

                @Override
                public void onEmpty() {
                    if (KReaderLog.enabled) {
                        Toast.makeText(PreviousFlipperActivity.this, "しおりの変換に失敗しました onPause", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }

        if (!active) {
            return;
        }

        // 終了時間のセット
        sFinishTime = new Time();
        sFinishTime.setToNow();

        // ネットワークに接続している場合、終了時間を再取得
        if (book == null || !book.isCompleted() || !NetworkUtils.isNetworkAvailable(this)) {
            openBook();
            return;
        }

        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // システム時刻を再計測
                    sFinishTime = SystemTimeRequest.getSystemTime(PreviousFlipperActivity.this);
                    sFinishTime.switchTimezone("Asia/Tokyo");
                } catch (EpubException e) {
                    KReaderLog.error(e.toString());

                }

                handler.post(new Runnable() {
                    public void run() {
                        openBook();
                    }
                });
            }
        });
        thread.start();
    }


    @Override
    protected void onResume() {
        final IntentFilter filter = new IntentFilter(DownloadActionReceiver.ACTION_GALNOREX);
        registerReceiver(screenReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED);

        updateOrientationState();

        // After returning from settings, the start point is kept and autoFlip is cleared.
        if (!autoFlip) {
            setStartReadingPoint();
        } else {
            autoFlip = false;
        }

        if (loading) {
            resumeLoading();
        }

        headerMenu.updatePageText();
        menu.refreshSeekBar();
        menu.setProgressBarVisible(true);
        setSystemUiState();

        bindFlipButtons();
        hideOverlays();
        showPageImage(bookTitle2, false);

        if (orientationListener != null) {
            orientationListener.enable();
        }
        super.onResume();
    }


    @Override
    protected void onStart() {
        super.onStart();
        loaded = false;

        // 開始時間のセット
        sStartTime = new Time();
        sStartTime.setToNow();

        if (!book.isCompleted() || !NetworkUtils.isNetworkAvailable(this)) {
            loadBook();
            return;
        }

        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // システム時刻を再計測
                    sStartTime = SystemTimeRequest.getSystemTime(PreviousFlipperActivity.this);
                    sStartTime.switchTimezone("Asia/Tokyo");
                } catch (EpubException e) {
                    KReaderLog.error(e.toString());
                }
            }
        });
        thread.start();

        loadBook();
    }


    @Override
    protected void onStop() {
        super.onStop();

        final boolean inMultiWindowMode = isInMultiWindow();
        if (inMultiWindowMode) {
            ChapterNavigator.clearSession();
            unregisterReceiver(screenReceiver);
        }

        if (orientationListener != null) {
            orientationListener.disable();
        }

        // 終了時はコールバックとリスナーを解除
        if (isFinishing()) {
            CallbackHolder.setCallback(null);
            ViewerCallbacks.setCallback(null);
            // This handler is process-wide, so the handler installed before this screen is
            // restored for every thread.
            Thread.setDefaultUncaughtExceptionHandler(previousCrashHandler);

            if (propertyListener != null) {
                getViewerSettings().removeChangeListener(propertyListener);
                propertyListener = null;
            }

            if (orientationListener != null) {
                orientationListener = null;
            }
        }
    }

    /**
     * Raw x of the last ACTION_DOWN, the start point of swipes in onTouch.
     */
    private int title = 0;



    /** {@inheritDoc} */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int x = (int) event.getRawX();

        boolean pageTurnHorizontal = getViewerSettings().isReverseTapRange();

        // 右開き
        boolean rtl = getReadingDirection().equals("rtl") ? true : false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.title = (int) event.getRawX();
                // Returning true on ACTION_DOWN keeps the following move and up events coming to
                // this listener.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (menuVisible) {
                    return false;
                }
                int moveX = x - this.title;
                // Example: a press at x 500 followed by a move to 560 is 60 px to the right, past
                // the 50 px threshold.
                if (moveX > 50) {
                    menuVisible = true;
                    if (rtl) {
                        flipForward(getReadingDirection());
                    } else {
                        flipBackward(getReadingDirection());
                    }
                    return false;
                }
                moveX = this.title - x;
                if (moveX > 50) {
                    menuVisible = true;
                    if (rtl) {
                        flipBackward(getReadingDirection());
                    } else {
                        flipForward(getReadingDirection());
                    }
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                v.performClick();
                if (!menuVisible) {
                    if (isTouchOnLeftPage(event)) {// 左領域
                        boolean pageChangeable = getViewerSettings().isTapSettingEnabled(true);
                        if (pageChangeable) {
                            // Left zone: with reverse tap range off it goes forward in
                            // right-to-left books and backward otherwise; with it on, the other
                            // way round. The right zone mirrors this.
                            if (pageTurnHorizontal) {
                                if (rtl) {
                                    flipBackward(getReadingDirection());
                                } else {
                                    flipForward(getReadingDirection());
                                }
                            } else if (rtl) {
                                flipForward(getReadingDirection());
                            } else {
                                flipBackward(getReadingDirection());
                            }
                        }
                    } else if (isTouchOnRightPage(event)) {// 右領域
                        boolean pageChangeable = getViewerSettings().isTapSettingEnabled(true);
                        if (pageChangeable) {
                            if (pageTurnHorizontal) {
                                if (rtl) {
                                    flipForward(getReadingDirection());
                                } else {
                                    flipBackward(getReadingDirection());
                                }
                            } else if (rtl) {
                                flipBackward(getReadingDirection());
                            } else {
                                flipForward(getReadingDirection());
                            }
                        }
                    } else if (menu.isHidden()) {
                        boolean pageChangeable = getViewerSettings().isTapSettingEnabled(true);
                        if (pageChangeable) {
                            menu.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.menu_slide_in));
                            headerMenu.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.menu_fade_in));
                            menu.show();
                            headerMenu.setVisibility(View.VISIBLE);
                            setSystemUiState();
                            showSystemBars();
                            // After the menus show, a saved status bar height that no longer
                            // matches is replaced and the status bar layout redone.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    int previousStatusHeight = AppPreferences.getStatusbarHeight(getApplicationContext());
                                    int currentStatusHeight = DisplayCutoutHelper.getStatusBarHeight(PreviousFlipperActivity.this.getWindow());
                                    // 一致していた場合は処理しない
                                    if (previousStatusHeight == currentStatusHeight) {
                                        return;
                                    }
                                    // 不一致の場合はステータスバー高さを保存して再描画
                                    AppPreferences.setStatusbarHeight(getApplicationContext(), currentStatusHeight);
                                    applyStatusBarLayout(true, getViewerSettings().isStatusbar());
                                    KReaderLog.debug("StatusBarHeight will be adjust to " + currentStatusHeight);
                                }
                            });
                        }
                    } else {
                        menu.hide();
                        headerMenu.setVisibility(View.GONE);
                        setSystemUiState();
                        applyFullscreen();
                    }
                }
                menuVisible = false;
                break;
            default:
                break;
        }
        return false;
    }


    /** {@inheritDoc} */
    @Override
    protected void onUserLeaveHint() {
        if (KReaderLog.enabled) {
            KReaderLog.debug("onUserLeaveHint");
        }
        super.onUserLeaveHint();
    }


    /** {@inheritDoc} */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Regaining focus refreshes the cutout info and redoes the system UI layout; losing focus
        // does nothing.
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) { // 非アクティブになった時は処理しない
            return;
        }
        if (KReaderLog.enabled) {
            KReaderLog.debug("onWindowFocusChanged");
        }
        DisplayCutoutHelper.applyCutoutInfo(this);
        updateSystemUiVisibility();
    }


    /* 現在のSystem UI状態を取得し再レイアウトする */
    public void updateSystemUiVisibility() {
        int currentMenuVisibility = headerMenu.getVisibility();
        if (currentMenuVisibility == View.VISIBLE) {

            DisplayCutoutHelper.applySystemUiFlags(
                    true,
                    getViewerSettings().isNavigationbar(),
                    getWindow().getDecorView(),
                    true,
                    isInMultiWindow(),
                    false
            );
            applyStatusBarLayout(true, getViewerSettings().isStatusbar());
            updateMenuLayout(true, getViewerSettings().isNavigationbar());
            scheduleResize(0);
            alignFooterToBottom();
        } else {
            DisplayCutoutHelper.setImmersiveMode(getViewerSettings().isStatusbar(), getViewerSettings().isNavigationbar(), getWindow().getDecorView(), isInMultiWindow());
            applyStatusBarLayout(getViewerSettings().isStatusbar(), getViewerSettings().isStatusbar());
            updateMenuLayout(getViewerSettings().isNavigationbar(), getViewerSettings().isNavigationbar());
            scheduleResize(0);
            alignFooterToBottom();
        }
    }


    /** {@inheritDoc} */
    public void onUpdateSuccess() {
    }


    /** {@inheritDoc} */
    @Override
    public void showBookmarkList() {
    }


    /** {@inheritDoc} */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        boolean isTarget = isNotEnterKey(requestCode);
        if (isTarget) {
            super.startActivityForResult(intent, requestCode);
            return;
        }
        active = false;
        super.startActivityForResult(intent, requestCode);
    }



    /** {@inheritDoc} */
    @Override
    public boolean isSyncReadingInfo() {
        return AppPreferences.isReadingTimeSync(getApplicationContext());
    }


    /** {@inheritDoc} */
    @Override
    public void onReadingNotesError() {
        Toast.makeText(PreviousFlipperActivity.this, R.string.reading_notes_error_message, Toast.LENGTH_SHORT).show();
    }


    /** {@inheritDoc} */
    @Override
    public void onReadingNotesLoginFailed() {
        Toast.makeText(PreviousFlipperActivity.this, R.string.reading_notes_input_error_message, Toast.LENGTH_SHORT).show();
    }


    /** {@inheritDoc} */
    @Override
    public void showReadingPointPage() {
        Toast.makeText(PreviousFlipperActivity.this, R.string.continue_reading_page, Toast.LENGTH_SHORT).show();
        // Opens the book at its local file path after the toast.
        this.openFile(this.book.getFilePath());
    }


    /** {@inheritDoc} */
    @Override
    public void onReadingNotesSuccess() {
        if (KReaderLog.enabled) {
            Toast.makeText(PreviousFlipperActivity.this, "☆読書情報送信に成功しました。", Toast.LENGTH_SHORT).show();
        }
    }
}
