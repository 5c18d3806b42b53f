package jp.galnorex.kreader.android.epub.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.auth.token.AccessToken;
import app.auth.token.TokenStore;
import app.license.CryptoUtil;
import app.sync.ApiPaths;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfChoiceScreensTest;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import storeserver.StoreServer;

/** The additional login that the settings open for a signed-in reader. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdditionalLoginActivityTest {

    @Test
    public void theSettingsAdditionalLoginShowsItsPageAndClosesByItsCloseButton() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        AccessToken token = new AccessToken();
        token.setAccessToken("access-1");
        token.setRefreshToken("refresh-1");
        new TokenStore(context).setToken(token);
        AppPreferences.setLoginStatus(context, AppPreferences.LoginStatus.BW_LOGIN_ONLY);
        // The settings' additional login: a reload of the store's session in the combined login.
        Intent open = new Intent(context, AdditionalLoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                .putExtra("isReload", true).putExtra("isBwNicoLogin", true);
        AdditionalLoginActivity login = Robolectric.buildActivity(AdditionalLoginActivity.class, open).setup().visible().get();
        ShadowLooper.idleMainLooper();
        assertFalse(login.isFinishing());
        assertTrue(((View) login.getWebView().getParent()).getId() == R.id.web_container);
        ShelfChoiceScreensTest.snap(login, "additional_login");
        login.findViewById(R.id.image_close_head).performClick();
        assertTrue(login.isFinishing());
    }

    /**
     * My books' login-type dialog opens the additional login for a reader signed in to the store alone: it loads the
     * store's login page (its address carries the portal's session cookie, which the store's pages leave), the page's
     * redirect gets the tokens, and after the sync notice the screen comes back with the reader signed in to both.
     */
    @Test(timeout = 120000)
    public void fromMyBooksItLoadsTheLoginPageAndComesBackSignedIn() throws Exception {
        StoreServer server = LoginActivityTest.startStore();
        try {
            LoginActivityTest.put("epubapi/my/account_id.json", "{\"memberId\":7,\"nicoBwMemberId\":7}");
            Context context = RuntimeEnvironment.getApplication();
            AccessToken token = new AccessToken();
            token.setAccessToken("access-1");
            token.setRefreshToken("refresh-1");
            new TokenStore(context).setToken(token);
            AppPreferences.setLoginStatus(context, AppPreferences.LoginStatus.BW_LOGIN_ONLY);
            CookieManager.getInstance().setCookie(context.getString(R.string.BwDomain) + "/", "lbwsid=portal-1");
            AdditionalLoginActivity login = Robolectric.buildActivity(AdditionalLoginActivity.class, new Intent(context, AdditionalLoginActivity.class)).setup().visible().get();
            WebView page = login.getWebView();
            assertEquals("http://localhost:8080/user/login/?pfcode=02&kpid=portal-1", Shadows.shadowOf(page).getLastLoadedUrl());
            // The redirect reads the client values on the main thread, where a decode that never ends would hang the run
            // (a test's time limit only interrupts it): they are read here first, in bounded time.
            Executors.newSingleThreadExecutor(run -> { Thread t = new Thread(run); t.setDaemon(true); return t; })
                    .submit(() -> CryptoUtil.decryptBase64Text(login.getString(R.string.client_id)) + CryptoUtil.decryptBase64Text(login.getString(R.string.client_secret)))
                    .get(10, TimeUnit.SECONDS);
            assertTrue(Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, ApiPaths.redirectUri + "?code=reader1&lnb=1"));
            for (int i = 0; i < 300 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            for (int i = 0; i < 300 && !login.isFinishing(); i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(login.isFinishing());
            assertEquals(AppPreferences.LoginStatus.NICO_BW_LOGIN_ALL, AppPreferences.getLoginStatus(context));
        } finally {
            server.stop();
        }
    }
}
