package jp.galnorex.kreader.android.epub.books.additionalbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import app.bookshelf.ui.BookInfoSource;
import app.db.BookDataStoreTest;
import app.db.BookshelfDao;
import app.db.DatabaseHelper;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.mybook.BaseBookView;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;

import static jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivityTest.settle;

/** The list of the library's books that the shelf's add button opens, to put books on that shelf. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class AdditionalBookListActivityTest {

    @Test
    public void aBookChosenInTheListGoesOnTheShelf() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        BookDataStoreTest.recordBook(context, "uuid-a", "Apples");
        BookDataStoreTest.recordBook(context, "uuid-b", "Birds");
        BookDataStoreTest.addDesign(context, "skin-1");
        long shelf = DatabaseHelper.getRatingStore(context).createShelf("Novels", 0, "skin-1");

        Activity shelves = Robolectric.buildActivity(BookshelfViewPagerActivity.class).setup().visible().get();
        settle();
        shelves.findViewById(R.id.bookshelf_view_pager_activity_id_005d).performClick();
        Intent started = Shadows.shadowOf(shelves).getNextStartedActivity();
        AdditionalBookListActivity screen = Robolectric.buildActivity(AdditionalBookListActivity.class, started).setup().visible().get();
        settle();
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
}
