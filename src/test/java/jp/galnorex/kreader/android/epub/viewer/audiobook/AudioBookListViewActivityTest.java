/*
 * These tests cover audiobook downloads, and both use local port 8080. The first test starts the
 * store server on that port, signs in, and gives the server a purchased list and an encrypted
 * archive. It opens the store page, follows its audiobook link to the list screen, and waits for
 * the list page to load. Next it sends the list page's download link and waits for the player
 * intent. The archive must be extracted into the play folder and the player must load the page for
 * that uuid. The second test serves a body with no declared length and expects the archive saved
 * at full size.
 */
package jp.galnorex.kreader.android.epub.viewer.audiobook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import app.audiobook.AudiobookDownloader;
import app.valvizo.ReflectFile;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.auth.LoginActivityTest;
import jp.galnorex.kreader.android.epub.store.BaseStoreActivity;
import jp.galnorex.kreader.android.epub.store.InnerStoreActivity;
import jp.galnorex.kreader.android.epub.store.StoreLauncher;
import storeserver.StoreServer;
import util001.framework.init.AppStrings;

/** The reader's audiobooks, opened from the store's audiobook link; the list page's part is played by the test. */
@RunWith(RobolectricTestRunner.class)
public class AudioBookListViewActivityTest {

    @Test
    public void anAudiobookOfTheListDownloadsAndOpensInThePlayer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Free space is set on the data directory so the download is not refused for lack of room.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        // The port is fixed because the second test's comment ties the app's settings to
        // localhost:8080.
        StoreServer server = LoginActivityTest.startStore(8080);
        try {
            LoginActivityTest.signIn(context);
            // The start makes the app's audiobook folder.
            AppInitializer.createAudioBookFolder2(context);
            String uuid = "0a1b2c3d-0000-4000-8000-00000000000a";
            // The purchased list holds one entry, which is the uuid the list page must later
            // contain.
            LoginActivityTest.put("prx/audiobook/purchased/.json", "[{\"uuid\":\"" + uuid + "\",\"title\":\"Night Train\"}]");
            // Its archive, encrypted (AES-CTR, so the app's own decryption does it) with the key that the list page hands on.
            String key = "key-of-the-night-train-0123456789";
            File zip = new File(context.getCacheDir(), "night-train.zip");
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                out.putNextEntry(new ZipEntry("track01.mp3"));
                out.write(new byte[] {1, 2, 3});
                out.closeEntry();
            }
            File archive = new File(context.getCacheDir(), "night-train.archive");
            // Running decryptFile over the plain zip produces the archive the server serves, and
            // the download path turns it back into the zip.
            AudiobookDownloader.decryptFile(new ReflectFile(zip.getAbsolutePath()), new ReflectFile(archive.getAbsolutePath()), key);
            // The path uses the same empty segment before .json as the purchased list.
            LoginActivityTest.put("prx/audiobook/download/.json", Files.readAllBytes(archive.toPath()));

            Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
            // The store page is started the way the app starts it, and the resulting intent builds
            // the store screen.
            StoreLauncher.launchStorePage(caller, server.url() + "/store/top.html", BaseStoreActivity.StoreKind.STORE);
            InnerStoreActivity store = Robolectric.buildActivity(InnerStoreActivity.class, Shadows.shadowOf(caller).getNextStartedActivity()).setup().get();
            WebView storePage = store.findViewById(R.id.activity_store_web_view);
            // The audiobook link makes the store screen start the list screen, whose intent is
            // taken next.
            Shadows.shadowOf(storePage).getWebViewClient().shouldOverrideUrlLoading(storePage, "galnorex://audiobook");
            AudioBookListViewActivity list = Robolectric.buildActivity(AudioBookListViewActivity.class, Shadows.shadowOf(store).getNextStartedActivity()).setup().get();
            WebView listPage = list.findViewById(R.id.audiobookListWebView);
            // The list page loads asynchronously; the loop polls up to 100 times at 50 ms until a
            // URL has been loaded.
            for (int i = 0; i < 100 && Shadows.shadowOf(listPage).getLastLoadedUrl() == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("content://tw.com.galnorex.provider/audiobook/list.html", Shadows.shadowOf(listPage).getLastLoadedUrl());
            // The purchased list is written as a script file, and it must contain the uuid.
            assertTrue(new String(Files.readAllBytes(new File(context.getFilesDir(), "audiobook/purchased.json.js").toPath())).contains(uuid));

            // The page's download link: the archive comes down, is opened, and the player starts on it.
            Shadows.shadowOf(listPage).getWebViewClient().shouldOverrideUrlLoading(listPage, "bookwalker://audiodownload?uuid=" + uuid + "&key=" + key);
            Intent player = null;
            // The download and extraction run asynchronously; the loop polls until the list screen
            // starts another activity.
            for (int i = 0; i < 100 && player == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
                player = Shadows.shadowOf(list).getNextStartedActivity();
            }
            // The play folder for the uuid must hold exactly the single track from the zip.
            assertArrayEquals(new String[] {"track01.mp3"}, new File(context.getFilesDir(), "audiobook/play/" + uuid).list());
            AudioBookPlayerActivity playing = Robolectric.buildActivity(AudioBookPlayerActivity.class, player).setup().get();
            // The player loads the play page with the same uuid as its query.
            assertEquals("content://tw.com.galnorex.provider/audiobook/play.html?uuid=" + uuid,
                    Shadows.shadowOf((WebView) playing.findViewById(R.id.playWebView)).getLastLoadedUrl());
        } finally {
            server.stop();
        }
    }

    /** An audiobook that the store sends in chunks, with no Content-Length, is saved instead of the download crashing. */
    @Test
    public void anAudiobookSentWithoutALengthIsSaved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        // The loop retries the bind every 100 ms while the port is busy, and rethrows on wait 600,
        // after about a minute.
        HttpServer server = null;
        // The app's settings name localhost:8080 (strings_F.xml); a run that holds it is waited for.
        for (int wait = 0; server == null; wait++) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
            } catch (BindException busy) {
                if (wait == 600) throw busy;
                Thread.sleep(100);
            }
        }
        server.createContext("/", exchange -> {
            // A length of 0 makes the JDK server send the body chunked, with no Content-Length
            // header.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[] {1, 2, 3});
            exchange.close();
        });
        server.start();
        try {
            // The test expects null back from the download call.
            assertNull(AudiobookDownloader.downloadAudiobook(context, "c-1"));
            // The saved archive must be exactly the 3 bytes that were sent.
            assertEquals(3, new File(context.getFilesDir(), "audiobook/zip/c-1" + AppStrings.ARCHIVE_EXTENSION).length());
        } finally {
            server.stop(0);
        }
    }
}
