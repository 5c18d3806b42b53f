package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import model.Book;

import db.BookFileUtil;
import db.BookshelfDatabase;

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

public class PreviousFlipperActivity extends KreaderBaseActivity
        implements PreviousViewerHelper.SyncCallbacks, ReadingNotesSyncTask.UpdateCallback, View.OnTouchListener {
    public static ReadingRecord readingRecord;

    public static final String BOOK_KEY = "book";

    public static final String BOOK_UUID_KEY = "bookUuid";

    public static final String PREVIOUS_BOOK_DATA_KEY = "previousBookData";

    public static final String PASSPHRASE_KEY = "passphrase";

    public static final String DEOBFUSCATION_KEYS_KEY = "deobfuscationKeys";

    public static final String CUSTOM_URI_PARAM_KEY = "customUriParamURi";

    public static final String BOOK_VERSION_UP_FLAG_KEY = "bookVersionUpFlag";

    private static long startAt;
    private static double progressRate;
    private static int savedPage;
    private static int savedPageCount;
    private static Time startTime;
    static Time endTime;

    private String bookTitle;
    private String bookKey;
    private byte[] contentKeyBytes;

    private BookFileUtil bookPosition;
    private BookshelfDatabase bookRepository;
    private int pageCount;
    private int currentPage;
    private int lastPageIndex;
    private View headerView;
    private View bottomPanel;
    private View footerView;
    private LinearLayout leftPageLayout;
    private TextView leftPageLabel;
    private LinearLayout footerBar;
    private TextView rightPageLabel;
    private int pageHeight;
    private float pageWidthRatio;

    private float screenWidth;
    private float screenHeight;

    private PagePreviewDialogFragment pageSettings;
    private OrientationEventListener orientationListener;

    private OrientationTracker orientationHelper;

    private ViewFlipper flipper;

    private EpubInfo bookInfo;
    private List pageList;

    private PreviousHeaderMenu headerMenu;
    private PreviousMenu menu;
    private int firstPage;
    private int currentPage2;
    private int nextPage;
    private boolean menuVisible;
    private boolean loading;
    private String bookId;
    private Book book;
    private String bookTitle2;
    private String bookFilePath;
    private boolean hasStartFlag;
    private boolean bookmarkAdded;
    private boolean autoFlip = false;
    private boolean loaded = false;
    private ArrayList loadedPages = new ArrayList();
    private PropertyChangeListener propertyListener = null;

    private DownloadActionReceiver screenReceiver = new DownloadActionReceiver(this);

    private int flipCount2 = 0;
    private int lastOrientation = Integer.MAX_VALUE;

    private int currentPage3 = 1;
    private boolean active = true;
    private boolean debugMode = false;


    /**
     * Opens the book through ChapterNavigator and paints page images as the download callback
     * reports them. Views are looked up by id, so a page's layout must carry its page number or
     * its screen number as its view id.
     */
    private void loadPageImages(String targetPage, String[] filesToDownload, boolean reload) {
        ChapterNavigator.openBook(targetPage, filesToDownload, bookInfo, getApplicationContext(),
                reload, bookTitle, bookKey, contentKeyBytes,
                new PreviousBookImageDownloadTask.DownloadCallback() {
            @Override
            public void onPagesReady(String bookKey, List pages) {
                // Results with no book key are dropped without touching the cache.
                if (EpubTextUtils.isNullOrEmpty(bookKey)) {
                    return;
                }

                // Only results for the book on screen are painted. Results for any other key clear
                // the whole BitmapCache instead.
                if (bookKey.equals(bookId)) {
                    for (Object item : pages) {
                        String page = (String) item;
                        if (KReaderLog.debugEnabled) {
                            KReaderLog.debug(String.format("%s onComplete  pageNo: %s",
                                    "IAsyncDownloadPreviousBookImageService", page));
                        }
                        // Page entries must be decimal strings. A non-numeric entry throws
                        // NumberFormatException and ends the loop.
                        int pageIndex = Integer.parseInt(page);
                        EpubInfo.PageStruct pageStruct = (EpubInfo.PageStruct) getPageStructs(pageIndex).getFirst();

                        // In landscape, pages other than side 3 go to one half of a two-page layout
                        if (isLandscape() && pageStruct.getSide() != 3) {
                            // Two-page layouts are keyed by screen, not by page. Side 1 uses one
                            // image and progress view pair, and every other side uses the second
                            // pair.
                            View pageLayout = (LinearLayout) findViewById(pageStruct.getScreen());
                            if (pageLayout == null)
                                continue;

                            ImageView pageImage;
                            if (pageStruct.getSide() == 1) {
                                pageImage = (ImageView) pageLayout.findViewById(2131297357);
                            } else {
                                pageImage = (ImageView) pageLayout.findViewById(2131297358);
                            }

                            Bitmap bitmap = loadPageBitmap(pageIndex);
                            if (pageStruct.getSide() == 1) {
                                if (bitmap != null) {
                                    pageImage.setImageBitmap(bitmap);
                                    pageLayout.findViewById(2131297499).setVisibility(View.GONE);
                                    // The cached bitmap is dropped once it is on screen. A later
                                    // callback for the same page finds nothing and shows the
                                    // progress view again.
                                    BitmapCache.remove(page);
                                } else {
                                    // When no bitmap is available yet, the progress view stays up
                                    // so the half-page is not left blank.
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

                        // Side 3 in landscape fills a whole screen, so it reuses the single-page
                        // layout under the screen's id.
                        if (isLandscape() && pageStruct.getSide() == 3) {
                            pageIndex = pageStruct.getScreen();
                        }
                        View pageLayout = (FrameLayout) findViewById(pageIndex);
                        if (pageLayout == null)
                            continue;
                        ImageView page1 = (ImageView) pageLayout.findViewById(2131297356);
                        // The bitmap is loaded by the index used for the view lookup. In landscape
                        // side 3 this is the screen number, not the page number.
                        Bitmap bitmap = loadPageBitmap(pageIndex);
                        if (bitmap != null) {
                            pageLayout.findViewById(2131297498).setVisibility(View.GONE);
                            page1.setImageBitmap(bitmap);
                            BitmapCache.remove(page);
                            // Landscape and wide images keep the view's current scale type.
                            if (isLandscape()) {
                                continue;
                            }
                            int x = bitmap.getWidth();
                            int y = bitmap.getHeight();
                            // Only portrait images taller than wide switch to FIT_CENTER. For
                            // example, 600x800 switches, while 800x600 or 800x800 stays unchanged.
                            if (x >= y) {
                                continue;
                            }
                            page1.setScaleType(ImageView.ScaleType.FIT_CENTER);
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
                    EpubInfo.PageStruct pageStruct = (EpubInfo.PageStruct) getPageStructs(pageIndex).getFirst();

                    // Hide the progress indicator of each listed page
                    if (isLandscape() && pageStruct.getSide() != 3) {
                        View pageLayout = (LinearLayout) findViewById(pageStruct.getScreen());
                        if (pageLayout == null)
                            continue;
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

            @Override
            public void onBookChanged(EpubInfo bookInfo, String bookKey, String aesKeyPassphrase){
                PreviousFlipperActivity.this.bookInfo = bookInfo;
            }
        });
    }

    /**
     * Lets an upward swipe on the footer open the menus. Footer touches are also forwarded to the
     * page handler.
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
                // dy is positive when the finger moves up. Motion from the footer's top to above
                // it exceeds the threshold.
                float dy = e1.getY() - e2.getY();
                // The footer height is read on every scroll, so layout changes take effect at
                // once.
                float threshold = findViewById(2131297947).getHeight();

                // Swiping up further than the footer's height opens the menus
                if (dy > threshold) {

                    // This block runs on every scroll event past the threshold, not once per
                    // gesture.
                    menu.startAnimation(AnimationUtils.loadAnimation(
                            getApplicationContext(), 2130772018));
                    headerMenu.startAnimation(AnimationUtils.loadAnimation(
                            getApplicationContext(), 2130772017));
                    menu.show();
                    headerMenu.setVisibility(View.VISIBLE);
                    setMenuShown(true);
                    menuVisible = true;
                    updateMenuLayout();

                }
                // Posted so footer alignment and the status bar run after the current touch event,
                // even when no menu opened.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        alignFooterToBottom();
                        applyStatusBarLayout(true, getViewerSettings().isFullScreen());
                    }
                });

                // Scroll is never reported as consumed, so the footer listener's return value does
                // not reflect it.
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
                    // Releasing a touch counts as a click, so click listeners and accessibility
                    // still see footer taps.
                    v.performClick();
                    break;
                default:
                    break;
                }

                // The detector must see the event before setLocation moves it. Otherwise scroll
                // distances would be measured in page space.
                boolean wasHandled = gestureDetector.onTouchEvent(event);
                // Pass the touch on to the activity in page coordinates
                event.setLocation(event.getX(), pageHeight - v.getHeight() + event.getY());
                PreviousFlipperActivity.this.onTouch(v, event);
                return wasHandled;
            }
        });
    }

}
