package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.books.api.Annotation;

import jp.galnorex.kreader.android.epub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The viewer's menu opens the tab menu (contents, bookmarks, marks), whose lists take the viewer to the row's page.
 * Robolectric replaces TabHost and TabActivity with fakes that build no tab views and starts no screen inside another:
 * these tests put the framework's own TabHost and TabActivity back, and start each tab's screen inside the tab menu as
 * LocalActivityManager does on a device (its window's views in the tab's content, the tab menu its parent).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ViewerNotesTest.RealTabHost.class, ViewerNotesTest.RealTabSpec.class, ViewerNotesTest.RealTabActivity.class,
        ViewerNotesTest.EmbeddedActivities.class})
public class ViewerNotesTest {

    @Implements(android.widget.TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(android.widget.TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(android.app.TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    @Implements(LocalActivityManager.class)
    public static class EmbeddedActivities {
        @RealObject
        LocalActivityManager manager;
        final Map<String, Activity> started = new HashMap<>();
        String current;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            current = id;
            if (!started.containsKey(id)) {
                Activity parent = ReflectionHelpers.getField(manager, "mParent");
                ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
                Shadows.shadowOf(screen.get()).setParent(parent);
                started.put(id, screen.create().start().postCreate(null).resume().get());
            }
            return started.get(id).getWindow();
        }

        /** The screen of the tab shown last. */
        @Implementation
        protected Activity getCurrentActivity() {
            return started.get(current);
        }
    }

    /** Presses the menu's button; the tab menu that the viewer starts opens on the tab that the button asks for. */
    static TabMenuActivity tabMenu(PageViewActivity viewer, int button) {
        viewer.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        Intent started = Shadows.shadowOf(viewer).peekNextStartedActivity();
        TabMenuActivity tabs = Robolectric.buildActivity(TabMenuActivity.class, started).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return tabs;
    }

    /**
     * Taps a row of the tab's list: its screen finishes, and with it the tab menu, whose result the viewer receives.
     */
    static void choose(PageViewActivity viewer, TabMenuActivity tabs, View row) {
        row.performClick();
        Activity screen = (Activity) row.getContext();
        assertTrue(screen.isFinishing());
        tabs.finishFromChild(screen);
        ShadowActivity menu = Shadows.shadowOf((Activity) tabs);
        Shadows.shadowOf(viewer).receiveResult(Shadows.shadowOf(viewer).getNextStartedActivity(), menu.getResultCode(), menu.getResultIntent());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The rows of the list, found by their text (a row is a list's child). */
    static View row(ViewGroup list, String text) {
        for (View view : texts(list, new ArrayList<>())) {
            if (text.contentEquals(((TextView) view).getText())) {
                for (View row = view; ; row = (View) row.getParent()) {
                    if (row.getParent() == list) return row;
                }
            }
        }
        throw new AssertionError("no row " + text);
    }

    static List<View> texts(View view, List<View> found) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    @Test
    public void theContentsListsTheChaptersAndJumpsToOne() throws Exception {
        PageViewActivity viewer = PageViewActivityTest.open();
        TabMenuActivity tabs = tabMenu(viewer, R.id.ebook_viewer_button_booklist);
        ViewGroup contents = tabs.getLocalActivityManager().getCurrentActivity().findViewById(R.id.spine_list);
        row(contents, "One");
        row(contents, "Two");
        choose(viewer, tabs, row(contents, "Three"));
        assertArrayEquals(new int[] {3}, viewer.getBookPageView().getCurrentPageNumbers());
    }

    @Test
    public void theBookmarkButtonSavesTheShownPageAndTheBookmarkListGoesBackToIt() throws Exception {
        PageViewActivity viewer = PageViewActivityTest.open();
        View page = viewer.getBookPageView();
        PageViewActivityTest.tap(page, page.getWidth() - 2, page.getHeight() / 2f);
        viewer.findViewById(R.id.epub_viewer_header_menu_bookmark).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(ShadowToast.showedToast(viewer.getString(R.string.page_view_activity_string_056c)));
        PageViewActivityTest.tap(page, 2, page.getHeight() / 2f);
        assertArrayEquals(new int[] {1}, viewer.getBookPageView().getCurrentPageNumbers());

        TabMenuActivity tabs = tabMenu(viewer, R.id.ebook_viewer_button_bookmark);
        ExpandableListView bookmarks = tabs.getLocalActivityManager().getCurrentActivity().findViewById(R.id.sticky_and_mark_list);
        bookmarks.setSelection(bookmarks.getCount() - 1); // scrolled to the end: the bookmarks, after the "add" row
        ShadowLooper.idleMainLooper();
        View add = row(bookmarks, viewer.getString(R.string.bookmark_menu_add_bookmark));
        choose(viewer, tabs, bookmarks.getChildAt(bookmarks.indexOfChild(add) + 1));
        assertArrayEquals(new int[] {2}, viewer.getBookPageView().getCurrentPageNumbers());
    }

    /**
     * A marking as the viewer stores it once the engine has marked the selection (its JSON, the engine's selection being
     * the stand-in's gap), its memo written in the memo screen that the marking's menu starts (result code 16), then
     * the marking list, which shows it and goes to its page.
     */
    @Test
    public void aMarkingWithItsMemoIsListedAndTheListGoesToIt() throws Exception {
        PageViewActivity viewer = PageViewActivityTest.open();
        String marking = "{\"id\":\"mark-1\",\"format\":1,\"text\":\"a windmilltest-strip\",\"color\":\"rgba(255test-sep0test-sep0test-sep0.5test-rgba\","
                + "\"ranges\":[\"epubcfi(/6/6!/4/2,/1:22,/1:32)\"]}";
        assertTrue(viewer.highlightStore.matchRange(viewer.bookUuid, marking, viewer.getPageIndex(), viewer.getBookPageView().getTotalPageCount()));

        Annotation stored = viewer.highlightStore.findItem("mark-1");
        MemoActivity memo = Robolectric.buildActivity(MemoActivity.class, new Intent(viewer, MemoActivity.class).putExtra("mark", stored)).setup().get();
        ((EditText) memo.findViewById(R.id.editText4Memo)).setText("the miller's house");
        memo.onClickSaveButton(null);
        viewer.onActivityResult(16, Activity.RESULT_OK, Shadows.shadowOf(memo).getResultIntent());

        TabMenuActivity tabs = tabMenu(viewer, R.id.ebook_viewer_button_setting);
        View mark = row(tabs.getLocalActivityManager().getCurrentActivity().findViewById(R.id.bookmarkList), "a windmill");
        assertEquals("the miller's house", ((TextView) mark.findViewById(R.id.row_memo)).getText().toString());
        assertEquals(Color.argb(127, 255, 0, 0), ((ColorDrawable) mark.findViewById(R.id.row_content).getBackground()).getColor());
        choose(viewer, tabs, mark);
        assertArrayEquals(new int[] {3}, viewer.getBookPageView().getCurrentPageNumbers());
    }
}
