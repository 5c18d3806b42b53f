/*
 * Sets up the list screen of the user's own books and decides, from the launching intent, what
 * startup work to run. onCreate opens DAOs on the shared database, finds the views and wires
 * listeners for the list, filter, sort, search, edit and display-style controls, then restores the
 * display style, the book tree and the sort order. It then reads a deep-link Uri, shortcut and
 * flag extras, and takes one of three paths: nothing more when initialized2 is set, follow-up work
 * after leaving the viewer, or choosing and running a book-list update task. Static fields carry
 * state from one instance of the activity to the next, and several branches set LaunchState flags
 * that other screens read.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;

import app.db.BookInfoDao;
import app.db.CoverDao;
import app.db.SkinDao2;
import app.db.SkinSettingDao;
import app.book.storage.BookVersionChecker;
import app.subscription.CourseStatusManager;
import app.subscription.SubscriptionUtil;
import app.sync.LoginCheckTask;
import app.sync.MyBookSyncTask;
import app.sync.ProductInfo;
import ui.BookEntry2;
import app.bookshelf.ui.BookRecord;
import app.bookshelf.ui.GestureRecyclerListener;

import java.util.HashMap;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfItem;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfPlacement;
import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;
import jp.galnorex.kreader.android.epub.books.BookVersionLoader;
import jp.galnorex.kreader.android.epub.store.BaseStoreActivity;
import jp.galnorex.kreader.android.epub.store.StoreLauncher;
import jp.galnorex.kreader.android.epub.support.AccountStatus;
import jp.galnorex.kreader.android.epub.support.AppSettings;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AutoSyncBookshelfManager;
import jp.galnorex.kreader.android.epub.support.BookDownloader;
import jp.galnorex.kreader.android.epub.support.BookFileChecker;
import jp.galnorex.kreader.android.epub.support.DebugLog;
import jp.galnorex.kreader.android.epub.support.DeepLinkUtil;
import jp.galnorex.kreader.android.epub.support.IntentUriTracker;
import jp.galnorex.kreader.android.epub.support.NetworkUtil;
import jp.galnorex.kreader.android.epub.support.ProgressOverlay;
import jp.galnorex.kreader.android.epub.support.StorageType;
import jp.galnorex.kreader.android.epub.support.StorageUtil;
import jp.galnorex.kreader.android.epub.support.StringUtil;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.PageViewActivity;
import jp.galnorex.kreader.android.epub.widget.LaunchState;
import jp.galnorex.kreader.android.epub.widget.SingleLineFlowLayout;

/**
 * Fields such as swipeRefresh, adapter, items, database, BookRepository, rootNode and displayMode
 * are not declared here, so they come from the BookListBase hierarchy; onCreate assigns or reads
 * them.
 */
public class MyBookListActivity extends BookListBase implements LoaderManager.LoaderCallbacks {
    /**
     * Static, so it outlives any one instance; onCreate tries it first when restoring the book
     * tree, before BookshelfListActivity's saved tree.
     */
    private static BookTreeNode cachedBookListTree;
    /**
     * Set again on every onCreate from the PageViewActivity.hasStartKey extra, defaulting to
     * false.
     */
    static boolean openedFromViewer;
    /**
     * Static; when it is still true on an ordinary launch, the retry update listener is chosen.
     * onCreate clears it at its end, and also when a viewer, sample, store or read deep link
     * arrives.
     */
    static boolean initialized;
    private static boolean pendingReload;
    /**
     * Cleared when a deep link carries both an id and a uuid, or when the viewer exit asks to
     * resume reading.
     */
    private static boolean autoOpenEnabled;
    /**
     * Holds the ReservationInfo started when a previous book is requested but has not been
     * downloaded yet.
     */
    ReservationInfo adapter2;
    private View emptyView;
    private TextView countText3;
    private ImageView sortButton;
    private ImageView filterButton;
    private ImageView searchButton;
    private ImageView editButton;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Built only for a deep link that carries both id and uuid, and never executed in onCreate.
     * Whether it is non-null decides, when no update task was chosen, if the
     * PendingDownloadUpdateListener update runs.
     */
    LoginCheckTask bookDownloadTask;
    /**
     * The update task chosen on an ordinary launch. MyBookSyncTask is also stored here, so it must
     * be a subtype. The subscription success callback reads this field when the callback fires, so
     * the field must stay set until then.
     */
    private BookListVersionUpTask loadTask;
    int itemPosition;
    public BookEntry2 selectedEntry;
    /**
     * Always this activity; used as the Context in callbacks and anonymous classes where "this"
     * would mean the inner object.
     */
    MyBookListActivity hostActivity;
    private SkinSettingDao bookDataSource;
    private CoverDao shelfDataSource;
    /**
     * Only this DAO is handed on in onCreate, to MyBookSyncTask on a restoration launch.
     */
    private SkinDao2 readingDataSource;
    private ShelfPlacement bookshelf;
    /**
     * Set to true when the activity resumes a book after leaving the viewer.
     */
    private boolean busy = false;
    /**
     * The deep link taken from the "intent_key_galnorex3" extra; null when the extra is absent.
     */
    Uri intentUri = null;
    /**
     * Set to true only on a "Reservation" launch.
     */
    private boolean reservationDownload = false;
    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity, the main
     * thread. It carries the delayed refresh and the subscription callbacks.
     */
    public Handler handler2 = new Handler();

    /**
     * Order matters: super.onCreate must run before setContentView, setContentView before every
     * findViewById, and the DAOs and views must exist before any task or listener that uses them
     * is started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = this;
        AutoSyncBookshelfManager.attach(this);
        setTitle(ApplicationStatus.appTitle);
        setContentView(R.layout.activity_my_book_list);

        // All three DAOs wrap the same inherited database object.
        readingDataSource = new SkinDao2(database);
        bookDataSource = new SkinSettingDao(database);
        shelfDataSource = new CoverDao(database);
        bookshelf = new ShelfPlacement();

        // These lookups depend on setContentView above; run earlier, findViewById would return
        // null and the listener calls would throw.
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_list_layout);
        swipeRefresh.setOnRefreshListener(new RefreshListener(this));
        contentLayout = (LinearLayout) findViewById(R.id.contents_layout);
        dividerView = findViewById(R.id.divider);
        searchLayout = (RelativeLayout) findViewById(R.id.search_layout);
        searchFilterCell2 = (SuspendedSearchFilterCell) findViewById(R.id.cell_filter_layout_two);
        searchFilterCell2.actionView.setOnClickListener(new ActivityInfoClickListener(this));
        searchFilterCell = (SuspendedSearchFilterCell) findViewById(R.id.cell_filter_layout);
        searchFilterCell.actionView.setOnClickListener(new ActivityViewClickListener(this));
        listLayout = (LinearLayout) findViewById(R.id.list_layout);
        headerTextView = (TextView) findViewById(R.id.txt_header);
        countText = (TextView) findViewById(R.id.book_num);
        primaryFlowLayout = (SingleLineFlowLayout) findViewById(R.id.flow_layout);
        filterLayout = (LinearLayout) findViewById(R.id.filter_view);
        filterLayout.setOnClickListener(new ActivityClickListener3(this));
        filterGroupLayout = (LinearLayout) findViewById(R.id.filter_group_layout);
        countTextView = (TextView) findViewById(R.id.filter_num);
        filterButtonView = (TextView) findViewById(R.id.filter_label);
        categoryFilterLayout = (SingleLineFlowLayout) findViewById(R.id.filter_flow_layout);
        emptyTitleView = (TextView) findViewById(R.id.txt_empty_title);
        emptyMessageView = (TextView) findViewById(R.id.txt_empty_message);
        categoryFilterLayout.addOnLayoutChangeListener(new ActivityLayoutChangeListener(this));
        listLayout.setOnClickListener(new ActivityDetailClickListener(this));
        contentContainer = (ViewGroup) findViewById(R.id.content_layout);
        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        appBarLayout.b(new AppBarOffsetListener(this));
        headerText = (TextView) findViewById(R.id.txt_chosen_header);
        selectedSortIndex = measureViewHeight(headerText);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        fastScrollBar = (FastScrollBar) findViewById(R.id.fast_scroller);
        // The scroll bar can only attach after recyclerView has been looked up on the line above.
        fastScrollBar.attachTo(recyclerView);
        stickyLayoutManager.e3(contentContainer);

        // The adapter and the BookListItemDecoration below receive the same items list, so both
        // see the same data.
        adapter = new MyBookLagerGridAdapter(this,items);
        adapter.configureLayoutManager(stickyLayoutManager);
        // Fixed size and a cache of 15 item views let the list scroll without resizing itself or
        // rebinding every row that returns to view.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(15);
        recyclerView.setLayoutManager(stickyLayoutManager);
        recyclerView.i(new BookListItemDecoration(this, items));
        recyclerView.setAdapter(adapter);
        recyclerView.l(new GestureRecyclerListener(recyclerView){
            @Override
            public void onItemClick(RecyclerView.C_2 viewHolder) {

            }

            // A long press outside edit mode selects the pressed item and switches to edit mode.
            @Override
            public void onItemLongClick(RecyclerView.C_2 viewHolder) {
                // A long press does nothing while the list is already in EDIT mode.
                if (MyBookListActivity.this.displayMode == BaseBookView.ListMode.EDIT) {
                    return;
                }
                BookTreeNode bookTreeNode;
                bookTreeNode = ((BaseBookView) viewHolder.a).getBookListTree();
                // Both record kinds are cast to BookEntry2, so each must be one for the cast to
                // work. Expired entries are ignored and start no selection.
                if (bookTreeNode.getData() instanceof BookRecord || bookTreeNode.getData() instanceof ShelfBook) {
                    BookEntry2 entry = (BookEntry2) bookTreeNode.getData();
                    if (entry.isExpired()) {
                        return;
                    }
                    MyBookListActivity.this.updateBookSelection(entry, true);
                    MyBookListActivity.this.enterEditMode();
                    return;
                }
                // A shelf node is set invisible and passed to setSelectedRecursive with false
                // before edit mode is entered.
                if(bookTreeNode.getData() instanceof BookshelfItem){
                    bookTreeNode.setVisible(false);
                    MyBookListActivity.this.setSelectedRecursive(bookTreeNode, false);
                    MyBookListActivity.this.enterEditMode();
                }
            }
        });
        recyclerView.m(scrollListener);
        emptyView = findViewById(R.id.empty_list_view);
        measureFilterSetup();
        countText3 = (TextView) findViewById(R.id.txt_edit_header);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        sortButton = (ImageView) findViewById(R.id.btn_sort);
        sortButton.setOnClickListener(new ActivitySortClickListener(this));
        searchButton = (ImageView) findViewById(R.id.btn_search);
        searchButton.setOnClickListener(new ActivityViewClickListener2(this));
        filterButton = (ImageView) findViewById(R.id.btn_filter);
        filterButton.setOnClickListener(new ActivityFilterClickListener(this));
        editButton = (ImageView) findViewById(R.id.btn_edit);
        editButton.setOnClickListener(new ActivityClickListener(this));
        ImageButton gridToggle = (ImageButton) findViewById(R.id.grid_view_toggle);
        gridToggle.setOnClickListener(new ItemButtonClickListener(this, gridToggle));
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group);
        // The filter buttons are added to the group before the individual radio buttons are looked
        // up and before the saved style is checked.
        addFilterButtons(radioGroup);
        categoryRadioButton = (RadioButton) findViewById(R.id.radio_button_category);
        sortRadioButton = (RadioButton) findViewById(R.id.radio_button_sort);
        authorSortRadio = (RadioButton) findViewById(R.id.radio_button_author);
        filterRadioTwo = (RadioButton) findViewById(R.id.radio_button_locally_purchased);
        // The listener is registered before the saved style is applied below. RadioGroup.check
        // fires it when the checked id changes, so the restored style goes through
        // onDisplayTypeChanged just as a user tap would.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                MyBookListActivity.this.onDisplayTypeChanged(group, checkedId);
            }
        });
        searchFilterCell.contentLayout.setOnClickListener(new ActivityToastListener(this));
        searchFilterCell2.contentLayout.setOnClickListener(new ActivityMenuClickListener(this));
        headerLayout = (RelativeLayout) findViewById(R.id.search_view);
        applyCellPadding();
        // The preferences file is named after the package; mode 0 is private. When nothing is
        // stored, TILE_COVER is the default and selects radio_button_author.
        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), 0);
        String displayType = sharedPreferences.getString("MyBookListActivityDisplayType", BookListAdapter.DisplayStyle.TILE_COVER.toString());
        // Each style is mapped to a radio id as written: TITLE to category, TILE_COVER to author,
        // TILE_COVER_LIST to sort, COVER to locally_purchased. A stored string that matches none
        // of them leaves the group unchecked.
        if (BookListAdapter.DisplayStyle.TITLE.toString().equals(displayType)) {
            radioGroup.check(R.id.radio_button_category);
        } else if (BookListAdapter.DisplayStyle.TILE_COVER.toString().equals(displayType)) {
            radioGroup.check(R.id.radio_button_author);
        } else if (BookListAdapter.DisplayStyle.TILE_COVER_LIST.toString().equals(displayType)) {
            radioGroup.check(R.id.radio_button_sort);
        } else if (BookListAdapter.DisplayStyle.COVER.toString().equals(displayType)) {
            radioGroup.check(R.id.radio_button_locally_purchased);
        }
        // The static cache is tried first, then the tree saved by BookshelfListActivity. If both
        // are null, rootNode keeps its current value. The saved tree is cleared afterwards, so it
        // is used only once.
        BookTreeNode root = cachedBookListTree;
        if (root == null) {
            root = BookshelfListActivity.getSavedBookListTree();
        }
        if (root != null) {
            rootNode = root;
        }
        BookshelfListActivity.setSavedBookListTree(null);
        defaultSortMode = loadDefaultSortOrder();
        // The sort order from the saved instance state is used only when it holds the
        // "MyBookListActivity.orderBy" key; otherwise the order stored in preferences is used.
        if (savedInstanceState == null || !savedInstanceState.containsKey("MyBookListActivity.orderBy")) {
            defaultSortMode = SortOrder.findByLabel(readSortOrder(sharedPreferences));
        } else {
            defaultSortMode = SortOrder.findByLabel(readSavedSortOrder(savedInstanceState));
        }
        registerLocalReceiver();
        markResyncNeeded();

        Intent activityIntent = getIntent();
        Parcelable uriParcel = null;
        // The null check covers only this read; later lines call activityIntent directly.
        if (activityIntent != null && activityIntent.hasExtra("intent_key_galnorex3")) {
            uriParcel = activityIntent.getParcelableExtra("intent_key_galnorex3");
        }
        // The assignment happens inside the call, so the tracker and intentUri get the same value,
        // which may be null.
        IntentUriTracker.track(this, intentUri = (Uri) uriParcel);
        if(DebugLog.enabled) {
            DebugLog.log("MyBookListActivity onCreate uri:" + intentUri);
        }
        openedFromViewer = activityIntent.getBooleanExtra(PageViewActivity.hasStartKey, false);
        // From the internal store only a subscription store counts; otherwise the deep link decides.
        boolean isFromBookstore = getIntent().getBooleanExtra("FromInternalStore", false)
                ? activityIntent.getSerializableExtra("StoreKind") == BaseStoreActivity.StoreKind.SUBSCRIPTION
                : (intentUri != null && DeepLinkUtil.isStoreLink(intentUri));
        // Reset here so that, at the end of onCreate, its value reflects only this intent's deep
        // link.
        bookDownloadTask = null;
        String shortcutAction = getIntent().getStringExtra("shortcut");
        // A shortcut action is honoured only when LaunchState.launchedFromShortcut is also set.
        // Any running download is cancelled first. For "bookshelf" or "store" the matching screen
        // is opened; any other action clears the flag.
        if (!StringUtil.isEmpty(shortcutAction) && LaunchState.launchedFromShortcut) {
            AppSettings.prepareShortcut(this);
            if (BookDownloader.isDownloading()) {
                DebugLog.info("BookshelfListActivity CancelDownload");
                BookDownloader.cancelDownload(hostActivity);
            }
            if (shortcutAction.equals("bookshelf")) {
                BookshelfListActivity.launch(BookshelfListActivity.class, this, activityIntent);
            } else if (shortcutAction.equals("store")) {
                StoreLauncher.open(this);
            } else {
                LaunchState.launchedFromShortcut = false;
            }
        }
        AppSettings.clearPendingState(this);
        // Example: host "viewer" builds a DeepLinkCallback, sets skipStartupCheck and clears
        // initialized. Host "book_list" builds the callback but sets those flags only if
        // DeepLinkUtil.isReadLink accepts the Uri. Any other host builds no callback.
        if (activityIntent.hasExtra("intent_key_galnorex3")) {

            String contentId = intentUri.getQueryParameter("id");
            String targetUuid = intentUri.getQueryParameter("uuid");
            DeepLinkCallback statusResult = null;
            if (intentUri.getHost().equals("book_list")
                    || intentUri.getHost().equals("viewer")
                    || intentUri.getHost().equals("viewer_sample")
                    || DeepLinkUtil.isStoreLink(intentUri)) {
                if (intentUri.getHost().equals("viewer")
                        || intentUri.getHost().equals("viewer_sample")
                        || DeepLinkUtil.isStoreLink(intentUri)
                        || DeepLinkUtil.isReadLink(intentUri)) {
                    LaunchState.skipStartupCheck = true;
                    initialized = false;
                }
                statusResult = new DeepLinkCallback(this, targetUuid);
            }
            // The login-check task needs a callback plus a non-empty uuid and id; if any of them
            // is missing, bookDownloadTask stays null.
            if (statusResult != null && !StringUtil.isEmpty(targetUuid) && !StringUtil.isEmpty(contentId)) {
                autoOpenEnabled = false;
                bookDownloadTask = new LoginCheckTask(this, contentId, statusResult, new Handler());
            }
        }
        // After removal, later reads of getIntent() in this instance no longer see the deep link.
        activityIntent.removeExtra("intent_key_galnorex3");
        // Three paths: if initialized2 is set, only loadTask is cleared; after leaving the viewer,
        // follow-up work runs; otherwise an update task is chosen and run.
        if (initialized2) {
            loadTask = null;
        } else if (getIntent().getBooleanExtra("ExitViewer", false)) {
            LaunchState.skipStartupCheck = true;
            DebugLog.log("zzz EXIT_VIEWER");
            if (getIntent().getBooleanExtra("StartReadingBook", false)) {
                autoOpenEnabled = false;
            }
            if (getIntent().getBooleanExtra("DownloadNotice", false)) {
                LaunchState.skipStartupCheck = false;
                AppSettings.setDownloadNotice(this, Boolean.TRUE);
            }
            // refreshData is posted 300 ms later on handler2, so it runs after onCreate has
            // returned, while the progress dialog is showing.
            showProgressDialog();
            handler2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MyBookListActivity.this.refreshData();
                }
            }, 300L);
            // Each follow-up extra is removed before it is acted on, so the same intent does not
            // repeat the work. Only the first matching flag in this chain is handled.
            if (getIntent().getBooleanExtra("StartSubscDownload", false)) {
                getIntent().removeExtra("StartSubscDownload");
                // With no connection, a short toast (duration 0) is shown and onCreate returns at
                // once, so the reset of initialized at the end is not reached.
                if (!NetworkUtil.isConnected(hostActivity)) {
                    Toast.makeText(hostActivity, R.string.sr_Not_Connection, 0).show();
                    return;
                } else if (intentUri != null) {
                    String id = intentUri.getQueryParameter("id");
                    String uuid = intentUri.getQueryParameter("uuid");
                    // A deep link without an id starts nothing here; with an id, a login check
                    // runs with SubscDownloadCallback and the uuid, which may be null.
                    if (!TextUtils.isEmpty(id)) {
                        new LoginCheckTask(this, id, new SubscDownloadCallback(this, uuid), new Handler(), false).executeSerially(new Void[0]);
                    }
                } else {
                    // With no Uri, all courses are checked. If any result is SUCCESS_ENTRY, the
                    // subscribed books are loaded; otherwise a long toast (duration 1) is shown.
                    // The entry results are shown in both cases.
                    SubscriptionUtil.checkCourses(hostActivity, new Handler(), new CourseStatusManager.StatusListener() {
                        @Override
                        public void onFailed(HashMap results) {
                            SubscriptionUtil.showEntryErrors(MyBookListActivity.this.hostActivity, results);
                        }

                        @Override
                        public void onSucceeded(HashMap results) {
                            CourseStatusManager statusManager = new CourseStatusManager();
                            boolean success = statusManager.anyResultIs(results, CourseStatusManager.EntryResult.SUCCESS_ENTRY);
                            if (success) {
                                MyBookListActivity.this.loadSubscribedBooks();
                                SubscriptionUtil.showEntryResults(MyBookListActivity.this.hostActivity, results);
                                return;
                            }
                            Toast.makeText(MyBookListActivity.this.hostActivity, R.string.sr_Subscription_Already_Downloaded_NORegister, 1).show();
                            SubscriptionUtil.showEntryResults(MyBookListActivity.this.hostActivity, results);
                        }
                    });
                }
            } else if (getIntent().getBooleanExtra("StartReadingBook", false)) {
                getIntent().removeExtra("StartReadingBook");
                busy = true;
                String bookUuid = getIntent().getStringExtra("ContinuedBookUuid");
                BookEntry2 entry = BookRepository.findByUuid(bookUuid);
                // In recovery after a crash or restart, a missing entry leads to no action here.
                if (getIntent().getBooleanExtra("RecoverProcess", false)) {
                    if (entry != null) {
                        BookDownloader.prepareDownload();
                        if (StorageType.CUSTOM_STORAGE == AppSettings.getStorageType(getApplicationContext())) {
                            String lastStoragePath = AppSettings.getLastStoragePath(getApplicationContext());
                            String currentStoragePath = StorageUtil.getCurrentStoragePath(getApplicationContext());
                            // The custom storage location changed since the book was opened.
                            if (!StringUtil.isEmpty(lastStoragePath) && !lastStoragePath.equalsIgnoreCase(currentStoragePath)) {
                                // The book is downloaded again only if its file is not available
                                // at the current location. The storage-changed notice is always
                                // shown, and onCreate returns.
                                if (!entry.isFileAvailable(hostActivity) && AppSettings.getStorageType(hostActivity) != null) {
                                    BookDownloader.startDownload(entry.getVersion(), ProductInfo.ProductType.PRODUCT_NORMAL_BOOK, hostActivity);
                                }
                                AppSettings.showStorageChanged(hostActivity);
                                return;
                            }
                        }
                        AppSettings.clearPendingState(hostActivity);
                        prepareBookOpen();
                        // The loader is created before the subscription check because the
                        // anonymous listener captures it and runs it on success. It must be
                        // effectively final to be captured.
                        BookVersionLoader versionLoader = new BookVersionLoader(hostActivity, new RecoverVersionCallback(this, entry));
                        // Subscription books need their course confirmed first. All NO_ENTRY
                        // results mark the subscription as lapsed, any LOGIN_FAILED starts login,
                        // and any other failure just refreshes the list.
                        if (entry.isSubscription()) {
                            SubscriptionUtil.checkBook(hostActivity, entry.getVersion(), handler2, new CourseStatusManager.StatusListener() {
                                @Override
                                public void onFailed(HashMap results) {
                                    CourseStatusManager statusManager = new CourseStatusManager();
                                    if (statusManager.allResultsAre(results, CourseStatusManager.EntryResult.NO_ENTRY)) {
                                        MyBookListActivity.this.updateSubscriptionState(false);
                                    } else if (statusManager.anyResultIs(results, CourseStatusManager.EntryResult.LOGIN_FAILED)) {
                                        AppInitializer.startLogin(MyBookListActivity.this.hostActivity);
                                    } else {
                                        MyBookListActivity.this.refreshData();
                                    }
                                }

                                @Override
                                public void onSucceeded(HashMap results) {
                                    versionLoader.executeSerially(new Void[0]);
                                }
                            });
                        } else {
                            versionLoader.executeSerially(new Void[0]);
                        }
                    }
                } else {
                    String bookUuid2 = getIntent().getStringExtra("ContinuedBookUuid");
                    BookEntry2 entry2 = BookRepository.findByUuid(bookUuid2);
                    boolean fromStore = getIntent().getBooleanExtra("FromInternalStore", false);
                    if (entry2 != null) {
                        // From the subscription store, a version-up task runs first and
                        // StoreBookOpenListener opens the entry. From another in-app store, a
                        // subscription entry gets rating and page total set to 1 and is saved, its
                        // BookInfoDao row is deleted, and then it opens.
                        if (fromStore) {
                            if (isFromBookstore) {
                                ProgressOverlay.update(hostActivity, false);
                                new BookListVersionUpTask(BookRepository, null, this, new StoreBookOpenListener(this, entry2), false, true).executeSerially(new Void[0]);
                            } else {
                                if (entry2.isSubscription()) {
                                    entry2.setRating(1);
                                    entry2.setPageTotal(1);
                                    BookRepository.saveBook(entry2, null);
                                    new BookInfoDao(database).deleteByUuid(entry2.getVersion());
                                }
                                openBook(entry2.getVersion(), true);
                            }
                        } else if (entry2.isSubscription()) {

                            SubscriptionUtil.checkBook(hostActivity, entry2.getVersion(), handler2, new CourseStatusManager.StatusListener() {
                                @Override
                                public void onFailed(HashMap results) {
                                    CourseStatusManager statusManager = new CourseStatusManager();
                                    if (statusManager.allResultsAre(results, CourseStatusManager.EntryResult.NO_ENTRY)) {
                                        MyBookListActivity.this.updateSubscriptionState(false);
                                    } else if (statusManager.anyResultIs(results, CourseStatusManager.EntryResult.LOGIN_FAILED)) {
                                        AppInitializer.startLogin(MyBookListActivity.this.hostActivity);
                                    } else {
                                        MyBookListActivity.this.refreshData();
                                    }
                                }

                                @Override
                                public void onSucceeded(HashMap results) {
                                    MyBookListActivity.this.openBook(entry2.getVersion(), true);
                                }
                            });

                        } else {
                            openBook(entry2.getVersion(), true);
                        }
                    } else if (fromStore) {
                        if (isFromBookstore) {
                            new BookListVersionUpTask(BookRepository, null, this, new StoreUuidOpenListener(this, bookUuid2), false, true).executeSerially(new Void[0]);
                        } else {
                            openBookByUuid(bookUuid2, true, true);
                        }
                    }
                }
            } else if (getIntent().getBooleanExtra("jp.galnorex.kreader.android.epub.FROM_NOTIFICATION", false)) {
                getIntent().removeExtra("jp.galnorex.kreader.android.epub.FROM_NOTIFICATION");
                // The broadcast action asks the download service to stop. The startup check is
                // skipped and the download notice is turned on.
                Intent stopService = new Intent();
                stopService.setAction("jp.galnorex.kreader.android.epub.SEND_STOP_SERVICE");
                sendBroadcast(stopService);
                LaunchState.skipStartupCheck = true;
                AppSettings.setDownloadNotice(this, Boolean.TRUE);
            } else if (getIntent().getBooleanExtra("PreviousBookDownload", false)) {
                getIntent().removeExtra("PreviousBookDownload");
                String contentUuid = getIntent().getStringExtra("ContinuedBookUuid");
                BookEntry2 entry22 = BookRepository.findByUuid(contentUuid);
                // For a book already downloaded, a course out of period shows a dialog and
                // returns; a readable BookRecord is made available at once; any other entry goes
                // through BookFileChecker first. A book not yet downloaded starts a
                // ReservationInfo.
                if (BookDownloader.hasDownloaded(contentUuid, ProductInfo.ProductType.PRODUCT_NORMAL_BOOK)) {
                    if (entry22.isOutOfCoursePeriod()) {
                        new AlertDialog.Builder(this).setMessage(R.string.sub_course_period).setPositiveButton(R.string.button_yes, new DialogClickForwarder()).setOnKeyListener(new DialogKeyForwarder()).show();
                        return;
                    } else {
                        if ((entry22 instanceof BookRecord) && ((BookRecord) entry22).isReadable(hostActivity)) {
                            ensureBookAvailable(entry22, ProductInfo.ProductType.PRODUCT_NORMAL_BOOK);
                        } else {
                            BookFileChecker.check(contentUuid, this, new PreviousBookCheckCallback(this, entry22));
                        }
                    }
                } else {
                    adapter2 = new ReservationInfo(entry22, true);
                    adapter2.start();
                }
            } else if (getIntent().getBooleanExtra("RecoverProcess", false)) {
                getIntent().removeExtra("RecoverProcess");
                // The "bookListAutoUpdate" preference defaults to true, so the update runs unless
                // it was turned off.
                boolean isAutoUpdate = getApplicationContext().getSharedPreferences("bookListAutoUpdate", 0).getBoolean("bookListAutoUpdate", true);
                if (isAutoUpdate) {
                    new BookListVersionUpTask(BookRepository, null, this, new RecoverUpdateListener(this)).executeSerially(new Void[0]);
                }
            }
        } else {
            loadTask = null;
            // Priority is Restoration, then Reservation, then a retry when initialized is still
            // set, then the auto-update preference. Example: an intent with both Restoration and
            // Reservation set gets only MyBookSyncTask.
            if (getIntent().getBooleanExtra("Restoration", false)) {
                DebugLog.log("zzz BOOKSHELF_RESTORATION");
                LaunchState.skipStartupCheck = true;
                loadTask = new MyBookSyncTask(BookRepository, readingDataSource, this);
            } else if (getIntent().getBooleanExtra("Reservation", false)) {
                DebugLog.log("zzz RESERVATION_DOWNLOAD");
                reservationDownload = true;
                LaunchState.skipStartupCheck = true;
                loadTask = new BookListVersionUpTask(BookRepository, null, this, new ReservationUpdateListener());
            } else if (initialized) {
                DebugLog.log("zzz retry");
                LaunchState.skipStartupCheck = true;
                loadTask = new BookListVersionUpTask(BookRepository, null, this, new RetryUpdateListener(this));
            } else {
                boolean isAutoUpdate2 = getApplicationContext().getSharedPreferences("bookListAutoUpdate", 0).getBoolean("bookListAutoUpdate", true);
                if (isAutoUpdate2) {
                    loadTask = new BookListVersionUpTask(BookRepository, null, this, new AutoUpdateListener(this));
                }
                if (getIntent().getBooleanExtra("BookshelfSetRestoration", false)) {
                    // The null click listener means the button only closes the dialog.
                    new AlertDialog.Builder(this).setMessage(R.string.sr_First_Launch_bookshelf).setPositiveButton(R.string.button_yes, null).show();
                }
            }
            if (loadTask != null) {
                if (intentUri != null) {
                    boolean isContentNotDownloaded;
                    String uuid2 = intentUri.getQueryParameter("uuid");
                    BookEntry2 entry3 = BookRepository.findByUuid(uuid2);
                    // isContentNotDownloaded is false for a known non-subscription entry and
                    // otherwise copies isFromBookstore. Example: an unknown uuid opened from the
                    // subscription store gives true, so the course check runs before the update.
                    if (entry3 != null && !entry3.isSubscription()) {
                        isContentNotDownloaded = false;
                    } else {
                        isContentNotDownloaded = isFromBookstore;
                    }
                    // Guest or suspended accounts, and links that need no check, run the update at
                    // once.
                    if (AccountStatus.isGuest(this) || AccountStatus.isSuspended(this) || !isContentNotDownloaded) {
                        loadTask.executeSerially(new Void[0]);
                    } else {
                        // On failure, a long toast is posted through runOnUiThread only when every
                        // result is NO_ENTRY, and the list is refreshed in every failure case. On
                        // success, loadTask is read from the field and run.
                        CourseStatusManager.StatusListener listener = new CourseStatusManager.StatusListener() {
                            @Override
                            public void onFailed(HashMap results) {
                                CourseStatusManager statusManager = new CourseStatusManager();
                                if (statusManager.allResultsAre(results, CourseStatusManager.EntryResult.NO_ENTRY)) {
                                    MyBookListActivity.this.hostActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(MyBookListActivity.this.hostActivity, MyBookListActivity.this.getString(R.string.sr_Subscription_Already_Downloaded_NORegister), 1).show();
                                        }
                                    });
                                }
                                MyBookListActivity.this.refreshData();
                            }

                            @Override
                            public void onSucceeded(HashMap results) {
                                MyBookListActivity.this.loadTask.executeSerially(new Void[0]);
                            }
                        };
                        // The list is refreshed before the check. This branch is reached only when
                        // entry3 is null or is a subscription, so exactly one of the two checks
                        // below starts.
                        refreshBooks();
                        if (entry3 == null) {
                            SubscriptionUtil.checkNewBook(this, uuid2, true, handler2, listener);
                        } else if (entry3.isSubscription()) {
                            SubscriptionUtil.checkBook(this, uuid2, handler2, listener);
                        }
                    }
                } else {
                    loadTask.executeSerially(new Void[0]);
                }
            } else {
                // No update task was chosen, so the auto-update preference is off. A pending deep
                // link still gets an update with PendingDownloadUpdateListener; otherwise a
                // background version check starts and the list is refreshed.
                DebugLog.log("zzz service null");
                if (bookDownloadTask != null) {
                    loadTask = new BookListVersionUpTask(BookRepository, null, this, new PendingDownloadUpdateListener(this));
                    loadTask.executeSerially(new Void[0]);
                } else {
                    BookVersionChecker.startCheck(this.getApplicationContext(), true, false);
                    refreshData();
                }
            }
        }
        // Cleared on every path that reaches the end of onCreate, so the retry branch applies only
        // to a later instance created while the flag was still set.
        initialized = false;
    }
}
