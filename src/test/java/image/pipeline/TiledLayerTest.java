/*
 * Drives a TiledLayer through a RequestDispatcher whose image source is faked: the size fetch
 * returns a fixed Size or null, and decoding only records the source rectangle and paints the
 * target gray. Listener callbacks are logged as strings in events. Results come from worker
 * threads, so each test polls events while idling the main looper. Workers start when a layer is
 * built and stop after each test.
 */
package image.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A layer loads an image's size and its base tile through the dispatcher's worker threads.
 */
@RunWith(RobolectricTestRunner.class)
public class TiledLayerTest {

    private final List<String> events = new ArrayList<>();
    private final List<Rect> decoded = new ArrayList<>();
    private RequestDispatcher dispatcher;

    private TiledLayer layer(final Size imageSize) {
        dispatcher = new RequestDispatcher(new RequestDispatcher.ImageSource() {
            @Override
            public Size fetchResult(String url, Cancellable canceller) {
                // Returning null is how the second test gets a failed size fetch.
                return imageSize;
            }

            @Override
            public void decodeAsync(String url, Rect sourceRect, Rect destRect, Bitmap target,
                                    boolean replace, Cancellable canceller) {
                // A copy keeps the recorded rectangle apart from any later change to the passed
                // object.
                decoded.add(new Rect(sourceRect));
                target.eraseColor(Color.GRAY);
            }
        }, new WorkerConfig.Builder().build());
        dispatcher.startWorkers();
        // Runnable::run as the executor runs each submitted task at once on the thread that
        // submits it.
        return new TiledLayer(Runnable::run, dispatcher, new TiledLayer.TileListener() {
            @Override
            public void onLoaded(String name, Size size) {
                events.add("loaded " + name + " " + size.width + "x" + size.height);
            }

            @Override
            public void onTileDone(String name, Rect visible, boolean isOrigin) {
                events.add("tile " + name + " " + isOrigin);
            }

            @Override
            public void onError(String name, Throwable t) {
                events.add("error " + name);
            }
        }, 3);
    }

    private void awaitEvents(int count) throws InterruptedException {
        // Polls for at most about 5 seconds (500 rounds of 10 ms), idling the main looper each
        // round so posted callbacks run. It returns early once count events exist, and a timeout
        // shows up only through the assertions that follow.
        for (int i = 0; i < 500 && events.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void stopWorkers() {
        dispatcher.stopWorkers();
    }

    @Test
    public void loadsTheSizeAndTheBaseTile() throws Exception {
        TiledLayer layer = layer(new Size(1000, 600));
        layer.load("page", ImageSize.SMALL, ImageSize.MEDIUM);
        awaitEvents(2);

        assertTrue(events.toString(), events.contains("loaded page 1000x600"));
        assertTrue(events.toString(), events.contains("tile page true"));
        // The base tile covers the whole 1000x600 image, so its source rectangle is the full
        // image.
        assertEquals(new Rect(0, 0, 1000, 600), decoded.get(0));
        assertEquals(TiledLayer.TileState.RUNNING, layer.getState());
        assertEquals(1000, layer.getLoadedSize().width);
    }

    @Test
    public void anImageWithoutASizeIsReportedAsAnError() throws Exception {
        TiledLayer layer = layer(null);
        layer.load("missing", ImageSize.SMALL, null);
        awaitEvents(1);

        // Only the error is logged, with no loaded or tile event after a missing size.
        assertEquals("[error missing]", events.toString());
        assertEquals(TiledLayer.TileState.PREPARING_SIZE_FAILED, layer.getState());
    }
}
