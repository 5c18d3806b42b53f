package jp.galnorex.kreader.android.epub.books.mybook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.books.api.PurchasedBook;
import app.db.DatabaseHelper;
import jp.galnorex.kreader.android.epub.R;
import util001.framework.init.AppStrings;

/** My books on a test library that the program's own store holds (the rows its book-list sync writes). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2400dp")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MyBookListActivityTest {

    /** Three books of the store's book list, recorded as the sync records them, with the delivery status token. */
    static void recordLibrary(Context context) throws Exception {
        util001.framework.init.TestTokens.give();
        String[][] books = {{"uuid-b", "Birds", "2021-05-06T10:00:00.000+0900"},
                {"uuid-a", "Apples", "2019-03-04T10:00:00.000+0900"},
                {"uuid-c", "Clouds", "2020-01-02T10:00:00.000+0900"}};
        List<PurchasedBook> list = new ArrayList<>();
        for (String[] b : books) {
            JSONObject product = new JSONObject().put("uuid", b[0]).put("productId", "p-" + b[0]).put("productName", b[1])
                    .put("productNameKana", b[1]).put("coverImageUrl", "").put("thumbnailImageUrl", "").put("companyName", "Pub");
            list.add(new PurchasedBook(new JSONObject().put("product", product).put("buyTime", b[2]), AppStrings.DELIVERY_STATUS_OK));
        }
        DatabaseHelper.getShelfStore(context).insertAll(list, false);
    }

    /** My books, opened on the recorded library once its loads have ended. */
    static MyBookListActivity openLibrary() throws Exception {
        recordLibrary(RuntimeEnvironment.getApplication());
        MyBookListActivity activity = Robolectric.buildActivity(MyBookListActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Lets the list's background loads end and their results reach the screen. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** The titles that the book rows show on screen (the default display's title views), top to bottom. */
    static List<String> shownTitles(MyBookListActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (!(((BaseBookView) list.getChildAt(i)).getBookListTree().getData() instanceof BookListBase.LabelItem)) {
                android.widget.TextView title = list.getChildAt(i).findViewById(R.id.item_book_title);
                titles.add(title.isShown() && title.getHeight() > 0 ? title.getText().toString() : null);
            }
        }
        return titles;
    }

    @Test
    public void listsTheLibrary() throws Exception {
        MyBookListActivity activity = openLibrary();
        // The default order: the last bought first.
        assertEquals(java.util.Arrays.asList("Birds", "Clouds", "Apples"), shownTitles(activity));
    }

    /** A book checked by a long press stays checked when My books comes back from the settings that its footer opens. */
    @Test
    public void aBookCheckedInEditModeStaysCheckedWhenMyBooksComesBackFromTheSettings() throws Exception {
        recordLibrary(RuntimeEnvironment.getApplication());
        org.robolectric.android.controller.ActivityController<MyBookListActivity> screen = Robolectric.buildActivity(MyBookListActivity.class).setup().visible();
        MyBookListActivity activity = screen.get();
        settle();
        // The first book row: Birds, below its group row.
        holdCover(activity, 1);
        // The footer's Settings opens over My books; the settings' back returns.
        android.view.View settings = jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivityTest.shown(activity.findViewById(R.id.button_bottom_menu), "Settings");
        while (!settings.hasOnClickListeners()) settings = (android.view.View) settings.getParent();
        settings.performClick();
        screen.pause();
        org.robolectric.android.controller.ActivityController<?> opened = Robolectric.buildActivity(jp.galnorex.kreader.android.epub.bookshelf.ApplicationPreferenceActivity.class,
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity()).setup();
        screen.stop();
        opened.pause();
        screen.restart().resume();
        opened.stop().destroy();
        settle();
        assertEquals(java.util.Arrays.asList("uuid-b"), new ArrayList<Object>(activity.getItemMap().keySet()));
        assertEquals("1 item selected", ((android.widget.TextView) activity.findViewById(R.id.txt_edit_header)).getText().toString());
    }

    @Test
    public void sortsByTitle() throws Exception {
        MyBookListActivity activity = openLibrary();
        activity.findViewById(R.id.btn_sort).performClick();
        settle();
        androidx.fragment.app.DialogFragment sheet = (androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("BaseBottomSheetDialog");
        sheet.getDialog().findViewById(R.id.radio_title).performClick();
        settle();
        assertEquals(java.util.Arrays.asList("Apples", "Birds", "Clouds"), shownTitles(activity));
    }

    @Test
    public void filtersByKeyword() throws Exception {
        MyBookListActivity activity = openLibrary();
        activity.findViewById(R.id.btn_search).performClick();
        settle();
        android.app.Dialog sheet = ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("BaseBottomSheetDialog")).getDialog();
        ((android.widget.EditText) sheet.findViewById(R.id.filter_search_edit_text)).setText("Clo");
        sheet.findViewById(R.id.filter_search_button).performClick();
        settle();
        assertEquals(java.util.Arrays.asList("Clouds"), shownTitles(activity));
    }

    /** Signed in (a store book's actions ask a signed-out person to sign in first), a tap on the first book row's menu button (Birds, the last bought): the screen it starts. */
    private static android.content.Intent tapFirstBooksMenu(MyBookListActivity activity) {
        new app.auth.token.TokenStore(activity).setAccessToken("t");
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.getChildAt(1).findViewById(R.id.item_action_layout).performClick();
        return org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensABooksDetail() throws Exception {
        android.content.Intent started = tapFirstBooksMenu(openLibrary());
        assertEquals(jp.galnorex.kreader.android.epub.books.BookDetailViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("uuid-b", ((app.bookshelf.ui.BookInfoSource) started.getSerializableExtra("IBook")).getVersion());
        jp.galnorex.kreader.android.epub.books.BookDetailViewActivity detail = Robolectric
                .buildActivity(jp.galnorex.kreader.android.epub.books.BookDetailViewActivity.class, started).setup().get();
        settle();
        assertEquals("Birds", ((android.widget.TextView) detail.findViewById(R.id.txtBookTitle)).getText().toString());
    }

    /** On a phone, the detail of a book of a series, as a subscription update lists the series: each book a row with its title, within the screen. */
    @Test
    @Config(qualifiers = "w360dp-h740dp")
    public void theDetailListsTheBooksOfItsSeriesAsRowsWithTheirTitles() throws Exception {
        MyBookListActivity library = openLibrary();
        DatabaseHelper.getInstance(library).getWritableDatabase().execSQL("UPDATE books_server SET _series_id = ?, _series_no = ?", new Object[] {7, 1});
        jp.galnorex.kreader.android.epub.books.BookDetailViewActivity detail = Robolectric
                .buildActivity(jp.galnorex.kreader.android.epub.books.BookDetailViewActivity.class, tapFirstBooksMenu(library)).setup().visible().get();
        settle();
        detail.onSubscriptionStatusUpdated();
        settle();
        android.view.ViewGroup rows = detail.findViewById(R.id.book_detail_list_layout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            android.widget.TextView title = rows.getChildAt(i).findViewById(R.id.continuations_purchase_activity_id_003a);
            int[] at = new int[2];
            title.getLocationInWindow(at);
            if (title.getHeight() > 0 && at[0] + title.getWidth() <= 360) titles.add(title.getText().toString());
        }
        assertTrue(titles.toString(), titles.size() > 1 && titles.contains("Birds"));
    }

    /** With the detail's series listed, reading its book that is not on the device (the read choice, as the detail offers it) starts its download; the screen stays. */
    @Test
    @Config(qualifiers = "w360dp-h740dp")
    public void downloadingTheBookOfADetailWithItsSeriesListedKeepsTheScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 100000, 100000, 100000);
        // The download's work is queued and does not run.
        androidx.work.Configuration config = new androidx.work.Configuration.Builder().setExecutor(r -> { }).build();
        androidx.work.impl.WorkManagerImpl.setDelegate(new androidx.work.impl.WorkManagerImpl(context, config,
                new androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        try {
            MyBookListActivity library = openLibrary();
            DatabaseHelper.getInstance(library).getWritableDatabase().execSQL("UPDATE books_server SET _series_id = ?, _series_no = ?", new Object[] {7, 1});
            jp.galnorex.kreader.android.epub.support.WorkersTest.onWifi(context);
            jp.galnorex.kreader.android.epub.books.BookDetailViewActivity detail = Robolectric
                    .buildActivity(jp.galnorex.kreader.android.epub.books.BookDetailViewActivity.class, tapFirstBooksMenu(library)).setup().visible().get();
            settle();
            detail.onSubscriptionStatusUpdated();
            settle();
            app.db.BookDatabase store = DatabaseHelper.getShelfStore(context);
            app.dialog.ReadOptionDialog.showConfirmDialog(detail, "read", store.getBook("uuid-b"), store);
            android.app.Dialog open = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            ((android.widget.RadioButton) open.findViewById(R.id.read_option_internal_storage)).setChecked(true);
            ((android.app.AlertDialog) open).getButton(android.app.Dialog.BUTTON_POSITIVE).performClick();
            settle();
            assertTrue(jp.galnorex.kreader.android.epub.support.BookDownloadManager.isActive("uuid-b") && !detail.isFinishing());
        } finally {
            jp.galnorex.kreader.android.epub.support.BookDownloadManager.clearAllDownloads(context);
            jp.galnorex.kreader.android.epub.support.BookDownloadManager.clearCurrentDownload();
        }
    }

    /** The detail's two-choice question (stop the download, or go on with the book): Done acts on the choice that was checked. */
    @Test
    public void theTwoChoiceQuestionActsOnTheCheckedChoice() throws Exception {
        android.app.Activity screen = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        List<String> chosen = new ArrayList<>();
        jp.galnorex.kreader.android.epub.widget.DialogHelper.showChoiceDialog(screen, new jp.galnorex.kreader.android.epub.widget.DialogHelper.ChoiceCallback() {
            public void onFirstChosen() { chosen.add("first"); }
            public void onSecondChosen() { chosen.add("second"); }
        });
        android.app.Dialog asked = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        asked.findViewById(R.id.dialog_left_button).performClick();
        asked.findViewById(R.id.dialog_positive).performClick();
        assertEquals("[first]", chosen.toString());
    }

    /** A subscription update on the detail of a book that is not completed lists the detail's books again; the detail stays. */
    @Test
    public void aSubscriptionUpdateKeepsTheDetailOfABookNotCompleted() throws Exception {
        jp.galnorex.kreader.android.epub.books.BookDetailViewActivity detail = Robolectric
                .buildActivity(jp.galnorex.kreader.android.epub.books.BookDetailViewActivity.class, tapFirstBooksMenu(openLibrary())).setup().get();
        settle();
        detail.onSubscriptionStatusUpdated();
        assertTrue(!detail.isFinishing());
    }

    /**
     * A tap on a book whose content is not here yet, signed in: the open passes its checks and asks for the book's
     * download (over mobile data, its confirmation first, whose "Yes" goes on with it), rather than opening the book
     * again, which asks again.
     */
    @Test
    public void aTapOnABookNotYetDownloadedAsksForItsDownload() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        app.sync.StoreFixture.start(context);
        jp.galnorex.kreader.android.epub.support.AppPreferences.setLoginStatus(context, jp.galnorex.kreader.android.epub.support.AppPreferences.LoginStatus.NICO_BW_LOGIN_ALL);
        MyBookListActivity activity = openLibrary();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The first book row (Birds): its book, which the row opens on a tap.
        list.getChildAt(1).findViewById(R.id.item_root).performClick();
        // The open's checks ask the store (the minimum version) before the download is asked for.
        for (int i = 0; i < 10 && !(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof app.dialog.CheckboxDialog); i++) {
            settle();
        }
        android.app.Dialog asked = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(asked instanceof app.dialog.CheckboxDialog && asked.isShowing());
        // The words beside the box: the box's own text, then the label the dialog sets; no layout placeholder shows.
        android.widget.TextView box = asked.findViewById(R.id.checkbox_dialog_id_038c), label = asked.findViewById(R.id.checkbox_dialog_id_038e);
        assertEquals(context.getString(R.string.sync_confirm_checkbox), box.getText() + "" + label.getText());
        ArrayList<android.view.View> placeholders = new ArrayList<>();
        asked.getWindow().getDecorView().findViewsWithText(placeholders, "id 0", android.view.View.FIND_VIEWS_WITH_TEXT);
        assertTrue(placeholders.isEmpty());
        asked.findViewById(R.id.checkbox_dialog_id_038b).performClick();
        settle();
        // Its "Yes" goes on with the download, which the wait dialog stands for.
        android.app.Dialog waiting = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(waiting instanceof app.dialog.WaitDialog && waiting.isShowing());
    }

    /**
     * The filter button's sheet on a phone: a checked box reaches the list through Apply (no book is downloaded, so
     * "Downloaded" lists none); the sheet opens again with the box checked, Clear unchecks it and Apply lists all again;
     * Close closes it.
     */
    @Test
    @Config(qualifiers = "w400dp-h800dp")
    public void theFilterSheetsApplyAppliesTheCheckedBoxesAndClearUnchecksThem() throws Exception {
        MyBookListActivity activity = openLibrary();
        activity.findViewById(R.id.btn_filter).performClick();
        settle();
        android.view.View sheet = ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("BaseBottomSheetDialog")).getDialog().getWindow().getDecorView();
        jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivityTest.shown(sheet, "Downloaded").performClick();
        jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivityTest.shown(sheet, "Apply").performClick();
        settle();
        assertEquals(java.util.Collections.emptyList(), shownTitles(activity));
        activity.findViewById(R.id.btn_filter).performClick();
        settle();
        sheet = ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("BaseBottomSheetDialog")).getDialog().getWindow().getDecorView();
        android.widget.CheckBox downloaded = (android.widget.CheckBox) jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivityTest.shown(sheet, "Downloaded");
        assertTrue(downloaded.isChecked());
        jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivityTest.shown(sheet, "Clear").performClick();
        assertTrue(!downloaded.isChecked());
        jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivityTest.shown(sheet, "Apply").performClick();
        settle();
        assertEquals(java.util.Arrays.asList("Birds", "Clouds", "Apples"), shownTitles(activity));
        // Close only closes the sheet.
        activity.findViewById(R.id.btn_filter).performClick();
        settle();
        jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivityTest.shown(((androidx.fragment.app.DialogFragment) activity
                .getSupportFragmentManager().findFragmentByTag("BaseBottomSheetDialog")).getDialog().getWindow().getDecorView(), "Close").performClick();
        settle();
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("BaseBottomSheetDialog"));
    }

    /** The book-storage menu's sheet for a book checked in edit mode, on a phone: its Download, Keep and Close rows show their words whole; Close closes it. */
    @Test
    @Config(qualifiers = "w360dp-h740dp")
    public void theBookStorageSheetShowsItsChoicesAndCloseClosesIt() throws Exception {
        recordLibrary(RuntimeEnvironment.getApplication());
        MyBookListActivity activity = Robolectric.buildActivity(MyBookListActivity.class).setup().visible().get();
        settle();
        holdCover(activity, 1);
        new MenuActionHandler(activity, new ArrayList<>(activity.groupedBooks.values())).onAction(app.dialog.BookMenuPopup.MenuAction.ARCHIVE);
        settle();
        android.view.View sheet = ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("BaseBottomSheetDialog")).getDialog().getWindow().getDecorView();
        jp.galnorex.kreader.android.epub.bookshelf.ShelfChoiceScreensTest.snap(sheet, "dialog_book_select");
        jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivityTest.shown(sheet, "Download");
        jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivityTest.shown(sheet, "Keep");
        jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivityTest.shown(sheet, "Close").performClick();
        settle();
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("BaseBottomSheetDialog"));
    }

    /** A tap on a group row ("1 book" above its book) shuts the group, a second opens it again; the row's mark shows which. */
    @Test
    public void aTapOnAGroupRowShutsItsGroupAndASecondOpensIt() throws Exception {
        MyBookListActivity activity = openLibrary();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        int open = markColour(list.getChildAt(0));
        list.getChildAt(0).performClick();
        settle();
        assertEquals(java.util.Arrays.asList("Clouds", "Apples"), shownTitles(activity));
        assertTrue(markColour(list.getChildAt(0)) != open);
        list.getChildAt(0).performClick();
        settle();
        assertEquals(java.util.Arrays.asList("Birds", "Clouds", "Apples"), shownTitles(activity));
        assertEquals(open, markColour(list.getChildAt(0)));
    }

    /** The fast scroll bar spans the list that it scrolls: it draws its thumb at the list's right edge, down the list's height. */
    @Test
    public void theFastScrollBarSpansTheList() throws Exception {
        MyBookListActivity activity = openLibrary();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        android.view.View bar = activity.findViewById(R.id.fast_scroller);
        assertEquals(list.getWidth(), bar.getWidth());
        assertEquals(list.getHeight(), bar.getHeight());
    }

    /** The colour of a group row's mark. */
    private static int markColour(android.view.View row) {
        return ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) row.findViewById(R.id.thumb)).getDrawable()).getBitmap().getPixel(0, 0);
    }

    /**
     * A tap on a comic on the device asks how to open it; "Read" and OK close the question and send the book to its licence:
     * its licence unit's download is under way, under a wait dialog that reads a word.
     */
    @Test
    public void aTapOnADownloadedBookAsksHowToOpenItAndReadSendsItToItsLicence() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        recordLibrary(context);
        // A comic bought last (the store's list marks it so, with its version), on the device.
        JSONObject product = new JSONObject().put("uuid", "uuid-d").put("productId", "p-d").put("productName", "Drawings").put("productNameKana", "Drawings")
                .put("coverImageUrl", "").put("thumbnailImageUrl", "").put("companyName", "Pub").put("comicFlag", true).put("productVersionSys", "1");
        DatabaseHelper.getShelfStore(context).insertAll(java.util.Arrays.asList(new PurchasedBook(new JSONObject().put("product", product)
                .put("buyTime", "2022-01-02T10:00:00.000+0900"), AppStrings.DELIVERY_STATUS_OK)), false);
        app.bookshelf.ui.BookRecord drawings = (app.bookshelf.ui.BookRecord) DatabaseHelper.getShelfStore(context).findBook("uuid-d");
        drawings.setFormat("uuid-d");
        DatabaseHelper.getShelfStore(context).markRead(drawings);
        java.io.File file = drawings.getLoader(context).toFile();
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), new byte[] {1});
        new app.auth.token.TokenStore(context).setAccessToken("t");
        // No finish-reading screen is open (one of an earlier test, never destroyed, may still count as open in this process).
        org.robolectric.util.ReflectionHelpers.setStaticField(jp.galnorex.kreader.android.epub.viewer.epub.finishreading.FinishReadingActivity.class, "open", false);
        MyBookListActivity activity = Robolectric.buildActivity(MyBookListActivity.class).setup().get();
        settle();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.getChildAt(1).findViewById(R.id.item_root).performClick();
        settle();
        android.app.AlertDialog question = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) question.findViewById(R.id.close_btn)).setChecked(true);
        question.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(!question.isShowing() && jp.galnorex.kreader.android.epub.support.BookDownloadManager.isDownloadActive("uuid-d", null));
        android.app.Dialog waiting = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.processing), ((android.widget.TextView) waiting.findViewById(R.id.wait_message)).getText().toString());
    }

    /** A press held on a book's cover in normal mode starts edit mode with that book alone checked. */
    @Test
    public void aLongPressOnABooksCoverEntersEditModeWithThatBookChecked() throws Exception {
        MyBookListActivity activity = openLibrary();
        // The second book row: Clouds, below its group row.
        holdCover(activity, 3);
        assertEquals(java.util.Arrays.asList("uuid-c"), new ArrayList<Object>(activity.getItemMap().keySet()));
        assertEquals("1 item selected", ((android.widget.TextView) activity.findViewById(R.id.txt_edit_header)).getText().toString());
    }

    /** A shelf made from My books in edit mode (its create screen answers OK with the new shelf's id) takes the checked book. */
    @Test
    public void aShelfMadeFromEditModeTakesTheCheckedBook() throws Exception {
        MyBookListActivity activity = openLibrary();
        holdCover(activity, 1);
        // The shelf designs that the first start stores.
        app.db.BookshelfInitializer.create(DatabaseHelper.getInstance(activity).getWritableDatabase(), activity).initDefaults();
        long shelf = DatabaseHelper.getRatingStore(activity).createShelf("Birds only", 1, "101");
        activity.onActivityResult(13, android.app.Activity.RESULT_OK, new android.content.Intent()
                .putExtra("bookshelfId", shelf).putExtra("inserted_bookshelf_name", "Birds only"));
        settle();
        android.database.Cursor linked = DatabaseHelper.getInstance(activity).getReadableDatabase()
                .rawQuery("SELECT _uuid FROM bookshelf_books WHERE _id = ?", new String[] {String.valueOf(shelf)});
        List<String> uuids = new ArrayList<>();
        while (linked.moveToNext()) uuids.add(linked.getString(0));
        linked.close();
        assertEquals(java.util.Arrays.asList("uuid-b"), uuids);
    }

    /** Reading on (a new intent from the viewer) with a book that My books holds no record of yet goes on to fetch it: signed out, the login screen first. */
    @Test
    public void readingOnWithABookNotRecordedYetGoesOnToFetchIt() throws Exception {
        recordLibrary(RuntimeEnvironment.getApplication());
        org.robolectric.android.controller.ActivityController<MyBookListActivity> screen = Robolectric.buildActivity(MyBookListActivity.class).setup();
        settle();
        screen.newIntent(new android.content.Intent().putExtra("StartReadingBook", true).putExtra("ContinuedBookUuid", "uuid-new"));
        settle();
        assertEquals(jp.galnorex.kreader.android.epub.auth.LoginActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A row bound to Birds and at once again to Clouds, which is on the device: the check for Birds, ending last,
     * leaves the row with the mark of Clouds (none).
     */
    @Test
    public void aRowBoundAgainBeforeItsDownloadCheckEndsKeepsTheMarkOfItsNewBook() throws Exception {
        MyBookListActivity activity = openLibrary();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        app.bookshelf.ui.BookRecord clouds = (app.bookshelf.ui.BookRecord) ((BaseBookView) list.getChildAt(3)).getBookListTree().getData();
        clouds.setFormat("uuid-c");
        java.io.File file = clouds.getLoader(activity).toFile();
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), new byte[] {1});
        List<Runnable> checks = new ArrayList<>();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(checks::add);
        RecyclerView.ViewHolder row = list.getChildViewHolder(list.getChildAt(1));
        list.getAdapter().onBindViewHolder(row, 1);
        list.getAdapter().onBindViewHolder(row, 3);
        for (int i = checks.size() - 1; i >= 0; i--) checks.get(i).run();
        settle();
        assertEquals(android.view.View.GONE, row.itemView.findViewById(R.id.item_download_image).getVisibility());
    }

    /** A book recorded from the store's list gives the thumbnail URL that the list names, which its cover loads from. */
    @Test
    public void aRecordedBookGivesItsThumbnailUrlForItsCover() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        JSONObject product = new JSONObject().put("uuid", "uuid-t").put("productId", "p-t").put("productName", "Tides").put("productNameKana", "Tides")
                .put("coverImageUrl", "/c.png").put("thumbnailImageUrl", "/t.png").put("seriesNameKana", "Tides").put("companyName", "Pub");
        DatabaseHelper.getShelfStore(context).insertAll(java.util.Arrays.asList(new PurchasedBook(new JSONObject().put("product", product)
                .put("buyTime", "2022-01-02T10:00:00.000+0900"), AppStrings.DELIVERY_STATUS_OK)), false);
        assertEquals("/t.png", DatabaseHelper.getShelfStore(context).findBook("uuid-t").getThumbnailUrl());
    }

    /** A press held 1.5 s at the middle of the cover of the list's row at the index, through the window. */
    private static void holdCover(MyBookListActivity activity, int row) throws InterruptedException {
        android.view.View cover = ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(row).findViewById(R.id.item_book_thumbnail);
        int[] at = new int[2];
        cover.getLocationOnScreen(at);
        float x = at[0] + cover.getWidth() / 2f, y = at[1] + cover.getHeight() / 2f;
        long down = android.os.SystemClock.uptimeMillis();
        android.view.View screen = activity.getWindow().getDecorView();
        screen.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        screen.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }
}
