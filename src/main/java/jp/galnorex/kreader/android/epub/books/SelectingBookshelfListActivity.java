/*
 * Lets the user pick one or more bookshelves for a set of books passed in as JSON through the
 * "SelectedBooks" intent extra, and returns that choice to the caller in the result intent.
 * onCreate opens one writable database, builds the repositories on it, shows a wait dialog and
 * fills the list; onStart then runs SelectedBooksLoader in the background to parse the JSON into
 * selectedBooks and selectedBookIds and dismiss that dialog. Checking a row first passes a
 * capacity check in selectBook, and the checked shelves are tracked in selectedBookshelves. Apply
 * is throttled, may ask the user for an action or a confirmation, and then sets RESULT_OK and
 * finishes. A new shelf can also be created here; it is checked at once if its skin limit allows
 * it, and a sync is started.
 */
package jp.galnorex.kreader.android.epub.books;

import app.bookshelf.ui.BookInfoSource;

import app.db.BookDatabase;
import app.db.BookshelfDao;
import app.db.BookshelfDao2;
import app.db.BookshelfStore2;
import app.db.CoverDao;
import app.db.DatabaseHelper;
import app.db.SkinDao;
import app.db.SkinDao2;

import app.dialog.WaitDialog;
import app.license.RateLimiter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.BookCheckListAdapter.BookItem;
import jp.galnorex.kreader.android.epub.bookshelf.MakeBookshelfActivity;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils.BookActionListener;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils.ConfirmCallback;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import jp.galnorex.kreader.android.epub.widget.Notifier;

import org.json.JSONException;
import org.json.JSONObject;

import util001.framework.init.AppStrings;

public class SelectingBookshelfListActivity extends KreaderBaseActivity {

    /**
     * Static so that the static dismissLoadingDialogDelayed can reach it without an activity;
     * showLoadingDialog replaces it, and onMakeNewBookshelf uses its showing state to refuse
     * overlapping shelf creation.
     */
    static WaitDialog sharedLoadingDialog;

    private BookDatabase bookRepository;

    /**
     * The helper owns the single writable database passed to every repository below, and onDestroy
     * closes it, so none of them may be used after that.
     */
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;
    private SkinDao2 bookshelfRepository;
    private BookshelfDao2 shelfRepository;
    private SkinDao settingsRepository;
    private CoverDao syncRepository;
    private BookshelfDao orderRepository;

    /**
     * Set when Apply starts its dialog flow and cleared on Cancel, on confirm, or when no confirm
     * dialog could be shown, so repeated taps cannot start a second submission.
     */
    private boolean submitting = false;
    private ListView listView;
    private BookCheckListAdapter adapter;
    private List<BookItem> bookshelfItems;

    /**
     * Keys are the shelf id as a String and values are the same id as a Long; insertion order is
     * kept, and the whole map is returned as the "selectBookshelfId" extra.
     */
    private LinkedHashMap selectedBookshelves;
    /**
     * Filled by SelectedBooksLoader with BookInfoSource values, keyed by the book key alone or by
     * key, separator and shelf id; null until the loader runs.
     */
    private HashMap selectedBooks;
    /**
     * Distinct book keys from the JSON, in iteration order; selectBook and countAddableBooks count
     * these, not the entries of selectedBooks.
     */
    private ArrayList selectedBookIds;
    /**
     * Maps each book key to a separator-joined string of shelf ids; it stays null until the loader
     * has parsed it, and ensureBooksAddable and applySelection both read it.
     */
    private JSONObject selectedBooksJson;
    /**
     * Shown in onCreate and dismissed only in the loader's onPostExecute, so the user cannot act
     * before the selected books are loaded.
     */
    WaitDialog loadingDialog;

    /**
     * Shown from onMakeNewBookshelf when the shelf count has reached max_bookshelf_num, and that
     * same resource is formatted into the message.
     */
    private AlertDialog.Builder createErrorDialogBuilder() {
        String message = getString(R.string.e_bookshelf_over_message,
                getString(R.string.max_bookshelf_num));
        return new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, null)
                .setCancelable(false);
    }

    /**
     * Counts distinct selected book ids that orderRepository says are not yet in the shelf; for
     * ids [a, b, a] with a already in the shelf the result is 1. It returns 0 whenever
     * selectedBooks is null or empty, even if selectedBookIds has entries.
     */
    private int countAddableBooks(long bookshelfId) {
        int remaining = 0;
        if (selectedBooks != null && !selectedBooks.isEmpty()) {
            List<String> addedBooks = new ArrayList<String>();
            for (Object selectedId : selectedBookIds) {
                String bookId = (String) selectedId;
                if (addedBooks.contains(bookId)) {
                    continue;
                }
                // books already in the bookshelf are not counted
                if (orderRepository.containsBook(bookId, bookshelfId)) {
                    continue;
                }
                addedBooks.add(bookId);
            }
            remaining = addedBooks.size();
        }

        return remaining;
    }

    /**
     * Rebuilds bookshelfItems from every stored shelf in the order loadAllShelves returns them,
     * then marks each row checked when its id is among the values of selectedBookshelves.
     */
    private BookCheckListAdapter loadBookshelfItems() {
        bookshelfItems = new ArrayList<BookItem>();
        BookshelfDao2.ShelfSummary[] shelfList = shelfRepository.loadAllShelves();
        for (BookshelfDao2.ShelfSummary shelf : shelfList) {
            shelfRepository.countVisibleBooks(this, bookRepository, shelf.id);
            String skinId = shelfRepository.getSkinId(shelf.id);
            SkinDao2.SkinDetail skinInfo = new SkinDao2.SkinDetail();
            skinInfo.skinId = skinId;
            bookshelfRepository.loadDetails(skinInfo);
            bookshelfItems.add(new BookItem(Long.valueOf(shelf.id), shelf.name));
        }

        for (BookItem item : bookshelfItems) {
            boolean isSelectedBookshelf = false;
            // containsValue compares the Long values of the map, which is why this matches on
            // item.getId() rather than on the String keys.
            if (selectedBookshelves != null
                    && selectedBookshelves.containsValue(item.getId())) {
                isSelectedBookshelf = true;
            }

            item.setChecked(isSelectedBookshelf);
        }

        return new BookCheckListAdapter(this, R.layout.bookshelfs_check_list_row, bookshelfItems);
    }

    /**
     * Apply stays enabled only while at least one row is checked; an empty list leaves it
     * disabled.
     */
    private void updateApplyButton() {
        boolean isCancel = true;
        for (BookItem item : bookshelfItems) {
            boolean isChecked = item.isChecked();
            if (isChecked) {
                isCancel = false;
                break;
            }
        }

        findViewById(R.id.bookshelf_apply).setEnabled(!isCancel);
    }

    /**
     * A confirmation is needed when more than one shelf is selected, or when one shelf is selected
     * for AddBook and some loaded book has a getTimestamp value that is neither MINUS_ONE nor that
     * shelf's id.
     */
    private void applySelection(final BookActionListener.BookAction action) {
        // 選択中の書庫に対して、すでに既にある本を追加する際の警告ダイアログ表示判定用
        boolean showAnnouncementDialog = false;
        int selectedBookshelvesNum = selectedBookshelves.size();

        // 選択中の書庫が一件だけ&「本を追加」の場合
        if (selectedBookshelvesNum == 1
                && BookActionListener.BookAction.AddBook == action) {

            // With exactly one entry, the first value of the map is the single selected shelf id.
            Long bookshelfId = ((Long[]) selectedBookshelves.values().toArray(new Long[0]))[0];
            // 選択された本
            Iterator<BookInfoSource> ite = selectedBooks.values().iterator();
            while (ite.hasNext()) {
                BookInfoSource bookInfo = ite.next();
                if (bookInfo == null) {
                    continue;
                }

                if (BookshelfStore2.MINUS_ONE == bookInfo.getTimestamp()) {
                    continue;
                }

                // すでに選択された書庫に入っている書籍
                if (bookshelfId == bookInfo.getTimestamp()) {
                    continue;
                }

                showAnnouncementDialog = true;
                break;
            }
        }

        final Intent intent = new Intent();
        int numShelf = selectedBookshelves.size();
        if (numShelf > 1 || showAnnouncementDialog) {
            // onConfirm clears the guard and the throttle timer, then runs applySelection again
            // with the same action.
            boolean isDialogDisplayed = EpubTextUtils.showConfirmDialog(this, new ConfirmCallback() {

                @Override
                public void onConfirm() {
                    submitting = false;
                    EpubTextUtils.resetLastCallTime();
                    applySelection(action);
                }
            });

            // When the helper reports that no dialog was shown, the state is reset and the
            // activity stays open with no result set.
            if (!isDialogDisplayed) {
                submitting = false;
                EpubTextUtils.resetLastCallTime();
                return;
            }
        }
        // The caller receives the checked shelves, the chosen action's code and the original JSON
        // text unchanged.
        intent.putExtra("selectBookshelfId", selectedBookshelves);
        intent.putExtra("selectBooksActionMode", action.getCode());
        intent.putExtra("selectBooksMapJson", selectedBooksJson.toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Builds a single-line field limited to new_bookshelf_name_length_max characters and prefilled
     * with the default name; with 3 shelves stored, the format gets the argument "4".
     * onMakeNewBookshelf only reads its text.
     */
    private EditText createShelfNameInput() {
        EditText editText = new EditText(getApplicationContext());
        editText.setSingleLine();
        editText.setMaxLines(1);
        InputFilter[] inputFilters = new InputFilter[1];
        inputFilters[0] = new InputFilter.LengthFilter(
                Integer.parseInt(getString(R.string.new_bookshelf_name_length_max)));
        editText.setFilters(inputFilters);
        String defaultName = getString(R.string.new_bookshelf_default_format,
                String.valueOf(shelfRepository.countShelves() + 1));
        editText.setText(defaultName);
        return editText;
    }

    /**
     * The Handler binds to the looper of the calling thread; one second later the shared dialog is
     * dismissed and cleared only if it is still showing.
     */
    public static void dismissLoadingDialogDelayed() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean shown = isLoadingDialogShowing();
                if (shown) {
                    sharedLoadingDialog.dismiss();
                    sharedLoadingDialog = null;
                }
            }
        }, 1000L);
    }

    /**
     * A shelf with no skin id has no limit and is always allowed; otherwise the skin repository
     * decides whether bookCount books fit.
     */
    private boolean addBookToShelfIfAllowed(Context context, Long bookshelfId, int bookCount) {
        boolean allow = true;
        String skinId = shelfRepository.getSkinId(bookshelfId);
        if (!EpubTextUtils.isNullOrEmpty(skinId)) {
            allow = bookshelfRepository.isWithinBookLimit(context, skinId, bookCount);
        }

        return allow;
    }

    private static boolean isLoadingDialogShowing() {
        return sharedLoadingDialog != null
                && sharedLoadingDialog.isShowing();
    }

    /**
     * A new adapter is built each time, so anything holding the previous adapter no longer
     * reflects the list.
     */
    private void refreshAdapter() {
        adapter = loadBookshelfItems();
        listView.setAdapter(adapter);
    }

    static void showLoadingDialog(SelectingBookshelfListActivity activity) {
        sharedLoadingDialog = new WaitDialog(activity);
        sharedLoadingDialog.setCancelable(false);
        sharedLoadingDialog.show();
    }

    /**
     * Besides rebuilding the list, this flags the application for a restart, because the set of
     * shelves may have changed.
     */
    private void reloadBookshelves() {
        refreshAdapter();
        ((ApplicationStatus) getApplication()).markRestartRequested();
    }

    /**
     * Returns true when the books already in the shelf plus every selected id fit within
     * max_book_num, even ids already in that shelf. With a limit of 100 and 95 existing books, 5
     * selected pass (100) but 6 fail (101), and then the count dialog is shown and false is
     * returned.
     */
    private boolean selectBook(Long bookshelfId) {
        bookRepository.countShelfBooks(bookshelfId);
        int fileCount = Integer.parseInt(getResources().getString(R.string.max_book_num));
        int existingCount = orderRepository.countBooks(bookshelfId);
        int totalCount = existingCount + selectedBookIds.size();
        if (fileCount >= totalCount) {
            return true;
        }

        bookshelfRepository.showCountDialog(this,
                shelfRepository.getSkinId(bookshelfId),
                existingCount + selectedBookIds.size()).show();
        return false;
    }

    /**
     * Goes through every key in the JSON except skin-bundled books; if any shelf that already
     * holds such a book is not among the checked shelves, the user chooses an action in a dialog,
     * otherwise AddBook goes straight to the listener. The inner break only ends that book's shelf
     * loop, and the flag stays set. The JSON must be loaded first.
     */
    public void ensureBooksAddable(BookActionListener listener) {
        boolean bookOverloadDetected = false;
        Iterator<String> iterator = selectedBooksJson.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            boolean isSkinBundled = bookRepository.isSkinBundled(key);
            if (isSkinBundled) {
                continue;
            }
            String[] shelfIds = bookRepository.getShelfIdsContaining(key);
            Iterator<String> shelfIterator = Arrays.asList(shelfIds).iterator();
            while (shelfIterator.hasNext()) {
                String shelfId = shelfIterator.next();
                if (selectedBookshelves.containsKey(shelfId)) {
                    continue;
                }
                bookOverloadDetected = true;
                break;
            }
        }

        if (bookOverloadDetected) {
            EpubTextUtils.showBookActionDialog(this, listener);
        } else if (listener != null) {
            listener.onAction(BookActionListener.BookAction.AddBook);
        }
    }

    protected BookDatabase getBookRepository() {
        return bookRepository;
    }

    /**
     * Both notifying the adapter and invalidating the list views are done, so check boxes redraw
     * from the updated BookItem state.
     */
    public void notifyListChanged() {
        adapter.notifyDataSetChanged();
        ((ListView) findViewById(R.id.bookshelf_list)).invalidateViews();
    }

    /**
     * The book repository doubles as the menu model, since BookDatabase is used as a
     * BookshelfStore2.
     */
    @Override
    protected BookshelfStore2 createMenuModel() {
        return getBookRepository();
    }

    @Override
    protected void onDataReady() {
    }

    @Override
    protected void onStartupComplete() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 13 returns a newly created shelf; the list is rebuilt and scrolled to the end,
        // and the new shelf is checked only if its skin limit accepts the books not already in it.
        if (requestCode == 13) {
            if (RESULT_OK == resultCode) {
                reloadBookshelves();
                listView.setSelection(adapter.getCount());
                Bundle extras = data.getExtras();
                String calledFrom = extras.getString("called_activity_class");
                long newShelfId = extras.getLong("inserted_id");
                int bookCount = countAddableBooks(newShelfId);

                boolean shouldCheck = addBookToShelfIfAllowed(getApplicationContext(), newShelfId, bookCount);
                Iterator<BookItem> iterator = bookshelfItems.iterator();
                while (iterator.hasNext()) {
                    BookItem item = iterator.next();
                    if (newShelfId == item.getId()) {
                        if (shouldCheck) {
                            item.setChecked(true);
                            selectedBookshelves.put(String.valueOf(newShelfId), newShelfId);
                        }
                    }
                }

                // Rows are redrawn and the Apply button updated only when the result names
                // MakeBookshelfActivity as its source.
                if (!EpubTextUtils.isNullOrEmpty(calledFrom)
                        && calledFrom.equals(MakeBookshelfActivity.class.getSimpleName())) {
                    notifyListChanged();
                    updateApplyButton();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Taps within 5000 ms of the last accepted call are ignored, and the submitting flag blocks a
     * second flow while dialogs are pending. Cancel resets both, so the user can press Apply again
     * at once.
     */
    public void onBookshelfApplyClicked(View view) {
        boolean enabled = EpubTextUtils.isIntervalElapsed(5000L);
        if (enabled) {
            if (submitting) {
                return;
            } else {
                submitting = true;
                if (selectedBookshelves == null) {
                    selectedBookshelves = new LinkedHashMap();
                }

                BookActionListener listener = new BookActionListener() {

                    @Override
                    public void onAction(final BookAction action) {
                        if (action != BookAction.Cancel) {
                            applySelection(action);
                        } else {
                            submitting = false;
                            EpubTextUtils.resetLastCallTime();
                        }
                    }
                };
                ensureBooksAddable(listener);
            }
        }
    }

    public void onClickCheckBox(View view) {
        // The check box sits two levels below the row, and the row's bookshelf_id text view holds
        // the id as a decimal string.
        TextView idView = (TextView) ((View) view.getParent().getParent()).findViewById(R.id.bookshelf_id);
        Long id = Long.valueOf(idView.getText().toString());
        boolean isChecked;
        if (((CheckBox) view).isChecked()) {
            // Checking must pass the capacity check in selectBook and may be refused, while
            // unchecking always succeeds.
            isChecked = selectBook(id);
        } else {
            isChecked = false;
        }

        Iterator<BookItem> iterator = bookshelfItems.iterator();
        while (iterator.hasNext()) {
            BookItem item = iterator.next();
            if (id.equals(item.getId())) {
                item.setChecked(isChecked);
                if (isChecked) {
                    selectedBookshelves.put(String.valueOf(item.getId()), item.getId());
                } else {
                    selectedBookshelves.remove(String.valueOf(item.getId()));
                }
                notifyListChanged();
                updateApplyButton();
                return;
            }
        }
        notifyListChanged();
        updateApplyButton();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The repositories are built before reloadBookshelves because loadBookshelfItems queries
        // them, and selectedBookshelves must exist before the rows read it.
        setContentView(R.layout.bookshelfs_check_list);
        dbHelper = new DatabaseHelper(getApplicationContext());
        database = dbHelper.getWritableDatabase();
        bookRepository = new BookDatabase(this, database);
        bookshelfRepository = new SkinDao2(database);
        shelfRepository = new BookshelfDao2(database);
        settingsRepository = new SkinDao(database);
        syncRepository = new CoverDao(database);
        orderRepository = new BookshelfDao(database);

        listView = (ListView) findViewById(R.id.bookshelf_list);
        listView.setCacheColorHint(Color.TRANSPARENT);
        selectedBookshelves = new LinkedHashMap();
        selectedBookIds = new ArrayList();
        loadingDialog = new WaitDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        reloadBookshelves();
        // A row tap reads the row's current check box: an unchecked row tries to become checked
        // through selectBook, and a checked row is always unchecked.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent,
                                    View view, int i, long id) {
                boolean isChecked = false;

                BookItem item =
                        (BookItem) adapter.getItem(i);
                Long itemId = item.getId();
                // tapping a row toggles its current check state
                if (!((CheckBox) view.findViewById(R.id.bookshelf_check_list_check_box)).isChecked()) {
                    isChecked = selectBook(itemId);
                }

                Iterator<BookItem> iterator = bookshelfItems.iterator();
                while (iterator.hasNext()) {
                    BookItem subItem = iterator.next();
                    if (itemId.equals(subItem.getId())) {
                        subItem.setChecked(isChecked);
                        if (isChecked) {
                            selectedBookshelves.put(String.valueOf(subItem.getId()), subItem.getId());
                        } else {
                            selectedBookshelves.remove(String.valueOf(subItem.getId()));
                        }
                        notifyListChanged();
                        updateApplyButton();
                        return;
                    }
                }
                notifyListChanged();
                updateApplyButton();
            }
        });
    }

    @Override
    protected void onDestroy() {
        dbHelper.close();
        super.onDestroy();
    }

    public void onMakeNewBookshelf(View view) {
        // Presses within 500 ms of the previous accepted one are dropped.
        boolean enabled = RateLimiter.checkRateLimit(mPeriodicTask, 500L);
        if (!enabled) {
            return;
        }

        int maxCount = Integer.valueOf(getResources().getString(R.string.max_bookshelf_num));
        int selectedCount = shelfRepository.countShelves();

        // A shelf is created only while the stored count is below max_bookshelf_num; otherwise, or
        // after an early return is skipped, control reaches the error dialog.
        if (maxCount > selectedCount) {
            Notifier.show(this, getText(R.string.msg_sync_start),
                    getClass().getName(), getText(R.string.label_sync));
            // A shared dialog that is still showing means an earlier creation is in progress, so
            // this press does nothing.
            if (isLoadingDialogShowing()) {
                return;
            } else {
                boolean autoSync = AppPreferences.isAutoSyncBookshelfSetState(this);
                if (autoSync) {
                    showLoadingDialog(this);
                }

                EditText editText = createShelfNameInput();
                // 書棚作成
                String name = editText.getText().toString();
                // The new shelf takes the default name from createShelfNameInput and the current
                // row count as its position, and the apply time for the bookshelf key is then
                // stamped with the current time.
                long bookshelfId = shelfRepository.createShelf(name, adapter.getCount(),
                        AppStrings.BOOKSHELF_KEY);

                settingsRepository.updateApplyTime(AppStrings.BOOKSHELF_KEY,
                        System.currentTimeMillis());

                // Each new shelf gets a default cover record keyed by its id, with type NOT_SET
                // and the visibility taken from preferences.
                String coverId = String.valueOf(bookshelfId);
                int coverType = CoverDao.CoverType.NOT_SET.getValue();
                String path = AppStrings.COVER_PATH;
                int visibility = AppPreferences.getBookshelfDisplayCoverVisible(this);
                syncRepository.insertDefaultCover(coverId, coverType, path, visibility);

                reloadBookshelves();

                // After the reload the new row exists, so it can be checked when the books not
                // already in it fit its skin limit.
                int bookCount = countAddableBooks(bookshelfId);
                boolean shouldCheck = addBookToShelfIfAllowed(getApplicationContext(), bookshelfId, bookCount);
                for (BookItem item : bookshelfItems) {
                    if (bookshelfId != item.getId()) {
                        continue;
                    }
                    if (shouldCheck) {
                        item.setChecked(true);
                        selectedBookshelves.put(String.valueOf(bookshelfId), bookshelfId);
                    }
                }
                notifyListChanged();
                updateApplyButton();

                final String bookshelfTmp = String.valueOf(bookshelfId);
                // The change log records only the new shelf id as the after state of a
                // BOOKSHELF_ADD on the list screen; the controller then syncs and reloads.
                BookshelfSyncController.ShelfChangeLog changeLog = new BookshelfSyncController.ShelfChangeLog();
                changeLog.after.put(BookshelfSyncController.ShelfKey.SHELF_ID, bookshelfTmp);
                BookshelfSyncController.BookshelfScreen screen = BookshelfSyncController.BookshelfScreen.BOOKSHELF_LIST;
                BookshelfSyncController.BookshelfAction action = BookshelfSyncController.BookshelfAction.BOOKSHELF_ADD;
                BookshelfSyncController controller = new BookshelfSyncController(this, screen, action,
                        null, changeLog);
                controller.syncShelfAndReload();
                return;
            }
        }

        createErrorDialogBuilder().show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start, so the selected books are parsed again whenever the activity
        // returns to the foreground.
        new SelectedBooksLoader().executeOnThreadPool(
                new String[]{getIntent().getStringExtra("SelectedBooks")});
    }


    class SelectedBooksLoader extends AsyncTaskWrapper {

        /**
         * selectedBooks is created only when null or empty, so a later run reuses it and
         * overwrites equal keys; selectedBookIds avoids duplicates with contains. A JSONException
         * ends the run early and keeps whatever was already added.
         */
        protected Void loadSelectedBooks(String... args) {
            String DELIMITER = AppStrings.SEPARATOR;
            if (selectedBooks == null || selectedBooks.isEmpty()) {
                selectedBooks = new LinkedHashMap();
            }
            try {
                selectedBooksJson = new JSONObject(args[0]);
                if (selectedBooksJson == null) {
                    return null;
                }
                Iterator<String> ite = selectedBooksJson.keys();
                while (ite.hasNext()) {
                    String key = ite.next();
                    String shelfIdsStr = (String) selectedBooksJson.get(key);
                    BookInfoSource bookInfo = bookRepository.findBook(key);
                    if (!selectedBookIds.contains(key)) {
                        selectedBookIds.add(key);
                    }
                    // A book whose getTimestamp is not MINUS_ONE gets one entry per listed shelf;
                    // key b1 with value 3, separator, 7 yields keys b1 plus separator plus 3 and
                    // b1 plus separator plus 7, both mapped to the same BookInfoSource. Other
                    // books get a single entry under their key.
                    if (BookshelfStore2.MINUS_ONE != bookInfo.getTimestamp()) {
                        String[] shelfIds = shelfIdsStr.split(DELIMITER);
                        for (int i = 0, size = shelfIds.length; i < size; i++) {
                            String shelfId = shelfIds[i];
                            KReaderLog.debug("selectedBooks add : " + key + DELIMITER + shelfId);
                            selectedBooks.put(key + DELIMITER + shelfId, bookInfo);
                        }
                        continue;
                    }
                    KReaderLog.debug("selectedBooks add : " + key);
                    selectedBooks.put(key, bookInfo);
                }
            } catch (JSONException e) {
                return null;
            }
            return null;
        }

        /**
         * Runs from onPostExecute on the UI thread, and it also runs when parsing failed, so the
         * wait dialog from onCreate is always closed.
         */
        protected void dismissLoadingDialog(Void paramVoid) {
            loadingDialog.dismiss();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadSelectedBooks((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            dismissLoadingDialog((Void) result);
        }
    }

}
