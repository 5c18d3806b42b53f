package jp.galnorex.kreader.android.epub.bookshelf;

import jp.galnorex.kreader.android.epub.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.galnorex.kreader.android.epub.books.mybook.BookTreeNode;
import jp.galnorex.kreader.android.epub.store.BaseStoreActivity.StoreKind;

/**
 * The bookshelf home screen under the name that the start and its callers use: the screen itself
 * is BookshelfViewPagerActivity; this class adds the static entry points that they call.
 */
public class BookshelfListActivity extends BookshelfViewPagerActivity {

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
        startTopActivity(null, context, new Intent());
    }

    public static void startFromStore(Activity activity) {
        startTopActivity(null, activity, new Intent());
    }

    public static void startWithSource(Context context, String shelfName) {
        openShelf(context, shelfName);
    }

    public static void startWithFlags(Class<?> showActivityClass, Context context, Intent intent) {
        startTopActivity(showActivityClass, context, intent);
    }

    public static void startNewTask(Class<?> showActivityClass, Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startTopActivity(showActivityClass, context, intent);
    }

    public static void restartFromViewer(Context context, boolean showViewer, String bookId, boolean previousBookDownload,
            boolean isRecovering, boolean startFresh) {
        startMyBookListWithFlags(context, showViewer, bookId, previousBookDownload, isRecovering, startFresh);
    }

    /** A book bought or opened in the store is read at once, through my books. */
    public static void transitionBookListToViewerFromStore(Context context, String bookId, StoreKind kind) {
        startMyBookListWithFlags(context, true, bookId, false, false, true);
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
        intent.putExtra(EXIT_APPLICATION, true);
        intent.putExtra("jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.StoreFlag", openMarket);
        startTopActivity(null, context, intent);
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
        startTopActivity(jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity.class, activity, new Intent());
    }

    public static void openPopupMenuFor(BookshelfListActivity activity, int position, View anchor) {
        activity.openContextMenu(anchor);
    }

    /**
     * Moves a row of the shelf list to another position; the home screen shows no such list, the
     * subclass that does (BookshelfApplyActivity) moves its rows.
     */
    public void moveShelfItem(int from, int to) {
    }

    /** The rows of the shelf list checked in its edit mode (BookshelfAdapter's check box). */
    private final List<Map> selectedRows = new ArrayList<>();

    public boolean isSelected(Map row) {
        return selectedRows.contains(row);
    }

    public void updateSelection(boolean selected, Map row) {
        selectedRows.remove(row);
        if (selected) {
            selectedRows.add(row);
        }
    }

    /** The title shows how many rows are checked while the list is edited. */
    public void updateSelectionCount() {
        setTitle(String.valueOf(selectedRows.size()));
    }

    /** Ends the editing of the shelf list; a subclass enables its toolbar again (enableToolbarButtons). */
    public void onEditFinishButtonClicked(View v) {
        enableToolbarButtons();
    }

    protected void enableToolbarButtons() {
    }

    /** The shelf screen's own handling of a key that a subclass does not handle itself. */
    protected boolean handleKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /** The shelf screen's own ending, for a subclass that closes its views first. */
    protected void destroyActivity() {
        super.onDestroy();
    }
}
