/*
 * Tests PageView with Comic, a PageLayout of three single pages p0 to p2, each a 300×400 PNG
 * served from memory. open() builds a host activity, sets the view as its content and installs a
 * Comic. It then calls the renderer's surface callbacks by hand through reflection. shownPage
 * polls the main looper until a page lies under the point 150,200. The tests turn pages with
 * moveNext, a swipe, a spread and vertical mode, and they also look up labels, zoom, set error
 * images and deliver a tap.
 */
package jp.welvimex.android.chogazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import image.pipeline.Size;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * A comic of three page images is shown in a page view and turned to its next page.
 */
@RunWith(RobolectricTestRunner.class)
public class PageViewTest {

    /**
     * Pages are keyed "p0" to "p2" with their index, have no scroll direction, and allow both
     * orientations. getCache hands the view the in-memory images.
     */
    static class Comic extends PageLayout {
        private final CachingPageView images = new CachingPageView() {
            @Override
            public InputStream openStream(String key) throws IOException {
                // A key without the "p" prefix fails the way a missing file does.
                if (!key.startsWith("p")) {
                    throw new FileNotFoundException(key);
                }
                // Each call builds a new stream, so every open reads the PNG from its start.
                return new ByteArrayInputStream(CachingPageViewTest.png(300, 400));
            }

            @Override
            protected Size readInfo(String id) {
                return null;
            }

            @Override
            public void close() {
            }
        };

        @Override
        public List getPages() {
            List pages = new ArrayList();
            for (int i = 0; i < 3; i++) {
                // addSingle returns a value that is ignored here. The spread test passes it on to
                // addSpread.
                addSingle(pages, new KeyedPage("p" + i, i).content, i, ScrollDirection.NONE, Orientation.BOTH);
            }
            return pages;
        }

        @Override
        protected ImageLoader getCache() {
            return images;
        }

        @Override
        public int getPageCount() {
            return 3;
        }

        @Override
        public boolean isSpread() {
            return false;
        }
    }

    /** The page under the middle of the view once its image has loaded. */
    static String shownPage(PageView view) throws InterruptedException {
        // At most 50 rounds of 50 ms, about 2.5 seconds. Each round idles the looper so image-load
        // callbacks run. If nothing appears the method returns null, and the caller's key
        // comparison fails.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            // The point 150,200 is the centre of the 300×400 surface set up in open().
            PageView.PageStatus status = view.getPageAt(150, 200);
            if (status != null) {
                return status.getKey();
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** The surface's callbacks come from the GL thread, which the test host doesn't run. */
    static PageView.Renderer renderer(PageView view) throws Exception {
        // Reads the private field named "renderer", so renaming that field breaks every test here.
        Field field = PageView.class.getDeclaredField("renderer");
        field.setAccessible(true);
        return (PageView.Renderer) field.get(view);
    }

    static PageView open() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PageView view = new PageView(activity);
        activity.setContentView(view);
        view.setContent(new Comic());
        // Created comes before changed, as on a device. The 300×400 size matches the page images,
        // so one page fills the view.
        renderer(view).onSurfaceCreated(null);
        renderer(view).onSurfaceChanged(300, 400);
        return view;
    }

    /** Turns forward and runs the scroll to its end, as the view's frames would. */
    static boolean turn(PageView view) {
        // The return value reports whether a turn began. One second of looper time and a single
        // computeScroll complete the scroll.
        boolean moved = view.moveNext(null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        view.computeScroll();
        return moved;
    }

    @Test
    public void showsAComicPageAndTurnsToTheNext() throws Exception {
        PageView view = open();
        PageView.Renderer renderer = renderer(view);
        assertEquals("p0", shownPage(view));
        // Draws a frame with the loaded page directly. The test only needs this call to return
        // without throwing.
        renderer.onDrawFrame();

        assertTrue(turn(view));
        assertEquals(1, view.getCurrentPageIndex());
        assertEquals("p1", shownPage(view));
        renderer.onDrawFrame();
    }

    @Test
    public void findsAPageByItsLabelInALooserFormAndTurnsNoFurtherThanTheFirstPage() throws Exception {
        PageView view = open();
        assertEquals("p0", shownPage(view));
        // Full-width digits and capitals match the label "p2" on the second try.
        assertEquals(2, view.indexOfLocation("P\uff12"));
        // A label that no page carries gives -1.
        assertEquals(-1, view.indexOfLocation("p9"));
        // On the first page there is nothing before, so movePrevious returns false and the index
        // stays at 0.
        assertFalse(view.movePrevious(null));
        assertEquals(0, view.getCurrentPageIndex());
    }

    @Test
    public void turnsTwoPagesOfASpreadAsOneSheetAndPagesDownwardInVerticalMode() throws Exception {
        PageView view = open();
        view.setSpreadMode(true);
        view.setContent(new Comic() {
            @Override
            public List getPages() {
                List pages = new ArrayList();
                int next = addSingle(pages, new KeyedPage("p0", 0).content, 0, ScrollDirection.NONE, Orientation.BOTH);
                // Page 0 is a single, followed by one sheet holding p1 and p2. The surface is
                // resized again so the view lays out the new content.
                addSpread(pages, new KeyedPage("p1", 0).content, new KeyedPage("p2", 0).content, next);
                return pages;
            }
        });
        renderer(view).onSurfaceChanged(300, 400);
        assertEquals("p0", shownPage(view));
        assertTrue(turn(view));
        shownPage(view);
        // One turn lands on the sheet, so both indexes 1 and 2 are current. The next turn returns
        // false because no sheet follows.
        assertEquals(Arrays.asList(1, 2), view.getCurrentPageIndexes());
        assertFalse(turn(view));

        // A fresh view, so vertical mode starts from page 0 with the plain three-page comic.
        view = open();
        view.setVerticalScroll(true);
        assertEquals("p0", shownPage(view));
        assertTrue(turn(view));
        assertEquals("p1", shownPage(view));
    }

    @Test
    public void zoomsThePageAroundAPoint() throws Exception {
        PageView view = open();
        assertEquals("p0", shownPage(view));
        // Zooms to scale 2 around the centre with animation. Twenty 20 ms steps advance 400 ms of
        // looper time. The 300-wide page then measures 2 × 300 = 600, within 0.5.
        view.zoomTo(2f, 150, 200, true);
        for (int frame = 0; frame < 20; frame++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertTrue(view.isZoomed());
        assertEquals(600f, view.getPageAt(150, 200).getDrawingArea().width(), 0.5f);
    }

    @Test
    public void takesErrorImagesAndRejectsAnEmptySet() throws Exception {
        PageView view = open();
        Bitmap image = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // A one-image set is accepted, then setErrorImage2(0, 0) is called. An empty array must
        // throw IllegalArgumentException.
        view.setErrorImages(new Bitmap[] {image});
        view.setErrorImage2(0, 0);
        try {
            view.setErrorImages(new Bitmap[0]);
            throw new AssertionError("an empty set is rejected");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void aSwipeToTheLeftTurnsToTheNextPage() throws Exception {
        PageView view = open();
        assertEquals("p0", shownPage(view));
        long t = SystemClock.uptimeMillis();
        // Down at x 250, then five moves of 40 px 10 ms apart, then up at x 50 after 60 ms. That
        // is 200 px leftward, after which 20 frames of 20 ms run the settle with computeScroll.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 200, 0));
        for (int step = 1; step <= 5; step++) {
            view.onTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, 250 - step * 40, 200, 0));
        }
        view.onTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 50, 200, 0));
        for (int frame = 0; frame < 20; frame++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            view.computeScroll();
        }
        assertEquals(1, view.getCurrentPageIndex());
        assertEquals("p1", shownPage(view));
    }

    @Test
    public void aSingleTapReachesTheTapListener() throws Exception {
        PageView view = open();
        final List<MotionEvent> taps = new ArrayList<>();
        // Only single taps are recorded. The double-tap and long-press callbacks do nothing, so
        // neither can add to the count.
        view.setTapEventListener(new PageView.TapListener() {
            @Override
            public void onDoubleTap(MotionEvent e) {
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public void onSingleTapConfirmed(MotionEvent e) {
                taps.add(e);
            }
        });
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart. One second of looper time then passes before
        // counting, so any delayed confirmation has run and exactly one tap is expected.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 200, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 150, 200, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, taps.size());
    }
}
