package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.db.BookDataStoreTest;
import app.db.BookshelfDao;
import app.db.BookshelfDao2;
import app.db.BookshelfInitializer;
import app.db.DatabaseHelper;
import jp.galnorex.kreader.android.epub.R;
import util001.framework.init.AppStrings;

import static jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivityTest.settle;

/** The end-of-book screen under the app's own (native) graphics, on a book whose cover is not on the device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FinishReadingActivityTest {

    @Test
    public void opensOnTheBookReadWithItsCoverMissing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        FinishReadingActivity screen = openAtTheEndOfBirds(context);
        assertEquals("Birds", ((TextView) screen.findViewById(R.id.title)).getText().toString());
    }

    /** The series' volumes and the related books that the screen hands its lists each lie in a row that scrolls sideways. */
    @Test
    public void theSeriesAndRelatedListsLayTheirBooksInARow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        FinishReadingActivity screen = openAtTheEndOfBirds(context);
        for (int id : new int[] {R.id.series_recycler_view_05e5, R.id.related_recycler_view_05e6}) {
            androidx.recyclerview.widget.RecyclerView list = screen.findViewById(id);
            assertEquals(androidx.recyclerview.widget.RecyclerView.HORIZONTAL,
                    ((androidx.recyclerview.widget.LinearLayoutManager) list.getLayoutManager()).getOrientation());
        }
    }

    @Test
    public void theBookMenusBookshelfButtonOpensTheSheetOfShelvesAndATapPutsTheBookOnOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        BookshelfInitializer.create(db, context).initialize();
        long comics = new BookshelfDao2(db).createShelf("Comics", 1, AppStrings.DEFAULT_SKIN_ID);
        FinishReadingActivity screen = openAtTheEndOfBirds(context);
        // The sheet: its title (the one book to add) above the shelves, each a row with its book count.
        View sheet = openShelfSheet(screen);
        jp.galnorex.kreader.android.epub.bookshelf.ShelfChoiceScreensTest.snap(sheet, "finish-shelf-sheet");
        String shown = texts(sheet);
        assertTrue(shown, shown.startsWith("Add to 1 book list|") && shown.contains("|Comics|0 books|"));
        ArrayList<View> found = new ArrayList<>();
        sheet.findViewsWithText(found, "Comics", View.FIND_VIEWS_WITH_TEXT);
        View row = found.get(0);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        // The wait while the book goes on the shelf is a box with its message over the screen, not a page that hides it.
        android.app.Dialog waiting = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(waiting instanceof app.dialog.WaitDialog && waiting.getWindow().isFloating());
        settle();
        assertEquals(1, new BookshelfDao(db).countBooks(comics));
        assertEquals("Comics", ((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.library_dialog_text)).getText().toString());
    }

    /** A shelf made from the sheet's "New bookshelf" takes the book, and a box then names the new shelf. */
    @Test
    public void aShelfMadeFromTheSheetTakesTheBookAndABoxNamesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        BookshelfInitializer.create(db, context).initialize();
        FinishReadingActivity screen = openAtTheEndOfBirds(context);
        View sheet = openShelfSheet(screen);
        ArrayList<View> found = new ArrayList<>();
        sheet.findViewsWithText(found, "New bookshelf", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        settle();
        // The shelf screen makes "Comics" and answers with it.
        Intent making = shadowOf(screen).getNextStartedActivityForResult().intent;
        long comics = new BookshelfDao2(db).createShelf("Comics", 1, AppStrings.DEFAULT_SKIN_ID);
        shadowOf(screen).receiveResult(making, android.app.Activity.RESULT_OK, new Intent().putExtra("inserted_id", comics).putExtra("inserted_bookshelf_name", "Comics"));
        settle();
        assertEquals(1, new BookshelfDao(db).countBooks(comics));
        android.app.Dialog box = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(box), box instanceof app.dialog.CustomDialog);
        assertEquals("Comics", ((TextView) box.findViewById(R.id.library_dialog_text)).getText().toString());
    }

    /** A book of the screen's series list, made and bound as the screen's data step does, shows its cover, title and writer in one column. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h740dp-port-mdpi")
    public void aBookOfTheSeriesListShowsItsCoverAboveItsTitle() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        FinishReadingActivity screen = openAtTheEndOfBirds(context);
        ArrayList<ProductInfo> items = new ArrayList<>();
        items.add(new ProductInfo(new org.json.JSONObject("{\"uuid\": \"uuid-c\", \"productName\": \"Bees\"}")));
        app.reader.glue.FinishReadingAdapter adapter = new app.reader.glue.FinishReadingAdapter(screen, (app.db.BookDatabase) screen.bookshelfStore, items, screen.viewerSettings, true);
        androidx.recyclerview.widget.RecyclerView list = screen.findViewById(R.id.series_recycler_view_05e5);
        app.reader.glue.FinishReadingViewHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, 0);
        row.itemView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.itemView.layout(0, 0, row.itemView.getMeasuredWidth(), row.itemView.getMeasuredHeight());
        View cover = row.itemView.findViewById(R.id.item_book_image_imageview);
        View title = row.itemView.findViewById(R.id.item_book_title_textview);
        assertEquals(106, cover.getWidth());
        assertEquals(149, cover.getHeight());
        assertTrue(title.getTop() >= 149 && title.getWidth() > 0 && title.getHeight() > 0);
    }

    /** The screen as the viewer starts it at the end of a book: Birds, recorded on the device, its cover not there. */
    static FinishReadingActivity openAtTheEndOfBirds(Context context) throws Exception {
        BookDataStoreTest.recordBook(context, "uuid-b", "Birds");
        Intent intent = new Intent(context, FinishReadingActivity.class).putExtra("currentUuid", "uuid-b");
        FinishReadingActivity screen = Robolectric.buildActivity(FinishReadingActivity.class, intent).setup().visible().get();
        settle();
        return screen;
    }

    /** The sheet of shelves, opened as a person does: the menu of the book just read, then its bookshelf button. */
    static View openShelfSheet(FinishReadingActivity screen) throws Exception {
        screen.findViewById(R.id.writerImage).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_bookshelf).performClick();
        settle();
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("BaseBottomSheetDialog")).getDialog().getWindow().getDecorView();
    }

    static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder all = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all.append(texts(((ViewGroup) v).getChildAt(i)));
        return all.toString();
    }
}
