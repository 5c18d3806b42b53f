package jp.galnorex.kreader.android.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSeekBar;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The ways in from the start on a phone of 360 by 740 dp, by touch as a person goes: each control that the screens'
 * code uses is tapped (or looked at) only once it has a size, lies on the screen and is the view that a touch at its
 * middle reaches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-port-mdpi")
public class PhoneWalkTest {

    @Test
    public void eachWayInFromTheStartIsReachedByTouch() throws Exception {
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 100000, 100000, 100000);
        util001.framework.init.TestTokens.give();
        Activity list = Robolectric.buildActivity(jp.galnorex.kreader.android.epub.startup.SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().visible().get();
        for (Intent next; (next = StartProgram.settle(list)) != null; ) list = open(next);
        assertEquals("jp.galnorex.kreader.android.epub.bookshelf.BookshelfListActivity", list.getClass().getName());

        // The list's action row: the display size sheet, the sort sheet, the edit bar and its delete sheet.
        touch(text(list, "Display size"));
        reach(sheet().findViewById(R.id.seekBar));
        back();
        touch(text(list, "Sort"));
        touch(sheet().findViewById(R.id.radio_sort_name));
        back();
        touch(text(list, "Edit"));
        touch(text(list, "Bookshelf"));
        touch(text(list, "Delete"));
        reach(sheet().findViewById(R.id.layout_filter));
        back();
        touch(text(list, "Done"));

        // A shelf, its own sort sheet and its header menu.
        touch(text(list, "Bookshelf"));
        Activity shelf = open(next());
        touch(text(shelf, "Sort"));
        touch(sheet().findViewById(R.id.radio_filter_title));
        back();
        shelf.finish();

        // The footer: my books (through the shelf page) with its header buttons and sort sheet; the settings and their sign-in.
        touch(list.findViewById(R.id.footer_btn_booklist));
        Activity books = open(next());
        while (!(books instanceof jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity)) books = open(next());
        for (int id : new int[] {R.id.btn_search, R.id.btn_filter, R.id.btn_edit, R.id.grid_view_toggle}) reach(books.findViewById(id));
        touch(books.findViewById(R.id.btn_sort));
        touch(sheet().findViewById(R.id.radio_title));
        back();
        books.finish();
        touch(list.findViewById(R.id.footer_btn_preference));
        Activity settings = open(next());
        touch(text(settings, "Log in"));
        open(next()).finish();
        settings.finish();
        touch(list.findViewById(R.id.footer_btn_store));
        // The store's own bar (its page is a WebView, which Robolectric does not lay out).
        reach(open(next()).findViewById(R.id.activity_store_button_reload));
    }

    /** The screen that the last touch started, shown as the system shows it. */
    private static Activity open(Intent intent) throws Exception {
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().visible().get();
        settle();
        return screen;
    }

    private static Intent next() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the touch opened no screen", next);
        return next;
    }

    private static Dialog sheet() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("the touch showed no dialog", dialog != null && dialog.isShowing());
        return dialog;
    }

    /** The back key on the dialog that still shows (a choice closes its sheet itself). */
    private static void back() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog.isShowing()) dialog.onBackPressed();
        settle();
    }

    private static View text(Activity screen, String text) {
        View found = find(screen.getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" on " + screen.getClass().getSimpleName(), found);
        return found;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps a control as a person does: the view that the touch at its middle reaches is clicked. */
    private static void touch(View control) throws Exception {
        View taker = reach(control);
        assertTrue(name(control) + " takes no tap", taker.hasOnClickListeners() || taker.isClickable());
        taker.performClick();
        settle();
    }

    /**
     * Checks that the control (scrolled to, as a person scrolls) has a size, lies on the screen and that a touch at
     * its middle reaches it (or the row that holds it) and no view over it; returns the view that takes the touch.
     */
    private static View reach(View control) throws Exception {
        assertNotNull("a control is missing", control);
        control.requestRectangleOnScreen(new Rect(0, 0, control.getWidth(), control.getHeight()), true);
        settle();
        String name = name(control);
        assertTrue(name + " is not shown", control.isShown());
        assertTrue(name + " is " + control.getWidth() + "x" + control.getHeight() + " px", control.getWidth() > 0 && control.getHeight() > 0);
        int[] at = new int[2];
        control.getLocationOnScreen(at);
        int x = at[0] + control.getWidth() / 2, y = at[1] + control.getHeight() / 2;
        android.util.DisplayMetrics screen = control.getResources().getDisplayMetrics();
        assertTrue(name + " is off the screen at " + x + "," + y, x >= 0 && y >= 0 && x < screen.widthPixels && y < screen.heightPixels);
        View taker = control;
        while (!takesTouch(taker) && taker.getParent() instanceof View) taker = (View) taker.getParent();
        View reached = taker(control.getRootView(), x, y);
        assertEquals(name + " is not reached by a touch", name(taker), reached == null ? "nothing" : name(reached));
        assertTrue(name + " is not reached by a touch", reached == taker);
        return takesTouch(taker) ? taker : control;
    }

    /** The view that a touch at x, y on screen reaches: the topmost one there that takes touches. */
    private static View taker(View view, int x, int y) {
        if (view.getVisibility() != View.VISIBLE) return null;
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        if (x < at[0] || y < at[1] || x >= at[0] + view.getWidth() || y >= at[1] + view.getHeight()) return null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            View top = null;
            for (int i = 0; i < group.getChildCount(); i++) {
                View reached = taker(group.getChildAt(i), x, y);
                if (reached != null && (top == null || group.getChildAt(i).getZ() >= zOf(group, top))) top = reached;
            }
            if (top != null) return top;
        }
        return takesTouch(view) ? view : null;
    }

    private static float zOf(ViewGroup group, View descendant) {
        while (descendant.getParent() != group) descendant = (View) descendant.getParent();
        return descendant.getZ();
    }

    private static boolean takesTouch(View view) {
        return view.isClickable() || view.isLongClickable() || view instanceof AbsSeekBar || view instanceof RecyclerView
                || view instanceof ScrollView;
    }

    private static String name(View view) {
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? "\"" + ((TextView) view).getText() + "\"" : "";
        return view.getClass().getSimpleName() + (id.isEmpty() ? "" : " " + id) + (text.isEmpty() ? "" : " " + text);
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }
}
