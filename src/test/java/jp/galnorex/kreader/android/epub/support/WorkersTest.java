package jp.galnorex.kreader.android.epub.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SynchronousExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

import app.sync.ApiResultCode;
import app.sync.OAuthLoginTask;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.auth.LoginActivityTest;
import jp.galnorex.kreader.android.epub.bookshelf.ApplicationPreferenceActivity;
import storeserver.StoreServer;

/** The work that the app queues on WorkManager: a push message and a download. */
@RunWith(RobolectricTestRunner.class)
public class WorkersTest {
    private StoreServer server;
    private Context context;

    /**
     * A signed-in reader, and WorkManager as the system runs it: a queued request starts as soon as it
     * is queued (work-testing's helper is not served for work-runtime 2.7.1; this is what it sets up).
     */
    @Before
    public void start() throws Exception {
        server = LoginActivityTest.startStore();
        context = RuntimeEnvironment.getApplication();
        Map<String, String> grant = new HashMap<>(Map.of("grant_type", "authorization_code", "code", "reader1"));
        assertEquals(ApiResultCode.SUCCESS, OAuthLoginTask.login(context, grant));
        Configuration config = new Configuration.Builder().setDefaultProcessName(context.getPackageName())
                .setExecutor(new SynchronousExecutor()).setTaskExecutor(new SynchronousExecutor()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        // No download of an earlier test is under way (the download queues are one a process).
        BookDownloadManager.clearAllDownloads(context);
    }

    @After
    public void stop() {
        WorkManagerImpl.setDelegate(null);
        server.stop();
    }

    /** The device's active network is Wi-Fi (the app downloads and shows pushes without asking there). */
    public static void onWifi(Context context) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
    }

    /** On Wi-Fi with the news messages on, a message push becomes its notification, whose tap opens its URL. */
    @Test
    public void pushMessageBecomesItsNotification() {
        onWifi(context);
        AppPreferences.setReceiveInfoMessageState(context, true);

        PushNotificationListenerService listener = Robolectric.buildService(PushNotificationListenerService.class).create().get();
        listener.onMessageReceived(new RemoteMessage(Map.of("pushType", "02", "title", "Summer sale",
                "message", "Half price on every comic", "ticker", "Sale", "url", "https://store.example/sale")));
        ShadowLooper.idleMainLooper();

        Notification notification = Shadows.shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Summer sale", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Half price on every comic", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent tap = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://store.example/sale", tap.getDataString());
    }

    /** Two message pushes that come before the worker gets to run become a notification each. */
    @Test
    public void twoPushesBeforeTheWorkerRunsBecomeANotificationEach() {
        onWifi(context);
        AppPreferences.setReceiveInfoMessageState(context, true);
        List<Runnable> later = new ArrayList<>();
        Configuration config = new Configuration.Builder().setDefaultProcessName(context.getPackageName())
                .setExecutor(later::add).setTaskExecutor(new SynchronousExecutor()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));

        PushNotificationListenerService listener = Robolectric.buildService(PushNotificationListenerService.class).create().get();
        listener.onMessageReceived(new RemoteMessage(Map.of("pushType", "02", "title", "Summer sale", "message", "Half price")));
        listener.onMessageReceived(new RemoteMessage(Map.of("pushType", "02", "title", "New volume", "message", "Volume 3 is out")));
        // The workers start on the main thread, then their work waits in the list until both pushes are in.
        ShadowLooper.idleMainLooper();
        while (!later.isEmpty()) {
            later.remove(0).run();
        }
        ShadowLooper.idleMainLooper();

        Set<String> titles = new HashSet<>();
        for (Notification notification : Shadows.shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications()) {
            titles.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        }
        assertEquals(Set.of("Summer sale", "New volume"), titles);
    }

    /** A subscription push starting its download service, as the system does below Android 12, does not hold the main thread. */
    @Test
    public void subscriptionPushDoesNotHoldTheMainThread() {
        Intent push = new Intent(context, PushNotificationSubscDownloadService.class)
                .putExtra("memberId", "999999").putExtra("uuid", "book-1").putExtra("titleName", "Volume 1");
        org.robolectric.android.controller.ServiceController<PushNotificationSubscDownloadService> service =
                Robolectric.buildService(PushNotificationSubscDownloadService.class, push).create();
        long start = System.currentTimeMillis();
        service.startCommand(0, 1);
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    /** The settings' font download fetches the font list, then the font archive through the download worker, and installs it. */
    @Test
    public void fontDownloadWritesItsFile() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("test-mincho.ttf"));
            out.write("a font".getBytes());
        }
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        archive.write(MessageDigest.getInstance("md5").digest(zip.toByteArray()));
        archive.write(zip.toByteArray());
        LoginActivityTest.put("files/fonts_md5.zip", archive.toByteArray());
        LoginActivityTest.put("files/font_info.json", "{\"fonts\":[{\"file_name\":\"test-mincho.ttf\",\"family_name\":\"Test Mincho\"}]}");
        // The downloads' endpoints are made once a process, from the store address the run sets.
        java.lang.reflect.Field services = app.download.DownloadServices.class.getDeclaredField("instance");
        services.setAccessible(true);
        services.set(null, null);
        app.download.DownloadServices.init(context);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);

        ApplicationPreferenceActivity settings = Robolectric.buildActivity(ApplicationPreferenceActivity.class).setup().get();
        settings.onFontDownloadButtonClicked(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative).performClick();
        File font = new File(context.getFilesDir(), "fonts/test-mincho.ttf");
        Dialog done = null;
        for (int i = 0; i < 50 && done == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            Dialog latest = ShadowDialog.getLatestDialog();
            TextView message = latest == null ? null : latest.findViewById(android.R.id.message);
            done = message != null && message.getText().toString().equals(context.getString(R.string.font_installed)) ? latest : null;
        }
        assertTrue(done != null);
        assertEquals("a font", Files.readString(font.toPath()));
        assertFalse(FileUtilTest.isOpen(font));
    }
}
