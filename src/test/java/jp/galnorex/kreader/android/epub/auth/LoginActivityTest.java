package jp.galnorex.kreader.android.epub.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.auth.token.TokenStore;
import app.sync.ApiPaths;
import storeserver.StoreServer;
import util001.framework.init.AppStrings;

/**
 * Login through the store's login page: the test plays the page's part, handing LoginActivity's
 * WebViewClient the redirect that the page sends when the reader has signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private StoreServer server;

    /** The store server's replacement on a free port, and the hidden settings the login screen reads. */
    @Before
    public void startServer() throws Exception {
        server = StoreServer.start(Files.createTempDirectory("store").toFile(), 0);
        AppStrings.baseUrl = server.url();
        AppStrings.urlWildcard = ".*";
        AppStrings.iterationCountText = "1000";
        AppStrings.lineBreak = "\n";
        AppStrings.redirectPath = "/app/login/redirect";
        AppStrings.secondRedirectPath = "/app/login/redirect2";
        AppStrings.thirdRedirectPath = "/app/login/redirect3";
        AppStrings.fourthRedirectPath = "/app/login/redirect4";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void loginFinishedRedirectSignsIn() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(new TokenStore(activity).hasToken());
        WebView view = activity.getWebView();
        boolean handled = Shadows.shadowOf(view).getWebViewClient()
                .shouldOverrideUrlLoading(view, ApiPaths.redirectUri + "?code=reader1");
        for (int i = 0; i < 50 && !new TokenStore(activity).hasToken(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(handled);
        assertTrue(new TokenStore(activity).hasToken());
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
