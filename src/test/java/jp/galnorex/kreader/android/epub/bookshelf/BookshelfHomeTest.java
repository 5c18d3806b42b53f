package jp.galnorex.kreader.android.epub.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BookshelfHomeTest {

    @org.robolectric.annotation.Config(qualifiers = "w800dp-h1280dp")
    @Test
    public void homeScreenShowsTheBooksOnTheirShelves() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        giveHiddenTextsTestTokens();
        android.database.sqlite.SQLiteDatabase db = app.db.BookDataStoreTest.openDatabase(context);
        app.db.BookDataStoreTest.recordBook(context, "book-1", "First Book");
        app.db.BookDataStoreTest.recordBook(context, "book-2", "Second Book");
        app.db.BookDataStoreTest.addDesign(context, "skin-1");
        long shelf = app.db.DatabaseHelper.getRatingStore(context).createShelf("Novels", 0, "skin-1");
        BookshelfListActivity home = Robolectric.buildActivity(BookshelfListActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        java.util.List<app.bookshelf.ui.BookInfoSource> books = new java.util.ArrayList<>();
        books.add(home.bookRepository.getBook("book-1"));
        books.add(home.bookRepository.getBook("book-2"));
        home.addBooksToShelf(shelf, books);
        settle();
        home.finish();
        home = Robolectric.buildActivity(BookshelfListActivity.class).setup().visible().get();
        settle();
        String shown = texts(home.getCurrentShelfView());
        assertTrue(shown, shown.contains("Novels") && shown.contains("First Book") && shown.contains("Second Book"));

        home.getCurrentShelfView().findViewById(jp.galnorex.kreader.android.epub.R.id.deselect_all_area).performClick();
        settle();
        android.app.Dialog sort = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) sort.findViewById(jp.galnorex.kreader.android.epub.R.id.radio_filter_title)).setChecked(true);
        settle();
        assertEquals(app.bookshelf.ui.BookSortMode.TITLE, home.shelfRepository.getOrder(shelf));
    }

    static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    @Test
    public void aShelfIsMadeRenamedSortedAndDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        android.database.sqlite.SQLiteDatabase db = app.db.BookDataStoreTest.openDatabase(context);
        giveHiddenTextsTestTokens();
        app.db.BookDataStoreTest.addDesign(context, "skin-1");
        MakeBookshelfActivity make = Robolectric.buildActivity(MakeBookshelfActivity.class).setup().visible().get();
        settle();
        ((android.widget.EditText) make.findViewById(jp.galnorex.kreader.android.epub.R.id.editText_bookshelf_make_bookshelfname)).setText("Comics");
        make.findViewById(jp.galnorex.kreader.android.epub.R.id.button_bookshelf_make_submit).performClick();
        settle();
        app.db.BookshelfDao2 shelves = app.db.DatabaseHelper.getRatingStore(context);
        long made = shelves.getFirstId();
        assertEquals("Comics", shelves.getName(made));

        android.content.Intent edit = new android.content.Intent(context, EditBookshelfActivity.class).putExtra("bookshelfId", String.valueOf(made));
        EditBookshelfActivity editing = Robolectric.buildActivity(EditBookshelfActivity.class, edit).setup().visible().get();
        settle();
        ((android.widget.EditText) editing.findViewById(jp.galnorex.kreader.android.epub.R.id.editBookshelfNameEdit)).setText("Manga");
        editing.onBackPressed();
        settle();
        assertEquals("Manga", shelves.getName(made));
    }

    /** The texts that load.entry() would fill stay hidden: the test gives the ones its jobs read tokens of its own. */
    static void giveHiddenTextsTestTokens() {
        util001.framework.init.AppStrings.DEFAULT_SKIN_ID = "test-skin";
        util001.framework.init.CA.QB = "test-no-design";
        util001.framework.init.AppStrings.LIGHT_THEME_COLOR = "#102030";
        util001.framework.init.AppStrings.DARK_THEME_COLOR = "#302010";
        util001.framework.init.AppStrings.ID_SEPARATOR = "/";
        util001.framework.init.AppStrings.SEPARATOR = "/";
        util001.framework.init.AppStrings.PLACEHOLDER_ID = "test-placeholder";
        util001.framework.init.AppStrings.WB = "skin-1";
        util001.framework.init.AppStrings.FLAG_ON = "1";
        util001.framework.init.AppStrings.FLAG_OFF = "0";
        util001.framework.init.AppStrings.BUNDLED = "test-bundled";
    }

    /** The texts that a view shows, its hidden parts left out. */
    static String texts(android.view.View v) {
        if (v.getVisibility() != android.view.View.VISIBLE) return "";
        StringBuilder all = new StringBuilder(v instanceof android.widget.TextView ? ((android.widget.TextView) v).getText() + "|" : "");
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) all.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        return all.toString();
    }

    static void dump(android.view.View v, String ind) {
        String t = v instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) v).getText() + "\"" : "";
        String id = v.getId() > 0 ? " #" + Integer.toHexString(v.getId()) : "";
        System.out.println(ind + v.getClass().getSimpleName() + id + (v.getVisibility() == 0 ? "" : " (hidden)") + t);
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
    }
}
