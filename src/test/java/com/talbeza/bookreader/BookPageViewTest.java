/*
 * Drives BookPageView through a reading session on a two-chapter EPUB that
 * EpubPublicationTest.epub builds and this test writes to a temp file. The view is attached to a
 * Robolectric activity and opened with the reader that ContentLoader creates. The main looper is
 * idled after opening, after turning back and after each search, because their answers are posted
 * rather than returned. Each navigation and search call takes a callback, and the values these
 * callbacks get are gathered in lists and checked in order.
 */
package com.talbeza.bookreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import app.epub.ContentLoader;
import epub.EpubPublicationTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BookPageViewTest {

    /** A made EPUB of two chapters ("One", "Two") opened as the viewer activity opens its book. */
    @Test
    public void anEpubOpensTurnsAPageForwardAndBackAndFindsAWord() throws Exception {
        File file = File.createTempFile("book", ".epub");
        Files.write(file.toPath(), EpubPublicationTest.epub("application/oebps-package+xml", "ltr", ""));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BookPageView view = new BookPageView(activity, null);
        activity.setContentView(view);
        // Only the file URI is given to ContentLoader; its other four arguments are null.
        view.openBook(new ContentLoader(Uri.fromFile(file), null, null, null, null).createReader(), null);
        ShadowLooper.idleMainLooper();
        // The page count is read only after the looper has run the opening work.
        assertEquals(2, view.getTotalPageCount());

        List<Object> heard = new ArrayList<>();
        // The move to page 2 answers true at once through the callback, and the current pages
        // become {2}.
        view.moveToPage(2, heard::add);
        assertArrayEquals(new int[] {2}, view.getCurrentPageNumbers());
        // previousPage returns true, but its callback fires only once the looper runs and gets
        // null; the page then becomes 1.
        assertTrue(view.previousPage(heard::add));
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new int[] {1}, view.getCurrentPageNumbers());
        // Page 3 lies past the two pages, so the callback gets false.
        view.moveToPage(3, heard::add);
        assertEquals(Arrays.asList(true, null, false), heard);

        List<Object> found = new ArrayList<>();
        // With IGNORE_CASE, "two" matches the chapter text "Two" and the result is FOUND; the
        // second search without it reports NOT_FOUND.
        view.startSearch("two", 0, EnumSet.of(BookPageView.SearchOption.IGNORE_CASE), found::add);
        ShadowLooper.idleMainLooper(); // the engine answers after the call returns
        view.startSearch("two", 0, EnumSet.noneOf(BookPageView.SearchOption.class), found::add);
        ShadowLooper.idleMainLooper();
        assertEquals(SearchResult.SearchStatus.FOUND, ((SearchResult) found.get(0)).getStatus());
        assertEquals(SearchResult.SearchStatus.NOT_FOUND, ((SearchResult) found.get(1)).getStatus());
    }
}
