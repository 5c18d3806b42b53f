package jp.galnorex.kreader.android.epub.bookshelf;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BookshelfHomeTest {

    @Test
    public void homeScreenShowsTheBooksOnTheirShelves() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.AppStrings.DEFAULT_SKIN_ID = "test-skin";
        util001.framework.init.CA.QB = "test-no-design";
        util001.framework.init.AppStrings.LIGHT_THEME_COLOR = "#102030";
        util001.framework.init.AppStrings.DARK_THEME_COLOR = "#302010";
        android.database.sqlite.SQLiteDatabase db = app.db.BookDataStoreTest.openDatabase(context);
        app.db.BookDataStoreTest.recordBook(context, "book-1", "First Book");
        app.db.BookDataStoreTest.recordBook(context, "book-2", "Second Book");
        app.db.BookDataStoreTest.addDesign(context, "skin-1");
        long shelf = app.db.DatabaseHelper.getRatingStore(context).createShelf("Novels", 0, "skin-1");
        BookshelfListActivity home = Robolectric.buildActivity(BookshelfListActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        dump(home.getWindow().getDecorView(), "");
    }

    static void dump(android.view.View v, String ind) {
        String t = v instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) v).getText() + "\"" : "";
        String id = v.getId() > 0 ? " #" + Integer.toHexString(v.getId()) : "";
        System.out.println(ind + v.getClass().getSimpleName() + id + (v.getVisibility() == 0 ? "" : " (hidden)") + t);
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
    }
}
