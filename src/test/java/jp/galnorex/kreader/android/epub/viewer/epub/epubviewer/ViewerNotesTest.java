package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.widget.EditText;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.books.api.Annotation;
import app.books.api.Bookmark;
import app.db.DatabaseHelper;
import app.db.MarkDao;
import app.db.StickyPageStore;

import jp.galnorex.kreader.android.epub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * A bookmark and a marking with its memo, saved in the viewer and listed. The list screens run only inside the tab menu
 * (their parent), which does not start under Robolectric: the listing is read through the store and adapter they bind.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerNotesTest {

    @Test
    public void theBookmarkButtonSavesTheShownPageAndTheListShowsIt() throws Exception {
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

    /**
     * A marking as the viewer stores it once the engine has marked the selection (its JSON, the engine's selection being
     * the stand-in's gap), its memo written in the memo screen that the marking's menu starts (result code 16), then
     * the list that the marking screen binds.
     */
    @Test
    public void aMarkingWithItsMemoIsSavedAndListed() throws Exception {
        PageViewActivity viewer = PageViewActivityTest.open();
        String marking = "{\"id\":\"mark-1\",\"format\":1,\"text\":\"a lighthousetest-strip\",\"color\":\"rgba(255test-sep0test-sep0test-sep0.5test-rgba\","
                + "\"ranges\":[\"solnevex(/6/2!/4/2,/1:22,/1:32)\"]}";
        assertTrue(viewer.highlightStore.matchRange(viewer.bookId4, marking, viewer.getPageIndex(), viewer.getBookPageView().getTotalPageCount()));

        Annotation stored = viewer.highlightStore.findItem("mark-1");
        MemoActivity memo = Robolectric.buildActivity(MemoActivity.class, new Intent(viewer, MemoActivity.class).putExtra("mark", stored)).setup().get();
        ((EditText) memo.findViewById(R.id.editText4Memo)).setText("the keeper's house");
        memo.onClickSaveButton(null);
        viewer.onActivityResult(16, Activity.RESULT_OK, Shadows.shadowOf(memo).getResultIntent());

        SQLiteDatabase db = new DatabaseHelper(viewer).getWritableDatabase();
        List<Annotation> marks = new MarkDao(db).queryPairs(PageViewActivityTest.UUID, viewer.getString(R.string.epubviewer_bookmark_category_bookmark));
        SelectableExpandableAdapter list = new SelectableExpandableAdapter(viewer, null, false, false, marks, false);
        Annotation row = (Annotation) list.getChild(1, 0);
        assertEquals(1, list.getChildrenCount(1));
        assertEquals("a lighthouse", row.getText());
        assertEquals("the keeper's house", row.getMemo());
        assertEquals(Color.argb(127, 255, 0, 0), row.getColorArgb());
    }
}
