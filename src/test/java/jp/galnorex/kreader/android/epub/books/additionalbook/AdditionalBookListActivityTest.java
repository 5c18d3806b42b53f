package jp.galnorex.kreader.android.epub.books.additionalbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.bookshelf.ui.BookInfoSource;
import app.db.BookDataStoreTest;
import app.db.BookshelfDao;
import app.db.DatabaseHelper;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.mybook.BaseBookView;
import jp.galnorex.kreader.android.epub.books.mybook.BookListBase;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;

import static jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivityTest.settle;

/** The list of the library's books that the shelf's add button opens, to put books on that shelf. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class AdditionalBookListActivityTest {

    @Test
    public void aBookChosenInTheListGoesOnTheShelf() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AdditionalBookListActivity screen = openFromTheShelf();
        // A tap on "Birds" chooses it; the add button asks to confirm the books chosen.
        RecyclerView list = screen.findViewById(R.id.additional_book_list_activity_id_05a1);
        for (int i = 0; i < list.getChildCount(); i++) {
            Object data = ((BaseBookView) list.getChildAt(i)).getBookListTree().getData();
            if (data instanceof BookInfoSource && "Birds".equals(((BookInfoSource) data).getTitle())) {
                list.getChildAt(i).findViewById(R.id.item_root).performClick();
            }
        }
        settle();
        screen.findViewById(R.id.additional_book_list_activity_id_029e).performClick();
        settle();
        Dialog sheet = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("BaseBottomSheetDialog")).getDialog();
        sheet.findViewById(R.id.dialog_confirm_button).performClick();
        settle();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        assertArrayEquals(new String[] {"uuid-b"}, new BookshelfDao(DatabaseHelper.getInstance(context).getWritableDatabase()).getBookUuids(shelf));
    }

    /** The shelf that openFromTheShelf makes. */
    static long shelf;

    /** The add screen, opened by the add button of the shelf "Novels" (empty) over a library of Apples and Birds. */
    static AdditionalBookListActivity openFromTheShelf() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        BookDataStoreTest.recordBook(context, "uuid-a", "Apples");
        BookDataStoreTest.recordBook(context, "uuid-b", "Birds");
        BookDataStoreTest.addDesign(context, "skin-1");
        shelf = DatabaseHelper.getRatingStore(context).createShelf("Novels", 0, "skin-1");
        Activity shelves = Robolectric.buildActivity(BookshelfViewPagerActivity.class).setup().visible().get();
        settle();
        shelves.findViewById(R.id.bookshelf_view_pager_activity_id_005d).performClick();
        Intent started = Shadows.shadowOf(shelves).getNextStartedActivity();
        AdditionalBookListActivity screen = Robolectric.buildActivity(AdditionalBookListActivity.class, started).setup().visible().get();
        settle();
        return screen;
    }

    /** The titles of the book rows that the list shows. */
    static List<String> titles(AdditionalBookListActivity screen) {
        RecyclerView list = screen.findViewById(R.id.additional_book_list_activity_id_05a1);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            Object data = ((BaseBookView) list.getChildAt(i)).getBookListTree().getData();
            if (data instanceof BookInfoSource && !(data instanceof BookListBase.LabelItem)) {
                titles.add(((BookInfoSource) data).getTitle());
            }
        }
        return titles;
    }

    /** The open sheet's (or popup's) view that reads WORD, brought into view, asserted whole inside its window. */
    public static View shown(View root, String word) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !word.contentEquals(((TextView) v).getText()));
        assertEquals(word, 1, found.size());
        return shown(found.get(0));
    }

    /** A view of an open window, brought into view, asserted whole inside it. */
    public static View shown(View view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        ShadowLooper.idleMainLooper();
        Rect seen = new Rect();
        assertTrue(view.toString(), view.isShown() && view.getGlobalVisibleRect(seen) && view.getHeight() > 0
                && seen.width() == view.getWidth() && seen.height() == view.getHeight());
        return view;
    }

    static View sheet(AdditionalBookListActivity screen) {
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("BaseBottomSheetDialog")).getDialog().getWindow().getDecorView();
    }

    /**
     * The Filter row's sheet on a phone: each control shows its word whole in the window (the boxes as the sheet
     * scrolls); Apply hands the keyword to the list, which lists the matching book and saves the search. The header's
     * filter icon lists that saved search; after Clear and Apply list all again, a tap on it in the list that the
     * sheet's "Saved searches" opens applies it again.
     */
    @Test
    @Config(qualifiers = "w400dp-h800dp")
    public void theFilterSheetsKeywordSearchIsSavedAndItsSavedSearchListAppliesItAgain() throws Exception {
        AdditionalBookListActivity screen = openFromTheShelf();
        screen.findViewById(R.id.additional_book_list_activity_id_04b3).performClick();
        settle();
        View sheet = sheet(screen);
        for (String word : new String[] {"Close", "Saved searches", "Clear", "Apply", "Unread", "Reading", "Finished",
                "Not downloaded", "Downloaded", "Updated", "Manga", "Practical books", "Literature and novels", "Light novels",
                "On a shelf", "Not on a shelf", "No deadline", "Before the deadline", "Expired", "★★★★★", "★", "Not rated"}) {
            shown(sheet, word);
        }
        ((EditText) sheet.findViewById(R.id.filter_search_edit_text)).setText("Bir");
        shown(sheet, "Apply").performClick();
        settle();
        assertEquals(Arrays.asList("Birds"), titles(screen));

        screen.findViewById(R.id.additional_book_list_activity_id_0486).performClick();
        settle();
        shown(sheet(screen), "\u300cBir\u300d");
        shown(sheet(screen), "Close").performClick();
        settle();

        screen.findViewById(R.id.additional_book_list_activity_id_04b3).performClick();
        settle();
        shown(sheet(screen), "Clear").performClick();
        shown(sheet(screen), "Apply").performClick();
        settle();
        assertEquals(Arrays.asList("Birds", "Apples"), titles(screen));
        screen.findViewById(R.id.additional_book_list_activity_id_04b3).performClick();
        settle();
        shown(sheet(screen), "Saved searches").performClick();
        settle();
        RecyclerView saved = sheet(screen).findViewById(R.id.book_list);
        shown(saved, "\u300cBir\u300d");
        saved.getChildAt(0).performClick();
        settle();
        assertEquals(Arrays.asList("Birds"), titles(screen));
    }

    /**
     * The header's view icon: its menu's one entry reads "Display mode" and opens the display sheet, whose choices
     * (My books' own, three on a phone) show whole; each gives the list its own adapter, as in My books, and the screen
     * opens again on the last one.
     */
    @Test
    @Config(qualifiers = "w400dp-h800dp")
    public void eachChoiceOfTheDisplaySheetGivesItsOwnList() throws Exception {
        AdditionalBookListActivity screen = openFromTheShelf();
        RecyclerView list = screen.findViewById(R.id.additional_book_list_activity_id_05a1);
        List<String> adapters = new ArrayList<>();
        for (String choice : new String[] {"Covers", "Large covers", "Cover list"}) {
            screen.findViewById(R.id.additional_book_list_activity_id_047a).performClick();
            shown(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Display mode").performClick();
            settle();
            shown(sheet(screen), choice).performClick();
            settle();
            adapters.add(list.getAdapter().getClass().getSimpleName());
            assertEquals(Arrays.asList("Birds", "Apples"), titles(screen));
        }
        assertEquals(Arrays.asList("BookListGridAdapter", "MyBookLagerGridAdapter", "MyBookHeaderGridAdapter"), adapters);
        // The screen opened again shows the last choice's list.
        screen = Robolectric.buildActivity(AdditionalBookListActivity.class, screen.getIntent()).setup().visible().get();
        settle();
        list = screen.findViewById(R.id.additional_book_list_activity_id_05a1);
        assertEquals("MyBookHeaderGridAdapter", list.getAdapter().getClass().getSimpleName());
    }

    /**
     * On a tablet (800x1280 dp at 160 dpi, a 9.4 in diagonal, so the large-screen flag decides) the sheet holds My books'
     * four choices: the tablet's two icon buttons read the same word and show their icons; each choice, shown whole,
     * gives the list its own adapter.
     */
    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void onATabletEachOfTheDisplaySheetsFourChoicesGivesItsOwnList() throws Exception {
        AdditionalBookListActivity screen = openFromTheShelf();
        RecyclerView list = screen.findViewById(R.id.additional_book_list_activity_id_05a1);
        List<String> adapters = new ArrayList<>();
        int[] choices = {R.id.radio_button_category, R.id.radio_button_sort, R.id.radio_button_author, R.id.radio_button_locally_purchased};
        String[] words = {"Cover list", "Large covers", "Large covers", "Covers"};
        for (int i = 0; i < 4; i++) {
            screen.findViewById(R.id.additional_book_list_activity_id_047a).performClick();
            shown(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Display mode").performClick();
            settle();
            TextView choice = sheet(screen).findViewById(choices[i]);
            Rect seen = new Rect();
            assertTrue(words[i], words[i].contentEquals(choice.getText()) && choice.isShown() && choice.getGlobalVisibleRect(seen)
                    && choice.getHeight() > 0 && seen.width() == choice.getWidth() && seen.height() == choice.getHeight()
                    && (i % 3 == 0 || choice.getCompoundDrawables()[0] != null));
            choice.performClick();
            settle();
            adapters.add(list.getAdapter().getClass().getSimpleName());
        }
        assertEquals(Arrays.asList("MyBookHeaderGridAdapter", "MyBookSimpleGridAdapter", "MyBookLagerGridAdapter", "BookListGridAdapter"), adapters);
    }
}
