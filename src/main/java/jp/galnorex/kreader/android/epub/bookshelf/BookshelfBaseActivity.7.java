package jp.galnorex.kreader.android.epub.bookshelf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.util.LinkedHashMap;
import java.util.List;

import db.BookDao2;
import app.db.BookDatabase;
import app.db.BookshelfDao2;
import app.db.BookshelfStore2;
import app.db.DatabaseHelper;
import app.dialog.WaitDialog;
import app.sync.BookDownloader;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.books.BookListActivity;
import jp.galnorex.kreader.android.epub.books.BookListAdapter;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.StringUtil;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

public abstract class BookshelfBaseActivity extends KreaderBaseActivity implements BookListAdapter.ListHost {

    private BookshelfAdapter5 adapter;
    private List groupList;
    private LinkedHashMap selectedBooks;
    private String bookshelfId;
    String currentGroup;
    private DatabaseHelper dbHelper;
    private BookDatabase bookDatabase;
    protected static boolean initialLoading;
    private Dialog loadingDialog;
    private ProgressBar progressBar;
    private RadioGroup filterGroup;
    private String searchText;
    private static SortOrder sortOrder;
    public Dialog alertDialog;

    @Override
    protected BookshelfStore2 createMenuModel() {
        return this.getCacheDao();
    }

    public final static String NO_ID = String.valueOf(0);

    BookDao2 bookCatalog;
    private BookshelfDao2 bookStore;
    protected LinkedHashMap allBooks2 = new LinkedHashMap<>();
    // SQLiteDatabase
    private SQLiteDatabase database;

    @Override
    protected void onDataReady() {
    }

    protected void runLoadTask() {
        new UpdateSkinsTask(this.bookCatalog, this, true).execute(new Void[0]);
    }

    @Override
    protected void initializeFilter() {
        // なにもしない
    }

    protected List getItemList() {
        return this.groupList;
    }

    protected BookDatabase getCacheDao() {
        return bookDatabase;
    }

    /**
     * 選ばれているカテゴリアイテムを設定する.
     *
     * @param title カテゴリの表題
     */
    protected void setCurrentSection(String title) {
        this.currentGroup = title;
    }

    protected String getCurrentSection() {
        return this.currentGroup;
    }

    /** 選択した本の一覧 */
    public LinkedHashMap getCachedItems() {
        return this.selectedBooks;
    }

    /**
     * 結果をListViewに反映させる.
     */
    protected void refreshAdapter() {
        // This does nothing in unsupported modes or before an adapter exists.
        if (!isSupportedMode()) {
            return;
        }
        if (this.adapter == null) {
            return;
        }
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public boolean isEditing() {
        // Editing mode is taken to be on when the upper bar is GONE.
        int visibility = findViewById(R.id.upper_bar).getVisibility();
        return visibility == View.GONE;
    }

    @Override
    public boolean isReadOnly() {
        if (!hasSearchText() && !isSortDescending()) {
            BookDownloadManager.hasUnfinishedBooks();
        }
        return false;
    }

    @Override
    public boolean isOffline() {
        return false;
    }

    public boolean hasSearchText() {
        return !StringUtil.isNullOrEmpty(this.searchText);
    }

    public boolean isSortDescending() {
        // getCheckedRadioButtonId returns -1 when no button is checked, so that case also counts
        // as descending.
        int checkedId = this.filterGroup.getCheckedRadioButtonId();
        return checkedId != 2131297186;
    }

    @Override
    public void refresh() {
        setButtonsEnabled(false);
    }

    public void showSelectionBar() {
        setButtonsEnabled(true);
    }

    protected void refreshListAndLayout(final boolean firstLoad) {
        if (mRestarting) {
            return;
        }

        // The work is posted to run after the current message on this thread's looper, not inline.
        // A call made while mRestarting is set is dropped.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (firstLoad) {
                    // setupRefreshList runs before the mode and adapter checks, so it still runs
                    // when the list is not refreshed.
                    setupRefreshList();
                }

                if (!isSupportedMode()) {
                    return;
                }
                if (adapter == null) {
                    return;
                }
                adapter.notifyDataSetChanged();
                ListView listView =
                        ((ListView) ((PullToRefreshListView) findViewById(R.id.listview)).getRefreshableView());
                listView.invalidateViews();
                ((PullToRefreshListView) findViewById(R.id.listview)).x();

                if (firstLoad) {
                    // The upper bar offset and lower bar layout are reset only on the first load.
                    setUpperBarOffset(0);
                    invalidateTree((LinearLayout) findViewById(R.id.lower_bar_wrapper));
                }
            }
        });
    }

    public void refreshList() {
        if (mRestarting) {
            return;
        }

        // Same as refreshListAndLayout(true), but without resetting the bar offset or lower bar.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                setupRefreshList();

                if (!isSupportedMode()) {
                    return;
                }
                if (adapter == null) {
                    return;
                }
                adapter.notifyDataSetChanged();
                ListView listView =
                        ((ListView) ((PullToRefreshListView) findViewById(R.id.listview)).getRefreshableView());
                listView.invalidateViews();
                ((PullToRefreshListView) findViewById(R.id.listview)).x();

            }
        });
    }

    protected BookshelfAdapter5 getAdapter() {
        return adapter;
    }

    /**
     * Books with status 1 are never added. If the id is already selected, put still replaces the
     * stored entry with this one and keeps its place in the order, but the call returns false. The
     * selection bar is shown only when the count goes from 0 to 1.
     */
    public boolean addItem(BookDao2.SkinDetail book) {
        if (book.status == 1) {
            return false;
        }
        Object prevValue = this.selectedBooks.put(book.getSkinId(), book);
        if (prevValue != null) {
            return false;
        }

        int selectCount = this.selectedBooks.size();
        if (selectCount == 1) {
            showSelectionBar();
        }
        return true;
    }

    protected BookDao2.SkinDetail getSectionEntry(String skinId) {
        // getSectionEntry and getItemEntry read the same map and cast to different types. A
        // mismatched entry throws ClassCastException, and a missing id returns null.
        return (BookDao2.SkinDetail) this.allBooks2.get(skinId);
    }

    protected BookDao2.SkinRecord getItemEntry(String skinId) {
        return (BookDao2.SkinRecord) this.allBooks2.get(skinId);
    }

    protected void openItem(String fileName, final ItemCallback callback) {
        // APIのversion_codeが未設定の場合は1とする
        final BookDao2.SkinRecord b = getItemEntry(fileName);
        // Null or empty fileVersion counts as version 1, e.g. "12" gives 12 and "" gives 1. Any
        // other non-numeric text makes parseInt throw NumberFormatException.
        int versionCode = StringUtil.isNullOrEmpty(b.fileVersion) ? 1
                : Integer.parseInt(b.fileVersion);

        // Trial mode and the pending URL are set before the downloader and its callback are
        // created.
        ApplicationStatus status = (ApplicationStatus) getApplication();
        status.setTrialMode(true);
        status.setPendingUrl(getClass().getSimpleName());

        BookDownloader searcher = BookDownloader.ofBook(this, b.skinId, versionCode);

        searcher.setEventListener(
                new SkinApplyCallback(this, status, fileName, callback, searcher, b));
    }

    protected void callSuperOnStart() {
        super.onStart();
    }

    protected void reloadBookshelf() {
        restoreThumbnailVisibility();
        refreshListAndLayout(false);
        // initialLoading is static, so it is shared by every instance. The database setup and
        // reload below run once until it is set true again. It is cleared first so that a second
        // call skips this part.
        if (!initialLoading) {
            return;
        }
        initialLoading = false;
        // The database is opened only once and reused by both DAOs.
        if (database == null) {
            dbHelper = new DatabaseHelper(getApplicationContext());
            database = dbHelper.getWritableDatabase();
            bookCatalog = new BookDao2(database);
            bookStore = new BookshelfDao2(database);
        }
        // 表示中の本棚が存在しなければ、ユーザが変わったものとして画面を閉じる
        if (!NO_ID.equals(bookshelfId) && !bookStore.exists(Long.parseLong(bookshelfId))) {
            Intent intent = new Intent();
            intent.putExtra("userChanged", true);
            // The caller gets result code 9999 with "userChanged"=true.
            setResult(9999, intent);
            finish();
            return;
        }
        new UpdateSkinsTask(this.bookCatalog, this).execute(new Void[0]);
    }

    protected void restoreThumbnailVisibility() {
        boolean isVisibleThumbnail = getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean("BookshelfDesignBaseActivity.isVisibleThumbnail", true);
        // Exactly one of the two views stays visible. getViewMode reads only mode_thumbnail_on, so
        // both must be switched together. With no stored preference, thumbnails are on.
        if (isVisibleThumbnail) {
            findViewById(R.id.mode_thumbnail_off).setVisibility(View.GONE);
            findViewById(R.id.mode_thumbnail_on).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.mode_thumbnail_off).setVisibility(View.VISIBLE);
            findViewById(R.id.mode_thumbnail_on).setVisibility(View.GONE);
        }
    }

    public void onAllSectionOpenButtonClicked(View v) {
        if (isSupportedMode()) {
            adapter.getRootNode().setAllOpened(true);
            adapter.notifyDataSetChanged();
            ((ListView) ((PullToRefreshListView) findViewById(R.id.listview)).getRefreshableView())
                    .setSelection(0);
        }
        // Capacity order, use order and unsupported mode all show the same button. Only a
        // supported mode with another order shows the other one.
        if (sortOrder == SortOrder.ORDER_BY_CAPACITY) {
            showSectionButton(2131296264);
        } else if (sortOrder == SortOrder.ORDER_BY_USE) {
            showSectionButton(2131296264);
        } else if (!isSupportedMode()) {
            showSectionButton(2131296264);
        } else {
            showSectionButton(2131296560);
        }
    }

    public void onAllSectionCloseButtonClicked(View v) {
        if (isSupportedMode()) {
            // The opened flag is cleared before closed is set.
            adapter.getRootNode().setAllOpened(false);
            adapter.getRootNode().setAllClosed(true);
            adapter.notifyDataSetChanged();
        }
        // This uses the same branch rule as the open handler, with its own pair of buttons.
        if (sortOrder == SortOrder.ORDER_BY_CAPACITY) {
            showSectionButton(2131296266);
        } else if (sortOrder == SortOrder.ORDER_BY_USE) {
            showSectionButton(2131296266);
        } else if (!isSupportedMode()) {
            showSectionButton(2131296266);
        } else {
            showSectionButton(2131296267);
        }
    }

    public void onAllSelectButtonClicked(View v) {
        if (isSupportedMode()) {
            adapter.getRootNode().setAllSelected(true);
            adapter.notifyDataSetChanged();
        }
        findViewById(R.id.all_select_button).setVisibility(View.GONE);
        findViewById(R.id.all_deselect_button).setVisibility(View.VISIBLE);
    }

    public void onAllDeselectButtonClicked(View v) {
        if (isSupportedMode()) {
            adapter.getRootNode().setAllSelected(false);
            adapter.notifyDataSetChanged();
        }
        findViewById(R.id.all_select_button).setVisibility(View.VISIBLE);
        findViewById(R.id.all_deselect_button).setVisibility(View.GONE);
    }

    public interface ItemCallback {
        void onResult(String code);
    }

    @Override
    public BookListActivity.BookListMode getViewMode() {
        int visibility = findViewById(R.id.mode_thumbnail_on).getVisibility();
        if (visibility == View.VISIBLE) {
            return BookListActivity.BookListMode.THUMBNAIL_ON;
        } else {
            return BookListActivity.BookListMode.THUMBNAIL_OFF;
        }
    }

    public void dismissLoadingDialog() {
        // This does nothing if the dialog was never created or is already hidden.
        if (loadingDialog == null) {
            return;
        }

        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * One dialog is created and then reused. It cannot be cancelled, so the cancel listener is not
     * reached by the back key.
     */
    public void showLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.show();
            return;
        }
        loadingDialog = new WaitDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }

        });
        loadingDialog.show();
    }

    @Override
    public void showNotificationPrompt() {
        // The prompt is built once and then reused, and it is not shown again while it is already
        // visible.
        if (alertDialog == null) {
            alertDialog =
                    new AlertDialog.Builder(this).setTitle(R.string.prompt_up_to_date_title)
                            .setMessage(R.string.prompt_up_to_date_message).setPositiveButton(
                                    R.string.button_log_in,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AppInitializer.openLoginActivity(
                                                    BookshelfBaseActivity.this);
                                        }
                                    }).setNegativeButton(R.string.button_cancel, null).create();
        }
        if (!alertDialog.isShowing()) {
            alertDialog.show();
        }
    }
}
