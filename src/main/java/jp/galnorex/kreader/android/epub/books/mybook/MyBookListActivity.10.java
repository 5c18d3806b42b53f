/*
 * Shows the user's own book list and switches between a normal mode and an edit mode that has
 * sorting and a selection count. It sends books to the detail screen, and completed books can
 * first pass a confirmation that rewrites the local tables. Unpurchased books go to the store,
 * through a course choice or a warning dialog. When the bookshelf chooser returns, the selected
 * books are added to the chosen shelf and a summary map of that shelf is built. The database,
 * DAOs, display mode, item map and root node come from BookListBase, and this class reads and
 * updates them in place.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.loader.app.LoaderManager;
import app.db.BookshelfStore2;
import app.db.CoverDao;
import app.db.DatabaseHelper;
import app.db.SkinDao2;
import app.db.SkinSettingDao;
import db.UnpurchaseBookDao;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import jp.galnorex.kreader.android.epub.books.BookDetailViewActivity;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfPlacement;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LoginPrompts;
import jp.galnorex.kreader.android.epub.store.StoreLauncher;
import jp.galnorex.kreader.android.epub.widget.ItemListSheet;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import loader.LoaderKey;
import model.BookEntry;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import app.subscription.CourseStatusManager;

import util001.framework.init.AppStrings;

public class MyBookListActivity extends BookListBase
        implements LoaderManager.LoaderCallbacks {

    /**
     * Static, so it outlives this instance; it is set only when the user picks the first option in
     * the course dialog, just before loginAndRefresh.
     */
    private static BookTreeNode cachedBookListTree;
    private boolean isLoading;
    private TextView countText3;
    private ImageView sortButton;
    private ImageView filterButton;
    private ImageView searchButton;
    private ImageView editButton;
    ItemListSheet progressDialog3;
    public BookInfoSource currentBook;
    MyBookListActivity hostActivity;
    /**
     * Set when the bookshelf chooser (request 13) comes back cancelled.
     */
    private boolean reloadNeeded = false;
    /**
     * While true, canSyncBooks refuses to start an automatic sync.
     */
    private boolean processingAutoSync = false;
    private SkinSettingDao skinRepository;
    private CoverDao coverRepository;
    private SkinDao2 thumbnailRepository;
    private ShelfPlacement bookshelf;

    /**
     * Sends a book to BookDetailViewActivity under request 14, first routing it through a login
     * prompt or a shelf-move confirmation when those apply.
     */
    public void showBookMenu(BookInfoSource book) {
        // Shelf entries open nothing from here.
        if (book instanceof ShelfBook) {
            return;
        }
        final String count = AppStrings.Xa;
        AlertDialog.Builder loginBuilder = LoginPrompts.buildLoginDialog(hostActivity, book);
        // A login prompt is shown only for books that are not new; a new book skips it even when a
        // prompt could be built.
        if (loginBuilder != null) {
            if (!book.isNew()) {
                loginBuilder.show();
                return;
            }
        }
        // The version and revision are placed between AppStrings fragments, and the result goes
        // between "CASE _uuid" and "END" in the update below, so the version is matched against
        // the _uuid column.
        StringBuilder builder = new StringBuilder();
        builder.append(AppStrings.UA);
        builder.append(book.getVersion());
        builder.append(AppStrings.Ya);
        builder.append(book.getRevision());
        builder.append(count);
        final String caseClause = builder.toString();
        // The version is wrapped in the same fragment on both sides, then used as the single entry
        // of the IN list that AppStrings.ba closes.
        StringBuilder idList = new StringBuilder();
        String str = AppStrings.Wa;
        idList.append(str);
        idList.append(book.getVersion());
        idList.append(str);
        final String idList2 = idList.toString();
        final long bookshelfId = BookshelfStore2.NONEXISTENT_BOOKSHELF_ID;
        // Offers to move the book onto a bookshelf that does not exist before opening its details.
        AlertDialog.Builder alert = new AlertDialog.Builder(hostActivity);
        alert.setTitle("#5035読み放題の雑誌を削除できない問題の仕掛け");
        alert.setMessage("該当書籍を存在しない本棚に追加しますか？");
        alert.setPositiveButton(2131756185, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String ARRAY_DELIMITER = AppStrings.ba;
                // Moves the matching books_local row to the nonexistent shelf id and rewrites its
                // display order in a single statement.
                database.execSQL(" UPDATE books_local SET _display_order =  CASE _uuid" + caseClause + " END " + " , _bookshelf_id = " + bookshelfId + " WHERE _uuid IN (" + idList2 + ARRAY_DELIMITER);
                final String ARRAY_PREFIX = AppStrings.ha;
                // The three REPLACE passes remove the id from every shelf's _book_ids: first "id
                // plus separator", then "separator plus id", then the bare id. For a list
                // A,S,X,S,B (S being the separator), the first pass leaves A,S,B. For X at the
                // end, only the second pass matches. For X as the sole entry, only the third
                // matches.
                database.execSQL(" UPDATE bookshelves SET _book_ids =  REPLACE( _book_ids , ? , '' ) " + " WHERE _book_ids LIKE '%' || ? || '%' ", new String[]{book.getVersion() + ARRAY_PREFIX, book.getVersion()});
                database.execSQL(" UPDATE bookshelves SET _book_ids =  REPLACE( _book_ids , ? , '' ) " + " WHERE _book_ids LIKE '%' || ? || '%' ", new String[]{ARRAY_PREFIX + book.getVersion(), book.getVersion()});
                database.execSQL(" UPDATE bookshelves SET _book_ids =  REPLACE( _book_ids , ? , '' ) " + " WHERE _book_ids LIKE '%' || ? || '%' ", new String[]{book.getVersion(), book.getVersion()});
                Intent intent = new Intent(hostActivity, BookDetailViewActivity.class);
                // Locked books are passed as BookEntry and others as BookRecord; the cast throws
                // if the object is not of that type.
                if (book.isLocked()) {
                    intent.putExtra("IBook", (BookEntry) book);
                } else {
                    intent.putExtra("IBook", (BookRecord) book);
                }

                // Request 14 makes onActivityResult set isLoading when the detail screen returns.
                startActivityForResult(intent, 14);
            }
        });
        alert.setNegativeButton(2131755423, new BookDialogClickListener(this, book));

        // The confirmation appears only for completed books while the invalid-bookshelf preference
        // is on; every other book goes straight to the details.
        if (book.isCompleted()) {
            boolean hasInvalidBookshelf = AppPreferences.isInvalidBookshelfEnabled(hostActivity);
            if (hasInvalidBookshelf) {
                alert.show();
                return;
            }
        }
        Intent intent = new Intent(hostActivity, BookDetailViewActivity.class);
        if (book.isLocked()) {
            intent.putExtra("IBook", (BookEntry) book);
        } else {
            intent.putExtra("IBook", (BookRecord) book);
        }
        startActivityForResult(intent, 14);
    }
    /**
     * Normal mode hides sort and edit and shows a fixed label. Other modes show the number of
     * selected items instead, with one string for a count of exactly 1 and another for 0, 2 or
     * more.
     */
    @Override
    protected void loadContent() {
        if (BaseBookView.ListMode.NORMAL == displayMode) {
            sortButton.setVisibility(View.GONE);
            countText3.setText(getString(2131756101));
            filterButton.setVisibility(View.VISIBLE);
            searchButton.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.GONE);
            return;
        }
        sortButton.setVisibility(View.VISIBLE);
        filterButton.setVisibility(View.GONE);
        searchButton.setVisibility(View.VISIBLE);
        editButton.setVisibility(View.VISIBLE);
        int count = getItemMap().size();
        if (count == 1) {
            countText3.setText(getString(2131756084, count));
            return;
        }
        countText3.setText(getString(2131756085, count));
    }

    /**
     * Allows sync only when auto-sync is on, the runtime class is exactly MyBookListActivity
     * (subclasses are excluded), no subscription check is pending, and no auto sync is running.
     */
    protected boolean canSyncBooks() {
        boolean isAutoSyncMode = AppPreferences.isAutoSyncBookshelfSetState(hostActivity);
        boolean isMyBookList = getClass().getName().equals(MyBookListActivity.class.getName());
        if (!isAutoSyncMode || !isMyBookList) {
            return false;
        }
        if (KreaderBaseActivity.sPendingSubscriptionCheck) {
            return false;
        }
        if (processingAutoSync) {
            return false;
        }
        return true;
    }

    public boolean isEditMode() {
        return displayMode == BaseBookView.ListMode.EDIT;
    }
    /**
     * Chooses how to send an unpurchased book to the store, depending on its delivery type, any
     * saved course and the warning preference.
     */
    @Override
    protected void goToStore(final BookInfoSource book) {
        SQLiteDatabase db = DatabaseHelper.getInstance(hostActivity).getWritableDatabase();
        UnpurchaseBookDao dao = new UnpurchaseBookDao(db);
        // Bit 0x2 of the delivery service type marks books that can also be read through a course.
        if ((dao.getDeliveryServiceType(book.getVersion()) & 0x2) != 0) {
            CourseStatusManager courseStatusManager = new CourseStatusManager();
            // Without a saved course, course-capable books fall through to the ordinary store path
            // below.
            if (courseStatusManager.hasSavedCourse(this)) {
                Resources resources = hostActivity.getResources();
                CharSequence colors[] = new CharSequence[]
                        {resources.getString(2131756483)
                        , resources.getString(2131756482)};
                AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
                builder.setCancelable(false);
                // No option is preselected (-1) and selecting one does nothing by itself; the
                // choice is read only when the positive button is pressed.
                builder.setSingleChoiceItems(colors, -1, null);
                builder.setPositiveButton(2131756185, null);
                builder.setNegativeButton(2131755423, null);
                final AlertDialog dialog = builder.create();
                dialog.show();
                // The button only exists once the dialog is shown. Replacing its view click
                // listener removes the dialog's automatic dismiss, so the handler below decides
                // when to close.
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AbsListView listView = dialog.getListView();
                        KReaderLog.warn("getCheckedItemPosition : " + listView.getCheckedItemPosition());
                        int pos = listView.getCheckedItemPosition();
                        // Without a selection the dialog stays open.
                        switch (pos) {
                            case 0:
                                // Keeps the current tree in the static cache before the
                                // login-and-refresh flow starts.
                                cachedBookListTree = rootNode;
                                loginAndRefresh(book);
                                dialog.dismiss();
                                break;
                            case 1:
                                // A rating of 201 opens the store with the flag set to true; a
                                // null rating or any other value uses false. The null check comes
                                // first so unboxing cannot fail.
                                Integer unibookflg = book.getRating();
                                if (unibookflg != null) {
                                    int intvalue = book.getRating();
                                    if (201 == intvalue) {
                                        StoreLauncher.openStoreUrl(hostActivity, book.getVersion(), true);
                                        dialog.dismiss();
                                        break;
                                    }
                                }
                                StoreLauncher.openStoreUrl(hostActivity, book.getVersion(), false);
                                dialog.dismiss();
                                break;
                        }
                    }
                });
                return;
            }
        }
        // When the warning preference is off the store opens at once; otherwise a dialog with a
        // "don't show again" checkbox is shown first, and its negative button does nothing.
        boolean showWarning = AppPreferences.isUnpurchaseStoreStatus(hostActivity);
        if (!showWarning) {
            StoreLauncher.openStoreUrl(hostActivity, book.getVersion(), false);
        } else {
            LayoutInflater inflater = (LayoutInflater) hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View layout = inflater.inflate(2131493038,
                    null);
            final CheckBox check = (CheckBox) layout.findViewById(2131297152);
            TextView txtCheck = (TextView) layout.findViewById(2131297153);
            txtCheck.setText(2131755988);
            check.setChecked(false);
            new AlertDialog.Builder(hostActivity)
                    .setMessage(2131756481)
                    .setView(layout)
                    .setCancelable(false)
                    .setPositiveButton(2131756482, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Integer unibookflg = book.getRating();
                            boolean isOfficial = false;
                            if (unibookflg != null) {
                                int intvalue = book.getRating();
                                if (201 == intvalue) {
                                    isOfficial = true;
                                }
                            }
                            StoreLauncher.openStoreUrl(hostActivity, book.getVersion(), isOfficial);
                            // The checkbox is read after the store has opened; if it is checked,
                            // the preference is cleared so later calls skip the dialog.
                            boolean isChecked = check.isChecked();
                            if (!isChecked) {
                                return;
                            }
                            AppPreferences.setUnpurchaseStoreStatus(hostActivity, false);
                        }
                    })
                    .setNegativeButton(2131755423, null)
                    .show();
        }
    }
    @Override
    protected boolean matchesFilter(String search) {
        return false;
    }

    /**
     * The cache argument is ignored; every request performs a full refreshData.
     */
    public void onRefreshRequested(boolean cache) {
        refreshData();
    }
    @Override
    public void onBookEvent(LoaderKey key_1, Object id) {
        // The payload is cast to Time, so any other type throws ClassCastException.
        onSyncFinished(key_1, (Time) id);
    }
    @Override
    public void onNotify(String eventName) {
        // The event name is passed on as the uuid of the book to update.
        updateBookByUuid(eventName);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 13 is the bookshelf chooser; 14 and 15 only mark the list as loading. Every path
        // ends in the superclass handler.
        switch (requestCode) {
            case 13:
                // A non-OK result skips everything below, including hiding the progress sheet.
                if (resultCode != RESULT_OK) {
                    if (resultCode == RESULT_CANCELED) {
                        reloadNeeded = true;
                    }
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                // Long.MIN_VALUE stands for a missing shelf id; in that case nothing is added, but
                // the progress sheet is still hidden.
                long value = data.getLongExtra("bookshelfId", Long.MIN_VALUE);
                if (value != Long.MIN_VALUE) {
                    String str = data.getStringExtra("inserted_bookshelf_name");
                    // The selected items are copied into a separate list, so the steps below work
                    // on a fixed snapshot.
                    final List items = new ArrayList(getItemMap().values());

                    List selectMap = bookshelf.loadPlacements(value, itemDao, bookDao, hostActivity, 2);

                    int bookCount = bookDao.countBooks(this, itemDao, value);

                    String originalID = bookDao.getSkinId(value);
                    CoverDao.CoverRecord cover = coverRepository.findByBookshelfId(String.valueOf(value));

                    // Describes the target shelf for the summary. The keys name, id and count are
                    // always present; the skin, thumbnail, background and cover keys are added
                    // only when their sources are found.
                    final Map map = new HashMap();
                    String strID = String.valueOf(value);
                    map.put("name", str);
                    map.put("id", strID);
                    if (originalID != null) {
                        map.put("skinId", originalID);
                        // Both skin lookups fill objects that are keyed by the shelf's skin id;
                        // only the record's thumbnail URL goes into the map.
                        SkinDao2.SkinDetail skinDetail = new SkinDao2.SkinDetail();
                        skinDetail.skinId = originalID;
                        thumbnailRepository.loadDetails(skinDetail);
                        SkinDao2.SkinRecord skin = new SkinDao2.SkinRecord();
                        skin.skinId = originalID;
                        thumbnailRepository.load(skin);
                        map.put("thumbnailImageUrl", skin.thumbnailImageUrl);
                    }

                    String bookCountString;
                    // One book uses the singular string; 0 or 2 or more use the other one.
                    if (bookCount == 1) {
                        bookCountString = getString(2131755484, Integer.valueOf(bookCount));
                    } else {
                        bookCountString = getString(2131755485, Integer.valueOf(bookCount));
                    }

                    map.put("count", bookCountString);

                    String bookNewSkinId = bookDao.getNewSkinId(value);
                    if (bookNewSkinId != null) {
                        SkinSettingDao.SkinSetting skin = skinRepository.findSetting(bookNewSkinId);
                        map.put("newSkinId", bookNewSkinId);
                        if (skin != null) {
                            map.put("background", skin.background);
                        }
                    }
                    if (cover != null) {
                        map.put("coverType", String.valueOf(cover.coverType));
                        map.put("coverOriginalId", cover.originalId);
                        map.put("displayFlg", String.valueOf(cover.displayFlag));
                    }

                    // In dialog mode the same data goes to a background task. Otherwise the work
                    // runs inline in this order: add books, leave edit mode, refresh, then show
                    // the summary.
                    boolean isDialogType = AppPreferences.isBookListAddDialogType(hostActivity);
                    if (isDialogType) {
                        new MyBookListUpdateRunnable(value, items, map, selectMap).executeOnThreadPool(new Void[0]);
                    } else {
                        addBooksToBookshelf(value, items);
                        resetToNormalMode();
                        refreshBooks();
                        showSelectedCountDialog(items, map, selectMap);
                    }
                }
                if (progressDialog3 != null) {
                    progressDialog3.hideSheet();
                }
                break;
            case 14:
            case 15:
                isLoading = true;
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        if (displayMode == BaseBookView.ListMode.EDIT) {
            leaveEditMode();
            return;
        }
        super.onBackPressed();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The tablet flag is recomputed because a configuration change can alter the layout class.
        isTablet = isTabletLayout();
        boolean bHeader = headerText.getVisibility() == View.VISIBLE;
        if (bHeader) {
            // The refresh runs 100 ms later and only while the header text is visible.
            fastScrollBar.postDelayed(new ActivityRefreshRunnable(this), 100L);
        }
        applyLayoutSettings();
        // The column count is taken from index 2 of columnCounts once the layout settings have
        // been applied again.
        stickyLayoutManager.setColumnCount(columnCounts[2]);
        adapter.setCoverMode(coverMode);
        adapter.refresh();
    }
}
