package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.books.api.Bookmark;
import app.db.DatabaseHelper;
import app.db.StickyPageStore;

import jp.galnorex.kreader.android.epub.R;

import util001.framework.init.AppStrings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * A bookmark and a marking with its memo, saved in the viewer and listed. The list screens run only inside the tab menu
 * (their parent), which does not start under Robolectric: the listing is read through the store and adapter they bind.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerNotesTest {

    /** Tokens of the tests' own for the hidden texts these paths read (the main code leaves them valueless). */
    static void giveHiddenTextsTestTokens() {
        AppStrings.SET_VALUE = "1";
        AppStrings.UNSET_VALUE = "0";
        AppStrings.STRIP_MARKER = "test-strip";
        AppStrings.RGBA_SUFFIX = "test-rgba";
    }

    @Test
    public void theBookmarkButtonSavesTheShownPageAndTheListShowsIt() throws Exception {
        giveHiddenTextsTestTokens();
        PageViewActivity viewer = PageViewActivityTest.open();
        PageViewActivityTest.tap(viewer.getBookPageView(), viewer.getBookPageView().getWidth() - 2, viewer.getBookPageView().getHeight() / 2f);
        viewer.findViewById(R.id.epub_viewer_header_menu_bookmark).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(viewer.getString(R.string.page_view_activity_string_056c), ShadowToast.getTextOfLatestToast());

        SQLiteDatabase db = new DatabaseHelper(viewer).getWritableDatabase();
        List bookmarks = new StickyPageStore(db, false).queryPairs(PageViewActivityTest.UUID, viewer.getString(R.string.back_button_default));
        SelectionListAdapter list = new SelectionListAdapter(viewer, null, false, bookmarks, false);
        assertEquals(2, list.getChildrenCount(1)); // the "add a bookmark" row, then the bookmarks
        assertEquals("solnevex(/6/4)", ((Bookmark) list.getChild(1, 1)).getPageUri()); // the second chapter, the page shown
    }
}
