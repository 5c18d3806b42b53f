package jp.galnorex.kreader.android.epub.bookshelf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import java.util.Objects;

import app.db.BookDatabase;
import app.db.BookShelfSortDao;
import app.db.BookshelfDao;
import app.db.BookshelfDao2;
import app.db.CoverDao;
import app.db.DatabaseHelper;
import app.db.SkinDao2;
import app.db.SkinSettingDao;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.BookListActivity;
import jp.galnorex.kreader.android.epub.store.BaseStoreActivity;
import jp.galnorex.kreader.android.epub.store.StoreLauncher;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppSettings;
import jp.galnorex.kreader.android.epub.support.DownloadActionReceiver;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LoginDialogUtil;
import jp.galnorex.kreader.android.epub.support.StringUtil;
import jp.galnorex.kreader.android.epub.support.ThemeUtils;
import jp.galnorex.kreader.android.epub.widget.FooterView;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

import util001.framework.init.AppStrings;

/**
 * Shelf screen that hosts the pager of shelves and acts as item binder, shelf action listener and
 * page view provider for them.
 */
public class BookshelfViewPagerActivity extends KreaderBaseActivity
        implements BookshelfAdapter4.ItemBinder, GroupDetailShelfView.ShelfActionListener, BookPagerAdapter.PageViewProvider,
        androidx.viewpager.widget.b_2.j_2 {
    /**
     * Static flags outlive this instance and are shared by every instance of the screen.
     */
    private static boolean fromShelfLaunch;
    private static boolean bookListLoaded;
    private static boolean bookMoving;
    private static boolean firstRunPending;
    private static String currentShelfName;

    /**
     * While either edit flag is set, the back key and the manage button are ignored.
     */
    public static boolean editModeActive;
    public static boolean editModeLocked;

    private String bootFromShare;
    private boolean inTransition;

    /***** パラメータ *****/
    private Toolbar toolbar;
    private TextView titleView;
    private TextView subtitleView;
    TextView countView;
    private RelativeLayout contentLayout;
    int currentPosition;

    private FooterView footerView;
    private int footHeight;

    ImageView coverView;
    private ImageView bookmarkView;
    private Drawable backgroundDrawable;

    long shelfId;

    /***** データベース関連 *****/
    SQLiteDatabase database;

    BookshelfDao2   shelfRepository;
    BookDatabase    bookRepository;
    private SkinDao2  shelfStore;
    private SkinSettingDao boardCatalog;
    private BookShelfSortDao autoOrderStore;
    ShelfPlacement navigator;
    private CoverDao progressStore;
    BookshelfDao    bookCounter;

    int lastScreenWidth;
    private Uri pendingUri;

    private DownloadActionReceiver dragHelper = new DownloadActionReceiver(this);

    private boolean firstVisible    = true;
    private boolean multiWindowMode = false;

    private View.OnClickListener itemClickListener = new SelectionActionClickListener(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (KReaderLog.enabled) {
            KReaderLog.debug(AppStrings.LOG_STR_START + this.getClass().getName() + AppStrings.LOG_STR_FINISH);
        }

        mOptionDone = true;
        inTransition = false;

        // データベースのセットアップ
        database = DatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
        shelfRepository = new BookshelfDao2(database);
        bookRepository = new BookDatabase(this, database);
        shelfStore = new SkinDao2(database);
        boardCatalog = new SkinSettingDao(database);

        navigator = new ShelfPlacement();
        navigator.refreshPlacingInfo(getApplicationContext(), shelfRepository, shelfStore);

        progressStore = new CoverDao(database);
        bookCounter = new BookshelfDao(database);
        autoOrderStore = new BookShelfSortDao(database);

        // Read before the shortcut is handled, so a pending version up suppresses the shortcut
        // target.
        boolean versionUp = this.getApplicationContext().getSharedPreferences("VersionUp", 0)
                .getBoolean("versionUp", false);

        boolean openBooklist = false;
        boolean openStore = false;

        String shortcut = getIntent().getStringExtra("shortcut");
        // A shortcut is acted on only while sLocked is set, and sLocked is cleared just below, so
        // each shortcut is handled at most once.
        if (!StringUtil.isNullOrEmpty(shortcut) && KreaderBaseActivity.sLocked) {
            AppSettings.clearAllUncaughtException(this);

            Intent intent = null;
            // Both broadcasts go out before the book list or the store is opened.
            sendBroadcast(new Intent(DownloadActionReceiver.ACTION_GPP_DISCONNECT));
            intent = new Intent(DownloadActionReceiver.ACTION_STORE_FINISH);
            sendBroadcast(intent);
            // version upの時は処理を行わない
            if (!versionUp) {
                if (!LoginDialogUtil.isUsableStatus(currentShelfName)) {
                    // shortcut is already known to be non-empty here, so equals cannot throw.
                    openBooklist = shortcut.equals("booklist");
                    if (openBooklist) {
                        BookListActivity.openMyBooks(this.getApplicationContext(), false, null);
                    } else {
                        // shortcutがstoreの場合はstoreをopenする
                        openStore = shortcut.equals("store");
                        if (openStore) {
                            StoreLauncher.transitToStore(this);
                        }
                    }
                }
            }
        }
        // Cleared on every create, whether or not a shortcut was handled.
        KreaderBaseActivity.sLocked = false;

        bootFromShare = getIntent().getStringExtra("BootFromShare");
        String uncaughtExceptionClass = AppSettings.getUncaughtExceptionClass(this);

        KReaderLog.verbose("BookshelfViewPagerActivity -- versionUp : " + versionUp + AppStrings.VERSION_LOG_EXCEPTION_CLASS
                + uncaughtExceptionClass + AppStrings.VERSION_LOG_SHELF_NAME
                + currentShelfName + AppStrings.VERSION_LOG_BOOT_FROM_SHARE + bootFromShare + AppStrings.VERSION_LOG_FLAG
                + KreaderBaseActivity.sFlagX);
        // Recovery runs only without a version up, without a usable status, without a share boot
        // and with sFlagX off. Otherwise the stored exception id is dropped so it cannot trigger
        // recovery later.
        if (!versionUp
                && !LoginDialogUtil.isUsableStatus(currentShelfName)
                && StringUtil.isNullOrEmpty(bootFromShare)
                && !KreaderBaseActivity.sFlagX) {

            recoverBook();
        } else {
            AppSettings.clearUncaughtExceptionUuid(this);
        }

        setContentView(R.layout.activity_bookshelf);

        // Long.MIN_VALUE means no shelf was recorded, so the first shelf is shown instead.
        shelfId = ((ApplicationStatus) getApplication()).getTimestamp();
        if (Long.MIN_VALUE == shelfId) {
            shelfId = shelfRepository.getFirstId();
        }
        toolbar = (Toolbar)findViewById(R.id.toolBar);
        titleView = (TextView) findViewById(R.id.titleView);
        subtitleView = (TextView) findViewById(R.id.subtitleView);
        countView = (TextView) findViewById(R.id.countView);

        // The position starts at the toolbar's minimum height.
        currentPosition = toolbar.getMinimumHeight();

        M1(toolbar);
        androidx.appcompat.app.a_2 appToolBar = D1();
        // Throws NullPointerException if no action bar is attached, rather than failing later on
        // first use.
        Objects.requireNonNull(appToolBar);
        appToolBar.t(false);
        bookmarkView = (ImageView)findViewById(R.id.manageView);
        coverView = (ImageView)findViewById(R.id.imageView);
        contentLayout=(RelativeLayout)findViewById(R.id.contentLayout);

        footerView=(FooterView)findViewById(R.id.bookshelf_footer);
        Button button = (Button)footerView.findViewById(R.id.footer_close); //footer close button
        button.setSelected(true);
        button.setTextColor(getResources().getColor(R.color.footer_close_text));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                exitActivity();
            }
        });

        // UNSPECIFIED specs measure the footer at its natural size before layout, so its height is
        // known during create.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        footerView.measure(widthSpec, heightSpec);
        footHeight=footerView.getMeasuredHeight(); //fetch footer height

        backgroundDrawable= ContextCompat.getDrawable(this, R.drawable.toolbar_shadow);
        ContextCompat.getColor(getApplicationContext(), R.color.toolbackground);

        int color;
        if(!ThemeUtils.isDarkMode(this)){
            color = Color.parseColor(AppStrings.LIGHT_THEME_COLOR);
        }else {
            color = Color.parseColor(AppStrings.DARK_THEME_COLOR);
        }
        // Tinted to the theme colour but kept fully transparent, and the toolbar drops its own
        // background.
        backgroundDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        backgroundDrawable.setAlpha(0);

        toolbar.setBackground(null);

        coverView.setOnClickListener(itemClickListener);

        // Ignored in either edit state. If edit mode cannot be entered, the button closes the
        // screen.
        bookmarkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editModeActive) {
                    return;
                }
                if (editModeLocked) {
                    return;
                }

                if (BookshelfViewPagerActivity.this.tryEnterEditMode()) {
                    return;
                }
                BookshelfViewPagerActivity.this.exitActivity();
            }
        });

        // VersionUpフラグが立っている場合は、本棚を再構築する
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("VersionUp", 0);
        boolean versionUpFlg = sharedPreferences.getBoolean("versionUp", false);
        if (versionUpFlg) {
            AppSettings.setActivityForeground(this, Boolean.FALSE);
            ApplicationStatus application = (ApplicationStatus) getApplicationContext();
            // The application flag is set only for the duration of the rebuild and reset after
            // loadBookshelf.
            application.setEnabled(true);
            // 本棚のバージョンをクリアする
            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("BookListVersion", 0).edit();
            editor.putString("version", "");
            editor.commit();
            // versionUpフラグをクリアしておく
            SharedPreferences.Editor versionUpEditor = sharedPreferences.edit();
            versionUpEditor.putBoolean("versionUp", false);
            versionUpEditor.apply();

            firstRunPending = true;

            // 本棚ファイルの読み込み
            loadBookshelf();

            application.setEnabled(false);
        }

        updateOrientationFlag();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Only the back key gets special handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }

        // In either edit state, back skips the superclass handling.
        if (editModeActive) {
            return false;
        }
        if (editModeLocked) {
            return false;
        }

        // Any back press that reaches this point clears the stored exception class.
        AppSettings.clearUncaughtExceptionClass(this,true);

        BookshelfViewGroup shelfGroup = getCurrentShelfView();
        if (shelfGroup == null) {
            return super.onKeyDown(keyCode, event);
        }

        final RecyclerView shelfView = (RecyclerView) shelfGroup.findViewById(R.id.book_grid_view); //物理ボタンの「戻る」
        final BookshelfAdapter4 shelfAdapter = (BookshelfAdapter4) shelfView.getAdapter();
        if (shelfAdapter == null) {
            return super.onKeyDown(keyCode, event);
        }

        final BookshelfItemView.DisplayMode mode = shelfAdapter.getDisplayMode();
        // Outside edit mode, back keeps its default behaviour.
        if (BookshelfItemView.DisplayMode.EDIT != mode) {
            return super.onKeyDown(keyCode, event);
        }

        // 通常モードへ戻す
        shelfAdapter.setDisplayMode(BookshelfItemView.DisplayMode.NORMAL);
        applyShelfMode(BookshelfItemView.DisplayMode.NORMAL, shelfGroup, shelfId, shelfAdapter, shelfView);
        shelfAdapter.refreshItems();
        applyViewMode(shelfAdapter.getDisplayMode());
        return true;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode){
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Set to true on every call, whatever the new mode is.
        multiWindowMode = true;
        try {
            if (getViewerSettings().isOrientationLocked()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                setRequestedOrientation(getViewerSettings().getOrientation());
            }
        }catch (IllegalStateException e){
            // ignored
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        if (KReaderLog.enabled) {
            KReaderLog.debug("onNewIntent()");
        }
        // When this extra is set, nothing below runs, not even super.onNewIntent.
        final boolean ignoreOnNewIntent = intent.getBooleanExtra(
                "jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.IgnoreOnNewIntent", false);

        if (!ignoreOnNewIntent) {
            // Extras are checked in a fixed order, and only the first match is handled.
            if (intent.hasExtra("jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.ShowActivity")) {
                startShowActivity(intent);

                fromShelfLaunch = true;
            } else if (intent.hasExtra("intent_key_galnorex3")) {
                reloadShelf();
                // Kept only until the next pause, which clears it.
                pendingUri = intent.getParcelableExtra("intent_key_galnorex3");
            } else if (intent.hasExtra("jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.ExitApplication")) {

                // The extra must be present and true. If the store flag is also set, the store
                // page opens before the screen finishes.
                if (intent.getBooleanExtra("jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.ExitApplication", false) == true) {

                    boolean storeFlag = intent.getBooleanExtra(
                            "jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.StoreFlag", false);
                    if (storeFlag == true) {
                        Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                    }

                    this.finish();
                }
            }else if(intent.getBooleanExtra("jp.galnorex.kreader.android.epub.FROM_NOTIFICATION_MESSAGE", false)){
                String openUrl = intent.getStringExtra("jp.galnorex.kreader.android.epub.OPEN_URL");
                if(!StringUtil.isNullOrEmpty(openUrl)) {
                    StoreLauncher.launchStorePage(this,openUrl,BaseStoreActivity.StoreKind.NORMAL);
                    AppSettings.clearUncaughtExceptionUuid(this);
                }
                // Removed from the activity's stored intent so later reads of getIntent do not act
                // on the notification again.
                getIntent().removeExtra("jp.galnorex.kreader.android.epub.FROM_NOTIFICATION_MESSAGE");
                getIntent().removeExtra("jp.galnorex.kreader.android.epub.OPEN_URL");
                KreaderBaseActivity.sFlagX = false;
            }else if(StringUtil.isNullOrEmpty(intent.getStringExtra("BootFromShare"))){
                if (!getApplicationContext().getSharedPreferences("VersionUp", 0).getBoolean("versionUp", false)) {
                    recoverBook();
                }
            }else{
                bootFromShare = intent.getStringExtra("BootFromShare");
                AppSettings.clearUncaughtExceptionUuid(this);
            }
            super.onNewIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        mOptionDone = false;
        pendingUri = null;
        // ダイアログの即時消去
        dismissAlertDialog();
        firstVisible = true;

        if (KReaderLog.enabled) {
            KReaderLog.debug("BookshelfViewPagerActivity#onPause");
        }

        bookMoving = false;
        // unregisterReceiver throws IllegalArgumentException if dragHelper is not registered at
        // this point.
        unregisterReceiver(dragHelper);
        updateOrientationFlag();
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // The shelf may have been deleted while this screen was stopped. In that case the screen
        // closes instead of refreshing.
        final boolean existence = shelfRepository.exists(shelfId);
        if (existence) {
            updateRecyclerViews();
        } else {
            exitActivity();
        }
    }
}
