package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.reader.view.BookPageKey;
import app.reader.view.OverlayCallback;
import app.reader.view.ViewActionListener;

import app.bookshelf.ui.BookInfoSource;
import db.BookshelfStore;
import app.db.DatabaseHelper;
import app.db.ShelfDataStore;
import app.db.SkinRepository;

import app.sync.MemoUpdateTask;
import app.sync.ReadingNotesSyncTask;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.AudioPlaybackController;
import audio.AudioPlayerState;
import com.talbeza.bookreader.B_2;
import com.talbeza.bookreader.BookPageView;
import com.talbeza.bookreader.L_2;
import com.talbeza.bookreader.o_2;
import epub.EpubPublication;
import epub.Rendition;
import model.ContentModel;
import model.PageModel;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.FontStorageType;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.OrientationTracker;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

/**
 * Reader screen for one book. It implements the callbacks of BookInfoUpdateTask,
 * ReadingNotesSyncTask and MemoUpdateTask.
 */
public class PageViewActivity extends KreaderBaseActivity implements BookInfoUpdateTask.UpdateCallback, ReadingNotesSyncTask.SyncCallbacks, MemoUpdateTask.Callback {

    /**
     * These are public key strings that other classes can refer to. Changing a value changes what
     * gets read and written under that key.
     */
    public static final String BOOK_KEY = "book";
    public static final String BOOK_UUID_KEY = "bookUuid";
    public static final String PASSPHRASE_KEY = "passphrase";
    public static final String DRM_ID_KEY = "drmId";
    public static final String MEMBER_ID_KEY = "memberId";
    public static final String DEOBFUSCATION_KEYS_KEY = "deobfuscationKeys";
    public static final String ESSENTIAL_FILES_INFO_KEY = "essentialFilesInfo";
    public static final String MARK_CONFLICT_KEY = "markConflict";
    public static final String FROM_PREVIOUS_KEY = "fromPrevious";
    public static final String START_READING_TIME_KEY = "startReadingTime";
    public static final String START_READING_POINT_KEY = "startReadingPoint";
    public static final String START_PAGE_NO_KEY = "startPageNo";
    public static final String AMOUNT_READ_PAGES_KEY = "amountReadPages";
    public static final String FINISH_PAGE_NO_KEY = "finishPageNo";
    public static final String PREVIOUS_MAX_PAGE_RATE_KEY = "previousMaxPageRate";
    public static final String PREVIOUS_MIN_PAGE_RATE_KEY = "previousMinPageRate";
    public static final String PREVIOUS_READ_PAGES_KEY = "previousReadPages";
    public static final String RESTART_CALLING_ACTIVITY_KEY = "restartCallingActivity";
    public static final String EXTRA_BOOK_PATH = "customUriParamUri";
    public static final String EXTRA_HIGHLIGHT_KEY = "customUriParamHl";
    public static final String HISPEED_STORAGE_VALUE_KEY = "hispeedStorageValue";
    public static final String HISPEED_DETAIL_KEY = "hispeedDetail";
    public static Serializable sharedSerializable;
    private static String defaultFontName;
    public static boolean initialized;
    private DatabaseHelper dbHelper;
    private LinearLayout contentLayout;
    private SQLiteDatabase database;
    private LinearLayout bottomLayout;
    BookshelfStore bookRepository;
    private TextView bottomLeftLabel;
    private SkinRepository skinRepository;
    private TextView headerLeftLabel;
    ShelfDataStore shelfDataStore;
    private TextView bottomRightLabel;
    private EpubViewerHeaderMenu headerMenu;
    private TextView headerRightLabel;
    private EpubViewerMenu menu;
    private View footerView;
    private OrientationEventListener orientationListener;
    PopupWindow popupWindow;
    private OrientationTracker orientationTracker;
    float pageScale;
    private int lastOrientation;
    float touchY;
    Rendition bookPackage;
    private Dialog dialog;
    private long readStartSeconds;
    AlertDialog alertDialog;
    private Time currentTime;
    private Toast toast;
    Time currentTime2;
    private int maxPageNumber;
    private int minPageNumber;
    private int currentPageNumber;
    private String bookUrl;
    private int totalPageCount;
    private int startPageNumber;
    private double pageRatio;
    private int lastPage;
    private double minProgress;
    private double maxProgress;
    int pendingPage;
    private String bookTitle;
    private String bookId;
    private ArrayList readPages;
    private String progressKey;
    private String pendingPositionKey;
    private HashMap highlightCache;
    private boolean pendingFlag;
    private String contentPath;
    private String bookPath;
    private boolean stateRestored;
    private LinkedList history;
    BookPageView pageView;
    private LinkedList readPageAreas;
    private o_2 bookSession;
    private Map highlightMap;
    protected PageModel pageModel;
    private B_2[] pageAreaArray;
    protected ContentModel contentModel;
    private String pendingUrl;
    private BookPageKey pageAreaKey;
    private String baseUrl;
    private GestureDetector gestureDetector;
    private L_2 savedTapListener;
    private String bookName;
    private PageViewHelper viewerHelper;
    private String uuid;
    private View contentView;
    BookInfoSource book;
    private View headerView;
    String bookId4;
    private View bottomBar;
    private String downloadingBookId;
    private View rootView;
    private View anchorView;
    private String intentBook;
    private int baseBottomMargin;
    private OverlayCallback overlayCallback;
    private String webViewUrl;
    private int topMargin;
    private AudioPlaybackController audioController;
    private float touchStartX;
    private AudioPlayerState audioState;
    private float touchStartY;
    private FontStorageType fontStorageType;
    private LinearLayout headerLayout;
    private EpubPublication container;
    private LinearLayout footerLayout;
    private boolean paused = false;
    boolean stopped = false;
    public L_2 tapListener = null;
    private PropertyChangeListener propertyListener = null;
    PageOverlayView overlayView = null;
    boolean bookmarkChangedFlag = false;
    private boolean finishRequested = false;
    private boolean openedFromShelf = false;
    private boolean sessionStarted = false;
    private boolean startPaused = false;
    private boolean startStopped = false;
    private boolean pendingReload = false;
    private boolean canResumeLastPosition = false;
    /**
     * Starts at Integer.MIN_VALUE, a value no rotation reading can take.
     */
    private int lastRotation = Integer.MIN_VALUE;
    boolean longPressGesture = false;
    private int baseLeftMargin = 0;
    private int baseRightMargin = 0;
    private boolean screenTurnedOn = false;
    private boolean isLoading = false;
    private boolean finishing = false;
    private String pendingPath = null;
    protected double prevLeftPageCharPos = -1.0;
    private boolean isInternalLink = false;
    private boolean handleLongTap = false;
    boolean hasOverlay = false;
    private boolean canSelectText = true;
    boolean checkFileSplit = true;
    private boolean closing = false;
    private boolean sampleChecked = true;
    protected boolean isEbook = false;
    int fileSplitCount = -1;
    private boolean ignoreOrientationChange = false;
    private boolean canRestoreState = true;
    boolean destroyed = false;
    private boolean usingCustomBrightness = false;
    /**
     * Shows at most one overlay view above the page and restores the tap listener and window
     * layout when it is dismissed.
     */
    private ViewActionListener actionListener = new ViewActionListener() {
        private ViewGroup getOverlayContainer() {
            // findViewById may return null here, so every caller checks the result before adding
            // or removing the overlay.
            return (ViewGroup) PageViewActivity.this.findViewById(2131297626);
        }

        @Override
        public void onItemAction(View anchorView, OverlayCallback overlayCallback) {
            // Only one overlay can be shown at a time
            if (PageViewActivity.this.anchorView == null) {
                PageViewActivity.this.hideMenus();
                PageViewActivity.this.savedTapListener = PageViewActivity.this.pageView.getTapEventListener();
                PageViewActivity.this.pageView.setTapEventListener(null);
                PageViewActivity.this.anchorView = anchorView;
                PageViewActivity.this.overlayCallback = overlayCallback;
                ViewGroup viewGroup = getOverlayContainer();
                if (viewGroup != null) {
                    // When the container is missing, the overlay is not added, but its state is
                    // still recorded, so onDismiss still restores the tap listener and window
                    // flags.
                    viewGroup.addView(PageViewActivity.this.anchorView);
                }

                DisplayCutoutHelper.applySystemUiFlags(false, true, PageViewActivity.this.getWindow().getDecorView(), false, PageViewActivity.this.isInMultiWindow(), false);
                // FLAG_FORCE_NOT_FULLSCREEN is cleared as FLAG_FULLSCREEN is added, because the
                // force flag would otherwise keep the bars visible.
                PageViewActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                PageViewActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                // This is paired with removeLayoutListener in onDismiss, so updateLayout runs on
                // every layout pass only while an overlay is attached.
                PageViewActivity.this.observeLayout();
                // The listener returns true for every event, so touches on the overlay never fall
                // through to the page below. Calling performClick on ACTION_UP keeps click
                // handling working while the raw events are consumed.
                PageViewActivity.this.anchorView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            v.performClick();
                        }
                        return true;
                    }
                });
            } else {
                // An overlay is already showing, so the new request is closed at once through its
                // own callback and the current overlay stays in place.
                overlayCallback.onClosed();
            }
        }

        @Override
        public void onDismiss() {
            // The null checks make a second onDismiss a no-op. The listener is restored only once,
            // and the window is left alone when no overlay is attached.
            if (PageViewActivity.this.savedTapListener != null) {
                PageViewActivity.this.pageView.setTapEventListener(PageViewActivity.this.savedTapListener);
                PageViewActivity.this.savedTapListener = null;
            }

            if (PageViewActivity.this.anchorView != null) {
                ViewGroup viewGroup = getOverlayContainer();
                if (viewGroup != null) {
                    viewGroup.removeView(PageViewActivity.this.anchorView);
                }

                // The callback has to be notified before its field is cleared below; reversing
                // these steps would call onClosed on null.
                PageViewActivity.this.overlayCallback.onClosed();
                PageViewActivity.this.removeLayoutListener();
                PageViewActivity.this.anchorView = null;
                PageViewActivity.this.overlayCallback = null;
                // With the header menu shown, the bars are forced visible. Otherwise
                // getImageSource decides between fullscreen and not. The same branches appear in
                // applyMenuBarLayout.
                if (PageViewActivity.this.headerMenu.getVisibility() == View.VISIBLE) {
                    PageViewActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    PageViewActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    DisplayCutoutHelper.applySystemUiFlags(true, PageViewActivity.this.getViewerSettings().getTitleText(), PageViewActivity.this.getWindow().getDecorView(),
                            true, PageViewActivity.this.isInMultiWindow(), PageViewActivity.this.isToolbarShown());
                    PageViewActivity.this.applySystemBarLayout(true, PageViewActivity.this.getViewerSettings().getImageSource());
                    PageViewActivity.this.applyLayoutMargins(true, PageViewActivity.this.getViewerSettings().getTitleText());
                } else {
                    if (PageViewActivity.this.getViewerSettings().getImageSource()) {
                        PageViewActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                        PageViewActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    } else {
                        PageViewActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        PageViewActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    }
                    DisplayCutoutHelper.applySystemUiFlags(PageViewActivity.this.getViewerSettings().getImageSource(), PageViewActivity.this.getViewerSettings().getTitleText(),
                            PageViewActivity.this.getWindow().getDecorView(), false, PageViewActivity.this.isInMultiWindow(), PageViewActivity.this.isToolbarShown());
                    PageViewActivity.this.applySystemBarLayout(PageViewActivity.this.getViewerSettings().getImageSource(), PageViewActivity.this.getViewerSettings().getImageSource());
                    PageViewActivity.this.applyLayoutMargins(PageViewActivity.this.getViewerSettings().getTitleText(), PageViewActivity.this.getViewerSettings().getTitleText());
                }
            }
        }
    };
    /**
     * Each intent is checked for goto_head first and then for its "action" extra. One intent can
     * therefore update the bookmark and also trigger an action.
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("goto_head")) {
                // true resets the book to the start: an empty string goes to setAuthorKana and
                // progress becomes 0. false marks progress 100 and keeps currentUri only when it
                // is non-empty.
                if (intent.getBooleanExtra("goto_head", false)) {
                    bookmarkChangedFlag = true;
                    if (KReaderLog.debugEnabled) {
                        KReaderLog.debug("BroadcastReceiver GotoHead");
                    }
                    book.setAuthorKana("");
                    book.setReadingProgress(0);
                } else {
                    if (KReaderLog.debugEnabled) {
                        KReaderLog.debug("BroadcastReceiver GotoHead else");
                    }

                    String currentUri = intent.getStringExtra("currentUri");
                    if (!EpubTextUtils.isNullOrEmpty(currentUri)) {
                        book.setAuthorKana(currentUri);
                    }

                    book.setReadingProgress(100);
                }

                // The pending book id is handed to the application only when the insert succeeds
                // and needsLastReadingPoint is true.
                if (bookRepository.insertBook(book, book.getFilePath(), -1L, book.getFontSize(), true, -1L)) {
                    if (KReaderLog.debugEnabled) {
                        KReaderLog.debug("BroadcastReceiver updateBookmark DB");
                    }

                    if (needsLastReadingPoint()) {
                        if (KReaderLog.debugEnabled) {
                            KReaderLog.debug("BroadcastReceiver isSyncBookmarkPoint API");
                        }

                        ApplicationStatus applicationStatus = (ApplicationStatus) getApplication();
                        applicationStatus.setPendingBookId(bookId4);
                    }
                }
            }

            String action = intent.getStringExtra("action");
            // "notification" finishes without setting any of the finish flags and skips the
            // remaining checks.
            if ("notification".equals(action)) {
                finish();
                return;
            }

            if ("finish".equals(action)) {
                closing = intent.getBooleanExtra("kadoUnsubscribe", false);
                isLoading = intent.getBooleanExtra("finishToStore", false);
                if (intent.hasExtra("finishToStoreUuid")) {
                    baseUrl = intent.getStringExtra("finishToStoreUuid");
                    finishing = intent.getBooleanExtra("finishToStoreIsWauri", false);
                    if (BuildVariant.isTwBuild()) {
                        bookName = intent.getStringExtra("finishToStoreProductId");
                    }
                }

                pendingPath = intent.getStringExtra("finishToStoreUrl");
                destroyed = true;
                finishRequested = true;
                // Only the presence of "previous" counts here; its value is never read.
                if (intent.hasExtra("previous")) {
                    openedFromShelf = true;
                    bookUrl = intent.getStringExtra("continuedBookUuid");
                }

                // No return follows finish(). The later checks compare against the same action
                // string, so none of them match and control reaches the final return.
                finish();
            }

            // Progress and the sample flag are set before the request is sent, so the request is
            // made after the book is marked finished.
            if ("bookInfoSend".equals(action)) {
                book.setReadingProgress(100);
                book.setSample(true);
                sendServerRequest(intent, false);
            }

            if ("bookInfoSendOnly".equals(action)) {
                sendServerRequest(null, false);
            }

            if ("bookInfoUpdate".equals(action)) {
                startSession();
            }

            // The only action left to handle is "finishToDownload"; anything else ends here.
            if (!"finishToDownload".equals(action)) {
                return;
            }

            finishRequested = true;
            canRestoreState = true;
            book.setReadingProgress(100);
            book.setSample(true);
            finish();
        }

    };
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An intent without an action is ignored. Only SCREEN_ON sets the flag, and this
            // receiver never clears it.
            if (action == null) {
                return;
            }
            if (!action.equals("android.intent.action.SCREEN_ON")) {
                return;
            }
            screenTurnedOn = true;
        }
    };
    int bottomMargin = 0;
    /**
     * Runs updateLayout on each global layout pass while it is registered.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            PageViewActivity.this.updateLayout();
        }
    };

    static {
        // Default font, chosen by build variant
        if (BuildVariant.isTwBuild()) {
            defaultFontName = "AR MingU30 DB";
        } else if (BuildVariant.isThBuild()) {
            defaultFontName = "ChiangsaenNoto";
        } else {
            defaultFontName = "ORyuminPr6N-Reg";
        }
        initialized = true;
    }

    /**
     * Maps a percentage onto a base of 14 and adds 10 when the extra margin is on, truncating
     * toward zero. For example, 100 gives 14 (24 with the margin) and 50 gives 7 (17).
     */
    private int toScaledSize(int percent) {
        int offset;
        if (getViewerSettings().hasExtraMargin()) {
            offset = 10;
        } else {
            offset = 0;
        }
        return (int) (percent * 0.01 * 14.0 + offset);
    }

    /**
     * Reapplies the bar and margin layout for the current header menu visibility. Unlike
     * onDismiss, it leaves the window's fullscreen flags as they are.
     */
    private void applyMenuBarLayout() {
        if (headerMenu.getVisibility() == View.VISIBLE) {
            DisplayCutoutHelper.applySystemUiFlags(true, getViewerSettings().getTitleText(), getWindow().getDecorView(), true, isInMultiWindow(), isToolbarShown());
            applySystemBarLayout(true, getViewerSettings().getImageSource());
            applyLayoutMargins(true, getViewerSettings().getTitleText());
        } else {
            DisplayCutoutHelper.applySystemUiFlags(
                    getViewerSettings().getImageSource(), getViewerSettings()
                            .getTitleText(), getWindow()
                            .getDecorView(), false, isInMultiWindow(),
                    isToolbarShown());
            applySystemBarLayout(
                    getViewerSettings().getImageSource(),
                    getViewerSettings().getImageSource()
            );
            applyLayoutMargins(
                    getViewerSettings().getTitleText(),
                    getViewerSettings().getTitleText()
            );
        }
    }
}
