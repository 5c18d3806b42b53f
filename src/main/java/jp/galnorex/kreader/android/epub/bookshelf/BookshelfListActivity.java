package jp.galnorex.kreader.android.epub.bookshelf;

import jp.galnorex.kreader.android.epub.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.bookshelf.ui.BookshelfSortOrder;
import app.db.BookDatabase;
import app.db.BookshelfDao2;
import app.db.BookshelfStore2;
import app.db.CoverDao;
import app.db.DatabaseHelper;
import app.db.SkinSettingDao;
import jp.galnorex.kreader.android.epub.books.mybook.BookTreeNode;
import jp.galnorex.kreader.android.epub.store.BaseStoreActivity.StoreKind;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;
import jp.galnorex.kreader.android.epub.widget.BookListDialog2;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

/**
 * The list of shelves, where the start ends: a grid of the shelves (BookshelfAdapter) under its action row (display
 * size, sort, edit: BookshelfMenuListener). A tapped shelf opens in BookshelfViewPagerActivity (request 10); a shelf
 * removed there comes back with "isDelete". The static entry points that the program's screens call stand here too.
 */
public class BookshelfListActivity extends KreaderBaseActivity {

    /** How a drag on the shelf moves a book: SCR scrolls the shelf, IOS moves the book in place. */
    public enum PlatformKind {
        IOS, SCR
    }

    /** The view that is being dragged on the shelf, if any. */
    public static class DragState {
        View dragView;

        public void beginDrag(View view) {
            dragView = view;
        }

        public void clearDragState() {
            dragView = null;
        }

        /** The dragged row stays hidden in the list while its image follows the finger. */
        public boolean isHidden(View row) {
            return row == dragView;
        }
    }

    public static class BookshelfListener {
        public final DragState dragState = new DragState();
    }

    public static final BookshelfListener bookshelfListener = new BookshelfListener();

    /** The list of shelves of a screen that shows them as a list; the subclass that does fills it. */
    protected ListView listView;

    /** Posts the shelf list's scrolling while a row is dragged (BookshelfDragController). */
    public Handler handler = new Handler();

    private static List<BookTreeNode> bookListCache;
    private static BookTreeNode myBookGroup;
    private static BookTreeNode savedBookListTree;

    public static void setBookList(List<BookTreeNode> items) {
        bookListCache = items == null ? null : new ArrayList<>(items);
    }

    public static List<BookTreeNode> getBookListCache() {
        return bookListCache;
    }

    /** The my-books tree is kept so that the next book list opens with it (getSavedBookListTree). */
    public static void setMyBookGroup(BookTreeNode root) {
        myBookGroup = root;
        savedBookListTree = root;
    }

    public static BookTreeNode getSavedBookListTree() {
        return savedBookListTree;
    }

    public static void setSavedBookListTree(BookTreeNode tree) {
        savedBookListTree = tree;
    }

    public static void startDefault(Context context) {
        BookshelfViewPagerActivity.startTopActivity(null, context, new Intent());
    }

    public static void startFromStore(Activity activity) {
        BookshelfViewPagerActivity.startTopActivity(null, activity, new Intent());
    }

    public static void startWithSource(Context context, String shelfName) {
        BookshelfViewPagerActivity.openShelf(context, shelfName);
    }

    public static void startWithFlags(Class<?> showActivityClass, Context context, Intent intent) {
        BookshelfViewPagerActivity.startTopActivity(showActivityClass, context, intent);
    }

    public static void startNewTask(Class<?> showActivityClass, Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BookshelfViewPagerActivity.startTopActivity(showActivityClass, context, intent);
    }

    public static void startMyBookList(Context context, boolean showViewer, String bookCode, boolean previousBookDownload, boolean isRecovering) {
        BookshelfViewPagerActivity.startMyBookList(context, showViewer, bookCode, previousBookDownload, isRecovering);
    }

    public static void restartFromViewer(Context context, boolean showViewer, String bookId, boolean previousBookDownload,
            boolean isRecovering, boolean startFresh) {
        BookshelfViewPagerActivity.startMyBookListWithFlags(context, showViewer, bookId, previousBookDownload, isRecovering, startFresh);
    }

    /** A book bought or opened in the store is read at once, through my books. */
    public static void transitionBookListToViewerFromStore(Context context, String bookId, StoreKind kind) {
        BookshelfViewPagerActivity.startMyBookListWithFlags(context, true, bookId, false, false, true);
    }

    public static void startSubscDownload(Context context, String bookIds, StoreKind kind) {
        List<String> books = new ArrayList<>();
        for (String id : bookIds.split(",")) {
            if (!id.trim().isEmpty()) {
                books.add(id.trim());
            }
        }
        openForDownloads(context, books);
    }

    /** Opens my books and queues the given books for download there. */
    public static void openForDownloads(Context context, List<String> bookIds) {
        Intent intent = new Intent();
        intent.putStringArrayListExtra("DownloadBookUuids", new ArrayList<>(bookIds));
        startNewTask(jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity.class, context, intent);
    }

    /** Closes the app through the shelf; with openMarket the store's page of this app opens first. */
    public static void exitOrOpenMarket(Context context, boolean openMarket) {
        Intent intent = new Intent();
        intent.putExtra(BookshelfViewPagerActivity.EXIT_APPLICATION, true);
        intent.putExtra("jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.StoreFlag", openMarket);
        BookshelfViewPagerActivity.startTopActivity(null, context, intent);
    }

    public static void showStartupError(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public static void doNothing() {
    }

    public static void handleIntentFor(BookshelfListActivity activity) {
        activity.onNewIntent(activity.getIntent());
    }

    public static void consumeViewFor(View view) {
    }

    public static void showBookListDialogFor(BookshelfListActivity activity) {
        BookshelfViewPagerActivity.startTopActivity(jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity.class, activity, new Intent());
    }

    public static void openPopupMenuFor(BookshelfListActivity activity, int position, View anchor) {
        activity.openContextMenu(anchor);
    }

    /**
     * Moves a row of a shelf list that BookshelfDragController drags (BookshelfApplyActivity's); this screen's grid
     * is not dragged through it.
     */
    public void moveShelfItem(int from, int to) {
    }

    /** The shelf list's settings, as the shelf sync reads them: "_order" (the sort) and "_style_size". */
    SharedPreferences preferences;

    /** The display size as TextSizeLevel.toIndex gives it: 1 large, 2 medium, 3 small (the grid's column count). */
    int styleSize;

    /** The shelves checked in edit mode (BookshelfAdapter's rows). */
    final List<Map> shelfItems = new ArrayList<>();

    /** The shelves shown, in the chosen order: the maps that BookshelfAdapter reads. */
    private final List<Map> items = new ArrayList<>();

    /** The grid of shelves. */
    BookshelfAdapter shelfAdapter;

    private BookshelfDao2 shelfRepository;
    private BookDatabase bookRepository;
    private CoverDao coverStore;
    private SkinSettingDao designStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookshelf_list);
        SQLiteDatabase database = DatabaseHelper.getInstance(this).getWritableDatabase();
        shelfRepository = new BookshelfDao2(database);
        bookRepository = new BookDatabase(this, database);
        coverStore = new CoverDao(database);
        designStore = new SkinSettingDao(database);
        preferences = getSharedPreferences("bookshelvesSetting", MODE_PRIVATE);
        styleSize = preferences.getInt("_style_size", 1);

        // As StyleSizeSelectListener sets it: the small size lays a row out in 50 spans (BookshelfAdapter's lookup).
        GridLayoutManager manager = new GridLayoutManager(this, styleSize == 3 ? 50 : styleSize);
        ItemTouchHelper dragHelper = new ItemTouchHelper(new ShelfDragCallback());
        shelfAdapter = new BookshelfAdapter(this, getWindowManager(), items, dragHelper, styleSize);
        shelfAdapter.setDataSources(bookRepository, coverStore, shelfRepository);
        shelfAdapter.setSpanSizeLookup(manager);
        shelfAdapter.setActionListener(new BookshelfMenuListener(this, manager));
        RecyclerView grid = findViewById(R.id.bookshelf_list_grid);
        grid.setLayoutManager(manager);
        grid.setAdapter(shelfAdapter);
        dragHelper.attachToRecyclerView(grid);
        setOrder(preferences.getInt("_order", BookshelfSortOrder.CREATE_AT.getValue()));
        // A link of the app's scheme that the start hands on ("_newly" when that start made the settings) goes on to
        // my books through the shelf page, which opens a viewer link's book; it is taken once, as my books takes it.
        Uri link = getIntent().getParcelableExtra(getIntent().hasExtra("intent_key_galnorex3_newly") ? "intent_key_galnorex3_newly" : "intent_key_galnorex3");
        getIntent().removeExtra("intent_key_galnorex3_newly");
        getIntent().removeExtra("intent_key_galnorex3");
        if (link != null) {
            jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity.openMyBooks(this, false, link);
        }
    }

    /**
     * Loads the shelves into the grid's list in the given order (a BookshelfSortOrder value; any other value is the
     * manual order), each as the map that BookshelfAdapter reads.
     */
    void setOrder(int order) {
        String[] columns = {"_name", "_create_at", "_last_add_book_at"};
        items.clear();
        for (BookshelfDao2.ShelfSummary shelf : shelfRepository.loadShelvesBy(order >= 0 && order < 3 ? columns[order] : "_display_order")) {
            int count = shelfRepository.countVisibleBooks(this, bookRepository, shelf.id);
            Map<String, String> item = new HashMap<>();
            item.put("id", String.valueOf(shelf.id));
            item.put("name", shelf.name);
            item.put("count", getString(count == 1 ? R.string.shelf_book_map_builder_string_01dc : R.string.shelf_book_map_builder_string_01dd, count));
            String designId = shelfRepository.getNewSkinId(shelf.id);
            SkinSettingDao.SkinSetting design = designId == null ? null : designStore.findSetting(designId);
            item.put("newSkinId", designId);
            item.put("background", design == null ? null : design.background);
            CoverDao.CoverRecord cover = coverStore.findByBookShelfId(String.valueOf(shelf.id));
            if (cover != null) {
                item.put("coverType", String.valueOf(cover.coverType));
                item.put("coverOriginalId", cover.originalId);
                item.put("displayFlg", String.valueOf(cover.displayFlag));
            }
            items.add(item);
        }
    }

    /** Shows the shelves again in the stored order, as the database holds them now. */
    private void reloadShelves() {
        shelfItems.clear();
        setOrder(preferences.getInt("_order", BookshelfSortOrder.CREATE_AT.getValue()));
        shelfAdapter.clearCache();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 10) {
            return;
        }
        // The shelf's screen hands on the edit screen's result: a shelf removed there comes back with isDelete. A
        // rename is stored by the edit screen; the list shows it when it loads again.
        if (data != null && data.getBooleanExtra("isDelete", false)) {
            deleteShelf(data.getStringExtra("bookshelfId"));
            reloadShelves();
            selectFirstShelf();
            return;
        }
        reloadShelves();
    }

    /**
     * Removes a shelf from the database and queues its removal for the shelf sync, under the shelf's uuid as
     * EditBookshelfActivity records it (read before the row goes).
     */
    private void deleteShelf(String shelfId) {
        BookshelfSyncController.ShelfChangeLog changeLog = new BookshelfSyncController.ShelfChangeLog();
        changeLog.after.put(BookshelfSyncController.ShelfKey.SHELF_ID, shelfRepository.getUuid(Long.parseLong(shelfId)));
        shelfRepository.deleteShelf(shelfId);
        new BookshelfSyncController(this, BookshelfSyncController.BookshelfScreen.BOOKSHELF_LIST,
                BookshelfSyncController.BookshelfAction.BOOKSHELF_DELETE, null, changeLog).syncShelfAndReload();
    }

    /** Edit mode: a tap on a shelf checks it, and the bar above the grid deletes the checked shelves. */
    void enterEditMode() {
        shelfItems.clear();
        shelfAdapter.setMode(BookshelfAdapter.ShelfMode.EDIT);
        findViewById(R.id.bookshelf_list_edit_bar).setVisibility(View.VISIBLE);
        updateSelectionCount();
    }

    /** The edit bar's delete button: the checked shelves are shown, and the sheet's action deletes them (EditFinishListener). */
    public void onDeleteButtonClicked(View v) {
        if (shelfItems.isEmpty()) {
            return;
        }
        BookListDialog2 dialog = new BookListDialog2(this, getSupportFragmentManager(), new ArrayList<>(shelfItems), bookRepository, shelfRepository);
        dialog.setListener(new EditFinishListener(this));
        dialog.showSheet();
    }

    void deleteSelectedShelves() {
        for (Map shelf : shelfItems) {
            deleteShelf((String) shelf.get("id"));
        }
        reloadShelves();
    }

    /** The first shelf left becomes the one that the shelf's screen shows. */
    void selectFirstShelf() {
        if (!items.isEmpty()) {
            ((ApplicationStatus) getApplication()).setTimestamp(Long.valueOf((String) items.get(0).get("id")));
        }
    }

    public boolean isSelected(Map row) {
        return shelfItems.contains(row);
    }

    public void updateSelection(boolean selected, Map row) {
        shelfItems.remove(row);
        if (selected) {
            shelfItems.add(row);
        }
    }

    /** The edit bar shows how many shelves are checked. */
    public void updateSelectionCount() {
        ((TextView) findViewById(R.id.bookshelf_list_selection_count)).setText(getString(R.string.bookshelf_list_selected, shelfItems.size()));
    }

    /** Ends the editing of the shelf list; a subclass enables its toolbar again (enableToolbarButtons). */
    public void onEditFinishButtonClicked(View v) {
        if (shelfAdapter != null && findViewById(R.id.bookshelf_list_edit_bar) != null) {
            shelfItems.clear();
            shelfAdapter.setMode(BookshelfAdapter.ShelfMode.NORMAL);
            findViewById(R.id.bookshelf_list_edit_bar).setVisibility(View.GONE);
        }
        enableToolbarButtons();
    }

    protected void enableToolbarButtons() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back ends edit mode first.
        if (keyCode == KeyEvent.KEYCODE_BACK && shelfAdapter.getMode() == BookshelfAdapter.ShelfMode.EDIT) {
            onEditFinishButtonClicked(null);
            return true;
        }
        return handleKeyDown(keyCode, event);
    }

    /** The shelf screen's own handling of a key that a subclass does not handle itself. */
    protected boolean handleKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /** The shelf screen's own ending, for a subclass that closes its views first. */
    protected void destroyActivity() {
        super.onDestroy();
    }

    @Override
    protected BookshelfStore2 createMenuModel() {
        return bookRepository;
    }

    /** The startup's sync has stored the shelves: they are shown again. */
    @Override
    protected void onDataReady() {
        reloadShelves();
    }

    @Override
    protected void onStartupComplete() {
    }

    /** BookshelfAdapter starts a drag on a long press; the grid keeps the order that its sort gives, so no shelf moves. */
    private static class ShelfDragCallback extends ItemTouchHelper.Callback {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(0, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }
    }
}
