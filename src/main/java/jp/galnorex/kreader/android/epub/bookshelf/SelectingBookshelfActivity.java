/*
 * Lets the user pick one or more bookshelves for a book and returns the chosen shelf ids to the
 * calling screen. onCreate opens one writable database shared by several DAOs, looks up the book
 * named by the "gridBookUuid" extra and fills a grid with one map per shelf. Each map's
 * "SelectStatus" is kept in step with the selectedIds list, and every toggle first checks the
 * per-shelf book limit. Apply joins the selected ids and finishes with RESULT_OK, while the "not"
 * button returns only the book uuid. A shelf made here or reported back under request code 13 is
 * added to the selection before the grid is rebuilt.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.bookshelf.ui.BookInfoSource;

import jp.galnorex.kreader.android.epub.R;

import app.bookshelf.ui.BookInfo;

import app.db.BookDatabase;
import app.db.BookshelfDao;
import app.db.BookshelfDao2;
import app.db.BookshelfStore2;
import app.db.CoverDao;
import app.db.DatabaseHelper;
import app.db.SkinDao;
import app.db.SkinDao2;

import app.dialog.WaitDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import jp.galnorex.kreader.android.epub.widget.Notifier;

import util001.framework.init.AppStrings;

public class SelectingBookshelfActivity extends KreaderBaseActivity {
    /**
     * Row maps from buildShelfRows, each holding name, bookshelfId (decimal string), id (skin id),
     * isBundle and SelectStatus; the click handlers change these maps in place and then only
     * redraw the grid.
     */
    private LinkedList bookshelfRows;
    private CoverDao shelfMapDao;
    private SkinDao2 bookDialogDao;
    private DatabaseHelper dbHelper;
    /**
     * Shelf ids stored as strings in the same form as each row's "bookshelfId", so contains and
     * remove match by String equality; buildShelfRows reads it to restore SelectStatus after every
     * rebuild.
     */
    private ArrayList selectedIds;
    private SkinDao settingDao;
    private BookshelfDao2 bookshelfDao;
    /**
     * Mirrors the "select all" checkbox; when true, apply, "not" and the make-shelf finish also
     * store two preferences before returning.
     */
    private boolean selectAllChecked = false;
    private CheckBox selectAllBox;
    private BookshelfDao bookCountDao;
    private BookInfoSource currentBook;
    private BookDatabase bookDao;
    /**
     * Set from a request-code-13 result and returned as the sole selected id when onRestart
     * finishes after MakeBookshelfActivity.
     */
    private long insertedId;
    private boolean applying = false;
    private String calledActivityClass;
    /**
     * Gates the reload-and-finish branch of onRestart and is cleared there before that branch
     * runs.
     */
    private boolean restarting = false;
    /**
     * Static, so one dialog reference is shared by every instance; isProgressShowing is the guard
     * that keeps onMakeNewBookshelf from stacking a second one.
     */
    static WaitDialog progressDialog;

    /**
     * Dismissal runs one second later on a Handler tied to the calling thread's Looper; the check
     * runs again at that time, so a dialog already gone or null is left alone before the reference
     * is cleared.
     */
    public static void dismissProgressDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isProgressShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        }, 1000L);
    }

    private static boolean isProgressShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    /**
     * Binds the four keys, in order, to four views: name, the id text that the click handlers read
     * back, the skin id and the skin name.
     */
    private SimpleAdapter createAdapter(Context context, List<Map<String, Object>> data) {
        return new BookshelfCheckAdapter(
                context,
                data,
                R.layout.bookshelf_list_item_new,
                new String[] { "name", "bookshelfId", "id", "skin" },
                new int[] { R.id.bookshelf_item_name, R.id.bookshelf_item_bid, R.id.book_dialog_id, R.id.setting_skin_name });
    }

    /**
     * A fresh adapter over freshly built rows replaces bookshelfRows entirely, so selection
     * carries over only through selectedIds.
     */
    private void refreshGrid() {
        GridView grid = (GridView) findViewById(R.id.book_grid);
        grid.setAdapter(createAdapter(this, buildShelfRows()));
    }

    /**
     * Overwrites the static reference without dismissing any earlier dialog, so callers check
     * isProgressShowing first; it cannot be cancelled by the user.
     */
    static void showProgress(SelectingBookshelfActivity activity) {
        progressDialog = new WaitDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void reloadAll() {
        refreshGrid();
        ((ApplicationStatus) getApplication()).markRestartRequested();
    }

    /**
     * Refuses, with the count dialog, when adding the current book would exceed the limit.
     * Example: limit 100, shelf holds 100 and the book is not on it, so 100 + 1 = 101 > 100 and it
     * returns false; if the book is already there, 100 + 0 = 100 passes. The limit string must
     * parse as an int or parseInt throws.
     */
    private boolean checkBookLimit(Long shelfId) {
        int maxBooks = Integer.parseInt(getResources().getString(R.string.book_limit_count));
        int bookCount = bookCountDao.countBooks(shelfId);
        int totalCount = bookCount + countBooksInShelf(shelfId);
        if (maxBooks < totalCount) {
            AlertDialog dialog = bookDialogDao.showCountDialog(this, bookshelfDao.getSkinId(shelfId), bookCount + countBooksInShelf(shelfId));
            dialog.show();
            return false;
        }
        return true;
    }

    /**
     * Message is the shelf-limit format filled with the shelf-count limit string, with a single OK
     * button that does nothing more.
     */
    private AlertDialog.Builder createLimitDialog() {
        return new AlertDialog.Builder(this)
                .setMessage(getString(R.string.book_limit_shelf_error_format, getString(R.string.book_limit_shelf_count)))
                .setPositiveButton(R.string.ok, null);
    }

    /**
     * Adds 0 when no book was found for the uuid or when bookDao finds this book's version on the
     * shelf, otherwise 1, so a book is never counted twice.
     */
    private int countBooksInShelf(long shelfId) {
        if (this.currentBook == null) {
            return 0;
        }
        BookInfoSource existingBook = bookDao.getBookByIdAndTime(this.currentBook.getVersion(), shelfId);
        if (existingBook != null) {
            return 0;
        }
        return 1;
    }

    /**
     * The second loop sets SelectStatus only after every row exists; a null selectedIds leaves
     * every row unselected, and updateButtons relies on each row having this key.
     */
    private List buildShelfRows() {
        this.bookshelfRows = new LinkedList();
        for (BookshelfDao2.ShelfSummary row : this.bookshelfDao.loadAllShelves()) {
            Map map = new HashMap();
            map.put("name", row.name);
            map.put("bookshelfId", Long.toString(row.id));
            map.put("id", this.bookshelfDao.getNewSkinId(row.id));
            // isBundle is FLAG_ON when the shelf's skin is bundled, otherwise FLAG_OFF.
            if (!this.settingDao.isBundled(this.bookshelfDao.getNewSkinId(row.id))) {
                map.put("isBundle", AppStrings.FLAG_OFF);
            } else {
                map.put("isBundle", AppStrings.FLAG_ON);
            }
            SkinDao.SkinInfo skinInfo = new SkinDao.SkinDetail();
            skinInfo.id = ((String) map.get("id"));
            this.settingDao.fillSkin(skinInfo);
            this.bookshelfRows.add(map);
        }
        for (Object item : this.bookshelfRows) {
            Map mapItem = (Map) item;
            boolean isSelected = (this.selectedIds != null) && (this.selectedIds.contains(mapItem.get("bookshelfId")));
            mapItem.put("SelectStatus", isSelected);
        }
        return this.bookshelfRows;
    }

    /**
     * Apply is enabled only when at least one row is selected and "not" only when none is, so
     * exactly one of the two is enabled at any time.
     */
    private void updateButtons() {
        boolean anySelected = false;
        for (Object item : this.bookshelfRows) {
            Map row = (Map) item;
            if ((Boolean) row.get("SelectStatus")) {
                anySelected = true;
                break;
            }
        }
        findViewById(R.id.btnBookshelfApply).setEnabled(anySelected);
        findViewById(R.id.btnBookshelfNot).setEnabled(!anySelected);
    }

    /**
     * Default name fills the template with the shelf count plus one, for example 3 existing
     * shelves gives "4"; typing is capped at the length in the name-length resource.
     */
    private EditText createNameEditText() {
        EditText input = new EditText(getApplicationContext());
        input.setSingleLine();
        input.setMaxLines(1);
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                Integer.parseInt(getString(R.string.bookshelf_name_max_length))) });
        input.setText(getString(R.string.setting_edited_name_template,
                String.valueOf(this.bookshelfDao.countShelves() + 1)));
        return input;
    }

    /**
     * With select-all on, it records both preferences first; either way it returns without a
     * selectBookshelfId extra.
     */
    public void doNotSelectedBookshelf(View view) {
        if (this.selectAllChecked) {
            AppPreferences.setBeenIgnoredBookshelf(this, true);
            AppPreferences.setIfRegisterBookshelf(this, this.selectAllChecked);
            finishWithResult(null);
        } else {
            finishWithResult(null);
        }
    }

    /**
     * Both branches hand back the incoming gridBookUuid so the caller knows which book the result
     * is for; a null resultIds simply omits selectBookshelfId.
     */
    private void finishWithResult(String resultIds) {
        Intent returnIntent = new Intent();
        if (resultIds == null) {
            returnIntent.putExtra("gridBookUuid", getIntent().getStringExtra("gridBookUuid"));
            setResult(RESULT_OK, returnIntent);
            finish();
        } else {
            returnIntent.putExtra("selectBookshelfId", resultIds);
            returnIntent.putExtra("gridBookUuid", getIntent().getStringExtra("gridBookUuid"));
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    protected BookDatabase getBookDao() {
        return this.bookDao;
    }

    public void refreshGridView() {
        GridView grid = (GridView) findViewById(R.id.book_grid);
        grid.invalidateViews();
    }

    @Override
    protected BookshelfStore2 createMenuModel() {
        // The menu model is the same BookDatabase instance created in onCreate.
        return getBookDao();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK; the extras must carry called_activity_class and inserted_id.
        if ((requestCode == 13) &&
                (-1 == resultCode)) {
            Bundle res = data.getExtras();
            this.calledActivityClass = res.getString("called_activity_class");
            this.insertedId = res.getLong("inserted_id");

            // Adding the id before refreshGrid makes the rebuilt row for the new shelf come up
            // selected, and updateButtons then enables apply.
            this.selectedIds.add(String.valueOf(this.insertedId));
            refreshGrid();
            updateButtons();
            GridView grid = (GridView) findViewById(R.id.book_grid);
            final int gridCount = grid.getAdapter().getCount();
            // Scrolling to the last item is posted 300 ms later instead of being done at once, so
            // it runs after the freshly set adapter.
            grid.postDelayed(new Runnable() {
                @Override
                public void run() {
                    grid.setSelection(gridCount - 1);
                }
            }, 300L);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDataReady() {
    }

    public void onBookshelfApplyClicked(final View v) {
        // Clicks are ignored unless 5 s have passed since the last accepted interval check and no
        // apply is already in progress.
        if (EpubTextUtils.isIntervalElapsed(5000L))
            if (!this.applying) {
                this.applying = true;

                if (this.selectAllChecked) {
                    AppPreferences.setBeenIgnoredBookshelf(this, true);
                    AppPreferences.setIfRegisterBookshelf(this, this.selectAllChecked);
                }
                Intent returnIntent = new Intent();
                // Keeps the join below from failing if the list was never created.
                if (this.selectedIds == null) {
                    this.selectedIds = new ArrayList();
                }

                if (this.selectedIds.size() > 1) {
                    // Stop here when the check fails; the callback retries the click.
                    boolean isAllowed = EpubTextUtils.showConfirmDialog(this, new EpubTextUtils.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            SelectingBookshelfActivity.this.applying = false;
                            EpubTextUtils.resetLastCallTime();
                            SelectingBookshelfActivity.this.onBookshelfApplyClicked(v);
                        }
                    });
                    // On refusal both the busy flag and the interval timer are reset, so the
                    // onConfirm callback can re-enter this method at once.
                    if (!isAllowed) {
                        this.applying = false;
                        EpubTextUtils.resetLastCallTime();
                        return;
                    }
                }
                // Ids are joined in selection order, for example ["3", "7"] becomes "3",
                // ID_SEPARATOR, "7"; toArray(new String[0]) yields the String[] that the cast
                // needs.
                returnIntent.putExtra("selectBookshelfId",
                        EpubTextUtils.joinStrings((String[]) this.selectedIds.toArray(new String[0]), AppStrings.ID_SEPARATOR));
                returnIntent.putExtra("gridBookUuid", getIntent().getStringExtra("gridBookUuid"));
                setResult(RESULT_OK, returnIntent);
                finish();
            }
    }

    public void onClickCheckBox(View v) {
        // The checkbox sits two levels below the row view, so the grandparent is where the hidden
        // shelf id text is found; changing the row layout's nesting breaks this lookup.
        View commonView = (View) v.getParent().getParent();
        TextView bookshelfIdView = (TextView) commonView.findViewById(R.id.bookshelf_item_bid);
        String bookshelfId = bookshelfIdView.getText().toString();

        boolean isChecked = ((CheckBox) v).isChecked();

        Boolean selectState = false;
        // Checking selects only if checkBookLimit allows; unchecking always deselects and skips
        // the limit check entirely.
        if ((isChecked) && (checkBookLimit(Long.valueOf(bookshelfId)))) {
            selectState = true;
        } else {
            selectState = false;
        }

        // Only the first row with a matching id is updated, and selectedIds changes together with
        // it so the two stay consistent.
        for (Object item : this.bookshelfRows) {
            Map row = (Map) item;
            if (bookshelfId.equals(row.get("bookshelfId"))) {
                row.put("SelectStatus", selectState);
                if (selectState) {
                    this.selectedIds.add((String) row.get("bookshelfId"));
                } else {
                    this.selectedIds.remove(row.get("bookshelfId"));
                }
                break;
            }
        }

        // Redraws from the updated maps without rebuilding rows or rereading the database.
        refreshGridView();
        updateButtons();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(ApplicationStatus.appTitle);
        setContentView(R.layout.bookshelf_selecting);
        this.selectAllBox = ((CheckBox) findViewById(R.id.bookshelf_select_all_box));
        TextView selectAllText = (TextView) findViewById(R.id.bookshelf_select_all_text);
        this.selectAllBox.setChecked(false);
        // The checkbox and its label both drive selectAllChecked; the label flips the field and
        // then calls setChecked, which fires this listener with the same value, so both stay in
        // step.
        this.selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SelectingBookshelfActivity.this.selectAllChecked = isChecked;
            }
        });
        selectAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectingBookshelfActivity.this.selectAllChecked = (!SelectingBookshelfActivity.this.selectAllChecked);
                SelectingBookshelfActivity.this.selectAllBox.setChecked(SelectingBookshelfActivity.this.selectAllChecked);
            }
        });
        // One writable database is shared by all DAOs below and closed in onDestroy.
        this.dbHelper = new DatabaseHelper(getApplicationContext());
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        this.bookshelfDao = new BookshelfDao2(db);
        this.bookDialogDao = new SkinDao2(db);
        this.bookDao = new BookDatabase(this, db);
        this.settingDao = new SkinDao(db);
        this.shelfMapDao = new CoverDao(db);
        this.bookCountDao = new BookshelfDao(db);
        this.selectedIds = new ArrayList();

        String gridBookUuid = getIntent().getStringExtra("gridBookUuid");
        // An absent or unknown uuid leaves currentBook null, which makes countBooksInShelf return
        // 0 for every shelf.
        this.currentBook = this.bookDao.findBook(gridBookUuid);

        refreshGrid();
        // Colour 0 is fully transparent.
        findViewById(R.id.pager_indicator).setBackgroundColor(0);
    }

    @Override
    protected void onDestroy() {
        this.dbHelper.close();
        super.onDestroy();
    }

    /**
     * Example: with a shelf limit of 5 and 5 shelves, only the limit dialog is shown and nothing
     * is created. Otherwise the shelf is stored at sort position equal to the current row count,
     * given a default cover, logged to the sync controller and pre-selected, and onRestart is
     * called directly to rebuild the grid and buttons.
     */
    public void onMakeNewBookshelf(View v) {
        Notifier.show(this, getText(R.string.book_limit_shelf_mouse_progress), getClass().getName(), getText(R.string.book_limit_server_tip));
        int maxShelves = Integer.valueOf(getResources().getString(R.string.book_limit_shelf_count)).intValue();
        if (maxShelves <= this.bookshelfDao.countShelves())
            createLimitDialog().show();
        else {
            // Leaves without creating a shelf while an earlier progress dialog is still up.
            if (isProgressShowing()) {
                return;
            }
            boolean shouldShow = AppPreferences.isAutoSyncBookshelfSetState(this);
            if (shouldShow) {
                showProgress(this);
            }
            EditText newNameInput = createNameEditText();
            long lastShelfId = this.bookshelfDao.createShelf(newNameInput.getText().toString(), buildShelfRows().size(), AppStrings.DEFAULT_SKIN_ID);
            this.settingDao.updateApplyTime(AppStrings.DEFAULT_SKIN_ID, System.currentTimeMillis());
            this.shelfMapDao.insertDefaultCover(String.valueOf(lastShelfId), CoverDao.CoverType.NOT_SET.getValue(), AppStrings.FLAG_OFF, AppPreferences.getBookshelfDisplayCoverVisible(this));
            BookshelfSyncController.ShelfChangeLog changeLog = new BookshelfSyncController.ShelfChangeLog();
            changeLog.after.put(BookshelfSyncController.ShelfKey.SHELF_ID, String.valueOf(lastShelfId));
            BookshelfSyncController syncController = new BookshelfSyncController(this, BookshelfSyncController.BookshelfScreen.BOOKSHELF_LIST, BookshelfSyncController.BookshelfAction.BOOKSHELF_ADD, null, changeLog);
            syncController.syncShelfAndReload();
            this.selectedIds.add(String.valueOf(lastShelfId));
            GridView grid = (GridView) findViewById(R.id.book_grid);
            int gridCount = grid.getAdapter().getCount();
            onRestart();
        }
    }

    /**
     * Every restart rebuilds the grid and buttons from the database and selectedIds.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        refreshGrid();
        updateButtons();
        if (this.restarting) {
            this.restarting = false;
            reloadAll();
            SimpleAdapter adapter = createAdapter(this, buildShelfRows());
            GridView grid = (GridView) findViewById(R.id.book_grid);
            grid.setSelection(adapter.getCount());
            if (EpubTextUtils.isNullOrEmpty(this.calledActivityClass)) {
                return;
            }

            // Returning from MakeBookshelfActivity finishes with only the inserted shelf id, not
            // the whole selection.
            if (this.calledActivityClass.equals(MakeBookshelfActivity.class.getSimpleName())) {
                String resultIds = String.valueOf(this.insertedId);
                if (this.selectAllChecked) {
                    AppPreferences.setBeenIgnoredBookshelf(this, true);
                    AppPreferences.setIfRegisterBookshelf(this, this.selectAllChecked);
                    finishWithResult(resultIds);
                } else {
                    finishWithResult(resultIds);
                }
            }
        }
    }

    @Override
    protected void onStartupComplete() {
    }

    /**
     * Here the view is the whole row, and its checkbox still holds the old state, so the logic is
     * inverted: an unchecked row becomes selected if the limit allows, and a checked one becomes
     * unselected.
     */
    public void onSelectBookshelf(View v) {
        View commonView = v;
        TextView bookshelfIdView = (TextView) commonView.findViewById(R.id.bookshelf_item_bid);
        String bookshelfId = bookshelfIdView.getText().toString();
        boolean isChecked = ((CheckBox) v.findViewById(R.id.selectedBookshelf)).isChecked();

        Boolean selectState = false;
        // Long.valueOf throws NumberFormatException if the hidden id text is not numeric.
        if ((!isChecked) && (checkBookLimit(Long.valueOf(bookshelfId)))) {
            selectState = true;
        } else {
            selectState = false;
        }

        for (Object item : this.bookshelfRows) {
            Map row = (Map) item;
            if (bookshelfId.equals(row.get("bookshelfId"))) {
                row.put("SelectStatus", selectState);
                if (selectState) {
                    this.selectedIds.add((String) row.get("bookshelfId"));
                } else {
                    this.selectedIds.remove(row.get("bookshelfId"));
                }
                break;
            }
        }

        refreshGridView();
        updateButtons();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
