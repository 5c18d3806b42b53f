/*
 * Robolectric tests that drive the settings screen and the screens its rows open, then check that
 * each choice reaches the stored preferences, databases or store fixture. The helpers chain:
 * openSettings or a tap records an Intent on a screen, open rebuilds the next screen from that
 * Intent, and tap finds a clickable row by the text it shows. Every step ends with
 * BookshelfHomeTest.settle, so posted and background work is done before the next read. resume
 * replays pause and resume on a live screen so its summaries are shown again. Tests that replace
 * WorkManager's instance put it back in a finally block.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import app.db.BookDataStoreTest;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.mybook.BaseBookView;
import jp.galnorex.kreader.android.epub.support.AboutActivity;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.ThemeMode2;
import jp.galnorex.kreader.android.epub.widget.DownloadStatusActivity;
import jp.galnorex.kreader.android.epub.widget.RightsActivity;
import jp.galnorex.kreader.android.epub.widget.SafeSearchSettingActivity;
import util001.framework.init.AppStrings;

/** The settings screen, opened from the home footer, and the screens that its rows open, each doing its job. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationPreferenceTest {

    /**
     * Every assertion reads preferences and databases through this application context, the one
     * Robolectric gives the screens built in each test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, so each screen here is built after TestTokens.give has run.
     */
    @Before
    public void tokens() throws Exception {
        util001.framework.init.TestTokens.give();
    }

    /** The settings screen as the program opens it; the home screen's footer has the Settings button. */
    static ApplicationPreferenceActivity openSettings() throws Exception {
        // A null source screen makes open skip the started-Intent lookup and build the screen from
        // a fresh explicit Intent.
        return open(ApplicationPreferenceActivity.class, null);
    }

    /** Builds the screen that the last tap on a screen started, from the Intent that the tap started. */
    static <T extends Activity> T open(Class<T> screen, Activity from) throws Exception {
        // getNextStartedActivity removes the Intent it returns, so a second open for the same tap
        // finds null and falls back to a plain Intent.
        Intent next = from == null ? null : Shadows.shadowOf(from).getNextStartedActivity();
        // The fallback Intent has no extras, as for the first screen of a test.
        if (next == null) next = new Intent(RuntimeEnvironment.getApplication(), screen);
        // Fails at once if the tap started a different screen, instead of building the expected
        // class from another screen's Intent.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // setup runs the create, start and resume steps; visible attaches the window so rows are
        // laid out and their click handlers can be reached.
        T opened = Robolectric.buildActivity(screen, next).setup().visible().get();
        // Lets the new screen's posted work and loads finish before the test reads its views.
        BookshelfHomeTest.settle();
        return opened;
    }

    /** Taps the row that shows a text, as a finger on its text reaches the row's click handler. */
    static void tap(Activity screen, int text) throws Exception {
        // Searches the whole decor view; if no row matches, row returns null and performClick
        // throws NullPointerException, failing the test there.
        row(screen.getWindow().getDecorView(), screen.getString(text)).performClick();
        BookshelfHomeTest.settle();
    }

    /** The clickable row that holds a text view showing the text. */
    static View row(View view, String text) {
        // contentEquals compares characters, so a styled CharSequence still matches the plain
        // string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // Climbs from the matching text view through its parents; the loop ends at the root,
            // whose parent is not a View.
            for (View row = view; row != null; row = row.getParent() instanceof View ? (View) row.getParent() : null) {
                // The text view itself counts if it has its own listener; if no ancestor has one,
                // this text is skipped and the search goes on to later views.
                if (row.hasOnClickListeners()) return row;
            }
        }
        // Depth-first in child order, so when a text appears twice, for example in a title and in
        // a row, the first clickable match in layout order is tapped.
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = row(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps a row of the settings screen and builds the screen that it starts. */
    static <T extends Activity> T tapOpen(Activity settings, int text, Class<T> screen) throws Exception {
        // The tap must come first: it records the started Intent that open then reads from the
        // same screen.
        tap(settings, text);
        return open(screen, settings);
    }

    /** Comes back to a screen: it resumes and reads its settings again. */
    static void resume(Activity screen) throws Exception {
        // Robolectric supplies this instrumentation, which calls lifecycle methods on the live
        // instance instead of rebuilding it.
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // Pausing first gives a real resumed, paused, resumed pass, the one a screen takes when a
        // screen opened from it closes.
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnResume(screen);
        BookshelfHomeTest.settle();
    }

    @Test
    public void homeFooterOpensTheSettingsAndTheChosenCoverSizeIsShownThere() throws Exception {
        // The design, the shelf's design id and the light-theme value all use WB, so the shelf
        // made next refers to a design that exists.
        AppStrings.LIGHT_THEME_VALUE = AppStrings.WB;
        BookDataStoreTest.addDesign(context, AppStrings.WB);
        app.db.DatabaseHelper.getRatingStore(context).createShelf("Novels", 0, AppStrings.WB);
        // Built without an Intent; its footer button records the settings start, which open
        // replays on the next lines.
        BookshelfListActivity home = Robolectric.buildActivity(BookshelfListActivity.class).setup().visible().get();
        BookshelfHomeTest.settle();
        home.findViewById(R.id.footer_btn_preference).performClick();
        ApplicationPreferenceActivity settings = open(ApplicationPreferenceActivity.class, home);
        TextView size = settings.findViewById(R.id.application_preference_activity_id_06fa);
        // Before any change, the cover-size summary shows its default text.
        assertEquals(settings.getString(R.string.application_preference_activity_string_0227), size.getText().toString());

        MyLibraryDisplaySizeActivity sizes = tapOpen(settings, R.string.settings_cover_size, MyLibraryDisplaySizeActivity.class);
        // The choice is written on the click itself: the assertion runs without a settle or a
        // confirming step.
        sizes.findViewById(R.id.rad_small_size).performClick();
        assertEquals(BaseBookView.ViewSize.SMALL.toString(), AppPreferences.getMyBookDisplaySize(context));
        // The sizes screen stays open; resuming settings directly is enough for its summary to
        // change to the small-size text.
        resume(settings);
        assertEquals(settings.getString(R.string.application_preference_activity_string_022c), size.getText().toString());
    }

    @Test
    public void unreadAndFinishedMarksAreTurnedOff() throws Exception {
        UnReadingFinishIconVisibleActivity icons = tapOpen(openSettings(), R.string.settings_unread_and_finished_icons,
                UnReadingFinishIconVisibleActivity.class);
        // Each click toggles a switch; both marks read false afterwards, so both started on, and
        // the untouched progress icon stays true.
        icons.findViewById(R.id.unreading_show_switch).performClick();
        icons.findViewById(R.id.finish_icon_visibility_switch).performClick();
        assertFalse(AppPreferences.isUnReadingIconVisible(context));
        assertFalse(AppPreferences.isFinishReadingIconVisible(context));
        assertTrue(AppPreferences.isReadingProgressIconVisible(context));
    }

    @Test
    public void lightThemeIsChosenAndShownInTheSettings() throws Exception {
        ApplicationPreferenceActivity settings = openSettings();
        ChooseThemeSettingsActivity themes = tapOpen(settings, R.string.settings_theme, ChooseThemeSettingsActivity.class);
        themes.findViewById(R.id.theme_settings_light_mode_button).performClick();
        assertEquals(ThemeMode2.LIGHT_MODE, AppPreferences.getChooseThemeMode(context));
        // The theme choice also sets the app-wide night mode at once: light maps to MODE_NIGHT_NO.
        assertEquals(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO, androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode());
        resume(settings);
        assertEquals(settings.getString(R.string.application_preference_activity_string_03ea),
                ((TextView) settings.findViewById(R.id.application_preference_activity_id_06b9)).getText().toString());
    }

    @Test
    public void safeSearchIsTurnedOnWithAPasswordAndOffOnlyWithThatPassword() throws Exception {
        SafeSearchSettingActivity safeSearch = tapOpen(openSettings(), R.string.settings_safe_search, SafeSearchSettingActivity.class);
        // The row inside the safe-search screen has the same label as the settings row; its first
        // dialog's positive button leads to the password dialog.
        tap(safeSearch, R.string.settings_safe_search);
        ShadowDialog.getLatestDialog().findViewById(R.id.open_btn_positive).performClick();
        Dialog passwords = ShadowDialog.getLatestDialog();
        ((EditText) passwords.findViewById(R.id.first_input)).setText("4321");
        ((EditText) passwords.findViewById(R.id.second_input)).setText("4321");
        // Both fields hold the same text, so confirming turns safe search on and stores that text
        // as the password.
        passwords.findViewById(R.id.first_button).performClick();
        BookshelfHomeTest.settle();
        assertTrue(AppPreferences.isSafeSearchModeState(context));
        assertEquals("4321", AppPreferences.getSafeSearchPassword(context));

        // Tapping again while it is on asks for the password in a prompt.
        tap(safeSearch, R.string.settings_safe_search);
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.first_input)).setText("1234");
        // A wrong password leaves safe search on; the same prompt's field is filled again for the
        // second try.
        prompt.findViewById(R.id.second_button).performClick();
        assertTrue(AppPreferences.isSafeSearchModeState(context));
        ((EditText) prompt.findViewById(R.id.first_input)).setText("4321");
        // The password set above turns safe search off.
        prompt.findViewById(R.id.second_button).performClick();
        assertFalse(AppPreferences.isSafeSearchModeState(context));
    }

    @Test
    public void lastPageSyncIsTurnedOffAndKeptWhenTheScreenIsLeft() throws Exception {
        ReadingSettingsActivity reading = tapOpen(openSettings(), R.string.settings_reading_settings, ReadingSettingsActivity.class);
        // Reads the switch's starting state instead of assuming a default, so the test holds
        // whichever way it starts.
        boolean before = ((android.widget.Switch) reading.findViewById(R.id.reading_setting_sync_bookmark_point_onoff)).isChecked();
        tap(reading, R.string.reading_setting_sync_bookmark);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(reading);
        // The check runs after onPause; the default passed to getBoolean is the old state, so an
        // unwritten key fails as well as an unchanged one.
        assertEquals(!before, context.getSharedPreferences("epub_viewer_settings", Context.MODE_PRIVATE).getBoolean("syncBookmark", before));
    }

    @Test
    public void bookListAutoUpdateIsTurnedOffForMyBooks() throws Exception {
        BookInfoServerManagementActivity bookData = tapOpen(openSettings(), R.string.settings_book_data_and_storage,
                BookInfoServerManagementActivity.class);
        // The row's tap turns the setting off.
        tap(bookData, R.string.bookinfo_auto_update);
        // The list of my books reads this setting before it updates itself.
        assertFalse(context.getSharedPreferences("bookListAutoUpdate", Context.MODE_PRIVATE).getBoolean("bookListAutoUpdate", true));
    }

    @Test
    public void storageFolderChosenOnTheStoragePageIsKept() throws Exception {
        ApplicationPreferenceActivity settings = openSettings();
        // This row asks twice: two alert dialogs are each confirmed with their positive button
        // before the storage page starts.
        tap(settings, R.string.settings_move_books_to_the_sd_card);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        BookshelfHomeTest.settle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        BookshelfHomeTest.settle();
        // Built from the Intent that the second confirmation recorded on the settings screen.
        WebBrowserCustomStorageActivity storage = open(WebBrowserCustomStorageActivity.class, settings);

        // The storage page's link for a folder of the device.
        java.io.File card = new java.io.File(context.getExternalFilesDir(null), "card");
        // The folder is created so the chosen path exists on the device's files dir.
        card.mkdirs();
        WebView page = storage.getWebView();
        // The page's client handles the link and returns true, so it is taken by the app instead
        // of loaded; the path rides in the filepath parameter.
        assertTrue(Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "twbwapp://customstorage-filepath?filepath=" + card.getAbsolutePath()));
        BookshelfHomeTest.settle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // After the folder is confirmed, the path is saved.
        BookshelfHomeTest.settle();
        // The kept path is the chosen folder with ROOT_DIR_PREFIX, the package name and
        // ROOT_DIR_SUFFIX appended, in that order.
        String folder = card.getAbsolutePath() + AppStrings.ROOT_DIR_PREFIX + context.getPackageName() + AppStrings.ROOT_DIR_SUFFIX;
        // The empty default makes an unwritten key fail the comparison.
        assertEquals(folder, context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("filePath", ""));
    }

    @Test
    public void aboutRightsAndDownloadsShowTheirTexts() throws Exception {
        ApplicationPreferenceActivity settings = openSettings();
        AboutActivity about = tapOpen(settings, R.string.settings_about_this_app, AboutActivity.class);
        // texts appends a '|' after each visible text, so "for Android|Version." means one view
        // ending in "for Android" is followed by one starting "Version.".
        String shown = BookshelfHomeTest.texts(about.getWindow().getDecorView());
        assertTrue(shown, shown.contains("for Android|Version."));

        RightsActivity rights = tapOpen(settings, R.string.settings_rights, RightsActivity.class);
        // The rights page is a bundled asset page; the shadow returns the last URL loaded into its
        // WebView.
        String page = Shadows.shadowOf((WebView) rights.findViewById(R.id.rights_web)).getLastLoadedUrl();
        assertEquals("file:///android_asset/rights_tw.html", page);
        // Reads the same asset from the test's assets to check its content, since Robolectric's
        // WebView renders nothing.
        try (java.io.InputStream in = context.getAssets().open("rights_tw.html")) {
            assertTrue(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).contains("Apache License"));
        }

        DownloadStatusActivity downloads = tapOpen(settings, R.string.settings_downloads, DownloadStatusActivity.class);
        shown = BookshelfHomeTest.texts(downloads.getWindow().getDecorView());
        // With no downloads recorded, the count line is the download_count text formatted with
        // "0".
        assertTrue(shown, shown.contains(downloads.getString(R.string.download_count, "0")));
    }

    @Test
    public void aQueuedDownloadIsCancelledFromItsRowInTheDownloadsList() throws Exception {
        // Registers free blocks for the data directory, so the app's free-space check before a
        // download finds room.
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 100000, 100000, 100000);
        // The download's work is queued and does not run (the row stays "current" while the test cancels it).
        androidx.work.Configuration config = new androidx.work.Configuration.Builder().setExecutor(r -> { }).build();
        // setDelegate makes WorkManager.getInstance return this instance, whose executor drops
        // every task, so no work runs.
        androidx.work.impl.WorkManagerImpl.setDelegate(new androidx.work.impl.WorkManagerImpl(context, config,
                new androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        // The finally block clears the download lists and puts WorkManager back, so later tests
        // start with no active download.
        try {
            BookDataStoreTest.recordBook(context, "book-1", "First Book");
            jp.galnorex.kreader.android.epub.support.WorkersTest.onWifi(context);
            ApplicationPreferenceActivity settings = openSettings();
            app.db.BookDatabase store = app.db.DatabaseHelper.getShelfStore(context);
            // Opens the read confirmation directly with the settings screen as host; the book's
            // record comes from the shelf store.
            app.dialog.ReadOptionDialog.showConfirmDialog(settings, "read", store.getBook("book-1"), store);
            Dialog open = ShadowDialog.getLatestDialog();
            ((android.widget.RadioButton) open.findViewById(R.id.read_option_internal_storage)).setChecked(true);
            ((android.app.AlertDialog) open).getButton(Dialog.BUTTON_POSITIVE).performClick();
            BookshelfHomeTest.settle();
            // Choosing internal storage and confirming starts the book's download.
            assertTrue(jp.galnorex.kreader.android.epub.support.BookDownloadManager.isActive("book-1"));

            DownloadStatusActivity downloads = tapOpen(settings, R.string.settings_downloads, DownloadStatusActivity.class);
            android.widget.ListView list = downloads.findViewById(R.id.downloadslist);
            // The list's first row is the one download; its button asks for a cancel, confirmed on
            // the next line.
            list.getChildAt(0).findViewById(R.id.download_status_adapter_id_002e).performClick();
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            BookshelfHomeTest.settle();
            // The running download is flagged cancelled; its worker takes it off the list when it stops.
            assertTrue(((app.sync.BookEntry) jp.galnorex.kreader.android.epub.support.BookDownloadManager.findActiveDownload("book-1")).isCancelled());
        } finally {
            // Clears both the queued downloads and the current one, then removes the replaced
            // WorkManager instance.
            jp.galnorex.kreader.android.epub.support.BookDownloadManager.clearAllDownloads(context);
            jp.galnorex.kreader.android.epub.support.BookDownloadManager.clearCurrentDownload();
            androidx.work.impl.WorkManagerImpl.setDelegate(null);
        }
    }

    @Test
    public void automaticSyncSavesTheShelvesAsANewSetOnTheStoreAndShowsOnInTheSettings() throws Exception {
        // Starts the store fixture; each put serves a body at a path, and the empty lists mean the
        // store has no set of shelves yet.
        app.sync.StoreFixture.start(context);
        app.sync.StoreFixture.put("epubapi/my/bookshelfset/list.json", "[]");
        app.sync.StoreFixture.put("epubapi/my/bookshelfset/v2/list.json", "[]");
        // The commit reply carries the set's update time that the app receives when the save
        // completes.
        app.sync.StoreFixture.put("epubapi/my/bookshelfset/v2/transaction/commit.json", "{\"setUpdateTime\":\"2024-05-01T10:00:00.000+0000\"}");
        BookDataStoreTest.addDesign(context, AppStrings.WB);
        app.db.DatabaseHelper.getRatingStore(context).createShelf("Novels", 0, AppStrings.WB);
        ApplicationPreferenceActivity settings = openSettings();
        BookshelfSetPreferenceActivity sets = tapOpen(settings, R.string.settings_bookshelf_sets, BookshelfSetPreferenceActivity.class);

        // Turning the sync on finds no set of this bookshelf on the store and offers a new one, named by the reader.
        tap(sets, R.string.set_auto_sync);
        Dialog choice = ShadowDialog.getLatestDialog();
        // The right button picks an option in the choice dialog and the positive button confirms
        // it, which opens the naming dialog.
        choice.findViewById(R.id.dialog_right_button).performClick();
        choice.findViewById(R.id.dialog_positive).performClick();
        android.app.AlertDialog name = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The naming dialog's custom view holds the name field as its first child.
        EditText field = (EditText) ((android.view.ViewGroup) name.findViewById(android.R.id.custom)).getChildAt(0);
        field.setText("Home");
        name.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The save runs in the background; waitFor repeats settle until the sync state reads on.
        waitFor(() -> AppPreferences.isAutoSyncBookshelfSetState(context));

        assertEquals("Home", new app.db.BookshelfSetDao(app.db.DatabaseHelper.getInstance(context).getWritableDatabase()).loadSet().getSetName());
        // Reads back from the fixture, at the app's base URL, what the app sent for the shelves;
        // it names the shelf "Novels".
        String saved = new String(new java.net.URL(AppStrings.baseUrl + "/epubapi/my/bookshelfset/v2/bookshelf").openStream().readAllBytes());
        assertTrue(saved, saved.contains("Novels"));
        resume(settings);
        // After resume, the sync row's summary shows the on text.
        assertEquals(settings.getString(R.string.application_preference_activity_string_005e),
                ((TextView) settings.findViewById(R.id.application_preference_activity_id_0278)).getText().toString());
    }

    @Test
    public void aBookshelfSetIsSavedToTheStoreAndLoadedBackOntoTheBookshelf() throws Exception {
        app.sync.StoreFixture.start(context);
        // A set already on the store, so the store's list is not empty when saving.
        String travel = "{\"setId\":\"set-1\",\"setName\":\"Travel\",\"updateDate\":\"2024-04-01T10:00:00.000+0000\"}";
        app.sync.StoreFixture.put("epubapi/my/bookshelfset/v2/list.json", "[" + travel + "]");
        BookDataStoreTest.addDesign(context, AppStrings.WB);
        app.db.BookshelfDao2 shelves = app.db.DatabaseHelper.getRatingStore(context);
        // A shelf as the shelf maker stores one, with its cover settings.
        long novels = shelves.createShelf("Novels", 0, AppStrings.WB);
        // Adds a default cover row for the shelf, as the shelf maker stores one.
        new app.db.CoverDao(app.db.DatabaseHelper.getInstance(context).getWritableDatabase())
                .insertDefaultCover(String.valueOf(novels), app.db.CoverDao.CoverType.NOT_SET.getValue(), AppStrings.FLAG_OFF, 1);
        BookshelfSetPreferenceActivity sets = tapOpen(openSettings(), R.string.settings_bookshelf_sets, BookshelfSetPreferenceActivity.class);

        // Saving: a new set at the foot of the store's list of sets, named by the reader.
        BookshelfSetTransportActivity saving = tapOpen(sets, R.string.title_activity_bookshelf_set_export, BookshelfSetTransportActivity.class);
        // The new-set row appears at the foot of the list of store sets.
        tap(saving, R.string.set_new_set_row);
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.dialog_input)).setText("Home");
        name.findViewById(R.id.dialog_positive).performClick();
        app.db.BookshelfSetDao local = new app.db.BookshelfSetDao(app.db.DatabaseHelper.getInstance(context).getWritableDatabase());
        // Waits until the save has written the set, named Home, to the local database.
        waitFor(() -> "Home".equals(local.loadSet().getSetName()));
        String saved = new String(new java.net.URL(AppStrings.baseUrl + "/epubapi/my/bookshelfset/v2/bookshelf").openStream().readAllBytes());
        assertTrue(saved, saved.contains("Novels"));

        // Loading: the store lists the saved set, with the order of its shelves; the bookshelf has lost its shelf meanwhile.
        String setId = local.loadSet().getSetId();
        // The store now lists the saved set first, then Travel, so the loading list shows Home in
        // its first row.
        app.sync.StoreFixture.put("epubapi/my/bookshelfset/v2/list.json", "[{\"setId\":\"" + setId + "\",\"setName\":\"Home\",\"updateDate\":\"2024-05-01T10:00:00.000+0000\"}," + travel + "]");
        // The set's details list the deleted shelf's id in bookshelfsort, the order the load
        // restores.
        app.sync.StoreFixture.put("epubapi/my/bookshelfset/v2.json", "{\"setId\":\"" + setId + "\",\"setName\":\"Home\",\"tranId\":\"t1\",\"bookshelfsort\":\"" + novels + "\"}");
        // Empty book and design deliveries let the load finish without other changes.
        app.sync.StoreFixture.put("epubapi/my/books/delivery.json", "{\"books\":[],\"execDate\":\"2024-05-01 10:00:00\"}");
        app.sync.StoreFixture.put("epubapi/my/bookshelf/delivery.json", "{\"bookshelfskin\":[],\"execDate\":\"2024-05-01 10:00:00\"}");
        // Deleting the shelf means a shelf after the load can only come from the set.
        shelves.deleteShelf(String.valueOf(novels));
        BookshelfSetTransportActivity loading = tapOpen(sets, R.string.title_activity_bookshelf_set_import, BookshelfSetTransportActivity.class);
        // The device's task list has the app's screen on top (Robolectric's is empty unless told).
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        task.topActivity = loading.getComponentName();
        // Puts the loading screen on top of the task list that Robolectric's ActivityManager
        // reports.
        Shadows.shadowOf((android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(java.util.List.of(task));
        android.widget.ListView list = ((BookshelfSetListFragment) loading.getSupportFragmentManager().findFragmentById(R.id.export_top_fragment)).getListView();
        assertEquals("Home", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // Clicks the first row at position 0 with id 0, as a tap on the list reaches its item
        // handler.
        list.performItemClick(list.getChildAt(0), 0, 0);
        BookshelfHomeTest.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        // The load runs in the background; waitFor settles until a shelf exists again.
        waitFor(() -> shelves.countShelves() > 0);
        assertEquals("Novels", shelves.getName(shelves.getFirstId()));
    }

    /** The side menu's Sync row, signed in, opens the bookshelf-set screen, where the shelves' sync is set and its conflict shown. */
    @Test
    public void theSideMenusSyncRowOpensTheBookshelfSetScreen() throws Exception {
        // A plain Activity hosts the drawer menu; tap searches its window, so the menu must be its
        // content view first.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        jp.galnorex.kreader.android.epub.widget.DrawerMenuView menu = new jp.galnorex.kreader.android.epub.widget.DrawerMenuView(screen, null);
        menu.setContentsVisibility(screen);
        screen.setContentView(menu);
        tap(screen, R.string.sync_title);
        // Only the started Intent is checked; the bookshelf-set screen is not built here.
        assertEquals(BookshelfSetPreferenceActivity.class.getName(), Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Lets the screens' background work run until the condition holds (10 s at most). */
    static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        // Checks the condition before each round, so one that already holds returns with no
        // settle; 100 rounds at most.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            BookshelfHomeTest.settle();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(condition.getAsBoolean());
    }
}
