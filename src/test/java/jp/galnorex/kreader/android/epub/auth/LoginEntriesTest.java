package jp.galnorex.kreader.android.epub.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.AsyncTask;
import android.webkit.CookieManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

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

import app.auth.token.TokenStore;
import app.sync.ApiResultCode;
import app.sync.OAuthLoginTask;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.bookshelf.ApplicationPreferenceActivity;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import storeserver.StoreServer;

/** The settings screen's login and logout, which keep the store's cookies of the session. */
@RunWith(RobolectricTestRunner.class)
public class LoginEntriesTest {
    private StoreServer server;
    private ApplicationPreferenceActivity settings;

    /** A store session cookie from the store pages, and the settings screen. */
    @Before
    public void start() throws Exception {
        server = LoginActivityTest.startStore();
        settings = Robolectric.buildActivity(ApplicationPreferenceActivity.class).setup().get();
        // The screen's onStart queues the purchase recovery's sync, whose 401 clears every cookie (AuthenticatedApiRequest): let it end first.
        FutureTask<Void> synced = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(synced);
        synced.get();
        CookieManager.getInstance().setCookie(settings.getString(R.string.service_host) + "/", "JSESSIONID=store-1");
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The login entry keeps the store's cookies and opens the login screen. */
    @Test
    public void loginEntryOpensTheLoginScreen() {
        settings.onShowLoginPreferenceClicked(null);
        Intent next = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("JSESSIONID=store-1", AppPreferences.getPortalCookies(settings));
    }

    /** Logout, confirmed in its dialog, signs the reader out and forgets the store session. */
    @Test
    public void logoutSignsTheReaderOut() throws Exception {
        Map<String, String> grant = new HashMap<>(Map.of("grant_type", "authorization_code", "code", "reader1"));
        assertEquals(ApiResultCode.SUCCESS, OAuthLoginTask.login(RuntimeEnvironment.getApplication(), grant));
        assertTrue(new TokenStore(settings).hasToken());

        settings.onShowLogoutClicked(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(new TokenStore(settings).hasToken());
        assertTrue(AuthHelper.isRestricted(settings));
        assertEquals("", AppPreferences.getPortalCookies(settings));
    }
}
