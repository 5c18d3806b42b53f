/*
 * Lists each shelf returned by loadAllShelves as a checkable row and applies one shelf design,
 * designId from the launching intent, to the checked shelves. onCreate opens a writable database,
 * builds one string map per shelf in loadItems, and binds those maps through a SimpleAdapter whose
 * anonymous binder fills the texts, the check box and a thumbnail. Row and check box clicks flip a
 * map's "isChecked" value and mirror it into checkedItems, keyed by shelf id; the apply button
 * hands a copy of that map to ShelfSkinApplyTask. The thumbnail toggle is stored in preferences,
 * and its visibility is what isDownloaded reports to the binder. Moving a shelf rewrites every
 * row's order in one transaction and rebuilds itemList in place.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

import app.sync.BookEntry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.db.BookDatabase;
import app.db.BookshelfDao2;
import app.db.BookshelfStore2;
import app.db.DatabaseHelper;
import app.db.SkinDao2;
import app.dialog.DialogUtils;
import app.net.EpubException;
import app.bookshelf.ui.BookInfoSource;
import app.sync.LoginCheckTask;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.BookListActivity;
import jp.galnorex.kreader.android.epub.books.BookListAdapter;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AutoSyncBookshelfManager;
import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.DownloadActionReceiver;
import jp.galnorex.kreader.android.epub.support.ImageLoader;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.BookListHost;
import jp.galnorex.kreader.android.epub.support.ListViewHelper;
import jp.galnorex.kreader.android.epub.support.UiContextProvider;
import jp.galnorex.kreader.android.epub.support.UiHandlerHost;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.support.LoginPrompts;
import jp.galnorex.kreader.android.epub.support.ScreenUtils;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.EpubViewerSettings;
import jp.galnorex.kreader.android.epub.widget.CustomDrawerLayout;
import jp.galnorex.kreader.android.epub.widget.Notifier;

import util001.framework.init.AppStrings;

/**
 * The activity answers the list host interfaces itself from listView, its window and its views,
 * while several DAO and book list lookups return null or fixed values here.
 */
public class BookshelfApplyActivity extends BookshelfListActivity implements UiContextProvider, ListViewHelper, BookListHost, UiHandlerHost, BookshelfBinder.Checker {

    /**
     * Set to this activity in onCreate; getBookshelfListActivity returns it, so it is null until
     * onCreate reaches setParentActivity.
     */
    private BookshelfApplyActivity parentActivity = null;
    /**
     * Shelf id string to row map, holding the same map objects that sit in itemList when they are
     * added. It is created after the first loadItems call, so that call sees null and no row
     * starts checked.
     */
    private LinkedHashMap checkedItems;
    private SimpleAdapter listAdapter;
    /**
     * Compared with each row's "skinId" in collectItemsForSkin and passed to every
     * ShelfSkinApplyTask started here.
     */
    private String designId;

    /**
     * Registered in onResume and unregistered in onPause, so each registration has a matching
     * removal.
     */
    private DownloadActionReceiver receiver = new DownloadActionReceiver(this);
    private final BookshelfDragController dragController = new BookshelfDragController(this);
    private DatabaseHelper dbHelper;
    private BookshelfDao2 bookshelfDao;
    private BookDatabase bookDao;
    private SkinDao2 skinDao;
    private SQLiteDatabase database;
    private CustomDrawerLayout drawerLayout;

    /**
     * Static, and replaced by every createAdapter call, so it holds the binder of the most
     * recently built adapter.
     */
    static BookshelfBinder viewBinder;

    // List items for the listView.
    protected List itemList;
    /**
     * Paired by index with ITEM_VIEW_IDS: SimpleAdapter binds the value under key i into view i,
     * for example "count" into shelfItemCount. The order matters because the binder reads the
     * isBundle and thumbnailImageUrl text views when the "skinId" key arrives, so both must come
     * before it.
     */
    static final String[] ITEM_KEYS = {"name", "id", "count", "isBundle", "thumbnailImageUrl",
            "skinId","isChecked"};
    static final int[] ITEM_VIEW_IDS = {
            R.id.shelfItemName, R.id.shelfItemId, R.id.shelfItemCount, R.id.isBundle,
            R.id.thumbnailImageUrl, R.id.skinId,R.id.isChecked
    };

    /**
     * On create.
     */


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(ApplicationStatus.appTitle);
        setContentView(R.layout.activity_bookshelf_apply);

        // One writable database is shared by the three DAOs and by every apply task started here;
        // dbHelper is closed in onDestroy.
        dbHelper = new DatabaseHelper(getApplicationContext());
        database = dbHelper.getWritableDatabase();
        this.bookshelfDao = new BookshelfDao2(database);
        this.bookDao = new BookDatabase(this, database);
        this.skinDao = new SkinDao2(database);
        designId = getIntent().getStringExtra("select_bookshelf_design_id");
        Uri uri = null;
        // When the intent carries this URI, a non-empty "id" query parameter starts a
        // LoginCheckTask; both callbacks take no action, so the result does not change this
        // screen.
        if (getIntent().hasExtra("intent_key_galnorex3")) {
            uri = getIntent().getParcelableExtra("intent_key_galnorex3");
            final String book_no = uri.getQueryParameter("id");
            if (!TextUtils.isEmpty(book_no)){
                LoginCheckTask task = new LoginCheckTask(this, book_no, new LoginCheckTask.LoginCallback() {
                    @Override
                    public void onProceed() {
                    }

                    @Override
                    public void onLoginFailed() {

                    }
                },new Handler());
                task.executeSerially(new Void[0]);
            }
        }

        // Setup list view.
        listView = (ListView) findViewById(R.id.shelfListView);
        // A zero cache color hint makes the list draw its rows over a transparent background while
        // scrolling.
        listView.setCacheColorHint(0);
        itemList = new LinkedList();
        // Runs before checkedItems exists, so every row is loaded with "isChecked" false.
        loadItems();
        listAdapter = createAdapter(this, itemList, 0L);
        listView.setAdapter(listAdapter );
        setParentActivity(this);
        listView.setOnTouchListener(null);
        // With rotation mode on the system picks the orientation; otherwise the saved screen mode
        // is forced. An IllegalStateException from these calls leaves the orientation as it was.
        try {
            if ( getViewerSettings().isRotationModeOfScreen() ) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                setRequestedOrientation(getViewerSettings().getScreenMode());
            }
        } catch (IllegalStateException e) {
        }

        drawerLayout = (CustomDrawerLayout) findViewById(R.id.shelfDrawerLayout);
        // Select-all starts visible and deselect-all hidden; the two handlers swap them.
        findViewById(R.id.selectEnableButton).setVisibility(View.VISIBLE);
        findViewById(R.id.selectDisableButton).setVisibility(View.GONE);
        checkedItems = new LinkedHashMap();
        // With this flag the design is applied at once, without a click, to the shelves whose
        // "skinId" already equals designId.
        boolean firstFlag = getIntent().getBooleanExtra("needApplyOnceFirst",false);
        if (firstFlag){
            new ShelfSkinApplyTask(database , this , collectItemsForSkin(),designId).executeOnThreadPool(new Void[0]);
        }
    }

    /**
     * On start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Restores the thumbnail toggle from preferences each time the screen becomes visible;
        // onPause writes it back.
        updateThumbnailVisibility();
    }
    @Override
    public BookshelfListActivity getBookshelfListActivity() {
        return getParentActivity();
    }
    public BookshelfApplyActivity getParentActivity() {
        return this.parentActivity;
    }

    private void setParentActivity(BookshelfApplyActivity activity) {
        this.parentActivity = activity;

    }
    @Override
    public Context getContextUi() {
        return listView.getContext();
    }

    @Override
    public Resources getResourcesUi() {
        return this.getResources();
    }

    @Override
    public int getFirstVisiblePositionUi() {
        return listView.getFirstVisiblePosition();
    }

    @Override
    public int getLastVisiblePositionUi() {
        return listView.getLastVisiblePosition();
    }

    @Override
    public Handler getUiHandleUi() {
        return handler;
    }

    @Override
    public WindowManager getWindowManagerUi() {
        return (WindowManager) listView.getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public void setPointSelectionUi(int position) {
        // Sets the selection and then sleeps 100 ms on the calling thread.
        listView.setSelection(position);
        try {
            Thread.sleep(100L);
        } catch (InterruptedException ie) {
        }

    }

    @Override
    public int getListViewTop() {
        return listView.getTop();
    }

    @Override
    public int getListViewHeight() {
        return listView.getHeight();
    }

    @Override
    public int getStatusBarHeightUi() {
        // Takes the top of the window's visible display frame as the status bar height, or 0 when
        // the context has no window.
        Rect frame = new Rect();
        Window window = ((Activity) getContextUi()).getWindow();
        if (window != null) {
            window.getDecorView().getWindowVisibleDisplayFrame(frame);
            return frame.top;
        } else {
            return 0;
        }

    }

    @Override
    public View getChildAtPosition(int position) {
        // Turns an adapter position into a child index; for example position 7 with first visible
        // 5 gives child 2. ListView.getChildAt returns null when the position is off screen.
        return listView.getChildAt(position - listView.getFirstVisiblePosition());
    }

    @Override
    public boolean isUiThreadAvailable() {
        // True only when called on the thread of the list context's main looper.
        return Thread.currentThread().equals(listView.getContext().getMainLooper().getThread());
    }

    /**
     * Point to position ui.
     * @param x the x
     * @param y the y
     * @return the int
     */
    @Override
    public int positionForOffset(int x, int y) {
        // Maps a y offset to a list position by dividing its distance from the first visible
        // child's top by that child's height, treating every row as equally tall. Example: first
        // visible 3, child top -20, height 100, y 250 gives offset 270, row 2, position 5. x is
        // not used; -1 means negative y, no child, or a zero height.
        if (y < 0) {
            return -1;
        }
        View view;
        if ((view = getChildAtPosition(getFirstVisiblePositionUi())) == null) {
            return -1;
        }
        int offset = y - view.getTop();
        int height = view.getHeight();
        if (height <= 0) {
            return -1;
        }
        if (KReaderLog.enabled) {
            KReaderLog.debug("pointToPositionUi First:" + getFirstVisiblePositionUi()
                    + AppStrings.LAST_LABEL + getLastVisiblePositionUi()
                    + AppStrings.HEIGHT_LABEL + height + AppStrings.ROW_LABEL + y / height);
        }
        return getFirstVisiblePositionUi() + (offset / height);
    }

    @Override
    public int pointToPosition2(MotionEvent event) {
        // A null event gives -1; otherwise the event's coordinates are truncated to int.
        if (event == null) {
            return -1;
        }
        return positionForOffset((int) event.getX(), (int) event.getY());
    }


    @Override
    public void clearSelection() {
        listView.invalidate();
    }

    public void refreshList() {
        // Row maps are changed in place, so besides notifying, the views are invalidated to make
        // every visible row bind again.
        listAdapter.notifyDataSetChanged();
        listView.invalidateViews();
    }

    private void notifyAdapter() {
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Save bookshelf order.
     */
    public void saveBookshelfOrder() {
        // All rows are written in one transaction; the list index becomes the stored order. Ids
        // starting with "new" are created as shelves instead of updated. If any call throws,
        // endTransaction runs without setTransactionSuccessful and the whole batch is rolled back.
        database.beginTransaction();
        try {
            for (int i = 0, count = itemList.size(); i < count; i++) {
                Map<String, String> shelf = (Map<String, String>) itemList.get(i);
                String strId = shelf.get("id");
                String name = shelf.get("name");
                boolean isAssignedId = strId.startsWith("new");
                if(!isAssignedId){
                    bookshelfDao.updateNameAndOrder(name, i, strId);
                }else{
                    bookshelfDao.createShelf(shelf.get("name"), i, "4");
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        // loadItems appends, so the list is cleared first; reloading makes itemList match the
        // stored rows.
        itemList.clear();
        loadItems();
    }

    @Override
    public void moveShelfItem(int from , int to) {
        // A negative source or target index leaves the list and the database untouched.
        if (from < 0){
            return;
        }
        if (to < 0){
            return;
        }
        // `to` is an index into the list after removal. For example, [A, B, C] with from 0 and to
        // 2 gives [B, C, A]. The new order is saved at once, and the application is flagged dirty
        // and marked for a restart, as the shelf order changed.
        Map item = (Map) itemList.remove(from);
        itemList.add(to,item);
        notifyAdapter();
        // saveBookshelfOrder clears and refills the same itemList object, so the adapter that
        // holds it sees the reloaded rows.
        saveBookshelfOrder();
        ((ApplicationStatus)getApplication()).markDirty();
        ((ApplicationStatus)getApplication()).markRestartRequested();
    }

    /**
     * Open book.
     */
    public void openBook(BookInfoSource bookInfo) {
        // An EpubException from opening the reader is caught and dropped, so the caller gets no
        // signal.
        try {
            bookInfo.openReader(this);
        } catch (EpubException e) {
        }
    }

    @Override
    public boolean isOpened() {
        // Fixed false, so the back key here never takes the edit-finish branch in onKeyDown.
        return false;
    }

    /**
     * Gets the bookshelf dao.
     * @return the bookshelf dao
     */
    @Override
    public BookshelfDao2 getBookshelfDao() {
        // Callers going through the interface get null, not the bookshelfDao field this activity
        // uses itself.
        return null;// no use
    }

    /**
     * Gets the book dao.
     * @return the book dao
     */
    public BookDatabase createLocalBookDao() {
        return null;// no use
    }


    /**
     * Gets the book dao.
     * @return the book dao
     */
    @Override
    public BookshelfStore2 getBookDao() {
        // Returns createLocalBookDao's value, which is null.
        return createLocalBookDao();
    }

    /**
     * Gets the skin dao.
     * @return the skin dao
     */
    @Override
    public SkinDao2 getSkinDao() {
        return null;// no use
    }


    /**
     * On resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(DownloadActionReceiver.ACTION_GALNOREX);
        // RECEIVER_NOT_EXPORTED keeps other apps from sending broadcasts to this receiver.
        registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDownloadStart(String parameter) {
    }

    /**
     * On download addlist.信号受け取り
     *
     * @param parameter the parameter
     */
    @Override
    public void onDownloadAddList(String parameter) {
        // Each download event marks the book list for refresh so it reloads when next shown; a
        // failure also shows a short toast.
        MyBookListActivity.markRefreshNeeded();
    }

    /**
     * On download complete.
     * @param parameter the parameter
     * @param info the info
     */
    @Override
    public void onDownloadComplete(String parameter, BookEntry info) {
        MyBookListActivity.markRefreshNeeded();
    }

    /**
     * On download cancel.
     * @param parameter the parameter
     */
    @Override
    public void onDownloadCancel(String parameter) {
        MyBookListActivity.markRefreshNeeded();
    }

    /**
     * On download cancel complete.
     * @param parameter the parameter
     * @param info the info
     */
    @Override
    public void onDownloadCancelComplete(String parameter, BookEntry info) {
        MyBookListActivity.markRefreshNeeded();
    }

    /**
     * On download failed.
     * @param parameter the parameter
     * @param info the info
     */
    @Override
    public void onDownloadFailed(String parameter, BookEntry info) {
        MyBookListActivity.markRefreshNeeded();
        Toast.makeText(this, R.string.download_failed_001, Toast.LENGTH_SHORT).show();
    }

    /**
     * On pause.
     */
    @Override
    protected void onPause() {
        // Saves the thumbnail toggle, stops any drag in progress, closes the drawer and removes
        // the receiver registered in onResume.
        super.onPause();
        saveThumbnailVisibility();
        dragController.cancelMoveBook();
        drawerLayout.closeDrawers();
        unregisterReceiver(receiver); // 解除
    }

    /**
     * On key down.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back closes an open start drawer and consumes the key; otherwise every key goes to
        // handleKeyDown.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (isOpened()) {
                    onEditFinishButtonClicked(null);
                    return true;
                } else if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawers();
                    return true;
                }
                // Do nothing.
                break;
        }

        return handleKeyDown(keyCode, event);
    }

    /**
     * On restart.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Rebuilds the rows from the database with a new adapter. checkedItems survives, so
        // loadItems marks the same ids checked again, while checkedItems keeps the map objects
        // from before the reload.
        itemList.clear();
        loadItems();
        listAdapter = createAdapter(this, itemList, 0L);
        listView.setAdapter(listAdapter);
    }

    /**
     * On destroy.
     */
    @Override
    protected void onDestroy() {
        // Both branches close the drawers and run destroyActivity; only when the app is not in the
        // foreground is the current dialog dismissed first. The database helper is closed after
        // either branch.
        boolean appInForeground = LoginPrompts.isAppInForeground(this);
        if( appInForeground ){
            drawerLayout.closeDrawers();
            super.destroyActivity();
        } else {
            DialogUtils.dismissCurrent();;

            drawerLayout.closeDrawers();
            super.destroyActivity();
        }
        dbHelper.close();
    }


    /**
     * Enable toolbar buttons.
     */
    @Override
    protected void enableToolbarButtons() {
        // Here enabling the toolbar only cancels any pending book move.
        dragController.cancelMoveBook();
    }

    //
    // Load data for the list.
    //
    protected void loadItems() {
        // Builds one map of strings per shelf, since SimpleAdapter binds text. It only appends, so
        // callers must clear itemList first, as saveBookshelfOrder and onRestart do.
        BookshelfDao2.ShelfSummary[] shelves = bookshelfDao.loadAllShelves();
        int shelfCount = shelves.length;
        for (int i = 0; i < shelfCount; i++) {

            BookshelfDao2.ShelfSummary shelf = shelves[i];

            //プレビューの書籍数表示
            int visibleBookCount = bookshelfDao.countVisibleBooks(this, bookDao, shelf.id);
            // Three skin lookups per shelf: BookshelfSkin for the assets flag, SkinDetail for the
            // maximum book count, and SkinRecord below for the thumbnail URL.
            String skinId = bookshelfDao.getSkinId(shelf.id);

            BookshelfSkin skin = skinDao.newShelfState(getApplicationContext(), skinId);
            SkinDao2.SkinDetail skinDetail = new SkinDao2.SkinDetail();
            skinDetail.skinId = skinId;
            skinDao.loadDetails(skinDetail);

            //本棚名称
            Map item = new HashMap();
            item.put("name", shelf.name);
            //本棚ID
            item.put("id", String.valueOf(shelf.id));
            //本棚の書籍数
            item.put("count", getString(R.string.shelfshare_001, String.valueOf(visibleBookCount), String.valueOf(skinDetail.getMaxBooks())));
            //アセットフラグ
            item.put("isBundle", String.valueOf(skin.isFromAssets()));
            //スキンID
            item.put("skinId", skinId);
            //本棚のサムネイルURL
            SkinDao2.SkinRecord skinRecord = new SkinDao2.SkinRecord();
            skinRecord.skinId = skinId;
            skinDao.load(skinRecord);
            item.put("thumbnailImageUrl", skinRecord.thumbnailImageUrl);
            //チェックボックス
            item.put("isChecked", String.valueOf(false));
            //選択中になっているか
            if (checkedItems != null) {
                for (Object value : checkedItems.values()) {
                    Map map = (Map) value;
                    if(String.valueOf(shelf.id).equals(map.get("id"))) {
                        item.put("isChecked", String.valueOf(true));
                    }
                }
            }
            itemList.add(item);
        }
    }

    public void onClickListItem (View v) {
        // Reads the shelf id from the row's id view and finds the first map with that id. With no
        // match the list is only redrawn. Otherwise the flag flips, for example "false" to "true",
        // and the map is added to checkedItems under its id, or removed when unchecking.
        TextView mText = (TextView) v.findViewById(R.id.shelfItemId);
        String str = mText.getText().toString();
        Map map = null;
        Iterator iterator = itemList.iterator();
        while (iterator.hasNext()){
            Map candidate = (Map) iterator.next();
            boolean select = str.equals(candidate.get("id"));
            if (select) {
                map = candidate;
                break;
            }
        }
        if (map == null){
            refreshList();
            updateApplyButtonState();
            return;
        }
        boolean nowChecked = Boolean.valueOf((String) map.get("isChecked"));
        map.put("isChecked", Boolean.toString(!nowChecked));
        if (nowChecked) {
            checkedItems.remove(map.get("id"));
        } else {
            checkedItems.put((String) map.get("id"), map);
        }
        refreshList();
        updateApplyButtonState();

    }

    public void onClickCheckBox(View v) {
        // The check box's grandparent is taken as the row that holds shelfItemId, so the layout
        // must keep the box two levels below it; the toggle then works as in onClickListItem.
        View parent = (View) v.getParent();
        View son = (View) parent.getParent();
        TextView mText = (TextView) son.findViewById(R.id.shelfItemId);
        String str = mText.getText().toString();
        Map map = null;
        Iterator iterator = itemList.iterator();
        while (iterator.hasNext()){
            Map candidate = (Map) iterator.next();
            boolean select = str.equals(candidate.get("id"));
            if (select) {
                map = candidate;
                break;
            }
        }
        if (map == null){
            refreshList();
            updateApplyButtonState();
            return;
        }
        boolean nowChecked = Boolean.valueOf((String) map.get("isChecked"));
        map.put("isChecked", Boolean.toString(!nowChecked));
        if (nowChecked) {
            checkedItems.remove(map.get("id"));
        } else {
            checkedItems.put((String) map.get("id"), map);
        }
        refreshList();
        updateApplyButtonState();
    }

    /**
     * チェックボックスが一つでもtrueかのチェック
     */

    private void updateApplyButtonState() {
        // Enabled when at least one row's "isChecked" parses as true; it reads itemList, not
        // checkedItems, and a missing value counts as false.
        boolean canApply = false;
        for (Object itemObj : itemList) {
            Map item = (Map) itemObj;
            boolean isChecked = Boolean.valueOf((String) item.get("isChecked"));
            if (isChecked) {
                canApply = true;
                break;
            }
        }
        findViewById(R.id.applyShelfButton).setEnabled(canApply);
    }

    public void onBookshelfApplyButton(View v) throws CloneNotSupportedException {
        // Shows the start notice, then passes the task a shallow copy of checkedItems, so later
        // clicks do not change which shelves the running task gets, though the row maps are
        // shared. The AutoSyncBookshelfManager instance is fetched and not kept.
        Notifier.show(this, getText(R.string.bookshelf_screen_start_apply_design_message), getClass().getName(),
                getText(R.string.dialog_title_confirmation));
        AutoSyncBookshelfManager.getInstance(this);
        LinkedHashMap clonedItems = (LinkedHashMap) checkedItems.clone();
        new ShelfSkinApplyTask(database, this, clonedItems,designId).executeOnThreadPool(new Void[0]);
    }

    // Collects the shelves that use the selected design.
    private LinkedHashMap collectItemsForSkin() {
        // Keyed by shelf id in list order. A null designId matches no row, giving an empty map.
        LinkedHashMap checkedItemsForSkin = new LinkedHashMap<>();
        for (Object itemObj : itemList) {
            Map item = (Map) itemObj;
            String skinId = (String) item.get("skinId");
            boolean matches = skinId.equals(designId);
            if (matches){
                checkedItemsForSkin.put((String) item.get("id"), item);
            }
        }
        return checkedItemsForSkin;
    }

    private void updateThumbnailVisibility() {
        // The preference defaults to true. A stored false shows the "off" layout, which makes
        // isDownloaded return false.
        SharedPreferences pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        boolean isThumbnail = pref.getBoolean("BookshelfListActivity.isVisibleThumbnail", true);
        if (!isThumbnail) {
            findViewById(R.id.thumbnail_off_checked_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.thumbnail_on_checked_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.thumbnail_off_checked_layout).setVisibility(View.GONE);
            findViewById(R.id.thumbnail_on_checked_layout).setVisibility(View.VISIBLE);
        }
    }

    private void saveThumbnailVisibility() {
        SharedPreferences pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Stores what isDownloaded reports, so the next onStart restores the same layout.
        boolean isDownloaded = isDownloaded();
        editor.putBoolean("BookshelfListActivity.isVisibleThumbnail", isDownloaded);
        editor.apply();
    }
    @Override
    public boolean isDownloaded() {
        // The anonymous binder gets this activity in its constructor, and the activity implements
        // BookshelfBinder.Checker. True means thumbnails are drawn: assets skins from their
        // images, other skins from their URL or the placeholder.
        return findViewById(R.id.thumbnail_off_checked_layout).getVisibility() == View.GONE;
    }

    public void onAllSelectButtonClicked(View v) {
        // Marks every row and puts each into checkedItems, then shows deselect-all in place of
        // select-all.
        for (Object itemObj : itemList) {
            Map item = (Map) itemObj;
            item.put("isChecked" ,String.valueOf(true));
            checkedItems.put((String) item.get("id"), item);
        }
        refreshList();
        findViewById(R.id.selectEnableButton).setVisibility(View.GONE);
        findViewById(R.id.selectDisableButton).setVisibility(View.VISIBLE);
        updateApplyButtonState();

    }

    public void onAllDeselectButtonClicked(View v) {
        // Clears every row and removes each row's id from checkedItems, then shows select-all
        // again.
        for (Object itemObj : itemList) {
            Map item = (Map) itemObj;
            item.put("isChecked" ,String.valueOf(false));
            checkedItems.remove(item.get("id"));
        }
        refreshList();
        findViewById(R.id.selectEnableButton).setVisibility(View.VISIBLE);
        findViewById(R.id.selectDisableButton).setVisibility(View.GONE);
        updateApplyButtonState();
    }

    public void onThumbnailOffButtonClicked(View v) {
        // Redraws and hides the "off" layout, so isDownloaded becomes true and rows show
        // thumbnails; the "on" button does the reverse.
        refreshList();
        findViewById(R.id.thumbnail_off_checked_layout).setVisibility(View.GONE);
        findViewById(R.id.thumbnail_on_checked_layout).setVisibility(View.VISIBLE);
    }

    public void onThumbnailOnButtonClicked(View v) {
        refreshList();
        findViewById(R.id.thumbnail_off_checked_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.thumbnail_on_checked_layout).setVisibility(View.GONE);
    }

    @Override
    public TextView findLabel(View baseView) {
        // Returns a new, detached TextView rather than one from the row; a null base view gives
        // null.
        if (baseView == null) {
            return null;
        }
        return new TextView(getContextUi());
    }
    @Override
    public TextView findSubtitle(View baseView) {
        if (baseView == null) {
            return null;
        }
        return new TextView(getContextUi());
    }

    @Override
    public boolean isPositionSelectable(int position) {
        // Every position counts as selectable.
        return true;
    }

    @Override
    public BookListActivity getBookListActivity() {
        return null;
    }

    @Override
    public BookListAdapter getBookListAdapter() {
        return null;
    }

    @Override
    public int getHeaderTabsHeightUi() {
        FrameLayout header_tabs = (FrameLayout) findViewById(R.id.header_tabs);
        // Uses the header's measured height, or 47 scaled by LayoutUtils when there is no header
        // view.
        return (header_tabs != null) ? header_tabs.getHeight() : (int) LayoutUtils.getAdjustedDimen(47.0F, getContextUi());
    }

    @Override
    public EpubViewerSettings getViewerSettings() {
        return ((ApplicationStatus) getApplication()).getViewerSettings();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    public SimpleAdapter createAdapter(Context context, List list, final Long categoryId) {
        // Every call installs a new binder in the static viewBinder; callers here pass 0L as the
        // category id.
        SimpleAdapter adapter = new SimpleAdapter(context, list, R.layout.app_shelf_000_list_item, ITEM_KEYS, ITEM_VIEW_IDS);
        viewBinder = new BookshelfBinder(categoryId, this, getApplicationContext()) {

            private boolean isBundle;
            private String skinId;
            private final Context appContext = BookshelfApplyActivity.this.getApplicationContext();

            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                switch (view.getId()) {
                    case R.id.isBundle:
                        TextView isBundle = ((TextView) ((View) view.getParent()).findViewById(R.id.isBundle));
                        isBundle.setText(textRepresentation);
                        break;
                }

                switch (view.getId()) {
                    case R.id.thumbnailImageUrl:
                        TextView thumbnailImageUrl = ((TextView) ((View) view.getParent()).findViewById(R.id.thumbnailImageUrl));
                        thumbnailImageUrl.setText(textRepresentation);
                        break;
                }

                switch (view.getId()) {
                    case R.id.shelfItemId:
                        TextView shelfItemId = ((TextView) ((View) view.getParent()).findViewById(R.id.shelfItemId));
                        shelfItemId.setText(textRepresentation);
                        break;
                }

                switch (view.getId()) {
                    case R.id.shelfItemId:
                        TextView shelfItemId = ((TextView) ((View) view.getParent()).findViewById(R.id.shelfItemId));
                        shelfItemId.setText(textRepresentation);
                        break;
                }

                switch (view.getId()) {
                    case R.id.shelfItemName:
                        TextView shelfItemName = ((TextView) ((View) view.getParent()).findViewById(R.id.shelfItemName));
                        shelfItemName.setText(textRepresentation);
                        break;
                }

                switch (view.getId()) {
                    case R.id.shelfItemCount:
                        TextView bookCosumption = ((TextView) ((View) view.getParent()).findViewById(R.id.shelfItemCount));
                        bookCosumption.setText(textRepresentation);
                        break;
                }

                switch (view.getId()) {
                    case R.id.isChecked:
                        KReaderLog.debug("checkBox1:" + textRepresentation);
                        KReaderLog.debug("checkBox1:" + Boolean.valueOf(textRepresentation));
                        CheckBox checkBox = (CheckBox) ((View) view.getParent()).findViewById(R.id.isChecked);
                        checkBox.setChecked(Boolean.valueOf(textRepresentation));
                        break;
                }


                // On the id key the name is set to one ellipsized line, and the whole row is made
                // INVISIBLE when the drag state reports it hidden.
                switch (view.getId()) {
                    case R.id.shelfItemId:
                        TextView nameView = (TextView) ((View) view.getParent()).findViewById(R.id.shelfItemName);
                        nameView.setMaxLines(1);
                        nameView.setHorizontallyScrolling(true);
                        nameView.setEllipsize(TextUtils.TruncateAt.END);
                        nameView.setVisibility(View.VISIBLE);
                        boolean hidden;

                        View parent = (View) view.getParent();
                        if (parent == null) {
                            break;
                        }
                        hidden = bookshelfListener.dragState.isHidden(parent);
                        if (hidden) {
                            parent.setVisibility(View.INVISIBLE);
                        } else {
                            parent.setVisibility(View.VISIBLE);
                        }
                        break;
                }

                switch (view.getId()) {
                    case R.id.isBundle:
                        KReaderLog.debug("IsBundle " + textRepresentation);
                        // This field keeps the last isBundle value for openSkinStream, while the
                        // branches below use the local value read back from the row's text view.
                        isBundle = Boolean.valueOf(textRepresentation);
                        break;
                }

                ImageView defaultImageView = (ImageView) ((View) view.getParent()).findViewById(R.id.thumbnail_image_view);

                // Every key other than "skinId" ends here.
                if (view.getId() != R.id.skinId) {
                    return true;
                }
                KReaderLog.debug("SkinId" + textRepresentation);
                skinId = textRepresentation;

                boolean isBundle = Boolean.valueOf(String.valueOf(((TextView) ((View) view.getParent()).findViewById(R.id.isBundle)).getText()));
                String thumbnailImageUrl = String.valueOf(((TextView) ((View) view.getParent()).findViewById(R.id.thumbnailImageUrl)).getText());

                boolean nowDesignContainsBookshelf = getChecker().isDownloaded();
                // Thumbnails on and an assets skin: the bitmap comes from the shared image cache
                // keyed by skin id, decoded only on a miss.
                if (nowDesignContainsBookshelf && isBundle) {
                    InputStream is = null;
                    try {
                        Bitmap cacheImage = BookshelfBinder.getImageCache().get(textRepresentation);
                        if (cacheImage == null) {
                            if (KReaderLog.enabled) KReaderLog.error("resources image cache : " + textRepresentation);
                            int thum_view_width = defaultImageView.getLayoutParams().width;
                            int thum_view_height = defaultImageView.getLayoutParams().height;

                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            is = openSkinStream(this.isBundle , skinId);
                            // The first decode reads only the dimensions and uses up the stream,
                            // so it is closed and opened again for the real decode.
                            opts.inJustDecodeBounds = true;
                            BitmapFactory.decodeStream(is, null, opts);
                            is.close();
                            is = openSkinStream(this.isBundle , skinId);

                            // An image within the thumbnail view's size is decoded whole.
                            // Otherwise the sample size is the larger integer ratio: a 400 wide,
                            // 900 high image for a 150 by 214 view gives 900/214 = 4 and 400/150 =
                            // 2, so 4.
                            if (opts.outHeight <= thum_view_height && opts.outWidth <= thum_view_width) {
                                cacheImage = BitmapFactory.decodeStream(is);
                            } else {
                                int sampleSizeX = (int) Math.floor(opts.outHeight / thum_view_height);
                                int sampleSizeY = (int) Math.floor(opts.outWidth / thum_view_width);
                                int ratio = sampleSizeX > sampleSizeY ? sampleSizeX : sampleSizeY;

                                BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
                                decodeOpts.inPurgeable = true;
                                decodeOpts.inSampleSize = ratio;
                                decodeOpts.inJustDecodeBounds = false;
                                cacheImage = BitmapFactory.decodeStream(is, null, decodeOpts);
                            }

                            // Cached under the skin id, so later rows using the same skin skip
                            // decoding.
                            BookshelfBinder.getImageCache().put(textRepresentation, cacheImage);
                        }

                        defaultImageView.setImageBitmap(cacheImage);
                    } catch (IOException e) {
                        if (KReaderLog.enabled) KReaderLog.error("failed to open skin image");
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException ie) {
                                if (KReaderLog.enabled) KReaderLog.info("failed to close sream", ie);
                            }
                        }
                    }

                    ((View) view.getParent()).findViewById(R.id.shelf_image_layout).setVisibility(View.VISIBLE);
                    return true;
                }

                boolean nowDesignContainsBookshelf2 = getChecker().isDownloaded();
                // Assets skins with thumbnails on returned above, so this hides the image area
                // whenever thumbnails are off.
                if (!nowDesignContainsBookshelf2 || isBundle) {
                    ((View) view.getParent()).findViewById(R.id.shelf_image_layout).setVisibility(View.GONE);
                    return true;
                }

                // Row views are reused by the list, so the old bitmap is cleared before a new one
                // is set.
                defaultImageView.setImageBitmap(null);
                // A null or empty URL shows the bundled placeholder drawable.
                boolean thumbExists = EpubTextUtils.isNullOrEmpty(thumbnailImageUrl) ? false : true;
                if (!thumbExists) {
                    defaultImageView.setImageResource(R.drawable.bookshelf_thumbnail);
                    ((View) view.getParent()).findViewById(R.id.shelf_image_layout).setVisibility(View.VISIBLE);
                    return true;
                }

                loadSkinImage((View) view.getParent(), R.id.thumbnail_image_view, thumbnailImageUrl, null);
                ((View) view.getParent()).findViewById(R.id.shelf_image_layout).setVisibility(View.VISIBLE);
                return true;
            }

            private void loadSkinImage(View parent, int imageViewId, String url, ImageLoader.ImageCallback transformer) {
                // Clears the target view, then asks BookImageCache for the URL at 150 by 214 on
                // tablets and 326 by 414 otherwise.
                ImageView imageView1 = (ImageView) parent.findViewById(imageViewId);
                imageView1.setImageBitmap(null);
                boolean tablet = ScreenUtils.isTablet(appContext);
                Rect size;
                if (tablet) {
                    size = new Rect(0, 0, 150, 214);
                } else {
                    size = new Rect(0, 0, 326, 414);
                }

                BookImageCache.loadFromCacheOnly(url, imageView1, appContext, transformer, size, false, false);
            }
        };
        // The binder is attached before the adapter is returned, so the first rows drawn already
        // use it.
        adapter.setViewBinder(viewBinder);
        return adapter;
    }

}
