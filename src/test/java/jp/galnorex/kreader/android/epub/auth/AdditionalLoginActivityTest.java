package jp.galnorex.kreader.android.epub.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.auth.token.AccessToken;
import app.auth.token.TokenStore;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfChoiceScreensTest;
import jp.galnorex.kreader.android.epub.support.AppPreferences;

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
}
