package jp.galnorex.kreader.android.epub.bookshelf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.auth.token.TokenStore;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import app.db.BookDatabase;
import app.db.BookshelfDao2;
import app.db.CoverDao;
import app.db.DatabaseHelper;
import app.db.SkinDao2;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.BookListAdapter;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.MinimumVersionCheckTask;
import jp.galnorex.kreader.android.epub.support.StringUtil;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import jp.galnorex.kreader.android.epub.widget.Notifier;
import app.book.storage.CheckmarkArrayAdapter;
import app.dialog.DialogUtils;

public abstract class BookshelfBaseActivity extends KreaderBaseActivity implements BookListAdapter.ListHost
{
    /**
     * Holds sort-order codes as Integers, not book records. Their order sets the row order of the
     * sort dialog, and a clicked row position indexes back into this list. It is rebuilt in every
     * onCreate.
     */
    static List cachedBooks;

    private static SortOrder sortOrder;

    protected static boolean initialLoading;

    private View searchBar;

    private View lowerBar;

    private PullToRefreshBase.State refreshMode;

    private View emptyView;

    private ImageView arrowIcon;

    private TextView emptyText;

    private ProgressBar progressBar;

    private SQLiteDatabase database;

    private BookshelfDao2 bookStore;

    SkinDao2 bookCatalog;

    private BookDatabase bookDatabase;

    private CoverDao downloadStore;

    private BookshelfAdapter5 adapter;

    private LinkedHashMap groupList;

    String currentGroup;

    private String savedGroup;

    private UpdateSkinsTask loadTask;

    private DatabaseHelper dbHelper;

    private String searchText;

    private String appliedKeyword;

    private EditText searchInput;

    private boolean actionInProgress = false;

    public void onChangeSortOrderClicked(View v)
    {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewLayout = inflater.inflate(R.layout.changesortorder_dialog, null);
        final ListView list = (ListView) viewLayout.findViewById(R.id.sortlist);

        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setCustomTitle(makeSectionTextView(R.string.str_sort_dialog_title));
        bld.setView(viewLayout);
        final AlertDialog dialog = bld.create();

        final String packageName = getPackageName();
        final SharedPreferences prefs = getSharedPreferences(packageName, 0);

        final ArrayAdapter arrayAdapter = new CheckmarkArrayAdapter(getApplicationContext(),
                R.layout.sortlist_item);
        // Rows are added in the same order as the codes, so row i of the dialog is
        // cachedBooks.get(i). The click handler relies on this.
        for (Object code : cachedBooks) {
            arrayAdapter.add(getString((Integer) code));
        }
        list.setAdapter(arrayAdapter);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Pre-checks the row whose label matches the current order. If no code matches, no row is
        // checked and the dialog still works.
        String currentLabel = sortOrder.toString();
        int position = 0;
        for (Object code : cachedBooks) {
            String label = SortOrder.labelForCode((Integer) code);
            if (label != null && currentLabel.equals(SortOrder.labelForCode((Integer) code))) {
                list.setItemChecked(position, true);
                break;
            }
            position++;
        }

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id)
            {
                // The search, refresh labels and upper bar are reset before the new order is saved
                // and applied, so the list is rebuilt from a clean state.
                resetSearchView();

                clearRefreshLabels();
                hideUpperBar();

                SortOrder clickedSortOrder = SortOrder.fromLabel(SortOrder
                        .labelForCode((Integer) cachedBooks.get(position)));
                setUpperBarOffset(0);
                clearSavedState(BookshelfBaseActivity.this);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("bsdb_visibleSectionButton", findVisibleViewId());
                editor.putString("bsdb_expandedGroup", "changeList");
                editor.apply();
                applySortMode(clickedSortOrder);

                PullToRefreshListView pullListView = (PullToRefreshListView) findViewById(R.id.skin_list);

                // The refresh listener is replaced after each sort change, so a later pull runs
                // loadBooks under the new order.
                pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
                    @Override
                    public void onRefresh(PullToRefreshBase refreshView)
                    {
                        loadBooks();
                    }
                });

                dialog.dismiss();
            }

        });

        dialog.show();
    }

    public void onClickDeleteBookshelfButton(View view)
    {
        // The shelf name is read from the button's grandparent row, so this depends on the row
        // layout nesting the button exactly two levels down.
        View header = (View) view.getParent().getParent();
        TextView title = (TextView) header.findViewById(R.id.name_label);
        final String skinId = title.getText().toString();

        String[] books = bookStore.getNamesBySkin(skinId);
        int bookCount = books.length;

        // A shelf that still holds books is never deleted here. The user only sees the book names
        // and a close button. The delete confirmation appears only for an empty shelf.
        if (bookCount > 0) {
            LayoutInflater inflate = getLayoutInflater();

            View dialogView = inflate.inflate(R.layout.remove_bookshelf_confirmation_dialog, null);
            final ListView list = (ListView) dialogView.findViewById(R.id.booklist);
            list.setAdapter(new ArrayAdapter(this, R.layout.remove_bookshelf_confirmation_item,
                    books) {
                @Override
                public boolean isEnabled(int position)
                {
                    // Every row is disabled, so the list only displays names and cannot be
                    // clicked.
                    return false;
                }
            });

            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.str_delete_confirm_message);
            builder.setPositiveButton(R.string.str_dialog_close, null);
            builder.setView(dialogView);
            final Dialog dialog = builder.create();

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog)
                {
                    // Layout Adjustment.
                    int maxHeight = (int) (150 * getResources().getDisplayMetrics().density);
                    // The height is read in onShow because the list has been laid out by then. The
                    // cap is 150 dp, for example 300 px at density 2.0. Shorter lists keep their
                    // own height.
                    int height = list.getHeight();
                    if (height > maxHeight) {
                        ViewGroup.LayoutParams params = list.getLayoutParams();
                        params.height = maxHeight;
                        list.setLayoutParams(params);
                    }
                }
            });

            dialog.show();
        } else {
            AlertDialog.Builder bld = new AlertDialog.Builder(this);
            bld.setTitle(R.string.title_dialog_delete_bookshelf_general);
            bld.setMessage(R.string.message_dialog_delete_bookshelf_general);
            bld.setNegativeButton(R.string.str_button_cancel, null);
            bld.setPositiveButton(R.string.str_dialog_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    View bookShelfDesignList = (View) view.getParent().getParent();
                    View progressLayoutToken = bookShelfDesignList
                            .findViewById(R.id.progress_layout_token);
                    // If the row's progress layout is visible, the saved group is restored first.
                    // Both cases then delete the skin files before marking the record deleted.
                    switch (progressLayoutToken.getVisibility()) {
                        case View.VISIBLE:
                            currentGroup = savedGroup;
                            // fall through
                        default:
                            BookshelfSkin.deleteSkinFiles(skinId, BookshelfBaseActivity.this);
                            bookCatalog.markDeleted(skinId);
                    }
                }
            }).show();
        }
    }

    public abstract void onClickSkinRow(View skinRow);

    public void onClickTreeItem(View v)
    {
        TextView tag = (TextView) v.findViewById(R.id.tag_treeitem);
        // The tag text holds a numeric index, and the node is child index + 1 of the root, so tag
        // "0" selects child 1. Non-numeric text throws NumberFormatException.
        BookshelfAdapter5.ShelfNode node = this.adapter.getRootNode()
                .getChildAt(Integer.parseInt(tag.getText().toString()) + 1);

        int visibilityButtonGroup = v.findViewById(R.id.button_group).getVisibility();
        // A row with a visible button group is a group row: it toggles expansion. A group with
        // null children does nothing.
        if (visibilityButtonGroup == View.VISIBLE) {
            if (node.getChildren() == null) {
                return;
            }
            node.setExpanded(!node.isExpanded());
            this.adapter.notifyDataSetChanged();
            return;
        }

        int visibility_delete_button = v.findViewById(R.id.btn_delete).getVisibility();
        // Rows without a visible delete button are ignored.
        if (visibility_delete_button != View.VISIBLE) {
            return;
        }

        boolean isEditing = isEditing();
        if (!isEditing) {
            onClickSkinRow(v);
            return;
        }

        // In edit mode a click toggles the row's checkbox instead of opening the skin.
        CompoundButton checkTrue = (CheckBox) v.findViewById(R.id.chk);
        checkTrue.setChecked(!checkTrue.isChecked());
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The keyboard stays hidden during setup. Near the end of onCreate the mode is replaced by
        // SOFT_INPUT_ADJUST_PAN.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // This default is overwritten below from the saved bundle or the preferences.
        sortOrder = getDefaultSortOrder();

        groupList = new LinkedHashMap();
        cachedBooks = new ArrayList();

        // This add order fixes the row order of the sort dialog.
        cachedBooks.add(SortOrder.ORDER_BY_BUY_TIME.getCode());
        cachedBooks.add(SortOrder.ORDER_BY_TITLE.getCode());
        cachedBooks.add(SortOrder.ORDER_BY_SERIES.getCode());

        ViewGroup refreshableView;
        PullToRefreshListView pullListView = (PullToRefreshListView) findViewById(R.id.skin_list);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // refreshview for skin_list
        refreshableView = (ViewGroup) pullListView.getRefreshableView();
        emptyView = inflater.inflate(R.layout.skin_list_empty_view, refreshableView, false);

        ListView contentList = (ListView) pullListView.getRefreshableView();

        /**
         * touch event of the search overlay
         */
        findViewById(R.id.search_overlay).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Restore the applied keyword.
                searchInput.setText(appliedKeyword);
                searchText = appliedKeyword;

                refreshAdapter();

                // hide search bar.
                resetSearchView();

                return false;
            }
        });

        // Search.
        searchInput = (EditText) findViewById(R.id.search_text);
        setupSearchField(searchInput);

        // add header to list view
        contentList.addHeaderView(emptyView);

        // Saved instance state takes precedence over the stored preference.
        if (savedInstanceState != null && savedInstanceState.containsKey("BookShelfDesignListActivity.orderBy")) {
            sortOrder = SortOrder.fromLabel(getOrderByFromBundle(savedInstanceState));
        } else {
            SharedPreferences prefs = getSharedPreferences(getPackageName(), 0);
            sortOrder = SortOrder.fromLabel(loadOrderByPreference(prefs));
        }

        // All four DAOs share one writable database from the same helper.
        dbHelper = new DatabaseHelper(getApplicationContext());
        database = dbHelper.getWritableDatabase();
        bookStore = new BookshelfDao2(database);
        bookCatalog = new SkinDao2(database);
        bookDatabase = new BookDatabase(this, database);
        downloadStore = new CoverDao(database);

        // find view for search view
        searchBar = findViewById(R.id.layout_search_bar_container);
        // find view for lower view
        lowerBar = findViewById(R.id.layout_lower_bar);
        // Initializing refresh mode as reset.
        refreshMode = PullToRefreshBase.State.RESET;

        PullToRefreshListView listview = (PullToRefreshListView) findViewById(R.id.skin_list);
        listview.getLoadingLayoutProxy().setLoadingDrawable(null);

        // arrowIcon in emptyview
        arrowIcon = (ImageView) emptyView.findViewById(R.id.skin_list_emptyview_arrow);
        emptyText = (TextView) emptyView.findViewById(R.id.skin_list_emptyview_text);
        progressBar = (ProgressBar) emptyView.findViewById(R.id.skin_list_empty_view_progress);

        initListView();
        setupScrollListeners();
        setupPullToRefresh();
        setupClickListeners();
        initAnimations();
        setupSpinnerImage();

        initialLoading = false;
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        clearSavedState(this);

        // The first id is passed as a string. Whatever getFirstId returns is converted by
        // String.valueOf.
        String firstBuyDateId = String.valueOf(bookStore.getFirstId());
        setSortTitle(firstBuyDateId);
        loadTask = new UpdateSkinsTask(bookCatalog, this);
        // Skins are loaded on a thread pool, so onCreate returns before the list is filled.
        loadTask.executeOnThreadPool(new Void[0]);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    public void onFinishClicked(View view)
    {
        String editText = ((TextView) findViewById(R.id.edittext_good)).getText().toString();
        boolean nullOrEmpty = StringUtil.isNullOrEmpty(editText);

        // An empty or null name shows a message and returns no result.
        if (nullOrEmpty) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.str_dialog_title_bookshell_message);
            builder.setMessage(R.string.str_dialog_message_bookshell_message);
            builder.setPositiveButton(R.string.str_dialog_close, null);
            builder.show();
            return;
        }

        String newBookshelfName;
        newBookshelfName = ((TextView) findViewById(R.id.edittext_good)).getText().toString();

        ApplicationStatus status = (ApplicationStatus) getApplication();
        // The application is marked dirty before the result is returned.
        status.markDirty();

        returnBookshelfResult(newBookshelfName);
    }

    public void onMultiDownloadButton(View view)
    {
        // Reentrancy check
        if (actionInProgress) {
            return;
        }
        // Set before the asynchronous check starts. The early-exit paths below clear it.
        actionInProgress = true;

        // Performing the minimum version check.
        new MinimumVersionCheckTask(getApplicationContext(), new MinimumVersionCheckTask.ResultCallback() {
            @Override
            public void onFailure()
            {
                MinimumVersionCheckTask.showUpdateDialog(BookshelfBaseActivity.this);
                actionInProgress = false;
            }

            @Override
            public void onSuccess()
            {
                LinkedHashMap targetList = new LinkedHashMap();
                Collection valueCol = groupList.values();
                int count = 0;

                for (Iterator i = valueCol.iterator(); i.hasNext();) {
                    SkinDao2.SkinRecord skin = (SkinDao2.ListedSkinRecord) i.next();
                    String skinId = skin.skinId;

                    // continue if cache exists.
                    if (BookshelfSkin.isSkinCached(
                            getApplicationContext(),
                            skinId,
                            getItemEntry(skinId).downloadedVersion)) {
                        continue;
                    }

                    String licenseUnitUrl = getItemEntry(skinId).licenseUnitUrl;
                    if (licenseUnitUrl != null) {
                        targetList.put(skin.skinId, skin);
                        count++;
                    }
                }

                // If nothing is left to download, an information dialog is shown and nothing more
                // happens.
                if (count == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BookshelfBaseActivity.this);
                    builder.setTitle(R.string.str_dialog_title_download_bookshelf_message);
                    builder.setMessage(R.string.str_dialog_message_no_bookstore_tobe_download);
                    builder.setPositiveButton(R.string.str_dialog_close, null);
                    builder.show();
                    actionInProgress = false;
                    return;
                }

                boolean hasToken = new TokenStore(BookshelfBaseActivity.this).hasToken();
                // Without a stored token, the user is prompted and the download does not start.
                if (!hasToken) {
                    showNotificationPrompt();
                    actionInProgress = false;
                    return;
                }

                final Context context = BookshelfBaseActivity.this;
                // The notification is posted before the unfinished-download check, so it appears
                // even when that check stops the flow.
                Notifier.show(context, context.getText(R.string.notify_multidownload_title),
                        getClass().getName(), context.getText(R.string.notify_multidownload_text));

                boolean checkFreeSpace = BookDownloadManager.hasUnfinishedBooks();

                // Despite its name, this flag is true when unfinished downloads exist. A new batch
                // is refused in that case.
                if (checkFreeSpace) {
                    DialogUtils.showSimple(BookshelfBaseActivity.this);
                    actionInProgress = false;
                    return;
                }

                // Disable multi-download button.
                findViewById(R.id.multi_download_button).setEnabled(false);

                // Perform multi-download.
                List<SkinDao2.SkinRecord> booksToDownload = new ArrayList<SkinDao2.SkinRecord>();
                booksToDownload.addAll(targetList.values());
                int size = booksToDownload.size();
                if (size == 0) {
                    actionInProgress = false;
                    findViewById(R.id.multi_download_button).setEnabled(true);
                    return;
                }

                // Fire download event.
                syncBooks(booksToDownload);

                // Enable button again.
                findViewById(R.id.multi_download_button).setEnabled(true);
            }
        }).executeOnThreadPool(new Void[0]);
    }
}
