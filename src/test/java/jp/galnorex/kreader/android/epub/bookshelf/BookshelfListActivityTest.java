/*
 * Drives the shelf-list screen under Robolectric as a person would, checking what shows and what
 * is stored. Each test seeds shelves through the shelf DAO, then start() builds the list activity.
 * tap() clicks whatever shows a given text. Robolectric only records the activities a screen
 * starts, so openShelf() and openEditScreen() build each started screen from its recorded intent
 * by hand. returnFrom() hands the results back the same way. The helpers share the fields below,
 * so they must run in the order start, openShelf, openEditScreen, returnFrom.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import static jp.galnorex.kreader.android.epub.bookshelf.BookshelfHomeTest.find;
import static jp.galnorex.kreader.android.epub.bookshelf.BookshelfHomeTest.settle;
import static jp.galnorex.kreader.android.epub.bookshelf.BookshelfHomeTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.Date;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSeekBar;

import app.db.AutoSyncBookshelfDao;
import app.db.BookshelfDao2;
import app.db.BookshelfSetDao;
import app.db.DatabaseHelper;
import app.db.SkinDao2;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import util001.framework.init.AppStrings;

/** The list of shelves that the start ends on, and the screens that it opens, as a person uses them. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfListActivityTest {

    /**
     * Context of the Robolectric application, whose database and SharedPreferences the tests seed
     * and read.
     */
    private Context context;
    private BookshelfDao2 shelves;
    /**
     * Screen that tap() and the text checks search; usually the shelf list, but the apply test
     * puts BookshelfApplyActivity here so the same helpers work on it.
     */
    private BookshelfListActivity list;
    /**
     * Start request that the list recorded for the opened shelf, kept so returnFrom() can deliver
     * the shelf's result under it.
     */
    private ShadowActivity.IntentForResult opened;
    /**
     * Shelf page built by hand from the request in opened.
     */
    private BookshelfViewPagerActivity shelf;
    /**
     * Start request that the shelf page recorded for its edit screen, used by returnFrom() to
     * route the edit screen's result.
     */
    private ShadowActivity.IntentForResult edit;

    /**
     * Runs before every test, so each one starts with the stored defaults and no shelves of its
     * own.
     */
    @Before
    public void library() throws Exception {
        context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        // The bundled design and the skin that a new shelf starts with (BookshelfDao2.createShelf), as the first start stores them.
        app.db.BookshelfInitializer.create(DatabaseHelper.getInstance(context).getWritableDatabase(), context).initDefaults();
        // Shelf DAO through which the tests create shelves and check whether they exist.
        shelves = DatabaseHelper.getRatingStore(context);
    }

    @Test
    public void showsEachShelfWithItsBookCountAndATapOpensIt() throws Exception {
        shelves.createShelf("Novels", 0, AppStrings.DEFAULT_SKIN_ID);
        start();
        // texts() gives the window's words, each followed by "|" as the assertions read them; the
        // name and book count may come in either order.
        String shown = texts(list.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Novels|0 books|") || shown.contains("0 books|Novels|"));
        openShelf("Novels");
        // Pins the request code that the list uses when it opens a shelf.
        assertEquals(10, opened.requestCode);
        assertTrue(texts(shelf.getCurrentShelfView()).contains("Novels"));
    }

    @Test
    public void theSortMenuStoresTheOrderThatTheListKeepsAfterARestart() throws Exception {
        shelves.createShelf("Art", 0, AppStrings.DEFAULT_SKIN_ID);
        // Separates the two creation times so that the newest-first order of a first start is not
        // a tie.
        Thread.sleep(5);
        shelves.createShelf("Zoo", 1, AppStrings.DEFAULT_SKIN_ID);
        start();
        // The newest shelf first (by creation, the order of a first start), then "Sort" and its "Name".
        assertTrue(texts(list.getWindow().getDecorView()).matches(".*Zoo\\|.*Art\\|.*"));
        tap("Sort");
        Dialog sort = ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) sort.findViewById(R.id.radio_sort_name)).setChecked(true);
        settle();
        // The choice is stored at once, before the dialog closes; the default of -1 makes a
        // missing key fail rather than pass.
        assertEquals(0, context.getSharedPreferences("bookshelvesSetting", Context.MODE_PRIVATE).getInt("_order", -1));
        // A fresh list activity proves that the Name order comes from the stored preference and
        // not from the old screen's state.
        list.finish();
        start();
        assertTrue(texts(list.getWindow().getDecorView()).matches(".*Art\\|.*Zoo\\|.*"));
    }

    @Test
    public void theDisplaySizeMenuLaysTheGridOutInTheChosenSizeAndKeepsIt() throws Exception {
        shelves.createShelf("Novels", 0, AppStrings.DEFAULT_SKIN_ID);
        start();
        RecyclerView grid = list.findViewById(R.id.bookshelf_list_grid);
        // Before any size is chosen, the grid has one column.
        assertEquals(1, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        tap("Display size");
        // The sheet's seek bar, moved by the user to its first dot (the small size).
        SeekBar size = ShadowDialog.getLatestDialog().findViewById(R.id.seekBar);
        // Setting the progress in code reports the change as not made by the user, so the listener
        // is also called with fromUser true, as a drag would. Progress 10 must give a 50-span grid
        // and a stored size of 3.
        size.setProgress(10);
        ((ShadowSeekBar) Shadow.extract(size)).getOnSeekBarChangeListener().onProgressChanged(size, 10, true);
        settle();
        assertEquals(50, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(3, context.getSharedPreferences("bookshelvesSetting", Context.MODE_PRIVATE).getInt("_style_size", -1));
    }

    /** The display size sheet leaves the grid that it resizes in sight: its window draws nothing above the sheet. */
    @Test
    public void theDisplaySizeSheetLeavesTheGridInSight() throws Exception {
        start();
        tap("Display size");
        // A transparent decor background means the sheet's window paints nothing over the grid
        // above it.
        assertEquals(android.graphics.PixelFormat.TRANSPARENT,
                ShadowDialog.getLatestDialog().getWindow().getDecorView().getBackground().getOpacity());
    }

    @Test
    public void editModeDeletesTheCheckedShelvesAndQueuesTheirRemovalForTheSync() throws Exception {
        // Auto-sync on and a stored shelf set are the state under which the deletion is expected
        // to be queued for the sync.
        AppPreferences.setAutoSyncBookshelfSetState(context, true);
        new BookshelfSetDao(DatabaseHelper.getInstance(context).getWritableDatabase()).replaceSet("set-1", "My shelves", new Date());
        long kept = shelves.createShelf("Novels", 0, AppStrings.DEFAULT_SKIN_ID);
        // The list shows the newest shelf first, and under the edit bar only the first shelf's row fits on the screen:
        // "Comics" is made a clear millisecond later, so that it is that row (made in the same millisecond, the two tie).
        Thread.sleep(5);
        long gone = shelves.createShelf("Comics", 1, AppStrings.DEFAULT_SKIN_ID);
        // The shelf's uuid is read before the delete, while its row still exists, so the sync
        // queue can be checked for it afterwards.
        String uuid = shelves.getUuid(gone);
        start();
        tap("Edit");
        tap("Comics");
        tap("Delete");
        // Tapping this view in the confirmation dialog carries out the deletion.
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_filter).performClick();
        settle();
        String shown = texts(list.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Novels|") && !shown.contains("Comics|"));
        // Only the checked shelf goes; the unchecked one must stay.
        assertFalse(shelves.exists(gone));
        assertTrue(shelves.exists(kept));
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
        // The queued sync row is looked up by the deleted shelf's uuid, with the flag and
        // instruction values that the deletion writes.
        assertTrue(new AutoSyncBookshelfDao(database).existsByShelfFlagInstruction(uuid, AppStrings.DEFAULT_VALUE, "3"));
    }

    @Test
    public void aShelfIsRenamedOnItsEditScreenAndTheListShowsTheNewName() throws Exception {
        shelves.createShelf("Novels", 0, AppStrings.DEFAULT_SKIN_ID);
        start();
        EditBookshelfActivity editing = openEditScreen("Novels");
        ((EditText) editing.findViewById(R.id.editBookshelfNameEdit)).setText("Short stories");
        // Back from the edit screen has to give up the typed name as its result for the list to
        // show it.
        editing.onBackPressed();
        settle();
        // Without this hand-off the list would not learn of the rename, since Robolectric does not
        // return results by itself.
        returnFrom(editing);
        assertTrue(texts(list.getWindow().getDecorView()).contains("Short stories|"));
    }

    @Test
    public void aShelfRemovedOnItsEditScreenIsDeleted() throws Exception {
        shelves.createShelf("Novels", 0, AppStrings.DEFAULT_SKIN_ID);
        long gone = shelves.createShelf("Comics", 1, AppStrings.DEFAULT_SKIN_ID);
        start();
        EditBookshelfActivity editing = openEditScreen("Comics");
        // Calls the remove button's handler directly; the confirmation it opens is accepted on the
        // next line.
        editing.onRemoveButton(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        returnFrom(editing);
        assertFalse(shelves.exists(gone));
        assertFalse(texts(list.getWindow().getDecorView()).contains("Comics|"));
    }

    @Test
    public void theApplyScreenGivesTheCheckedShelvesTheChosenDesign() throws Exception {
        // A design as the design list shows it (its skins), the one that the list opens this screen for.
        new SkinDao2(DatabaseHelper.getInstance(context).getWritableDatabase())
                .insertSkin("skin-2", "Wood", "Wood", null, 80, 1, 1, null, true, null, null, null, null);
        long checked = shelves.createShelf("Novels", 0, AppStrings.DEFAULT_SKIN_ID);
        long other = shelves.createShelf("Comics", 1, AppStrings.DEFAULT_SKIN_ID);
        // As the design list opens it for a design (BookshelfDesignListActivity).
        Intent intent = new Intent(context, BookshelfApplyActivity.class).putExtra("select_bookshelf_design_id", "skin-2");
        // Stored in list so that tap() searches the apply screen's window.
        list = Robolectric.buildActivity(BookshelfApplyActivity.class, intent).setup().visible().get();
        settle();
        // Only Novels is checked, so Comics must keep the default design.
        tap("Novels");
        list.findViewById(R.id.applyShelfButton).performClick();
        settle();
        assertEquals("skin-2", shelves.getSkinId(checked));
        assertEquals(AppStrings.DEFAULT_SKIN_ID, shelves.getSkinId(other));
    }

    /** A shelf given a picture of the device as its cover shows that picture in the list of the medium display size. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aShelfsOwnCoverShowsInTheList() throws Exception {
        long id = shelves.createShelf("Photos", 0, AppStrings.DEFAULT_SKIN_ID);
        // A LOCAL-type cover record makes the list look for the shelf's own picture file.
        new app.db.CoverDao(DatabaseHelper.getInstance(context).getWritableDatabase())
                .insertDefaultCover(String.valueOf(id), app.db.CoverDao.CoverType.LOCAL.value, "photo-1", 0);
        // The small-cover path of this shelf is where the list reads its picture; its folder may
        // not exist yet.
        java.io.File small = new java.io.File(BookshelfSkin.getSmallCoverPath(String.valueOf(id), context));
        small.getParentFile().mkdirs();
        // A solid red 40×20 picture, so any pixel the list draws from it reads red, as the check
        // at (0,0) expects.
        android.graphics.Bitmap red = android.graphics.Bitmap.createBitmap(40, 20, android.graphics.Bitmap.Config.ARGB_8888);
        red.eraseColor(android.graphics.Color.RED);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(small)) {
            red.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // The medium display size, as the display-size menu stores it.
        context.getSharedPreferences("bookshelvesSetting", Context.MODE_PRIVATE).edit().putInt("_style_size", 2).commit();
        start();
        View row = find(list.getWindow().getDecorView(), "Photos");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        android.graphics.drawable.Drawable cover = ((android.widget.ImageView) row.findViewById(R.id.book_list_item_book)).getDrawable();
        assertTrue(cover instanceof android.graphics.drawable.BitmapDrawable);
        assertEquals(android.graphics.Color.RED, ((android.graphics.drawable.BitmapDrawable) cover).getBitmap().getPixel(0, 0));
    }

    private void start() throws Exception {
        list = Robolectric.buildActivity(BookshelfListActivity.class).setup().visible().get();
        // Lets the list's background loading and posted layout finish before anything is read.
        settle();
    }

    private void tap(String text) throws Exception {
        // A text that the window does not show, or that has no clickable ancestor, makes this
        // helper fail with an exception.
        View view = find(list.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        settle();
    }

    private void openShelf(String name) throws Exception {
        tap(name);
        // Takes the start request that the tap recorded; Robolectric does not launch it, so the
        // shelf page is built from its intent next.
        opened = shadowOf(list).getNextStartedActivityForResult();
        shelf = Robolectric.buildActivity(BookshelfViewPagerActivity.class, opened.intent).setup().visible().get();
        settle();
    }

    /** The shelf's screen, then its header menu's "edit bookshelf". */
    private EditBookshelfActivity openEditScreen(String name) throws Exception {
        openShelf(name);
        // A tap on the page's cover view opens a popup menu, which is found through the
        // application's latest popup window.
        shelf.coverView.performClick();
        settle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.bookshelfEditTextView).performClick();
        settle();
        edit = shadowOf(shelf).getNextStartedActivityForResult();
        // Pins the request code that the shelf page uses for its edit screen.
        assertEquals(10001, edit.requestCode);
        EditBookshelfActivity editing = Robolectric.buildActivity(EditBookshelfActivity.class, edit.intent).setup().visible().get();
        settle();
        return editing;
    }

    /** The edit screen's result reaches the shelf's screen, and the shelf's screen's (once it is left) the list. */
    private void returnFrom(EditBookshelfActivity editing) throws Exception {
        // Delivers the edit screen's result code and intent to the shelf page under the request
        // that it made.
        shadowOf(shelf).receiveResult(edit.intent, shadowOf(editing).getResultCode(), shadowOf(editing).getResultIntent());
        settle();
        // The shelf page may already be finishing after the edit result; if not, it is finished
        // here so that it yields its own result.
        if (!shelf.isFinishing()) shelf.finish();
        // Passes the shelf page's result to the list under the open request, as leaving the page
        // would.
        shadowOf(list).receiveResult(opened.intent, shadowOf(shelf).getResultCode(), shadowOf(shelf).getResultIntent());
        settle();
    }
}
