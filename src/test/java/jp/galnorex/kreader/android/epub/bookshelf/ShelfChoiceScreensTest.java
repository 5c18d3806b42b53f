/*
 * Robolectric tests that open the screens for picking a book's shelves, a shelf's design or skin,
 * and a shelf's cover, each with the intent its caller sends, then tap rows found by their text
 * and check the result intent or the row the screen stored. Every case first calls
 * TestTokens.give(), then seeds rows through DatabaseHelper and its stores, builds the activity
 * with setup().visible(), and calls BookshelfHomeTest.settle() after each step that changes a
 * screen. The static helpers are shared by the cases: tap climbs from a text to its clickable row,
 * openDesignListAtOak seeds one bought design and opens its headings, editFromHeaderMenu follows
 * the shelf page's menu, and snap writes a screen's pixels to a PNG under target/.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.db.BookDataStoreTest;
import app.db.DatabaseHelper;
import jp.galnorex.kreader.android.epub.R;

/** The screens that choose a book's shelves, a shelf's design and its cover, opened as their callers open them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShelfChoiceScreensTest {

    /**
     * Seeds two user shelves and one book, ticks Comics in the grid picker and presses Apply; the
     * case passes only if the result intent names Comics, not Novels, and still carries the book's
     * uuid.
     */
    @Test
    public void aBookGoesOntoTheCheckedShelf() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        // initDefaults stores the bundled design, so the shelves made below with DEFAULT_SKIN_ID
        // have a design whose thumbnail the row can show.
        app.db.BookshelfInitializer.create(DatabaseHelper.getInstance(context).getWritableDatabase(), context).initDefaults();
        BookDataStoreTest.recordBook(context, "book-1", "First Book");
        // Novels exists only so the picker has two shelves; the assertion on the returned id then
        // tells a correct pick from the first shelf.
        DatabaseHelper.getRatingStore(context).createShelf("Novels", 0, util001.framework.init.AppStrings.DEFAULT_SKIN_ID);
        // createShelf returns the new row's id; the picker hands it back as a String extra, hence
        // String.valueOf in the check below.
        long comics = DatabaseHelper.getRatingStore(context).createShelf("Comics", 1, util001.framework.init.AppStrings.DEFAULT_SKIN_ID);
        // The book detail's intent: the book's uuid.
        Intent pick = new Intent(context, SelectingBookshelfActivity.class).putExtra("gridBookUuid", "book-1");
        // visible() attaches the window, so the grid is laid out and clicks and lookups act on
        // real rows.
        SelectingBookshelfActivity picker = Robolectric.buildActivity(SelectingBookshelfActivity.class, pick).setup().visible().get();
        BookshelfHomeTest.settle();
        // find returns the view that shows the text; its parent is the grid row, which holds the
        // thumbnail and the check box.
        View row = BookshelfHomeTest.find(picker.findViewById(R.id.book_grid), "Comics");
        // Its row shows its bundled design's thumbnail.
        assertTrue(((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) ((View) row.getParent())
                .findViewById(R.id.bookshelf_item_adapter_id_013a)).getDrawable()).getBitmap() != null);
        ((View) row.getParent()).findViewById(R.id.selectedBookshelf).performClick();
        // Drawn after the tick, so the image shows Comics checked.
        snap(picker, "selecting_bookshelf");
        // Apply hands the checked shelf and the book back to the book detail, which moves the book there.
        picker.findViewById(R.id.btnBookshelfApply).performClick();
        // The result intent is what the screen passed to setResult before finishing; it is read
        // from the shadow because no caller activity receives it here.
        Intent result = Shadows.shadowOf(picker).getResultIntent();
        assertTrue(picker.isFinishing());
        assertEquals(String.valueOf(comics), result.getStringExtra("selectBookshelfId"));
        assertEquals("book-1", result.getStringExtra("gridBookUuid"));
    }

    /**
     * Runs on a phone-sized portrait screen (360x740 dp) so the check on Apply's visibility tests
     * a small layout.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h740dp-port-mdpi")
    public void theShelfListTicksTheTappedShelfAndAppliesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        app.db.BookshelfInitializer.create(DatabaseHelper.getInstance(context).getWritableDatabase(), context).initDefaults();
        BookDataStoreTest.recordBook(context, "book-1", "First Book");
        // The only user shelf, so the tick and the returned map can only concern Comics.
        long comics = DatabaseHelper.getRatingStore(context).createShelf("Comics", 0, util001.framework.init.AppStrings.DEFAULT_SKIN_ID);
        // The selected books as the screen reads them: each book's id with the shelves it sits in.
        Intent pick = new Intent(context, jp.galnorex.kreader.android.epub.books.SelectingBookshelfListActivity.class)
                .putExtra("SelectedBooks", "{\"book-1\":\"\"}");
        Activity picker = Robolectric.buildActivity(jp.galnorex.kreader.android.epub.books.SelectingBookshelfListActivity.class, pick)
                .setup().visible().get();
        BookshelfHomeTest.settle();
        android.widget.ListView list = picker.findViewById(R.id.bookshelf_list);
        View row = (View) BookshelfHomeTest.find(list, "Comics").getParent();
        // performItemClick needs the row, its adapter position and its item id; both are taken
        // from the row found by text, so the click lands on Comics wherever the list put it.
        list.performItemClick(row, list.getPositionForView(row), list.getItemIdAtPosition(list.getPositionForView(row)));
        BookshelfHomeTest.settle();
        snap(picker, "bookshelfs_check_list");
        // Looked up again after the settle so the check box is read from the row as the list now
        // binds it, not from the view held before the click.
        row = (View) BookshelfHomeTest.find(list, "Comics").getParent();
        assertTrue(((android.widget.CheckBox) row.findViewById(R.id.selected)).isChecked());
        View apply = picker.findViewById(R.id.bookshelf_apply);
        // Apply must be shown and have a nonzero height, i.e. the list has not pushed it out of
        // the small screen's layout.
        assertTrue(apply.isShown() && apply.getHeight() > 0);
        // The 5 s guard on Apply is shared by the app's screens: an earlier case's Apply in this process is no tap here.
        jp.galnorex.kreader.android.epub.support.EpubTextUtils.resetLastCallTime();
        apply.performClick();
        assertTrue(picker.isFinishing());
        // The extra is a Map; containsValue boxes the long id to a Long, so the map's values must
        // be stored as Long for this to match.
        assertTrue(((java.util.Map) Shadows.shadowOf(picker).getResultIntent().getSerializableExtra("selectBookshelfId")).containsValue(comics));
    }

    /**
     * Drives the picker's lifecycle by hand to match the real order: the picker stops while the
     * new-shelf screen runs, restarts, gets the result and only then resumes.
     */
    @Test
    public void aShelfMadeFromThePickerComesBackChecked() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        app.db.BookshelfInitializer.create(DatabaseHelper.getInstance(context).getWritableDatabase(), context).initDefaults();
        BookDataStoreTest.recordBook(context, "book-1", "First Book");
        // The controller is kept, not just the activity, so pause, stop, restart and resume can be
        // called in order.
        org.robolectric.android.controller.ActivityController<SelectingBookshelfActivity> pick = Robolectric.buildActivity(SelectingBookshelfActivity.class,
                new Intent(context, SelectingBookshelfActivity.class).putExtra("gridBookUuid", "book-1")).setup().visible();
        // The new-shelf screen makes "Travel" and hands its id back; the picker restarts before it gets the result.
        pick.pause().stop();
        // Made while the picker is stopped, as the new-shelf screen would make it, so the picker
        // must read it from the store on its way back.
        long travel = DatabaseHelper.getRatingStore(context).createShelf("Travel", 0, util001.framework.init.AppStrings.DEFAULT_SKIN_ID);
        pick.restart();
        // The result arrives between restart and resume, as Android delivers it; "inserted_id"
        // carries the new shelf's id.
        pick.get().onActivityResult(13, Activity.RESULT_OK, new Intent().putExtra("inserted_id", travel));
        pick.resume();
        BookshelfHomeTest.settle();
        View row = (View) BookshelfHomeTest.find(pick.get().findViewById(R.id.book_grid), "Travel").getParent();
        // The new shelf comes back already ticked, without a tap.
        assertTrue(((android.widget.CheckBox) row.findViewById(R.id.selectedBookshelf)).isChecked());
        // Apply is enabled because a shelf is now checked.
        assertTrue(pick.get().findViewById(R.id.btnBookshelfApply).isEnabled());
    }

    /**
     * Opens the design gallery for a shelf on the bundled design, taps Oak, and checks both the
     * stored design and the id returned on back.
     */
    @Test
    public void aShelfTakesTheDesignTappedInTheDesignGallery() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        twoDesigns(context);
        long shelf = DatabaseHelper.getRatingStore(context).createShelf("Novels", 0, util001.framework.init.AppStrings.DEFAULT_SKIN_ID);
        // The shelf editor's intent: the shelf and its design.
        Intent choose = new Intent(context, SelectBookshelfDesignActivity.class).putExtra("bookshelfId", String.valueOf(shelf))
                .putExtra("selectBookshelfDesignId", util001.framework.init.AppStrings.DEFAULT_SKIN_ID);
        SelectBookshelfDesignActivity gallery = Robolectric.buildActivity(SelectBookshelfDesignActivity.class, choose).setup().visible().get();
        BookshelfHomeTest.settle();
        // Oak is the name twoDesigns gives skin-2, so this row is the non-bundled design.
        View oak = BookshelfHomeTest.find(gallery.findViewById(R.id.design_gallery), "Oak");
        ((View) oak.getParent()).performClick();
        BookshelfHomeTest.settle();
        snap(gallery, "select_bookshelf_design");
        // The tap alone writes skin-2 to the shelf; the store is checked before back is pressed.
        assertEquals("skin-2", DatabaseHelper.getRatingStore(context).getNewSkinId(shelf));
        gallery.onBackPressed();
        // Back finishes with the chosen id, which the shelf editor reads.
        assertEquals("skin-2", Shadows.shadowOf(gallery).getResultIntent().getStringExtra("selectBookshelfDesignId"));
    }

    /**
     * The skin list writes its choice as the skin id, read with getSkinId, while the design
     * gallery's choice is read with getNewSkinId.
     */
    @Test
    public void aShelfTakesTheSkinTappedInTheSkinList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        // Skins are inserted straight through the DAO; no defaults are seeded for this case.
        app.db.SkinDao2 skins = new app.db.SkinDao2(DatabaseHelper.getInstance(context).getWritableDatabase());
        skins.insertSkin("skin-a", "Maple", "Maple", null, 100, 1, 1, "", true, null, null, null, null);
        skins.insertSkin("skin-b", "Walnut", "Walnut", null, 100, 1, 1, "", true, null, null, null, null);
        long shelf = DatabaseHelper.getRatingStore(context).createShelf("Novels", 0, util001.framework.init.AppStrings.DEFAULT_SKIN_ID);
        // The shelf screen's intent (SkinListActivity.launchSkinList): the shelf and its skin.
        Intent list = new Intent(context, SkinListActivity.class)
                .putExtra("jp.galnorex.kreader.android.BookshelfViewPagerActivity.BookshelfId", shelf)
                .putExtra("jp.galnorex.kreader.android.BookshelfViewPagerActivity.SkinId", "skin-a");
        // The extras use the long keys that SkinListActivity.launchSkinList puts on its intent;
        // the shelf id goes as a long, not a String.
        SkinListActivity skinList = Robolectric.buildActivity(SkinListActivity.class, list).setup().visible().get();
        BookshelfHomeTest.settle();
        snap(skinList, "skin_list");
        ((View) BookshelfHomeTest.find(skinList.findViewById(R.id.skinlistgrid), "Walnut").getParent()).performClick();
        // The shelf switches from skin-a to skin-b on a single tap.
        assertEquals("skin-b", DatabaseHelper.getRatingStore(context).getSkinId(shelf));
        // The screen closes itself after the tap, with no Apply step.
        assertTrue(skinList.isFinishing());
    }

    /**
     * Follows a cover from the select screen through the system picker to the position screen,
     * then checks the stored cover row and its file.
     */
    @Test
    public void aPhotoFromTheDeviceIsPlacedAndSavedAsTheShelfsCover() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        new app.db.SkinDao2(DatabaseHelper.getInstance(context).getWritableDatabase())
                .insertSkin("design-9", "Oak", "Oak", null, 100, 1, 1, "", false, "2024-01-02T10:00:00.000+0900", null, null, null);
        long shelf = DatabaseHelper.getRatingStore(context).createShelf("Novels", 0, util001.framework.init.AppStrings.DEFAULT_SKIN_ID);
        // The shelf screen's intent: the shelf whose cover changes.
        Intent edit = new Intent(context, CoverSelectImageActivity.class).putExtra("BookshelfId", shelf);
        CoverSelectImageActivity select = Robolectric.buildActivity(CoverSelectImageActivity.class, edit).setup().visible().get();
        BookshelfHomeTest.settle();
        snap(select, "cover_select_image");
        // "From this device" opens the system's image picker; it hands back a 400x300 photo.
        ((com.google.android.material.tabs.TabLayout) select.findViewById(R.id.cover_select_tab)).getTabAt(1).select();
        // The started intent is kept so receiveResult can route the answer to the request that
        // started it.
        Intent picker = Shadows.shadowOf(select).getNextStartedActivityForResult().intent;
        // A made-up content Uri; the shadow resolver below answers for it, so no provider is
        // needed.
        android.net.Uri photo = android.net.Uri.parse("content://media.test/photo/1");
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        Bitmap taken = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        taken.eraseColor(0xFF3C78C8);
        // PNG bytes of a 400x300 bitmap, so the screens decode a real image of known size.
        taken.compress(Bitmap.CompressFormat.PNG, 100, png);
        org.robolectric.shadows.ShadowContentResolver resolver = Shadows.shadowOf(context.getContentResolver());
        // openInputStream on the Uri now returns these bytes.
        resolver.registerInputStream(photo, new java.io.ByteArrayInputStream(png.toByteArray()));
        org.robolectric.fakes.RoboCursor name = new org.robolectric.fakes.RoboCursor();
        name.setColumnNames(java.util.Arrays.asList(android.provider.OpenableColumns.DISPLAY_NAME));
        name.setResults(new Object[][] {{"photo.png"}});
        // A one-row cursor answering the DISPLAY_NAME query with a file name ending in .png.
        resolver.setCursor(photo, name);
        // Delivers the picked photo to the select screen's onActivityResult, which starts the
        // position screen.
        Shadows.shadowOf(select).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        Intent adjust = Shadows.shadowOf(select).getNextStartedActivity();
        assertEquals(CoverAdjustPositionActivity.class.getName(), adjust.getComponent().getClassName());

        // Built from the exact intent the select screen sent, so it reads the same extras.
        CoverAdjustPositionActivity position = Robolectric.buildActivity(CoverAdjustPositionActivity.class, adjust).setup().visible().get();
        BookshelfHomeTest.settle();
        // The photo is dragged 40 px to the left, then saved.
        View editor = position.findViewById(R.id.imageEditorView);
        // Down at (200,200), a move to (160,200) and up: a drag of 40 px left with no vertical
        // change.
        editor.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 200, 200, 0));
        editor.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, 160, 200, 0));
        editor.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_UP, 160, 200, 0));
        snap(position, "cover_adjust_position");
        position.findViewById(R.id.saveButton).performClick();
        // The save may finish in posted work, so the store is read after the settle.
        BookshelfHomeTest.settle();
        app.db.CoverDao.CoverRecord cover = new app.db.CoverDao(DatabaseHelper.getInstance(context).getWritableDatabase())
                .findByBookShelfId(String.valueOf(shelf));
        assertEquals(app.db.CoverDao.CoverType.LOCAL.getValue(), cover.coverType);
        // originalId holds a path that must exist as a file after saving.
        assertTrue(new java.io.File(cover.originalId).exists());
        // The part shown after the drag starts inside the photo, not at its left edge.
        assertTrue(cover.xPos > 0 && cover.width < 400);
    }

    /**
     * With the offered version equal to the downloaded one, the row's open button starts
     * BookshelfApplyActivity directly, without the update dialog.
     */
    @Test
    public void theMenusDesignListShowsTheBoughtDesignsAndOpensOneToApply() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        // The side menu's intent (DrawerMenuView): the shelf page that was showing.
        Intent menu = new Intent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                .setClass(context, BookshelfDesignListActivity.class).putExtra("current", 0L);
        // Offered version 1 and downloaded version 1: no update is pending.
        BookshelfDesignListActivity list = openDesignListAtOak(context, 1, menu);
        snap(list, "bookshelf_design_list");
        View oak = (View) BookshelfHomeTest.find(list.findViewById(R.id.skin_list), "Oak").getParent();
        oak.findViewById(R.id.bookshelf_adapter5_id_00a7).performClick();
        Intent apply = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(BookshelfApplyActivity.class.getName(), apply.getComponent().getClassName());
        // The apply screen gets the design's id, not its name.
        assertEquals("design-9", apply.getStringExtra("select_bookshelf_design_id"));
    }

    /**
     * Runs on a 360x740 dp portrait screen so the footer check applies to a phone.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h740dp-port-mdpi")
    public void checkingADesignEnablesItsBarsBackAndNextWithinAPhonesScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        BookshelfDesignListActivity list = openDesignListAtOak(context, 1, new Intent(context, BookshelfDesignListActivity.class));
        View oak = (View) BookshelfHomeTest.find(list.findViewById(R.id.skin_list), "Oak").getParent();
        // chk is the row's check box; ticking a design is what enables the footer's back and next
        // buttons.
        oak.findViewById(R.id.chk).performClick();
        BookshelfHomeTest.settle();
        assertTrue(list.findViewById(R.id.backwardButton).isEnabled() && list.findViewById(R.id.forwardButton).isEnabled());
        // The bar's four buttons lie whole on the screen.
        android.view.ViewGroup bar = list.findViewById(R.id.bookshelf_design_list_down_footer);
        View screen = list.getWindow().getDecorView();
        // For each footer child, its right edge (x plus width) and bottom edge (y plus height)
        // must lie within the decor view, i.e. no button is cut off.
        for (int i = 0; i < bar.getChildCount(); i++) {
            int[] at = new int[2];
            bar.getChildAt(i).getLocationOnScreen(at);
            assertTrue(at[0] + bar.getChildAt(i).getWidth() <= screen.getWidth() && at[1] + bar.getChildAt(i).getHeight() <= screen.getHeight());
        }
    }

    /**
     * Offered version 2 against downloaded version 1 marks Oak as updatable, so the same open
     * button shows a three-choice dialog instead of starting the apply screen.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h740dp-port-mdpi")
    public void aDesignWithAnUpdateOffersItsThreeChoicesAndTheFirstOpensTheApplyScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        // Version 2 on offer, version 1 downloaded.
        BookshelfDesignListActivity list = openDesignListAtOak(context, 2, new Intent(context, BookshelfDesignListActivity.class));
        ((View) BookshelfHomeTest.find(list.findViewById(R.id.skin_list), "Oak").getParent()).findViewById(R.id.bookshelf_adapter5_id_00a7).performClick();
        BookshelfHomeTest.settle();
        // The dialog is read from the shadow because the screen keeps no reference the case can
        // reach.
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.view.ViewGroup group = dialog.findViewById(R.id.bookshelf_design_dialog_open_item_radio_group);
        assertEquals(3, group.getChildCount());
        // Each choice must be laid out with height and carry text.
        for (int i = 0; i < 3; i++) assertTrue(group.getChildAt(i).getHeight() > 0 && ((android.widget.TextView) group.getChildAt(i)).length() > 0);
        group.getChildAt(0).performClick();
        // The first choice plus the positive button leads to the apply screen with Oak's id.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("design-9", Shadows.shadowOf(list).getNextStartedActivity().getStringExtra("select_bookshelf_design_id"));
    }

    /**
     * Stores two downloaded designs in the same heading, searches for one name and checks the
     * heading's count.
     */
    @Test
    public void theDesignListsSearchKeepsOnlyTheDesignsWithTheTypedName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        app.db.SkinDao2 skins = new app.db.SkinDao2(DatabaseHelper.getInstance(context).getWritableDatabase());
        for (String name : new String[] {"Oak", "Pine"}) {
            // Both names get the same purchase time, so both land under the same heading before
            // the search.
            skins.insertSkin("design-" + name, name, name, null, 100, 1, 1, "", false, "2024-01-02T10:00:00.000+0900", null, null, null);
            skins.updateDownloadedVersion("design-" + name, 1);
        }
        DatabaseHelper.getRatingStore(context).createShelf("Novels", 0, util001.framework.init.AppStrings.DEFAULT_SKIN_ID);
        // Built without an intent, so the screen runs with no extras.
        BookshelfDesignListActivity list = Robolectric.buildActivity(BookshelfDesignListActivity.class).setup().visible().get();
        BookshelfHomeTest.settle();
        android.widget.EditText search = list.findViewById(R.id.search_text);
        search.setText("Oak");
        // Calls the editor action as the keyboard's search key does; setText alone does not start
        // the search.
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        BookshelfHomeTest.settle();
        // One of the two designs bought that month is left: Oak.
        String texts = BookshelfHomeTest.texts(list.findViewById(R.id.skin_list));
        // The heading's count is 1 after the search, down from the two stored; the texts are
        // printed if it fails.
        assertTrue(texts, texts.contains("Bought in 2024||1 books|"));
    }

    /**
     * The shelf page's header menu leads to the edit screen for the shelf that is showing,
     * identified by its id as a String.
     */
    @Test
    public void theShelfsHeaderMenuShowsEditAndItOpensTheShelfsEditScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        app.db.BookshelfInitializer.create(DatabaseHelper.getInstance(context).getWritableDatabase(), context).initDefaults();
        long shelf = DatabaseHelper.getRatingStore(context).createShelf("Novels", 0, util001.framework.init.AppStrings.DEFAULT_SKIN_ID);
        // openShelf opens the shelf page on Novels; the helper returns the intent the menu item
        // started for a result.
        Intent edit = editFromHeaderMenu(BookshelfHomeTest.openShelf("Novels")).intent;
        assertEquals(EditBookshelfActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(String.valueOf(shelf), edit.getStringExtra("bookshelfId"));
    }

    /**
     * Follows the whole path from shelf page to edit screen to gallery and back, and checks that
     * the choice is kept after leaving the edit screen.
     */
    @Test
    public void theEditScreensDesignRowOpensTheGalleryAndTheChosenDesignStaysWithTheShelf() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        twoDesigns(context);
        long shelf = DatabaseHelper.getRatingStore(context).createShelf("Novels", 0, util001.framework.init.AppStrings.DEFAULT_SKIN_ID);
        BookshelfViewPagerActivity page = BookshelfHomeTest.openShelf("Novels");
        EditBookshelfActivity editing = Robolectric.buildActivity(EditBookshelfActivity.class, editFromHeaderMenu(page).intent).setup().visible().get();
        BookshelfHomeTest.settle();
        // "Plain" is the bundled design's name, which the edit list shows on its design row;
        // tapping it starts the gallery for a result.
        tap(editing.findViewById(R.id.edit_shelf_list_view), "Plain");
        org.robolectric.shadows.ShadowActivity.IntentForResult choose = Shadows.shadowOf(editing).getNextStartedActivityForResult();
        assertEquals(SelectBookshelfDesignActivity.class.getName(), choose.intent.getComponent().getClassName());
        // Built from the edit screen's own intent, so the gallery gets the shelf and design extras
        // the editor put there.
        SelectBookshelfDesignActivity gallery = Robolectric.buildActivity(SelectBookshelfDesignActivity.class, choose.intent).setup().visible().get();
        BookshelfHomeTest.settle();
        ((View) BookshelfHomeTest.find(gallery.findViewById(R.id.design_gallery), "Oak").getParent()).performClick();
        BookshelfHomeTest.settle();
        gallery.onBackPressed();
        // Passes the gallery's result code and intent back to the editor as Android would, matched
        // to the request by its intent.
        Shadows.shadowOf(editing).receiveResult(choose.intent, Shadows.shadowOf(gallery).getResultCode(), Shadows.shadowOf(gallery).getResultIntent());
        BookshelfHomeTest.settle();
        // The design row now reads Oak.
        assertTrue(BookshelfHomeTest.texts(editing.findViewById(R.id.edit_shelf_list_view)).contains("Oak|"));
        editing.onBackPressed();
        BookshelfHomeTest.settle();
        // After leaving the edit screen, the shelf's design id is skin-2.
        assertEquals("skin-2", DatabaseHelper.getRatingStore(context).getNewSkinId(shelf));
    }

    /** The shelf page's header menu (its right button), then the menu's item that reads "Edit bookshelves". */
    static org.robolectric.shadows.ShadowActivity.IntentForResult editFromHeaderMenu(BookshelfViewPagerActivity page) throws Exception {
        // imageView is the header's right button; its click opens a PopupWindow, not a new screen.
        page.findViewById(R.id.imageView).performClick();
        BookshelfHomeTest.settle();
        // The menu is read from the latest popup window and its item is found by text.
        tap(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Edit bookshelves");
        // Edit is started for a result, so its intent is in the for-result queue.
        return Shadows.shadowOf(page).getNextStartedActivityForResult();
    }

    /**
     * The design list opened with the given intent, with one shelf and the bought design Oak (version 1 downloaded, the
     * given version on offer); the designs are grouped by the year and month they were bought: the two headings open.
     */
    static BookshelfDesignListActivity openDesignListAtOak(Context context, int offeredVersion, Intent intent) throws Exception {
        // Oak is inserted as design-9 with the given offered version; its downloaded version is
        // then set to 1.
        app.db.SkinDao2 skins = new app.db.SkinDao2(DatabaseHelper.getInstance(context).getWritableDatabase());
        skins.insertSkin("design-9", "Oak", "Oak", null, 100, 1, offeredVersion, "", false, "2024-01-02T10:00:00.000+0900", null, null, null);
        skins.updateDownloadedVersion("design-9", 1);
        // One shelf is stored before the list opens.
        DatabaseHelper.getRatingStore(context).createShelf("Novels", 0, util001.framework.init.AppStrings.DEFAULT_SKIN_ID);
        BookshelfDesignListActivity list = Robolectric.buildActivity(BookshelfDesignListActivity.class, intent).setup().visible().get();
        BookshelfHomeTest.settle();
        // The design list groups by year and month; the headings are tapped in the order they
        // nest, year before month, so Oak's row is shown when the list is returned.
        tap(list.findViewById(R.id.skin_list), "Bought in 2024");
        tap(list.findViewById(R.id.skin_list), "2024/1");
        return list;
    }

    /** Taps the row that shows the text. */
    static void tap(View root, String text) throws InterruptedException {
        View row = BookshelfHomeTest.find(root, text);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        BookshelfHomeTest.settle();
    }

    /** Two shelf designs: the bundled "Plain" that the first start stores, and "Oak" (skin-2) stored as it stores one. */
    static void twoDesigns(Context context) {
        // initDefaults stores the bundled Plain design; addDesign then stores skin-2 the way the
        // app stores a design.
        app.db.BookshelfInitializer.create(DatabaseHelper.getInstance(context).getWritableDatabase(), context).initDefaults();
        BookDataStoreTest.addDesign(context, "skin-2");
        // Renames skin-2 in new_skins to Oak with a description, so the gallery and edit rows can
        // be found by that text.
        DatabaseHelper.getInstance(context).getWritableDatabase().execSQL("UPDATE new_skins SET _name = ?, _description_text = ? WHERE _new_skin_id = ?",
                new Object[] {"Oak", "an oak shelf", "skin-2"});
    }

    /** Draws the screen into target/NAME.png (the other settings screens' tests use it too). */
    public static void snap(Activity activity, String name) throws Exception {
        // Runs the main looper for one second of fake time, so posted work and animations finish
        // before the screen is drawn.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // Draws the whole window through its decor view.
        snap(activity.getWindow().getDecorView(), name);
    }

    /** Draws a window's views (a screen's, a sheet's) into target/NAME.png. */
    public static void snap(View root, String name) throws Exception {
        // Check marks drawn as they end up, not at the first frame of their animation.
        root.jumpDrawablesToCurrentState();
        // Width and height are held to at least 1 because createBitmap throws on 0; a view that
        // was never laid out gives a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        // The class's NATIVE graphics mode makes this draw real pixels.
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream throws if target/ does
        // not exist, and try-with-resources closes the file even on failure.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            // PNG is lossless, so the quality argument does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
