package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ViewFlipper;
import app.books.api.EpubInfo;
import app.books.api.EpubPageInfo;
import app.bookshelf.ui.BookInfoSource;
import app.db.BookDatabase;
import app.db.BookshelfStore2;
import app.db.DatabaseHelper;
import app.dialog.DialogUtils;
import app.license.NamedNumber;
import app.net.EpubException;
import app.sync.ReadingNotesSyncTask;
import app.sync.SystemTimeRequest;
import java.util.List;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.bookshelf.PagePreviewDialogFragment;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.CheckedCodes;
import jp.galnorex.kreader.android.epub.support.CryptoHelper;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.OrientationTracker;
import jp.galnorex.kreader.android.epub.support.StatusCodes;
import jp.galnorex.kreader.android.epub.support.BitmapCache;
import jp.galnorex.kreader.android.epub.support.ChapterNavigator;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a page viewer built on a ViewFlipper. onCreate reads the book, its key data and its page
 * list from the launch intent and the database.
 */
public class PreviousFlipperActivity extends KreaderBaseActivity
        implements FlipperPageAdapter.Listener, ReadingNotesSyncTask.SyncCallbacks, View.OnTouchListener {

    public abstract static class ViewerCallbacks {
        /**
         * There is one static slot, so each setCallback call replaces the previous listener. The
         * most recently created activity receives dispatchStart.
         */
        private static ViewerAction mCallback = null;

        public static void dispatchStart() {
            if (mCallback != null) mCallback.onStart();
        }

        public static void setCallback(ViewerAction mCallback) {
            // The parameter shadows the field, which is why the assignment is qualified with the
            // class name.
            ViewerCallbacks.mCallback = mCallback;
        }

        public interface ViewerAction {
            void onStart();
        }
    }

    public static EpubPageInfo pageInfo;
    public static final String LOG_TAG;
    public static final String EXTRA_NOTICE;
    public static final String PASSPHRASE_KEY;
    public static final String DEOBFUSCATION_KEYS_KEY;
    public static final String CUSTOM_URI_PARAM_KEY;
    public static final String BOOK_VERSION_UP_FLAG_KEY;

    //従来ビューワ関連
    private ViewFlipper flipper;
    private String bookFilePath;
    private byte[] keyApi;
    private BookInfoSource book;
    private BookshelfStore2 db;
    private List pageList;
    private PagePreviewDialogFragment pageSettings;
    private int lastPageIndex;
    private EpubInfo ePubInfo;
    private String userId;
    private DatabaseHelper mDBHelper;
    private PreviousHeaderMenu headerMenu;
    private PreviousMenu menu;
    private boolean autoFlip = false;
    private boolean debugMode = false;
    private View bottomPanel;
    private float screenWidth;
    private float screenHeight;
    private static int flipCount;
    private OrientationEventListener orientationListener;
    private OrientationTracker orientationHelper;
    private boolean hasStartFlag;

    private boolean bookmarkAdded;

    private static Time startTime;
    static Time sFinishTime;

    private String bookTitle;
    private String bookKey;
    private String bookTitle2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs on every attach, so cutout info and display settings are applied again after
        // the setup done in onCreate.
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

        // In multi-window mode getSize gives the app window's area. Otherwise getRealSize gives
        // the full display, including system decoration areas.
        isInMultiWindowMode = isInMultiWindow();

        if (isInMultiWindowMode) {
            disp.getSize(realsize);
        } else {
            disp.getRealSize(realsize);
        }

        screenWidth = realsize.x;
        screenHeight = realsize.y;

        // Blocks screenshots and screen recording where the build requires it
        if (BuildVariant.isScreenCaptureBlocked()) {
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
        userId = intent.getStringExtra(LOG_TAG);
        book = db.getBook(userId);
        String epubNotice = intent.getStringExtra(EXTRA_NOTICE);

        if (book.isCompleted()) {
            // For completed books the path arrives URI-encoded and is decoded here. Otherwise it
            // is used exactly as received.
            bookFilePath = Uri.decode(intent.getStringExtra(CUSTOM_URI_PARAM_KEY));
            if (bookFilePath != null) {
                book.setAuthorKana(bookFilePath);
            }
        } else {
            bookFilePath = intent.getStringExtra(CUSTOM_URI_PARAM_KEY);
        }

        String bookVersionUpMode = intent.getStringExtra(BOOK_VERSION_UP_FLAG_KEY);
        // Any non-empty mode sets hasStartFlag. Only the high-speed value also sets bookmarkAdded.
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
        // String.valueOf turns a null reference into the text "null", so this compare catches a
        // missing current page.
        if(userId2.equals("null")){
            if (KReaderLog.enabled) {KReaderLog.debug("lost memberId");}
            finish();
        } else {
            bookTitle2 = CheckedCodes.generateCheckedCode(userId2);
        }

        setupBookState();
        registerPropertyListener();
        prepareViewer();
        applyDisplaySettings();
        setupTouchListeners();

        applicationStatus.setViewerActionCallbacks(new PageViewActivity.ActionCallbacks() {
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
        // A true flag means the tutorial was already shown, so the viewer continues at once. The
        // preference is written right after show() rather than on dismissal, so the dialog does
        // not come back even if it is never dismissed.
        if (flag) {
            onTutorialDismissed();
        } else {
            pageSettings = new PagePreviewDialogFragment();
            pageSettings.setDismissListener(new PagePreviewDialogFragment.DismissCallback() {
                @Override
                public void onDismissed() {
                    onTutorialDismissed();
                    // The reference is dropped once the dialog is gone.
                    pageSettings = null;
                }
            });
            pageSettings.show(r1(), "tutorialDialog");

            AppPreferences.setTutorialForViewVisible(this, true);
        }

        // Clears cached state once on a crash, then hands over to the previous handler
        final Thread.UncaughtExceptionHandler previousUEH = Thread.getDefaultUncaughtExceptionHandler();
        // The handlingCrash flag makes the cleanup run at most once, even if clearing the page or
        // cache throws and re-enters this handler. The finally block always passes the crash on to
        // the handler that was installed before, so the normal crash handling still happens.
        Thread.setDefaultUncaughtExceptionHandler (
                new Thread.UncaughtExceptionHandler() {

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

        pageList = ePubInfo.getPageStructs();

        BitmapCache.clear();

        // When no last reading point is needed, the file is loaded right away. A completed book
        // with an empty path loads nothing here.
        if (! needsLastReadingPoint()) {
            if (book.isCompleted()) {
                if (!EpubTextUtils.isNullOrEmpty(bookFilePath)) {
                    loadBookFile(bookFilePath);
                }
            } else {
                loadBookFile(book.getFilePath());
            }
        }

        ViewerCallbacks.setCallback(new ViewerCallbacks.ViewerAction() {
            @Override
            public void onStart() {
                // The device time is stored first. If the server time request below throws,
                // sFinishTime keeps this value.
                sFinishTime = new Time();
                sFinishTime.setToNow();
                // A missing or incomplete book opens at once, without asking for the server time.
                if (book == null) {
                    openBook();
                } else if (! book.isCompleted()) {
                    openBook();
                } else {
                    boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(PreviousFlipperActivity.this);
                    // Offline, the book opens with the device time stored above.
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

                            // openBook is posted whether or not the server time was fetched.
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

        String description = db.findBook(this.userId).getDescription();
        // A server error code in the description hides SNS cooperation in the header.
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
                    // The first nine events are skipped, the tenth is handled, and then the
                    // counter starts over.
                    if (eventCount < 10) {
                        return;
                    }
                    eventCount = 0;

                    boolean changed = false;

                    int rotation = getWindow().getWindowManager().getDefaultDisplay().getRotation();
                    // lastRotation starts at 0, which equals Surface.ROTATION_0. So the first
                    // sampled rotation that is not 0 counts as a change.
                    if (rotation != lastRotation) {
                        changed = true;
                    }
                    lastRotation = rotation;

                    // The tracker gets every sampled angle, even when the display rotation is
                    // unchanged.
                    orientationHelper.updateRotation(orientation);
                    if (!changed) {
                        return;
                    }

                    adjustLayoutPadding();
                    refreshReadingState();
                    // While the header is shown, both bars are laid out as visible and pass on
                    // their saved shown state. Otherwise the saved state decides both arguments.
                    if (headerMenu.getVisibility() == View.VISIBLE) {
                        applyStatusBarLayout(true, getViewerSettings().isStatusBarShown());
                        updateMenuLayout(true, getViewerSettings().isMenuShown());
                    } else {
                        applyStatusBarLayout(getViewerSettings().isStatusBarShown(), getViewerSettings().isStatusBarShown());
                        updateMenuLayout(getViewerSettings().isMenuShown(), getViewerSettings().isMenuShown());
                    }
                    return;
                }

                // On API 28 and lower, multi-window events are dropped before lastRotation is
                // updated.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    return;
                }

                // In multi-window mode only a turn by 180 degrees is handled here
                int rotation = getWindow().getWindowManager().getDefaultDisplay().getRotation();
                // A switch between 90 and 270 is a 180-degree turn. Only that case refreshes the
                // system UI here.
                if (lastRotation == Surface.ROTATION_90 && rotation == Surface.ROTATION_270) {
                    updateSystemUi();
                } else if (lastRotation == Surface.ROTATION_270 && rotation == Surface.ROTATION_90) {
                    updateSystemUi();
                }

                lastRotation = rotation;
            }
        };

        // Keeps the screen on unless automatic screen lock is enabled
        boolean tempBoolean = AppPreferences.isAutoLockScreen(this);
        // FLAG_KEEP_SCREEN_ON is cleared explicitly when auto-lock is on, so the flag never stays
        // set from an earlier state.
        if (! tempBoolean) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nearby pages are recycled before their views are removed from the flipper.
        recycleNearbyPages();
        flipper.removeAllViews();

        // Both branches clear the bitmap cache and stop auto-flip. Only a closing book also clears
        // the current page.
        if (isBookClosing()) {
            ChapterNavigator.clearCurrentPage();
            BitmapCache.clear();
            autoFlip = false;
        } else {
            BitmapCache.clear();
            autoFlip = false;
        }
    }

}
