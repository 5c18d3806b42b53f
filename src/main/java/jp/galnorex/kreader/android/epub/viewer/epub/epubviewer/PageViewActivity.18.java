package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.reader.view.ContentSource;
import app.reader.view.PageOverlay;
import app.reader.view.ResultConsumer;

import app.bookshelf.ui.BookInfoSource;

import app.db.BookshelfStore2;
import app.db.DatabaseHelper;
import app.db.ShelfDataStore;
import app.db.SkinRepository;

import app.sync.ReadingNotesSyncTask;
import app.sync.MemoUpdateTask;

import app.books.api.BookConfig;
import app.dialog.DialogUtils;
import app.dialog.WaitDialog;
import app.license.BookSource;
import app.license.NamedNumber;
import app.config.AppConfig;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talbeza.bookreader.BookPageView;
import com.talbeza.bookreader.H_2;
import com.talbeza.bookreader.o_2;
import com.talbeza.bookreader.u_2;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.ContentsCache;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.FontStorageType;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.OrientationTracker;
import jp.galnorex.kreader.android.epub.support.StatusCodes;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

public class PageViewActivity extends KreaderBaseActivity implements BookInfoUpdateTask.UpdateCallback,
        ReadingNotesSyncTask.SyncCallbacks, MemoUpdateTask.Callback {
    public static final String bookInfoKey;
    public static final String filePathKey;
    public static final String titleKey;
    public static final String contentPathKey;
    public static final String bookIdKey;
    public static final String namedNumberKey;
    public static final String sourceKey;
    public static final String markConflictKey;
    public static final String booleanFlagKey;
    public static final String readStartKey;
    public static final String progressKey;
    public static final String lastPageKey;
    public static final String pageIndexKey;
    public static final String scrollYKey;
    public static final String maxProgressKey;
    public static final String minProgressKey;
    public static final String readPagesKey;
    public static final String sourceClassKey;
    public static Serializable sourceClass;
    public static final String bookFileKey;
    public static final String bookConfigKey;
    BookshelfStore2 bookRepository;
    SkinRepository highlightStore;
    BookPageView pageView;
    BookInfoSource book;
    float pageScale;

    private ShelfDataStore viewerSettings;
    private EpubViewerMenu menu;
    private EpubViewerHeaderMenu headerMenu;
    private View contentView2;

    private LinearLayout toolbarLayout;
    private Toast toast;
    private Dialog dialog;

    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;
    private Map highlightMap;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            PageViewActivity.this.adjustLayout();
        }
    };
    private boolean fontChanged = false;
    private o_2 bookSession;
    private FontStorageType sessionHelper;
    String bookId4;

    private String bookId3;

    int currentPage;
    private double maxProgress;
    private double minProgress;
    private int lastPage;
    private ArrayList readPages;
    private long readStartSeconds;
    private BookConfig notesManager;
    private String bookName;

    private String baseUrl;
    private NamedNumber bookmarkRepository;
    private boolean pendingFlag;
    private String contentPath;
    private BookSource currentContent;

    private float density;
    SelectionView selectionView = null;
    private boolean analysisFinished = false;
    /**
     * A sentinel that no real layout width can equal.
     */
    private int lastLayoutWidth = Integer.MIN_VALUE;
    boolean isReady = false;
    private int lastScrollY = 0;
    private int pageIndex = 0;
    private boolean isLoading = false;
    private boolean finishing = false;
    /**
     * Stays at -1 unless a pending restore sets it. A pending restore without the progress extra
     * sets it to 0.
     */
    protected double lastProgress = -1.0;
    private boolean isResumed = false;
    int selectedIndex = -1;
    boolean flag = false;
    boolean isFirstLayout = true;
    private boolean closing = false;
    private boolean isVisible = true;

    protected boolean isRestored = false;
    private String bookTitle2;
    private String bookTitle;
    private String cachedKey;
    private OrientationEventListener orientationListener;
    private OrientationTracker orientationTracker;

    public interface Marker {
    }

    protected void setUpContent(Bundle savedInstanceState) {
        // Reset on every setup so a previous close request does not carry over.
        closing = false;

        ApplicationStatus kp;
        kp = (ApplicationStatus) getApplicationContext();

        if (BuildVariant.isThBuild()) {
            getWindow().addFlags(8192);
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
        boolean l = this.isPagingSupported();
        if (l) {
            AppConfig.loadingIconRes = R.drawable.preload;
            AppConfig.errorIconRes = R.drawable.preload;
        } else {
            AppConfig.loadingIconRes = R.drawable.book_cover_load;
            AppConfig.errorIconRes = R.drawable.book_cover_none;
        }
        final IntentFilter intentFilterScreenOn = new IntentFilter(Intent.ACTION_SCREEN_ON);
        ContextCompat.registerReceiver(this, screenOnReceiver, intentFilterScreenOn, 2);
        pageView = (BookPageView) findViewById(R.id.book_page_view);
        bookSession = pageView.getConfiguration();
        u_2.c("TEXT_SCALE", "W5rF9I9ih4xIMbKUvzEgavlgsXeXduiXSp8+33xgJxk");
        this.registerSettingsListener();

        pageView.setSelectionListener(createSelectionListener());
        pageView.setStartSelectionHandle(new PageOverlay() {
            @Override
            public void draw(Canvas canvas, H_2 pageFrame) {
                KReaderLog.debug("[selection] setStartSelectionHandle drawn. : " + pageFrame.c());
                if (selectionView != null) {
                    selectionView.drawCursor(canvas, pageFrame);
                }
            }

            @Override
            public boolean onTouch(PointF point, H_2 pageFrame) {
                // Returning false leaves the touch to the page view while no selection view
                // exists.
                if (selectionView == null) {
                    return false;
                }
                // The hit test runs a second time only when logging is enabled, so the returned
                // value stays the same.
                if (KReaderLog.enabled) {
                    KReaderLog.debug("hitTest start return: " + selectionView.hitTest(point, pageFrame.b()));
                }
                return selectionView.hitTest(point, pageFrame.b());
            }
        });

        pageView.setEndSelectionHandle(new PageOverlay() {
            @Override
            public void draw(Canvas canvas, H_2 pageFrame) {
                KReaderLog.debug("[selection] setEndSelectionHandle drawn. : " + pageFrame.c());
                if (selectionView != null) {
                    selectionView.drawSelection(canvas, pageFrame);
                }
            }

            @Override
            public boolean onTouch(PointF point, H_2 pageFrame) {
                if (selectionView == null) {
                    return false;
                }
                if (KReaderLog.enabled) {
                    KReaderLog.debug("hitTest end return: " + selectionView.isNearRect(point, pageFrame.b()));
                }
                return selectionView.isNearRect(point, pageFrame.b());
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
                        && PageViewActivity.this.getViewerSettings().isVolumeKeyPaging()) {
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
                                        pageView.z0(null);
                                    }
                                });
                            } else {
                                runOnEveryFifthRepeat(keyEvent, new Runnable() {
                                    @Override
                                    public void run() {
                                        pageView.v0(null);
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
            public void onResult(boolean s) {
                // Visible pages are recounted on a positive result, or when no page has been
                // recorded yet. isResumed is set in either case.
                if (s || currentPage == 0) {
                    PageViewActivity.this.countVisiblePages();
                }
                isResumed = true;
            }
        });
        ((ApplicationStatus) this.getApplication()).setListenerHolder(holder);

        Intent intent = this.getIntent();
        this.sessionHelper = (FontStorageType) intent.getSerializableExtra(bookFileKey);
        this.notesManager = (BookConfig) intent.getSerializableExtra(bookConfigKey);
        this.bookId4 = intent.getStringExtra(filePathKey);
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
            if (this.sessionHelper == null) {
                this.sessionHelper = this.book.getEpubSource(this);
            }
            // This is a static field, so each activity setup overwrites the value seen by every
            // instance.
            sourceClass = intent.getSerializableExtra(sourceClassKey);
            this.pendingFlag = intent.getBooleanExtra(booleanFlagKey, false);
            // The reading state is restored only when the flag extra is true. Missing extras
            // default to 0, and readPages becomes null when absent. Long extras are cast to int,
            // so values beyond the int range wrap.
            if (this.pendingFlag) {
                this.readStartSeconds = intent.getLongExtra(readStartKey, 0L);
                this.lastProgress = intent.getDoubleExtra(progressKey, 0.0D);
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
                this.applyFontFamily(this.getViewerSettings().getFontFamily());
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
            this.setJustifyText(this.getViewerSettings().getJustifyText());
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
            this.highlightStore = new app.db.MarkDao(this.database);
            kp.setActionCallbacks(new ActionCallbacks() {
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
                    pageView.e1(string, new ResultConsumer<Boolean>() {
                        @Override
                        public void accept(Boolean object) {
                            if (KReaderLog.enabled) {
                                KReaderLog.info("HighlightRemove result : " + object);
                            }
                        }
                    });

                }
            });

            pageView.setCustomViewListener(customViewListener);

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

            bookSession.f0(o_2.d_2.DEPEND_ON_CONTENTS);
            bookSession.J(o_2.d_2.EXTERNAL_ALWAYS);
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
                        pageView.g1(new ResultConsumer<Uri[]>() {
                            @Override
                            public void accept(Uri[] object) {
                                final String currentPageUriString = PageViewActivity.this.getLastUriString(object);
                                if (!EpubTextUtils.isEmpty(currentPageUriString)) {
                                    // The current position is stored on the book before reopening,
                                    // so the reopened view can start from it.
                                    PageViewActivity.this.book.setAuthorKana(currentPageUriString);
                                }
                                // Reuses the bundle given to setUpContent when this callback was
                                // created, not the state at reload time.
                                final boolean b = PageViewActivity.this.openFileIntent(PageViewActivity.this.getIntent(), savedInstanceState);
                                if (!b) {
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

            if (!EpubTextUtils.isEmpty(this.contentPath)) {
                String contentPath;
                boolean visible;
                contentPath = this.contentPath;
                if (this.book.isHidden()) {
                    visible = false;
                } else {
                    final int pageMode = this.getViewerSettings().getPageMode();
                    // The overlay image is visible only for non-hidden books in page mode 2. It is
                    // still created, hidden, in all other cases.
                    visible = pageMode == 2;
                }
                this.showOverlayImage(contentPath, visible);
            }
            this.initListeners();
            this.bindViews();
            this.updateLayout();
            this.updateLayoutMargins();
            this.applySettings();
            // isFirstLayout stays true only for a book that is neither new nor locked, has no
            // server error description and is not completed. SNS cooperation is hidden for new or
            // locked books and on a server error.
            if (!this.book.isNew() && !this.book.isLocked()) {
                if (StatusCodes.isServerErrorCode(this.bookRepository.findBook(this.bookId4).getDescription())) {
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

            LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcastReceiver, new IntentFilter("PageViewActivityLocalBroadcastReceiver"));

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
                            if (!EpubTextUtils.isEmpty(bookId4) &&
                                    !PageViewActivity.this.isPagingSupported()) {
                                ContentsCache.writeCacheFile(
                                        PageViewActivity.this.getApplicationContext(),
                                        PageViewActivity.this.bookId4,
                                        PageViewActivity.this.pageView.getCacheData());
                            }

                            pageView.g1(new ResultConsumer<Uri[]>() {
                                @Override
                                public void accept(Uri[] object) {
                                    final String str = PageViewActivity.this.getLastUriString(object);
                                    // An empty last URI means there is no position to save, so the
                                    // database row and the book stay unchanged.
                                    if (EpubTextUtils.isEmpty(str)) {
                                        return;
                                    }
                                    if (pageView == null || book == null) {
                                        return;
                                    }
                                    // Update book information from the page view
                                    PageViewActivity.this.updateBookFromView(pageView, book);
                                    // Update database
                                    if (!bookRepository.insertBook(book,
                                            str,
                                            -1, book.getFontSize(),
                                            book.isDownloadComplete(), -1)) {
                                        return;
                                    }
                                    // Update book object
                                    book.setAuthorKana(str);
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

                        PageViewActivity.this.adjustLayout();
                        PageViewActivity.this.handleRotation();
                        PageViewActivity.this.updateAfterRotation();
                        // While the header menu is visible the bars are forced shown, with the
                        // setting passed as the second argument. Otherwise both arguments follow
                        // the user setting.
                        if (headerMenu.getVisibility() == View.VISIBLE) {
                            applyStatusBar(true, getViewerSettings().isStatusBarShown());
                            applyNavigationBar(true, getViewerSettings().isNavigationBarShown());
                        } else {
                            applyStatusBar(getViewerSettings().isStatusBarShown(), getViewerSettings().isStatusBarShown());
                            applyNavigationBar(getViewerSettings().isNavigationBarShown(), getViewerSettings().isNavigationBarShown());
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
                        PageViewActivity.this.handleMultiWindowRotation();
                    this.lastRotation = rotation;
                }
            };
            boolean z = AppPreferences.isAutoLockScreen(this);
            // With auto-lock on, the keep-screen-on flag is cleared so the system timeout applies.
            // Otherwise the screen stays on while reading.
            if (z)
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            this.closeActivity();
        }
    }

    /**
     * Holds one static callback. onFirst sends a server request and onSecond starts the reading
     * session. A dispatch does nothing until an activity has set the callback.
     */
    public static abstract class CallbackHolder {

        private static Callback listener;

        public static void dispatchFirst() {
            if (listener != null) {
                listener.onFirst();
            }
        }

        public static void dispatchSecond() {
            if (listener != null) {
                listener.onSecond();
            }
        }

        public static void setCallback(Callback listener) {
            CallbackHolder.listener = listener;
        }

        public interface Callback {

            void onFirst();

            void onSecond();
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

}
