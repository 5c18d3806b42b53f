/*
 * Records two two-volume series in the book database, then runs one ReadingPositionLoader for the
 * first volume of each series, one after the other. It checks that each loader's callback gets the
 * second volume of its own series as the next page. The device is put offline first, so the next
 * volume has to be found among the books stored on the device. The helper await drives the main
 * looper until a callback has fired.
 */
package app.epub.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.db.BookDataStoreTest;
import app.db.BookDatabase;
import app.db.DatabaseHelper;
import app.reader.glue.BaseActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.ProductInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReadingPositionLoaderTest {

    /** Two end-of-book screens opened close together (offline, from the series on the device): each is told the next volume of its own series. */
    @Test
    public void loadersOpenedTogetherEachGiveTheNextVolumeOfTheirOwnSeries() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        // Clearing the active network puts the device offline, as the test's description requires.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Each row is uuid, series id and volume number: series 5 holds s-1 and s-2, and series 6
        // holds t-1 and t-2.
        String[][] books = {{"s-1", "5", "1"}, {"s-2", "5", "2"}, {"t-1", "6", "1"}, {"t-2", "6", "2"}};
        for (String[] book : books) {
            BookDataStoreTest.recordBook(context, book[0], "Volume " + book[0]);
            DatabaseHelper.getInstance(context).getWritableDatabase().execSQL(
                    "UPDATE books_server SET _series_id = ?, _series_no = ? WHERE _uuid = ?", new Object[] {book[1], book[2], book[0]});
        }
        BookDatabase store = DatabaseHelper.getShelfStore(context);
        AtomicReference<ProductInfo> firstNext = new AtomicReference<>();
        AtomicReference<ProductInfo> secondNext = new AtomicReference<>();
        // Both loaders exist before either loads, so the second must still answer for series 6 and
        // not for the series the first one loaded.
        ReadingPositionLoader first = new ReadingPositionLoader(context, store, "s-1", heard(firstNext));
        ReadingPositionLoader second = new ReadingPositionLoader(context, store, "t-1", heard(secondNext));
        first.load();
        await(firstNext);
        second.load();
        await(secondNext);
        assertEquals("s-2", firstNext.get().getUuid());
        assertEquals("t-2", secondNext.get().getUuid());
    }

    private static ReadingPositionLoader.LoadCallback heard(AtomicReference<ProductInfo> next) {
        return new ReadingPositionLoader.LoadCallback() {
            public void onStart() { }
            public void onLoaded(BaseActivity bookInfo, ProductInfo currentPage, ProductInfo nextPage, List items, List relatedItems, int position) { next.set(nextPage); }
        };
    }

    private static void await(AtomicReference<ProductInfo> next) throws InterruptedException {
        // At most 500 rounds of idling the main looper and sleeping 10 ms, about five seconds,
        // before the non-null check fails the test.
        for (int i = 0; i < 500 && next.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("loaded", next.get() != null);
    }
}
