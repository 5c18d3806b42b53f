package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import jp.galnorex.kreader.android.epub.R;
import app.reader.view.BookPageKey;
import app.reader.view.OverlayCallback;
import app.reader.view.ViewActionListener;

import app.bookshelf.ui.BookInfoSource;
import app.db.BookshelfStore2;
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
import com.talbeza.bookreader.PageRegion;
import com.talbeza.bookreader.BookPageView;
import com.talbeza.bookreader.TapListener;
import com.talbeza.bookreader.DisplaySettings;
import epub.EpubPublication;
import epub.Rendition;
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
import androidx.fragment.app.DialogFragment;
import app.books.api.EpubInfo;
import app.reader.view.BookEventListener;
import app.reader.view.Orientation;
import jp.galnorex.kreader.android.epub.support.PendingIdFinder;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.animation.AnimationUtils;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.ScreenUtils;
import jp.galnorex.kreader.android.epub.support.ShareHelper;
import jp.galnorex.kreader.android.epub.support.ShareIntentHolder;
import jp.galnorex.kreader.android.epub.support.UriSource;
import org.json.JSONException;
import org.json.JSONObject;
import util001.framework.init.AppStrings;
import app.books.api.Annotation;
import android.widget.ImageView;
import jp.galnorex.kreader.android.epub.support.BarcodeBitmaps;
import org.json.JSONArray;
import app.reader.view.StateListener;
import app.reader.view.VisibilityListener;
import app.reader.view.ToggleListener;
import app.reader.view.LayoutCallback;
import app.reader.view.ImageLoaderCallback;
import app.reader.view.PageArrayListener;
import app.reader.view.ResultConsumer;
import app.reader.view.SwipeDirection;
import app.db.MarkDao;
import app.books.api.Bookmark;
import app.books.api.ReadingRecord;
import app.dialog.DialogUtils;
import android.content.ActivityNotFoundException;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.graphics.RectF;
import android.widget.FrameLayout;
import com.talbeza.bookreader.BookReaderException;
import java.io.IOException;
import jp.galnorex.kreader.android.epub.support.ContentsCache;
import app.valvizo.ReflectFile;
import app.valvizo.ReflectZipFile;
import app.reader.view.PagePadding;
import android.graphics.Color;
import epub.ResourceItem;
import epub.Rendition2;
import java.util.zip.ZipEntry;
import android.widget.Button;
import epub.PageDirection;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import app.net.EpubException;
import app.sync.ReadTimeSettingUpdateTask;
import app.sync.SystemTimeRequest;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.graphics.Rect;
import jp.galnorex.kreader.android.epub.support.InsetsUtils;
import jp.galnorex.kreader.android.epub.support.WindowInsetsUtils;
import android.content.res.Resources;
import android.graphics.Insets;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.widget.AbsListView;
import jp.galnorex.kreader.android.epub.books.BookDetailViewActivity;
import jp.galnorex.kreader.android.epub.books.NonDrmBookListActivity;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.store.StoreLauncher;
import app.reader.view.LinkFilter;
import app.sync.LoginTask;
import epub.PublicationSource;
import epub.PackSource;
import epub.PageDisplayMode;
import app.font.FontNames;
import app.license.NamedNumber;
import app.license.BookSource;
import app.bookshelf.ui.ReadingState;
import app.db.BookDatabase;
import app.db.NonDrmBookDao;
import app.db.SampleBookDao;
import java.util.Locale;
import app.epub.ContentLoader;
import app.reader.view.ContentSource;
import app.reader.view.PageOverlay;
import app.books.api.BookConfig;
import app.dialog.WaitDialog;
import app.config.AppConfig;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.widget.ProgressBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.talbeza.bookreader.HashVerifier;
import jp.galnorex.kreader.android.epub.support.DispatcherPool;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.StatusCodes;
import epub.ResourceRef;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import jp.galnorex.kreader.android.epub.support.BlankScreenHelper;
import jp.galnorex.kreader.android.epub.bookshelf.PagePreviewDialogFragment;
import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.FinishReadingActivity;
import app.book.storage.BookItem;
import app.reader.view.ReadingDirection;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import com.talbeza.bookreader.PageFrame;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.EnumSet;
import java.util.Set;
import jp.galnorex.kreader.android.epub.support.ShareIntentHelper;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import app.book.storage.DrawableTouchListener;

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
    /** Boolean extra of the shelf intent: startMyBookListWithFlags' restore flag, read back as openedFromViewer. */
    public static final String hasStartKey = "hasStart";
    public static Serializable sharedSerializable;
    private static String defaultFontName;
    public static boolean initialized;
    private DatabaseHelper dbHelper;
    private LinearLayout contentLayout;
    private SQLiteDatabase database;
    private LinearLayout bottomLayout;
    BookshelfStore2 bookRepository;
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
    protected Rendition2 bookPackage;
    private Dialog dialog;
    private long readStartSeconds;
    AlertDialog alertDialog;
    private Time currentTime;
    private Toast toast;
    Time readEndTime;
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
    private DisplaySettings bookSession;
    private Map highlightMap;
    private PageRegion[] pageAreaArray;
    private String pendingUrl;
    private BookPageKey pageAreaKey;
    private String baseUrl;
    private GestureDetector gestureDetector;
    private TapListener savedTapListener;
    private String bookName;
    private String uuid;
    private View contentView;
    BookInfoSource book;
    private View headerView;
    String bookUuid;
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
    private float touchStartY;
    private FontStorageType fontStorageType;
    private LinearLayout headerLayout;
    private EpubPublication container;
    private LinearLayout footerLayout;
    private boolean paused = false;
    boolean stopped = false;
    public TapListener tapListener = null;
    private PropertyChangeListener propertyListener = null;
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
                overlayCallback.onRelease();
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
                PageViewActivity.this.overlayCallback.onRelease();
                PageViewActivity.this.removeLayoutListener();
                PageViewActivity.this.anchorView = null;
                PageViewActivity.this.overlayCallback = null;
                // With the header menu shown, the bars are forced visible. Otherwise
                // getImageSource decides between fullscreen and not. The same branches appear in
                // applyMenuBarLayout.
                if (PageViewActivity.this.headerMenu.getVisibility() == View.VISIBLE) {
                    PageViewActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    PageViewActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    DisplayCutoutHelper.applySystemUiFlags(true, PageViewActivity.this.getViewerSettings().isNavigationbar(), PageViewActivity.this.getWindow().getDecorView(),
                            true, PageViewActivity.this.isInMultiWindow(), PageViewActivity.this.isToolbarShown());
                    PageViewActivity.this.applySystemBarLayout(true, PageViewActivity.this.getViewerSettings().isStatusbar());
                    PageViewActivity.this.applyLayoutMargins(true, PageViewActivity.this.getViewerSettings().isNavigationbar());
                } else {
                    if (PageViewActivity.this.getViewerSettings().isStatusbar()) {
                        PageViewActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                        PageViewActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    } else {
                        PageViewActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        PageViewActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    }
                    DisplayCutoutHelper.applySystemUiFlags(PageViewActivity.this.getViewerSettings().isStatusbar(), PageViewActivity.this.getViewerSettings().isNavigationbar(),
                            PageViewActivity.this.getWindow().getDecorView(), false, PageViewActivity.this.isInMultiWindow(), PageViewActivity.this.isToolbarShown());
                    PageViewActivity.this.applySystemBarLayout(PageViewActivity.this.getViewerSettings().isStatusbar(), PageViewActivity.this.getViewerSettings().isStatusbar());
                    PageViewActivity.this.applyLayoutMargins(PageViewActivity.this.getViewerSettings().isNavigationbar(), PageViewActivity.this.getViewerSettings().isNavigationbar());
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
                    if (KReaderLog.enabled) {
                        KReaderLog.debug("BroadcastReceiver GotoHead");
                    }
                    book.setAuthorKana("");
                    book.setReadingProgress(0);
                } else {
                    if (KReaderLog.enabled) {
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
                    if (KReaderLog.enabled) {
                        KReaderLog.debug("BroadcastReceiver updateBookmark DB");
                    }

                    if (needsLastReadingPoint()) {
                        if (KReaderLog.enabled) {
                            KReaderLog.debug("BroadcastReceiver isSyncBookmarkPoint API");
                        }

                        ApplicationStatus applicationStatus = (ApplicationStatus) getApplication();
                        applicationStatus.setPendingBookId(bookUuid);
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
        if (getViewerSettings().isHeadline()) {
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
            DisplayCutoutHelper.applySystemUiFlags(true, getViewerSettings().isNavigationbar(), getWindow().getDecorView(), true, isInMultiWindow(), isToolbarShown());
            applySystemBarLayout(true, getViewerSettings().isStatusbar());
            applyLayoutMargins(true, getViewerSettings().isNavigationbar());
        } else {
            DisplayCutoutHelper.applySystemUiFlags(
                    getViewerSettings().isStatusbar(), getViewerSettings()
                            .isNavigationbar(), getWindow()
                            .getDecorView(), false, isInMultiWindow(),
                    isToolbarShown());
            applySystemBarLayout(
                    getViewerSettings().isStatusbar(),
                    getViewerSettings().isStatusbar()
            );
            applyLayoutMargins(
                    getViewerSettings().isNavigationbar(),
                    getViewerSettings().isNavigationbar()
            );
        }
    }

    private LinearLayout toolbarLayout;

    private boolean fontChanged = false;

    int currentPage;

    private View contentView2;

    SelectionView selectionView = null;

    private int pageIndex = 0;

    private int lastLayoutWidth = Integer.MIN_VALUE;

    private boolean hasPickedUri = false;

    int selectedIndex = -1;

    private boolean isVisible = true;

    private String cachedKey;

    private boolean menuAnimating = false;


    /**
     * 終了確認ダイアログ
     */
    public static class ExitConfirmDialog extends DialogFragment {
        /**
         * The dialog reads its activity from this static field, so the activity passed to the most
         * recent newInstance call is the one the Yes button finishes.
         */
        static PageViewActivity activity;

        public static ExitConfirmDialog newInstance(PageViewActivity pageViewActivity) {
            ExitConfirmDialog f = new ExitConfirmDialog();
            activity = pageViewActivity;
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogTheme));
            alertDialog.setMessage(R.string.dialog_confirm_to_finish_book);
            alertDialog.setPositiveButton(R.string.dialog_label_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    activity.finish();
                }
            });
            // Back key and outside taps do not close the dialog, so the only button shown here,
            // Yes, is the way it is answered.
            alertDialog.setCancelable(false);
            return alertDialog.create();
        }
    

        static PageViewActivity viewer;
}


    /**
     * 渡されたIntentがファイルを開く要素を含んでいるかを試みる
     */
    private boolean openFileIntent(Intent intent, Bundle savedInstanceState) {
        Uri bookUri = intent.getData();

        if (bookUri == null) {
            return false;
        }

        // file スキーム以外のURIはサポート外
        boolean bSchemeFile = "file".equals(bookUri.getScheme());
        if (!bSchemeFile) {
            return false;
        }

        // URIのパスをファイルパスとして保持する
        bookPath = bookUri.getPath();
        if (bookPath == null) {
            return false;
        }

        // Reached only for a non-null file-scheme URI that has a path. Every other intent returns
        // false without loading.
        loadBook(bookUri, savedInstanceState);
        return true;
    }


    private void postPageLoad(final int chapterId, int readPageCount, EpubInfo epubInfo, UriSource source) {
        Handler handler = new Handler();
        // A zero delay still defers the load until the current message on this thread's looper has
        // finished.
        handler.postDelayed(new ImageLoadTask(this, epubInfo, chapterId, readPageCount, source), 0L);
    }


    // -----------------
    // layout
    // -----------------

    private void removeLayoutListener() {
        if (null == anchorView) {
            return;
        }
        // Removal matches by instance, so this must be the same layoutListener object that was
        // registered.
        anchorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }



    private void showMenus() {
        // The flag is set before the visibility check, so it becomes true even when the menus were
        // already shown and nothing animates.
        menuAnimating = true;
        KReaderLog.warn("menu.isMovePageButtonsHidden() : " + menu.isMovePageButtonsHidden());
        if (menu.isMovePageButtonsHidden()) {
            menu.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slideup));
            headerMenu.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slidedown));
            menu.showMovePageButtons();
            headerMenu.setVisibility(View.VISIBLE);
            setNavigationEnabled(true);
            boolean isBookstoreBook = book.isBookstoreBook();
            if (!isBookstoreBook) {
                refreshBookmarkMenu();
            }
            // Both runnables go to the same looper and run in posting order: the drag offset is
            // restored first, and the status bar check runs after setupFullscreen has been called.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    boolean handleOneVisible = selectionView.isHandleOneVisible();
                    if (!handleOneVisible) return;
                    selectionView.layoutSelectionMenu(selectionView.dragOffset.offsetX, selectionView.dragOffset.offsetY);
                }
            });
            setupFullscreen();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int statusbarHeight = AppPreferences.getStatusbarHeight(getApplicationContext());
                    int visibleStatusbarHeight = DisplayCutoutHelper.getStatusBarHeight(getWindow());
                    // The stored height and the layout are changed only when the measured height
                    // differs from the saved one.
                    if (statusbarHeight != visibleStatusbarHeight) {
                        AppPreferences.setStatusbarHeight(getApplicationContext(), visibleStatusbarHeight);
                        applySystemBarLayout(true, getViewerSettings().isStatusbar());
                        KReaderLog.debug("StatusBarHeight will be adjust to " + visibleStatusbarHeight);
                    }
                }
            });
        }
    }


    private String removeReplacementChars(String selectedText) {
        boolean isNullOrEmpty = EpubTextUtils.isNullOrEmpty(selectedText);
        if (!isNullOrEmpty) {
            return selectedText.replace("\uFFFC", "");
        }

        return selectedText;
    }


    /**
     * 選択情報のJSONを解析してページビューに渡す
     */
    private void sendSelectionJson(String str) {
        // A new selection is ignored while the popup is still showing.
        if (popupWindow != null && popupWindow.isShowing()) {
            return;
        }
        HashMap map = new HashMap<>();
        try {
            JSONObject jobj = new JSONObject(str);
            String id = jobj.getString("id");
            String text = jobj.getString("text");

            // The pattern runs on the raw JSON string, not on the text field. group(0) keeps the
            // wrapper, so "epubcfi(/6/4!/2)" is passed whole. With no match, cfi stays "".
            Pattern p = Pattern.compile("epubcfi\\((.*?)\\)");
            Matcher m = p.matcher(str);
            String cfi = "";
            if (m.find()) {
                cfi = m.group(0);
            }
            pageView.getCurrentPageUris(new MarkPopupCallback(this, id, map, text, cfi));

        } catch (JSONException e) {
            return;
        }
    }


    /**
     * テキスト選択のリスナーを生成
     */
    private BookEventListener createSelectionListener() {
        return new BookEventListener() {

            @Override
            public void onStart() {
                if (KReaderLog.enabled) {
                    KReaderLog.debug("SelectionListener onSelectionStarted");
                }
            }

            @Override
            public void onFinish() {
                if (KReaderLog.enabled) {
                    KReaderLog.debug("SelectionListener onSelectionChanged");
                }
                // Selection events arriving before selectionView exists are ignored.
                if (null == selectionView) {
                    return;
                }
                selectionView.dismissPopup();
            }

            @Override
            public void onMessage(String data) {
                if (KReaderLog.enabled) {
                    KReaderLog.debug("SelectionListener onSelectionFinished : " + data);
                }
                if (null == selectionView) {
                    return;
                }
                selectionView.showPopup();
            }

        };
    }



    private void applyFullscreen() {
        boolean showStatusBar = getViewerSettings().isStatusbar();
        // Multi-window mode always leaves fullscreen. One flag is added and the other cleared, so
        // both are never set together.
        if (showStatusBar || isInMultiWindow()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        DisplayCutoutHelper.applySystemUiFlags(getViewerSettings().isStatusbar(), getViewerSettings().isNavigationbar(), getWindow().getDecorView(), false, isInMultiWindow(), isToolbarShown());
        applySystemBarLayout(getViewerSettings().isStatusbar(), getViewerSettings().isStatusbar());
        applyLayoutMargins(getViewerSettings().isNavigationbar(), getViewerSettings().isNavigationbar());
    }


    /**
     * Toast 表示
     */
    final void showToast(Integer msg, String fallbackId, boolean isShort) {
        // A resource id, when given, replaces fallbackId as the shown text.
        if (msg != null) {
            fallbackId = getString(msg);
        }

        // This branch does not keep the toast it shows, so a later call cannot cancel it.
        if (null == toast) {
            Toast.makeText(this, fallbackId, Toast.LENGTH_SHORT).show();
        } else if (isShort) {
            Toast.makeText(PageViewActivity.this, fallbackId, Toast.LENGTH_SHORT).show();
        } else {
            toast.cancel();
            toast = Toast.makeText(this, fallbackId, Toast.LENGTH_SHORT);
            toast.show();
        }
    }


    /**
     * スクリーンショットデータの共有
     */
    private void shareScreenshot(Bitmap bitmap) {

        new Intent(Intent.ACTION_SEND).setType("text/plain");
        String localPath = bookRepository.findBook(bookUuid).getLocalPath(this);
        boolean bookNew = bookRepository.findBook(bookUuid).isNew();

        String text = "";
        // New books share no message text. Otherwise the formatted message gets "?acode=" plus the
        // affiliate code when one is set, e.g. code "x1" gives "...?acode=x1".
        if (!bookNew) {
            text = getString(R.string.share_message_format, bookUuid);
            String shareAffiliateKey = AppPreferences.getAffiliateCode(this);
            if (!EpubTextUtils.isNullOrEmpty(shareAffiliateKey)) {
                text = text + "?acode=" + shareAffiliateKey;
            }
        }


        // If the bitmap cannot be saved, nothing is shared, and the toast appears only when
        // logging is enabled.
        if (!ShareHelper.saveShareBitmap(this, bitmap)) {
            if (KReaderLog.enabled) {
                showToast(null, "スクリーンショットの保存に失敗しました。", false);
                KReaderLog.error("スクリーンショットの保存に失敗しました。");
            }
            return;
        }

        Uri uri = Uri.fromFile(ShareHelper.getSharePictureFile(getApplicationContext()).toFile());
        List<ShareIntentHolder> shareIntents = ShareHelper.createShareIntents(this, uri, bookUuid, cachedKey, bookTitle, localPath, text, 0, highlightMap);

        // With no target app, the menus are still hidden and fullscreen is reapplied, the same as
        // after a successful start.
        if (shareIntents.isEmpty()) {
            if (KReaderLog.enabled) {
                KReaderLog.debug("画像トリミングのアプリが見つかりませんでした。");
            }
            hideMenus();
            applyFullscreen();
            return;
        }

        // Only the first share intent is used. The result comes back with request code 901.
        ShareIntentHolder i = shareIntents.get(0);
        hasPickedUri = true;
        startActivityForResult(i.intent, 901);
        hideMenus();
        applyFullscreen();
    }


    /**
     * フォントを適用する
     */
    private void applyCustomFont(String fontPath, String fontHeader) {

        bookSession.setTitleText(fontPath);
        bookSession.setHeaderText(fontHeader);

        bookSession.setFontName(fontPath);
        KReaderLog.warn(AppStrings.FONT_LOG);

        // Set on every call and never cleared here.
        fontChanged = true;
    }


    private void sendServerRequest(Intent parent, boolean isPreviewPage) {
        KReaderLog.debug("sendServer. uuid=" + bookUuid);

        if (isPreviewPage) {
            // Page 0 is sent as 1. Any other value passes through, e.g. 2 stays 2.
            selectedIndex = currentPage == 0 ? 1 : currentPage;
        }

        UriResultHandler callback = new UriResultHandler(this, parent, isPreviewPage);
        pageView.getCurrentPageUri(callback);
    }


    /**
     * フォントファミリーを適用する
     */
    private void applyFontFamily(String value) {
        // Every value other than "sans_serif", including "custom", uses the AUTHOR family.
        if (value.equals("sans_serif")) {
            bookSession.setFontFamily(DisplaySettings.FontFamily.SANS_SERIF);
        } else {
            bookSession.setFontFamily(DisplaySettings.FontFamily.AUTHOR);
        }

        // Only "custom" takes the font from the viewer settings. All other values fall back to
        // DefaultFont.
        if (value.equals("custom")) {
            applyCustomFont(getViewerSettings().getFontSelect(), getViewerSettings().getCustomCss());
        } else {
            applyCustomFont(defaultFontName, null);
        }

    }



    /**
     * 表示中のページ数（1 または 2）を読了ページ数として設定する
     */
    final void updateReadPageCount() {
        // The count is 1 for vertical orientation or portrait. In landscape it is set later,
        // inside the callback, and not when this method returns.
        Orientation orientation = bookSession.getOrientation();
        if (orientation == Orientation.VERTICAL) {
            setAmountReadPages(1);
            return;
        }

        boolean isLandscape = ScreenUtils.isLandscape(getApplicationContext());
        if (!isLandscape) {
            setAmountReadPages(1);
            return;
        } else {
            // 表示中のページ番号を取得
            pageView.requestCurrentPageNumbers(new ResultConsumer() {
                public void onPageNumbers(int[] which) {
                    if (null == which) {
                        setAmountReadPages(1);
                        return;
                    }
                    int datalength = which.length;
                    // Two pages are counted only when the view reports at least two page numbers.
                    // Null or a single number counts as 1.
                    if ((1) >= datalength) {
                        setAmountReadPages(1);
                        return;
                    }
                    setAmountReadPages(2);
                }

                @Override
                public void accept(Object o) {
                    onPageNumbers((int[]) o);
                }
            });
        }
    }


    final void setAmountReadPages(int v) {
        // currentPage holds this count (1 or 2), and sendServerRequest reads it.
        currentPage = v;
        KReaderLog.warn("[reading notes] set amountReadPages : " + v);
    }


    /**
     * コピーライトを更新する
     */
    private void setCopyright(String copyright) {
        bookTitle = copyright;
        cachedKey = book.getTitle();
        String bookXmlTitle = bookRepository.findBook(bookUuid).getCopyright();

        if (KReaderLog.enabled) {
            KReaderLog.debug("book copyright:" + bookXmlTitle + AppStrings.LOG_SEPARATOR + copyright);
        }
        boolean isNullOrEmpty = EpubTextUtils.isNullOrEmpty(bookXmlTitle);
        if (!isNullOrEmpty) {
            boolean equals = bookXmlTitle.equals(copyright);
            if (equals) {
                return;
            }
            bookRepository.hasTitle(bookUuid, copyright);
            book.setDescription(copyright);
            if (KReaderLog.enabled) {
                KReaderLog.debug("set new copyright:" + copyright);
            }
            return;
        }
        boolean copyrightIsEmpty = EpubTextUtils.isNullOrEmpty(copyright);
        if (!copyrightIsEmpty) {
            bookRepository.hasTitle(bookUuid, copyright);
            book.setDescription(copyright);
            if (KReaderLog.enabled) {
                KReaderLog.debug("set new copyright:" + copyright);
            }
        }
    }


    private final static int END_OVERLAY_OPACITY = 85;

    SkinRepository highlightStore;



    private void showOverlayImage(String url, boolean isBookSkinBlack) {
        ImageView imageView = findViewById(R.id.iv_end_overlay);
        imageView.setImageDrawable(null);
        Bitmap image = BarcodeBitmaps.createCode128Bitmap(url, isBookSkinBlack);
        imageView.setImageBitmap(image);
        // Alpha runs from 0 to 255, so 85 is about one third opacity.
        imageView.setImageAlpha(END_OVERLAY_OPACITY);
    }


    /**
     * Restores the stored highlights on the page view.
     **/
    private void restoreHighlights() {

        // Get the span content.
        String spans = pageView.getTextHighlightData();

        // Store the unlisted items temporarily.
        ArrayList<String> unlistedItems = new ArrayList<>();

        if (!EpubTextUtils.isNullOrEmpty(spans)) {

            // If parsing fails partway, ids collected before the failure stay in the list and
            // still reach the comparison with stored marks below, but the hidden-view step is
            // skipped.
            try {

                JSONArray jsonSpans = new JSONArray(spans);
                for (int i = 0; i < jsonSpans.length(); i++) {

                    JSONObject span = jsonSpans.getJSONObject(i);
                    String spanId = span.optString("id");
                    // Skips blank ids and the literal "id".
                    if (!EpubTextUtils.isNullOrEmpty(spanId) && !spanId.equals("id")) {
                        unlistedItems.add(spanId);
                    }
                }
                if (!unlistedItems.isEmpty()) {

                    // Only when the activity is not visible.
                    if (!isVisible) {
                        pageView.loadFiles(unlistedItems.toArray(new String[unlistedItems.size()]), null);
                    }
                }

            } catch (JSONException e) {
                // Malformed highlight data is skipped.
            }

        }
        List<Annotation> annot = highlightStore.queryList(bookUuid);

        // When the query returns null, nothing is applied and leftover ids are never matched.
        if (annot != null) {

            ArrayList<BookPageKey> highlights = new ArrayList<>();
            for (Annotation info : annot) {
                BookPageKey key = new BookPageKey(info.getMarkId(), info.getRanges(), "normal", info.getColorArgb());
                highlights.add(key);
                // What remains are ids found on the page but not among the stored marks.
                unlistedItems.remove(info.getMarkId());
            }

            BookPageKey[] pageKeys = highlights.toArray(new BookPageKey[0]);
            // Runs even when the store returns an empty list.
            pageView.addHighlights(pageKeys, null);
            if (!unlistedItems.isEmpty()) {

                // Leftover ids are matched against the current page index and total page count
                // only while visible.
                if (isVisible) {

                    for (String markId : unlistedItems) {

                        final JSONObject excerptData = findHighlightById(markId);
                        highlightStore.matchRange(bookUuid, removeReplacementChars(excerptData.toString()), getPageIndex(), pageView.getTotalPageCount());
                    }
                }
            }
        }
    }


	/**
	 * Static, so it is shared by every instance and survives recreating the activity.
	 */
	public static boolean firstPageChangeHandled;

	MarkDao markStore;

	float touchX;

	private String currentPageUri;

	private boolean startFromFirstPage;

	private BookPageKey currentItem;

	private AudioPlaybackController mediaPlayer;

	private View leftTapArea;

	private View topTapArea;

	private View rightTapArea;

	private View bottomTapArea;

	private String authorName;

	private String publisherName;




	boolean isStarted = false;

	private PropertyChangeListener propertyChangeListener = null;


	private boolean bookmarkPositionPending = false;

	private boolean analysisFinished = false;

	private boolean pageDrawn = false;

	boolean initialJumpPending = false;

	private int viewerWidth = 0;

	private int viewerHeight = 0;

	private boolean checkHiddenFirst = false;

	private boolean isInMultiWindowMode = false;

	protected double lastProgress = -1.0;

	private boolean skipNextAmountRead = false;

	boolean isNavHidden = false;

	boolean isFirstLayout = true;

	/**
	 * True until the first mark-sync result arrives.
	 */
	private boolean markSyncPending = true;

	boolean backFromFinishReading = false;


	/**
	 * Holds one static callback shared by every instance; setCallback replaces the previous one,
	 * and a dispatch with no callback set does nothing.
	 */
	public abstract static class CallbackHolder {
		private static Callback listener;

		public static void dispatchFirst() {
			// Copied to a local so a setCallback(null) between the null check and the call cannot
			// cause a NullPointerException.
			Callback callback = listener;
			if (callback == null) {
				return;
			}
			callback.onFirst();
		}

		public static void setCallback(Callback callback) {
			listener = callback;
		}

		public static void dispatchSecond() {
			Callback callback = listener;
			if (callback == null) {
				return;
			}
			callback.onSecond();
		}

		public interface Callback {
			void onFirst();

			void onSecond();
		}
	

		private static CallbackListener pageListener;

		public static void setCallback(CallbackListener listener) {
			CallbackHolder.pageListener = listener;
		}


		public static void notifyNext() {
			if (pageListener != null) {
				pageListener.onNext();
			}
		}


		public static void notifyPrev() {
			if (pageListener != null) {
				pageListener.onPrev();
			}
		}


		/**
		 * コールバック処理のリスナーインタフェース
		 */
		public interface CallbackListener {
			void onNext();

			void onPrev();
		}
}


	/**
	 * Registers every listener on pageView, so pageView must be assigned before this runs; it also
	 * creates gestureDetector.
	 */
	private void initListeners() {

		StateListener analysisListener = new StateListener() {

			// Created with the listener, so it is bound to the Looper of the thread running
			// initListeners; both callbacks post to it, so the activity fields below change only
			// on that thread.
			Handler handler = new Handler();

			@Override
			public void onEnabledChanged(boolean finished) {
				KReaderLog.warn("[AnalysisListener] onAnalysisFinished");
				// An unfinished analysis posts nothing, so no flags or menus change.
				if (!finished) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// When isPageCountUnknown returns true the whole post-analysis routine is skipped,
						// including setting analysisFinished.
						if (pageView.isPageCountUnknown()) {
							return;
						}
						// Mark sync starts at most once per activity: every result callback except
						// needsMarkMemo clears markSyncPending, so a later analysis pass does not
						// start it again.
						if (PageViewActivity.this.needsMarkMemo() && !book.isCompleted() && markSyncPending) {
							MemoUpdateTask.start(PageViewActivity.this, markStore, book.getVersion(), true, new MemoUpdateTask.Callback() {
								@Override
								public void onFailure() {
									markSyncPending = false;
									menu.hideOverlay();
								}

								@Override
								public void onLoginFailed() {
									Toast.makeText(PageViewActivity.this, 2131756055, Toast.LENGTH_SHORT).show();
									markSyncPending = false;
								}

								@Override
								public void onConflict() {
									// A version no longer enabled in markStore counts as merged;
									// otherwise the user is told and the mark list is reloaded.
									if (!markStore.isEnabled(book.getVersion())) {
										if (KReaderLog.enabled) {
											Toast.makeText(PageViewActivity.this, "☆マークが正常にマージされた。", Toast.LENGTH_SHORT).show();
										}
										menu.hideOverlay();
										markSyncPending = false;
										return;
									}
									Toast.makeText(PageViewActivity.this, 2131756057, Toast.LENGTH_SHORT).show();
									menu.setMarkConflict();
									menu.hideOverlay();
									markSyncPending = false;
								}

								@Override
								public void onMaintenance() {
									// BookInfoUpdateTask.ready is static, so the maintenance toast
									// appears once per process and later maintenance results stay
									// silent.
									if (BookInfoUpdateTask.ready) {
										markSyncPending = false;
										menu.hideOverlay();
									} else {
										Toast.makeText(PageViewActivity.this, 2131756344, Toast.LENGTH_SHORT).show();
										BookInfoUpdateTask.ready = true;
										markSyncPending = false;
										menu.hideOverlay();
									}
								}

								@Override
								public boolean needsMarkMemo() {
									// True only for a book that is not new, locked, hidden or
									// completed, and only when mark sync is on.
									if (!book.isNew()) {
										if (!book.isLocked()) {
											if (!book.isHidden()) {
												if (!book.isCompleted()) {
													if (((ApplicationStatus) getApplication()).getViewerSettings().isSyncMarking()) {
														return true;
													} else {
														return false;
													}
												} else {
													return false;
												}
											} else {
												return false;
											}
										} else {
											return false;
										}
									} else {
										return false;
									}
								}

								@Override
								public void onSuccess() {
									if (KReaderLog.enabled) {
										Toast.makeText(PageViewActivity.this, "☆マーク情報受信に成功しました", Toast.LENGTH_SHORT).show();
									}
									menu.hideOverlay();
									markSyncPending = false;
								}

								@Override
								public void onParseError() {
									Toast.makeText(PageViewActivity.this, 2131756058, Toast.LENGTH_SHORT).show();
									markSyncPending = false;
									menu.hideOverlay();
								}
							});
						}
						// Set before the check so this path and the one in onPageDrawFinished
						// agree; whichever of analysis finishing and the first draw comes second
						// does the reading-point setup.
						analysisFinished = true;
						if ((isSyncReadingInfo() || book.isCompleted()) && analysisFinished && pageDrawn) {
							// A negative lastProgress (initially -1.0) means the reading point is
							// not set yet; a negative lastPage is filled with
							// getExtremePageNumber(false).
							if (0.0 > lastProgress) {
								initReadingPoint();
							}
							if (lastPage < 0) {
								lastPage = getExtremePageNumber(false);
							}
						}

						// Without paging support the cache data is written under bookUuid before
						// refreshAfterAnalysis runs.
						if (!isPagingSupported()) {
							ContentsCache.writeCacheFile(
									getApplicationContext(),
									bookUuid,
									pageView.getCacheData());

							headerMenu.updatePageLabel();
						}
						updateProgress();

						// Non-hidden books make the initial jump here; hidden books make it in
						// onPageDrawFinished. Clearing initialJumpPending keeps it to once.
						if (initialJumpPending && !book.isHidden() && !isPagingSupported()) {
							if (!startFromFirstPage) {
								if (!EpubTextUtils.isNullOrEmpty(book.getFilePath())) {
									pageView.goTo(Uri.parse(book.getFilePath()), null);
								} else {
									pageView.moveToPage(1, null);
								}
							}
							// The page change caused by the jump must not be counted as read.
							skipNextAmountRead = true;
							updateLastLayoutWidth();
							initialJumpPending = false;
						}

						headerMenu.setBookPageNoVisible(true);
						menu.refreshPageSeekBar();
						menu.setProgressBarVisible(true);
						// Staging builds only. A stored start time of 0 means none was recorded,
						// and the key is just removed.
						if (BuildVariant.isStgConfig()) {

							if (book.isHidden()) {
								return;
							}
							SharedPreferences sharedPreferences = PageViewActivity.this.getSharedPreferences(PageViewActivity.this.getPackageName(), Context.MODE_PRIVATE);
							boolean debugMeasureAnalyzeTime = sharedPreferences.getBoolean("debugMeasureAnalyzeTime", false);

							if (!debugMeasureAnalyzeTime) {
								return;
							}

							long debugMeasureAnalyzeTimeStart = sharedPreferences.getLong("debugMeasureAnalyzeTimeStart", 0);

							if (0 == debugMeasureAnalyzeTimeStart) {
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.remove("debugMeasureAnalyzeTimeStart");
								editor.apply();
								return;
							}

							long timeNow = System.currentTimeMillis();

							long difference = timeNow - debugMeasureAnalyzeTimeStart;

							// Integer division truncates: a start of 1000 and now of 62500 gives
							// 61500 ms, shown as 61 seconds. The key is removed afterwards, so
							// each measurement is shown once.
							long seconds = (difference) / 1000;

							String message = "解析完了　：　" + seconds+"秒";

							DialogUtils.showMessage(PageViewActivity.this, message, null);

							SharedPreferences.Editor editor = sharedPreferences.edit();
							editor.remove("debugMeasureAnalyzeTimeStart");
							editor.apply();
						}
					}
				});
			}

			@Override
			public void onVisibilityChanged(boolean started) {
				KReaderLog.warn("[AnalysisListener] onAnalysisStarted");
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The page number and progress bar stay hidden until the matching
						// onAnalysisFinished.
						analysisFinished = false;
						headerMenu.setBookPageNoVisible(false);
						menu.setProgressBarVisible(false);
					}
				});
			}
		};

		pageView.setAnalysisListener(analysisListener);

		TapListener tapListener = new TapListener() {
			@Override
			public void onTap(TapListener.TapEvent event) {
				if (KReaderLog.enabled) {
					KReaderLog.debug("TapEventListener onLongPress");
				}
				// Long press starts a selection only when the viewer settings allow it.
				if (!getViewerSettings().isOnLongtapStartSearch()) {
					return;
				}
				selectionView.showHandleAt(event.getX(), event.getY());
			}

			@Override
			public void onTapAlternate(TapListener.TapEvent event) {

				if (KReaderLog.enabled) {
					KReaderLog.debug("TapEventListener onSingleTap : " + event.getTargetType());
				}

				// A VIDEO tap with a URI goes to pageView.d1 and no other tap handling runs;
				// without a URI it falls through.
				if (null != event.getTargetType() && "VIDEO".equalsIgnoreCase(event.getTargetType().toString())) {
					Uri uri = event.getUri();
					if (null != uri) {
						KReaderLog.debug("TapEventListener onSingleTap ★★★★★　内部プレーヤーによる動画の全画面再生　★★★★★");

						pageView.playMedia(uri);

						return;
					}
				}

				// No navigation or menu changes while a selection is active or the popup is
				// showing.
				if (selectionView.isAnyCursorVisible()) return;
				if (null != popupWindow && popupWindow.isShowing()) return;

				int toolbarOffset;
				// The fullscreen offset is removed only from the y used for the top and bottom
				// areas; touchX and touchY keep raw values. y 300 with offset 24 gives 276.
				if (getViewerSettings().isStatusbar()) {
					toolbarOffset = DisplayCutoutHelper.getDisplayValue(PageViewActivity.this);
				} else {
					toolbarOffset = 0;
				}

				float yWithoutToolbar = event.getY() - toolbarOffset;

				touchX = event.getX();
				touchY = event.getY();

				final Uri uri = event.getUri();
				if (event.getTargetType() == TapListener.TapTargetType.HIGHLIGHT) {
					String id = event.getId();
					KReaderLog.debug("onHighlightTapped : " + id);
					try {
						JSONObject params = findHighlightById(id);
						// Highlights with no type or of type "extra" are not forwarded.
						if (params.isNull("type"))return;
						if (params.get("type").equals("extra"))return;
						sendSelectionJson(params.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (null != uri && (event.getTargetType() == TapListener.TapTargetType.EXTERNAL_LINK
						|| event.getTargetType() == TapListener.TapTargetType.INTERNAL_LINK)) {
					/* ハイパーリンク */
					if (uri.isAbsolute()) {
						// Absolute URIs go to another app; ActivityNotFoundException is swallowed
						// so a link no app handles leaves the reader as it is.
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							// no app can open the link
						}
					} else {
						// For relative links the value from k1 is stored as the pending URL before
						// x0 is called with the tapped URI; a null value means x0 is not called at
						// all.
						pageView.getCurrentPageUri(new ResultConsumer() {
							public void handle(Uri value) {
								if (value != null) {
									String beforeMoveUrl = withCfiPrefix(value.toString());
									KReaderLog.warn("TapEventListener link before bookmark : " + beforeMoveUrl);
									if (!EpubTextUtils.isNullOrEmpty(beforeMoveUrl)) {
										setPendingUrl(beforeMoveUrl);
									}

									pageView.goTo(uri, null);
								}
							}

							@Override
							public void accept(Object value) {
								handle((Uri) value);
							}
						});
					}
				} else if (event.getTargetType() == TapListener.TapTargetType.HIGHLIGHT) {
					return;
				} else {
					// taps go to the top/bottom areas for vertical paging, to the left/right areas otherwise
					boolean tapReverse = (isPagingSupported()
							&& Orientation.VERTICAL == getViewerSettings().getScrollDirectionType())
							|| isPageFlipDisabled();
					// getRight() != 0 keeps a left area that is not laid out yet (all bounds 0)
					// from catching taps at x 0.
					if (!tapReverse && getViewerSettings().isTapSettingEnabled(isPagingSupported())
							&& event.getX() >= leftTapArea.getLeft()
							&& event.getX() <= leftTapArea.getRight()
							&& leftTapArea.getRight() != 0) {
						// Right-to-left reading swaps directions, so the left area sends RIGHT.
						if (getViewerSettings().isReverseTapRange()) {
							pageView.movePage(SwipeDirection.RIGHT, null);
						} else {
							pageView.movePage(SwipeDirection.LEFT, null);
						}
					} else if (!tapReverse && getViewerSettings().isTapSettingEnabled(isPagingSupported())
							&& event.getX() >= rightTapArea.getLeft()
							&& event.getX() <= rightTapArea.getRight()) {
						if (getViewerSettings().isReverseTapRange()) {
							pageView.movePage(SwipeDirection.LEFT, null);
						} else {
							pageView.movePage(SwipeDirection.RIGHT, null);
						}
					} else if (getViewerSettings().isTapSettingEnabled(isPagingSupported())
							&& (tapReverse)
							&& yWithoutToolbar >= topTapArea.getTop() && yWithoutToolbar <= topTapArea.getBottom()) {
						if (tapReverse) {
							if (getViewerSettings().isReverseTapRange()) {
								pageView.nextPage(null);
							} else {
								pageView.previousPage(null);
							}
						} else {
							if (getViewerSettings().isReverseTapRange()) {
								pageView.movePage(SwipeDirection.DOWN, null);
							} else {
								pageView.movePage(SwipeDirection.UP, null);
							}
						}
					} else if (getViewerSettings().isTapSettingEnabled(isPagingSupported())
							&& (tapReverse)
							&& yWithoutToolbar >= bottomTapArea.getTop() && yWithoutToolbar <= bottomTapArea.getBottom()) {
						if (tapReverse) {
							if (getViewerSettings().isReverseTapRange()) {
								pageView.previousPage(null);
							} else {
								pageView.nextPage(null);
							}
						} else {
							if (getViewerSettings().isReverseTapRange()) {
								pageView.movePage(SwipeDirection.UP, null);
							} else {
								pageView.movePage(SwipeDirection.DOWN, null);
							}
						}
					} else {
						// A tap that lands while the menu is animating only clears menuAnimating
						// and is consumed.
						if (!menu.isMovePageButtonsHidden()) {
							if (menuAnimating) {
								menuAnimating = false;

								return;
							}

							hideMenus();
							setNavigationEnabled(false);
							applyFullscreen();

							// The cast requires contentLayout's parent to be a FrameLayout; any
							// other parent throws ClassCastException.
							ViewGroup.MarginLayoutParams contentLayoutParams = (FrameLayout.LayoutParams)contentLayout.getLayoutParams();

							contentLayoutParams.setMargins(0, 0, 0, 0);

							contentLayout.setLayoutParams(contentLayoutParams);
						} else {
							// The menus open on a tap only when page turning is enabled.
							if (getViewerSettings().isTapSettingEnabled(isPagingSupported())) {
								menu.startAnimation(AnimationUtils.loadAnimation(
										getApplicationContext(), 2130772018));
								headerMenu.startAnimation(AnimationUtils.loadAnimation(
										getApplicationContext(), 2130772017));

								menu.showMovePageButtons();
								headerMenu.setVisibility(View.VISIBLE);

								setNavigationEnabled(true);

								if (!book.isHidden()) {
									refreshBookmarkMenu();
								}

								// Posted so the selection menu and the status bar check run after
								// the views made visible above have been handled.
								Handler handler = new Handler();
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (selectionView.isHandleOneVisible()) {
											selectionView.layoutSelectionMenu(selectionView.dragOffset.offsetX,
													selectionView.dragOffset.offsetY);
										}
									}
								});
								setupFullscreen();
								handler.post(new Runnable() {
									@Override
									public void run() {
										int statusbarHeight = AppPreferences.getStatusbarHeight(getApplicationContext());
										int correctHeight = DisplayCutoutHelper.getStatusBarHeight(getWindow());
										// The stored status bar height and the system bar layout
										// change only when the measured height differs.
										if (statusbarHeight == correctHeight) return;
										AppPreferences.setStatusbarHeight(getApplicationContext(), correctHeight);
										applySystemBarLayout(true, getViewerSettings().isStatusbar());
										KReaderLog.debug("StatusBarHeight will be adjust to " + correctHeight);
									}
								});
							}
						}

					}

				}
			}

			@Override
			public void onTapExtra(TapListener.TapEvent event) {
				KReaderLog.debug("TapEventListener onDoubleTap");
				final Uri uri = event.getUri();
				if (null != uri) {
					KReaderLog.debug("TapEventListener onDoubleTap uri:" + uri.toString());
					Pattern pattern = Pattern.compile(".*/.*(.mp4|.webm)");
					Matcher matcher = pattern.matcher(uri.toString().toLowerCase());
					if (matcher.find()) {
						pattern = Pattern.compile("(http://|https://).*");
						matcher = pattern.matcher(uri.toString().toLowerCase());
						if (!matcher.find()) {
							KReaderLog.debug("TapEventListener onDoubleTap ★★★★★　内部プレーヤーによる動画の全画面再生　★★★★★");

							pageView.playMedia(uri);

							return;
						}
					}

				}
				float currentScale = pageView.getScale();
				// Any scale other than exactly 1.0 resets to 1.0; at 1.0 the view zooms to 2.0
				// around the tap point.
				if (currentScale != 1.0F) {
					pageView.setScale(1.0F);
				} else {
					pageView.zoomTo(2.0F,
							new PointF(event.getX(), event.getY()));
				}
			}
		};

		pageView.setTapEventListener(tapListener);

		this.tapListener = tapListener;

		com.talbeza.bookreader.PageChangeListener pageChangeListener = new com.talbeza.bookreader.PageChangeListener() {
			@Override
			public void onPageChanged(com.talbeza.bookreader.PageChangeListener.PageChangeEvent event) {
				if (KReaderLog.enabled) {
					KReaderLog.info("## PageChangeListener onPageChanged");
					KReaderLog.info("##### getOldPageNumber()  : " + event.getOldPageNumber());
					KReaderLog.info("##### getNewPageNumber()  : " + event.getNewPageNumber());
					KReaderLog.info("##### containsFirstPage() : " + event.isContainsFirstPage());
					KReaderLog.info("##### containsLastPage()  : " + event.isContainsLastPage());
					pageView.getCurrentPageUris(new ResultConsumer() {
						public void handle(Uri[] values) {
							for (int i = 0, size = values.length; i < size; i++) {
								KReaderLog.info("##### bookmark            : " + values[i].toString());
							}
						}

						@Override
						public void accept(Object value) {
							handle((Uri[]) value);
						}
					});
				}
				// System bar flags and margins are reapplied only while the header is visible.
				if (headerMenu.getVisibility() == View.VISIBLE) {
					DisplayCutoutHelper.applySystemUiFlags(
							true,
							getViewerSettings().isNavigationbar(),
							getWindow().getDecorView(),
							true,
							isInMultiWindow(),
							isToolbarShown());
					applySystemBarLayout(
							true,
							getViewerSettings().isStatusbar());
					applyLayoutMargins(true, getViewerSettings().isNavigationbar());
				}

				// currentPageUri is set inside the f1 callback and becomes null when f1 reports no
				// value.
				pageView.getCurrentPageUri(new ResultConsumer() {
					public void handle(Uri value) {
						KReaderLog.debug("##### bookmark            : " + value);
						if (value == null) {
							currentPageUri = null;
							return;
						}
						currentPageUri = value.toString();
					}

					@Override
					public void accept(Object value) {
						handle((Uri) value);
					}
				});

				// Not counted: the first page change while the static firstPageChangeHandled is
				// false, a change from a jump, and one during a pending reload. A reload is
				// counted in onPageDrawFinished instead.
				if (firstPageChangeHandled && !skipNextAmountRead && !pendingReload) {
					countVisiblePages();
				} else {
					KReaderLog.warn("[reading notes] skip amountReadPages added ");
					firstPageChangeHandled = true;
					skipNextAmountRead = false;
				}

				// The seek bar runs from the reading start: left-to-right page 5 gives 4;
				// right-to-left with 200 pages, page 5 gives 195.
				int newPage = event.getNewPageNumber();
				int page;
				if (isLeftToRight()) {
					page = newPage - 1;
				} else {
					page = pageView.getTotalPageCount() - newPage;
				}

				menu.setSeekBarProgress(page);
				headerMenu.setBookPageNo(newPage);

				// Hidden books refresh the bookmark menu on every page change.
				if (book.isHidden()) {
					refreshBookmarkMenu();
				}

				// With no currentItem only the read pages are recorded.
				if (currentItem == null) {
					recordReadPages();
					return;
				}
				String[] attributeList = new String[]{"id"};
				pageView.loadFiles(attributeList, null);
				BookPageKey[] itemArray = new BookPageKey[]{currentItem};
				pageView.addHighlights(itemArray, null);
				recordReadPages();
			}
		};

		pageView.setPageChangeListener(pageChangeListener);

		VisibilityListener drawListener = new VisibilityListener() {

			@Override
			public void onShow() {
				KReaderLog.warn("--- DrawListener onPageDrawFinished : " + getPageIndex());
				pageDrawn = true;

				if (null != dialog) {
					dialog.dismiss();
				}

				// Reading state is restored on a draw only for non-hidden books while
				// lastLayoutWidth is still the Integer.MIN_VALUE sentinel and lastProgress is
				// still negative.
				boolean notRestoredReadingState = !book.isHidden()
						&& Integer.MIN_VALUE == lastLayoutWidth
						&& 0.0 > lastProgress;
				if (notRestoredReadingState) {
					updateLastLayoutWidth();
				}

				if (initialJumpPending && book.isHidden() && !isPagingSupported()) {
					if (!startFromFirstPage) {
						if (!EpubTextUtils.isNullOrEmpty(book.getFilePath())) {
							pageView.goTo(Uri.parse(book.getFilePath()), null);
						} else {
							// w0(1, null) is skipped when getExtremePageNumber(false) already
							// returns 1.
							int visiblePages = getExtremePageNumber(false);
							if (1 != visiblePages) {
								pageView.moveToPage(1, null);
							}
						}
					}
					skipNextAmountRead = true;
					updateLastLayoutWidth();
					initialJumpPending = false;
				}

				// Second half of the check in onAnalysisFinished; here it also needs lastProgress
				// or lastPage to be negative.
				boolean allCallSetupCompleted = (isSyncReadingInfo() || book.isCompleted())
						&& analysisFinished
						&& pageDrawn
						&& (0.0 > lastProgress || lastPage < 0);
				if (allCallSetupCompleted) {
					initReadingPoint();
				}

				// Positions are computed after a draw so the page index and total match the
				// current layout; each pending key is cleared even when isPageCountUnknown blocks the write.
				if (!bookmarkPositionPending) {
					if (null != pendingPositionKey) {
						if (!pageView.isPageCountUnknown()) {
							double pos = Annotation.computePercent(
									getPageIndex(), pageView.getTotalPageCount());
							markStore.setScore(pendingPositionKey, pos);
						}
						pendingPositionKey = null;
					}
				} else {
					if (!pageView.isPageCountUnknown()) {
						double pos = Bookmark.computePercent(
								getPageIndex(), pageView.getTotalPageCount());
						viewerSettings.setWeight(bookUuid, progressKey, pos);
					}
					bookmarkPositionPending = false;
					progressKey = null;
				}

				// The page change during an orientation reload was skipped, so the page is counted
				// here once.
				if (pendingReload) {
					KReaderLog.warn("addAmountCurrentPage after orientation.");
					countVisiblePages();

					pendingReload = false;
				}

				if (headerMenu.getVisibility() != View.VISIBLE) {
					return;
				}
				DisplayCutoutHelper.applySystemUiFlags(
						true,
						getViewerSettings().isNavigationbar(),
						getWindow().getDecorView(),
						true,
						isInMultiWindow(),
						isToolbarShown());
				applySystemBarLayout(
						true,
						getViewerSettings().isStatusbar());
				applyLayoutMargins(true, getViewerSettings().isNavigationbar());
			}

			@Override
			public void onHide() {
				KReaderLog.warn("--- DrawListener onPageDrawMiss : " + getPageIndex());
				// The dialog appears only when paging is not supported or single-page mode is on,
				// and only if one exists; onPageDrawFinished dismisses it.
				boolean showDialog = !isPagingSupported() || getViewerSettings().isShowIndicatorOnPageDrawing();
				if (isFinishing()) {
					return;
				}
				if (dialog == null) {
					return;
				}
				if (showDialog) {
					// FLAG_NOT_FOCUSABLE keeps input focus off the dialog.
					dialog.getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
					// In fullscreen mode or multi-window the dialog is forced out of fullscreen;
					// otherwise it is made fullscreen.
					if (getViewerSettings().isStatusbar() || isInMultiWindow()) {
						dialog.getWindow().addFlags(
								WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
						dialog.getWindow().clearFlags(
								WindowManager.LayoutParams.FLAG_FULLSCREEN);
					} else {
						dialog.getWindow().addFlags(
								WindowManager.LayoutParams.FLAG_FULLSCREEN);
						dialog.getWindow().clearFlags(
								WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
					}
					dialog.show();
				}
			}
		};

		pageView.setDrawListener(drawListener);

		new LayoutCallback() {
			@Override
			public void onLayout(BookReaderException error) {
				KReaderLog.error("error : " + error);
			}
		};

		ToggleListener endOfBookListener = new ToggleListener() {
			@Override
			public void onEnabled(boolean reached) {
				if (KReaderLog.enabled) {
					KReaderLog.info("EndOfBookListener onStartOfBook");
				}
			}

			@Override
			public void onSelected(boolean reached) {
				if (KReaderLog.enabled) {
					KReaderLog.info("EndOfBookListener onEndOfBook");
				}
				// Reaching the end of the book always calls finishOrContinuation.
				openFinishOrContinuation();
			}

		};

		pageView.setEndOfBookListener(endOfBookListener);

		PageArrayListener scrollListener = new PageArrayListener() {
			@Override
			public void onPagesUpdated(PageRegion[] value) {
				KReaderLog.info("onPageScrolled");
				// Scroll and scale both replace pageAreaArray, but only scrolling updates
				// progress.
				pageAreaArray = value;
				if (KReaderLog.enabled) {
					for (int i = 0, size = value.length; i < size; i++) {
						PageRegion region = value[i];
						int index = region.getPageIndex();
						RectF bounds = region.getBounds();
						KReaderLog.info(index + " : (" + bounds.left + AppStrings.SEPARATOR + bounds.top + ") - (" + bounds.right + AppStrings.SEPARATOR + bounds.bottom + AppStrings.SUFFIX);
					}
				}
				updateProgress();
			}
		};

		pageView.setScrollListener(scrollListener);

		com.talbeza.bookreader.PinchListener scaleListener = new com.talbeza.bookreader.PinchListener() {

			@Override
			public void onPagesChanged(PageRegion[] value) {
				KReaderLog.info("onScaleChanged");
				pageAreaArray = value;
				if (KReaderLog.enabled) {
					for (int i = 0, size = value.length; i < size; i++) {
						PageRegion region = value[i];
						int index = region.getPageIndex();
						RectF bounds = region.getBounds();
						KReaderLog.info(index + " : (" + bounds.left + AppStrings.SEPARATOR + bounds.top + ") - (" + bounds.right + AppStrings.SEPARATOR + bounds.bottom + AppStrings.SUFFIX);
					}
				}
			}

			@Override
			public void onPinchStart(com.talbeza.bookreader.PinchListener.PinchEvent pinchEvent) {

			}

			@Override
			public void onPinchUpdate(com.talbeza.bookreader.PinchListener.PinchEvent pinchEvent) {

			}

			@Override
			public void onPinchEnd(com.talbeza.bookreader.PinchListener.PinchEvent pinchEvent) {

			}

		};

		pageView.setScaleListener(scaleListener);

		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

				if (KReaderLog.enabled) {
					KReaderLog.debug("GestureListener onScroll");
				}

				// e1 can be null, in which case the default handling runs.
				if (e1 != null) {
					if (e2 != null) {
						int navHeight = findViewById(2131297947).getHeight();
						int navTop = pageView.getHeight() - navHeight;
						if (!(e1.getY() > navTop)) return super.onScroll(e1, e2, distanceX, distanceY);
						// A swipe opens the menus only if it starts in the bottom band of height
						// navHeight and moves up more than navHeight. With a view height of 1000
						// and navHeight 80, a start at y 950 ending at 860 moves 90 and opens
						// them.
						if (e1.getY() - e2.getY() > navHeight) {
							menu.startAnimation(AnimationUtils.loadAnimation(
									getApplicationContext(), 2130772018));
							headerMenu.startAnimation(AnimationUtils.loadAnimation(
									getApplicationContext(), 2130772017));

							menu.showMovePageButtons();
							headerMenu.setVisibility(View.VISIBLE);

							setNavigationEnabled(true);

							if (!book.isHidden()) {
								refreshBookmarkMenu();
							}

							new Handler().post(new Runnable() {
								@Override
								public void run() {
									if (selectionView.isHandleOneVisible()) {
										selectionView.layoutSelectionMenu(selectionView.dragOffset.offsetX,
												selectionView.dragOffset.offsetY);
									}
								}
							});
							setupFullscreen();
							new Handler().post(new Runnable() {
								@Override
								public void run() {
									updateStatusBarHeight();
									applySystemBarLayout(true, getViewerSettings().isStatusbar());
								}
							});
							return true;
						}
					}
				}
				return super.onScroll(e1, e2, distanceX, distanceY);

			}

		});

		pageView.setExternalMediaPlayerListener(new ImageLoaderCallback() {
			@Override
			public void onImageLoaded(String s, Uri uri) {
				if (KReaderLog.enabled) {
					KReaderLog.debug("onMediaPause (i=" + s + ",uri=" + uri.toString() + AppStrings.SUFFIX);
				}
				// A pause with no player does nothing.
				if (mediaPlayer == null) return;
				mediaPlayer.pause();
			}

			@Override
			public void onProgress(String i, float progress) {
				if (KReaderLog.enabled) {
					KReaderLog.debug("onMediaSetCurrentTime (i=" + i + ",i1=" + progress + AppStrings.SUFFIX);
				}
			}

			@Override
			public void onImageFailed(String s, Uri uri) {
				Uri mediaUri = pageView.resolveUri(uri);
				if (KReaderLog.enabled) {
					KReaderLog.debug("onMediaPlay (i=" + s + ",uri=" + mediaUri.toString() + AppStrings.SUFFIX);
				}
				try {
					// The old player is released before a new one is made, so only one plays; on
					// IOException mediaPlayer stays null and setupPageButtons still runs.
					PageViewActivity.this.menu.resetProgress();
					if (PageViewActivity.this.mediaPlayer != null)
						PageViewActivity.this.mediaPlayer.release();
					PageViewActivity.this.mediaPlayer = new AudioPlaybackController(PageViewActivity.this, mediaUri, new AudioPlaybackController.PlaybackListener() {
						@Override
						public void onProgress(String strSeekBarProgress, int progress) {
							PageViewActivity.this.updateMenuInfo(strSeekBarProgress, progress);
						}

						@Override
						public void onPaused(String strDuration, String strCurrent, int duration, int current) {
							PageViewActivity.this.showOverlay(strDuration, strCurrent, duration, current);
						}

						@Override
						public void onCompleted() {
							PageViewActivity.this.menu.resetProgress();
						}

						@Override
						public void onResumed(String strDuration, String strCurrent, int duration, int current) {
							PageViewActivity.this.hideOverlay(strDuration, strCurrent, duration, current);
							// The menu stays disabled while playback is resumed.
							PageViewActivity.this.setMenuEnabled(false);
						}
					});
				} catch (IOException ioe) {
					PageViewActivity.this.mediaPlayer = null;
					KReaderLog.error(ioe.getMessage(), ioe);
				}
				setupPageButtons();
			}
		});
	}

    private ShelfDataStore viewerSettings;


    private int lastPageNumber = Integer.MIN_VALUE;

    private boolean layoutInitialized = false;

    boolean firstDisplay = true;

    private boolean restoreEnabled = true;

    private boolean closeRequested = false;


    /**
     * 子Viewの並び順を指定された向きに揃える.
     * 先頭の子Viewが TextView かどうかが textFirst と一致していれば何もせず、
     * そうでなければ子Viewの並びを逆順にする.
     * 
     * @param parentView 対象のレイアウト
     * @param shouldRemoveEmptyView true: 先頭を TextView にする / false: 先頭を TextView 以外にする
     */
    private void rebuildLayout(LinearLayout parentView, boolean shouldRemoveEmptyView) {
        // 首先从父View取得所有子View
        List validViews = new ArrayList();
        int childCount = parentView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            validViews.add(parentView.getChildAt(i));
        }

        // Already in the requested order
        if (validViews.size() > 0 && (validViews.get(0) instanceof TextView) == shouldRemoveEmptyView) {
            return;
        }

        // 子Viewを逆順に追加し直す
        parentView.removeAllViews();
        for (int i = validViews.size() - 1; i >= 0; i--) {
            parentView.addView((View)validViews.get(i));
        }
    }


    private void closeActivity() {
        finish();
    }


    private void applyColorTheme(int theme) {
        // Theme 1 and any unknown value get identical settings; themes 2 to 4 each set the four
        // colors plus a filter for gaiji images.
        if (1 == theme) {
            bookSession.setTextColor(Color.TRANSPARENT);
            bookSession.setLinkColor(Color.TRANSPARENT);
            bookSession.setBackgroundColor(Color.TRANSPARENT);
            bookSession.setBackgroundColor(Color.WHITE);
            setStyleRule("color", "img.gaiji, img.gaiji-line, img.gaiji-wide { filter: invert(); }");
        } else if (2 == theme) {
            bookSession.setTextColor(Color.rgb(210, 210, 210));
            bookSession.setLinkColor(Color.rgb(235, 235, 235));
            bookSession.setBackgroundColor(Color.rgb(0, 0, 0));
            bookSession.setBackgroundColor(Color.rgb(0, 0, 0));
            setStyleRule("color",
                    "img.gaiji, img.gaiji-line, img.gaiji-wide { filter: invert(100%) brightness(82%); }");
        } else if (3 == theme) {
            bookSession.setTextColor(Color.rgb(90, 65, 20));
            bookSession.setLinkColor(Color.rgb(80, 50, 12));
            bookSession.setBackgroundColor(Color.rgb(235, 210, 165));
            bookSession.setBackgroundColor(Color.rgb(235, 210, 165));
            setStyleRule("color",
                    "img.gaiji, img.gaiji-line, img.gaiji-wide { filter: contrast(37%) sepia(100%); }");
        } else if (4 == theme) {
            bookSession.setTextColor(Color.rgb(0, 0, 0));
            bookSession.setLinkColor(Color.rgb(50, 50, 125));
            bookSession.setBackgroundColor(Color.rgb(255, 255, 224));
            bookSession.setBackgroundColor(Color.rgb(255, 255, 224));
            setStyleRule("color", "img.gaiji, img.gaiji-line, img.gaiji-wide { filter: sepia(100%); }");
        } else {
            bookSession.setTextColor(Color.TRANSPARENT);
            bookSession.setLinkColor(Color.TRANSPARENT);
            bookSession.setBackgroundColor(Color.TRANSPARENT);
            bookSession.setBackgroundColor(Color.WHITE);
            setStyleRule("color", "img.gaiji, img.gaiji-line, img.gaiji-wide { filter: invert(); }");
        }

        // Without a content path the colors still apply, but no overlay is shown.
        if (EpubTextUtils.isNullOrEmpty(contentPath)) {
            return;
        }

        String imagePath = contentPath;
        // Only theme 2 shows the gray overlay.
        boolean showGrayOverlay = 2 == theme;
        showOverlayImage(imagePath, showGrayOverlay);
    }


    /**
     * anchorView にレイアウト変更リスナーを登録する
     */
    private void observeLayout() {
        // This does nothing while anchorView is null; each call registers layoutListener once
        // more.
        if (null == anchorView) {
            return;
        }
        anchorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }


    /**
     * 進捗率を算出しセットする
     * (通しページ / 総ページ数) X 100
     */
    private void updateProgress() {
        int totalPageCount = pageView.getTotalPageCount();
        int currentPageNumber = getPageIndex();
        // Guards the divisions below against a zero total and skips the update until a page is
        // known.
        if (totalPageCount <= 0 || currentPageNumber <= 0) {
            return;
        }

        // 閲覧最大値を求める
        double maxProgress = (getExtremePageNumber(true) * 100) / (double)totalPageCount;
        if (maxProgress > this.maxProgress) {
            this.maxProgress = maxProgress;
        }

        // 閲覧最小値を求める
        double currentProgress = (getExtremePageNumber(false) * 100)
                / (double)totalPageCount;
        // When page 1 is on screen, the minimum is pinned to 0% rather than 100 / total, which
        // would be 0.5 for 200 pages.
        if (1 == getExtremePageNumber(false)) {
            this.minProgress = 0.0;
        } else if (currentProgress < this.minProgress) {
            this.minProgress = currentProgress;
        }

        // 読書進捗%を設定する
        this.pageRatio = (this.currentPageNumber = getExtremePageNumber(true)) * 100 / (double)totalPageCount;
        
        // 读过的页码的最小值比minPageNumber小时更新
        if (getExtremePageNumber(false) < minPageNumber) {
        	minPageNumber = getExtremePageNumber(false);
        }
        
        if (getExtremePageNumber(true) > maxPageNumber) {
        	maxPageNumber = getExtremePageNumber(true);
        }
    }


    /**
     * 画面輝度をリセットする
     */
    private void resetBrightness() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE; // リセット
        getWindow().setAttributes(lp);
    }


    /**
     * Applies the line height setting (0 to 100, -1 while it is off) as the line spacing factor.
     */
    private void setLineHeight(int lineHeight) {
        float lineSpacing;

        // Negative values are passed through unscaled: -1 leaves the book's own line height.
        if (lineHeight < 0) {
            lineSpacing = (float)lineHeight;
        } else {
            // Non-negative values are scaled by 0.0075 and offset by 1.0: 0 gives 1.0 and 100
            // gives 1.75.
            lineSpacing = (float)(1.0 + ((double)lineHeight * 0.01) * 0.75);
        }
        bookSession.setLineSpacing(lineSpacing);
    }


    /**
     * 現在表示中の通しページのうち、絶対値が最大または最小のものを取得する.
     * 
     * @param fMaxOrDefaultFalse true: 最大値 / false: 最小値
     * @return 通しページ. 取得できない時は 0
     */
    private int getExtremePageNumber(boolean fMaxOrDefaultFalse) {
        int pageNo = 0;
        int[] pageNumbers = pageView.getCurrentPageNumbers();

        // Returns 0 when isPageCountUnknown() is true or no page numbers are available, so 0 means no page could
        // be read.
        if (pageView.isPageCountUnknown()) {
            return pageNo;
        }

        if (null == pageNumbers) {
            return pageNo;
        } else if (0 == pageNumbers.length) {
            return pageNo;
        }

        int maxNo = Integer.MIN_VALUE;
        int minNo = Integer.MAX_VALUE;
        for (int i = 0, n = pageNumbers.length; i < n; i++) {
            pageNo = pageNumbers[i];
            if (fMaxOrDefaultFalse) {
                // Pages are compared by absolute value, but the signed number is what gets stored
                // and returned.
                int result = Math.abs(pageNo);
                if (result > maxNo) {
                    maxNo = pageNo;
                }
            } else {
                int result = Math.abs(pageNo);
                if (result < minNo) {
                    minNo = pageNo;
                }
            }
        }

        if (fMaxOrDefaultFalse) {
            pageNo = maxNo;
        } else {
            pageNo = minNo;
        }

        return pageNo;
    }


    private void applyMargins(int top, int left, int right) {
        int topPixels = toScaledSize(top);
        int leftPixels = toScaledSize(left);
        // The right margin is scaled directly by 0.1 (50 becomes 5) instead of going through
        // marginToPixels like the other two.
        int rightPixels = (int)((double)right * 0.01 * 10);

        // The argument order is right, top, right, left, so the right value fills two slots.
        PagePadding pagePadding = new PagePadding(rightPixels, topPixels, rightPixels, leftPixels);
        bookSession.setMargins(pagePadding);
    }


    private void setMarginRight(int margin) {
        // Each setter replaces one value and takes the other two from the viewer preferences,
        // passed in the order left, bottom, right.
        applyMargins(getViewerSettings().getMarginTop(), getViewerSettings().getMarginBottom(), margin);
    }


    private void setMarginBottom(int margin) {
        applyMargins(getViewerSettings().getMarginTop(), margin, getViewerSettings().getMarginLeftRight());
    }


    private void setMarginLeft(int margin) {
        applyMargins(margin, getViewerSettings().getMarginBottom(), getViewerSettings().getMarginLeftRight());
    }


    /**
     * 指定されたIdのハイライトJsonObjectを取得する.
     * 
     * @param tocId ハイライトId
     * @return ハイライトJsonObject. ハイライトが見つからなかった時は null.
     */
    private JSONObject findHighlightById(String tocId) {
        JSONObject tocHilight = null;
        // A JSON parse failure is logged and yields null, the same result as "not found". tocId
        // must not be null.
        try {
            JSONArray highlightList = new JSONArray(pageView.getTextHighlightData());
            for (int i = 0, numHilights = highlightList.length(); i < numHilights; i++) {
                final JSONObject hilight = highlightList.getJSONObject(i);
                final String id = hilight.optString("id");
                // Returns the first entry whose id matches; later entries with the same id are
                // ignored.
                if (tocId.equals(id)) {
                    tocHilight = hilight;
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tocHilight;
    }


    // //////////////////////////////////////////////////////////////////////////////////////
    //
    // スパインアイテム関連のメソッド群
    //
    // //////////////////////////////////////////////////////////////////////////////////////

    /**
     * スパインアイテムの取得を行う. <br>
     * 設定された bookPackage のリソースが見つからない時は null を返す.
     * 
     * @return スパインアイテムのリスト
     */
    private ResourceItem[] getSpineItems() {
        if (null == bookPackage) {
            return null;
        }

        final String identifier = bookPackage.getIdentifier();
        if (null == identifier) {
            return null;
        }

        String rootDirectory = null;
        try {
            final ReflectFile packageFileInstance = new ReflectFile(bookPath);
            if (!packageFileInstance.exists()) {
                return null;
            }

            // Zipファイルか展開済みディレクトリかで分岐する
            if (packageFileInstance.isFile()) {
                final ReflectZipFile nProxyZipFile = new ReflectZipFile(bookPath);
                final ZipEntry imagesEntry = nProxyZipFile.getEntry(identifier);
                if (null == imagesEntry) {
                    return null;
                }
            } else {
                rootDirectory = packageFileInstance.getAbsolutePath() + AppStrings.SEPARATOR + identifier;

                if (!new ReflectFile(rootDirectory).exists()) {
                    return null;
                }
            }
        } catch (IOException e) {
            return null;
        }

        final ResourceItem[] items = this.bookPackage.getImages();
        // An empty image array is reported as null, the same as a missing package.
        if (items.length <= 0) {
            return null;
        }

        return items;
    }


    // //////////////////////////////////////////////////////////////////////////////////////
    //
    // メニュー関連機能処理
    //
    // //////////////////////////////////////////////////////////////////////////////////////

    /**
     * 設定状態に合わせてメニューの状態を更新する
     */
    private void updateMenuState() {
        // Update the states of menu
        boolean isStkEnabled = viewerSettings.isEnabled(bookUuid);
        // The menu's sticky and mark conflict flags follow the per-book enabled settings for
        // bookUuid.
        if (!isStkEnabled) {
            menu.clearStickyConflict();
        } else {
            menu.setStickyConflict();
        }
        boolean isHilightEnabled = highlightStore.isEnabled(bookUuid);
        if (!isHilightEnabled) {
            menu.clearMarkConflict();
        } else {
            menu.setMarkConflict();
        }
    }


    int savedValue;


    private String text;


    /**
     * Wires the previous and next buttons to swipe directions on the page view. Each next-button
     * direction is the opposite of the matching previous-button direction, so changing one handler
     * means changing the other to match.
     */
    private void setupPageButtons() {
        Button previousButton = (Button) findViewById(R.id.left_btn);
        Button nextButton = (Button) findViewById(R.id.right_btn);

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isPagingBook = isPagingSupported();

                if(isPagingBook)
                {
                    Orientation mode = getViewerSettings().getScrollDirectionType();
                    // In vertical orientation the page-flip setting is not checked, so the buttons
                    // always move up or down there.
                    if (mode == Orientation.VERTICAL)
                    {
                        // Right-to-left reading swaps the vertical directions: previous is UP
                        // here, while next is DOWN.
                        if (isRightToLeft())
                            pageView.movePage(SwipeDirection.UP, null);
                        else
                            pageView.movePage(SwipeDirection.DOWN, null);
                    }else{
                        if (isPageFlipDisabled())
                        {
                            if (isRightToLeft())
                                pageView.movePage(SwipeDirection.UP, null);
                            else
                                pageView.movePage(SwipeDirection.DOWN, null);
                        } else
                        {
                            // The swipe runs opposite to travel: previous sends RIGHT and next
                            // sends LEFT.
                            pageView.movePage(SwipeDirection.RIGHT, null);
                        }
                    }

                }else {
                    // Non-paging books get the same mapping as the horizontal branch above, and
                    // orientation is never read.
                    if (isPageFlipDisabled()) {
                        if (isRightToLeft())
                            pageView.movePage(SwipeDirection.UP, null);
                        else
                            pageView.movePage(SwipeDirection.DOWN, null);
                    } else {
                        pageView.movePage(SwipeDirection.RIGHT, null);
                    }
                }

            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isPagingBook = isPagingSupported();

                if(isPagingBook)
                {
                    Orientation mode = getViewerSettings().getScrollDirectionType();
                    if (mode == Orientation.VERTICAL)
                    {
                        if (isRightToLeft())
                            pageView.movePage(SwipeDirection.DOWN, null);
                        else
                            pageView.movePage(SwipeDirection.UP, null);
                    }else {
                        if (isPageFlipDisabled())
                        {
                            if (isRightToLeft())
                                pageView.movePage(SwipeDirection.DOWN, null);
                            else
                                pageView.movePage(SwipeDirection.UP, null);
                        } else
                        {
                            pageView.movePage(SwipeDirection.LEFT, null);
                        }
                    }

                }else {

                    if (isPageFlipDisabled()) {
                        if (isRightToLeft())
                            pageView.movePage(SwipeDirection.DOWN, null);
                        else
                            pageView.movePage(SwipeDirection.UP, null);
                    } else {
                        pageView.movePage(SwipeDirection.LEFT, null);
                    }
                }
            }
        });
    }


    /**
     * Returns an enum ordinal, so callers depend on the declaration order of PageDirection.
     */
    private int getReadingDirection()
    {
        if (shouldUseVerticalLayout())
        {
            return PageDirection.TOP_TO_BOTTOM.ordinal();
        } else
        {
            // With no package or no declared direction, horizontal mode falls back to
            // LEFT_TO_RIGHT.
            if (bookPackage == null || bookPackage.getPageDirection() == null)
                return PageDirection.LEFT_TO_RIGHT.ordinal();

            return bookPackage.getPageDirection().ordinal();
        }
    }

    /**
     * Stores the raw Configuration orientation value, not a reader Orientation.
     */
    private void updateOrientation() {
        lastOrientation = getResources().getConfiguration().orientation;
    }

	private int pendingWidth;


	private float density;

	
	private int lastScrollY = 0;

	private boolean isDirty = false;

	
	enum SearchState{
		INIT,
		SELECT_RANGE,
		SEARCH_MODE,
		BOOK_RESULT,
		INTERUPPTING
	}

	
	/**
	 * Registers one listener for all viewer settings and dispatches on the property name. A
	 * Handler is created for every event on the thread that delivers it, so that thread needs a
	 * Looper.
	 */
	private void registerSettingsListener() {
		propertyListener = event -> {
			Handler handler = new Handler();
			KReaderLog.debug("PageViewActivity >> " + event.getPropertyName() + "[" + event.getOldValue() + " --> " + event.getNewValue() + "]");
			if("tapRange".equals(event.getPropertyName()))
			{
				// The tap range arrives as a String. A null or non-numeric value makes parseInt
				// throw.
				int tapRange = Integer.parseInt(((String)event.getNewValue()));
				resizeEdgeViews(tapRange);
			}
			if("fontSize".equals(event.getPropertyName())) {
				bookSession.setFontSizePercent((Integer)event.getNewValue());
					if(getViewerSettings().isEnableTextScale()){
						bookSession.setTextScale(((Integer)event.getNewValue()).intValue());
					}
				pageView.refresh();
				// While a selection handle is showing, a font size change drops the selection back
				// to SELECT_RANGE and hides its search panel.
				if (selectionView != null && selectionView.isHandleOneVisible()) {
					pageView.resumePausedAnimation();
					selectionView.state = SearchState.SELECT_RANGE;
					selectionView.hideSearchPanel();
				}
				menu.initFontSizeSeekBar();
			}
			if("enableTextScale".equals(event.getPropertyName())) {
				boolean enabled = (boolean)event.getNewValue();
				if (enabled) {
					bookSession.setTextScale(getViewerSettings().getFontSize());
				} else {
					// When text scaling is turned off, -1.0F is passed in place of a font size.
					bookSession.setTextScale(-1.0F);
				}
				pageView.refresh();
			}
			if("colorId".equals(event.getPropertyName())) {
				int colorId = (int)event.getNewValue();
				applyColorTheme(colorId);
				pageView.refresh();
			}
			if("screenBrightness".equals(event.getPropertyName())) {
				// While device brightness is active this value is not applied. It is picked up
				// again from settings when that mode is switched off.
				if (!getViewerSettings().isDeviceBrightnessActivation()) {
					int newBrightnessSec = (int)event.getNewValue();
					// 画面明るさ変更時
					setScreenBrightness(newBrightnessSec);
				}
			}
			if("deviceBrightnessActivation".equals(event.getPropertyName())) {
				boolean newBrightnessSec = (boolean)event.getNewValue();
				if (newBrightnessSec) {
					// 端末設定時：端末の画面明るさをリセット
					resetBrightness();
				} else {
					// KReader画面設定時：画面設定の画面明るさを反映する
					int bright = getViewerSettings().getScreenBrightness();
					setScreenBrightness(bright);
				}
			}
			// Only one of the three animation keys applies, chosen by paging support and then by
			// book.isHidden(). Changes to the other two are ignored.
			String pageAnimationTypeKey = isPagingSupported() ?
					"comicViewerPageAnimationType" :
					(book.isHidden()) ?
							"comicPageAnimationType" :
							"pageAnimationType";
		
			if(pageAnimationTypeKey.equals(event.getPropertyName())) {
				// Animation and scroll direction changes are ignored while page flip is disabled.
				if (!isPageFlipDisabled()) {
					pageView.setPageAnimationType(getViewerSettings().toViewerAnimation((EpubViewerSettings.PageAnimationType) event.getNewValue()));
					updateSlideAnimation();
					pageView.refresh();
				}
			}
		
			if("scrollDirectionType".equals(event.getPropertyName())) {
				if (!isPageFlipDisabled()) {
					bookSession.setOrientation((Orientation) event.getNewValue());
					updateSlideAnimation();
					// t() is read back after X(), so the new orientation picks the mode: VERTICAL
					// gives SINGLE_SCROLLABLE and anything else gives DOUBLE.
					bookSession.setPageLayout(bookSession.getOrientation() == Orientation.VERTICAL ?
							com.talbeza.bookreader.DisplaySettings.PageLayout.SINGLE_SCROLLABLE :
							com.talbeza.bookreader.DisplaySettings.PageLayout.DOUBLE);
					pageView.refresh();
				}
			}
			if("centerLineType".equals(event.getPropertyName())) {
				bookSession.setVisibility((boolean)event.getNewValue() ?
						com.talbeza.bookreader.DisplaySettings.Visibility.VISIBLE :
						com.talbeza.bookreader.DisplaySettings.Visibility.INVISIBLE);
				pageView.refresh();
			}
			if("rotationModeOfScreen".equals(event.getPropertyName())) {

				final boolean isLandscape = (boolean)event.getNewValue();
				// The orientation request is posted, so it runs after this listener returns.
				// menu.initOrientationLock() below runs first.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (isLandscape) {
							/* "isLandscape" is true or false for "unlocked" or "locked" respectively. */
							try {
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
							} catch (IllegalStateException ignored) {
							}

						} else {
							lockOrientation();
						}
					}
				});


				menu.initOrientationLock();
			}
			if("statusbar".equals(event.getPropertyName())) {
				final boolean isStatusbar = (boolean)event.getNewValue();
				pageView.requestLayout();
				if (selectionView != null && selectionView.isHandleOneVisible()) {
					pageView.resumePausedAnimation();
					selectionView.state = SearchState.SELECT_RANGE;
					selectionView.hideSearchPanel();
					if (isStatusbar) {
						// The posted call runs after this listener returns, later than the
						// requestLayout above.
						handler.post(new Runnable() {
							@Override
							public void run() {
								selectionView.layoutAtDragOffset();
							}
						});
					}
				}
			}
			if("navigationbar".equals(event.getPropertyName())) {
				DisplayCutoutHelper.applySystemUiFlags(
						getViewerSettings().isStatusbar(),
						getViewerSettings().isNavigationbar(),
						getWindow().getDecorView(),
						false,
						isInMultiWindow(),
						isToolbarShown());
			}
			if("headline".equals(event.getPropertyName())) {
				setMarginLeft(getViewerSettings().getMarginTop());
				setMarginBottom(getViewerSettings().getMarginBottom());
				// The same boolean is passed to both justification and hyphenation, after the margins
				// are re-read from settings.
				bookSession.setJustifyEnabled((Boolean) event.getNewValue());
				bookSession.setHyphenateEnabled((Boolean) event.getNewValue());
				pageView.refresh();
			}
			if("lineHeightEnabled".equals(event.getPropertyName())) {
				// -1 stands in for the line height whenever line height is disabled.
				setLineHeight((boolean)event.getNewValue() ?
						getViewerSettings().getLineHeight() :
						-1);
				pageView.refresh();
			}
			if("lineHeight".equals(event.getPropertyName())) {
				// A new line height takes effect only while line height is enabled.
				setLineHeight(getViewerSettings().isLineHeightEnabled() ?
						(int)event.getNewValue() :
						-1);
				pageView.refresh();
			}
			if("marginTop".equals(event.getPropertyName())) {
				setMarginLeft((int)event.getNewValue());
				pageView.refresh();
			}
			if("marginBottom".equals(event.getPropertyName())) {
				setMarginBottom((int)event.getNewValue());
				pageView.refresh();
			}
			if("marginLeftRight".equals(event.getPropertyName())) {
				setMarginRight((int)event.getNewValue());
				pageView.refresh();
			}
			if("textAlign".equals(event.getPropertyName())) {
				setTextJustify((boolean)event.getNewValue());
			}
			if("reverseTapRange".equals(event.getPropertyName())) {
				updateLayout();
			}
			if("onLongtapStartSearch".equals(event.getPropertyName())) {
				KReaderLog.info("KEY_ON_LONGTAP_START_SEARCH changed " + event.getPropertyName());
			}
			if("expandFooterMenu".equals(event.getPropertyName())) {
				menu.updateOverlayVisibility((boolean)event.getNewValue(), book.isHidden());
			}
			// Non-String values, including null, are ignored here.
			if("fontSelect".equals(event.getPropertyName()) && event.getNewValue() instanceof String) {
				KReaderLog.verbose("### KEY_FONT_SELECT");
				applyFontFamily((String)event.getNewValue());
			}
			// Each custom font key re-reads the other family from settings, so the serif and
			// sans-serif values are always applied as a pair.
			if("customFontFamilySerif".equals(event.getPropertyName())
					&& event.getNewValue() instanceof String) {
				String serif = (String)event.getNewValue();
				String sans = getViewerSettings().getCustomFontFamilySansSerif();
				applyCustomFont(serif, sans);
			}
			if("customFontFamilySansSerif".equals(event.getPropertyName())
					&& event.getNewValue() instanceof String) {
				String serif = getViewerSettings().getCustomFontFamilySerif();
				String sans = (String)event.getNewValue();
				applyCustomFont(serif, sans);
			}
			// Animation duration reacts only in debug or staging builds, and custom CSS only in
			// staging builds.
			if((BuildVariant.isDebugBuild() || BuildVariant.isStgConfig()) &&
					"animationDuration".equals(event.getPropertyName())) {
				pageView.setSlideAnimationDuration(getViewerSettings().getAnimationDuration());
			}
			if (BuildVariant.isStgConfig() &&
					"customCss".equals(event.getPropertyName())) {
				KReaderLog.verbose("KEY_CUSTOM_CSS changed : " + event.getNewValue());
				bookSession.setExtraCss((String)event.getNewValue());
				pageView.refresh();
			}
		};
		getViewerSettings().addChangeListener(propertyListener);
	}


	private long mReadStartTime;

	ReadingRecord bookData;

	private Time endTime;

	Time endTime2;

	private int previousPageNum;

	private LinkedList secondaryAreas;

	boolean isReady = false;


	/**
	 * 読書ノートの値を設定する
	 */
	final void saveReadingNotes(Intent data) {
		updateProgress();
		int lastPageNum = currentPageNumber;
		// startTime must be in epoch seconds, because it is subtracted from the current time
		// in seconds.
		long readSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - startTime;
		double endRate = 0;
		if (data != null) {
			int totalPageCount = this.totalPageCount;
			double proRate = lastProgress;
			// A negative lastProgress, such as the initial -1, is treated as a finished read:
			// progress 100 and the last page set to the total page count.
			if(0 > proRate){
				lastProgress = 100;
				lastPage = totalPageCount;
				setAmountReadPages(1);
			}
			// The first page is reported as end page 0 with rate 0. The stored end page still
			// becomes 1 further down.
			if(1 == lastPageNum) {
				// 1ページ目の場合は終了ページを0とする
				lastPageNum = 0;
				endRate = 0;
			} else {
				lastPageNum = previousPageNum;
				// The end rate comes from the previous page. For example, page 30 of 120 gives
				// 25.0.
				endRate = previousPageNum/(double)totalPageCount*100;
			}
		} else {
			// finishRequested is consumed once, so only this save uses the previous page.
			if (finishRequested){
				lastPageNum = previousPageNum;
				finishRequested = false;
			}
			if(1 == lastPageNum) {
				lastPageNum = 0;
				endRate = 0;
			} else {
				endRate = pageRatio;
			}
		}
		double startRate;
		double startProgress = lastProgress;
		// Progress wraps at 100, so a session that passes the end and restarts still counts
		// forward. For example, starting at 80 and ending at 30 gives 30 - 80 + 100 = 50.
		if (endRate < startProgress ) {
			startRate = endRate - startProgress + 100;
		} else {
			startRate = endRate - startProgress;
		}
		pageIndex = lastPageNum;
		// With no bookData nothing is recorded. If the page is not loaded and the book is not
		// completed, the record is discarded.
		if (bookData == null) {
			return;
		} else if (!pageDrawn) {
			if(!book.isCompleted()) {
				bookData = null;
				return;
			}
		}
		// A negative duration means the start time is later than now, so the record is dropped
		// instead of sent.
		if(0 > readSeconds) {
			bookData = null;
			return;
		}
		bookData.setUuid(bookUuid);
		bookData.setReadSeconds(readSeconds);
		bookData.setReadRate(startRate);
		bookData.setStartRate( lastProgress );
		bookData.setEndRate(endRate);
		// Page 0 is never stored; it is reported as 1.
		bookData.setStartPage(lastPage != 0 ? lastPage : 1);
		bookData.setEndPage(lastPageNum != 0 ? lastPageNum : 1);
		// A selected index is used for one save only and then reset to -1.
		if(0 <= selectedIndex){
			bookData.setAmountPage(selectedIndex);
			selectedIndex=-1;
		}else{
			bookData.setAmountPage(currentPage != 0 ? currentPage : 1);
		}
		KReaderLog.info("======== readingNotes ========");
		KReaderLog.info(book.getTitle());
		KReaderLog.info(AppStrings.readSecondsLabel + bookData.getReadSeconds());
		KReaderLog.info(AppStrings.totalPageCountLabel + pageView.getTotalPageCount());
		KReaderLog.info(AppStrings.startRateLabel + bookData.getStartRate());
		KReaderLog.info(AppStrings.endRateLabel + bookData.getEndRate());
		KReaderLog.info(AppStrings.endPageLabel + bookData.getEndPage());
		KReaderLog.info(AppStrings.startPageLabel + bookData.getStartPage());
		KReaderLog.info(AppStrings.readRateLabel + bookData.getReadRate());
		KReaderLog.info(AppStrings.amountPageLabel + bookData.getAmountPage());
		KReaderLog.info("=============================");

		// With a single page the max and min rates are both sent as 0.
		if (maxPageNumber == 1){
			bookData.setMaxRate(0.0);
			bookData.setMinRate(0.0);
		} else{
			bookData.setMaxRate(maxProgress);
			bookData.setMinRate(minProgress);
		}

		bookData.setStartTime(currentTime.format3339(false));
		bookData.setEndTime(readEndTime.format3339(false));
		bookData.setPages(readPages);
		KReaderLog.info("===== KADOKAWA subscriptionNotes =====");
		KReaderLog.info(AppStrings.maxPageNumberLabel + maxPageNumber);
		KReaderLog.info(AppStrings.minPageNumberLabel + minPageNumber);
		KReaderLog.info(AppStrings.maxRateLabel + bookData.getMaxRate());
		KReaderLog.info(AppStrings.minRateLabel + bookData.getMinRate());
		KReaderLog.info(AppStrings.startTimeLabel + currentTime.format3339(false));
		KReaderLog.info(AppStrings.endTimeLabel + readEndTime.format3339(false));
		KReaderLog.info(AppStrings.pagesLabel + bookData.getPagesText());
		KReaderLog.info("=============================");
	}


	/**
	 * ページのビットマップを取得してシェア処理に受け渡す。
	 * @param viewWidth
	 *            ページ表示領域の幅
	 * @param viewHeight
	 *            ページ表示領域の高さ
	 * @param multiScreenshot
	 *            　2ページ以上を含むスクリーンショットを作る
	 */
	private void renderPageBitmap(final int viewWidth, final int viewHeight, final boolean multiScreenshot) {
		final PageRegion region;
		// Left-to-right or vertical layouts take regions from the front of history; otherwise they
		// come from the back.
		if (isLeftToRight() || getViewerSettings().getScrollDirectionType() == Orientation.VERTICAL) {
			region = (PageRegion) history.poll();
		} else {
			region = (PageRegion) history.pollLast();
		}
		final int regionIndex = region != null ? region.getPageIndex() : getPageIndex();
		pageView.requestPageData(regionIndex, viewWidth, viewHeight, new ResultConsumer<Bitmap>() {
			@Override
			public void accept(Bitmap bitmap) {
				if (bitmap == null) {
					shareScreenshot(null);
					return;
				}
				final int currentTextureWidth = bitmap.getWidth();
				final int currentTextureHeight = bitmap.getHeight();
				RectF bounds = region.getBounds();
				if (!multiScreenshot) {
					shareScreenshot(cropForShare(currentTextureWidth, currentTextureHeight, bounds, bitmap));
				} else {
					// Each callback stores one cropped area and renders the next region until
					// history is empty. Then all areas are joined in one bitmap.
					if (history.isEmpty()) {
						secondaryAreas.add(cropForShare(currentTextureWidth, currentTextureHeight, bounds, bitmap));
						int bitmapWidth = 0;
						int bitmapHeight = 0;
						for (Iterator i = secondaryAreas.iterator(); i.hasNext();) {
							Bitmap area = (Bitmap) i.next();
							// Horizontal layouts sum widths and vertical layouts sum heights. For
							// example, two 500x800 areas side by side give 1000x800.
							if (getViewerSettings().getScrollDirectionType() == Orientation.HORIZONTAL) {
								bitmapWidth += area.getWidth();
								bitmapHeight = area.getHeight();
							} else {
								bitmapWidth = area.getWidth();
								bitmapHeight += area.getHeight();
							}
						}
						Bitmap newTexture = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(newTexture);
						int position = 0;
						if (getViewerSettings().getScrollDirectionType() == Orientation.HORIZONTAL) {
							for (Iterator i = secondaryAreas.iterator(); i.hasNext();) {
								Bitmap area = (Bitmap) i.next();
								canvas.drawBitmap(area, position, 0, null);
								position += area.getWidth();
							}
						} else {
							for (Iterator i = secondaryAreas.iterator(); i.hasNext();) {
								Bitmap area = (Bitmap) i.next();
								canvas.drawBitmap(area, 0, position, null);
								position += area.getHeight();
							}
						}
						shareScreenshot(newTexture);
					} else {
						secondaryAreas.add(cropForShare(currentTextureWidth, currentTextureHeight, bounds, bitmap));
						renderPageBitmap(viewWidth, viewHeight, multiScreenshot);
					}
				}
			}
		});
	}


	/**
	 * 現在の読了率を book に設定する
	 * @param view
	 * @param book
	 */
	final void updateReadingPercent(BookPageView view, BookInfoSource book) {

		if (view == null || view.isPageCountUnknown()) {
			book.setReadingProgress(-1);
			if (KReaderLog.enabled) {
				KReaderLog.debug("setReadingPercent val:" + book.getFontSize());
			}
			return;
		}
		// 現在の読み取り率を設定
		// 読み取り率 ＝＝＝＝＝＞ 現在の読んでいるページ数÷全ページ数
		int nowPageNo = getPageIndex();
		int allPageNo = view.getTotalPageCount();
		if (KReaderLog.enabled) {
			KReaderLog.debug("setReadingPercent allPageNo val:" + allPageNo);
		}
		// Without a page count the stored progress is left unchanged.
		if (allPageNo <= 0) {
			return;
		}
		if (allPageNo == nowPageNo) {
			book.setSample(true);
		}

		int per = allPageNo;
		// Integer division truncates, and 0 is raised to 1. For example, page 3 of 400 gives 0,
		// stored as 1; page 50 of 200 gives 25.
		per = nowPageNo * 100 / per;
		int persent = (per != 0) ? per : 1;

		book.setReadingProgress(persent);
		if (KReaderLog.enabled) {
			KReaderLog.debug("setReadingPercent val:" + book.getFontSize());
		}
	}

	/**
	 * 画面の明るさをセットする
	 * @param brightness
	 *            画面の明るさ
	 */
	private void setScreenBrightness(int brightness) {
		final float BRIGHTNESS_REFERENCE = 0.01f;
		final float ALPHA = 0.9f;
		// Maps 0 to 100 onto 0.1 to 1.0, so 0 never turns the screen fully dark. For example, 50
		// gives 0.55.
		float f = brightness * BRIGHTNESS_REFERENCE * ALPHA + 0.1f;
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = f;
		getWindow().setAttributes(lp);
	}


	/**
	 * lastLayoutWidth を更新し、pendingFlag が立っていなければ読了率の最大値・最小値も更新する
	 */
	private void updateLastLayoutWidth() {
		// lastLayoutWidth holds a page number here, not a pixel width.
		if (!pendingFlag && !pageView.isPageCountUnknown()) {
			lastLayoutWidth = getExtremePageNumber(false);
			return;
		}
		lastLayoutWidth = lastPage;
		if (pendingFlag) {
			return;
		}
		// Progress bounds are only updated when pendingFlag is clear.
		updateReadingProgress();
	}


	/**
	 * 処理しないキーの場合は false を返す
	 */
	private boolean shouldHandleKey(int keyCode) {
		// The listed key codes are left unhandled; every other code returns true.
		if (16 == keyCode) {
			return false;
		}
		if (15 == keyCode) {
			return false;
		}
		if (13 == keyCode) {
			return false;
		}
		if (14 == keyCode) {
			return false;
		}
		if (20 == keyCode) {
			return false;
		}
		if (17 == keyCode) {
			return false;
		}
		return true;
	}

	/** 読了率の最大値・最小値と、そのページ番号を更新する */
	private void updateReadingProgress () {
		int allPage = pageView.getTotalPageCount();
		// Converts the page to a percent. For example, page 60 of 240 gives 25.0.
		maxProgress = getExtremePageNumber(true)*100/(double)allPage;
		// A minimum at page 1 counts as 0 percent, not 100 divided by the page count.
		if(1 != getExtremePageNumber(false)) {
			minProgress = getExtremePageNumber(false)*100/(double)allPage;
		} else {
			minProgress = 0;
		}

		maxPageNumber = getExtremePageNumber(true);
		minPageNumber = getExtremePageNumber(false);
	}

    private DatabaseHelper databaseHelper;

    private long startTime;

    private HashMap<String, String> mStyleRules;

    private DisplaySettings mDisplaySettings;

    private String lastApiUri;

    private String lastApiTitle;

    private View viewerHeader;

    private View viewerFooter;

    private boolean mIsCopyAllowed = false;

    private int mCurrentViewportWidth = Integer.MIN_VALUE;

    boolean hasStartedLoading = false;

    private int mLastScrollY = 0;

    private int mPageIndex = 0;

    private boolean activityPaused = false;

    private boolean mIsLoading = false;

    private boolean mIsWriting = false;


    // ブックマークアイコンと付箋ボタンの状態を更新する
    private void refreshBookmarkMenu() {
        if (dbHelper != null) {
            // With no position in bookId, the URI of the shown position is resolved asynchronously
            // and used for the bookmark check in its place.
            if (EpubTextUtils.isNullOrEmpty(bookId)) {
                // 位置が未設定なら、表示中の位置の URI を取得してから更新する
                pageView.getCurrentPageUri(new ResultConsumer() {
                    public void onUriResolved(Uri uri) {
                        // A null URI or an empty string leaves the icons unchanged.
                        if (uri != null) {
                            String uriString = uri.toString();
                            KReaderLog.warn("setStickyButtonState : " + uriString);
                            if (EpubTextUtils.isNullOrEmpty(uriString)) {
                                return;
                            }
                            if (book.isLocked()) {
                                headerMenu.hideMenuIcons();
                            } else if (book.isFixedLayout()) {
                                headerMenu.setBookMarkIconVisible(viewerSettings.matchPair(bookUuid, uriString));
                            }
                            if (viewerSettings.isEnabled(bookUuid)) {
                                menu.setStickyConflict();
                            } else {
                                menu.clearStickyConflict();
                            }
                        }
                    }

                    @Override
                    public void accept(Object result) {
                        onUriResolved((Uri) result);
                    }
                });
                return;
            }
            // A locked book hides the icons; the bookmark icon is updated only for fixed layout,
            // while the sticky conflict mark is updated either way.
            if (book.isLocked()) {
                headerMenu.hideMenuIcons();
            } else if (book.isFixedLayout()) {
                headerMenu.setBookMarkIconVisible(viewerSettings.matchPair(bookUuid, bookId));
            }
            if (viewerSettings.isEnabled(bookUuid)) {
                menu.setStickyConflict();
            } else {
                menu.clearStickyConflict();
            }
            return;
        }
        // Without a database helper nothing is updated; this is only logged.
        if (KReaderLog.enabled) {
            KReaderLog.debug("helper is null Cancel");
        }
    }


    // 読書ノート用に、読んだページ数を加算する
    private void countVisiblePages() {
        // Vertical layout or a narrow screen always shows one page per turn.
        if (bookSession.getOrientation() == Orientation.VERTICAL) {
            addReadPages(1);
        } else if (!ScreenUtils.isLandscape(getApplicationContext())) {
            addReadPages(1);
        } else {
            pageView.requestCurrentPageNumbers(new ResultConsumer() {
                public void onPageNumbers(int[] result) {
                    // An empty or one-element result counts one page; a spread of two counts two.
                    if (result.length <= 1) {
                        addReadPages(1);
                    } else {
                        addReadPages(2);
                    }
                }

                @Override
                public void accept(Object result) {
                    onPageNumbers((int[]) result);
                }
            });
        }
    }


    // ヘッダー/フッター部分のビューが表示中かどうか
    private boolean isToolbarShown() {
        // A footer that is not yet created counts as hidden.
        return viewerFooter != null && viewerFooter.isShown();
    }


    // 指定キーのスタイルを差し替え、全スタイルを連結して再描画する
    private void setStyleRule(String key, String rule) {
        if (mStyleRules == null) {
            mStyleRules = new HashMap<>();
        }
        mStyleRules.remove(key);
        // Each key holds one rule; an empty rule keeps its key and adds only a separator.
        mStyleRules.put(key, rule);
        // HashMap order is not defined, so rules must not depend on their order in the joined
        // string. Each rule is followed by a separator, e.g. one rule X gives X plus a separator.
        Iterator<String> iterator = mStyleRules.keySet().iterator();
        String styles = "";
        while (iterator.hasNext()) {
            String name = iterator.next();
            styles = styles + mStyleRules.get(name) + AppStrings.RULE_SEPARATOR;
        }
        bookSession.setExtraCss(styles);
        pageView.refresh();
    }


    private void addReadPages(int pages) {
        // currentPage is a running count of pages read, not a page position.
        currentPage += pages;
        KReaderLog.warn("[reading notes] added amountReadPages : " + currentPage + AppStrings.READ_PAGES_SEPARATOR + pages + AppStrings.READ_PAGES_SUFFIX);
    }


    private void setTextJustify(boolean justify) {
        if (!justify) {
            setStyleRule("align", "");
            return;
        }
        setStyleRule("align", "body:not(#-acs-header) { text-align: justify; }");
    }


    private void recordReadPages() {
        int[] pageNumbers = pageView.getCurrentPageNumbers();
        // A null or empty result leaves readPages unchanged.
        if (null == pageNumbers) {
            return;
        }
        int numVisible = pageNumbers.length;
        if (numVisible < 1) {
            return;
        }
        for (int idx = 0, size = pageNumbers.length; idx < size; ++idx) {
            int pageNumber = pageNumbers[idx];
            // Each page number is kept once, however often it is shown.
            if (!readPages.contains(pageNumber)) {
                readPages.add(pageNumber);
            }
        }
    }


    private boolean isInMultiWindow() {
        return isInMultiWindowMode();
    }


    // 読書セッションを開始する
    private void startSession() {
        mIsCopyAllowed = false;
        bookData = new ReadingRecord();
        if (!pendingFlag) {
            // セッションを開始保存
            startTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            // -1 and Integer.MIN_VALUE below mark values not yet recorded in this session.
            lastProgress = -1.0;
            lastPage = -1;
            mCurrentViewportWidth = Integer.MIN_VALUE;
            // A fresh list only when not resuming; a resumed session keeps the pages already
            // recorded.
            readPages = new ArrayList<>();
        } else {
            // 読んでいた時間を足すよう変更
            startTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - startTime;
        }

        // 閲覧時間設定を更新
        currentTime = new Time();
        // Local time is set first so currentTime holds a value when offline or when the server
        // request fails.
        currentTime.setToNow();
        ReadTimeSettingUpdateTask.synchronizedUpdate(this,
            new ReadTimeSettingUpdateTask.UpdateCallback() {
                @Override
                public void onFinished() {
                }
            });
        // Book info is fetched only if the last reading point, bookmarks or marks/memos need
        // updating.
        if (needsLastReadingPoint() || needsBookmark() || needsMarkMemo()) {
            BookInfoUpdateTask.start(getApplicationContext(), bookUuid, PageViewActivity.this);
        }
        // Offline, the local time from setToNow stays in currentTime.
        if (!NetworkUtils.isNetworkAvailable(PageViewActivity.this)) {
            return;
        }

        // API Time から時間取得
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // 現在時間更新
                    currentTime = SystemTimeRequest.getSystemTime(PageViewActivity.this);
                    // タイムゾーンを日本時間に変更
                    currentTime.switchTimezone("Asia/Tokyo");
                } catch (EpubException e) {
                    KReaderLog.error(e.toString());
                }
            }
        }).start();
    }


    private void applySettings() {
        if (!getViewerSettings().isRotationModeOfScreen()) {
            setRequestedOrientation(getViewerSettings().getScreenMode());
        }
        bookSession.setFontSizePercent(getViewerSettings().getFontSize());
        // An IllegalStateException here is ignored so the remaining settings are still applied.
        try {
            if (!getViewerSettings().isRotationModeOfScreen()) {
                setRequestedOrientation(getViewerSettings().getScreenMode());
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } catch(IllegalStateException ex) {
        }
        DisplayCutoutHelper.resetNotchInfo(this);
        // Status bar shown or multi-window mode forces non-fullscreen. Each branch sets one flag
        // and clears the other, since an earlier call may have left either set.
        if (getViewerSettings().isStatusbar() || isInMultiWindow()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }

        DisplayCutoutHelper.applySystemUiFlags(getViewerSettings().isStatusbar(), getViewerSettings().isNavigationbar(),
            getWindow().getDecorView(), false, isInMultiWindow(), isToolbarShown());
        applySystemBarLayout(getViewerSettings().isStatusbar(), getViewerSettings().isStatusbar());
        applyLayoutMargins(getViewerSettings().isNavigationbar(), getViewerSettings().isNavigationbar());

        EpubViewerSettings.PageAnimationType typeOfAnim = getViewerSettings().selectPageAnimationType(isPagingSupported(),
            book.isFixedLayout());
        pageView.setPageAnimationType(getViewerSettings().toViewerAnimation(typeOfAnim));
        updateSlideAnimation();

        // With flipping disabled, layout is forced vertical and scroll animation replaces the type
        // set above; this must stay after setPageAnimationType.
        if (isPagingSupported()) {
            if (!isPageFlipDisabled()) {
                bookSession.setOrientation(getViewerSettings().getScrollDirectionType());
            } else {
                bookSession.setOrientation(Orientation.VERTICAL);
                pageView.setPageAnimationType(BookPageView.PageAnimationType.SCROLL);
            }
        }
        bookSession.setVisibility(
            getViewerSettings().isHeadline() ? DisplaySettings.Visibility.VISIBLE
                : DisplaySettings.Visibility.INVISIBLE);
    }


    /**
     * ブックマークの登録・削除を行う。<br>
     * 登録済みの位置なら削除確認ダイアログを出し、登録数が上限なら登録できない旨のダイアログを出す。
     * @param aTitle ブックマークする位置
     */
    private void toggleBookmark(final String aTitle) {
        if (EpubTextUtils.isNullOrEmpty(aTitle)) {
            return;
        }
        // For reflowable books an existing bookmark leads to a delete confirmation; fixed layout
        // always takes the add path.
        if (!book.isFixedLayout() && viewerSettings.matchPair(bookUuid, aTitle)) {
            new AlertDialog.Builder(new ContextThemeWrapper(this, 2131820813))
                .setTitle(2131756405)
                .setMessage(2131756401)
                .setPositiveButton(2131756185, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            boolean res = viewerSettings.hasPair(
                                                            bookUuid, aTitle);
                            if (res) {
                                refreshBookmarkMenu();
                                new AlertDialog.Builder(new ContextThemeWrapper(PageViewActivity.this, 2131820813))
                                .setTitle(2131756405)
                                .setMessage(2131756406)
                                .setPositiveButton(2131756185, null)
                                .show();
                            }
                        }
                    })
                .setNegativeButton(2131755423, null)
                .show();
        } else {

            // The limit is checked before adding, so a full list shows a dialog and adds nothing.
            boolean limitReached = viewerSettings.exists(bookUuid);

            if (limitReached) {
            new AlertDialog.Builder(new ContextThemeWrapper(this, 2131820813))
                .setTitle(2131756397)
                .setMessage(2131756407)
                .setPositiveButton(2131756185, null)
                .show();
            } else {

                int minViewport = getPageIndex();
                // The upper value is 0 when isPageCountUnknown() is true, otherwise the total page count.
                int maxViewport = pageView.isPageCountUnknown() ? 0
                    : pageView.getTotalPageCount();

                boolean res = viewerSettings.applyLayout(bookUuid,
                                                        aTitle, minViewport, maxViewport,
                                                        PageViewActivity.this);
                // Menu and toast are updated only when the store reports success.
                if (res) {
                    showToast(2131756396,
                        null, false);
                    refreshBookmarkMenu();
                }
            }
        }
    }


    /**
     * Same condition that makes applySettings choose vertical layout.
     */
    private boolean shouldUseVerticalLayout() {
        if (isPagingSupported() && getViewerSettings().getScrollDirectionType() == Orientation.VERTICAL) {
            return true;
        }
        return isPageFlipDisabled();
    }

    private float verticalMarginRatio;

    boolean flag = false;


    private String intentCfi;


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

    private View bottomBar2;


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

    private boolean isCopyAllowed = false;

    private HashMap styleRules;


    private boolean firstRun = true;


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
            barHeight = InsetsUtils.getInsetsIgnoringVisibility(
                    WindowInsetsUtils.getWindowInsets(getWindowManager().getCurrentWindowMetrics()), WindowInsets.Type.systemBars()).bottom;
        } else {
            barHeight = outP.y - inP.y;
        }

        // Decides which side gets the horizontal margin in landscape.
        boolean toggle = DisplayCutoutHelper.isReverseLandscape(getWindow());

        int topsize = DisplayCutoutHelper.getDisplayValue(this);

        //ヘッダー等の幅調整
        if (showTopInset && !isInMultiWindow() && jp.galnorex.kreader.android.epub.support.ScreenUtils.isLandscape(getApplicationContext())) {
            headerParams = (ViewGroup.MarginLayoutParams) headerMenu.getLayoutParams();
            menuParams = (ViewGroup.MarginLayoutParams) menu.getLayoutParams();
            if (toggle) {
                // The side margin is the horizontal bar size less the notch height. For example,
                // 2400 real against 2274 usable with a notch of 80 leaves 46.
                headerParams.setMargins((outP.x - inP.x) - DisplayCutoutHelper.NotchInfo.topNotchHeight, headerParams.topMargin, 0, barHeight);
                menuParams.setMargins((outP.x - inP.x) - DisplayCutoutHelper.NotchInfo.topNotchHeight, menuParams.topMargin, 0, barHeight);
            } else {
                headerParams.setMargins(0, headerParams.topMargin, (outP.x - inP.x) - DisplayCutoutHelper.NotchInfo.topNotchHeight, barHeight);
                menuParams.setMargins(0, menuParams.topMargin, (outP.x - inP.x) - DisplayCutoutHelper.NotchInfo.topNotchHeight, barHeight);
            }

            // Edge-to-edge drops the side margins but keeps barHeight at the bottom.
            if (DisplayCutoutHelper.isGestureNavBar()) {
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
                KReaderLog.warn("getWindowVisibleRectTop : " + DisplayCutoutHelper.getVisibleRect(getWindow(), isInMultiWindow()).top);
                if (!DisplayCutoutHelper.NotchInfo.hasNotch) {
                    KReaderLog.warn("topHeight : " + topsize);
                    if (DisplayCutoutHelper.getVisibleRect(getWindow(), isInMultiWindow()).top == 0
                            || DisplayCutoutHelper.getVisibleRect(getWindow(), isInMultiWindow()).top == topsize) {
                        // Uses the current laid-out height, which is 0 before the first layout.
                        test = linearLayout.getHeight();
                    }
                } else {
                    KReaderLog.warn("topHeight : " + DisplayCutoutHelper.NotchInfo.topNotchHeight);
                    if (DisplayCutoutHelper.getVisibleRect(getWindow(), isInMultiWindow()).top == DisplayCutoutHelper.NotchInfo.topNotchHeight) {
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
                sideWidth = DisplayCutoutHelper.NotchInfo.topNotchHeight;
            } else {
                sideWidth = linearLayout.getHeight();
            }
            if (jp.galnorex.kreader.android.epub.support.ScreenUtils.isLandscape(getApplicationContext()) && !DisplayCutoutHelper.isGestureNavBar()) {
                if (showTopInset) {
                    if (showBottomInset) {
                        sideWidth = DisplayCutoutHelper.getNavBarHeight(getWindow());
                    } else {
                        // With the bottom inset hidden the live bar height is not used, so the
                        // saved height keeps the side margin steady.
                        sideWidth = DisplayCutoutHelper.NotchInfo.savedNavigationBarHeight;
                    }
                } else {
                    sideWidth = 0;
                }
            }

            if (jp.galnorex.kreader.android.epub.support.ScreenUtils.isLandscape(getApplicationContext()) && DisplayCutoutHelper.isGestureNavBar()) {
                int headerheight;
                // The existing top margin is kept only while the status bar is shown.
                if (getViewerSettings().isStatusbar()) {
                    headerheight = params.topMargin;
                } else {
                    headerheight = 0;
                }
                int navHeight;
                if (showTopInset && !isInMultiWindow() && showBottomInset) {
                    navHeight = DisplayCutoutHelper.getNavBarHeight(getWindow());
                } else {
                    navHeight = 0;
                }
                params.setMargins(0, headerheight, 0, navHeight);
                linearLayoutParams.setMargins(0, headerheight, 0, navHeight);
            } else if (jp.galnorex.kreader.android.epub.support.ScreenUtils.isLandscape(getApplicationContext())) {
                int topInset = DisplayCutoutHelper.getDisplayValue(this);
                if (toggle) {
                    if (isInMultiWindow()) {
                        leftWidth = 0;
                    } else {
                        leftWidth = sideWidth;
                    }
                    if (isInMultiWindow() || !getViewerSettings().isStatusbar()) {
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
                    if (isInMultiWindow() || !getViewerSettings().isStatusbar()) {
                        topInset = 0;
                    }
                    params.setMargins(0, topInset, rightWidth, 0);
                    linearLayoutParams.setMargins(0, 0, rightWidth, 0);
                }
            } else {
                int navMarginTop;
                //ナビゲーションバーは表示する場合
                if (showBottomInset) {
                    navMarginTop = DisplayCutoutHelper.getNavBarHeight(getWindow());
                } else {
                    navMarginTop = 0;
                }
                int navigationMode = DisplayCutoutHelper.isButtonNavigation(getApplicationContext()) ? 0 : 2;
                // In portrait on UPSIDE_DOWN_CAKE with a notch, the notch height is added to the
                // bottom margin when it is below the bar height, or below twice the bar height in
                // gesture navigation. With a bar of 48 and a notch of 80, gesture mode gives 128
                // and other modes give 48.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.UPSIDE_DOWN_CAKE && DisplayCutoutHelper.NotchInfo.hasNotch) {
                    int notchMargin = 0;
                    if (!jp.galnorex.kreader.android.epub.support.ScreenUtils.isLandscape(getApplicationContext())) {
                        notchMargin = DisplayCutoutHelper.NotchInfo.topNotchHeight;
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
                            bottomMarginNw = DisplayCutoutHelper.getNavBarHeight(getWindow());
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
                        notchOffset = DisplayCutoutHelper.NotchInfo.topNotchHeight;
                    }
                    if (jp.galnorex.kreader.android.epub.support.ScreenUtils.isLandscape(getApplicationContext())) {
                        findViewById(R.id.page_footerparent_layout).getHeight();
                        getViewerSettings().isStatusbar();
                    }
                    // For example, a real height of 2400, barHeight 126, menu height 200 and notch
                    // 80 in portrait put the menu at 2154.
                    PageViewActivity.this.menu.setY(outP.y - barHeight - menu.getHeight() + notchOffset);
                    return;
                }

                // Multi-window starts from the usable height and adjusts for the visible window
                // rect.
                int test = inP.y - menu.getHeight();
                Rect rect = DisplayCutoutHelper.getVisibleRect(getWindow(), isInMultiWindow());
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


    // ページ移動操作の為の通知用タイマをセットする。
    private void restorePageAfterDelay(long delayMs) {
        try {
            int moveToPage = Integer.parseInt(getViewerSettings().getTapRange());
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PageViewActivity.this.computeScreenSize();
                    PageViewActivity.this.resizeEdgeViews(moveToPage);
                }
            }, delayMs);
        } catch (NumberFormatException e) {
            // 数値でなければページ移動しない
        }
    }


    private void bindViews() {
        headerView = findViewById(2131297949);
        contentView2 = findViewById(2131297950);
        contentView = findViewById(2131297951);
        bottomBar2 = findViewById(2131297948);
        footerView = (LinearLayout) findViewById(2131297430);
        headerLeftLabel = (TextView) findViewById(2131297431);
        toolbarLayout = (LinearLayout) findViewById(2131297716);
        headerRightLabel = (TextView) findViewById(2131297717);
        contentLayout = (LinearLayout) findViewById(2131297994);
        bottomRightLabel = (TextView) findViewById(2131297995);
        bottomLayout = (LinearLayout) findViewById(2131296900);
        bottomLeftLabel = (TextView) findViewById(2131296901);
        // the tap ranges that resizeEdgeViews sizes: the side views and the top/bottom views
        leftTapArea = headerView;
        rightTapArea = contentView2;
        topTapArea = contentView;
        bottomTapArea = bottomBar2;
    }


    /**
     * Outside multi-window, top margins are always kept as they are and only left, right and
     * bottom change. In multi-window all four margins of all four views are zeroed, including the
     * top.
     */
    private void applyInsetMargins(boolean showHeader, boolean showFooter) {
        LinearLayout activityLayout = (LinearLayout) findViewById(2131296410);

        ViewGroup.MarginLayoutParams headerLp = (ViewGroup.MarginLayoutParams) this.headerMenu.getLayoutParams();
        ViewGroup.MarginLayoutParams menuLp = (ViewGroup.MarginLayoutParams) this.menu.getLayoutParams();
        ViewGroup.MarginLayoutParams pageLp = (ViewGroup.MarginLayoutParams) this.pageView.getLayoutParams();
        ViewGroup.MarginLayoutParams contentLp = (ViewGroup.MarginLayoutParams) activityLayout.getLayoutParams();

        boolean isInMultiWindow = isInMultiWindow();
        if (isInMultiWindow) {
            int l = 0, t = 0, r = 0, b = 0;
            headerLp.setMargins(l, t, r, b);
            menuLp.setMargins(l, t, r, b);
            pageLp.setMargins(l, t, r, b);
            contentLp.setMargins(l, t, r, b);

        } else {
            WindowInsets windowInsets = WindowInsetsUtils.getWindowInsets(getWindowManager().getCurrentWindowMetrics());

            Insets systemBarsInsets = InsetsUtils.getInsetsIgnoringVisibility(windowInsets, WindowInsets.Type.systemBars());
            Insets imeInsets = InsetsUtils.getInsetsIgnoringVisibility(windowInsets, WindowInsets.Type.displayCutout());

            int right = systemBarsInsets.right;
            int left = systemBarsInsets.left;
            int bottom = systemBarsInsets.bottom;
            headerLp.setMargins(left, headerLp.topMargin, right, headerLp.bottomMargin);
            menuLp.setMargins(left, menuLp.topMargin, right, bottom);

            // With the footer shown, the page gets the same side and bottom margins as the menu.
            if (showFooter) {
                pageLp.setMargins(left, pageLp.topMargin, right, bottom);

            } else if (showHeader) {
                // 各辺のうちシステムバーがある辺だけ余白を取る
                if (systemBarsInsets.left > 0) {
                    pageLp.setMargins(imeInsets.left, pageLp.topMargin, 0, 0);
                }
                if (systemBarsInsets.right > 0) {
                    pageLp.setMargins(0, pageLp.topMargin, imeInsets.right, 0);
                }
                if (systemBarsInsets.bottom > 0) {
                    pageLp.setMargins(0, pageLp.topMargin, 0, imeInsets.bottom);
                }
            } else {
                pageLp.setMargins(0, pageLp.topMargin, 0, 0);
            }

            // Without the header, the content layout keeps its side margins but drops the bottom
            // one.
            if (showHeader) {
                contentLp.setMargins(left, contentLp.topMargin, right, bottom);
            } else {
                contentLp.setMargins(systemBarsInsets.left, contentLp.topMargin, systemBarsInsets.right, 0);
            }
        }
    }


    /**
     * The three other background views are only touched when headerView is bound, so they are
     * assumed to be bound together with it.
     */
    private void hideOverlayViews() {
        View view = this.headerView;
        if (view != null) {
            view.setBackgroundResource(2131231528);
            this.contentView2.setBackgroundResource(2131231528);
            this.contentView.setBackgroundResource(2131231528);
            this.bottomBar2.setBackgroundResource(2131231528);
        }
        View footerView = this.footerView;
        if (footerView != null) {
            footerView.setVisibility(View.INVISIBLE);
        }
        View toolbar = this.toolbarLayout;
        // Both branches hide the same two views, which are looked up by the IDs bound to
        // contentLayout and bottomLayout. Only the toolbar needs the null check.
        if (toolbar == null) {
            findViewById(2131297994).setVisibility(View.INVISIBLE);
            findViewById(2131296900).setVisibility(View.INVISIBLE);
        } else {
            toolbar.setVisibility(View.INVISIBLE);
            findViewById(2131297994).setVisibility(View.INVISIBLE);
            findViewById(2131296900).setVisibility(View.INVISIBLE);
        }
    }


    private void showModeChoiceDialog(final Map originalMap) {
        Resources res = getResources();
        CharSequence[] cs = {
                res.getString(2131756377),
                res.getString(2131756378)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, 2131820813));
        builder.setCancelable(false);
        // -1 starts with no item checked.
        builder.setSingleChoiceItems(cs, -1, null);
        builder.setPositiveButton(2131756185, null);
        builder.setNegativeButton(
                2131755423,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative button dismisses the dialog by default, so only the
                        // reference needs clearing here.
                        alertDialog = null;
                    }

                });
        alertDialog = builder.create();
        alertDialog.show();

        // The listener is set on the button after show() because getButton returns null before
        // then. A listener set this way also replaces the automatic dismiss, so a tap leaves the
        // dialog open unless the listener closes it.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ShareMenuClickListener(this, originalMap));
    }


    private void applySystemBarLayout(boolean showHeader, boolean showFooter) {
        int sdkInt = Build.VERSION.SDK_INT;
        // Above level 34 the layout uses inset-based top margins. Older levels use the status bar
        // height and display cutout values instead.
        if (sdkInt > 34) {
            applyMarginsForSystemBars(showHeader, showFooter);
        } else {
            int height = AppPreferences.getStatusbarHeight(getApplicationContext());
            int statusBarHeight = DisplayCutoutHelper.getStatusBarHeight(getWindow());
            // The stored height is written only when it differs from the current one.
            if (height != statusBarHeight) {
                AppPreferences.setStatusbarHeight(getApplicationContext(), statusBarHeight);
            }
            int margin = DisplayCutoutHelper.getDisplayValue(this);
            boolean hasNotch = DisplayCutoutHelper.NotchInfo.hasNotch;
            // On a notched screen in portrait outside multi-window, the header is offset even when
            // it is hidden.
            if (hasNotch && !ScreenUtils.isLandscape(getApplicationContext()) && !isInMultiWindow()) {
                this.headerMenu.setY((float) DisplayCutoutHelper.getDisplayValue(this));
            } else if (showHeader && !isInMultiWindow()) {
                this.headerMenu.setY((float) margin);
            } else {
                this.headerMenu.setY(0.0F);
            }

            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) this.pageView.getLayoutParams();
            boolean isInMultiWindow = isInMultiWindow();
            // The page gets a top margin only outside multi-window, and only with a notch and a
            // visible header, or with a visible footer.
            if (!isInMultiWindow && ((DisplayCutoutHelper.NotchInfo.hasNotch && showHeader) || showFooter)) {
                marginLayoutParams.setMargins(marginLayoutParams.leftMargin, margin, marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin);
            } else {
                marginLayoutParams.setMargins(marginLayoutParams.leftMargin, 0, marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin);
            }

            if (sdkInt == 29) {
                LinearLayout linearLayout = (LinearLayout) findViewById(2131296410);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) linearLayout.getLayoutParams();
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) linearLayout.getLayoutParams();
                // On level 29 in reverse landscape, the layout is pinned to the top. Its top
                // margin is dropped unless the footer is shown.
                if (DisplayCutoutHelper.isReverseLandscape(getWindow())) {
                    layoutParams.gravity = Gravity.TOP;
                    if (!showFooter) {
                        margin = 0;
                    }
                    lp.setMargins(0, margin, 0, 0);
                    return;
                }
                layoutParams.gravity = Gravity.BOTTOM;
            }
        }
    }


    private void applyMarginsForSystemBars(boolean showHeader, boolean showFooter) {
        ViewGroup.MarginLayoutParams headerLp = (ViewGroup.MarginLayoutParams) this.headerMenu.getLayoutParams();
        ViewGroup.MarginLayoutParams pageLp = (ViewGroup.MarginLayoutParams) this.pageView.getLayoutParams();

        boolean isInMultiWindow = isInMultiWindow();
        if (isInMultiWindow) {
            headerLp.setMargins(0, 0, 0, 0);
            pageLp.setMargins(0, 0, 0, 0);

        } else {
            WindowInsets windowInsets = WindowInsetsUtils.getWindowInsets(getWindowManager().getCurrentWindowMetrics());
            Insets barInsets = InsetsUtils.getInsetsIgnoringVisibility(windowInsets, WindowInsets.Type.statusBars());
            Insets imeInsets = InsetsUtils.getInsetsIgnoringVisibility(windowInsets, WindowInsets.Type.displayCutout());

            // The header's bottom margin is always reset to 0 here, while its sides are kept.
            headerLp.setMargins(headerLp.leftMargin, barInsets.top, headerLp.rightMargin, 0);
            // The page top follows the header top when the footer shows, uses imeInsets with only
            // the header, and is 0 with neither.
            if (!showFooter) {
                if (showHeader) {
                    pageLp.setMargins(pageLp.leftMargin, imeInsets.top, pageLp.rightMargin, pageLp.bottomMargin);
                } else {
                    int left = pageLp.leftMargin;
                    int right = pageLp.rightMargin;
                    int bottom = pageLp.bottomMargin;
                    pageLp.setMargins(left, 0, right, bottom);
                }
            } else {
                pageLp.setMargins(pageLp.leftMargin, barInsets.top, pageLp.rightMargin, pageLp.bottomMargin);
            }
        }
    }


    private void showChoiceDialogWithActions(final String str, final Map originalMap) {
        final Resources res = getResources();
        CharSequence[] cs = {
                res.getString(2131756379),
                res.getString(2131756378)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, 2131820813));
        builder.setCancelable(false);
        builder.setSingleChoiceItems(cs, -1, null);
        builder.setPositiveButton(2131756185, null);
        builder.setNegativeButton(2131755423, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog = null;
            }
        });
        builder.setCancelable(false);
        alertDialog = builder.create();
        alertDialog.show();
        // Set after show() for the same reason as in showModeChoiceDialog. With no item checked
        // the position is -1, so neither branch runs and the dialog stays open until a choice is
        // made or it is cancelled.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AbsListView listView = (AbsListView) alertDialog.getListView();
                KReaderLog.warn("getCheckedItemPosition : " + listView.getCheckedItemPosition());
                int position = listView.getCheckedItemPosition();

                if (position == 0) {
                    PageViewActivity.this.shareBook(str, originalMap);
                    alertDialog.dismiss();
                    // Clearing the field after dismiss keeps alertDialog from pointing at a closed
                    // dialog.
                    alertDialog = null;
                } else if (position == 1) {
                    PageViewActivity.this.shareBook();
                    alertDialog.dismiss();
                    alertDialog = null;
                }
            }

        });
    }


    /**
     * With a scrollable view only repeat counts 0, 5, 10 and so on run the action, so a key held
     * through repeats 0 to 12 fires three times instead of thirteen. Without scrolling every event
     * runs it.
     */
    private void runOnEveryFifthRepeat(KeyEvent event, Runnable action) {
        if (!isScrollable() || event.getRepeatCount() % 5 == 0) {
            action.run();
        }
    }



	/**
	 * Vertical paging or disabled page flip shows the menu bar and base frame; otherwise the
	 * footer and toolbar are shown, when present.
	 */
	private void applyViewVisibility() {
		if (headerView != null) {
			contentView.setBackgroundResource(2131231529);
			bottomBar2.setBackgroundResource(2131231529);
			headerView.setBackgroundResource(2131231529);
			contentView2.setBackgroundResource(2131231529);
		}
		if (isPagingSupported() && getViewerSettings().getScrollDirectionType() == Orientation.VERTICAL ||
		    isPageFlipDisabled()) {
			findViewById(2131297994).setVisibility(View.VISIBLE);
			findViewById(2131296900).setVisibility(View.VISIBLE);
		} else {
			if (footerView != null) {
				footerView.setVisibility(View.VISIBLE);
			}

			if (toolbarLayout != null) {
				toolbarLayout.setVisibility(View.VISIBLE);
			}
		}

		// Margins are recomputed before updateLayout so the layout pass sees the new padding.
		updateLayoutMargins();
		updateLayout();
	}


	/**
	 * Rebuilds history and secondaryAreas on every call. With a null area array or a single area
	 * the image is treated as single-area.
	 */
	final void prepareShareImage(Map highlightMap) {
		this.history = new LinkedList<>();
		this.secondaryAreas = new LinkedList<>();
		this.highlightMap = highlightMap;
		PageRegion[] pageAreas = this.pageAreaArray;
		boolean mulitiArea = false;
		if (pageAreas != null) {
			for (PageRegion pageArea : pageAreas) {
				KReaderLog.info(new StringBuilder().append("[share image] pageArea : ").append(pageArea.getPageIndex()).toString());

				this.history.add(pageArea);
			}
			mulitiArea = 1 < this.history.size();
		}

		Display activityWindow = this.getWindowManager().getDefaultDisplay();
		Point point = new Point(0, 0);
		activityWindow.getSize(point);
		KReaderLog.info("[share image] ScreenSize : (" + point.x + AppStrings.SIZE_SEPARATOR + point.y + AppStrings.SIZE_SUFFIX);
		KReaderLog.info(new StringBuilder().append("[share image] zoomScale : * ").append(pageView.getScale()).toString());
		this.renderPageBitmap(point.x, point.y, mulitiArea);
	}


	private void updateSlideAnimation() {
		EpubViewerSettings.PageAnimationType pageAnimationType = getViewerSettings().selectPageAnimationType(isPagingSupported(), book.isHidden());
		// No animation with page flip enabled becomes a slide lasting zero, so pages still change
		// by sliding.
		if (pageAnimationType == EpubViewerSettings.PageAnimationType.NONE && !isPageFlipDisabled()) {
			pageView.setPageAnimationType(BookPageView.PageAnimationType.SLIDE);
			pageView.setSlideAnimationDuration(0);
		} else if (BuildVariant.isDebugBuild()) {
			pageView.setSlideAnimationDuration(getViewerSettings().getAnimationDuration());
		} else if (BuildVariant.isStgConfig()) {
			pageView.setSlideAnimationDuration(getViewerSettings().getAnimationDuration());
		} else {
			pageView.setSlideAnimationDuration(getLayoutWidth());
		}
	}


	/**
	 * Exactly one of the two views is visible. INVISIBLE keeps the other's space in the layout.
	 */
	private void updatePageVisibility() {
		if (isPagingSupported() && getViewerSettings().getScrollDirectionType() == Orientation.VERTICAL ||
		    isPageFlipDisabled()) {
			findViewById(2131297587).setVisibility(View.INVISIBLE);
			findViewById(2131297255).setVisibility(View.VISIBLE);
		} else {
			findViewById(2131297587).setVisibility(View.VISIBLE);
			findViewById(2131297255).setVisibility(View.INVISIBLE);
		}
	}


	final void shareBook() {
		new Intent("android.intent.action.SEND").setType("text/plain");
		String localPath = bookRepository.findBook(bookUuid).getLocalPath(this);
		boolean isNews = bookRepository.findBook(bookUuid).isNew();
		String commentText;
		// New books share empty text; others get the formatted string, plus an acode parameter
		// when an affiliate code is set.
		if (isNews) {
			commentText = "";
		} else {
			commentText = getString(2131756211, bookUuid);
			final String affiliateCode = AppPreferences.getAffiliateCode(this);
			if (!EpubTextUtils.isNullOrEmpty(affiliateCode)) {
				commentText = commentText + "?acode=" + affiliateCode;
			}
		}

		// Set before the share sheet opens.
		hasPickedUri = true;
		ShareHelper.execShare(this, bookUuid, commentText, localPath, 0, null, null, null);
	}


	/**
	 * Derives padding for the menu footers and margins for the menu bar and base frame from the
	 * bar, notch and multi-window state. Every margin is zero in multi-window.
	 */
	private void updateLayoutMargins() {
		int statusBarHeight = DisplayCutoutHelper.getDisplayValue(this);
		Display display = this.getWindowManager().getDefaultDisplay();
		final Point realSize = new Point(0, 0);
		final Point displaySize = new Point(0, 0);
		int sdkVersion = Build.VERSION.SDK_INT;
		display.getRealSize(realSize);
		display.getSize(displaySize);

		int marginBottom;
		int marginRight;
		if (isInMultiWindow()) {
			marginBottom = 0;
			marginRight = 0;
		} else {
			if (DisplayCutoutHelper.NotchInfo.hasNotch) {
				statusBarHeight = DisplayCutoutHelper.getStatusBarHeightLegacy(getWindow());
				marginBottom = DisplayCutoutHelper.getNavBarHeight(getWindow());
				marginRight = DisplayCutoutHelper.getNavBarHeight(getWindow());
			} else {
				// the navigation bar takes the space between the real and the usable display size
				marginBottom = realSize.y - displaySize.y;
				// In landscape the bar sits at the side, so the width difference is used. Example:
				// real width 2400, usable 2280 gives 120.
				marginRight = realSize.x - displaySize.x;
			}
			headerView.getLayoutParams().height = realSize.y;
			contentView2.getLayoutParams().height = realSize.y;

			int notchTopValue = DisplayCutoutHelper.NotchInfo.topNotchHeight;
			// Portrait always subtracts the top notch height from the bottom margin; landscape
			// subtracts it from the right margin only on API 30 and below.
			if (!ScreenUtils.isLandscape(getApplicationContext())) {
				marginBottom -= notchTopValue;
			} else if (sdkVersion <= 30) {
				marginRight -= notchTopValue;
			}
		}

		boolean isReverseLandscape = DisplayCutoutHelper.isReverseLandscape(getWindow());

		int marginLeft;
		int marginTop;
		if (!isInMultiWindow() && !DisplayCutoutHelper.NotchInfo.hasNotch) {
			// in reverse landscape the navigation bar sits on the left side
			marginLeft = getViewerSettings().isNavigationbar() && isReverseLandscape ? marginRight : 0;
			marginTop = getViewerSettings().isStatusbar() ? statusBarHeight : 0;
			// This must run after marginLeft has copied marginRight: in reverse landscape the bar
			// width moves to the left and the right side is cleared.
			if (!getViewerSettings().isNavigationbar() || isReverseLandscape) {
				marginRight = 0;
			}
			if (!getViewerSettings().isNavigationbar()) {
				marginBottom = 0;
			}
		} else if (DisplayCutoutHelper.NotchInfo.hasNotch && !isInMultiWindow()
				&& ScreenUtils.isLandscape(getApplicationContext())) {
			// With a notch in landscape only side padding survives; top and bottom are cleared
			// below.
			marginLeft = getViewerSettings().isNavigationbar() && isReverseLandscape ? marginRight : 0;
			if (!getViewerSettings().isNavigationbar() || isReverseLandscape) {
				marginRight = 0;
			}
			marginBottom = 0;
			marginTop = 0;
		} else {
			marginBottom = 0;
			marginRight = 0;
			marginLeft = 0;
			marginTop = 0;
		}

		if (flag && DisplayCutoutHelper.isGestureNavBar() &&
				ScreenUtils.isLandscape(getApplicationContext())) {
			marginRight = 0;
			marginLeft = 0;
		}

		// Earlier steps leave at most one side margin nonzero: left in reverse landscape, right
		// otherwise. Clearing that side means that when flag is false, a landscape window outside
		// multi-window gets no side padding at all.
		if (!flag && !isInMultiWindow() &&
				ScreenUtils.isLandscape(getApplicationContext())) {
			if (isReverseLandscape) {
				marginLeft = 0;
			} else {
				marginRight = 0;
			}
		}

		// Outside multi-window both heights were just reset to the real screen height, so repeated
		// calls don't stack; in multi-window all four margins are zero. Example: real height 2400,
		// top 80, bottom 120 leaves 2200.
		headerView.getLayoutParams().height = headerView.getLayoutParams().height - marginTop - marginBottom;
		contentView2.getLayoutParams().height = contentView2.getLayoutParams().height - marginTop - marginBottom;

		LinearLayout menuFooterRight = (LinearLayout) findViewById(2131297716);
		menuFooterRight.setPadding(
				0,
				0,
				marginRight,
				0);

		LinearLayout menuFooterLeft = (LinearLayout) findViewById(2131297430);
		menuFooterLeft.setPadding(
				marginLeft,
				0,
				0,
				0);

		LinearLayout menuFooter = (LinearLayout) findViewById(2131297587);
		menuFooter.setPadding(
				marginLeft,
				marginTop,
				marginRight,
				marginBottom);

		final View menuBar = (LinearLayout) findViewById(2131297994);
		final View baseFrame = (LinearLayout) findViewById(2131296900);

		ViewGroup.MarginLayoutParams menuBarParams = (FrameLayout.LayoutParams) menuBar.getLayoutParams();
		ViewGroup.MarginLayoutParams baseFrameParams = (FrameLayout.LayoutParams) baseFrame.getLayoutParams();
		final boolean isNotch = DisplayCutoutHelper.NotchInfo.hasNotch;

		if (!isNotch) {
			menuBarParams.setMargins(0, statusBarHeight, 0, 0);
			menuBar.setLayoutParams(menuBarParams);
			baseFrameParams.setMargins(0, 0, 0, lastOrientation == Configuration.ORIENTATION_PORTRAIT ? bottomMargin : 0);
			baseFrame.setLayoutParams(baseFrameParams);
			// Devices without a notch stop here; the notch path below also adds the bottom notch
			// height.
			return;
		}

		int menuBarMargin = statusBarHeight;
		if (lastOrientation == Configuration.ORIENTATION_PORTRAIT) {
			// With a notch, statusBarHeight was taken from the legacy helper, but when
			// lastOrientation is portrait the top notch height is used instead.
			menuBarMargin = DisplayCutoutHelper.NotchInfo.topNotchHeight;
		}
		menuBarParams.setMargins(0, menuBarMargin, 0, 0);
		menuBar.setLayoutParams(menuBarParams);

		if (lastOrientation == Configuration.ORIENTATION_PORTRAIT) {
			baseFrameParams.setMargins(0, 0, 0, bottomMargin + DisplayCutoutHelper.NotchInfo.bottomNotchHeight);
		} else {
			baseFrameParams.setMargins(0, 0, 0, 0);
		}
		baseFrame.setLayoutParams(baseFrameParams);
	}


    // activity class the viewer was opened from; decides where closing the viewer returns to
    public static Serializable sourceClass;


    private PropertyChangeListener settingsChangeListener = null;

    private boolean forceRefresh    = false;

    private boolean enabled   = true;


    /**
     * An available book is shared with an empty message. Otherwise the message is a formatted
     * string holding bookUuid, with the stored affiliate code appended as a query parameter.
     */
    private void shareBook(String appName, Map extras) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");

        String shareUrl = bookRepository.findBook(bookUuid).getShareUrl(this);
        String shareMessage;

        if (bookRepository.findBook(bookUuid).isAvailable(this)) {
            shareMessage = "";
        } else {
            shareMessage = getString(2131756211, bookUuid);
            String acode = AppPreferences.getAffiliateCode(this);
            // the affiliate code is appended only when one is stored
            if (!EpubTextUtils.isNullOrEmpty(acode)) {
                shareMessage += "?acode=" + acode;
            }
        }

        ShareHelper.execShare(this, bookUuid, shareMessage, shareUrl, 0, appName, null, extras);
    }


    // returns to the screen the viewer was opened from
    private void dispatchBookOpen() {
        // The settings listener is detached before any navigation, so later changes to the viewer
        // settings no longer call back into this closing viewer.
        getViewerSettings().removeChangeListener(settingsChangeListener);
        Serializable src = sourceClass;
        // Class objects are compared by reference, which matches only the exact activity class
        // stored in sourceClass. Subclasses do not match.
        if (src == BookDetailViewActivity.class) {
            // When closing is set, the viewer goes to the bookshelf pager instead of back to the
            // detail screen.
            if (!closing) {
                BookDetailViewActivity.currentFilePath = bookUrl;
                if (openedFromShelf) {
                    BookDetailViewActivity.isFromMyBooks = true;
                } else if (forceRefresh) {
                    BookDetailViewActivity.markNeedsRefresh();
                }
                // A set isLoading means a follow-up destination is due. A non-empty pendingPath
                // wins. Otherwise TW builds pass bookName and other builds pass baseUrl.
                if (!isLoading) {
                    // the book detail screen below is shown again as it is
                } else if (EpubTextUtils.isNullOrEmpty(pendingPath)) {
                    if (BuildVariant.isTwBuild()) {
                        StoreLauncher.openStoreUrl(this, bookName, finishing);
                    } else {
                        StoreLauncher.openStoreUrl(this, baseUrl, finishing);
                    }
                } else {
                    StoreLauncher.openNormalStore(this, pendingPath);
                }
            } else if (!isLoading) {
                BookshelfViewPagerActivity.startMyBookList(this, forceRefresh, bookUrl, openedFromShelf, false);
            } else if (EpubTextUtils.isNullOrEmpty(pendingPath)) {
                if (BuildVariant.isTwBuild()) {
                    BookshelfViewPagerActivity.openStoreWithUuid(this, bookName, finishing);
                } else {
                    BookshelfViewPagerActivity.openStoreWithUuid(this, baseUrl, finishing);
                }
            } else {
                StoreLauncher.openNormalStore(this, pendingPath);
            }
        } else if (src == MyBookListActivity.class) {
            if (!isLoading) {
                // An empty bookUrl keeps the caller's forceRefresh. Any non-empty bookUrl always
                // requests a refresh.
                if (EpubTextUtils.isNullOrEmpty(bookUrl)) {
                    BookshelfListActivity.startMyBookList(this, forceRefresh, bookUrl, openedFromShelf, false);
                } else {
                    BookshelfListActivity.startMyBookList(this, true, bookUrl, openedFromShelf, false);
                }
            } else if (EpubTextUtils.isNullOrEmpty(pendingPath)) {
                if (BuildVariant.isTwBuild()) {
                    StoreLauncher.openStoreUrl(this, bookName, finishing);
                } else {
                    StoreLauncher.openStoreUrl(this, baseUrl, finishing);
                }
            } else {
                StoreLauncher.openNormalStore(this, pendingPath);
            }
        } else if (src == NonDrmBookListActivity.class) {
            // the non-DRM book list below is shown again as it is
        } else if (openedFromShelf) {
            if (!isLoading) {
                if (EpubTextUtils.isNullOrEmpty(bookUrl)) {
                    BookshelfListActivity.startMyBookList(this, forceRefresh, bookUrl, openedFromShelf, false);
                } else {
                    BookshelfListActivity.startMyBookList(this, true, bookUrl, openedFromShelf, false);
                }
            } else if (EpubTextUtils.isNullOrEmpty(pendingPath)) {
                if (BuildVariant.isTwBuild()) {
                    BookshelfViewPagerActivity.openStoreWithUuid(this, bookName, finishing);
                } else {
                    BookshelfViewPagerActivity.openStoreWithUuid(this, baseUrl, finishing);
                }
            } else {
                StoreLauncher.openNormalStore(this, pendingPath);
            }
        } else if (!isLoading) {
            if (!forceRefresh) {
                BookshelfViewPagerActivity.markReturnFromViewer();
            } else {
                BookshelfViewPagerActivity.requestReload(bookUrl, false);
            }
        } else if (EpubTextUtils.isNullOrEmpty(pendingPath)) {
            if (BuildVariant.isTwBuild()) {
                StoreLauncher.openStoreUrl(this, bookName, finishing);
            } else {
                StoreLauncher.openStoreUrl(this, baseUrl, finishing);
            }
        } else {
            StoreLauncher.openNormalStore(this, pendingPath);
        }
        // Cleared after every branch, so a second dispatch returns normally instead of reopening
        // the store or shelf target.
        this.isLoading = false;
    }


    /**
     * Clears the window-level fullscreen flag. Hiding the status and navigation bars is then left
     * to the system UI flags and the two layout calls below, which follow the viewer settings.
     */
    private void setupFullscreen() {
        DisplayCutoutHelper.applySystemUiFlags(true, true, getWindow().getDecorView(), false, isInMultiWindow(), isToolbarShown());

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        applySystemBarLayout(true, getViewerSettings().isStatusbar());
        applyLayoutMargins(true, getViewerSettings().isNavigationbar());
    }

	private NamedNumber bookmarkRepository;

	private BookSource currentContent;

	int requestedIndex = -1;

	/**
	 * Shared by all instances; loadBook clears it before each pending load.
	 */
	public static boolean amountReadPagesAdded = false;


	/**
	 * Applies the saved bookmark first, so a path passed in EXTRA_BOOK_PATH, applied later,
	 * replaces it. Ends by opening the book directly, or by handing off to postPageLoad when
	 * pendingFlag is set.
	 */
	private void loadBook(Uri uri, Bundle bundle) {
		String bookmark = null;
		if (bundle != null) {
			bookmark = bundle.getString("_BOOKMARK");
			if (!EpubTextUtils.isNullOrEmpty(bookmark)) {
				book.setAuthorKana(bookmark);
				KReaderLog.debug("load bookmark from bundle : " + bookmark);
			}

		}

		UriSource source = createDocumentLoader(uri);
		// Only FILE_NOT_FOUND and IO_ERROR stop loading; any other error type falls through and
		// loading continues.
		if (source.getErrorType() != null) {
			if (source.getErrorType() == UriSource.ErrorType.FILE_NOT_FOUND) {
				showFileNotFound();
				return;
			}
			if (source.getErrorType() == UriSource.ErrorType.IO_ERROR) {
				showFileNotFound();
				return;
			}
		}

		PublicationSource container = source.createReader();
		// A null reader or writer is only logged; bookPackage then keeps whatever value it had
		// before.
		if (container == null) {
			KReaderLog.error("container is null");
		} else {
			PackSource pub = source.createWriter();
			if(pub == null) {
				KReaderLog.error("publication is null");
			} else {
				this.bookPackage = (Rendition2) source.createWriter();
			}
		}

		if (!this.isPagingSupported()) {
			this.container = (EpubPublication) source.createReader();
			this.container.setPageDirection(PageDirection.LEFT_TO_RIGHT);
		}

		if (BuildVariant.isDebugBuild() || BuildVariant.isStgConfig()) {
			this.pageView.setSlideAnimationDuration(this.getViewerSettings().getAnimationDuration());
		}

		if (BuildVariant.isDebugBuild() || BuildVariant.isStgConfig()) {
			this.pageView.setSlideAnimationDuration(this.getViewerSettings().getAnimationDuration());
		}

		if (this.book.isHidden()) {
			this.bookSession.setJustifyEnabled(false);
			this.pageView.setSlideAnimationDuration(this.getLayoutWidth());
			if (this.isPagingSupported()) {
				this.bookSession.setPageGap(0);
				this.pageView.setKeepScale(true);
				if (this.getViewerSettings().getScrollDirectionType() == Orientation.VERTICAL) {
					this.bookSession.setPageLayout(DisplaySettings.PageLayout.SINGLE_SCROLLABLE);
				}
			}
		} else {
			this.bookSession.setFontSizePercent(this.getViewerSettings().getFontSize());
			if (this.getViewerSettings().isEnableTextScale()) {
				this.bookSession.setTextScale(this.getViewerSettings().getFontSize());
			}

			// -1 is passed when line height is off, so any stored height is ignored.
			int lineHeight = this.getViewerSettings().isLineHeightEnabled() ? this.getViewerSettings().getLineHeight() : -1;
			this.setLineHeight(lineHeight);
			this.applyMargins(this.getViewerSettings().getMarginTop(), this.getViewerSettings().getMarginLeftRight(), this.getViewerSettings().getMarginBottom());
			this.applyColorTheme(this.getViewerSettings().getColorId());
			this.bookSession.setJustifyEnabled(this.getViewerSettings().isHeadline());
			this.bookSession.setHyphenateEnabled(this.getViewerSettings().isHeadline());
			this.bookSession.setMaxLines(12);
			this.bookSession.setFontName(FontNames.serifFontName);
			source.setListener(PageDisplayMode.SHOWN_AS_NORMAL_PAGES);
		}

		// The scramble key and file listener are set only when the book is bookmarked and its sync
		// state is ready.
		if (this.book.isBookmarked() && this.book.getSyncState().isStatusPositive()) {
			this.pageView.setFileScrambleKey(bookmarkRepository.getNumber());
			KReaderLog.debug("FileScrambleKey set");
			KReaderLog.debug("FileScrambleKey get");
			this.pageView.setFileScrambleListener(new LinkFilter() {
				@Override
				public boolean matches(String str) {
					KReaderLog.debug("FileScrambleListener : onFileRead : href : " + str);
					if (!EpubTextUtils.isNullOrEmpty(str)) {
						// PNG paths match only when they equal the current content's path. JPEG
						// paths always match, in all-lowercase or all-uppercase form only:
						// "p/1.jpg" matches, "p/1.Jpg" does not.
						if ((str.endsWith(AppStrings.suffixA) || str.endsWith(".PNG")) && PageViewActivity.this.currentContent != null && !EpubTextUtils.isNullOrEmpty(PageViewActivity.this.currentContent.getPath()) && str.equals(PageViewActivity.this.currentContent.getPath())) {
							return true;
						}
						return str.endsWith(".jpg") ? true : (str.endsWith(".JPG") ? true : (str.endsWith(".jpeg") ? true : str.endsWith(".JPEG")));
					} else {
						return false;
					}
				}
			});
		}

		if (!this.isPagingSupported()) {
			String cacheText = ContentsCache.readCacheFile(this.getApplicationContext(), this.bookUuid);
			if (cacheText != null) {
				this.pageView.setExtraText(cacheText);
			}
		}

		// Highlights load when no mark memo is needed or the book is completed.
		if (!this.needsMarkMemo() || this.book.isCompleted()) {
			String highlightData = this.highlightStore.getValue(this.bookUuid);
			if (highlightData != null) {
				this.pageView.setTextHighlightData(highlightData);
			}
		}

		// The path is URI-decoded only for completed books; otherwise it is used as passed.
		if (!this.book.isCompleted()) {
			this.intentCfi = this.getIntent().getStringExtra(EXTRA_BOOK_PATH);
		} else {
			this.intentCfi = Uri.decode(this.getIntent().getStringExtra(EXTRA_BOOK_PATH));
		}

		if (!EpubTextUtils.isNullOrEmpty(this.intentCfi)) {
			// The extra is removed so a later load with the same intent doesn't apply this
			// position again.
			this.getIntent().removeExtra(EXTRA_BOOK_PATH);
			this.book.setAuthorKana(this.intentCfi);
			this.bookRepository.insertBook(this.book, this.intentCfi, -1L, this.book.getFontSize(), this.book.isDownloadComplete(), -1L);
			// Needs at least one character inside the parentheses: "epubcfi(/6/4!/4/2)" matches,
			// "epubcfi()" does not.
			if (this.intentCfi.matches("^epubcfi\\(.+\\)$")) {
				String highlightKey = this.getIntent().getStringExtra(EXTRA_HIGHLIGHT_KEY);
				if (!EpubTextUtils.isNullOrEmpty(highlightKey) && highlightKey.equals(AppStrings.extraMarker)) {
					// Alpha 150 of 255 is about 59% opacity.
					this.currentItem = new BookPageKey("id", this.intentCfi, "extra", Color.argb(150, 255, 140, 0));
				}
			}
		}

		// Without pendingFlag the book opens at the stored path, or with no start position when
		// that path is empty, and the read-pages and postPageLoad steps below are skipped.
		if (!this.pendingFlag) {
			if (!EpubTextUtils.isNullOrEmpty(this.book.getFilePath())) {
				KReaderLog.debug("openBook bookmark : " + this.withCfiPrefix(this.book.getFilePath()));
				this.pageView.openBook(source.createReader(), Uri.parse(this.withCfiPrefix(this.book.getFilePath())));
			} else {
				this.pageView.openBook(source.createReader(), null);
			}
			return;
		}

		this.setAmountReadPages(lastScrollY);
		// Reset on every pending load, so each one can add read pages once.
		amountReadPagesAdded = false;
		// The repository is taken and then cleared, so each stored value reaches postPageLoad
		// once.
		EpubInfo epubInfo = ((ApplicationStatus)getApplication()).getDataRepository();
		((ApplicationStatus) getApplication()).setDataRepository(null);
		postPageLoad(this.pageIndex, this.lastScrollY, epubInfo, source);
	}


	@Override
	public void showReadingPointError() {
		showToast(2131756006, null, true);
	}


	public void showErrorDialog(){
		new AlertDialog.Builder(new ContextThemeWrapper(this, 2131820813))
				.setMessage(2131756194)
				.setPositiveButton(2131756185, null)
				.show();
	}


	public void shareToSns(String text, Map actions) {
		// Every failure path falls back to shareBook; the choice dialog appears only on success
		// when posting is allowed.
		LoginTask check = new LoginTask(this, bookUuid, new LoginTask.LoginCallback() {
			@Override
			public void onNetworkError() {
				shareBook();
			}

			@Override
			public void onLoginFailed() {
				shareBook();
			}

			@Override
			public void onServerMaintenance() {
				shareBook();
			}

			@Override
			public void onUnexpectedError() {
				if (!KReaderLog.enabled) {
					shareBook();
				} else {
					KReaderLog.debug("SNS\u6295\u7a3f\u53ef\u5426\u914d\u4fe1API\u53d6\u5f97\u5931\u6557");
					shareBook();
				}
			}

			@Override
			public void onSuccess(Context context, boolean allowed, String copyRightString) {
				if(KReaderLog.enabled) {
					KReaderLog.debug("copyRightString:" + copyRightString);
				}
				PageViewActivity.this.setCopyright(copyRightString);
				if(!allowed) {
					if(KReaderLog.enabled) {
						KReaderLog.debug("\u3053\u306e\u672c\u306fSNS\u6295\u7a3f\u8a31\u53ef\u3055\u308c\u3066\u3044\u306a\u3044\u66f8\u7c4d\u3067\u3059");
					}

					PageViewActivity.this.shareBook();
				} else {
					PageViewActivity.this.showChoiceDialogWithActions(text, actions);
				}

			}
		});
		check.executeSerially(new Void[0]);
	}


	@Override
	public void onMarkMemoError() {
		showToast(2131756058, null, true);
	}


	protected void showFileNotFound() {
		PageViewActivity.ExitConfirmDialog.newInstance(PageViewActivity.this).show(PageViewActivity.this.getSupportFragmentManager(), "fileNotFound");
	}


	@Override
	public void showBookmarkError() {
		showToast(2131756413, null, true);
	}

    private String bookTitle2;

    private String bookId3;

    /**
     * Picks the loader by book state: a new book gets only the URI, a non-bookmarked book adds the
     * base URL and genre, and a bookmarked book also gets the current content, an index title and
     * the repository map.
     */
    protected UriSource createDocumentLoader(Uri uri) {
        UriSource.ErrorListener errorListener;
        if (book.isNew()) {
            errorListener = new UriSource.ErrorListener() {
                @Override
                public void onError(UriSource.ErrorType errorType, Exception cause) {
                    // errors are ignored
                }
            };

            return new ContentLoader(uri, errorListener, null, null, null);
        }

        errorListener = new UriSource.ErrorListener() {
            @Override
            public void onError(UriSource.ErrorType errorType, Exception cause) {
                // errors are ignored
            }
        };
        if (!book.isBookmarked()) {
            KReaderLog.error("!!!!!!!!!!!!!NotZookeeper!!!!!!!!!!!!!!!");
            return new ContentLoader(uri, errorListener, baseUrl, null, book.getGenre());
        } else {
            String title = null;
            ReadingState syncState = book.getSyncState();
            HashMap<String, Object> stringObjectHashMap = bookRepository.getBookMap(book, getApplicationContext());
            // The title is built only when the map exists and both numeric parts are non-empty;
            // otherwise it stays null and is passed on as null.
            if (stringObjectHashMap != null && !EpubTextUtils.isNullOrEmpty(bookRepository.findProductId(bookUuid)) && !EpubTextUtils.isNullOrEmpty(bookId3)) {
                // Both strings must parse as integers, or Integer.valueOf throws
                // NumberFormatException; for example "3" and "10" give index 13 before formatting.
                int teleParaIndex = Integer.valueOf(bookId3) + Integer.valueOf(bookRepository.findProductId(bookUuid));
                title = String.format(Locale.getDefault(), AppStrings.INDEX_FORMAT, teleParaIndex);
            }

            // A positive sync state passes the bookmark label and no genre; otherwise the genre is
            // passed and the label is null.
            if (syncState.isStatusPositive()) {
                KReaderLog.error("!!!!!!!!!!!!!isNeedDeobfuscationByEngine!!!!!!!!!!!!!!!");
                return new ContentLoader(uri, null, baseUrl, bookmarkRepository.getLabel(), null, currentContent, title, stringObjectHashMap);
            }
            KReaderLog.error("!!!!!!!!!!!!!NotNeedDeobfuscationByEngine!!!!!!!!!!!!!!!");
            return new ContentLoader(uri, null, baseUrl, null, book.getGenre(), currentContent, title, stringObjectHashMap);
        }
    }


    /**
     * The checks run in order, so a downloaded book gets NonDrmBookDao even when locked, and any
     * other book gets BookDatabase.
     */
    protected BookshelfStore2 createStorage(SQLiteDatabase db) {
        if (book.isDownloaded()) {
            return new NonDrmBookDao(db);
        }
        if (book.isLocked()) {
            return new SampleBookDao(db);
        }
        return new BookDatabase(db);
    }


    /**
     * Removes the sticky-button state of the page
     */
    public void removeStickyButtonState() {
        if (EpubTextUtils.isNullOrEmpty(bookId)) {
            // without a stored id the current page URI is requested from the page view
            pageView.getCurrentPageUri(new ResultConsumer() {
                public void handleUri(Uri uri) {
                    // The callback stops on a null or empty URI, or when the viewer settings hold
                    // no pair for bookUuid and that URI; the toast and menu refresh happen only on
                    // a match.
                    if (uri == null) {
                        return;
                    }
                    String contentBaseLessUrl = uri.toString();
                    KReaderLog.warn("removeStickyButtonState : " + contentBaseLessUrl);
                    if (EpubTextUtils.isNullOrEmpty(contentBaseLessUrl)) {
                        return;
                    }
                    if (!viewerSettings.hasPair(bookUuid, contentBaseLessUrl)) {
                        return;
                    }
                    showToast(2131756406, null, false);
                    refreshBookmarkMenu();
                }

                @Override
                public void accept(Object result) {
                    handleUri((Uri) result);
                }
            });
        } else {
            KReaderLog.warn("removeStickyButtonState : " + bookId);
            if (EpubTextUtils.isNullOrEmpty(bookId)) {
                return;
            }
            if (!viewerSettings.hasPair(bookUuid, bookId)) {
                return;
            }
            showToast(2131756406, null, false);
            refreshBookmarkMenu();
        }

    }


    /**
     * The selection view is dismissed only when it exists and its first handle is not visible.
     */
    public void reloadPageView(){
        if (selectionView == null) {
            return;
        }
        if (selectionView.isHandleOneVisible()) {
            return;
        }
        selectionView.dismiss();
    }



    @Override
    public void onMarkMemoSuccess() {
        // The success toast is shown only while logging is enabled.
        if (KReaderLog.enabled) {
            showToast(null, "☆マークメモ送信に成功しました", false);
        }
    }

    public static final String bookInfoKey = BOOK_KEY;

    public static final String filePathKey = BOOK_UUID_KEY;

    public static final String titleKey = PASSPHRASE_KEY;

    public static final String contentPathKey = DRM_ID_KEY;

    public static final String bookIdKey = MEMBER_ID_KEY;

    public static final String namedNumberKey = DEOBFUSCATION_KEYS_KEY;

    public static final String sourceKey = ESSENTIAL_FILES_INFO_KEY;

    public static final String markConflictKey = MARK_CONFLICT_KEY;

    public static final String booleanFlagKey = FROM_PREVIOUS_KEY;

    public static final String readStartKey = START_READING_TIME_KEY;

    public static final String lastPageKey = START_PAGE_NO_KEY;

    public static final String pageIndexKey = AMOUNT_READ_PAGES_KEY;

    public static final String scrollYKey = FINISH_PAGE_NO_KEY;

    public static final String maxProgressKey = PREVIOUS_MAX_PAGE_RATE_KEY;

    public static final String minProgressKey = PREVIOUS_MIN_PAGE_RATE_KEY;

    public static final String readPagesKey = PREVIOUS_READ_PAGES_KEY;

    public static final String sourceClassKey = RESTART_CALLING_ACTIVITY_KEY;

    public static final String bookFileKey = HISPEED_STORAGE_VALUE_KEY;

    public static final String bookConfigKey = HISPEED_DETAIL_KEY;

    private FontStorageType storageType;

    private BookConfig notesManager;

    private boolean isResumed = false;


    protected boolean isRestored = false;


    public interface Marker {
    }


    protected void setUpContent(Bundle savedInstanceState) {
        // Reset on every setup so a previous close request does not carry over.
        closing = false;

        ApplicationStatus kp;
        kp = (ApplicationStatus) getApplicationContext();

        if (BuildVariant.isThBuild()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.epub_viewer_single);

        DisplayCutoutHelper.setActivity(this);

        getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                DisplayCutoutHelper.applyCutoutInfo(PageViewActivity.this);
                PageViewActivity.this.applySettings();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
            }
        });
        BookDownloadManager.clearCurrentDownload();
        DialogUtils.dismissCurrent();
        // These are static config fields, so the chosen icons remain in effect after this
        // activity.
        boolean pagingSupported = this.isPagingSupported();
        if (pagingSupported) {
            AppConfig.loadingIconRes = R.drawable.preload;
            AppConfig.errorIconRes = R.drawable.preload;
        } else {
            AppConfig.loadingIconRes = R.drawable.book_cover_load;
            AppConfig.errorIconRes = R.drawable.book_cover_none;
        }
        final IntentFilter intentFilterScreenOn = new IntentFilter(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, intentFilterScreenOn, Context.RECEIVER_EXPORTED);
        pageView = (BookPageView) findViewById(R.id.book_page_view);
        bookSession = pageView.getConfiguration();
        HashVerifier.verify("TEXT_SCALE", "W5rF9I9ih4xIMbKUvzEgavlgsXeXduiXSp8+33xgJxk");
        this.registerSettingsListener();

        pageView.setSelectionListener(createSelectionListener());
        pageView.setStartSelectionHandle(new PageOverlay() {
            @Override
            public void draw(Canvas canvas, PageFrame pageFrame) {
                KReaderLog.debug("[selection] setStartSelectionHandle drawn. : " + pageFrame.getBounds());
                if (selectionView != null) {
                    selectionView.drawCursor(canvas, pageFrame);
                }
            }

            @Override
            public boolean onTouch(PointF point, PageFrame pageFrame) {
                // Returning false leaves the touch to the page view while no selection view
                // exists.
                if (selectionView == null) {
                    return false;
                }
                // The hit test runs a second time only when logging is enabled, so the returned
                // value stays the same.
                if (KReaderLog.enabled) {
                    KReaderLog.debug("hitTest start return: " + selectionView.hitTest(point, pageFrame.getBounds()));
                }
                return selectionView.hitTest(point, pageFrame.getBounds());
            }
        });

        pageView.setEndSelectionHandle(new PageOverlay() {
            @Override
            public void draw(Canvas canvas, PageFrame pageFrame) {
                KReaderLog.debug("[selection] setEndSelectionHandle drawn. : " + pageFrame.getBounds());
                if (selectionView != null) {
                    selectionView.drawSelection(canvas, pageFrame);
                }
            }

            @Override
            public boolean onTouch(PointF point, PageFrame pageFrame) {
                if (selectionView == null) {
                    return false;
                }
                if (KReaderLog.enabled) {
                    KReaderLog.debug("hitTest end return: " + selectionView.isNearRect(point, pageFrame.getBounds()));
                }
                return selectionView.isNearRect(point, pageFrame.getBounds());
            }
        });
        menu = (EpubViewerMenu) findViewById(R.id.epub_viewer_menu);
        menu.hideMovePageButtons();
        headerMenu = (EpubViewerHeaderMenu) findViewById(R.id.epub_viewer_header_menu);
        dialog = new WaitDialog(this);
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {

                // Volume keys turn the page
                if ((i == KeyEvent.KEYCODE_VOLUME_UP || i == KeyEvent.KEYCODE_VOLUME_DOWN)
                        && PageViewActivity.this.getViewerSettings().isMovePageVolumeButton()) {
                    if (pageView == null) {
                        return true;
                    }

                    final int action = keyEvent.getAction();
                    switch (action) {
                        case KeyEvent.ACTION_DOWN:
                            if (i == KeyEvent.KEYCODE_VOLUME_UP) {
                                // Volume up and volume down call different page methods. The
                                // repeat filtering is left to runOnEveryFifthRepeat.
                                runOnEveryFifthRepeat(keyEvent, new Runnable() {
                                    @Override
                                    public void run() {
                                        pageView.previousPage(null);
                                    }
                                });
                            } else {
                                runOnEveryFifthRepeat(keyEvent, new Runnable() {
                                    @Override
                                    public void run() {
                                        pageView.nextPage(null);
                                    }
                                });
                            }
                            return true;
                    }
                    return true;
                }
                return false;
            }
        });

        final ListenerHolder holder = new ListenerHolder();
        holder.setListener(new ListenerHolder.Callback() {
            @Override
            public void onResult(boolean result) {
                // Visible pages are recounted on a positive result, or when no page has been
                // recorded yet. isResumed is set in either case.
                if (result || currentPage == 0) {
                    PageViewActivity.this.countVisiblePages();
                }
                isResumed = true;
            }
        });
        ((ApplicationStatus) this.getApplication()).setAccountInfo(holder);

        Intent intent = this.getIntent();
        this.storageType = (FontStorageType) intent.getSerializableExtra(bookFileKey);
        this.notesManager = (BookConfig) intent.getSerializableExtra(bookConfigKey);
        this.bookUuid = intent.getStringExtra(filePathKey);
        this.book = (BookInfoSource) intent.getSerializableExtra(bookInfoKey);
        // Without book info in the intent nothing below runs and the activity closes. Only the
        // views, dialog and listeners above exist then.
        if (this.book != null) {
            this.bookTitle2 = intent.getStringExtra(titleKey);
            this.contentPath = intent.getStringExtra(contentPathKey);
            this.bookmarkRepository = (NamedNumber) intent.getSerializableExtra(namedNumberKey);
            this.currentContent = (BookSource) intent.getSerializableExtra(sourceKey);
            this.bookId3 = intent.getStringExtra(bookIdKey);
            // A source passed in the intent takes precedence. The book builds one only when none
            // was passed.
            if (this.storageType == null) {
                this.storageType = this.book.getEpubSource(this);
            }
            // This is a static field, so each activity setup overwrites the value seen by every
            // instance.
            sourceClass = intent.getSerializableExtra(sourceClassKey);
            this.pendingFlag = intent.getBooleanExtra(booleanFlagKey, false);
            // The reading state is restored only when the flag extra is true. Missing extras
            // default to 0, and readPages becomes null when absent. Long extras are cast to int,
            // so values beyond the int range wrap.
            if (this.pendingFlag) {
                this.startTime = intent.getLongExtra(readStartKey, 0L);
                this.lastProgress = intent.getDoubleExtra(START_READING_POINT_KEY, 0.0D);
                this.lastPage = (int) intent.getLongExtra(lastPageKey, 0L);
                this.pageIndex = (int) intent.getLongExtra(pageIndexKey, 0L);
                this.lastScrollY = (int) intent.getLongExtra(scrollYKey, 0L);
                this.maxProgress = intent.getDoubleExtra(maxProgressKey, 0.0D);
                this.minProgress = intent.getDoubleExtra(minProgressKey, 0.0D);
                this.readPages = intent.getIntegerArrayListExtra(readPagesKey);
            }
            // Only the presence of the extra matters; its value is never read.
            boolean k = intent.hasExtra(markConflictKey);
            if (k) {
                this.menu.setMarkConflict();
            }
            boolean isHidden = this.book.isHidden();
            if (isHidden) {
                this.menu.disableSettingsButtons();
                this.menu.hideOverlay();
                // Restoration is marked only when the book is hidden, supports paging and is
                // synced.
                if (this.isPagingSupported() && this.book.isSynced(this)) {
                    this.isRestored = true;
                }
            } else {
                this.applyFontFamily(this.getViewerSettings().getFontSelect());
                // Reset after the initial font is applied, so startup does not count as a font
                // change.
                this.fontChanged = false;
                // Neutralises column and last-line alignment properties that the content's own CSS
                // may set.
                this.setStyleRule("default", "* { text-align-last: initial !important; column-width: initial !important;-epub-column-width: initial !important; -webkit-column-width: initial !important; column-count: initial !important; -epub-column-count: initial !important; -webkit-column-count: initial !important;  }");
            }
            if (BuildVariant.isTwBuild()) {
                // Replaces bold weight with a thin text stroke on this build only.
                this.setStyleRule("bold", "b, strong, h1, h2, h3, h4, h5, h6, .bold {font-weight:normal !important; -webkit-text-stroke:0.01em;}");
            }
            this.setTextJustify(this.getViewerSettings().isTextAlign());
            final boolean isLocked = this.book.isLocked();
            if (isLocked) {
                this.menu.disablePageButtons();
            }
            this.dbHelper = new DatabaseHelper(this.getApplicationContext());
            // One writable database is shared by the book repository, viewer settings and mark
            // store created below.
            this.database = this.dbHelper.getWritableDatabase();
            this.bookRepository = this.createStorage(this.database);
            this.viewerSettings = new app.db.StickyPageStore(this.database, this.book.isHidden());
            this.highlightStore = this.markStore = new app.db.MarkDao(this.database);
            kp.setViewerCallback(new ActionCallbacks() {
                @Override
                public void onStart() {
                    updatePageVisibility();
                }

                @Override
                public void onStop() {
                    hideOverlayViews();
                }

                @Override
                public void onReset() {
                    applyViewVisibility();
                }
            });
            // This holder and the ones below keep a single static listener. Setting it replaces
            // any listener from an earlier instance, and dispatch with none set does nothing.
            ArgsCallbackHolder.setListener(new ArgsCallbackHolder.ArgsCallback() {
                @Override
                public void onDispatch(String[] string) {
                    pageView.loadFiles(string, new ResultConsumer<Boolean>() {
                        @Override
                        public void accept(Boolean object) {
                            if (KReaderLog.enabled) {
                                KReaderLog.info("HighlightRemove result : " + object);
                            }
                        }
                    });

                }
            });

            pageView.setCustomViewListener(actionListener);

            pageView.setDefaultVideoPosterProvider(new ContentSource() {
                @Override
                public InputStream openStream() {
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] bitmapdata = baos.toByteArray();

                    ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);
                    return bs;
                }

                @Override
                public String getName() {
                    return "image/png";
                }
            });

            pageView.setVideoLoadingProgressView(new ProgressBar(this));

            bookSession.setImageSource(DisplaySettings.ImageSource.DEPEND_ON_CONTENTS);
            bookSession.setImageSourceOverride(DisplaySettings.ImageSource.EXTERNAL_ALWAYS);
            // A reload listener is installed only for books without paging support. Dispatches
            // before analysis finishes are ignored.
            if (!this.isPagingSupported()) {
                ReloadNotifier.setListener(new ReloadNotifier.ReloadListener() {
                    @Override
                    public void onDispatch() {
                        if (!analysisFinished) {
                            return;
                        }
                        isResumed = true;
                        // The cache entry is removed first, so reopening rebuilds from the file
                        // instead of stale cached data.
                        ContentsCache.deleteCacheEntry(PageViewActivity.this, PageViewActivity.this.getIntent().getStringExtra(filePathKey));
                        pageView.getCurrentPageUris(new ResultConsumer<Uri[]>() {
                            @Override
                            public void accept(Uri[] object) {
                                final String currentPageUriString = PageViewActivity.this.getLastUriString(object);
                                if (!EpubTextUtils.isNullOrEmpty(currentPageUriString)) {
                                    // The current position is stored on the book before reopening,
                                    // so the reopened view can start from it.
                                    PageViewActivity.this.book.setAuthorKana(currentPageUriString);
                                }
                                // Reuses the bundle given to setUpContent when this callback was
                                // created, not the state at reload time.
                                final boolean opened = PageViewActivity.this.openFileIntent(PageViewActivity.this.getIntent(), savedInstanceState);
                                if (!opened) {
                                    PageViewActivity.this.showFileNotFound();
                                }
                            }
                        });
                    }
                });
            }

            CallbackHolder.setCallback(new CallbackHolder.Callback() {
                @Override
                public void onFirst() {
                    PageViewActivity.this.sendServerRequest(null, false);
                }

                @Override
                public void onSecond() {
                    // Order matters for callers of dispatchSecond: the session starts, then the
                    // reading point is set, then the read page count is updated.
                    PageViewActivity.this.startSession();
                    PageViewActivity.this.initReadingPoint();
                    PageViewActivity.this.updateReadPageCount();
                }
            });

            // A failed open shows the not-found message, but setup continues.
            if (!this.openFileIntent(this.getIntent(), savedInstanceState)) {
                this.showFileNotFound();
            }

            if (!EpubTextUtils.isNullOrEmpty(this.contentPath)) {
                String contentPath;
                boolean visible;
                contentPath = this.contentPath;
                if (this.book.isHidden()) {
                    visible = false;
                } else {
                    final int pageMode = this.getViewerSettings().getColorId();
                    // The overlay image is drawn for a black skin only for non-hidden books in
                    // colour theme 2 (black); every other case draws it for a light skin.
                    visible = pageMode == 2;
                }
                this.showOverlayImage(contentPath, visible);
            }
            this.initListeners();
            this.bindViews();
            this.bindBottomBar();
            this.updateLayout();
            this.updateLayoutMargins();
            this.applySettings();
            // isFirstLayout stays true only for a book that is neither new nor locked, has no
            // server error description and is not completed. SNS cooperation is hidden for new or
            // locked books and on a server error.
            if (!this.book.isNew() && !this.book.isLocked()) {
                if (StatusCodes.isServerErrorCode(this.bookRepository.findBook(this.bookUuid).getDescription())) {
                    headerMenu.setSNSCooperationVisible(false);
                    this.isFirstLayout = false;
                } else {
                    if (book.isCompleted()) {
                        this.isFirstLayout = false;
                    }
                }
            } else {
                this.headerMenu.setSNSCooperationVisible(false);
                this.isFirstLayout = false;
            }
            // Created after the selection handles are installed. Until this point the handles draw
            // nothing and reject touches.
            this.selectionView = new SelectionView();
            headerMenu.setBookSearchVisible(book.isHidden());
            if (!book.isHidden())
                headerMenu.setBookMarkIconFillVisible(true);

            LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, new IntentFilter("PageViewActivityLocalBroadcastReceiver"));

            if (!book.isLocked()) {
                // The crash UUID is recorded only for unlocked books.
                AppPreferences.setUncaughtExceptionUuid(this, book.getVersion());
            }
            final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            // Chains in front of the previous default handler. The flag lets only the first crash
            // save state, and the finally block always passes the throwable on. Nested or repeated
            // crashes therefore go straight to the earlier handler.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

                private volatile boolean handling = false;

                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    try {
                        if (!handling) {
                            handling = true;
                            // The cache file is written only for books with a file path that do
                            // not support paging. Paging books skip this step but still record
                            // their last position below.
                            if (!EpubTextUtils.isNullOrEmpty(bookUuid) &&
                                    !PageViewActivity.this.isPagingSupported()) {
                                ContentsCache.writeCacheFile(
                                        PageViewActivity.this.getApplicationContext(),
                                        PageViewActivity.this.bookUuid,
                                        PageViewActivity.this.pageView.getCacheData());
                            }

                            pageView.getCurrentPageUris(new ResultConsumer<Uri[]>() {
                                @Override
                                public void accept(Uri[] object) {
                                    final String lastUriString = PageViewActivity.this.getLastUriString(object);
                                    // An empty last URI means there is no position to save, so the
                                    // database row and the book stay unchanged.
                                    if (EpubTextUtils.isNullOrEmpty(lastUriString)) {
                                        return;
                                    }
                                    if (pageView == null || book == null) {
                                        return;
                                    }
                                    // Update book information from the page view
                                    PageViewActivity.this.updateReadingPercent(pageView, book);
                                    // Update database
                                    if (!bookRepository.insertBook(book,
                                            lastUriString,
                                            -1, book.getFontSize(),
                                            book.isDownloadComplete(), -1)) {
                                        return;
                                    }
                                    // Update book object
                                    book.setAuthorKana(lastUriString);
                                }
                            });
                        }
                    } finally {
                        defaultHandler.uncaughtException(thread, throwable);
                    }
                }
            });
            orientationTracker = new OrientationTracker();
            // Outside multi-window mode only every 10th sensor event is handled: the count reaches
            // 10, then resets to 0. Layout and bars are redone only when the display rotation
            // changed since the last handled event.
            this.orientationListener = new OrientationEventListener(this.getApplicationContext(), SensorManager.SENSOR_DELAY_UI) {
                private int orientationCount;
                // Starts at 0, the value of Surface.ROTATION_0. A first handled event in natural
                // rotation therefore counts as not rotated.
                private int lastRotation;

                @Override
                public void onOrientationChanged(int i) {
                    if (!PageViewActivity.this.isInMultiWindow()) {
                        boolean notRotated = false;
                        if (++orientationCount < 10)
                            return;

                        orientationCount = 0;

                        final Display display = PageViewActivity.this.getWindow().getWindowManager().getDefaultDisplay();
                        int rotation = display.getRotation();
                        if (rotation == this.lastRotation)
                            notRotated = true;
                        this.lastRotation = rotation;
                        // The tracker gets the raw sensor degrees on every handled event, even
                        // when the display rotation did not change.
                        orientationTracker.updateRotation(i);

                        if (notRotated)
                            return;

                        PageViewActivity.this.updateLayout();
                        PageViewActivity.this.updateAnchorMargins();
                        PageViewActivity.this.positionBottomBar();
                        // While the header menu is visible the bars are forced shown, with the
                        // setting passed as the second argument. Otherwise both arguments follow
                        // the user setting.
                        if (headerMenu.getVisibility() == View.VISIBLE) {
                            applySystemBarLayout(true, getViewerSettings().isStatusbar());
                            applyLayoutMargins(true, getViewerSettings().isNavigationbar());
                        } else {
                            applySystemBarLayout(getViewerSettings().isStatusbar(), getViewerSettings().isStatusbar());
                            applyLayoutMargins(getViewerSettings().isNavigationbar(), getViewerSettings().isNavigationbar());
                        }
                        return;
                    }

                    // In multi-window mode rotation is followed only above Android P. There is no
                    // 10-event throttle here, so every sensor event reads the display rotation.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                        return;
                    }
                    int rotation = PageViewActivity.this.getWindow().getWindowManager().getDefaultDisplay().getRotation();
                    if (KReaderLog.enabled)
                        KReaderLog.debug("onOrientationChanged old:" + this.lastRotation + " new:" + rotation);
                    if (rotation != this.lastRotation)
                        PageViewActivity.this.applyMenuBarLayout();
                    this.lastRotation = rotation;
                }
            };
            boolean autoLockScreen = AppPreferences.isAutoLockScreen(this);
            // With auto-lock on, the keep-screen-on flag is cleared so the system timeout applies.
            // Otherwise the screen stays on while reading.
            if (autoLockScreen)
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            this.closeActivity();
        }
    }


    public static abstract class ArgsCallbackHolder {

        private static ArgsCallback listener;

        public static void dispatch(String[] uris) {
            if (listener != null) {
                listener.onDispatch(uris);
            }
        }

        public static void setListener(ArgsCallback listener) {
            ArgsCallbackHolder.listener = listener;
        }

        public interface ArgsCallback {

            void onDispatch(String[] uris);
        }
    
        public interface Listener extends ArgsCallback {
            void onDispatch(String[] values);
        }


        public static void setListener(Listener newListener) {
            ArgsCallbackHolder.listener = newListener;
        }
}


    public static abstract class ReloadNotifier {

        private static ReloadListener listener;

        public static void dispatch() {
            if (listener != null) {
                listener.onDispatch();
            }
        }

        public static void setListener(ReloadListener listener) {
            ReloadNotifier.listener = listener;
        }

        public interface ReloadListener {

            void onDispatch();
        }
    
        public interface Listener extends ReloadListener {
            void onReload();
        }


        public static void setListener(Listener newListener) {
            ReloadNotifier.listener = newListener;
        }
}


    /**
     * Set on the application by setUpContent: start updates page visibility, stop hides overlay
     * views and reset reapplies view visibility.
     */
    public interface ActionCallbacks {

        void onStart();
        void onStop();
        void onReset();
    }

    private NamedNumber settings;


    // The book's key from the intent (namedNumberKey), which the comic content opens its archive with.
    protected NamedNumber getSettings() {
        return bookmarkRepository;
    }


    protected int getLayoutWidth() {
        return 150;
    }


    protected String getContentPath() {
        return bookTitle2;
    }


    public FontStorageType getStorageType() {
        return storageType;
    }


    @Override
    protected void onDataReady() {
    }


    public BookConfig getNotesManager() {
        return notesManager;
    }


    public BookInfoSource getBook() {
        return book;
    }


    public BookPageView getBookPageView() {
        return pageView;
    }


    public String getCurrentUrl() {
        return bookUrl;
    }


    public String getPendingUrl() {
        return pendingUrl;
    }


    public String getLastUriString(Uri[] results) {
        // A null or empty array yields null.
        if (results == null) {
            return null;
        } else {
            if (results.length < 1) {
                return null;
            }

            //複数選択されても一番最後のUriを採用
            String uriString = null;
            // Only the last Uri counts; if that element is null the result is null even when
            // earlier elements are set.
            Uri uri = results[results.length - 1];
            if (uri != null) {
                uriString = results[results.length - 1].toString();
            }
            return uriString;
        }
    }


    @Override
    public void onSuccess() {
        // 処理なし
    }


    /**
     * Note が必要か否かを示す.
     */
    @Override
    public boolean needsMarkMemo() {
        // Mark memos also need the reading point to be unrestricted, not only the mark memo flag;
        // the sync preference must be enabled as well.
        if (getViewerSettings().isSyncMarking()) {
            if (this.book.isSyncRestricted()) {
                return false;

            } else if (this.book.isReadingPointRestricted()) {
                return false;

            } else {
                return !this.book.isMarkMemoRestricted();
            }

        }
        return false;
    }


    /**
     * しおりが必要か否かを示す.
     */
    @Override
    public boolean needsLastReadingPoint() {
        // The reading point is requested only when sync is enabled and neither sync nor reading
        // points are restricted for this book.
        if (getViewerSettings().isSyncBookmark()) {
            if (this.book.isSyncRestricted()) {
                return false;

            } else {
                return !this.book.isReadingPointRestricted();
            }

        }
        return false;
    }


    @Override
    public void showBookmarkMemo() {
        // The debug toast appears only when logging is enabled and the store reports no merge for
        // this URL.
        if (this.viewerSettings.isEnabled(this.bookUrl)) {
            showToast(2131756412, null, true);
            this.menu.resetProgress();
        } else if (KReaderLog.enabled) {
            showToast(null, "☆付箋が正常にマージされた", false);
        }
    }


    /**
     * しおり位置をページビューに適用する.
     */
    @Override
    public void showReadingPoint() {
        // Skip applying the reading point while pendingFlag is set or intentCfi is non-empty.
        if (this.pendingFlag) {
            return;
        }
        if (!EpubTextUtils.isNullOrEmpty(this.intentCfi)) {
            return;
        }
        // The stored database handle can be closed; reopen it and rebuild the repository on the
        // new handle before reading.
        if (!this.database.isOpen()) {
            if (this.dbHelper == null) {
                this.dbHelper = new DatabaseHelper(this.getApplicationContext());
            }

            this.database = this.dbHelper.getWritableDatabase();
            this.bookRepository = new BookDatabase(this, this.database);
        }
        String point = this.bookRepository.getTitle(this.bookUrl);
        if (point == null) {
            if (KReaderLog.enabled) {
                showToast(null, "☆サーバのしおり情報なし", false);
            }
            return;
        }
        // Normalize to the prefixed form so the comparison below matches the stored reading point.
        point = this.withCfiPrefix(point);

        // Act only when the server point differs from the current one. The page count is reset and
        // the new point stored before any navigation.
        if (!point.equals(this.book.getReadingPoint())) {
            this.setAmountReadPages(0);
            this.isReady = true;
            this.book.setReadingPoint(point);
            // Without paging support and before analysis finishes, the point is only stored.
            // isReady stays true and no navigation happens.
            if (!this.isPagingSupported() && !this.analysisFinished) {
                this.isReady = true;
                this.showToast(2131756005, null, true);
                return;
            }

            // Both navigation branches clear isReady once the jump is requested; an empty point
            // falls back to w0(1, null).
            if (!EpubTextUtils.isNullOrEmpty(point)) {
                this.pageView.goTo(Uri.parse(point), null);
                this.isReady = false;
                this.showToast(2131756005, null, true);
                return;
            } else if (!KReaderLog.enabled) {
                this.pageView.moveToPage(1, null);
                this.isReady = false;
                this.showToast(2131756005, null, true);
                return;
            } else {
                showToast(null, "☆サーバのしおり情報なし", false);
                this.pageView.moveToPage(1, null);
                this.isReady = false;
                this.showToast(2131756005, null, true);
                return;
            }
        } else {
            return;
        }
    }


    @Override
    public void showBookmarkPage() {
        if (KReaderLog.enabled) {
            showToast(null, "☆付箋受信に成功しました", false);
        }

        if (this.book.isMarkMemoRestricted()) {
            this.refreshBookmarkMenu();
        }

    }


    @Override
    public void onLoginFailed() {
        this.showToast(2131756055, null, true);
    }


    @Override
    public void onLastReadingPointLoginFailed() {
        this.showToast(2131756004, null, true);
    }



    @Override
    public void onBookmarkLoginFailed() {
        this.showToast(2131756217, null, true);
    }


    /**
     * The reading point could not be fetched for a failed login; reading goes on from the local
     * position, with the same notice as the reading point's own login failure.
     */
    @Override
    public void showReadingPointPage() {
        this.showToast(2131756004, null, true);
    }


    @Override
    public void onBookmarkInputError() {
        this.showToast(2131756410, null, true);
    }


    public void onNetworkError() {
        // The flag is static, so this toast appears once across activity instances while the flag
        // stays set.
        if (!ReadingNotesSyncTask.taskIdle) {
            this.showToast(2131756344, null, true);
            ReadingNotesSyncTask.taskIdle = true;
        }

    }


    @Override
    public void onMaintenance() {
        // The flag is static; it limits this toast to one showing while it stays set.
        if (!BookInfoUpdateTask.ready) {
            this.showToast(2131756344, null, true);
            BookInfoUpdateTask.ready = true;
        }

    }


    @Override
    public void onConflict() {
        if (this.highlightStore.isEnabled(this.bookUrl)) {
            this.showToast(2131756057, null, true);
            this.menu.setMarkConflict();
        } else if (KReaderLog.enabled) {
            showToast(null, "☆マークが正常にマージされた", false);
        }
    }


    @Override
    public void onMarkMemoLoginFailed() {
        this.showToast(2131756055, null, true);
    }


    @Override
    protected BookshelfStore2 createMenuModel() {
        return this.bookRepository;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event before the views do, and its result is ignored so normal
        // dispatch always continues.
        this.gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Only a bare "epubcfi(...)" with at least one character inside the parentheses gets the
     * prefix, e.g. "epubcfi(/6/4)" becomes the prefix followed by "epubcfi(/6/4)"; already
     * prefixed or other strings pass through unchanged. A null uri throws NullPointerException.
     */
    public String withCfiPrefix(String uri) {
        boolean matchesCfi = uri.matches("^epubcfi\\(.+\\)$");
        if (matchesCfi) {
            uri = AppStrings.CFI_URI_PREFIX + uri;
        }

        return uri;
    }



    public String getDefaultTitle() {
        return null;
    }


    public int getPageIndex() {
        return this.getExtremePageNumber(true);
    }


    public void showOverlay(String strDuration, String strCurrent, int duration, int current) {
        if (this.menu != null) {
            this.menu.showReadingState(strDuration, strCurrent, duration, current);
        }
    }


    public void hideOverlay(String strDuration, String strCurrent, int duration, int current) {
        if (this.menu != null) {
            this.menu.showLoadingState(strDuration, strCurrent, duration, current);
        }
    }


    public void onSwipeModeChanged() {
        if (this.menu == null) {
            return;
        }
        this.menu.refreshPageSeekBar();
    }


    public void updateMenuInfo(String text, int value) {
        if (this.menu == null) {
            return;
        }
        this.menu.updateProgress(text, value);
    }


    public void goToPage(int page) {
        // Read the field once into a local so the null check and the call see the same controller.
        AudioPlaybackController controller = this.mediaPlayer;
        if (controller == null) {
            return;
        }
        controller.seekTo(page);
    }


    public void pauseReader() {
        AudioPlaybackController controller = this.mediaPlayer;
        if (controller == null) {
            return;
        }
        controller.pause();
    }


    public void resumeReader() {
        AudioPlaybackController controller = this.mediaPlayer;
        if (controller == null) {
            return;
        }
        controller.resume();
    }


    public void closeReader() {
        AudioPlaybackController controller = this.mediaPlayer;
        if (controller == null) {
            return;
        }
        // Stop, then release, then null the field so later pause, resume and seek calls become
        // no-ops.
        controller.stopAndRelease();
        this.menu.updateMediaPlayerVisibility(true);
        this.mediaPlayer.release();
        this.mediaPlayer = null;
    }


    /**
     * rectF holds percentages of sizeW and sizeH. With sizeW 1000 and left 10, right 60, the
     * source spans 100 to 600 (500 px); at a view scale of 2 the output is 1000 px wide. The
     * scaled width and height must each be at least 1 px, or createBitmap throws.
     */
    Bitmap cropForShare(int sizeW, int sizeH, RectF rectF, Bitmap bitmap) {
        float scale = sizeW;
        int scaledLeft = (int)(rectF.left * scale * 0.01);
        scale = sizeH;
        int scaledTop = (int)(rectF.top * scale * 0.01);
        int scaledRight = (int)(rectF.right * (float)sizeW * 0.01);
        int scaledBottom = (int)(rectF.bottom * (float)sizeH * 0.01);
        float scaleFactor = this.pageView.getScale();
        int cropW = (int)((float)(scaledRight - scaledLeft) * scaleFactor);
        int cropH = (int)((float)(scaledBottom - scaledTop) * scaleFactor);
        KReaderLog.info("[share image] trimSize : (" + (scaledRight - scaledLeft) + AppStrings.SIZE_SEPARATOR + (scaledBottom - scaledTop) + AppStrings.SIZE_SUFFIX);
        KReaderLog.info("[share image] zoomedSize : (" + cropW + AppStrings.SIZE_SEPARATOR + cropH + AppStrings.SIZE_SUFFIX);
        Bitmap bitmapOut = Bitmap.createBitmap(cropW, cropH, Bitmap.Config.ARGB_8888);
        android.graphics.Rect srcRect = new android.graphics.Rect(scaledLeft, scaledTop, scaledRight, scaledBottom);
        android.graphics.Rect dstRect = new android.graphics.Rect(0, 0, cropW, cropH);
        (new Canvas(bitmapOut)).drawBitmap(bitmap, srcRect, dstRect, null);
        return bitmapOut;
    }


    public void setNavigationEnabled(boolean enabled) {
        findViewById(2131297432).setEnabled(enabled);
        findViewById(2131297718).setEnabled(enabled);
        findViewById(2131297824).setEnabled(enabled);
    }


    public void setMenuEnabled(boolean enabled) {
        if (this.menu == null) {
            return;
        }
        this.menu.updateMediaPlayerVisibility(enabled);
    }


    /**
     * menu must already be set; the navigation buttons are refreshed to reflect the new URL.
     */
    public void setPendingUrl(String url) {
        this.pendingUrl = url;
        this.menu.updateNavigationButtons();
    }


    private boolean hasBookmark = false;

    private int savedPage = 0;


    @Override
    public void finish() {
        if (KReaderLog.enabled) {
            KReaderLog.debug("finish");
        }
        // Dismiss the dialog before the activity goes away so it is not left on a finishing
        // window.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        AppPreferences.clearUncaughtExceptionUuid(this);
        AppPreferences.clearUncaughtExceptionStorage(this);
        // onSubscriptionStatusUpdated sets closing before calling finish(), so that path skips
        // saving the position and dispatching the book open.
        if(!closing){
            if(pageView != null) {
                updateReadingPercent(pageView, book);
                bookRepository.markOpened(bookUuid);
                if (needsBookmark()) {
                    ((ApplicationStatus) getApplication()).setPendingToken(bookUuid);
                }
                if (isSyncReadingInfo()) {
                    ((ApplicationStatus) getApplication()).setPendingName(bookUuid);
                }
                // Across these branches dispatchBookOpen() always runs. launchIntent and the
                // pending callback are skipped only when the book is completed and the network is
                // available.
                readEndTime = new Time();
                readEndTime.setToNow();
                if (!isSyncReadingInfo() && !book.isCompleted()) {
                    saveReadingNotes(null);
                    ((ApplicationStatus) getApplication()).setPendingCallback(bookData);
                    dispatchBookOpen();
                } else {
                    if (!NetworkUtils.isNetworkAvailable(this)) {
                        saveReadingNotes(null);
                        ((ApplicationStatus) getApplication()).setPendingCallback(bookData);
                        dispatchBookOpen();
                    } else {
                        if (!book.isCompleted() || closing) {
                            saveReadingNotes(null);
                            ((ApplicationStatus) getApplication()).setPendingCallback(bookData);
                            dispatchBookOpen();
                        } else {
                            dispatchBookOpen();
                        }
                    }
                }
            }
        }
        super.finish();
    }


    @Override
    public void onLastReadingPointSuccess() {
        if (KReaderLog.enabled) {
            // Success toasts appear only with debug logging on; the error and maintenance toasts
            // always show.
            showToast(null, "☆しおり送信に成功しました", false);
        }
    }


    @Override
    public void onLastReadingPointError() {
        showToast(2131756006, null, true);
    }


    @Override
    public void onBookmarkSuccess() {
        if (KReaderLog.enabled) {
            showToast(null, "☆付箋送信に成功しました", false);
        }
    }


    @Override
    public void onServerMaintenance() {
        showToast(2131756007, null, true);
    }


    public void openUrl() {
        // With an empty bookId, the current page URI is resolved through a callback and
        // bookmarked. A null or empty URI leaves bookmarks unchanged.
        if (EpubTextUtils.isNullOrEmpty(bookId)) {
            pageView.getCurrentPageUri(new ResultConsumer() {
                public void handleUri(Uri uri) {
                    if (uri != null) {
                        String uriString = uri.toString();
                        if (EpubTextUtils.isNullOrEmpty(uriString)) {
                            return;
                        }

                        toggleBookmark(uriString);
                    }

                }

                @Override
                public void accept(Object value) {
                    handleUri((Uri) value);
                }
            });
        } else {
            toggleBookmark(bookId);
        }

    }


    @Override
    protected void onStartupComplete() {
    }


    @Override
    public boolean needsBookmark() {
        // Sticky sync needs the setting on and a book that is neither new nor locked.
        return !getViewerSettings().isSyncSticky() ? false : (book.isNew() ? false : !book.isLocked());
    }


    public BookshelfStore2 getBookDao() {
        return bookRepository;
    }


    public void hideMenus() {
        menu.hideMovePageButtons();
        headerMenu.setVisibility(View.GONE);
    }


    protected boolean isPagingSupported() {
        return false;
    }


    protected void initReadingPoint() {
        // While a page operation is pending, the value comes from book.getFontSize(), and neither
        // sync nor page recording starts.
        if (!pageView.isLoading()) {
            // When not paused the page comes from getExtremePageNumber(false); after a pause the
            // stored pageIndex is used.
            if (!paused) {
                lastPage = getExtremePageNumber(false);
                KReaderLog.info("[reading notes] startPageNo as getCurrentPageNo : " + lastPage);
            } else {
                lastPage = pageIndex;
                KReaderLog.info("[reading notes] startPageNo as lastOpenedPage : " + lastPage);
            }
            // Page 1 counts as 0, so a book opened at its first page starts at 0% progress.
            if (lastPage == 1) {
                lastPage = 0;
            }
            int pageCount = pageView.getTotalPageCount();
            // Progress is a percentage, e.g. page 25 of 200 gives 12.5. The double cast happens
            // before dividing, so a page count of 0 yields Infinity or NaN instead of throwing.
            lastProgress = (double) (lastPage * 100) / pageCount;
            KReaderLog.info("[reading notes] startReadingPoint as startPageNo : " + lastProgress);
            startSession();
            recordReadPages();
        } else {
            lastProgress = book.getFontSize();
            KReaderLog.info("[reading notes] startReadingPoint as getReadingProgress : " + lastProgress);
        }
    }


    public boolean isScrollable() {
        // isPagingSupported() is false in this class, so only an override can reach the SCROLL
        // check; otherwise the result follows isPageFlipDisabled().
        if (isPagingSupported() && getViewerSettings()
                .selectPageAnimationType(this.isPagingSupported(), this.book.isHidden()) == EpubViewerSettings.PageAnimationType.SCROLL) {
            return true;
        }
        return this.isPageFlipDisabled();
    }


    @Override
    public void onSubscriptionStatusUpdated() {
        super.onSubscriptionStatusUpdated();
        // The bookshelf list is marked for refresh in every branch; only a completed book also
        // closes the viewer.
        BookInfoSource currentBook = getBook();
        if (currentBook == null) {
            MyBookListActivity.markRefreshNeeded();
        } else {
            if (!currentBook.isCompleted()) {
                MyBookListActivity.markRefreshNeeded();
            } else {
                // Must be set before finish() so finish() takes the short path.
                closing = true;
                MyBookListActivity.markRefreshNeeded();
                finish();
            }
        }

    }


    protected ArrayList getNavigationItems() {
        ArrayList navigationItems = new ArrayList();
        ResourceItem[] items = this.getSpineItems();
        // Spine items are preferred. Without them, rendition resources are listed, each with index
        // 0.
        if (items != null) {
            if (KReaderLog.enabled) {
                KReaderLog.debug("support Navigation Document");
            }

            for (int i = 0; i < items.length; ++i) {
                ResourceItem item = items[i];
                KReaderLog.debug("navigationItem : " + item.getHref() + AppStrings.SEPARATOR + item.getUri());

                // Null href or URI become empty strings, so NavPoint never receives null.
                navigationItems.add(new PageJumpActivity.NavPoint(item.getHref() == null ? "" : item.getHref(), item.getUri() == null ? "" : item
                        .getUri().toString(), item.getIndex()));
            }
        } else {
            if (KReaderLog.enabled) {
                KReaderLog.debug("unsupported Navigation Document");
            }

            Rendition2 rendition = bookPackage;
            if (rendition == null) {
                // With no rendition or no resources, the list comes back empty rather than null.
                return navigationItems;
            }

            ResourceRef[] references = rendition.getResources();
            if (references == null) {
                return navigationItems;
            }

            int i = 0;

            for (int N = references.length; i < N; ++i) {
                ResourceRef reference = references[i];
                KReaderLog.debug("navPoint : " + reference.getHref() + AppStrings.SEPARATOR + reference.getUri());

                navigationItems.add(new PageJumpActivity.NavPoint(reference.getHref() == null ? "" : reference.getHref(),
                        reference.getUri() == null ? "" : reference.getUri().toString(), 0));
            }
        }

        return navigationItems;
    }


    // The rendition's direction wins when it declares one; otherwise the container's is used.
    protected boolean isLeftToRight() {
        if (bookPackage != null && bookPackage.getPageDirection() != null) {
            return bookPackage.getPageDirection() == PageDirection.LEFT_TO_RIGHT;
        }
        return container.getPageDirection() == PageDirection.LEFT_TO_RIGHT;
    }


    /**
     * Uses the same precedence as isLeftToRight. Both return false when the chosen source's
     * direction is neither value.
     */
    protected boolean isRightToLeft() {
        if (bookPackage != null && bookPackage.getPageDirection() != null) {
            return bookPackage.getPageDirection() == PageDirection.RIGHT_TO_LEFT;
        }
        return container.getPageDirection() == PageDirection.RIGHT_TO_LEFT;
    }

    int pageMode;

    private String lastPageUri;

    private String openedUri;

    private View guideView;


    private LinearLayout menuLayout;

    private boolean reloadRequested = false;

    public TapListener readerEngine = null;

    private boolean hasSelectPageUri = false;

    private boolean pageLoaded = false;

    private boolean menuVisible = false;

    private boolean firstLayout = true;

    private boolean needsRefresh = true;

    boolean isCanceled = false;

    private boolean pendingJump = false;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (KReaderLog.enabled) {
            KReaderLog.debug("onActivityResult");
            KReaderLog.debug(String.format("\u2605 %s#onActivityResult  requestCode=%s  resultCode=%s", this.getClass().getSimpleName(), requestCode, resultCode));
        }
        // Once canceled, results are only passed to the base class and no reader state is touched.
        if (this.isCanceled) {
            KReaderLog.debug("onActivityResult Canceled");
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Requests 901 and 902 never reach the base class; 902 is ignored entirely and 901 only
        // reacts to a result code of 0.
        if (requestCode != 901) {
            if (requestCode != 902) {
                ((ApplicationStatus)this.getApplication()).setViewerCallback(null);
                // Silent requests leave needsRefresh as it was, so returning from them does not
                // force a refresh.
                boolean silentRequest = this.isSilentRequest(requestCode);
                if (!silentRequest) {
                    this.needsRefresh = true;
                }

                switch (requestCode) {
                    case 13: {
                        // -1 is Activity.RESULT_OK, used for every success check in this method.
                        if(-1 == resultCode) {
                            boolean tapSettingOff = data.getBooleanExtra("tapSettingOff", false);
                            if(tapSettingOff) {
                                this.hideMenus();
                                this.positionBottomBar();
                                this.setNavigationEnabled(false);
                                this.applyFullscreen();

                                // The guide plays in sequence: the image slides up three times
                                // (one run plus two repeats, 1 s each), is hidden, and then the
                                // background fades out over 1 s and is cleared.
                                View guideBackground = this.findViewById(2131297947);
                                guideBackground.setBackgroundResource(2131231529);
                                AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
                                fadeOut.setDuration(1000L);
                                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                                    @Override  // android.view.animation.Animation$AnimationListener
                                    public void onAnimationEnd(Animation animation) {
                                        guideBackground.setBackgroundResource(0);
                                    }

                                    @Override  // android.view.animation.Animation$AnimationListener
                                    public void onAnimationRepeat(Animation animation) {
                                    }

                                    @Override  // android.view.animation.Animation$AnimationListener
                                    public void onAnimationStart(Animation animation) {
                                    }
                                });
                                ImageView guideImage = (ImageView)this.findViewById(2131297912);
                                float density = this.getResources().getDisplayMetrics().density;
                                // Offsets are in dp scaled by density, e.g. at density 2.0 the
                                // image moves from -40 px to -120 px.
                                Animation slideUp = new TranslateAnimation(0f, 0f, density * -20f, -60f * density);
                                slideUp.setDuration(1000L);
                                slideUp.setRepeatCount(2);
                                slideUp.setAnimationListener(new Animation.AnimationListener() {
                                    @Override  // android.view.animation.Animation$AnimationListener
                                    public void onAnimationEnd(Animation animation) {
                                        // 8 is View.GONE, so the image stops taking layout space
                                        // once the slide finishes.
                                        guideImage.setVisibility(View.GONE);
                                        guideBackground.startAnimation(fadeOut);
                                    }

                                    @Override  // android.view.animation.Animation$AnimationListener
                                    public void onAnimationRepeat(Animation animation) {
                                    }

                                    @Override  // android.view.animation.Animation$AnimationListener
                                    public void onAnimationStart(Animation animation) {
                                    }
                                });
                                guideImage.setVisibility(View.VISIBLE);
                                guideImage.startAnimation(slideUp);
                            }

                            if(this.readerEngine != null) {
                                // Hiding is deferred by 100 ms so it runs after this callback
                                // returns.
                                Handler handler = new Handler();
                                Runnable hideTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        PageViewActivity.this.hideMenus();
                                        PageViewActivity.this.setNavigationEnabled(false);
                                        PageViewActivity.this.applyFullscreen();
                                    }
                                };
                                handler.postDelayed(hideTask, 100L);
                            }
                        }

                        // The reload is announced whatever the result code, then the flag is
                        // cleared so it fires at most once per request.
                        if(this.reloadRequested) {
                            ReloadNotifier.dispatch();
                            this.reloadRequested = false;
                        }

                        break;
                    }
                    case 14: {
                        break;
                    }
                    case 15: {
                        if(-1 == resultCode) {
                            // The consumer ignores a null or empty uri; otherwise the cfi-prefixed
                            // uri becomes the pending url.
                            this.pageView.getCurrentPageUri(new ResultConsumer() {
                                public void handleUri(Uri uri) {
                                    if(uri != null) {
                                        String pageUri = PageViewActivity.this.withCfiPrefix(uri.toString());
                                        KReaderLog.info("TAB_MENU before bookmark : " + pageUri);
                                        boolean emptyUri = EpubTextUtils.isNullOrEmpty(pageUri);
                                        if(emptyUri) {
                                            return;
                                        }

                                        PageViewActivity.this.setPendingUrl(pageUri);
                                    }
                                }

                                @Override
                                public void accept(Object value) {
                                    handleUri((Uri) value);
                                }
                            });
                            String selectPageUri = data.getStringExtra("selectPageUri");
                            boolean emptyPageUri = EpubTextUtils.isNullOrEmpty(selectPageUri);
                            // Only a non-empty target causes a jump; an empty one leaves the page
                            // where it is.
                            if(!emptyPageUri) {
                                KReaderLog.info("Page Jump to : " + Uri.parse(this.withCfiPrefix(selectPageUri)));

                                this.pageView.goTo(Uri.parse(this.withCfiPrefix(selectPageUri)), null);
                            }

                            boolean transitionSticky = data.getBooleanExtra("transitionSticky", false);
                            if(transitionSticky) {
                                this.bookmarkPositionPending = true;
                                // This stores the raw extra, without the cfi prefix used for the
                                // jump above.
                                this.progressKey = data.getStringExtra("selectPageUri");
                            }
                            else {
                                // A mark id is only taken when the transition is not sticky, so
                                // the two keys are never set by the same result.
                                boolean hasMarkId = data.hasExtra("selectMarkId");
                                if(hasMarkId) {
                                    this.pendingPositionKey = data.getStringExtra("selectMarkId");
                                }
                            }
                        }

                        // Menus are refreshed even when the result is not OK.
                        this.refreshBookmarkMenu();
                        this.updateMenuState();
                        break;
                    }
                    case 16: {
                        if(-1 == resultCode) {
                            Annotation mark = (Annotation)data.getSerializableExtra("mark");
                            boolean hasMemo = data.hasExtra("memo");
                            // A memo extra means edit: a null memo changes nothing. No memo extra
                            // means the highlight is deleted and its id is broadcast.
                            if(hasMemo) {
                                String memo = data.getStringExtra("memo");
                                if(memo != null) {
                                    this.highlightStore.rename(mark.getMarkId(), memo);
                                }
                            }
                            else {
                                this.highlightStore.remove(mark.getMarkId());
                                ArgsCallbackHolder.dispatch(new String[]{mark.getMarkId()});
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Only these requests bring back a reading position and reading state
                if(requestCode == 14 || requestCode == 20) {
                    if(-1 == resultCode) {
                        String currentUri = data.getStringExtra("currentUri");
                        boolean emptyUri = EpubTextUtils.isNullOrEmpty(currentUri);
                        if(!emptyUri) {
                            this.pageView.goTo(Uri.parse(this.withCfiPrefix(currentUri)), null);
                        }

                        this.pendingJump = false;
                    }
                    else if(10001 == resultCode) {
                        boolean isBackFromFinishReading = data.getBooleanExtra("isBackFromFinishReading", false);
                        if(isBackFromFinishReading) {
                            this.backFromFinishReading = true;
                        }

                        boolean hasContinuedBook = data.hasExtra("continuedBookUuid");
                        if(hasContinuedBook) {
                            this.bookUrl = data.getStringExtra("continuedBookUuid");
                        }

                        this.forceRefresh = true;
                        this.finishRequested = true;
                        // finish() is posted so it runs after onActivityResult and the book update
                        // below have completed.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                PageViewActivity.this.finish();
                            }
                        });
                    }

                    // This update runs for every result code of requests 14 and 20, including
                    // canceled ones.
                    BookInfoSource currentBook = this.book;
                    currentBook.setSample(true);
                    this.bookRepository.updateReadingStat(this.bookUuid, currentBook.getFontSize(), currentBook.isDownloadComplete());
                    if(KReaderLog.enabled) {
                        KReaderLog.debug("onActivityResult book.setFinishedReading() val:" + currentBook.isDownloadComplete());
                    }
                }

                super.onActivityResult(requestCode, resultCode, data);
            }
        }
        else if(0 == resultCode) {
            if(KReaderLog.enabled) {
                String message = String.format("トリミングがキャンセルされました　resultCode=%s", resultCode);
                this.showToast(null, message, false);
                KReaderLog.debug(message);
            }

        }
    }


    @Override
    public void onConfigurationChanged(Configuration config) {
        KReaderLog.info("onConfigurationChanged");
        super.onConfigurationChanged(config);
        // Nothing is adjusted unless the orientation value differs from lastOrientation.
        if(this.lastOrientation != config.orientation) {
            // Dialogs, popups and the selection popup are closed because their positions are tied
            // to the old layout.
            if(this.alertDialog != null && this.alertDialog.isShowing()) {
                this.alertDialog.dismiss();
            }

            if(this.popupWindow != null && this.popupWindow.isShowing()) {
                this.popupWindow.dismiss();
            }

            if(this.selectionView != null) {
                this.selectionView.dismissPopup();
            }

            if(this.selectionView != null && this.selectionView.isHandleOneVisible()) {
                // Re-layout waits 200 ms and checks the handle again, since the selection may have
                // been closed by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(PageViewActivity.this.selectionView.isHandleOneVisible()) {
                            PageViewActivity.this.selectionView.layoutForOrientation();
                        }
                    }
                }, 200L);

                this.pageView.resumePausedAnimation();
                SelectionView view = this.selectionView;
                // The selection view is put back into range selection with its search panel
                // hidden.
                view.state = SearchState.SELECT_RANGE;
                view.hideSearchPanel();
            }

            // 0 is View.VISIBLE; overlays are hidden only in vertical paging or with page flip
            // disabled, and only when one of the two views is currently shown.
            if(((this.isPagingSupported() && this.getViewerSettings().getScrollDirectionType() == Orientation.VERTICAL) || this.isPageFlipDisabled()) && ((this.findViewById(2131297994).getVisibility() == View.VISIBLE) || (this.findViewById(2131297430).getVisibility() == View.VISIBLE))) {
                this.hideOverlayViews();
                this.applyViewVisibility();
                this.updatePageVisibility();
            }

            this.restorePageAfterDelay(0L);
            this.updateOrientation();
            if(this.isPagingSupported()) {
                // Paging layouts are marked for reload after the rotation instead of being
                // reloaded here.
                this.pendingReload = true;
            }

            this.applyMenuBarLayout();
            this.updateAnchorMargins();
            this.positionBottomBar();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        KReaderLog.debug("PageViewActivity onCreate");

        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        // Without a window or intent the viewer cannot start, so the activity closes before
        // initViewer runs.
        if(window == null) {
            this.closeActivity();
            return;
        }

        Intent intent = this.getIntent();
        if(intent == null) {
            this.closeActivity();
            return;
        }

        this.setUpContent(savedInstanceState);
    }


    public TapListener bookInstance = null;

    int currentIndex;

    private String title;

    private String filePath;

    private int pageCount;

    private String bookUri;


    boolean hasBookmarkChanged = false;


    private boolean isOpened;

    private boolean isInitialized = false;


    @Override
    protected void onDestroy() {
        if (KReaderLog.enabled) {
            KReaderLog.debug("PageViewActivity onDestroy");
        }

        // Broadcast receivers and the settings listener are all released here, before the
        // superclass teardown, so none of them outlives this activity.
        closeReader();
        pageView.releaseResources();

        DispatcherPool.getInstance().shutdown();

        if (selectionView != null) {
            selectionView.reset();
            selectionView = null;
        }

        // The settings object is held outside this activity, so the listener must be removed or it
        // keeps this instance reachable.
        if (propertyListener != null) {
            getViewerSettings().removeChangeListener(propertyListener);
            propertyListener = null;
        }

        setAmountReadPages(0);
        flag = false;
        // Reset static flag
        PageViewActivity.amountReadPagesAdded = true;

        isResumed = false;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        unregisterReceiver(screenReceiver);

        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is handled in priority order: visible selection cursors first, then the
            // toolbar, then open menus. Only when the menu is closed does the default behaviour
            // run.
            case KeyEvent.KEYCODE_BACK:
                if (selectionView.isAnyCursorVisible()) {
                    selectionView.reset();
                    return true;
                }
                if (isToolbarShown()) {
                    hideMenus();
                    return true;
                }
                if (menu.isMovePageButtonsHidden()) {
                    return super.onKeyDown(keyCode, event);
                }
                hideMenus();
                setNavigationEnabled(false);
                applyFullscreen();
                return true;
            case KeyEvent.KEYCODE_MENU: {
                if (menu.isMovePageButtonsVisible()) {
                    hideMenus();
                    setNavigationEnabled(false);
                    applyFullscreen();
                    return true;
                }
                // The menu is neither fully shown nor closed, so only the move-page buttons are
                // brought back, without replaying the entry animations.
                if (!menu.isMovePageButtonsHidden()) {
                    menu.showMovePageButtons();
                    return true;
                }
                menu.startAnimation(
                        AnimationUtils.loadAnimation(getApplicationContext(), 2130772018));
                headerMenu.startAnimation(
                        AnimationUtils.loadAnimation(getApplicationContext(), 2130772017));
                menu.showMovePageButtons();
                headerMenu.setVisibility(View.VISIBLE);
                setNavigationEnabled(true);
                if (!book.isBookmarkDisabled()) {
                    refreshBookmarkMenu();
                }
                // Posted so the selection menu is laid out after the header and menu changes above
                // have taken effect.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (selectionView.isHandleOneVisible()) {
                            selectionView.layoutSelectionMenu(
                                    selectionView.dragOffset.offsetX,
                                    selectionView.dragOffset.offsetY);
                        }
                    }
                });
                setupFullscreen();
                return true;
            }
            case KeyEvent.KEYCODE_VOLUME_UP: // volume key paging is enabled
                if (getViewerSettings().isMovePageVolumeButton()) {
                    // The key is still consumed when there is no page view, so a paging key never
                    // changes the volume.
                    if (pageView == null) {
                        return true;
                    }
                    runOnEveryFifthRepeat(event, new Runnable() {
                        @Override
                        public void run() {
                            pageView.previousPage(null);
                        }
                    });
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (getViewerSettings().isMovePageVolumeButton()) {
                    if (pageView == null) {
                        return true;
                    }
                    runOnEveryFifthRepeat(event, new Runnable() {
                        @Override
                        public void run() {
                            pageView.nextPage(null);
                        }
                    });
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The matching key-up must be consumed as well, or the system would still act on the
        // volume key after the key-down turned a page.
        if (getViewerSettings().isMovePageVolumeButton()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }


    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        KReaderLog.warn("onMultiWindowModeChanged isInMultiWindowMode : "
                + isInMultiWindowMode);

        if (isToolbarShown()) {
            hideMenus();
        }
        try {
            // The requested orientation is applied again after a multi-window change, using the
            // fixed orientation from settings or leaving it unspecified when auto rotation is on.
            // An IllegalStateException from this call is ignored.
            if (!getViewerSettings().isRotationModeOfScreen()) {
                setRequestedOrientation(getViewerSettings().getScreenMode());
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } catch (IllegalStateException e) {
            // ignored
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent() calls return these extras and not the
        // ones the activity was started with.
        setIntent(intent);
        Bundle bundle = getIntent().getExtras();
        openFileIntent(getIntent(), bundle);
    }


    @Override
    protected void onPause() {
        super.onPause();

        if (KReaderLog.enabled) {
            KReaderLog.debug("onPause");
        }

        // Cleared before the destroyed check, so it is reset even when the rest of onPause is
        // skipped.
        KreaderBaseActivity.sEnabled = false;
        if (destroyed) {
            KReaderLog.debug("onPause Canceled");
            return;
        }

        if (contentView2 != null) {
            if (!isInMultiWindow()) {
                hideMenus();
            }
        }

        pageView.getCurrentPageUri(new ResultConsumer() {

            @Override
            public void accept(Object arg0) {
                handleUri((Uri) arg0);
            }

            public void handleUri(Uri uri) {
                if (uri == null) {
                    return;
                }
                String fileUri = uri.toString();
                if (EpubTextUtils.isNullOrEmpty(fileUri)) {
                    return;
                }
                // Stored on every pause, before the finishing check, so the latest position is
                // kept even if the activity never closes normally.
                AppPreferences.setUncaughtExceptionUri(PageViewActivity.this, fileUri);

                // The position is written to the bookshelf database only when the activity is
                // closing; an ordinary pause stops here.
                if (!isFinishing()) {
                    return;
                }

                // Go back to the head of the book when closing
                if (getViewerSettings().isBookMarkSaveChk() && bookmarkChangedFlag) {
                    KReaderLog.debug("PageViewActivity finish GotoHead");

                    // With reset-on-close, the saved record holds zero progress and an empty
                    // position, so the book reopens at its start.
                    book.setAuthorKana("");
                    book.setReadingProgress(0);
                    fileUri = "";
                }
                // Save the reading position
                boolean result = bookRepository.insertBook(book,
                        fileUri, -1L, book.getFontSize(),
                        book.isDownloadComplete(), -1L);

                // A failed insert leaves no pending book id, so no last reading point is flagged
                // for this book.
                if (!result) {
                    return;
                } else {
                    KReaderLog.debug("PageViewActivity finish updateBookmark : " + fileUri);
                    if (needsLastReadingPoint()) {
                        KReaderLog.debug("PageViewActivity finish isSyncBookmarkPoint");
                        ApplicationStatus aps = (ApplicationStatus) getApplication();
                        aps.setPendingBookId(bookUuid);
                    }
                }
            }
        });

        if (canRestoreState) {
            // The second argument matches the condition below, under which read pages are counted
            // and the static flag is set.
            sendServerRequest(null, !hasPickedUri && !flag);
        }

        if (!hasPickedUri && !flag) {
            updateReadPageCount();
            PageViewActivity.amountReadPagesAdded = true;
        }
        pendingFlag = false;

        if (isDirty) {
            BlankScreenHelper.setBlankScreen(this, true);
        }
    }


    /**
     * The file path is stored under this key, so a restored bundle must be read with the same key.
     */
    private static final String KEY_BOOK_PATH = "_BOOKMARK";


    /**
     * Results for this request code and REQUEST_SPEECH_VOICE set awaitingResult, which makes the
     * next onStart skip startSession and onRestart skip the memo sync.
     */
    private static final int REQUEST_BOOKMARK_LIST = 14;


    /**
     * The bookmark list and speech requests are answered while the viewer stays in place.
     */
    private boolean isSilentRequest(int requestCode) {
        return requestCode == REQUEST_BOOKMARK_LIST || requestCode == REQUEST_SPEECH_VOICE;
    }


    /**
     * Stores the measured status bar height, as the layout listener does when it changes.
     */
    private void updateStatusBarHeight() {
        AppPreferences.setStatusbarHeight(getApplicationContext(), DisplayCutoutHelper.getStatusBarHeight(getWindow()));
    }

    private static final int REQUEST_SPEECH_VOICE = 20;


    private boolean awaitingResult = false;


    @Override
    protected void onRestart() {
        super.onRestart();

        if(KReaderLog.enabled) KReaderLog.debug("onRestart");
        // While a result is pending, the mark sync is deferred so it does not run each time a
        // child screen returns.
        if (awaitingResult) {
            return;
        }

        if(!needsMarkMemo()) return;
        if(book.isCompleted()) return;
        // Every outcome except onLoginFailed ends in restoreHighlights, so highlights are redrawn
        // even when the sync fails.
        MemoUpdateTask.start(this, highlightStore, book.getVersion(), true, new MemoUpdateTask.Callback() {
            @Override
            public void onSuccess() {
                if(KReaderLog.enabled) Toast.makeText(PageViewActivity.this, "☆マーク情報受信に成功しました", Toast.LENGTH_SHORT).show();

                restoreHighlights();
            }
            @Override
            public void onLoginFailed() {
                Toast.makeText(PageViewActivity.this, 2131756055, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onParseError() {
                Toast.makeText(PageViewActivity.this, 2131756058, Toast.LENGTH_SHORT).show();
                restoreHighlights();
            }
            @Override
            public void onMaintenance() {
                // The maintenance toast shows only while ready is false; setting it to true
                // silences later maintenance results in this process.
                if (BookInfoUpdateTask.ready) {
                    restoreHighlights();
                } else {
                    Toast.makeText(PageViewActivity.this, 2131756344, Toast.LENGTH_SHORT).show();
                    BookInfoUpdateTask.ready = true;
                    restoreHighlights();
                }
            }
            @Override
            public boolean needsMarkMemo() {
                if(book.isNew()) return false;
                if(book.isLocked()) return false;
                if(book.isHidden()) return false;
                if(book.isCompleted()) return false;
                if(!((ApplicationStatus)getApplication()).getViewerSettings().isSyncMarking()) return false;
                return true;
            }

            @Override
            public void onConflict() {
                // When the store is not enabled for this version, a conflict counts as merged and
                // is not flagged on the menu.
                if(!highlightStore.isEnabled(book.getVersion())){
                    if(KReaderLog.enabled) {
                        Toast.makeText(PageViewActivity.this, "☆マークが正常にマージされた。", Toast.LENGTH_SHORT).show();
                    }
                    restoreHighlights();
                    return;
                }
                Toast.makeText(PageViewActivity.this, 2131756057, Toast.LENGTH_SHORT).show();
                menu.setMarkConflict();
                restoreHighlights();
            }

            @Override
            public void onFailure() {
                restoreHighlights();
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();

        if(KReaderLog.enabled) KReaderLog.debug("onResume");

        // isDirty is set only when REQUEST_SPEECH_VOICE is launched, so the blank screen is left
        // as is for exactly one resume.
        if (!isDirty) {
            BlankScreenHelper.setBlankScreen(this, false);
        }
        isDirty = false;

        if (orientationListener != null) {
            orientationListener.enable();
        }

        if (!book.isLocked()) {
            AppPreferences.setUncaughtExceptionUuid(this, book.getVersion());
        }

        // hasPickedUri is cleared further down, so both branches must read it before that.
        if (paused) {
            if(!hasPickedUri) {
                KReaderLog.info("[reading notes] Screen-On amountReadPages set ");
                updateReadPageCount();
                if(analysisFinished && 0.0 > lastProgress){
                    initReadingPoint();
                }
                paused = false;
                // Returning from a pause resets the page index to 0 and turns copying back on.
                pageIndex = 0;
                isCopyAllowed = true;
            }
        } else {
            if(!hasPickedUri) {
                if(analysisFinished && 0.0 > lastProgress){
                    initReadingPoint();
                }
            }
        }

        if(hasPickedUri) {
            hasPickedUri = false;
            isCopyAllowed = true;
        }

        // hideOverlayViews runs in both branches; the flag only decides whether isResumed is
        // reset.
        if (flag) {
            flag = false;
            isResumed = false;
            hideOverlayViews();
        } else {
            hideOverlayViews();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_BOOK_PATH, book.getFilePath());
        if(KReaderLog.enabled) KReaderLog.debug("onSaveInstanceState:save bookmark to bundle : " + book.getFilePath());
    }


    @Override
    protected void onStart() {
        super.onStart();

        if(KReaderLog.enabled) KReaderLog.debug("onStart");
        if (mediaPlayer != null) {
            mediaPlayer.resumeAndNotify(true);
        }
        pageView.resume();
        if (this.awaitingResult) {
            awaitingResult = false;
        } else {
            startSession();
            isCopyAllowed = true;
        }
    }


    @Override
    protected void onStop() {
        super.onStop();

        KReaderLog.debug("onStop");
        if (mediaPlayer != null) {
            mediaPlayer.pauseAndNotify(true);
        }
        pageView.pause();
        BookInfoUpdateTask.cancelUpdate(bookUuid);
        MemoUpdateTask.cancel(bookUuid);
        if (orientationListener != null) {
            orientationListener.disable();
        }

        // An activity that is only stopping keeps its static listeners; they are cleared only when
        // it is finishing.
        if (!this.isFinishing()) {
            KreaderBaseActivity.sEnabled = true;
            return;
        }

        // These static fields would otherwise keep pointing at this activity's callbacks after it
        // finishes.
        CallbackHolder.setCallback((CallbackHolder.Callback) null);
        ArgsCallbackHolder.setListener(null);
        ReloadNotifier.setListener(null);
        Thread.setDefaultUncaughtExceptionHandler(null);

        if (orientationListener != null) {
            orientationListener = null;
        }

        // sEnabled is set to true on both paths out of onStop.
        KreaderBaseActivity.sEnabled = true;
    }


    @Override
    protected void onUserLeaveHint() {
        if(KReaderLog.enabled) KReaderLog.debug("onUserLeaveHint");
        super.onUserLeaveHint();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (!hasFocus) {
            return;
        }

        KReaderLog.debug("PageViewAct.onWindowFocusChanged");

        if (mediaPlayer != null) {
            mediaPlayer.resumeAndNotify(true);
        }

        // The margin is 5 less than the bar height, e.g. a 120 px bar gives 115.
        bottomMargin = (bottomLayout.getHeight() - 5);

        DisplayCutoutHelper.applyCutoutInfo(this);

        // With the header menu shown, the status bar is forced visible whatever the setting says.
        if (headerMenu.getVisibility() != View.VISIBLE) {
            DisplayCutoutHelper.applySystemUiFlags(getViewerSettings().isStatusbar(),
                    getViewerSettings().isNavigationbar(), getWindow().getDecorView(), false, isInMultiWindow(), isToolbarShown());
            applySystemBarLayout(getViewerSettings().isStatusbar(), getViewerSettings().isStatusbar());
            applyLayoutMargins(getViewerSettings().isNavigationbar(), getViewerSettings().isNavigationbar());
        } else {
            DisplayCutoutHelper.applySystemUiFlags(true,
                    getViewerSettings().isNavigationbar(), getWindow().getDecorView(), true, isInMultiWindow(), isToolbarShown());
            applySystemBarLayout(true, getViewerSettings().isStatusbar());
            applyLayoutMargins(true, getViewerSettings().isNavigationbar());
        }

        restorePageAfterDelay(0);
        updateLayout();
        positionBottomBar();
        // The tutorial shows only once; the preference is set right after the dialog opens.
        boolean isFlg = AppPreferences.isTutorialForViewVisible(this);
        if (isFlg) {
            return;
        }

        new PagePreviewDialogFragment().show(getSupportFragmentManager(), "tutorialDialog");
        AppPreferences.setTutorialForViewVisible(this, true);
    }


    /**
     * Subclasses can override this; here page flipping is never disabled.
     */
    protected boolean isPageFlipDisabled() {
        return false;
    }


    @Override
    public void onBookmarkError() {
        showToast(2131756413, null, false);
    }


    @Override
    public void showBookmarkList() {
        showToast(2131756410, null, true);
    }


    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The viewer is marked hidden before the launch unless keepsViewerVisible accepts this
        // request code.
        if (!this.isSilentRequest(requestCode)) this.isVisible = false;

        if (requestCode == REQUEST_BOOKMARK_LIST || requestCode == REQUEST_SPEECH_VOICE) {
            this.awaitingResult = true;
        }

        if (requestCode == REQUEST_SPEECH_VOICE) {
            this.isDirty = true;
            super.startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }


	public static final String intentExtraKeyA = EXTRA_BOOK_PATH;


	public static final String intentExtraKeyB = EXTRA_HIGHLIGHT_KEY;

	private boolean isOfflineMode;

	private boolean isPlayerMode;

	boolean subActivityOpened = false;

	boolean isSyncBookInfo = true;

	int pendingPageNum = -1;

	private boolean isSyncExecuting = false;


	@Override
	public boolean isSyncReadingInfo() {
		// Reading info is synced only when the preference is on and the book is neither new nor
		// locked.
		if (!AppPreferences.isReadingTimeSync(getApplicationContext())) return false;
		if (book.isNew()) return false;
		return book.isLocked() ? false : true;
	}


    @Override
    public void onReadingNotesError() {
    	showToast(2131756218, null, true);
    }


    @Override
    public void onReadingNotesLoginFailed() {
    	showToast(2131756217, null, true);
    }


    @Override
    public void onParseError() {
            showToast(2131756004, null, true);
    }


    /**
     * Runs when the reader leaves the book: locked books get a store prompt; other books go to the
     * finish screen after the current page position has been read.
     */
    public void openFinishOrContinuation() {

        if(book.isLocked()) {
            new AlertDialog.Builder(new ContextThemeWrapper(this, 2131820813))
            .setMessage(2131755407)
            .setNegativeButton(2131755423, null)
            .setPositiveButton(2131755466, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(
                    DialogInterface dialog, int which) {
                    // The reader is finished before the store opens, so it is not left behind the
                    // store page.
                    finish();
                    StoreLauncher.openStoreUrl(PageViewActivity.this, book.getVersion(), false);
                }
            })
            .show();
            
        } else {
        	final ResultConsumer consumer = new ResultConsumer() {
                    public void onPageUris(Uri[] uris) {
                        // In this build variant, BookItem books stop here with nothing launched
                        // and the reader left open.
                        if (BuildVariant.isBwBuild() && 
                        		(book instanceof BookItem))
                            return;
                        
                        String ret = getLastUriString(uris); 
                    	hasPickedUri = true;
            			int reqCode;
            			Class<?> finishClass;
            			// The request code tells the result handler which screen returned: 20 for
            			// the finish screen, 14 for the continuation screen.
            			if (BuildVariant.isBwBuild()) {
            	            finishClass = FinishReadingActivity.class;
            	            reqCode = 20;
            			} else {
            	            finishClass = ContinuationsPurchaseActivity.class;
            	            reqCode = 14;
            			}
            	        Intent intent = new Intent(getApplicationContext(), finishClass);
            	        intent.putExtra("currentUuid", bookUuid);
            	        // The last URI is added and stored in preferences only when it is
            	        // non-empty.
            	        if (!EpubTextUtils.isNullOrEmpty(ret)) {
            	            intent.putExtra("currentUri", ret);
            	            AppPreferences.setUncaughtExceptionUri(PageViewActivity.this,ret);
            	        }
            	        intent.putExtra("bundleFlag", book.isNew());
            	        intent.putExtra("nonDrmFlag", book.isDownloaded());
            	        intent.putExtra("extraVerticallyBool", shouldUseVerticalLayout());
            	        intent.putExtra("extraPageDirectionOrdinal", getReadingDirection());
            	        
            	       	// The page index and total page count are saved before the reader is
            	       	// closed, so they hold the position at the moment of leaving.
            	       	previousPageNum = getPageIndex();
            	       	totalPageCount =  pageView.getTotalPageCount();
						startActivityForResult(intent, reqCode);
            	        
            	        closeReader();
                    }

                    @Override
                    public void accept(Object result) {
                        onPageUris((Uri[]) result);
                    }
                };

                // For an incomplete book, pending reading notes are retried and the page URIs are
                // requested at once, with no session start and no time lookup.
                if(!book.isCompleted()) {
                    ReadingNotesSyncTask.startRetryAll(this);
                    pageView.getCurrentPageUris(consumer);
                    
                    return;
                }
                
                // This flag stops re-entry: a second call returns here once it is set, and nothing
                // in this method clears it.
                if (ContinuationsPurchaseActivity.isCloseRequested()) {
                    return;
                }
                ContinuationsPurchaseActivity.setCloseRequested(true);

                // The Handler is bound to the calling thread's looper, so every posted block below
                // runs back on that thread.
                final Handler handler = new Handler();
                // Device time is the fallback; it stays in use when offline or when the server
                // time request fails.
                readEndTime = new Time();
                readEndTime.setToNow();
                
		        if(!NetworkUtils.isNetworkAvailable(this)) {
		        	saveReadingNotes(null);
                    // Session start, reading point and read page count must all be updated before
                    // the page URIs are requested, which is why they wait for the sync to
                    // complete.
                    ReadingNotesSyncTask.startWithListener(getApplicationContext(),bookUuid,bookData,this,new ReadingNotesSyncTask.CompleteListener() {
                            @Override
                            public void onComplete() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        startSession(); 
                                        initReadingPoint();
                                        updateReadPageCount();
                                        
                                        pageView.getCurrentPageUris(consumer);
                                    }
                                });
                            }    
                    });
                    return;
		        }
                // 通信できる場合はサーバー時刻を取得してから同期する
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                        	// Server time replaces device time and is moved to Asia/Tokyo; on
                        	// EpubException the device time from above is kept.
                        	readEndTime = SystemTimeRequest.getSystemTime(PageViewActivity.this);
                        	readEndTime.switchTimezone("Asia/Tokyo");
                        } catch(EpubException e2) {
                    		KReaderLog.info(e2.toString());
                    	}
                    	// This block runs on a worker thread, so the sync start and UI work are
                    	// posted back to the handler's thread.
                    	handler.post(new Runnable() {
                            @Override
                            public void run() {
                            	
		                    	saveReadingNotes(null);
                                ReadingNotesSyncTask.startWithListener(getApplicationContext(),bookUuid,bookData,PageViewActivity.this,new ReadingNotesSyncTask.CompleteListener() {
                                    @Override
                                    public void onComplete() {
                                        // Posting through the handler keeps the session work on
                                        // the handler's thread whichever thread calls onComplete.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                            	startSession();
                                                initReadingPoint();
                                                updateReadPageCount();
                                                
                                                pageView.getCurrentPageUris(consumer);
                                            }
                                        });
                                    }    
                            });
                        }
                    });
                        
                }}).start();
                
        }
    }


    @Override
    public void onReadingNotesSuccess() {
    	// The success toast is shown only when logging is enabled.
    	if (!KReaderLog.enabled) {
    		return;
    	}
    	showToast(null,"☆読書情報送信に成功しました", false);
    }


    /**
     * 設定画面起動
     */
    public void openSettings() {
        pageView.getCurrentPageUris(new ResultConsumer() {
            public void onPageUris(Uri[] uris) {
                String ret = getLastUriString(uris);

                subActivityOpened = true;
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                intent.putExtra("comicFlag", book.isHidden());
                intent.putExtra("omfFlag", book.isLoaded());
                intent.putExtra("bookUuid", book.getVersion());
                intent.putExtra("comicViewerFlag", isPagingSupported());
                intent.putExtra("webtoonFlag" ,isPageFlipDisabled());
                intent.putExtra("bookmarkUrl", ret);

                intent.putExtra("HispeedCurrentPoints", getDefaultTitle());

                intent.putExtra("AmountPages", currentPage);

                // The page view is handed over through the Application object, and the cast fails
                // unless the Application is an ApplicationStatus.
                ApplicationStatus appStatus = (ApplicationStatus)getApplication();
                appStatus.setPageView(pageView);

                startActivityForResult(intent, 13);
            }

            @Override
            public void accept(Object result) {
                onPageUris((Uri[]) result);
            }
        });
    }


    @Override
    public void onFailure() {
    	showToast(2131756058, null, true);
    }


    /**
     * 目次画面起動
     */
    public void openTabMenu(int initialMode) {

	    	// subActivityOpened is set before the intent is built, ahead of the asynchronous page
	    	// URI lookup.
	    	subActivityOpened = true;
	    	
	        final Intent tabIntent = new Intent(getApplicationContext(),
	                TabMenuActivity.class);
	        tabIntent.putExtra("sampleFlag", book.isLocked());
	        tabIntent.putExtra("comicFlag", book.isHidden());
	        tabIntent.putExtra("stickyConflictFlag", menu.getStickyConflict());
	        tabIntent.putExtra("markConflictFlag", menu.getMarkConflict());

	        tabIntent.putExtra("initialTab", initialMode);
	        
	        pageView.getCurrentPageUri(new ResultConsumer() {
	            public void onPageUri(Uri uri) {
	                KReaderLog.warn("bookmarks : " + uri);
	                // A null uri would throw here.
	                String bookmark = uri.toString();
	                ArrayList items = getNavigationItems();
	                tabIntent.putExtra("NavPoints", items);
	                // The book is passed as Serializable; the cast fails for a book type that does
	                // not implement it.
	                tabIntent.putExtra("Book", (Serializable)book);
	                boolean isNoneDrm = false;
	                String currentPoint = bookmark;
	                // Everything from the first occurrence of the file suffix onward is cut, so a
	                // suffix at index 12 leaves the first 12 characters.
	                if (!EpubTextUtils.isNullOrEmpty(bookmark)
	                        && bookmark.contains(AppStrings.fileSuffix)) {
	                    int modifySymIdx = bookmark
	                            .indexOf(AppStrings.fileSuffix);
	                    currentPoint = bookmark.substring(0, modifySymIdx);
	                }
	                ResourceItem[] spineItems = getSpineItems();
	                if (spineItems != null) {
	                    String matchedPoint = null;
	                    // Spine paths are trimmed the same way so both sides compare equally; when
	                    // several entries match, the last one wins.
	                    for (int i = 0, n = spineItems.length; i < n; i++) {
	                        ResourceItem spineItem = spineItems[i];
	                        String currentRelatedPath = (spineItem.getUri() == null) ? ""
	                                : spineItem.getUri().getPath();
	                        // Spine entries with no URI or an empty path are skipped.
	                        if (EpubTextUtils.isNullOrEmpty(currentRelatedPath)) {
	                            continue;
	                        }
	                        if (currentRelatedPath.contains(AppStrings.fileSuffix)) {
	                            int modifySymIdx = currentRelatedPath
	                                    .indexOf(AppStrings.fileSuffix);
	                            currentRelatedPath = currentRelatedPath.substring
	                                    (0, modifySymIdx);
	                        }
	                        if (currentRelatedPath
	                                .equals(currentPoint)) {
	                            matchedPoint = currentPoint;
	                        }
	                    }
	                    tabIntent.putExtra("CurrentPoints", matchedPoint);
	                }
	                tabIntent.putExtra("CurrentPoints", currentPoint);
	                tabIntent.putExtra("HispeedCurrentPoints", getDefaultTitle());
	                tabIntent.putExtra("bundleFlag",book.isNew());
	                tabIntent.putExtra("comicFlag", book.isHidden());
	                tabIntent.putExtra("currentUuid", bookUuid);
	                tabIntent.putExtra("currentPageUri", bookmark);

	                int currentPageNum = getPageIndex();
	                tabIntent.putExtra("currentPageNum", currentPageNum);
					// totalPageNum is added only when isPageCountUnknown() returns false, so the receiving screen
					// must cope with its absence.
					if(!pageView.isPageCountUnknown())
						tabIntent.putExtra("totalPageNum", pageView.getTotalPageCount());
	                
	                // Only BookItem books carry a file name and a true noneDrmFlag; every other
	                // book sends false.
	                boolean isBwBook = book instanceof BookItem;
	                if(isBwBook) {
	                	tabIntent.putExtra("bookFileName", ((BookItem)book).getFileName());
	                	isNoneDrm = true;
	                }
	                tabIntent.putExtra("noneDrmFlag", isNoneDrm);
	                startActivityForResult(tabIntent, 15);
	            }

	            @Override
	            public void accept(Object result) {
	                onPageUri((Uri) result);
	            }
	        });
    }


    public void shareImage() {
        // Image sharing runs only when isHidden() is true and isCompleted() is false. Every other
        // book goes straight to shareBook(), and the toast appears only when logging is enabled.
        if (!book.isHidden() || book.isCompleted()) {
            if (KReaderLog.enabled) showToast(null, "この本はリフローコンテンツであり、画像共有できません。", false);
            shareBook();
            return;
        }
        pageView.getCurrentPageUris(new ResultConsumer<Uri[]>() {
            @Override
            public void accept(Uri[] uries) {
                ArrayList<String> result = new ArrayList<>();
                for (int i = 0; i < uries.length; i++) {
                    String path = uries[i].getPath();
                    result.add(path);
                }
                int[] pageNum = PageViewActivity.this.pageView.getCurrentPageNumbers();
                Map<String, Object> parameters = new HashMap<>();
                // Paths keep the order of the URIs returned for the current pages.
                parameters.put("xhtml",result.toArray(new String[result.size()]));
                parameters.put("pageNum",pageNum);
                parameters.put("pageScale", PageViewActivity.this.pageView.getScale());
                // The flag is stored as the string "true" or "false", not as a Boolean.
                parameters.put("omfFlag",String.valueOf(PageViewActivity.this.book.isLoaded()));

                // Every failure callback falls back to plain shareBook(), so the user always gets
                // some share path unless the success branch below stops early.
                new LoginTask(PageViewActivity.this, PageViewActivity.this.bookUuid, new LoginTask.LoginCallback() {
                    @Override
                    public void onNetworkError() {
                        PageViewActivity.this.shareBook();
                    }

                    @Override
                    public void onLoginFailed() {
                        PageViewActivity.this.shareBook();
                    }

                    @Override
                    public void onServerMaintenance() {
                        PageViewActivity.this.shareBook();
                    }

                    @Override
                    public void onUnexpectedError() {
                        if (KReaderLog.enabled) KReaderLog.debug("SNS投稿可否配信API取得失敗");
                        PageViewActivity.this.shareBook();
                    }

                    @Override
                    public void onSuccess(Context context, boolean snsShareFlag, String copyRightString) {
                        if (KReaderLog.enabled) KReaderLog.debug("copyRightString:"+copyRightString);
                        PageViewActivity.this.setCopyright(copyRightString);
                        if (snsShareFlag) {
                            // SNS投稿可否配信API
                            if (!PageViewActivity.this.isCopyAllowed) {
                                return;
                            }
                            // If analysis has not finished, nothing happens; the mode dialog is
                            // never queued for later.
                            if (PageViewActivity.this.analysisFinished) {
                                PageViewActivity.this.showModeChoiceDialog(parameters);
                            }
                        } else {
                            if (KReaderLog.enabled) KReaderLog.debug("この本はSNS投稿許可されていない書籍です");
                            PageViewActivity.this.shareBook();
                        }
                    }

                }).executeSerially(new Void[0]);
            }
        });
    }


public class SelectionView extends View {
    final PageViewActivity activity = PageViewActivity.this;


    class CursorPosition {
        public int x;

        public int y;

    
      public int offsetX;

      public int offsetY;
}

    private class HandleLayout extends LinearLayout {
        public HandleLayout(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Keeps the selection menu at the current drag offset
            SelectionView.this.dialogLayout.layout(PageViewActivity.this.selectionView.dragOffset.x,
                    PageViewActivity.this.selectionView.dragOffset.y,
                    PageViewActivity.this.selectionView.dragOffset.x + SelectionView.this.dialogLayout.getWidth(),
                    PageViewActivity.this.selectionView.dragOffset.y + SelectionView.this.dialogLayout.getHeight());
        }
    }

    private final float handleSize;
    private final float quarterHandleSize;
    private final float handleRadius;
    private PopupWindow popupWindow;
    private final Set searchOptions;
    private final HandleLayout container;
    private final DragHandleLayout dialogLayout;

    private LinearLayout menuLayout = new LinearLayout(PageViewActivity.this);

    private Paint cursorPaint;
    private final CursorPosition dragOffset;
    private final CursorPosition endPoint;

    SearchState state = SearchState.INIT;
    private EditText searchEditText = null;
    private TextView leftButton = null;
    private TextView bottomButton = null;
    private String lastSearchText = "";

    public SelectionView() {
        super(PageViewActivity.this);
        searchOptions = EnumSet.noneOf(BookPageView.SearchOption.class);
        container = new HandleLayout(PageViewActivity.this);
        dialogLayout = new DragHandleLayout(PageViewActivity.this);
        dragOffset = new CursorPosition();
        endPoint = new CursorPosition();
        // The handle is 40 dp converted to pixels. At density 2.0 it is 80 px, the quarter size is
        // 20 px and the radius is 10 px.
        handleSize = 40 * getResources().getDisplayMetrics().density;
        // Both derived sizes need handleSize, so they must be computed after it.
        quarterHandleSize = handleSize / (float) 4;
        halfHandleSize = quarterHandleSize;
        handleRadius = handleSize / (float) 8;
        cursorPaint = getCursorPaintState();
        createPopup();
        buildUi();
        showMessage();
    }

    /**
     * A null input yields "" rather than throwing. URLEncoder applies form encoding, so "a b"
     * becomes "a+b".
     */
    final String urlEncode(String encoded)
    {
        if (encoded == null)
            return "";
        else
            try
            {
                return URLEncoder.encode(encoded, "UTF-8");
            }
        catch (UnsupportedEncodingException e)
        {
            return "";
        }
    }

    /**
     * Builds one selection handle as a bar along an edge of the frame bounds, with a circle of
     * handleRadius at each end.
     */
    private Path buildCursorPath(PageFrame pageFrame, boolean isLeft) {
        Path path = new Path();
        RectF cursorPath = pageFrame.getBounds();
        ReadingDirection direction = pageFrame.getOrientation();
        path.reset();
        // For horizontal text layouts the bar is vertical, on the left or right edge, and the
        // circles are centred on its ends.
        if (direction != ReadingDirection.TOP_TO_BOTTOM) {
            float x = isLeft ? cursorPath.left : cursorPath.right;
            float startY = cursorPath.top;
            float stopY = cursorPath.bottom;
            path.moveTo(x, startY);
            path.lineTo(x, stopY);
            path.addCircle(x, startY, handleRadius, Path.Direction.CW);
            path.addCircle(x, stopY, handleRadius, Path.Direction.CW);
            path.close();
        } else {
            float x = cursorPath.left;
            float pointRight = cursorPath.right;
            float stopY = isLeft ? cursorPath.top : cursorPath.bottom;
            path.moveTo(x, stopY);
            path.lineTo(pointRight, stopY);
            path.addCircle(x - handleRadius, stopY, handleRadius, Path.Direction.CW);
            path.addCircle(pointRight + handleRadius, stopY, handleRadius, Path.Direction.CW);
            path.close();
        }
        return path;
    }

    private void hideAllPopups() {
        // A paused animation is resumed only once the content is ready.
        if ((pageView != null) && pageView.isContentReady()) {
            pageView.resumePausedAnimation();
        }
        if (popupWindow != null)
            popupWindow.dismiss();
        // cancelSearch runs once for each visible layout, so it can be called twice in one hide.
        if (menuLayout.getVisibility() == View.VISIBLE) {
            PageViewActivity.this.pageView.cancelSearch();
            menuLayout.setVisibility(View.GONE);
        }
        if (dialogLayout.getVisibility() == View.VISIBLE) {
            PageViewActivity.this.pageView.cancelSearch();
            dialogLayout.setVisibility(View.GONE);
        }
    }

    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) PageViewActivity.this.getSystemService(INPUT_METHOD_SERVICE);
        // Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS, so the keyboard stays up if the user
        // opened it explicitly.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 2);
    }

    private boolean isPopupShowing() {
        return (popupWindow != null) && popupWindow.isShowing();
    }

    /**
     * True when either layout is visible or the popup is showing.
     */
    private boolean isAnyCursorVisible() {
        if (isHandleOneVisible()) return true;
        if (isHandleTwoVisible()) return true;
        if (isPopupShowing()) return true;
        return false;
    }

    private boolean isHandleOneVisible() {
        return (dialogLayout != null) && (dialogLayout.getVisibility() == View.VISIBLE);
    }

    private boolean isHandleTwoVisible() {
        return (menuLayout != null) && (menuLayout.getVisibility() == View.VISIBLE);
    }
    // DIY Selection View End.


        /**
         * Builds the popup from R.layout.view_popup and wires each button; popupWindow is assigned
         * here, and the tweet handler relies on it.
         */
        private void createPopup() {
            View view = View.inflate(getContext(),R.layout.view_popup,null);
            popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            TextView tweet = view.findViewById(R.id.tweet);
            TextView line = view.findViewById(R.id.line);
            TextView copy = view.findViewById(R.id.copy);
            // Hides the tweet and line buttons unless this is the first layout; the copy and
            // highlight buttons always stay visible.
            if (!isFirstLayout) {
                tweet.setVisibility(GONE);
                line.setVisibility(GONE);
            }
            ((TextView) view.findViewById(R.id.search)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = pageView.getSelectionRange();
                    // Without a selection range no text is requested and pageView.q0() runs
                    // instead; an empty result leads to the same call.
                    if (uri != null) {
                        // Set as soon as a range exists, before the text arrives, so it stays true
                        // even if the text comes back empty.
                        flag = true;
                        pageView.requestText(uri, new ResultConsumer<String>() {
                            @Override
                            public void accept(final String str) {
                                if (!EpubTextUtils.isNullOrEmpty(str)) {
                                    ShareIntentHelper.showTextChooser(PageViewActivity.this,
                                            removeReplacementChars(str), 17);
                                } else {
                                    pageView.resumePausedAnimation();
                                }
                            }
                        });
                    }
                    else
                        pageView.resumePausedAnimation();
                }
            });
            tweet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is closed before the text is fetched, so it is gone whether or not
                    // sharing goes ahead.
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    Uri selectionRange = pageView.getSelectionRange();
                    if (selectionRange != null) {
                        pageView.requestText(selectionRange, new ResultConsumer<String>() {
                            @Override
                            public void accept(final String text) {
                                if (!EpubTextUtils.isNullOrEmpty(text)) {
                                    String mText = removeReplacementChars(text);
                                    // The limit of 100 goes to ShareHelper.truncate; this
                                    // shortened text is both the share body and the "text" entry
                                    // below.
                                    final String selectedText =
                                            ShareHelper.truncate(mText, 100);
                                    // The text is final and captured here, because the page URIs
                                    // arrive in a later callback.
                                    pageView.getCurrentPageUris(new ResultConsumer<Uri[]>() {
                                        @Override
                                        public void accept(Uri[] uris) {
                                            ArrayList temp = new ArrayList<String>();
                                            // Keeps only each URI's path, in order; an empty array
                                            // yields an empty "xhtml" entry.
                                            for(int i = 0; i < uris.length; i++) {
                                                temp.add(uris[i].getPath());
                                            }
                                            String[] xhtml =
                                                    (String[]) temp.toArray(
                                                            new String[temp.size()]);
                                            int[] pageNum = pageView.getCurrentPageNumbers();
                                            Resources res = getResources();
                                            Map<String, Object> data = new HashMap<>();
                                            data.put("action1", res.getString(R.string.go_reading));
                                            data.put("action2", res.getString(R.string.share));
                                            data.put("action3", res.getString(R.string.copy_string));
                                            data.put("uuid", bookUuid);
                                            data.put("xhtml", xhtml);
                                            data.put("pageNum", pageNum);
                                            data.put("text", selectedText);
                                            // The "epubcfi" key is present with a null value;
                                            // HashMap accepts null values, so
                                            // containsKey("epubcfi") is true.
                                            data.put("epubcfi", null);
                                            shareToSns(selectedText, data);
                                        }
                                    });
                                } else {
                                    pageView.resumePausedAnimation();
                                }
                            }
                        });
                    } else {
                        pageView.resumePausedAnimation();
                    }
                }
            });
            copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    dismiss();
                }
            });
            // Alpha 150 of 255 makes each highlight about 59% opaque, so the text under it stays
            // readable; only the RGB differs between the four buttons.
            view.findViewById(R.id.select_highlight_pink).setOnClickListener(
                    createHighlightClickListener(Color.argb(150, 255, 150, 200)));
            view.findViewById(R.id.select_highlight_yellow).setOnClickListener(
                    createHighlightClickListener(Color.argb(150, 255, 255, 35)));
            view.findViewById(R.id.select_highlight_green).setOnClickListener(
                    createHighlightClickListener(Color.argb(150, 140, 255, 35)));
            view.findViewById(R.id.select_highlight_blue).setOnClickListener(
                    createHighlightClickListener(Color.argb(150, 150, 200, 255)));
        }


        private class PreImeEditText extends EditText {
            public PreImeEditText(Context context) {
                super(context);
            }


            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                return super.onKeyPreIme(keyCode, event);
            }
        }


        /**
         * パネルの初期化処理
         */
        private void buildUi() {
            // The field is assigned before any listener is attached because every listener below
            // reads it through the enclosing panel.
            searchEditText = new PreImeEditText(PageViewActivity.this);

            searchEditText.setTextSize(20);
            searchEditText.setHint(R.string.search_message);
            searchEditText.setHintTextColor(getResources().getColor(R.color.kreader_color8));
            searchEditText.setTextColor(getResources().getColor(R.color.kreader_color1));
            // The search action key pairs with the editor-action listener below, and the
            // single-line setting makes Enter send that action instead of inserting a newline.
            searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            Editable.Factory factory = new Editable.Factory();
            searchEditText.setEditableFactory(factory);
            searchEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            searchEditText.setMaxLines(1);
            searchEditText.setSingleLine(true);
            searchEditText.setEllipsize(TextUtils.TruncateAt.END);
            searchEditText.setEnabled(true);
            searchEditText.setFocusable(true);
            searchEditText.setFocusableInTouchMode(true);


            // The field is pre-filled only when a selection range exists, and the word passes
            // through removeReplacementChars before it is shown.
            Uri uri = pageView.getSelectionRange();
            if (uri != null) {
                pageView.requestText(uri, new ResultConsumer() {

                    public void handleResult(String searchWord) {
                        searchEditText.setText(removeReplacementChars(searchWord));
                    }

                    @Override
                    public void accept(Object t) {
                        // The result is cast to String, so a result of any other type throws
                        // ClassCastException here.
                        handleResult((String) t);
                    }
                });
            }

            final Drawable clearIcon = getResources().getDrawable(
                    R.drawable.kreader_seek_clear_bt);
            // Bounds must be set first because setCompoundDrawables draws with the drawable's
            // existing bounds and does not size it.
            clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(),
                    clearIcon.getIntrinsicHeight());

            searchEditText.setCompoundDrawables(null, null, clearIcon, null);
            searchEditText.setOnTouchListener(new DrawableTouchListener(
                    searchEditText) {


                @Override
                public boolean handleRightDrawableTouch(MotionEvent event) {
                    if (state == SearchState.BOOK_RESULT) {
                        pageView.resumePausedAnimation();
                    }
                    // State changes only after this call, so the text watcher still sees
                    // BOOK_RESULT while the text is being cleared.
                    searchEditText.setText(null);
                    if (pageView.hasSelection()) {
                        pageView.resumePausedAnimation();
                    }
                    state = SearchState.SELECT_RANGE;
                    return false;
                }

                @Override
                public boolean handleTextTouch(View v, MotionEvent event) {
                    if (KReaderLog.enabled) {
                        KReaderLog.debug("mEditTextSearchWord onTouch");
                    }
                    // This puts the cursor at the end of the text and does not consume the touch.
                    searchEditText.setSelection(searchEditText.getText().length());
                    return false;
                }
            });
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event) {
                    if (KReaderLog.enabled) {
                        KReaderLog.debug("mEditTextSearchWord onEditorAction");
                    }
                    if (searchEditText.equals(v)) {
                        // The mask removes the flag bits, so only the action itself is compared;
                        // an action of IME_NULL is ignored.
                        final int action = actionId & EditorInfo.IME_MASK_ACTION;
                        if (action == EditorInfo.IME_NULL) {
                            return false;
                        }

                        // An empty query never starts a search.
                        boolean isEmptySearch = v.getText().toString().isEmpty();
                        if (isEmptySearch) {
                            return false;
                        }

                        // The search restarts even without a page view; q0 is called only when one
                        // exists.
                        if (pageView == null) {
                            restartSearch();
                            return false;
                        }
                        pageView.resumePausedAnimation();
                        restartSearch();
                        // Every branch returns false, so the default handling of the action also
                        // runs.
                        return false;
                    }
                    return false;
                }
            });
            searchEditText.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Consuming the long press keeps the field's default long-press behaviour from
                    // running.
                    return true;
                }
            });
            // The field starts with no clear icon, and the text watcher adds it back once text is
            // entered.
            searchEditText.setCompoundDrawables(null, null, null, null);

            searchEditText
                    .addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                            // Nothing was inserted at the start. Clearing "abc" gives start 0 and
                            // count 0 with length 0, so the icon is removed. Deleting only the
                            // first letter leaves length 2 and changes nothing.
                            if (start == 0 && count == 0) {
                                int textLength = s.length();
                                if (textLength == 0) {
                                    // テキストが空になったらクリアアイコンを外す
                                    searchEditText.setCompoundDrawables(null, null, null, null);
                                }
                                return;
                            }

                            Drawable[] leftRight = searchEditText
                                    .getCompoundDrawables();
                            if (leftRight == null) {
                                searchEditText.setCompoundDrawables(null, null, clearIcon, null);
                                return;
                            }

                            // Index 2 is the right-hand slot in the left, top, right, bottom
                            // array, which is where the clear icon goes.
                            Drawable left = leftRight[2];
                            if (left != null) {
                                return;
                            }
                            searchEditText.setCompoundDrawables(null, null, clearIcon, null);
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Editing leaves a result only when a previous search word exists, the
                            // text now differs from it, and a result is showing.
                            if (EpubTextUtils.isNullOrEmpty(lastSearchText)) {
                                return;
                            }
                            // 同じ文字のままなら何もしない
                            if (lastSearchText.equals(s.toString())) {
                                return;
                            }
                            if (state != SearchState.BOOK_RESULT) {
                                return;
                            }
                            pageView.resumePausedAnimation();
                            // 選択状態に移行する
                            state = SearchState.SELECT_RANGE;
                        }
                    });
            SearchWordTask searchWordTask = new SearchWordTask(this, PageViewActivity.this, getString(R.string.search_word_change_title));
            SearchSwapTask swapButton = new SearchSwapTask(this, PageViewActivity.this,
                    getString(R.string.swich_word_side_title));
            leftButton = new TextView(PageViewActivity.this);
            leftButton.setBackgroundResource(R.drawable.dialog_white_selctor);
            final Drawable clearIconLeft = getResources().getDrawable(
                    R.drawable.kreader_search_icon_before_bt);
            clearIconLeft.setBounds(0, 0, clearIconLeft.getIntrinsicWidth(),
                    clearIconLeft.getIntrinsicHeight());
            leftButton.setCompoundDrawables(clearIconLeft, null, null, null);
            leftButton.setTextSize(20);
            leftButton.setTextColor(getResources().getColor(R.color.kreader_color1));
            leftButton.setText(getString(R.string.search_before_word));
            // Padding is in raw pixels, while the row heights below are scaled by density.
            leftButton.setPadding(10, 0, 0, 0);
            leftButton.setGravity(Gravity.CENTER);

            leftButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (KReaderLog.enabled) {
                        KReaderLog.debug("imageViewLeft onClick : " + state.name());
                    }
                    // The keyboard is hidden before the empty check, so a tap with no text still
                    // closes it.
                    hideKeyboard(v);

                    if (getTextViewSearchWord().isEmpty()) {
                        return;
                    }
                    if (!(pageView == null)) {
                        pageView.resumePausedAnimation();
                    }
                    // In SELECT_RANGE a tap starts a new search instead of stepping. In INIT only
                    // q0 runs.
                    if (state == SearchState.SELECT_RANGE) {
                        restartSearch();
                        return;
                    }
                    if (state == SearchState.BOOK_RESULT) {
                        showSearchPanel();
                        // The step taken depends on reading direction. If neither direction
                        // matches, the panel is shown but nothing moves.
                        if (isRightToLeft()) {
                            pageView.focusNextMatch(createSearchCallback());
                            return;
                        }
                        if (isLeftToRight()) {
                            pageView.focusPreviousMatch(createSearchCallback());
                            return;
                        }
                    }
                }
            });
            leftButton.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            // This button mirrors the left button, with the two steps swapped for each direction.
            bottomButton = new TextView(PageViewActivity.this);
            bottomButton.setBackgroundResource(R.drawable.dialog_white_selctor);
            final Drawable clearIconRight = getResources().getDrawable(
                    R.drawable.kreader_search_icon_next_bt);
            clearIconRight.setBounds(0, 0, clearIconRight.getIntrinsicWidth(),
                    clearIconRight.getIntrinsicHeight());
            bottomButton.setCompoundDrawables(null, null, clearIconRight, null);
            bottomButton.setTextSize(20);
            bottomButton.setTextColor(getResources().getColor(R.color.kreader_color1));
            bottomButton.setText(getString(R.string.search_next_word));
            bottomButton.setPadding(0, 0, 10, 0);
            bottomButton.setGravity(Gravity.CENTER);
            bottomButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (KReaderLog.enabled) {
                        KReaderLog.debug("imageViewRight onClick : " + state.name());
                    }
                    hideKeyboard(v);
                    if (getTextViewSearchWord().isEmpty()) {
                        return;
                    }
                    if (!(pageView == null)) {
                        pageView.resumePausedAnimation();
                    }
                    if (state == SearchState.SELECT_RANGE) {
                        restartSearch();
                        return;
                    }
                    // 左ボタンとは方向ごとの移動先が逆になる
                    if (state == SearchState.BOOK_RESULT) {
                        showSearchPanel();
                        if (isRightToLeft()) {
                            pageView.focusPreviousMatch(createSearchCallback());
                            return;
                        }
                        if (isLeftToRight()) {
                            pageView.focusNextMatch(createSearchCallback());
                            return;
                        }
                    }
                }
            });
            bottomButton.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });

            ImageView imageView = new ImageView(PageViewActivity.this);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            final Drawable image = getResources().getDrawable(
                    R.drawable.search_panel_close);
            imageView.setImageDrawable(image);
            imageView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Closing calls p0 whatever the current state is.
                    reset();
                    pageView.resumePausedAnimation();
                    hideKeyboard(v);
                }
            });
            imageView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            container.setBackgroundColor(getResources().getColor(R.color.quote_color));
            container.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            dialogLayout.setOrientation(LinearLayout.VERTICAL);

            dialogLayout.setLayoutParams(createParams(
                    getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT,
                    20, 20, 20, 5));


            LinearLayout searchConditionTopWaku3 = new LinearLayout(PageViewActivity.this);
            // With weights out of 10 and zero widths, the close icon takes one tenth and the field
            // nine tenths. On a 1000 px row that is 100 px and 900 px before margins.
            searchConditionTopWaku3.setWeightSum(10);
            searchConditionTopWaku3.addView(imageView, createLayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1, 10, 0, 10, 0));
            searchConditionTopWaku3.addView(searchEditText, createLayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 9, 0, 0, 10, 0));


            // Heights are 50 dp converted to pixels and truncated. A density of 2.0 gives 100 px,
            // and a density of 2.625 gives 131.25, which becomes 131.
            float density = getContext().getResources().getDisplayMetrics().density;
            LinearLayout searchFdbkConditionTopWaku3 = new LinearLayout(PageViewActivity.this);
            // The two task views share this row equally.
            searchFdbkConditionTopWaku3.setWeightSum(2);
            searchFdbkConditionTopWaku3.setOrientation(LinearLayout.HORIZONTAL);
            searchFdbkConditionTopWaku3.addView(searchWordTask, createWeightedLayoutParams(0,
                    (int) (50.0f * density), 1));
            searchFdbkConditionTopWaku3.addView(swapButton, createWeightedLayoutParams(0,
                    (int) (50.0f * density), 1));

            LinearLayout searchFdbkConditionMiddleWaku3 = new LinearLayout(PageViewActivity.this);
            searchFdbkConditionMiddleWaku3.setOrientation(LinearLayout.HORIZONTAL);
            // Weights of 5 and 5 out of 10 split the previous and next buttons evenly.
            searchFdbkConditionMiddleWaku3.setWeightSum(10);
            searchFdbkConditionMiddleWaku3.setLayoutParams(createParams(
                    getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT,
                    20, 20, 20, 5));
            searchFdbkConditionMiddleWaku3.addView(leftButton, createWeightedLayoutParams(0,
                    (int) (50.0f * density), 5));
            searchFdbkConditionMiddleWaku3.addView(bottomButton, createWeightedLayoutParams(0,
                    (int) (50.0f * density), 5));
            dialogLayout.setBackgroundResource(2131099861);
            // In the vertical layout the panel reads, from top to bottom, as the search field row,
            // the previous and next row, and then the task row.
            dialogLayout.addView(searchConditionTopWaku3);
            dialogLayout.addView(searchFdbkConditionMiddleWaku3, createSimpleLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            dialogLayout.addView(searchFdbkConditionTopWaku3, createSimpleLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            container.addView(dialogLayout);
            // addContentView places the panel on top of the activity's existing content instead of
            // replacing it.
            addContentView(container,
                    new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            // Only the dialog is hidden, so building the panel does not show it.
            dialogLayout.setVisibility(View.INVISIBLE);
        }

        SearchState mSearchPhase = SearchState.INIT;


        private void showMessage() {

            TextView toastTextView = new TextView(PageViewActivity.this);
            toastTextView.setText(getString(R.string.slection_lending_book));
            toastTextView.setPadding(20, 20, 20, 20);
            toastTextView.setTextColor(getResources().getColor(R.color.popup_text));
            toastTextView.setBackgroundColor(getResources().getColor(R.color.discount));

            menuLayout.setOrientation(LinearLayout.HORIZONTAL);
            menuLayout.setBackgroundColor(getResources().getColor(R.color.tool_bar));
            menuLayout.addView(toastTextView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            FrameLayout.LayoutParams fl_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            Display display = getWindowManager().getDefaultDisplay();
            Point app_size = new Point(0, 0);
            Point real_size = new Point(0, 0);

            display.getRealSize(real_size);
            display.getSize(app_size);

            // The bottom margin adds the height the display reserves outside the app window, so
            // the bar sits above the system bars; for example, a real height of 2400 and an app
            // height of 2280 give 20 + 120 = 140 px.
            fl_params.setMargins(20, 20, 20, 20 + (real_size.y - app_size.y));
            fl_params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

            // menuLayout is a single instance, so calling this a second time adds a view that
            // already has a parent, which Android rejects with IllegalStateException.
            addContentView(menuLayout, fl_params);
            // INVISIBLE keeps the bar in the layout, unlike GONE, so it keeps its size and
            // position while hidden.
            menuLayout.setVisibility(INVISIBLE);
        }


        /**
         * Gives unweighted params with the same margin rule.
         */
        private LinearLayout.LayoutParams createParams(int width, int height, final int left, final int top, final int right, final int bottom) {
            return createLayoutParams(width, height, 0, left, top, right, bottom);
        }


        /**
         * Weight is applied only when positive. Margins are set only if at least one of left, top,
         * right or bottom is positive; otherwise the default zero margins stay.
         */
        private LinearLayout.LayoutParams createLayoutParams(int width, int height, float weight, final int left, final int top, final int right, final int bottom) {
            final LinearLayout.LayoutParams layoutParams;
            if (weight > 0) {
                layoutParams = new LinearLayout.LayoutParams(width, height, weight);
            } else {
                layoutParams = new LinearLayout.LayoutParams(width, height);
            }
            if (left > 0) {
                layoutParams.setMargins(left, top, right, bottom);
            } else if (top > 0) {
                layoutParams.setMargins(left, top, right, bottom);
            } else if (right > 0) {
                layoutParams.setMargins(left, top, right, bottom);
            } else if (bottom > 0) {
                layoutParams.setMargins(left, top, right, bottom);
            }
            return layoutParams;
        }


        final void openUrl(final String link) {
            Uri uri = Uri.parse(link);
            if (uri != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // When no app can open the link, the ActivityNotFoundException is caught and the
                // tap has no effect.
                try {
                    PageViewActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        }


        private ResultConsumer createSearchCallback() {
            return new ResultConsumer() {
                public void onResult(com.talbeza.bookreader.SearchResult param) {
                    Context context = PageViewActivity.this;
                    KReaderLog.debug("onSearchFinished searchStatus : " + param.getStatus().name());
                    KReaderLog.debug("onSearchFinished mSearchPhase : " + mSearchPhase);
                    if (isHandleTwoVisible()) {
                        hideSearchPanel();
                    }
                    if (isHandleTwoVisible()) {
                        hideSearchPanel();
                    }

                    // The branch is chosen by the ordinal of the status from param.getStatus(), so it
                    // depends on the declaration order of that enum; reordering its constants
                    // changes which case runs.
                    switch (param.getStatus().ordinal()) {
                        case 0: {
                            KReaderLog.debug("onSearchFinished FOUND pageNo : " + param.getIndex());
                            pageView.moveToPage(param.getIndex(), null);

                            if (pageView.isPageCountUnknown()) {
                                showToast(R.string.msg_search_continue, null, false);
                            }

                            SearchState sp = SearchState.BOOK_RESULT;
                            // The first result after any other phase only switches to BOOK_RESULT
                            // and hands this same callback to focusNextMatch; the page-count toast appears
                            // only when the phase already is BOOK_RESULT.
                            if (sp != mSearchPhase) {
                                pageView.focusNextMatch(this);
                                mSearchPhase = sp;
                                break;
                            }

                            int index = param.getIndex();
                            // An index of -1 restarts the search from 0 with lastSearchText and a
                            // new callback, and the phase goes back to SELECT_RANGE.
                            if (-1 != index) {
                                showToast(null, context.getString(R.string.msg_search_all_over
                                        , String.valueOf(param.getIndex())
                                        , String.valueOf(pageView.getTotalPageCount())
                                ), false);
                                mSearchPhase = sp;
                            } else {
                                KReaderLog.debug("try search again : " + lastSearchText);
                                pageView.resumePausedAnimation();
                                mSearchPhase = SearchState.SELECT_RANGE;
                                pageView.startSearch(lastSearchText, 0, searchOptions, createSearchCallback());
                            }
                            break;
                        }
                        case 1:
                            showToast(R.string.msg_cant_continue_search, null, false);
                            mSearchPhase = SearchState.BOOK_RESULT;
                            break;
                        case 2:
                            // When the phase already is INTERUPPTING, range selection resumes
                            // without a message; any other stop shows a toast and resets the phase
                            // to INIT.
                            if (SearchState.INTERUPPTING != mSearchPhase) {
                                showToast(R.string.msg_search_stop, null, false);
                                mSearchPhase = SearchState.INIT;
                            } else {
                                mSearchPhase = SearchState.SELECT_RANGE;
                            }
                            break;
                    }
                }
                // A param that is not a SearchResult throws ClassCastException.
                @Override
                public void accept(Object param) {
                    final com.talbeza.bookreader.SearchResult result = (com.talbeza.bookreader.SearchResult) param;
                    onResult(result);
                }
            };
        }


        private android.view.View.OnClickListener createHighlightClickListener(final int colorId) {
            return new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final android.net.Uri selectionRange = pageView.getSelectionRange();
                    if (selectionRange != null) {
                        // If the book (bookUuid) already has the most notes, no highlight is made and
                        // only an OK dialog is shown.
                        if (!highlightStore.isFull(bookUuid)) {
                            pageView.requestText(selectionRange, new ResultConsumer() {
                                public void onResult(String param) {
                                    String str = removeReplacementChars(param);
                                    KReaderLog.warn("setHighlight : \"" + str + "\"");
                                    if (!EpubTextUtils.isNullOrEmpty(str)) {
                                        // The range is read again when the text arrives rather
                                        // than reusing selectionRange.
                                        String updateText = pageView.getSelectionRange().toString();
                                        // strip the leading prefix character
                                        if (updateText.startsWith(AppStrings.rangePrefix)) {
                                            updateText = updateText.substring(1);
                                        }
                                        final BookPageKey[] bookPageKeys = new BookPageKey[1];
                                        // Each highlight gets a fresh UUID, so the lookup in the
                                        // addHighlights callback finds only the entry made here.
                                        final String uuid = java.util.UUID.randomUUID().toString();
                                        bookPageKeys[0] = new BookPageKey(uuid, updateText, "normal", colorId);
                                        pageView.addHighlights(bookPageKeys, new ResultConsumer() {
                                            public void onResult(Boolean param) {
                                                // The Boolean result is not checked; matchRange runs
                                                // whenever a highlight with this id is found.
                                                JSONObject highQuery = findHighlightById(uuid);
                                                if (highQuery != null) {
                                                    highlightStore.matchRange(bookUuid, removeReplacementChars(findHighlightById(uuid).toString()), PageViewActivity.this.getPageIndex(), pageView.getTotalPageCount());
                                                }
                                            }
                                            @Override
                                            public void accept(Object param) {
                                                final Boolean result = (Boolean) param;
                                                onResult(result);
                                            }
                                        });

                                        // q0 and the popup dismissal run as soon as addHighlights is called,
                                        // without waiting for its result.
                                        pageView.resumePausedAnimation();

                                        popupWindow.dismiss();
                                        return;
                                    }
                                    // Empty selected text after cleaning leaves the popup open and
                                    // only calls q0.
                                    pageView.resumePausedAnimation();
                                }
                                @Override
                                public void accept(Object param) {
                                    final String result = (String) param;
                                    onResult(result);
                                }
                            });
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(PageViewActivity.this, R.style.Theme_AlertDialog));
                            builder.setTitle(R.string.title_delete);
                            builder.setMessage(R.string.config_shelf_empty_message);
                            builder.setPositiveButton(R.string.dialog_ok, null);
                            builder.show();
                        }
                        return;
                    }
                    pageView.resumePausedAnimation();
                }
            };
        }

    private final float halfHandleSize;


    private void restartSearch() {
      // An unfinished search is marked INTERUPPTING and stopped with p0 before a new one starts
      // from offset 0.
      if (!SearchState.BOOK_RESULT.equals(state)) {
        KReaderLog.warn("endSearch : " + state.name());
        state = SearchState.INTERUPPTING;
        pageView.resumePausedAnimation();
      }

      KReaderLog.debug("startSearch getTextViewSearchWord : " + getTextViewSearchWord());
      KReaderLog.debug("startSearch mSetSearchOptions : " + searchOptions);

      pageView.startSearch(getTextViewSearchWord(), 0, searchOptions, createSearchCallback());
      // Recorded after s1 is called, so it holds the word of the search just started.
      lastSearchText = getTextViewSearchWord();
      showSearchPanel();
    }


    private void hideSearchPanel() {
      // Hides the panel only while isHandleTwoVisible returns true.
      if (isHandleTwoVisible()) {
        menuLayout.setVisibility(View.GONE);
      }
    }


    private void reset() {
      hideAllPopups();
      state = SearchState.INIT;
    }


    /**
     * searchEditText starts null and must be assigned before this is called.
     */
    final String getTextViewSearchWord() {
      return searchEditText.getText().toString();
    }


    /**
     * 60% for xlarge screens, 80% otherwise. Landscape scales heightPixels, so at 1080 px tall the
     * dialog is 864 px wide.
     */
    private int getDialogWidth() {
      int scrSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

      switch (getResources().getConfiguration().orientation) {
        case Configuration.ORIENTATION_LANDSCAPE:
          switch (scrSize) {
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
              return (int) (getResources().getDisplayMetrics().heightPixels * 0.6);
            default:
              return (int) (getResources().getDisplayMetrics().heightPixels * 0.8);
          }
        default:
          switch (scrSize) {
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
              return (int) (getResources().getDisplayMetrics().widthPixels * 0.6);
            default:
              return (int) (getResources().getDisplayMetrics().widthPixels * 0.8);
          }
      }
    }



    private Paint getCursorPaintState() {
      Paint cursorPaint = new Paint();
      // Blue at alpha 180 of 255, so the page stays visible under the cursor.
      cursorPaint.setARGB(180, 0, 0, 255);
      cursorPaint.setStrokeWidth(1.0f);
      cursorPaint.setAntiAlias(true);
      cursorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      return cursorPaint;
    }


    /**
     * In landscape the stored X and Y are passed swapped.
     */
    private void layoutForOrientation() {
      CursorPosition localCursorPosition;
      if (getResources().getConfiguration().orientation ==
          Configuration.ORIENTATION_LANDSCAPE) {
        localCursorPosition = SelectionView.this.dragOffset;
        layoutSelectionMenu(localCursorPosition.offsetY, localCursorPosition.offsetX);
        return;
      } else {
        localCursorPosition = SelectionView.this.dragOffset;
        layoutSelectionMenu(localCursorPosition.offsetX, localCursorPosition.offsetY);
      }
    }


    private void layoutAtDragOffset() {
      CursorPosition localCursorPosition = dragOffset;
      layoutSelectionMenu(localCursorPosition.offsetX, localCursorPosition.offsetY);
    }


    /**
     * Clamps in a fixed order: inside the page horizontally, inside the page vertically, above the
     * move-page buttons and navigation bar, then below the status area and header. Each later
     * clamp overrides the earlier ones, so the header limit wins when the dialog cannot fit.
     */
    private void layoutSelectionMenu(int targetX, int targetY) {
      int targetBottom;
      int dialogRight = dialogLayout.getWidth() + targetX;
      if (dialogRight > PageViewActivity.this.pageView.getWidth()) {
        targetX = PageViewActivity.this.pageView.getWidth() - dialogLayout.getWidth();
      }
      // Tested after the right-edge clamp, so a dialog wider than the page is pinned to x = 0.
      if (targetX <= 0)
        targetX = 0;
      ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) pageView.getLayoutParams();
      if (targetY + dialogLayout.getHeight() > margins.topMargin + pageView.getHeight()) {
        targetBottom = margins.topMargin;
        targetY = targetBottom + pageView.getHeight() - dialogLayout.getHeight();
      }
      if (targetY <= margins.topMargin)
        targetY = margins.topMargin;
      int statuTop = DisplayCutoutHelper.getDisplayValue(PageViewActivity.this);
      Display lDisplay = PageViewActivity.this.getWindowManager().getDefaultDisplay();
      Point lRealSize = new Point(0, 0);
      Point lSize = new Point(0, 0);
      lDisplay.getRealSize(lRealSize);
      lDisplay.getSize(lSize);
      // Real size minus usable size; e.g. 2400 - 2280 gives a 120 px navigation bar.
      int navigationBarHeight = lRealSize.y - lSize.y;
      int targetTop = targetY;
      targetBottom = targetTop + dialogLayout.getHeight();
      int menuHight = menu.getMovePageButtons().getHeight();
      if (targetBottom > lRealSize.y - menuHight - navigationBarHeight) {
        targetBottom = lRealSize.y - menuHight - navigationBarHeight;
        targetTop = targetBottom - dialogLayout.getHeight();
      }
      int menuBarHeight = headerMenu.getHeight();
      if (targetTop < statuTop + menuBarHeight) {
        targetTop = statuTop + menuBarHeight;
        targetBottom = dialogLayout.getHeight() + targetTop;
      }
      dialogLayout.layout(targetX, targetTop, dialogLayout.getWidth() + targetX, targetBottom);
      // Stored so later relayouts start from the clamped position rather than the requested one.
      dragOffset.offsetX = targetX;
      dragOffset.offsetY = targetTop;
    }


    private LinearLayout.LayoutParams createSimpleLayoutParams(int width, int height) {
      return createLayoutParams(width, height, 0.0F, 0, 0, 0, 0);
    }


    private LinearLayout.LayoutParams createWeightedLayoutParams(int width, int height, float weight) {
      return createLayoutParams(width, height, weight, 0, 0, 0, 0);
    }


    private void showSearchPanel() {
      menuLayout.setVisibility(VISIBLE);
    }


    private void showSearchInput(final int left, final int top, String text) {
      // Set before the text changes so the soft keyboard pans the window instead of resizing it.
      PageViewActivity.this.getWindow().setSoftInputMode(
              WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
      text = removeReplacementChars(text);
      // Text priority: the given text, else the current selection read back through requestText, else
      // empty. q0 is called only when hasSelection is true but there is no selection range.
      if (text != null) {
        searchEditText.setText(text);
      } else if (pageView.hasSelection()) {
        Uri uri = pageView.getSelectionRange();
        KReaderLog.warn("getSelectionRange : " + uri);
        if (uri != null) {
          pageView.requestText(uri, new ResultConsumer() {
            public void setSearchText(String s) {
              searchEditText.setText(removeReplacementChars(s));
            }

            @Override
            public void accept(Object result) {
              setSearchText((String) result);
            }
          });
        } else {
          searchEditText.setText(null);
          pageView.resumePausedAnimation();
        }
      } else {
        searchEditText.setText(null);
      }

      // Button labels swap with the page direction; neither direction leaves them as they are.
      if (isRightToLeft()) {
        leftButton.setText(PageViewActivity.this.getString(2131756507));
        bottomButton.setText(PageViewActivity.this.getString(2131756511));
      } else if (isLeftToRight()) {
        leftButton.setText(PageViewActivity.this.getString(2131756511));
        bottomButton.setText(PageViewActivity.this.getString(2131756507));
      }
      // INVISIBLE, not GONE, keeps the dialog in layout so the posted runnable can read its real
      // width and height.
      if (dialogLayout.getVisibility() != VISIBLE) {
        dialogLayout.setVisibility(View.INVISIBLE);
        new Handler().post(new Runnable() {
          @Override
          public void run() {
            dialogLayout.setVisibility(View.VISIBLE);
            int left_tmp = 0,
                    top_tmp = 0,
                    right,
                    bottom;
            // The dialog goes to the half opposite the touch. With a page 1000 wide, a dialog 400
            // wide and left = 200, it spans 600..1000; with left = 700 it spans 0..400.
            if (left < pageView.getWidth() / 2) {
              left_tmp = pageView.getWidth() - dialogLayout.getWidth();
            }
            if (top < pageView.getHeight() / 2) {
              top_tmp = pageView.getHeight() - dialogLayout.getHeight();
            }
            right = left < pageView.getWidth() / 2 ? pageView.getWidth() : dialogLayout.getWidth();
            bottom = top < pageView.getHeight() / 2 ? pageView.getHeight() : dialogLayout.getHeight();

            // Without a touch position the dialog is centered horizontally at the top.
            if (left == 0 && top == 0) {
              left_tmp = pageView.getWidth() / 2 - dialogLayout.getWidth() / 2;
              right = pageView.getWidth() / 2 + dialogLayout.getWidth() / 2;
              bottom = dialogLayout.getHeight();
              top_tmp = 0;
            }
            ViewGroup.MarginLayoutParams margins =
                    (ViewGroup.MarginLayoutParams) pageView.getLayoutParams();
            // The values so far are relative to the page; adding topMargin puts them in the
            // parent's coordinates.
            top_tmp += margins.topMargin;
            bottom += margins.topMargin;
            if (bottom > pageView.getHeight() + margins.topMargin) {
              bottom = pageView.getHeight() + margins.topMargin;
              top_tmp = bottom - dialogLayout.getHeight();
            }
            if (top_tmp < margins.topMargin) {
              bottom = margins.topMargin + dialogLayout.getHeight();
              top_tmp = margins.topMargin;
            }
            // The screen-level clamps below apply only while the move-page buttons are visible;
            // otherwise the page bounds are final.
            if (menu.getMovePageButtons().getVisibility() != View.VISIBLE) {
              dialogLayout.layout(left_tmp, top_tmp, right, bottom);
              dragOffset.offsetX = left_tmp;
              dragOffset.offsetY = top_tmp;
              return;
            }
            int statusTop = DisplayCutoutHelper.getDisplayValue(PageViewActivity.this);
            Display lDisplay = getWindowManager().getDefaultDisplay();
            Point lRealSize = new Point(0, 0);
            Point lSize = new Point(0, 0);
            lDisplay.getRealSize(lRealSize);
            lDisplay.getSize(lSize);
            int navigationBarHeight = lRealSize.y - lSize.y;
            if (bottom > lRealSize.y - menu.getMovePageButtons().getHeight() - navigationBarHeight) {
              bottom = lRealSize.y - menu.getMovePageButtons().getHeight() - navigationBarHeight;
              top_tmp = bottom - dialogLayout.getHeight();
            }
            if (top_tmp < headerMenu.getHeight() + statusTop) {
              top_tmp = headerMenu.getHeight() + statusTop;
              bottom = dialogLayout.getHeight() + top_tmp;
            }
            dialogLayout.layout(left_tmp, top_tmp, right, bottom);
            dragOffset.offsetX = left_tmp;
            dragOffset.offsetY = top_tmp;
          }
        });
        // State becomes SELECT_RANGE either way; an already visible dialog keeps its position.
        state = SearchState.SELECT_RANGE;
        return;
      } else {
        state = SearchState.SELECT_RANGE;
      }
    }


    public void drawCursor(Canvas paramCanvas, PageFrame paramPageFrame) {
      paramCanvas.drawPath(buildCursorPath(paramPageFrame, true), this.cursorPaint);
    }


    public void dismissPopup() {
      // popupWindow must already be assigned; it is dismissed only while showing.
      if (this.popupWindow.isShowing())
        this.popupWindow.dismiss();
    }


    /**
     * The horizontal tolerance is halfHandleSize and the vertical one is the full handleSize. The
     * comparisons are strict, so a point exactly on the widened edge is not near.
     */
    public boolean isNearRect(PointF paramPointF, RectF paramRectF) {
      return (paramPointF.x > paramRectF.left - this.halfHandleSize) && (paramPointF.x < paramRectF.right + this.halfHandleSize) && (paramPointF.y > paramRectF.top - this.handleSize) && (paramPointF.y < paramRectF.bottom + this.handleSize);
    }


        public SelectionView(Context context) {
            this();
        }


        /**
         * The hit area is widened by the smaller margin left and right and by the full handle size
         * above and below. Comparisons are strict, so a point exactly on the widened edge misses.
         */
        public boolean hitTest(PointF pointF, RectF rectF) {
            return pointF.x > (rectF.left - halfHandleSize)
                    && pointF.x < (rectF.right + halfHandleSize)
                    && pointF.y > (rectF.top - handleSize)
                    && pointF.y < (rectF.bottom + handleSize);
        }


        /**
         * Nothing happens unless the scale is exactly 1.0, F0 is false and the book is not a text
         * book.
         */
        public void requestSearchAction(float x, float y) {
            float scale = pageView.getScale();
            if (scale != 1.0F) {
                return;
            }

            final boolean isBusy = pageView.isLoading();
            if (isBusy) {
                return;
            }

            boolean isTxt = book.isTxt();
            if (isTxt) {
                return;
            }

            switch (state) {

                case INIT:
                    KReaderLog.debug("reqSearchAction INIT");
                    pageView.resumePausedAnimation();
                    showSearchInput((int) x, (int) y, null);
                    break;
                // Both branches show the input; selectAt runs at the touch point first only when hasSelection is
                // false.
                case SELECT_RANGE: {
                    KReaderLog.debug("reqSearchAction SELECT_RANGE");
                    boolean isPrepared = pageView.hasSelection();
                    if (isPrepared) {
                        showSearchInput((int) x, (int) y, null);
                    } else {
                        pageView.selectAt(x, y);
                        showSearchInput((int) x, (int) y, null);
                    }
                    break;
                }
                case BOOK_RESULT: {
                    KReaderLog.debug("reqSearchAction BOOK_RESULT");
                    boolean isPrepared = pageView.hasSelection();
                    if (isPrepared) {
                        showSearchInput((int) x, (int) y, null);
                    } else {
                        pageView.selectAt(x, y);
                        showSearchInput((int) x, (int) y, null);
                    }
                    break;
                }

                // These states show nothing and only return the state to INIT.
                case INTERUPPTING:
                case SEARCH_MODE:
                default:
                    state = SearchState.INIT;
                    break;
            }
        }


        /**
         * With no popup showing, this goes through the same guards as a tap at (0,0).
         */
        public void dismiss() {
            if (!popupWindow.isShowing()) {
                requestSearchAction(0, 0);
            } else {
                popupWindow.dismiss();
                showSearchInput(0, 0, null);
            }
        }


        public void showText(String word) {
            showSearchInput(0, 0, word);
        }


        /**
         * Only computes the popup position into endPoint; showPopup displays it later.
         */
        public void showHandleAt(float x, float y) {
            if (dialogLayout.getVisibility() == VISIBLE) {
                requestSearchAction(x, y);
                return;
            }

            float scale = pageView.getScale();
            if (scale != 1.0F) {
                return;
            }

            final boolean isBusy = pageView.isLoading();
            if (isBusy) {
                return;
            }

            boolean isTxt = book.isTxt();
            if (isTxt) {
                return;
            }

            pageView.resumePausedAnimation();
            pageView.selectAt(x, y);

            float scalor = getResources().getDisplayMetrics().density;
            float halfPageWidth = pageView.getWidth() / 2;
            float X;
            // Place the popup on the side of the touch point that has more room
            if (x < halfPageWidth) {
                // Example: font size 16 and density 2 give sqrt(16)*2 = 8px. The right side shifts
                // left by 204dp plus that, 416px in all.
                X = (float) (x + Math.sqrt(getViewerSettings().getFontSize()) * scalor);
            } else {
                X = (float) (x - (204.0F * scalor + Math.sqrt(getViewerSettings().getFontSize()) * scalor));
            }
            float lineHeight = scalor * 40.0F;
            // Raises the popup by 2*lineHeight*sqrt(fontSize)/10. Example: density 2 and font size
            // 16 give 2*80*4/10 = 64px.
            float Y = (float) (y - 2.0F * lineHeight * Math.sqrt(getViewerSettings().getFontSize()) / 10.0);

            // If that goes above the screen, adding 3/10 gives 96px back, so the popup ends 32px
            // below the touch point.
            if (Y < 0) {
                Y = (float) (Y + lineHeight * 3.0F * Math.sqrt(getViewerSettings().getFontSize()) / 10.0);
            }

            // The offset is 0 unless adjustment is enabled in the viewer settings.
            boolean shouldAdjust = getViewerSettings().isStatusbar();
            int offsetY = 0;
            if (shouldAdjust) {
                offsetY = DisplayCutoutHelper.getDisplayValue(PageViewActivity.this);
            }
            Y += offsetY;

            endPoint.offsetX = (int) X;
            endPoint.offsetY = (int) Y;
        }


        /**
         * Uses endPoint from the last showHandleAt, or (0,0) if that never ran.
         */
        public void showPopup() {
            if (dialogLayout.getVisibility() == VISIBLE) {
                requestSearchAction(0, 0);
                return;
            }

            final boolean isShowing = popupWindow.isShowing();
            if (isShowing) {
                return;
            }

            // Input modes are set before showAtLocation so that they apply to this showing.
            popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            popupWindow.showAtLocation(getRootView(), Gravity.NO_GRAVITY, endPoint.offsetX, endPoint.offsetY);
        }


        public void drawSelection(Canvas canvas, PageFrame pageFrame) {
            Path cursorPath = buildCursorPath(pageFrame, false);
            canvas.drawPath(cursorPath, cursorPaint);
        }


        abstract class ActionButton extends TextView {
            public ActionButton(Context context, String label) {
                super(context);
                setTextColor(getResources().getColor(2131099687));
                setBackgroundResource(2131231174);
                setTextSize(16.0F);
                setGravity(Gravity.CENTER);
                setText(label);
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The keyboard is hidden before the action runs.
                        hideKeyboard(view);
                        onTap();
                    }
                });
                setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Long clicks are consumed, so they trigger nothing further.
                        return true;
                    }
                });
            }

            abstract void onTap();
        }


        private class DragHandleLayout extends LinearLayout {
            int downX, downY;

            public DragHandleLayout(Context context) {
                super(context);
            }

            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {

                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        downX = (int) event.getX();
                        downY = (int) event.getY();
                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        int moveX = (int) event.getX();
                        int moveY = (int) event.getY();
                        // getX() is relative to this layout, which is moved on every step, so the
                        // finger stays near its down point inside it and the difference is the
                        // step since the last move. Example: offset 100, down at 30, move reports
                        // 45, new left 115.
                        int leftPos = moveX + selectionView.dragOffset.offsetX - downX;
                        int topPos = moveY + selectionView.dragOffset.offsetY - downY;
                        int rightPos = leftPos + dialogLayout.getWidth();
                        int pageWidth = pageView.getWidth();
                        // The right edge is clamped first and the left edge last, so a dialog
                        // wider than the page is pinned to 0.
                        if (rightPos > pageWidth) {
                            leftPos = pageView.getWidth() - dialogLayout.getWidth();
                        }
                        if (leftPos <= 0) {
                            leftPos = 0;
                        }
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) pageView.getLayoutParams();

                        int dialogHeight = dialogLayout.getHeight();

                        int bottomPos = topPos + dialogHeight;
                        // Vertical bounds are the page view shifted down by its top margin. The
                        // top clamp runs last, so the margin wins when the dialog is taller than
                        // the page.
                        int pageBottom = pageView.getHeight() + lp.topMargin;
                        if (bottomPos > pageBottom) {
                            topPos = pageView.getHeight() - dialogLayout.getHeight() + lp.topMargin;
                        }
                        if (topPos <= lp.topMargin) {
                            topPos = lp.topMargin;
                        }

                        // While the move-page buttons are shown, these bounds replace the ones
                        // above: the dialog must stay below the header and above the buttons.
                        int visible = menu.getMovePageButtons().getVisibility();
                        if (visible == VISIBLE) {
                            int displayValue = DisplayCutoutHelper.getDisplayValue(PageViewActivity.this);
                            Display display = getWindowManager().getDefaultDisplay();
                            Point p1 = new Point(0, 0);
                            Point p2 = new Point(0, 0);
                            display.getRealSize(p1); //全スクリーンサイズ
                            display.getSize(p2); // コンテンツ表示サイズ
                            // Example: real height 2400 and content height 2280 give 120; with
                            // 150px buttons the dialog bottom may not pass 2130.
                            int razor = p1.y - p2.y; // 可視カット領域

                            bottomPos = topPos + dialogLayout.getHeight();
                            int menu2Height = menu.getMovePageButtons().getHeight();
                            pageBottom = p1.y - menu2Height - razor;//ページメニュー上端
                            if (bottomPos > pageBottom) {
                                topPos = p1.y - dialogLayout.getHeight() - menu2Height - razor;
                            }
                            int headerBottom = headerMenu.getHeight() + displayValue; //ヘッダーメニュー下端
                            if (topPos < headerBottom) {
                                topPos = headerMenu.getHeight() + displayValue; //ヘッダーメニュー下端
                            }
                        }

                        // The offset is stored as well as applied, because HandleLayout.onLayout
                        // puts the dialog back at dragOffset on every layout pass; without it a
                        // relayout would move the dialog back.
                        dialogLayout.layout(leftPos, topPos, leftPos + dialogLayout.getWidth(), topPos + dialogLayout.getHeight());
                        selectionView.dragOffset.offsetX = leftPos;
                        selectionView.dragOffset.offsetY = topPos;

                        break;
                    }
                }
                // The drag never consumes the event, so child views still receive the same
                // touches.
                return super.dispatchTouchEvent(event);
            }
        }
}

    private String shelfId;

  boolean ready = false;

  private int count = 0;

  private boolean changed = false;


    public interface LoadState {
    }

    int displayMode;


    /**
     * Runs adjustLayout on every global layout pass of the observed tree.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            updateLayout();
        }
    };
}
