package jp.galnorex.kreader.android.epub.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.auth.token.TokenStore;
import app.sync.ApiPaths;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.support.LoginState;
import storeserver.StoreServer;
import util001.framework.init.AppStrings;

/**
 * Login through the store's login page: the test plays the page's part, handing LoginActivity's
 * WebViewClient the redirect that the page sends when the reader has signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private StoreServer server;
    /** The server's data folder, as startStore made it. */
    private static File data;

    /** The store server's replacement on a free port, and the hidden settings the login screen reads. */
    @Before
    public void startServer() throws Exception {
        server = startStore();
    }

    /** Starts the server and gives the login screen's hidden settings; the store tests share it. */
    public static StoreServer startStore() throws Exception {
        return startStore(0);
    }

    /** On the given port: the hosts that the app's settings name (strings_F.xml) are localhost:8080; a run that holds it is waited for. */
    public static StoreServer startStore(int port) throws Exception {
        util001.framework.init.TestTokens.give();
        data = Files.createTempDirectory("store").toFile();
        for (int wait = 0; ; wait++) {
            try {
                StoreServer server = StoreServer.start(data, port);
                AppStrings.baseUrl = server.url();
                // The device registration keeps its address from its first use in a process (a test before may have
                // made it); sign-in registers with this server.
                java.lang.reflect.Field registration = app.sync.DeviceRegistration.class.getDeclaredField("endpointUrl");
                registration.setAccessible(true);
                registration.set(null, app.sync.ApiClient.withBaseUrl("/app_terminals"));
                return server;
            } catch (java.net.BindException busy) {
                if (wait == 600) throw busy;
                Thread.sleep(100);
            }
        }
    }

    /** A signed-in reader (member 7) on a registered device, as the login leaves the app: the store's tokens, the login status. */
    public static void signIn(android.content.Context context) throws Exception {
        Files.write(new File(context.getFilesDir(), "device.uuid").toPath(), "device-1".getBytes());
        java.util.Map<String, String> code = new java.util.HashMap<>();
        code.put("grant_type", "authorization_code");
        code.put("code", "reader1");
        app.sync.OAuthLoginTask.login(context, code);
        jp.galnorex.kreader.android.epub.support.AppPreferences.setLoginStatus(context, jp.galnorex.kreader.android.epub.support.AppPreferences.LoginStatus.BW_LOGIN_ONLY);
        jp.galnorex.kreader.android.epub.support.AppPreferences.setMemberId(context, 7);
    }

    /** Writes a file of the store's data under its request path. */
    public static void put(String path, String text) throws Exception {
        put(path, text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public static void put(String path, byte[] bytes) throws Exception {
        File file = new File(data, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The reader's account answers its ids; the device registers and the login ends in the sync notice, signed in. */
    @Test
    public void loginFinishedRedirectSignsIn() throws Exception {
        put("epubapi/my/account_id.json", "{\"memberId\":7,\"nicoBwMemberId\":7}");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(new TokenStore(activity).hasToken());
        WebView view = activity.getWebView();
        boolean handled = Shadows.shadowOf(view).getWebViewClient()
                .shouldOverrideUrlLoading(view, ApiPaths.redirectUri + "?code=reader1");
        for (int i = 0; i < 300 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(handled);
        assertEquals(activity.getString(R.string.syncnotice),
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(new TokenStore(activity).hasToken());
        assertTrue(AppInitializer.isInitialized());
        assertTrue(LoginState.needsLogin(activity));
    }

    /** The page's app links leave the WebView: a native-browser link opens its url outside, close-browser ends the screen. */
    @Test
    public void appLinksLeaveTheWebView() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebView view = activity.getWebView();
        WebViewClient client = Shadows.shadowOf(view).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(view, "galnorex://open-native-browser?url=https%3A%2F%2Fhelp.example%2Ffaq"));
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://help.example/faq", opened.getDataString());
        assertFalse(activity.isFinishing());

        client.onReceivedError(view, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "unknown scheme", "galnorex://close-browser");
        assertTrue(activity.isFinishing());
    }
}
