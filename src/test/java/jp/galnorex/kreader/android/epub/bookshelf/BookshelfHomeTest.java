package jp.galnorex.kreader.android.epub.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookSortMode;
import app.db.BookDataStoreTest;
import app.db.BookshelfDao2;
import app.db.DatabaseHelper;
import jp.galnorex.kreader.android.epub.R;

/** The shelf's screen (BookshelfViewPagerActivity) and the shelf screens, started as the program starts them, on a test library. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfHomeTest {

    @Config(qualifiers = "w800dp-h1280dp")
    @Test
    public void homeScreenShowsTheBooksOnTheirShelfSortsThemAndKeepsAStoreBookWithoutItsLicenceShut() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        BookDataStoreTest.recordBook(context, "book-1", "First Book");
        BookDataStoreTest.recordBook(context, "book-2", "Second Book");
        // The first book is downloaded (its file's name recorded and the file there); its licence unit is not on the device.
        app.bookshelf.ui.BookRecord downloaded = (app.bookshelf.ui.BookRecord) DatabaseHelper.getShelfStore(context).findBook("book-1");
        downloaded.setFormat("book-1");
        DatabaseHelper.getShelfStore(context).markRead(downloaded);
        java.io.File file = downloaded.getLoader(context).toFile();
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), new byte[] {1});
        // The shelf designs that the first start stores from the app's assets.
        app.db.BookshelfInitializer.create(DatabaseHelper.getInstance(context).getWritableDatabase(), context).initDefaults();
        long shelf = DatabaseHelper.getRatingStore(context).createShelf("Novels", 0, util001.framework.init.AppStrings.DEFAULT_SKIN_ID);
        // The library's books go onto the shelf as the book sheet's "add to shelf" puts them; the next start shows them.
        BookshelfViewPagerActivity home = openShelf("Novels");
        List<BookInfoSource> books = new ArrayList<>();
        books.add(home.bookRepository.getBook("book-1"));
        books.add(home.bookRepository.getBook("book-2"));
        home.addBooksToShelf(shelf, books);
        settle();
        home.finish();
        home = openShelf("Novels");
        String shown = texts(home.getCurrentShelfView());
        assertTrue(shown, shown.contains("Novels") && find(home.getCurrentShelfView(), "First Book") != null
                && find(home.getCurrentShelfView(), "Second Book") != null);

        // The shelf header's sort button, then "Title" in its sort sheet.
        home.getCurrentShelfView().findViewById(R.id.deselect_all_area).performClick();
        settle();
        Dialog sort = ShadowDialog.getLatestDialog();
        ((RadioButton) sort.findViewById(R.id.radio_filter_title)).setChecked(true);
        settle();
        assertEquals(BookSortMode.TITLE, home.shelfRepository.getOrder(shelf));
        sort.dismiss();
        settle();

        // Signed in (a store book's open asks a signed-out person to sign in first), a tap on the downloaded book asks
        // how to open it.
        new app.auth.token.TokenStore(context).setAccessToken("t");
        View book = find(home.getCurrentShelfView(), "First Book");
        while (!book.hasOnClickListeners()) book = (View) book.getParent();
        book.performClick();
        settle();
        Dialog open = ShadowDialog.getLatestDialog();
        assertTrue(open.isShowing() && open.findViewById(R.id.start_btn) != null);

        // "Read" opens the book as it is on the device; a store book goes through its licence first (the licence unit's
        // download is under way: its work is queued on WorkManager, which the app starts itself) and stays shut.
        androidx.work.WorkManager work = androidx.work.WorkManager.getInstance(context);
        int queued = work.getWorkInfosByTag("GalnorexServiceWorker").get().size();
        ((RadioButton) open.findViewById(R.id.close_btn)).setChecked(true);
        ((android.app.AlertDialog) open).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(jp.galnorex.kreader.android.epub.support.BookDownloadManager.isDownloadActive("book-1", null));
        assertEquals(queued + 1, work.getWorkInfosByTag("GalnorexServiceWorker").get().size());
        assertNull(org.robolectric.Shadows.shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void aShelfIsMadeAndRenamed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        app.db.BookshelfInitializer.create(DatabaseHelper.getInstance(context).getWritableDatabase(), context).initDefaults();
        MakeBookshelfActivity make = Robolectric.buildActivity(MakeBookshelfActivity.class).setup().visible().get();
        settle();
        // The design row shows the bundled plain design's thumbnail.
        assertTrue(((android.widget.ImageView) make.findViewById(R.id.skin_list_item_bookshelf_thumb)).getDrawable() != null);
        BookshelfDao2 shelves = DatabaseHelper.getRatingStore(context);
        // A name of blanks makes no shelf.
        ((EditText) make.findViewById(R.id.editText_bookshelf_make_bookshelfname)).setText("   ");
        make.findViewById(R.id.button_bookshelf_make_submit).performClick();
        settle();
        assertEquals(0, shelves.countShelves());
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        ((EditText) make.findViewById(R.id.editText_bookshelf_make_bookshelfname)).setText("Comics");
        make.findViewById(R.id.button_bookshelf_make_submit).performClick();
        settle();
        long made = shelves.getFirstId();
        assertEquals("Comics", shelves.getName(made));

        Intent edit = new Intent(context, EditBookshelfActivity.class).putExtra("bookshelfId", String.valueOf(made));
        EditBookshelfActivity editing = Robolectric.buildActivity(EditBookshelfActivity.class, edit).setup().visible().get();
        settle();
        ((EditText) editing.findViewById(R.id.editBookshelfNameEdit)).setText("Manga");
        editing.onBackPressed();
        settle();
        assertEquals("Manga", shelves.getName(made));
    }

    @Test
    public void theBackKeyOnAShelfFirstEndsEditModeThenReturnsToTheShelfList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        app.db.BookshelfInitializer.create(DatabaseHelper.getInstance(context).getWritableDatabase(), context).initDefaults();
        DatabaseHelper.getRatingStore(context).createShelf("Novels", 0, util001.framework.init.AppStrings.DEFAULT_SKIN_ID);
        BookshelfViewPagerActivity home = openShelf("Novels");
        // The shelf header's edit button puts the shelf in edit mode; back ends it and stays on the shelf.
        home.getCurrentShelfView().findViewById(R.id.edit_area).performClick();
        settle();
        BookshelfAdapter4 shelf = (BookshelfAdapter4) ((androidx.recyclerview.widget.RecyclerView) home.getCurrentShelfView()
                .findViewById(R.id.shelf_recycler_view)).getAdapter();
        assertEquals(BookshelfItemView.DisplayMode.EDIT, shelf.getDisplayMode());
        pressBack(home);
        assertEquals(BookshelfItemView.DisplayMode.NORMAL, shelf.getDisplayMode());
        assertFalse(home.isFinishing());
        // Back again leaves the shelf for the shelf list that opened it.
        pressBack(home);
        assertTrue(home.isFinishing());
        assertNull(org.robolectric.Shadows.shadowOf(home).getNextStartedActivity());
    }

    /** On a dark device the first start gives the default shelf the dark design (203), bundled as the plain one is. */
    @Config(qualifiers = "w400dp-h800dp-night")
    @Test
    public void onADarkDeviceTheDefaultShelfOpensOnTheBundledDarkDesign() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 100000, 100000, 100000);
        android.app.Activity splash = Robolectric.buildActivity(jp.galnorex.kreader.android.epub.startup.SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The first-run notice is answered as a person would, until the splash opens the list of shelves.
        for (int i = 0; i < 150 && org.robolectric.Shadows.shadowOf(splash).peekNextStartedActivity() == null; i++) {
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            Dialog notice = ShadowDialog.getLatestDialog();
            if (notice instanceof android.app.AlertDialog && notice.isShowing()) {
                ((android.app.AlertDialog) notice).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            }
            Thread.sleep(100);
        }
        BookshelfDao2 shelves = DatabaseHelper.getRatingStore(context);
        assertEquals("203", shelves.getNewSkinId(shelves.getFirstId()));
        BookshelfViewPagerActivity home = openShelf(context.getString(R.string.bookshelf_default_title));
        // The page's board is the dark design's own.
        android.widget.ImageView board = (android.widget.ImageView) ((ViewGroup) home.getCurrentShelfView()
                .findViewById(R.id.bookshelf_view_pager_activity_id_0235)).getChildAt(0).findViewById(R.id.background);
        assertTrue(android.graphics.Color.luminance(((android.graphics.drawable.BitmapDrawable) board.getDrawable()).getBitmap().getPixel(0, 0)) < 0.1f);
    }

    /** The back key pressed and let go, as the device hands it to the screen. */
    static void pressBack(android.app.Activity screen) throws InterruptedException {
        screen.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** The shelf's screen as the program opens it: the start's shelf list, then a tap on the shelf's name. */
    static BookshelfViewPagerActivity openShelf(String name) throws Exception {
        BookshelfListActivity list = Robolectric.buildActivity(BookshelfListActivity.class).setup().visible().get();
        settle();
        View shelf = find(list.getWindow().getDecorView(), name);
        while (!shelf.hasOnClickListeners()) shelf = (View) shelf.getParent();
        shelf.performClick();
        Intent opened = org.robolectric.Shadows.shadowOf(list).getNextStartedActivity();
        BookshelfViewPagerActivity shown = Robolectric.buildActivity(BookshelfViewPagerActivity.class, opened).setup().visible().get();
        settle();
        return shown;
    }

    /** Lets the screens' background tasks and posted work run. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /** The texts that a view shows, its hidden parts left out. */
    static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder all = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all.append(texts(((ViewGroup) v).getChildAt(i)));
        return all.toString();
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        // A book on a shelf of covers shows its cover, its title beside it only in the widest display.
        if (v instanceof BookshelfBookView && text.equals(((BookshelfBookView) v).book.getTitle())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
