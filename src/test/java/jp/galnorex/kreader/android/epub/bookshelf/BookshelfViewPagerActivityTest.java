package jp.galnorex.kreader.android.epub.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivityTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.bookshelf.ui.BookInfoSource;
import app.db.BookDataStoreTest;
import app.db.BookshelfDao2;
import app.db.BookshelfInitializer;
import app.db.CoverDao;
import app.db.DatabaseHelper;
import app.db.SkinDao;
import app.db.SkinDao2;
import app.db.SkinSettingDao;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivity;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import util001.framework.init.AppStrings;

/** The one-shelf home on the design that the first start stores from the app's assets, under the app's native graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class BookshelfViewPagerActivityTest {

    /** A shared book in the one-column shelf (its adapter's view for such a book, one book wide) shows its title beside its cover. */
    @Test
    @Config(qualifiers = "w360dp-h740dp-port-mdpi")
    public void aSharedBookInTheOneColumnShelfShowsItsTitle() throws Exception {
        util001.framework.init.TestTokens.give();
        android.app.Activity screen = Robolectric.buildActivity(android.app.Activity.class).setup().visible().get();
        ShelfBook book = new ShelfBook("link-1");
        book.setTitle2("Shared Book");
        book.setType(ShelfBook.ExternalSource.TWITTER.getValue());
        app.db.SkinSettingDao.SkinSetting skin = new app.db.SkinSettingDao.SkinSetting();
        BookshelfPageView2 item = new BookshelfPageView2(screen, screen.getWindowManager(), 1, book, skin);
        item.setSettings(skin);
        screen.setContentView(item);
        ShadowLooper.idleMainLooper();
        ShelfChoiceScreensTest.snap(screen, "bookshelf_add_content");
        AdditionalBookListActivityTest.shown(item, "Shared Book");
    }

    /** The toolbar check behind the checked-books sticker: a view at the screen's top lies under the status bar, one starting at its lower edge is below it. */
    @Test
    public void aViewUnderTheStatusBarDoesNotCountAsBelowIt() throws Exception {
        android.app.Activity screen = Robolectric.buildActivity(android.app.Activity.class).setup().visible().get();
        android.widget.FrameLayout root = new android.widget.FrameLayout(screen);
        View top = new View(screen), below = new View(screen);
        top.setId(1);
        below.setId(2);
        android.widget.FrameLayout.LayoutParams at = new android.widget.FrameLayout.LayoutParams(100, 10);
        at.topMargin = jp.galnorex.kreader.android.epub.support.LayoutUtils.getStatusBarHeight(screen);
        root.addView(top, new android.widget.FrameLayout.LayoutParams(100, 10));
        root.addView(below, at);
        screen.setContentView(root);
        ShadowLooper.idleMainLooper();
        assertFalse(jp.galnorex.kreader.android.epub.support.LayoutUtils.isViewBelowStatusBar(screen, 1));
        assertTrue(jp.galnorex.kreader.android.epub.support.LayoutUtils.isViewBelowStatusBar(screen, 2));
    }

    /** A series in the one-column shelf (its stack of covers, one book wide) shows its book count beside the stack. */
    @Test
    @Config(qualifiers = "w360dp-h740dp-port-mdpi")
    public void aSeriesInTheOneColumnShelfShowsItsCountBesideItsCovers() throws Exception {
        util001.framework.init.TestTokens.give();
        android.app.Activity screen = Robolectric.buildActivity(android.app.Activity.class).setup().visible().get();
        List<BookInfoSource> books = new ArrayList<>();
        for (String id : new String[] {"book-1", "book-2"}) {
            app.bookshelf.ui.BookRecord book = new app.bookshelf.ui.BookRecord(id);
            book.setVolumeCount(0);
            book.setTags(new String[] {"Drama"});
            books.add(book);
        }
        BookshelfPageView item = new BookshelfPageView(screen, screen.getWindowManager(), 1, new BookshelfItem(books));
        item.setSkinSetting(new SkinSettingDao.SkinSetting());
        screen.setContentView(item);
        ShadowLooper.idleMainLooper();
        ShelfChoiceScreensTest.snap(screen, "cbz_paging_bookshelf_item_wrap");
        AdditionalBookListActivityTest.shown(item.findViewById(R.id.wrap_sum_publish));
    }

    @Test
    public void theFirstStartStoresTheBundledDesignForTheDefaultShelf() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        BookshelfInitializer.create(db, context).initialize();

        String design = DatabaseHelper.getRatingStore(context).getNewSkinId(DatabaseHelper.getRatingStore(context).getFirstId());
        assertEquals(AppStrings.DEFAULT_SKIN_ID, design);
        assertEquals("Plain", new SkinDao(db).findById(design).name);
        assertEquals("#C8B496", new SkinSettingDao(db).findSetting(design).background);
        assertTrue(new SkinDao2(db).isInternal(design));
    }

    @Test
    public void theHomeShowsTheDefaultShelfWithItsThreeBooksAndSortsThemByTitle() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        BookshelfInitializer.create(DatabaseHelper.getInstance(context).getWritableDatabase(), context).initialize();
        BookDataStoreTest.recordBook(context, "book-1", "Cats");
        BookDataStoreTest.recordBook(context, "book-2", "Apples");
        BookDataStoreTest.recordBook(context, "book-3", "Boats");
        // The library's books go onto the default shelf as the book sheet's "add to shelf" puts them; the next start shows them.
        long shelf = DatabaseHelper.getRatingStore(context).getFirstId();
        BookshelfViewPagerActivity home = Robolectric.buildActivity(BookshelfViewPagerActivity.class).setup().visible().get();
        settle();
        List<BookInfoSource> books = new ArrayList<>();
        for (String id : new String[] {"book-1", "book-2", "book-3"}) books.add(home.bookRepository.getBook(id));
        home.addBooksToShelf(shelf, books);
        settle();
        home.finish();
        home = Robolectric.buildActivity(BookshelfViewPagerActivity.class).setup().visible().get();
        settle();

        View root = home.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String shown = BookshelfHomeTest.texts(home.getCurrentShelfView());
        assertTrue(shown, shown.contains(context.getString(2131755984) + "|3 books|"));
        List<String> onScreen = new ArrayList<>();
        shownBooks(home.getCurrentShelfView(), root.getHeight(), onScreen);
        assertEquals(3, onScreen.size());

        // The shelf header's sort button, then "Title" in its sort sheet.
        home.getCurrentShelfView().findViewById(R.id.deselect_all_area).performClick();
        settle();
        Dialog sort = ShadowDialog.getLatestDialog();
        ((RadioButton) sort.findViewById(R.id.radio_filter_title)).setChecked(true);
        settle();
        sort.dismiss();
        settle();
        onScreen.clear();
        shownBooks(home.getCurrentShelfView(), root.getHeight(), onScreen);
        assertEquals(Arrays.asList("Apples", "Boats", "Cats"), onScreen);

        // Edit mode's action menu: all chosen, then Copy opens the shelf sheet, its texts words or none (no placeholder).
        shown = BookshelfHomeTest.texts(openCopySheet(home));
        assertTrue(shown, shown.startsWith("3 books|No bookshelf|Copy to bookshelf|") && !shown.contains(" id 0"));
    }

    @Test
    public void theCopySheetListsTheOtherShelfAndATapOnItCopiesTheChosenBooksThere() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        BookshelfInitializer.create(DatabaseHelper.getInstance(context).getWritableDatabase(), context).initialize();
        BookDataStoreTest.recordBook(context, "book-1", "Cats");
        BookDataStoreTest.recordBook(context, "book-2", "Boats");
        long comics = DatabaseHelper.getRatingStore(context).createShelf("Comics", 1, AppStrings.DEFAULT_SKIN_ID);
        BookshelfViewPagerActivity home = BookshelfHomeTest.openShelf(context.getString(2131755984));
        home.addBooksToShelf(home.shelfId, Arrays.asList(home.bookRepository.getBook("book-1"), home.bookRepository.getBook("book-2")));
        settle();
        home.finish();
        home = BookshelfHomeTest.openShelf(context.getString(2131755984));
        // Edit mode's action menu: all chosen, then Copy: the sheet lists the other shelf under its header.
        View sheet = openCopySheet(home);
        ShelfChoiceScreensTest.snap(sheet, "copy-sheet");
        String shown = BookshelfHomeTest.texts(sheet);
        assertTrue(shown, shown.startsWith("2 books|Copy to bookshelf|Comics|0 books|"));
        View row = BookshelfHomeTest.find(sheet, "Comics");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        settle();
        assertEquals(2, new app.db.BookshelfDao(DatabaseHelper.getInstance(context).getWritableDatabase()).countBooks(comics));
    }

    /** Edit mode's action menu on the shelf page: all chosen, then Copy; gives the shelf sheet's window. */
    private static View openCopySheet(BookshelfViewPagerActivity home) throws Exception {
        home.getCurrentShelfView().findViewById(R.id.edit_area).performClick();
        settle();
        home.coverView.performClick();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.findViewById(R.id.select_all_action).performClick();
        menu.findViewById(R.id.copy_action).performClick();
        settle();
        return ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("BaseBottomSheetDialog")).getDialog().getWindow().getDecorView();
    }

    @Test
    public void theCoversSheetChangesAndRemovesTheShelfsCover() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        BookshelfInitializer.create(DatabaseHelper.getInstance(context).getWritableDatabase(), context).initialize();
        long shelf = DatabaseHelper.getRatingStore(context).getFirstId();
        // A photo set as the shelf's cover, saved as the cover editor saves it.
        Bitmap photo = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        jp.galnorex.kreader.android.epub.support.CoverImageUtils.saveCoverImages(context, shelf, CoverDao.CoverType.LOCAL.getValue(),
                photo, photo, new android.graphics.RectF(0, 0, 120, 160), new app.book.storage.BookInfo());
        BookshelfViewPagerActivity home = BookshelfHomeTest.openShelf(context.getString(2131755984));
        // The cover's corner icon opens its sheet; its rows read what they do. Change opens the cover editor.
        View sheet = openCoverSheet(home);
        assertEquals("Change cover|Remove cover|Cancel|", BookshelfHomeTest.texts(sheet));
        for (String word : new String[] {"Change cover", "Remove cover", "Cancel"}) AdditionalBookListActivityTest.shown(sheet, word);
        sheet.findViewById(R.id.change_book_layout).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(CoverSelectImageActivity.class.getName(), edit.intent.getComponent().getClassName());
        // Remove, then Yes: the shelf has no cover.
        openCoverSheet(home).findViewById(R.id.delete_book_layout).performClick();
        settle();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
        CoverDao covers = new CoverDao(DatabaseHelper.getInstance(context).getWritableDatabase());
        assertEquals(CoverDao.CoverType.NOT_SET.getValue(), covers.findByBookShelfId(String.valueOf(shelf)).coverType);
    }

    /** A tap on the cover's corner icon on the shelf page; gives the window of the cover's sheet. */
    private static View openCoverSheet(BookshelfViewPagerActivity home) throws Exception {
        home.getCurrentShelfView().findViewById(R.id.cover_empty).performClick();
        settle();
        return ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("BaseBottomSheetDialog")).getDialog().getWindow().getDecorView();
    }

    @Test
    public void theSortSheetsLinkReadsWhatItOpensTheBookshelfHelp() throws Exception {
        BookshelfViewPagerActivity home = firstStartAndOpenTheDefaultShelf().get();
        home.getCurrentShelfView().findViewById(R.id.deselect_all_area).performClick();
        settle();
        View link = AdditionalBookListActivityTest.shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Bookshelf help");
        link.performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString(), opened.getDataString().startsWith(home.getString(R.string.instruction_bookshelf)));
    }

    @Test
    public void inEditModeATapChecksOneBookAndCopyPutsOnlyItOnTheOtherShelfThenThePageShowsItsBooksAgain() throws Exception {
        BookshelfViewPagerActivity home = editModeWithOneBookTapped("Beta Poems");
        assertEquals("1 book selected", home.countView.getText().toString());
        List<String> checked = new ArrayList<>();
        for (BookshelfBookView book : all(home.getCurrentShelfView(), BookshelfBookView.class)) if (book.selected) checked.add(book.book.getTitle());
        assertEquals(Arrays.asList("Beta Poems"), checked);
        // The header icon's menu, Copy, then the other shelf's row on its sheet (beside the sheet's Close).
        View sheet = openActionSheet(home, R.id.copy_action);
        shownWord(sheet, "Close");
        tapWord(sheet, "Comics");
        assertEquals(Arrays.asList(1, 2, 1), shelvesHolding(home, "book-1", "book-2", "book-3"));
        List<String> onScreen = new ArrayList<>();
        shownBooks(home.getCurrentShelfView(), home.getWindow().getDecorView().getHeight(), onScreen);
        assertEquals(3, onScreen.size());
        assertTrue(home.getCurrentShelfView().findViewById(R.id.edit_area).isShown());
    }

    /**
     * In edit mode the card below the books, pressed and drawn over a book as a person does: the press clears the checked
     * book, the list shows the place under the card while it moves, and after the release the card is shown again and a
     * tap on a book checks it.
     */
    @Test
    public void inEditModeTheCardDrawnOverABookShowsItsPlaceAndAfterTheReleaseABookTapActsAgain() throws Exception {
        BookshelfViewPagerActivity home = editModeWithOneBookTapped("Beta Poems");
        View page = home.getCurrentShelfView();
        View card = page.findViewById(R.id.bookshelf_view_pager_activity_id_0063);
        RecyclerView list = page.findViewById(R.id.shelf_recycler_view);
        AdditionalBookListActivityTest.shown(card, "Drag here");
        int[] from = new int[2], to = new int[2];
        card.getLocationOnScreen(from);
        View book = BookshelfHomeTest.find(page, "Beta Poems");
        book.getLocationOnScreen(to);
        int x = from[0] + card.getWidth() / 2, y = from[1] + card.getHeight() / 2;
        int toX = to[0] + book.getWidth() / 2, toY = to[1] + book.getHeight() / 2;
        touch(card, MotionEvent.ACTION_DOWN, x, y);
        assertEquals("0 books selected", home.countView.getText().toString());
        // The card keeps still for half a second after the press; then it follows, and rests over the book.
        for (int i = 1; i <= 10; i++) touch(card, MotionEvent.ACTION_MOVE, x + (toX - x) * Math.min(i, 8) / 8, y + (toY - y) * Math.min(i, 8) / 8);
        assertEquals(5, list.getAdapter().getItemCount());
        android.graphics.Rect place = new android.graphics.Rect();
        PageSizeMarker marker = first(list, PageSizeMarker.class);
        assertTrue(marker.isShown() && marker.getGlobalVisibleRect(place) && place.contains(toX, toY));
        touch(card, MotionEvent.ACTION_UP, toX, toY);
        settle();
        AdditionalBookListActivityTest.shown(card, "Drag here");
        BookshelfHomeTest.find(page, "Alpha Tales").performClick();
        settle();
        assertEquals("1 book selected", home.countView.getText().toString());
    }

    /** Edit mode kept while another screen stood over the page: on the return a tap on a book still checks it. */
    @Test
    public void inEditModeATapChecksABookAfterThePageComesBackFromAnotherScreen() throws Exception {
        BookshelfViewPagerActivity home = editModeWithOneBookTapped("Beta Poems");
        android.app.Instrumentation screens = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        screens.callActivityOnPause(home);
        screens.callActivityOnStop(home);
        screens.callActivityOnRestart(home);
        screens.callActivityOnStart(home);
        screens.callActivityOnResume(home);
        settle();
        BookshelfHomeTest.find(home.getCurrentShelfView(), "Alpha Tales").performClick();
        settle();
        assertEquals("2 books selected", home.countView.getText().toString());
    }

    /** A touch at a point of the screen handed to the view, then the screen runs a tenth of a second. */
    private static void touch(View view, int action, int x, int y) throws InterruptedException {
        MotionEvent event = MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        Thread.sleep(100);
    }

    @Test
    public void theDownloadSheetHandsOnOnlyTheCheckedBook() throws Exception {
        BookshelfViewPagerActivity home = editModeWithOneBookTapped("Beta Poems");
        View sheet = openActionSheet(home, R.id.download_action);
        shownWord(sheet, "Cancel");
        tapWord(sheet, "Download");
        List<String> handed = new ArrayList<>();
        for (Object book : home.selectedBooks) handed.add(((BookInfoSource) book).getTitle());
        assertEquals(Arrays.asList("Beta Poems"), handed);
    }

    @Test
    public void theDownloadsStorageQuestionShowsItsEmptyBoxBesideItsDontAskAgainWords() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        BookshelfViewPagerActivity home = editModeWithOneBookTapped("Beta Poems");
        tapWord(openActionSheet(home, R.id.download_action), "Download");
        // On mobile data the download is confirmed first.
        tapWord(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes");
        Dialog storage = ShadowDialog.getLatestDialog();
        android.widget.CheckBox box = storage.findViewById(R.id.alertMessageCheckbox);
        android.widget.TextView words = storage.findViewById(R.id.alertMessageCheckboxMessage);
        assertEquals("", box.getText().toString());
        assertTrue(words.length() > 0 && words.getLeft() >= box.getRight() && words.getTop() < box.getBottom());
    }

    @Test
    public void theMobileDataQuestionShowsYesAndNoAsButtonsInOneRow() throws Exception {
        BookshelfViewPagerActivity home = editModeWithOneBookTapped("Beta Poems");
        tapWord(openActionSheet(home, R.id.download_action), "Download");
        View question = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View yes = shownWord(question, "Yes");
        View no = shownWord(question, "No");
        int[] yesAt = new int[2];
        int[] noAt = new int[2];
        yes.getLocationInWindow(yesAt);
        no.getLocationInWindow(noAt);
        assertEquals(yesAt[1], noAt[1]);
        assertTrue(noAt[0] >= yesAt[0] + yes.getWidth() && yes.getHeight() >= 48 && no.getHeight() >= 48);
    }

    @Test
    public void theDeleteSheetScrollsItsStripOfTenCoversToTheLastWithinTheScreen() throws Exception {
        BookshelfViewPagerActivity home = editModeWithOneBookTapped("Beta Poems");
        List<Object> books = new ArrayList<>();
        for (int i = 1; i <= 10; i++) {
            if (i > 3) BookDataStoreTest.recordBook(home, "book-" + i, "Book " + i);
            books.add(home.bookRepository.getBook("book-" + i));
        }
        // As the Delete action opens it for the checked books.
        new jp.galnorex.kreader.android.epub.widget.BookSelectionDialog(home, home.getSupportFragmentManager(), books).showSheet();
        settle();
        View sheet = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("BaseBottomSheetDialog")).getDialog().getWindow().getDecorView();
        ViewGroup covers = sheet.findViewById(R.id.book_image_list_scroll_view_id_0201);
        View strip = (View) covers.getParent();
        View last = covers.getChildAt(9);
        strip.scrollBy(10000, 0);
        int[] at = new int[2];
        last.getLocationInWindow(at);
        assertTrue(covers.getChildCount() == 10 && last.getWidth() > 0 && at[0] >= 0 && at[0] + last.getWidth() <= sheet.getWidth());
    }

    @Test
    public void theClearDataSheetTakesOnlyTheCheckedDownloadedBookOffTheShelf() throws Exception {
        BookshelfViewPagerActivity home = editModeWithOneBookTapped("Alpha Tales");
        View sheet = openActionSheet(home, R.id.clear_data_action);
        shownWord(sheet, "Close");
        tapWord(sheet, "Remove from bookshelf");
        assertEquals(Arrays.asList(0, 1, 1), shelvesHolding(home, "book-1", "book-2", "book-3"));
    }

    @Test
    public void theDeleteSheetsAllBooksChoiceTakesOnlyTheCheckedBookOffTheShelf() throws Exception {
        BookshelfViewPagerActivity home = editModeWithOneBookTapped("Beta Poems");
        View sheet = openActionSheet(home, R.id.delete_action);
        shownWord(sheet, "Cancel");
        shownWord(sheet, "Download");
        tapWord(sheet, "Remove from bookshelf");
        assertEquals(Arrays.asList(1, 0, 1), shelvesHolding(home, "book-1", "book-2", "book-3"));
    }

    @Test
    public void theChangeStatusSheetMarksOnlyTheCheckedBookFinished() throws Exception {
        BookshelfViewPagerActivity home = editModeWithOneBookTapped("Beta Poems");
        View sheet = openActionSheet(home, R.id.change_status_action);
        shownWord(sheet, "Close");
        shownWord(sheet, "Mark as unread");
        tapWord(sheet, "Mark as finished");
        List<String> finished = new ArrayList<>();
        try (android.database.Cursor rows = DatabaseHelper.getInstance(home).getWritableDatabase().rawQuery(
                "SELECT _reading_stat_uuid FROM reading_stat WHERE _finishedReading = ?", new String[] {"1"})) {
            while (rows.moveToNext()) finished.add(rows.getString(0));
        }
        assertEquals(Arrays.asList("book-2"), finished);
    }

    @Test
    public void anOpenedSeriesClosesFromItsDetailRowsBackButton() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        BookDataStoreTest.recordBook(context, "book-1", "Volume 1");
        BookDataStoreTest.recordBook(context, "book-2", "Volume 2");
        // Both books are of one series, as the sync stores a series' books.
        DatabaseHelper.getInstance(context).getWritableDatabase().execSQL(
                "UPDATE books_server SET _series_id = ?, _series_name = ?", new Object[] {7, "Saga"});
        BookshelfInitializer.create(DatabaseHelper.getInstance(context).getWritableDatabase(), context).initDefaults();
        BookshelfDao2 shelves = DatabaseHelper.getRatingStore(context);
        long shelfId = shelves.createShelf("Comics", 0, util001.framework.init.AppStrings.DEFAULT_SKIN_ID);
        // The shelf groups its books by series, as the shelf's edit screen sets it.
        shelves.updateGroupKind(String.valueOf(shelfId), 1);
        BookshelfViewPagerActivity home = BookshelfHomeTest.openShelf("Comics");
        List<BookInfoSource> books = new ArrayList<>();
        books.add(home.bookRepository.getBook("book-1"));
        books.add(home.bookRepository.getBook("book-2"));
        home.addBooksToShelf(shelfId, books);
        settle();
        home.finish();
        home = BookshelfHomeTest.openShelf("Comics");
        BookshelfViewGroup page = home.getCurrentShelfView();
        List<Object> shown = ((BookshelfAdapter4) ((androidx.recyclerview.widget.RecyclerView) page
                .findViewById(R.id.shelf_recycler_view)).getAdapter()).getBooks();

        // A tap on the series opens its detail row and the series' settings.
        first(page, BookshelfPageView.class).performClick();
        settle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.bookshelf_settings).getVisibility());
        assertTrue(shown.stream().anyMatch(b -> b instanceof EmptyBookInfo));
        // The detail row's back button closes it again (the screen's onShelfAction).
        first(page, GroupDetailShelfView.class).findViewById(R.id.iv_back).performClick();
        settle();
        assertEquals(View.GONE, page.findViewById(R.id.bookshelf_settings).getVisibility());
        assertFalse(shown.stream().anyMatch(b -> b instanceof EmptyBookInfo));
        assertTrue(((BookshelfItem) shown.stream().filter(b -> b instanceof BookshelfItem).findFirst().get()).isReady());
    }

    @Test
    public void thePagePausesAndResumesUnderItsEditScreenAndClosesFromItsFooter() throws Exception {
        ActivityController<BookshelfViewPagerActivity> page = firstStartAndOpenTheDefaultShelf();
        BookshelfViewPagerActivity home = page.get();
        // The header menu's "edit bookshelf" opens the edit screen over the page; its back returns.
        home.coverView.performClick();
        settle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.bookshelfEditTextView).performClick();
        settle();
        ShadowActivity.IntentForResult edit = shadowOf(home).getNextStartedActivityForResult();
        page.pause().stop();
        EditBookshelfActivity editing = Robolectric.buildActivity(EditBookshelfActivity.class, edit.intent).setup().visible().get();
        settle();
        editing.onBackPressed();
        settle();
        page.restart();
        shadowOf(home).receiveResult(edit.intent, shadowOf(editing).getResultCode(), shadowOf(editing).getResultIntent());
        page.resume();
        settle();
        // The footer's Close leaves the page.
        home.findViewById(R.id.footer_close).performClick();
        page.pause().stop().destroy();
        assertTrue(home.isFinishing());
    }

    @Test
    public void twoBooksAddedWithThePagesAddButtonShowAtOnce() throws Exception {
        ActivityController<BookshelfViewPagerActivity> page = firstStartAndOpenTheDefaultShelf();
        BookshelfViewPagerActivity home = page.get();
        // Two books of the library, as the book-list sync records them after the first start.
        BookDataStoreTest.recordBook(home, "book-1", "Cats");
        BookDataStoreTest.recordBook(home, "book-2", "Boats");
        home.getCurrentShelfView().findViewById(R.id.bookshelf_view_pager_activity_id_005d).performClick();
        ShadowActivity.IntentForResult adding = shadowOf(home).getNextStartedActivityForResult();
        page.pause().stop();
        AdditionalBookListActivity screen = Robolectric.buildActivity(AdditionalBookListActivity.class, adding.intent).setup().visible().get();
        settle();
        // A tap on each book chooses it; the add button, then the sheet's confirm, puts them on the shelf.
        for (String title : new String[] {"Cats", "Boats"}) {
            View book = BookshelfHomeTest.find(screen.findViewById(R.id.additional_book_list_activity_id_05a1), title);
            while (!book.hasOnClickListeners()) book = (View) book.getParent();
            book.performClick();
            settle();
        }
        screen.findViewById(R.id.additional_book_list_activity_id_029e).performClick();
        settle();
        ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("BaseBottomSheetDialog")).getDialog()
                .findViewById(R.id.dialog_confirm_button).performClick();
        settle();
        page.restart();
        shadowOf(home).receiveResult(adding.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        page.resume();
        settle();
        String shown = BookshelfHomeTest.texts(home.getCurrentShelfView());
        assertTrue(shown, shown.contains("|2 books|"));
        List<String> onScreen = new ArrayList<>();
        shownBooks(home.getCurrentShelfView(), home.getWindow().getDecorView().getHeight(), onScreen);
        assertEquals(2, onScreen.size());
    }

    @Test
    public void theListsFooterMyBooksOpensMyBooksListingTheLibrary() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        BookshelfInitializer.create(DatabaseHelper.getInstance(context).getWritableDatabase(), context).initialize();
        BookDataStoreTest.recordBook(context, "book-1", "Cats");
        BookDataStoreTest.recordBook(context, "book-2", "Boats");
        BookshelfListActivity list = Robolectric.buildActivity(BookshelfListActivity.class).setup().visible().get();
        settle();
        BookshelfHomeTest.find(list.getWindow().getDecorView(), "My books").performClick();
        settle();
        // The footer starts the shelf page, with My books to show; no page runs yet, so a new one is made.
        BookshelfViewPagerActivity home = Robolectric.buildActivity(BookshelfViewPagerActivity.class, shadowOf(list).getNextStartedActivity()).setup().visible().get();
        settle();
        Intent shown = shadowOf(home).getNextStartedActivity();
        assertEquals(MyBookListActivity.class.getName(), shown.getComponent().getClassName());
        MyBookListActivity books = Robolectric.buildActivity(MyBookListActivity.class, shown).setup().visible().get();
        settle();
        String texts = BookshelfHomeTest.texts(books.findViewById(R.id.recycler_view));
        assertTrue(texts, texts.contains("Cats|") && texts.contains("Boats|"));
    }

    @Config(qualifiers = "w800dp-h1280dp")
    @Test
    public void onATabletTheDefaultShelfOpensWithItsCoverRowAndThePagesBottomMarginGivesWay() throws Exception {
        BookshelfViewPagerActivity home = firstStartAndOpenTheDefaultShelf().get();
        assertTrue(KreaderBaseActivity.sIsTablet);
        assertEquals(View.GONE, home.findViewById(R.id.bookshelf_bottom_margin).getVisibility());
    }

    /**
     * A tap on a book on the device asks how to open it, in the words of the code and its strings; "Start" and OK close the
     * question and go on with the book's download, over mobile data asking first (the download itself stops here at the
     * store's request signing, blanked in the code).
     */
    @Test
    public void aTapOnADownloadedBookAsksHowToOpenItAndStartGoesOnWithItsDownload() throws Exception {
        tapTheDownloadedBook();
        android.app.AlertDialog question = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("High-speed download: read while downloading|Start (read while downloading)|Read|Don't show again|Cancel|OK|",
                BookshelfHomeTest.texts(question.getWindow().getDecorView()));
        ((RadioButton) question.findViewById(R.id.start_btn)).setChecked(true);
        question.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(question.isShowing());
        Dialog asked = ShadowDialog.getLatestDialog();
        assertTrue(asked instanceof app.dialog.CheckboxDialog && asked.isShowing());
    }

    /**
     * Offline, "Read" on a book on the device goes on to its licence unit (BookFileOpenTask): the book has no licence unit
     * here (the licence server's replacement refuses every licence), so the wait dialog closes and the viewer stays shut.
     */
    @Test
    public void offlineReadOnADownloadedBookGoesToItsLicenceUnitAndTheWaitEnds() throws Exception {
        BookshelfViewPagerActivity home = tapTheDownloadedBook();
        shadowOf(home.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The fonts that the first open downloads are on the device.
        java.io.File fonts = new java.io.File(home.getFilesDir(), "fonts");
        fonts.mkdirs();
        java.nio.file.Files.write(new java.io.File(fonts, "font_info.json").toPath(), "{\"fonts\":[{\"file_name\":\"sans.otf.enc\"}]}".getBytes());
        java.nio.file.Files.write(new java.io.File(fonts, "sans.otf.enc").toPath(), new byte[] {1});
        android.app.AlertDialog question = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) question.findViewById(R.id.close_btn)).setChecked(true);
        question.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(question.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        for (Intent started; (started = shadowOf(home).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(started.getComponent()).contains("PageViewActivity"));
        }
    }

    @Test
    public void aSwipeToTheNextShelfMakesItTheCurrentOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        BookshelfInitializer.create(DatabaseHelper.getInstance(context).getWritableDatabase(), context).initialize();
        long comics = DatabaseHelper.getRatingStore(context).createShelf("Comics", 1, AppStrings.DEFAULT_SKIN_ID);
        BookshelfViewPagerActivity home = BookshelfHomeTest.openShelf(context.getString(2131755984));
        app.bookshelf.ui.NonSwipeViewPager pager = first(home.getWindow().getDecorView(), app.bookshelf.ui.NonSwipeViewPager.class);
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        settle();
        assertEquals(comics, home.mCurrentItemId);
    }

    /** The library's book on the device ("Test Book") on the default shelf, signed in: its page, then a tap on the book. */
    private static BookshelfViewPagerActivity tapTheDownloadedBook() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        BookshelfInitializer.create(DatabaseHelper.getInstance(context).getWritableDatabase(), context).initialize();
        String downloaded = jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.PageViewActivityTest.book(context).getVersion();
        // Signed in (a store book's open asks a signed-out person to sign in first).
        new app.auth.token.TokenStore(context).setAccessToken("t");
        BookshelfViewPagerActivity home = Robolectric.buildActivity(BookshelfViewPagerActivity.class).setup().visible().get();
        settle();
        home.addBooksToShelf(DatabaseHelper.getRatingStore(context).getFirstId(), Arrays.asList(home.bookRepository.getBook(downloaded)));
        settle();
        home.finish();
        home = Robolectric.buildActivity(BookshelfViewPagerActivity.class).setup().visible().get();
        settle();
        View book = BookshelfHomeTest.find(home.getCurrentShelfView(), "Test Book");
        while (!book.hasOnClickListeners()) book = (View) book.getParent();
        book.performClick();
        settle();
        return home;
    }

    /** The first start's list of shelves, then a tap on the default shelf that it made: its page, under its controller. */
    private static ActivityController<BookshelfViewPagerActivity> firstStartAndOpenTheDefaultShelf() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        BookshelfInitializer.create(DatabaseHelper.getInstance(context).getWritableDatabase(), context).initialize();
        BookshelfListActivity list = Robolectric.buildActivity(BookshelfListActivity.class).setup().visible().get();
        settle();
        View shelf = BookshelfHomeTest.find(list.findViewById(R.id.bookshelf_list_grid), context.getString(2131755984));
        while (!shelf.hasOnClickListeners()) shelf = (View) shelf.getParent();
        shelf.performClick();
        ActivityController<BookshelfViewPagerActivity> page = Robolectric.buildActivity(BookshelfViewPagerActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().visible();
        settle();
        return page;
    }

    /**
     * The default shelf holding three books of the library (the first and the last downloaded) beside the shelf Comics, signed in:
     * its page, its Edit area, then a tap on one book.
     */
    private static BookshelfViewPagerActivity editModeWithOneBookTapped(String title) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        BookshelfInitializer.create(DatabaseHelper.getInstance(context).getWritableDatabase(), context).initialize();
        BookDataStoreTest.recordBook(context, "book-1", "Alpha Tales");
        BookDataStoreTest.recordBook(context, "book-2", "Beta Poems");
        BookDataStoreTest.recordBook(context, "book-3", "Gamma Essays");
        for (String id : new String[] {"book-1", "book-3"}) {
            app.bookshelf.ui.BookRecord downloaded = (app.bookshelf.ui.BookRecord) DatabaseHelper.getShelfStore(context).findBook(id);
            downloaded.setFormat(id);
            DatabaseHelper.getShelfStore(context).markRead(downloaded);
            java.io.File file = downloaded.getLoader(context).toFile();
            file.getParentFile().mkdirs();
            java.nio.file.Files.write(file.toPath(), new byte[] {1});
        }
        DatabaseHelper.getRatingStore(context).createShelf("Comics", 1, AppStrings.DEFAULT_SKIN_ID);
        new app.auth.token.TokenStore(context).setAccessToken("t");
        BookshelfViewPagerActivity home = BookshelfHomeTest.openShelf(context.getString(2131755984));
        home.addBooksToShelf(home.shelfId, Arrays.asList(home.bookRepository.getBook("book-1"), home.bookRepository.getBook("book-2"), home.bookRepository.getBook("book-3")));
        settle();
        home.finish();
        home = BookshelfHomeTest.openShelf(context.getString(2131755984));
        home.getCurrentShelfView().findViewById(R.id.edit_area).performClick();
        settle();
        BookshelfHomeTest.find(home.getCurrentShelfView(), title).performClick();
        settle();
        return home;
    }

    /** How many shelves hold each book. */
    private static List<Integer> shelvesHolding(BookshelfViewPagerActivity home, String... books) {
        List<Integer> counts = new ArrayList<>();
        for (String book : books) counts.add(home.bookRepository.getShelfIdsContaining(book).length);
        return counts;
    }

    /** The header icon's menu in edit mode, then one of its actions: the window of the sheet it opens. */
    private static View openActionSheet(BookshelfViewPagerActivity home, int action) throws Exception {
        home.coverView.performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(action).performClick();
        settle();
        return ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("BaseBottomSheetDialog")).getDialog().getWindow().getDecorView();
    }

    /** The control on a sheet that shows the word, shown with a size. */
    private static View shownWord(View sheet, String word) {
        View control = AdditionalBookListActivityTest.shown(sheet, word);
        while (!control.hasOnClickListeners()) control = (View) control.getParent();
        return control;
    }

    private static void tapWord(View sheet, String word) throws Exception {
        shownWord(sheet, word).performClick();
        settle();
    }

    /** The titles of the books whose views are laid out on the screen, in the shelf's order. */
    private static void shownBooks(View v, int screenHeight, List<String> titles) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        if (v.getVisibility() != View.VISIBLE || v.getHeight() == 0 || at[1] >= screenHeight || at[0] < 0) return;
        if (v instanceof BookshelfBookView) titles.add(((BookshelfBookView) v).book.getTitle());
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) shownBooks(((ViewGroup) v).getChildAt(i), screenHeight, titles);
    }

    /** The views of the given type in a view's tree. */
    private static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(v)) found.add(type.cast(v));
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found.addAll(all(((ViewGroup) v).getChildAt(i), type));
        return found;
    }

    /** The first view of the given type in a view's tree. */
    private static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = first(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Lets the screen's background tasks, posted work and the list's animations run. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }
}
