package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import android.database.sqlite.SQLiteDatabase;

import app.bookshelf.ui.BookRecord;
import app.db.BookDatabase;
import app.db.DatabaseHelper;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivityTest.shown;

@RunWith(RobolectricTestRunner.class)
public class PageViewActivityTest {

    static final String UUID = "book0001";

    /**
     * Registers a purchased book as the program does (the rows of the server's list, then the downloaded file's name: markRead)
     * and stores a small three-chapter EPUB where the book's loader finds it. The rows that BookDatabase.insertAll would
     * add are written here: its delivery check compares with a hidden string (AppStrings.DELIVERY_STATUS_OK).
     */
    public static BookRecord book(Context context) throws Exception {
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        db.execSQL("INSERT INTO books_server (_uuid, _title, _title_kana, _cover_image_url, _thumbnail_image_url) VALUES (?, 'Test Book', '', '', '')", new Object[] {UUID});
        db.execSQL("INSERT INTO books_local (_uuid, _bookshelf_id, _display_order) VALUES (?, -1, -1)", new Object[] {UUID});
        BookDatabase store = new BookDatabase(context, db);
        BookRecord book = (BookRecord) store.findBook(UUID);
        book.setFormat(UUID);
        store.markRead(book);
        // In the app's files (the loader's system storage), not in the last place it falls back to, the machine's root.
        File file = new File(context.getFilesDir(), "sample/" + UUID + "/" + UUID + ".epub");
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            put(zip, "mimetype", "application/epub+zip");
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"id\">" + UUID + "</dc:identifier><dc:title>Test Book</dc:title><dc:language>en</dc:language></metadata><manifest><item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"c2\" href=\"c2.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"c3\" href=\"c3.xhtml\" media-type=\"application/xhtml+xml\"/></manifest><spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/><itemref idref=\"c3\"/></spine></package>");
            put(zip, "OEBPS/nav.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><body><nav epub:type=\"toc\"><ol><li><a href=\"c1.xhtml\">One</a></li><li><a href=\"c2.xhtml\">Two</a></li><li><a href=\"c3.xhtml\">Three</a></li></ol></nav></body></html>");
            put(zip, "OEBPS/c1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>The first chapter tells of a lighthouse.</p></body></html>");
            put(zip, "OEBPS/c2.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>The second chapter tells of a harbour.</p></body></html>");
            put(zip, "OEBPS/c3.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>The third chapter tells of a windmill.</p></body></html>");
        }
        return book;
    }

    static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes("UTF-8"));
        zip.closeEntry();
    }

    /** The intent that the shelf's open path builds (BookRecord.openBook). */
    static Intent openIntent(Context context, BookRecord book) {
        Intent intent = new Intent(context, PageViewActivity.class);
        intent.setFlags(131072);
        intent.setData(Uri.fromFile(book.getLoader(context).toFile()));
        intent.putExtra(PageViewActivity.filePathKey, book.getVersion());
        intent.putExtra(PageViewActivity.bookInfoKey, book);
        intent.putExtra(PageViewActivity.sourceClassKey, BookshelfViewPagerActivity.class);
        return intent;
    }

    /**
     * Starts the viewer on the registered book as the shelf does and waits until the book is laid out. The store's
     * address is set as a run sets it (the viewer asks the server's time).
     */
    static PageViewActivity open() throws Exception {
        return open(book(RuntimeEnvironment.getApplication())).get();
    }

    static ActivityController<PageViewActivity> open(BookRecord book) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        ActivityController<PageViewActivity> viewer = Robolectric.buildActivity(PageViewActivity.class, openIntent(context, book)).setup().windowFocusChanged(true);
        for (int i = 0; i < 300 && viewer.get().getBookPageView().getTotalPageCount() == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return viewer;
    }

    @Test
    public void opensTheBookFromTheShelf() throws Exception {
        PageViewActivity viewer = open();
        assertFalse(viewer.isFinishing());
        assertEquals(3, viewer.getBookPageView().getTotalPageCount());
        assertEquals(2, ((SeekBar) viewer.findViewById(R.id.ebook_viewer_seek_bar)).getMax()); // set up once the layout is analysed
    }

    /**
     * The menu's font size opens a dialog on a phone: the current size above a box to type a new one, the percent sign
     * beside the box; OK applies the typed size.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h740dp-port-mdpi")
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void theFontSizeDialogAppliesTheTypedSize() throws Exception {
        PageViewActivity viewer = open();
        View page = viewer.getBookPageView();
        tap(page, page.getWidth() / 2f, page.getHeight() / 2f);
        viewer.findViewById(R.id.font_size_text).performClick();
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        jp.galnorex.kreader.android.epub.bookshelf.ShelfChoiceScreensTest.snap(dialog.getWindow().getDecorView(), "activity_fontsize");
        View title = shown(dialog.findViewById(R.id.fontpercentaget_title));
        EditText box = (EditText) shown(dialog.findViewById(R.id.fontpercentage_input));
        View percent = shown(dialog.findViewById(R.id.fontpercentage));
        int[] a = new int[2], b = new int[2], c = new int[2];
        title.getLocationOnScreen(a);
        box.getLocationOnScreen(b);
        percent.getLocationOnScreen(c);
        assertTrue(a[1] + title.getHeight() <= b[1] && c[0] >= b[0] + box.getWidth());
        box.setText("120");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(120, ((jp.galnorex.kreader.android.epub.support.ApplicationStatus) viewer.getApplication()).getViewerSettings().getFontSize());
    }

    /** The screen that the viewer starts next, built with the intent it starts it with (a tab gets a copy of it). */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent started = Shadows.shadowOf(from).getNextStartedActivity();
        T next = Robolectric.buildActivity(screen, new Intent(started).setClass(from, screen)).setup().get();
        ShadowLooper.idleMainLooper();
        return next;
    }

    /** A finger's tap at x, y on the page. */
    static void tap(View page, float x, float y) {
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void aTapOnTheRightSideTurnsThePage() throws Exception {
        PageViewActivity viewer = open();
        View page = viewer.getBookPageView();
        assertArrayEquals(new int[] {1}, viewer.getBookPageView().getCurrentPageNumbers());
        tap(page, page.getWidth() - 2, page.getHeight() / 2f);
        assertArrayEquals(new int[] {2}, viewer.getBookPageView().getCurrentPageNumbers());
    }

    @Test
    public void theBookOpensAgainAtThePageWhereTheReaderLeftIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ActivityController<PageViewActivity> viewer = open(book(context));
        View page = viewer.get().getBookPageView();
        tap(page, page.getWidth() - 2, page.getHeight() / 2f);
        viewer.get().finish();
        viewer.pause(); // closing keeps the shown page as the book's position
        ShadowLooper.idleMainLooper();
        BookRecord book = (BookRecord) new BookDatabase(context, new DatabaseHelper(context).getWritableDatabase()).findBook(UUID);
        assertArrayEquals(new int[] {2}, open(book).get().getBookPageView().getCurrentPageNumbers());
    }

    static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types a word into the viewer's search field and starts the search as the keyboard's search key does. */
    static void search(PageViewActivity viewer, String text) {
        EditText word = findEditText(viewer.getWindow().getDecorView());
        word.setText(text);
        word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void aSearchMovesToThePageOfItsMatch() throws Exception {
        PageViewActivity viewer = open();
        search(viewer, "harbour"); // in the second chapter
        assertArrayEquals(new int[] {2}, viewer.getBookPageView().getCurrentPageNumbers());
        search(viewer, "windmill"); // in the third chapter: the second word's search finds it, not the first word again
        assertArrayEquals(new int[] {3}, viewer.getBookPageView().getCurrentPageNumbers());
        assertTrue(ShadowToast.showedToast(viewer.getString(R.string.msg_search_all_over, "3", "3")));
        search(viewer, "zebra"); // not in the book: the viewer says the search cannot go on
        assertTrue(ShadowToast.showedToast(viewer.getString(R.string.msg_cant_continue_search)));
    }

    /**
     * The engine's end of a selection opens the selection popup (the engine stand-in selects no text): its words and its
     * four marker colours show, and a colour's tap reaches the marking code, which, with no text selected, clears the
     * engine's selection (the selection's start, heard again).
     */
    @Test
    public void theSelectionPopupShowsItsWordsAndColoursAndAColoursTapReachesTheMarking() throws Exception {
        PageViewActivity viewer = open();
        final app.reader.view.BookEventListener selection = viewer.getBookPageView().getSelectionListener();
        final int[] cleared = {0};
        viewer.getBookPageView().setSelectionListener(new app.reader.view.BookEventListener() {
            public void onStart() { cleared[0]++; selection.onStart(); }
            public void onMessage(String text) { selection.onMessage(text); }
            public void onFinish() { selection.onFinish(); }
        });
        viewer.getBookPageView().getSelectionListener().onMessage(null);
        ShadowLooper.idleMainLooper();
        View popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (String word : new String[] {"Share", "Search", "Translate"}) shown(popup, word);
        int[] colours = {R.id.select_highlight_blue, R.id.select_highlight_pink, R.id.select_highlight_green, R.id.select_highlight_yellow};
        java.util.Set<Integer> swatchColours = new java.util.HashSet<>();
        for (int id : colours) {
            shown(popup.findViewById(id));
            swatchColours.add(((android.graphics.drawable.GradientDrawable) popup.findViewById(id).getBackground()).getColor().getDefaultColor());
        }
        assertEquals(4, swatchColours.size());
        popup.findViewById(R.id.select_highlight_yellow).performClick();
        assertEquals(1, cleared[0]);
    }

    /**
     * A book opened with a mark conflict shows the conflict's sign on the menu; back from the book's lists, with the
     * book's marks within bounds, the conflict is cleared and its sign goes.
     */
    @Test
    public void aClearedConflictHidesItsSign() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = openIntent(context, book(context)).putExtra(PageViewActivity.markConflictKey, true);
        util001.framework.init.TestTokens.give();
        PageViewActivity viewer = Robolectric.buildActivity(PageViewActivity.class, intent).setup().get();
        View sign = viewer.findViewById(R.id.ebook_viewer_bookmark_menu_button_conflict);
        assertEquals(View.VISIBLE, sign.getVisibility());
        viewer.onActivityResult(15, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, sign.getVisibility());
    }

    /**
     * A tap on a mark opens its popup; the popup's share button, shown on a first layout, closes it and shares the mark's
     * text (this device has no app to share with, which the share says).
     */
    @Test
    public void theShareButtonOfAMarksPopupShares() throws Exception {
        PageViewActivity viewer = open();
        new app.db.MarkDao(new DatabaseHelper(viewer).getWritableDatabase()).saveForKey(UUID, java.util.Arrays.asList(
                new app.books.api.Annotation("m1", 0, "lighthouse", "yellow", "", "", 0, 0)));
        viewer.getBookPageView().setTextHighlightData("[{\"id\":\"m1\",\"type\":\"marker\",\"text\":\"lighthouse\"}]");
        java.lang.reflect.Constructor<com.talbeza.bookreader.TapListener.TapEvent> event = com.talbeza.bookreader.TapListener.TapEvent.class
                .getDeclaredConstructor(float.class, float.class, com.talbeza.bookreader.TapListener.TapTargetType.class, boolean.class, Uri.class, String.class);
        event.setAccessible(true);
        viewer.getBookPageView().getTapEventListener().onTapAlternate(event.newInstance(10f, 10f, com.talbeza.bookreader.TapListener.TapTargetType.HIGHLIGHT, false, null, "m1"));
        ShadowLooper.idleMainLooper();
        android.widget.PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View share = popup.getContentView().findViewById(R.id.btn_share_06ad);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        assertFalse(popup.isShowing());
        String said = null;
        for (int i = 0; i < 100 && !viewer.getString(R.string.error_post_failed).equals(said); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            if (org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog) {
                said = String.valueOf(Shadows.shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getMessage());
            }
        }
        assertEquals(viewer.getString(R.string.error_post_failed), said);
    }

    /** Past the last page the viewer starts this build's end-of-book screen, the continuations, which opens. */
    @Test
    public void pagingPastTheLastPageReachesTheEndOfBookScreen() throws Exception {
        PageViewActivity viewer = open();
        View page = viewer.getBookPageView();
        for (int i = 0; i < 3; i++) {
            tap(page, page.getWidth() - 2, page.getHeight() / 2f);
        }
        ContinuationsPurchaseActivity end = next(viewer, ContinuationsPurchaseActivity.class);
        assertFalse(end.isFinishing());
        assertEquals(viewer.bookUuid, end.getIntent().getStringExtra("currentUuid"));
    }

    /** On a phone a tap on the page's middle shows the header and the menu with each button whole on the screen, its word on one line. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h740dp-port-mdpi")
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void onAPhoneTheMenusShowEachButtonWholeOnTheScreen() throws Exception {
        PageViewActivity viewer = open();
        View page = viewer.getBookPageView();
        tap(page, page.getWidth() / 2f, page.getHeight() / 2f);
        int width = viewer.getWindow().getDecorView().getWidth();
        assertButtonsWhole(viewer.findViewById(R.id.epub_viewer_header_menu), width);
        assertButtonsWhole(viewer.findViewById(R.id.epub_viewer_menu), width);
    }

    static void assertButtonsWhole(View view, int width) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof android.widget.Button) {
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            android.widget.Button button = (android.widget.Button) view;
            assertTrue(button.getText() + " at " + at[0] + "+" + view.getWidth() + ", lines " + button.getLineCount(),
                    at[0] >= 0 && at[0] + view.getWidth() <= width && button.getLineCount() <= 1);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) assertButtonsWhole(((ViewGroup) view).getChildAt(i), width);
        }
    }
}
