/*
 * This test checks that the media browser service offers the last-read book to a media host that
 * asks for recent items. It records one book in the data store and stores its id through the
 * preferences. It then builds the service and registers the service's binder for its component
 * name, so a MediaBrowserCompat connection reaches this instance. The host subscribes to the root
 * once it is connected. The test polls until the children arrive and expects exactly that book
 * with its title.
 */
package jp.galnorex.kreader.android.epub.support;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;

import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.db.BookDataStoreTest;

@RunWith(RobolectricTestRunner.class)
public class BooksMediaBrowserServiceTest {

    /** A media host that asks for the books to resume is offered the book last opened in the viewer. */
    @Test
    public void lastReadBookIsOfferedToResume() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        // This writes one book with id book-1 and title First Book, so the service has a title to
        // show.
        BookDataStoreTest.recordBook(context, "book-1", "First Book");
        // The test stores book-1 through this preference as the id the service reads for the book
        // to resume.
        AppPreferences.setUncaughtExceptionUuid(context, "book-1");

        ComponentName component = new ComponentName(context, BooksMediaBrowserService.class);
        BooksMediaBrowserService service = Robolectric.buildService(BooksMediaBrowserService.class).create().get();
        // Without this mapping, binding to the component would not reach the service instance
        // built here.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        List<MediaBrowserCompat.MediaItem> offered = new ArrayList<>();
        MediaBrowserCompat.SubscriptionCallback loaded = new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                offered.addAll(children);
            }
        };
        // The one-slot array lets the connection callback use the browser, which is only assigned
        // after the callback is created.
        MediaBrowserCompat[] host = new MediaBrowserCompat[1];
        Bundle hints = new Bundle();
        // EXTRA_RECENT in the root hints asks the service for the recent-items root instead of the
        // full tree.
        hints.putBoolean(MediaBrowserServiceCompat.BrowserRoot.EXTRA_RECENT, true);
        host[0] = new MediaBrowserCompat(context, component, new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                // getRoot can only be read once the connection succeeds, so the subscription is
                // made here.
                host[0].subscribe(host[0].getRoot(), loaded);
            }
        }, hints);
        host[0].connect();
        // Children arrive asynchronously; the loop polls up to 50 times at 100 ms until any are
        // delivered.
        for (int i = 0; i < 50 && offered.isEmpty(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }

        assertEquals(1, offered.size());
        assertEquals("book-1", offered.get(0).getMediaId());
        assertEquals("First Book", offered.get(0).getDescription().getTitle().toString());
    }
}
