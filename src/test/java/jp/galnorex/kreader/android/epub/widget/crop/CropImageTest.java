/*
 * Exercises cropping a page picture and sharing it, against a local store server. Before each test
 * the server is started and a reader signs in with an authorization-code grant, and after the test
 * the server is stopped. The test writes a 200×100 PNG as the share picture and registers a fake
 * activity that accepts text/plain ACTION_SEND. It builds the share intents, starts CropImage with
 * the first one, and taps share and then the dialog's first item. It then polls until the share
 * intent has started and the AsyncTask pool is idle, and checks the intent, the provider's row and
 * the cropped size.
 */
package jp.galnorex.kreader.android.epub.widget.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import app.sync.ApiResultCode;
import app.sync.OAuthLoginTask;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.auth.LoginActivityTest;
import jp.galnorex.kreader.android.epub.support.ShareHelper;
import jp.galnorex.kreader.android.epub.support.ShareIntentHolder;
import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class CropImageTest {
    /**
     * Started in startServer and stopped in stopServer, so each test gets its own server.
     */
    private StoreServer server;

    /** A signed-in reader; the store server counts the book's shares. */
    @Before
    public void startServer() throws Exception {
        server = LoginActivityTest.startStore();
        // Map.of is immutable, so the grant parameters are copied into a HashMap to give a mutable
        // map.
        Map<String, String> grant = new HashMap<>(Map.of("grant_type", "authorization_code", "code", "reader1"));
        // The test stops here unless login returns SUCCESS, so no share is tried without a
        // signed-in reader.
        assertEquals(ApiResultCode.SUCCESS, OAuthLoginTask.login(RuntimeEnvironment.getApplication(), grant));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The viewer's page picture is cropped and handed to a notes app through the app's FileProvider. */
    @Test
    public void croppedImageIsSharedThroughTheProvider() throws Exception {
        Activity viewer = Robolectric.buildActivity(Activity.class).setup().get();
        // Try-with-resources closes the stream, so the PNG is complete on disk before ShareHelper
        // reads it. PNG is lossless, so the quality argument of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(ShareHelper.getSharePictureFile(viewer).toFile())) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowPackageManager packages = Shadows.shadowOf(viewer.getPackageManager());
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Share");
        // Registers an activity and then its filter (ACTION_SEND, DEFAULT category, text/plain),
        // which makes it a share target that intent resolution finds. Its component is what the
        // sent intent must name.
        packages.addActivityIfNotPresent(notes);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        packages.addIntentFilterForActivity(notes, send);

        Uri page = Uri.fromFile(ShareHelper.getSharePictureFile(viewer).toFile());
        List<?> crop = ShareHelper.createShareIntents(viewer, page, "book-1", null, null, "A Book", "/de/book-1", 0, null);
        // The first entry of the list is a ShareIntentHolder, and its intent is the one that
        // starts the crop screen.
        CropImage activity = Robolectric.buildActivity(CropImage.class, ((ShareIntentHolder) crop.get(0)).intent).setup().get();
        activity.findViewById(R.id.crop_share).performClick();
        // Picks item 0 of the share dialog's list, which the later assert on the component expects
        // to be the registered notes target.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The share goes out once the store has counted it; the share record's send (here it fails and is kept) ends too.
        Intent shared = null;
        // The cast exposes the active count and the queue, so the loop can wait for every
        // background task to finish, not only for the intent.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // At most 100 rounds of 100 ms, about ten seconds. Each round idles the main looper so
        // posted callbacks run. The first started intent is kept once found, and the loop goes on
        // while any task is running or queued.
        for (int i = 0; i < 100 && (shared == null || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            shared = shared != null ? shared : Shadows.shadowOf(activity).getNextStartedActivity();
        }
        // A final idle runs whatever the last background task posted back to the main thread.
        ShadowLooper.idleMainLooper();

        assertEquals(notes, shared.getComponent());
        Uri stream = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        // The intent carries a content URI from the provider, not the file URI that was passed in.
        // The read-grant flag lets the receiving app open it.
        assertEquals("content://tw.com.galnorex.provider/pictures/share.png", stream.toString());
        assertTrue((shared.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The provider answers for the cropped picture (the centred 0.6 of the page).
        File picture = ShareHelper.getSharePictureFile(activity).toFile();
        try (Cursor row = activity.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("share.png", row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            // With a null projection the provider is expected to return the OpenableColumns, and
            // the size it reports must match the file on disk.
            assertEquals(picture.length(), row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        Bitmap cropped = BitmapFactory.decodeFile(picture.getPath());
        // Cropping 0.6 of the 200×100 page gives 200 × 0.6 = 120 wide and 100 × 0.6 = 60 high.
        assertEquals(120, cropped.getWidth());
        assertEquals(60, cropped.getHeight());
    }
}
