/*
 * Edits one bookshelf, identified by the numeric bookshelfId intent extra: its name, series
 * grouping, cover display flag and skin. Changes are written straight to SQLite through DAOs that
 * share one writable connection, opened in onCreate and closed in onDestroy. Back, toolbar
 * navigation, the skin row and both switches call validateAndSaveName first, and an invalid name
 * keeps the user on the screen for the first three. Skin choice is handed to
 * SelectBookshelfDesignActivity, and its result rebuilds the list. Leaving by back or the toolbar
 * calls submitEdit, which gives a before/after ShelfChangeLog to BookshelfSyncController; removal
 * instead returns an isDelete result.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.bookshelf.ui.EditBookshelfClickListener;
import app.bookshelf.ui.SkinListAdapter;

import app.sync.ApiResultCode;
import app.sync.ShelfLoadTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.db.BookDatabase;
import app.db.BookshelfDao2;
import app.db.BookshelfStore2;
import app.db.CoverDao;
import app.db.DatabaseHelper;
import app.db.SkinDao;
import app.db.SkinDao.SkinDetail;
import app.db.SkinDao.SkinInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookshelfManager;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController.BookshelfAction;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController.BookshelfScreen;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController.ShelfChangeLog;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController.ShelfKey;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.MinimumVersionCheckTask;
import jp.galnorex.kreader.android.epub.widget.InputDialog;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import jp.galnorex.kreader.android.epub.widget.Notifier;

import util001.framework.init.AppStrings;

/**
 * Bookshelf Edit Activity
 * 
 */
public class EditBookshelfActivity extends KreaderBaseActivity {

    /**
     * Paired index by index with mapToViewIds in createSkinAdapter: the map key at position 0
     * fills the view id at position 0.
     */
    static final String[] mapFromKeys = { "name" };
    static final int[] mapToViewIds = { R.id.editBookshelfSkinCell_name };

    private LinearLayout nameContainer;

    private LinearLayout blankArea;

    /**
     * Rows for the skin list, each a Map with the keys "skin", "skinEx", "isChecked" and
     * "isBundle". refreshSkinList replaces it with a new LinkedList, and the delete dialog edits
     * it in place.
     */
    private List skinItems;

    private EditText nameEdit;

    private ListView shelfList;

    private SimpleAdapter skinAdapter;

    private SkinDao skinRepository;

    /**
     * Together with skinRepository, bookDatabase and coverDao, it wraps the single connection held
     * in database, so all four stop working once onDestroy closes dbHelper.
     */
    private BookshelfDao2 shelfRepository;

    private CoverDao coverDao;

    /**
     * Kept as the raw string extra and parsed with Long.parseLong wherever a DAO needs a number; a
     * missing or non-numeric extra makes parseLong throw NumberFormatException in onCreate.
     */
    private String bookshelfId;

    private String originalName; // Name stored when the screen opened

    private String selectedSkinId; // Currently selected skin ID

    private String currentSkinId; // Current skin ID

    /**
     * Becomes true only when the name text view is tapped, and nothing shown resets it, so the
     * 100-character limit in validateAndSaveName applies from then on.
     */
    private boolean nameEditing = false;
    /**
     * Static, so it is shared by every instance and survives past this activity; setDesignChanged
     * sets it to true.
     */
    protected static boolean designChanged;

    private BookDatabase bookDatabase;

    private SQLiteDatabase database;
    InputMethodManager inputMethodManager;

    private Toolbar toolbar;

    private DatabaseHelper dbHelper;

    private static void handleViewClick(View v) {
    }

    /**
     * Hides the soft keyboard using the window token of nameContainer, then moves focus to that
     * container. When the name field loses focus this way, its focus listener saves the name.
     */
    private void hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(nameContainer.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        nameContainer.requestFocus();
    }

    /**
     * Toggles between the read-only name TextView and the EditText. Both stay in the layout, with
     * one INVISIBLE rather than GONE, so the row keeps its size. Leaving edit mode copies the
     * edited text into the TextView, so the display always shows the last text typed.
     */
    private void setNameEditMode(Boolean edit) {
        TextView nameView = (TextView) findViewById(R.id.editBookshelfNameView);
        EditText editView = (EditText) findViewById(R.id.editBookshelfNameEdit);
        if (edit) {
            editView.setVisibility(View.VISIBLE);
            nameView.setVisibility(View.INVISIBLE);
            editView.requestFocus();
            inputMethodManager.showSoftInput(editView, InputMethodManager.SHOW_IMPLICIT);
            // Puts the cursor at the end of the existing text instead of the start.
            editView.setSelection(editView.getText().length());
        } else {
            nameView.setText(editView.getText().toString());
            nameView.setVisibility(View.VISIBLE);
            editView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns false and shows an error dialog when the name is unusable; otherwise it marks the
     * application dirty, leaves edit mode, saves the name and returns true. Callers treat false as
     * a reason to stay on the screen.
     */
    private boolean validateAndSaveName() {
        String name = nameEdit.getText().toString();
        // The literal is swapped for AppStrings.FULL_WIDTH_SPACE_REPLACEMENT before trim(),
        // because trim() removes only leading and trailing characters at or below U+0020.
        name = name.replaceAll("　", AppStrings.FULL_WIDTH_SPACE_REPLACEMENT);
        name = name.trim();
        if (EpubTextUtils.isBlank(name)) {
            showEmptyNameDialog();
            return false;
        }
        // Before the name view has ever been tapped, the save happens without the length check
        // below.
        if (!nameEditing) {
            ((ApplicationStatus) getApplication()).markDirty();
            setNameEditMode(false);
            // The stored value is the full text of the edit field, not the trimmed copy checked
            // above.
            shelfRepository.updateName(((TextView) findViewById(R.id.editBookshelfNameEdit))
                    .getText().toString(), bookshelfId);
            return true;
        }

        // Counts UTF-16 units after trimming. For example, 100 units passes and 101 fails, and
        // surrounding spaces do not count.
        int length = name.length();
        if (length > 100) {
            showTooLongNameDialog();
            return false;
        }
        ((ApplicationStatus) getApplication()).markDirty();
        setNameEditMode(false);
        shelfRepository.updateName(((TextView) findViewById(R.id.editBookshelfNameEdit)).getText()
                .toString(), bookshelfId);
        return true;
    }

    /**
     * After the user dismisses the dialog, the keyboard is shown again and focus returns to the
     * name field so the user can correct the name at once.
     */
    private void showEmptyNameDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.err_edit_name);
        alertDialogBuilder.setMessage(R.string.err_msg_edit_empty_name_blank);
        alertDialogBuilder.setPositiveButton(R.string.dlg_ok, null);
        alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                inputMethodManager.showSoftInput(nameContainer, InputMethodManager.SHOW_IMPLICIT);
                ((TextView) findViewById(R.id.editBookshelfNameEdit)).requestFocus();
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Uses the same flow as showEmptyNameDialog, but with the message for a name that is too long.
     */
    private void showTooLongNameDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.err_edit_name);
        alertDialogBuilder.setMessage(R.string.err_msg_edit_empty_name_long);
        alertDialogBuilder.setPositiveButton(R.string.dlg_ok, null);
        alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                inputMethodManager.showSoftInput(nameContainer, InputMethodManager.SHOW_IMPLICIT);
                ((TextView) findViewById(R.id.editBookshelfNameEdit)).requestFocus();
            }
        });
        alertDialogBuilder.show();
    }

    public static void handleClick(View v) {
        handleViewClick(v);
    }

    public static void setDesignChanged() {
        designChanged = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (KReaderLog.enabled) {
            KReaderLog.info("EditBookshelfActivity#onActivityResult");
        }
        // If the shelf recorded under the application's timestamp no longer exists, the screen
        // closes without touching the skin state.
        if (!shelfRepository.exists(((ApplicationStatus) getApplication()).getTimestamp())) {
            finish();
            return;
        }
        if (Activity.RESULT_OK == resultCode) {
            // Only an OK result replaces the selection; a cancelled picker keeps the previous
            // selectedSkinId.
            selectedSkinId = intent.getStringExtra("selectBookshelfDesignId");
        }
        SkinInfo skin = findSkinById(selectedSkinId);
        // findSkinById returns null both for an id it does not know and for a null id. In either
        // case the selection falls back to the skin id stored for the shelf, so loadSkinItems gets
        // a known id.
        if (skin == null) {
            selectedSkinId = shelfRepository.getSkinId(Long.parseLong(bookshelfId));
        }
        // Rebuilds the rows and the adapter from the database so the list shows the new selection.
        reloadSkins(true);
        skinAdapter.notifyDataSetChanged();
        shelfList.invalidateViews();
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the keyboard closed when the screen opens; it appears only after the name is
        // tapped.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.edit_bookshelf);

        // The slide-in entry animation here is matched by the slide-out exit animation in finish.
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.hold);

        shelfList = (ListView) findViewById(R.id.edit_shelf_list_view);
        shelfList.setScrollingCacheEnabled(false);
        nameEdit = (EditText) findViewById(R.id.editBookshelfNameEdit);

        dbHelper = new DatabaseHelper(EditBookshelfActivity.this.getApplicationContext());
        database = dbHelper.getWritableDatabase();
        shelfRepository = new BookshelfDao2(database);
        skinRepository = new SkinDao(database);
        bookDatabase = new BookDatabase(this, database);
        coverDao = new CoverDao(database);

        Intent intent = getIntent();
        bookshelfId = intent.getStringExtra("bookshelfId");
        // Both skin ids start from the same stored value. selectedSkinId follows the picker, while
        // currentSkinId is the "before" skin used by submitEdit and by the delete dialog.
        selectedSkinId = shelfRepository.getNewSkinId(Long.parseLong(bookshelfId));
        currentSkinId = selectedSkinId;

        // Must run after selectedSkinId is set, because loadSkinItems compares every skin against
        // it.
        reloadSkins(true);

        originalName = shelfRepository.getName(Long.parseLong(bookshelfId));
        nameEdit.setText(originalName);
        // Losing focus validates and saves the name, so tapping elsewhere commits the edit.
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    return;

                validateAndSaveName();
            }
        });

        // This is assigned after the focus listener is registered, but before any method that uses
        // it can run.
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        nameContainer = (LinearLayout) findViewById(R.id.editBookshelfNameContainer);

        blankArea = (LinearLayout) findViewById(R.id.editBookshelfBlank);
        blankArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });
        // Runs after nameEdit holds originalName, so the copy into the read-only TextView shows
        // the stored name.
        setNameEditMode(false);

        // Set up Series Switch
        Switch seriesSwi = (Switch) findViewById(R.id.seriesSwitch);

        // The switch is set before its listener is attached, so the initial state does not write
        // anything back to the database.
        if (BookshelfDao2.GroupKind.SERIES == shelfRepository.getGroupKind(Long.parseLong(bookshelfId))) {
            seriesSwi.setChecked(true);
        } else {
            seriesSwi.setChecked(false);
        }

        seriesSwi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores 1 for on and 0 for off, then also saves the name, so a pending name edit
                // is committed with the toggle.
                shelfRepository.updateGroupKind(bookshelfId, isChecked ? 1 : 0);
                validateAndSaveName();
            }
        });

        // Set up Cover Switch
        Switch coverSwi = (Switch) findViewById(R.id.coverDisplaySwitch);

        // The global preference is the fallback that coverDao.getDisplayFlag receives for this
        // shelf; only a value of exactly 1 turns the switch on.
        int switchFlg = AppPreferences.getBookshelfDisplayCoverVisible(EditBookshelfActivity.this);
        switchFlg = coverDao.getDisplayFlag(Long.parseLong(bookshelfId), switchFlg);

        if (switchFlg == 1) {
            coverSwi.setChecked(true);
        } else {
            coverSwi.setChecked(false);
        }

        coverSwi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new flag is written both for this shelf and to the global preference, so the
                // preference follows whichever shelf was toggled last.
                coverDao.updateDisplayFlag(bookshelfId, isChecked ? 1 : 0);

                AppPreferences.setBookshelfDisplayCoverVisible(
                        EditBookshelfActivity.this, isChecked ? 1 : 0);
                validateAndSaveName();
            }
        });

        setupToolbar();
    }

    // 本棚リストを取得
    private void loadSkinItems() {
        // If the connection is already closed, nothing is added and the list stays empty.
        if (!database.isOpen()) {
            return;
        }

        SkinInfo[] skins;

        skins = skinRepository.listVisible();

        // Builds one map per visible skin, but the check at the end of the loop keeps only the
        // skin equal to selectedSkinId. The list therefore holds at most one row, with isChecked
        // TRUE. selectedSkinId must be non-null here.
        int i = 0, max = skins.length;
        for (; i < max; i++) {
            SkinInfo skin = skins[i];
            Map map = new HashMap();

            // Skin info
            map.put("skin", skin);

            // Skin detail info
            SkinDetail details = new SkinDetail();
            details.id = skin.id;
            // fillSkinDetail fills in the rest of a detail record that starts with only the id
            // set.
            skinRepository.fillSkinDetail(details);
            map.put("skinEx", details);

            // Checkbox select
            if (selectedSkinId.equals(skin.id)) {
                map.put("isChecked", Boolean.TRUE);
            } else {
                map.put("isChecked", Boolean.FALSE);
            }

            // Only a bundleFlg of exactly 1 counts as bundled; any other value maps to
            // AppStrings.NOT_BUNDLED.
            if (1 == skin.bundleFlg) {
                map.put("isBundle", AppStrings.BUNDLED);
            } else {
                map.put("isBundle", AppStrings.NOT_BUNDLED);
            }

            if (selectedSkinId.equals(skin.id)) {
                skinItems.add(map);
            }
        }
    }

    // リスト用初期化処理
    private void refreshSkinList() {
        // A new list and a new adapter are made each time, so any reference to the previous
        // skinItems or skinAdapter is stale after this call.
        skinItems = new LinkedList();
        loadSkinItems();
        skinAdapter = createSkinAdapter(this, skinItems);

        shelfList.setAdapter(skinAdapter);

        // チェックボックス選択できるようにする
        shelfList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        shelfList.setItemsCanFocus(false);
    }

    // 本棚リストを再描画
    public void reloadSkins(boolean reload) {
        // Passing false skips the database reload and only redraws the current rows.
        if (reload) {
            refreshSkinList();
        }

        skinAdapter.notifyDataSetChanged();
        shelfList.invalidateViews();
    }

    /**
     * Static, so other screens can build the same skin cell adapter from their own list of row
     * maps.
     */
    public static SimpleAdapter createSkinAdapter(Context context, List data) {
        int resource = R.layout.edit_bookshelf_skin_cell;
        String[] from = mapFromKeys;
        int[] to = mapToViewIds;
        SkinListAdapter skinListAdapter = new SkinListAdapter(context, data, resource, from, to);
        return skinListAdapter;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        // Closes the connection shared by every DAO this activity created.
        dbHelper.close();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // If additional syncing...
        boolean autoSync = AppPreferences.isAutoSyncBookshelfSetState(getApplicationContext());
        // With auto-sync on, each start runs a bookshelf-set load on the thread pool. Only
        // ERROR_APP_VERSION gets a response, the update dialog; other results and failures are
        // ignored.
        if (autoSync) {
            new ShelfLoadTask(EditBookshelfActivity.this, ShelfLoadTask.ShelfAction.BOOKSHELF_SET,
                    database, new ShelfLoadTask.ResultListener() {
                        @Override
                        public void onSuccess(ApiResultCode result) {
                            // Check minimum version
                            if (ApiResultCode.ERROR_APP_VERSION == result) {
                                MinimumVersionCheckTask
                                        .showUpdateDialog(EditBookshelfActivity.this);
                            }
                        }

                        @Override
                        public void onFailure(ApiResultCode result) {
                        }
                    }).executeOnThreadPool(new Void[0]);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected BookshelfStore2 createMenuModel() {
        // The menu model for the base activity is the BookDatabase built over this screen's
        // connection.
        return getBookshelfLoader();
    }

    protected BookDatabase getBookshelfLoader() {
        return bookDatabase;
    }

    protected SkinInfo findSkinById(String id) {
        // Searches every skin from getAll, not just the visible ones, and returns the first whose
        // id equals the argument, or null if none does.
        SkinInfo[] skins = skinRepository.getAll();
        for (int i = 0, max = skins.length; i < max; i++) {
            SkinInfo skin = skins[i];
            if (skin.id.equals(id))
                return skin;
        }
        return null;
    }

    @Override
    protected void onDataReady() {
    }

    @Override
    protected void onStartupComplete() {
    }

    /**
     * 
     * Close button
     */
    public void onFinishClicked(View v) {
        finish();
    }

    @Override
    public void finish() {
        // The notification and exit animation still run after super.finish(), because finishing
        // only takes effect once this method returns.
        super.finish();

        // Edit bookshelf
        Notifier.show(getApplicationContext(), getText(R.string.notification_editing_bookshelf),
                getClass().getName(), getText(R.string.notification_complete_change_loading));
        overridePendingTransition(R.anim.hold, R.anim.slide_out_to_right);
    }

    @Override
    public void onBackPressed() {
        // An invalid name cancels the back press, and the error dialog stays up.
        if (!validateAndSaveName()) {
            return;
        }

        super.onBackPressed();

        // Runs after super.onBackPressed(), so the change log is built while the activity is
        // already finishing.
        submitEdit();
    }

    /**
     * 
     * Clicked on the delete button.
     */
    public void onClickDeleteBookshelfButton(final View btnView) {
        // The button sits two levels below the row view, which holds the skin id in a text view.
        View row = (View) btnView.getParent().getParent();
        final String skinName = ((TextView) row.findViewById(R.id.editBookshelfSkinCell_skinId))
                .getText().toString();
        // Any shelf that still uses the skin blocks deletion, and the dialog lists the names of
        // those shelves.
        String[] shelfNames = shelfRepository.getNamesBySkin(skinName);

        int length = shelfNames.length;
        if (length > 0) {
            View dialogView = getLayoutInflater().inflate(R.layout.edit_bookshelf_cant_delete,
                    null);
            final ListView deleteTargetList = (ListView) dialogView
                    .findViewById(R.id.deleteTargetListView);
            // Name List
            deleteTargetList.setAdapter(new ArrayAdapter(this,
                    R.layout.edit_bookshelf_delete_target_cell, shelfNames) {
                // Disabling every row makes the name list display-only.
                public boolean isEnabled(int position) {
                    return false;
                };
            });

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(R.string.dlg_msg_cant_delete_bookshelf);
            alertDialogBuilder.setPositiveButton(R.string.dlg_ok, null);
            alertDialogBuilder.setView(dialogView);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    // Limit the list height to 150dp
                    int maxHeight = (int) (150 * metrics.density);
                    if (deleteTargetList.getHeight() > maxHeight) {
                        ViewGroup.LayoutParams layoutParams = deleteTargetList.getLayoutParams();
                        layoutParams.height = maxHeight;
                        deleteTargetList.setLayoutParams(layoutParams);
                    }
                }
            });
            alertDialog.show();
        } else {
            // Confirmation dialog box
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.dlg_title_delete_confirmation);
            alertDialogBuilder.setMessage(R.string.dlg_msg_delete_bookshelf_conf);
            alertDialogBuilder.setNegativeButton(R.string.dlg_no, null);

            alertDialogBuilder.setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Verify if the selected bookshelf is displayed.
                    View bookshelfView = (View) btnView.getParent().getParent();
                    int bsCheckVisiVal = bookshelfView.findViewById(
                            R.id.editBookshelfSkinCell_bsCheckImage).getVisibility();
                    // If the row being deleted shows the check image, the selection moves back to
                    // currentSkinId, provided that skin is still in skinItems.
                    if (View.VISIBLE == bsCheckVisiVal) {
                        // Determine ongoing selection (bookshelf を選択状態)
                        // Find the bookshelfList and select it.
                        Iterator itr = skinItems.iterator();
                        while (itr.hasNext()) {
                            Map map = (Map) itr.next();

                            SkinInfo skin = (SkinInfo) map.get("skin");
                            if (skin.id.equals(currentSkinId)) {
                                map.put("isChecked", Boolean.TRUE);
                                selectedSkinId = currentSkinId;
                                break;
                            }
                        }
                    }

                    // Delete specific skin skinName.
                    BookshelfSkin.deleteSkinFiles(skinName, EditBookshelfActivity.this);
                    skinRepository.markDeleted(skinName);
                    int i = 0, max = skinItems.size();
                    for (; i < max; i++) {
                        Map item = (Map) skinItems.get(i);
                        SkinInfo skin = (SkinInfo) item.get("skin");
                        if (skin.id.equals(skinName)) {
                            // The loop breaks right after remove(i), so the shift in indices never
                            // affects the loop.
                            skinItems.remove(i);
                            break;
                        }
                    }

                    // Adapterに更新を通知
                    skinAdapter.notifyDataSetChanged();
                    shelfList.invalidateViews();

                }
            });
            alertDialogBuilder.show();
        }
    }

    public void onClickSkinRow(View v) {
        // The name must be valid before the picker opens.
        if (!validateAndSaveName()) {
            return;
        }

        boolean autoSync = AppPreferences.isAutoSyncBookshelfSetState(getApplicationContext());
        if (!autoSync) {
            openSkinSelection();
            return;
        }

        // With auto-sync on, the picker opens only after the sync finishes. It opens on success,
        // and also on failure, but not on ERROR_APP_VERSION, which shows the update dialog
        // instead.
        new ShelfLoadTask(EditBookshelfActivity.this, ShelfLoadTask.ShelfAction.BOOKSHELF_SET, database, new ShelfLoadTask.ResultListener() {
            @Override
            public void onSuccess(ApiResultCode result) {
                // Check minimum version
                if (ApiResultCode.ERROR_APP_VERSION == result) {
                    MinimumVersionCheckTask.showUpdateDialog(EditBookshelfActivity.this);
                } else {
                    openSkinSelection();
                }
            }

            @Override
            public void onFailure(ApiResultCode result) {
                openSkinSelection();
            }
        }).executeOnThreadPool(new Void[0]);
    }

    public void onClickBookshelfNameTextView(View v) {
        // Switching to edit mode also turns on the length check for every later save.
        nameEditing = true;
        setNameEditMode(true);
    }
    
    public void onRemoveButton(View v) {
        int shelfCount = shelfRepository.countShelves();
        // With exactly one shelf, removal is refused and only an OK button is shown, because the
        // positive button is hidden.
        if (shelfCount == 1) {
            InputDialog.Builder builder = new InputDialog.Builder(this);
            builder.setTitleVisible(true);
            builder.setTitle(R.string.err_title_lastbookshelf);
            builder.setMessage(R.string.err_msg_lastbookshelf);
            builder.setPositiveVisible(false);
            
            builder.setNegativeButton(R.string.dlg_ok, new EditBookshelfClickListener());
            
            builder.create().show();
            return;
        }
        
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.delete_bookshelf_dlgTitle);
        alertDialogBuilder.setMessage(R.string.delete_bookshelf_dlgMessage);

        alertDialogBuilder.setPositiveButton(R.string.dlg_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Notifier.show(getApplicationContext(),
                                getText(R.string.notification_editing_bookshelf), getClass()
                                        .getName(),
                                getText(R.string.notification_complete_removed));
                        
                        ShelfChangeLog changeLog = new ShelfChangeLog();
                        // The shelf id string doubles as the timestamp key that getUuid expects.
                        long timestamp = Long.parseLong(bookshelfId);
                        changeLog.after.put(ShelfKey.SHELF_ID, shelfRepository.getUuid(timestamp));
                        
                        // This activity deletes nothing itself. It returns the shelf id and
                        // isDelete=true through setResult, then finishes.
                        Intent intent = new Intent();
                        intent.putExtra("bookshelfId", bookshelfId);
                        intent.putExtra("isDelete", true);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });

        alertDialogBuilder.setNegativeButton(R.string.dlg_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialogBuilder.show();
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The default title is turned off so that only the toolbar's own title is shown.
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        toolbar.setTitle(getString(R.string.edit_bookshelf_menuTitle));

        toolbar.setNavigationIcon(R.drawable.back2x);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Navigation follows the same order as back: validate first, then finish.
                if (!validateAndSaveName()) {
                    return;
                }

                finish();

                // If the shelf under the application timestamp no longer exists, no change log is
                // sent.
                if (!shelfRepository.exists(((ApplicationStatus) getApplication()).getTimestamp())) {
                    return;
                }

                submitEdit();
            }
        });
    }

    private void openSkinSelection() {
        // Reloads the stored skin id so the picker opens with the current design, and so the
        // "before" skin in submitEdit matches what was stored when the picker opened.
        currentSkinId = shelfRepository.getNewSkinId(Long.parseLong(bookshelfId));
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), SelectBookshelfDesignActivity.class);
        intent.putExtra("bookshelfId", String.valueOf(bookshelfId));
        intent.putExtra("selectBookshelfDesignId", currentSkinId);
        startActivityForResult(intent, 10001);
    }
    
    /**
     * Builds a before/after change log. "Before" holds the name captured in onCreate and
     * currentSkinId, while "after" holds the current field text and the stored new skin id. Both
     * book id lists are read now from the same shelf. The sync controller then syncs and reloads.
     */
    private void submitEdit() {
        long timestamp = Long.parseLong(bookshelfId);
        BookshelfManager bm = new BookshelfManager(getApplicationContext());
        String bookIds = bm.getBookIdsString(timestamp);

        ShelfChangeLog changeLog = new ShelfChangeLog();

        changeLog.before.put(ShelfKey.SHELF_ID, bookshelfId);
        changeLog.before.put(ShelfKey.SHELF_NAME, originalName);
        changeLog.before.put(ShelfKey.SKIN_ID, currentSkinId);
        changeLog.before.put(ShelfKey.BOOK_IDS, bookIds);

        changeLog.after.put(ShelfKey.SHELF_ID, bookshelfId);
        changeLog.after.put(ShelfKey.SHELF_NAME,
                ((TextView) findViewById(R.id.editBookshelfNameEdit)).getText().toString());
        // The "after" skin is read back from the database rather than from selectedSkinId, so it
        // reflects what was actually saved.
        changeLog.after.put(ShelfKey.SKIN_ID, shelfRepository.getNewSkinId(timestamp));
        changeLog.after.put(ShelfKey.BOOK_IDS,
                bm.getBookIdsString(Long.parseLong(bookshelfId)));

        BookshelfSyncController syncController = new BookshelfSyncController(EditBookshelfActivity.this,
                BookshelfScreen.BOOKSHELF_EDIT_B, BookshelfAction.BOOKSHELF_DESIGN_CHANGE, null, changeLog);
        syncController.syncShelfAndReload();
    }
}
