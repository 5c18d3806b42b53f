/*
 * Adds device, build and OAuth headers to each request a subclass sends, then hands the request to
 * ApiClient.execute3. When the parent reports an expired token, handleTokenExpired
 * re-authenticates with the stored access token and calls execute3 again with the same builder.
 * That retry reads the token from a new TokenStore, not from the value authenticate returns.
 * Failure to re-authenticate becomes LOGIN_FAILED, and going offline becomes an
 * EpubMessageException.
 */
package app.sync;

import android.content.Context;

import app.auth.token.AccessToken;
import app.auth.token.TokenStore;
import app.download.DownloadServices;
import app.exceptions.AssetNotFoundException;
import app.exceptions.AuthException;
import okhttp3.Request;
import okhttp3.Response;
import app.net.EpubException;
import app.net.EpubMessageException;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.ThemeUtils;

public abstract class AuthenticatedApiRequest extends ApiClient {

    @Override
    ApiResultCode execute3(Request.Builder req, Context context, Object... args) throws EpubException {
        // get Token
        TokenStore tokenStore = new TokenStore(context);
        // hasToken only decides whether the authentication-activated preference is set; the
        // Authorization header below is added either way.
        // set Authentication activated Preference if hasToken is true
        if (tokenStore.hasToken())
            AppPreferences.setAuthenticationActivated(context);
        // set Headers for Authorization
        // device UUID
        req.header("X-BW-TERMINAL-UUID", AppInitializer.getDeviceUuid(context));
        // App version
        req.header("X-BW-APP-VERSION", ThemeUtils.getVersionName(context));
        // OS version
        req.header("X-BW-TERMINAL-OSVERSION", android.os.Build.VERSION.RELEASE);
        // PF type
        req.header("X-BW-TERMINAL-PLATFORM", "Android");
        // Device name
        req.header("X-BW-TERMINAL-DEVICENAME", android.os.Build.MODEL);
        // O type
        if(BuildVariant.isTwBuild())
            req.header("X-BW-O-TYPE", "02");
        else if (BuildVariant.isThBuild())
            req.header("X-BW-O-TYPE", "04");

        // This is read from the store on every call, so a retry through handleTokenExpired sends
        // whatever token is stored at that moment.
        req.header("Authorization", "OAuth " + tokenStore.getToken().getAccessToken());

        return super.execute3(req, context, args);
    }

    @Override
    protected ApiResultCode handleTokenExpired(Request.Builder req, Response response, Context context, Object... args) throws EpubException {
        if (KReaderLog.enabled) {
            KReaderLog.debug(context.getClass().getSimpleName() + " : token is expired");
        }
        try {
            // generate new token
            if (BuildVariant.isTwBuild()) {
                // Cookies are cleared only on TW builds, and before the token exchange.
                AppInitializer.clearCookies(context);
            }
            TokenStore tokenStore = new TokenStore(context);
            if (tokenStore.hasToken()) {
                AccessToken newToken = DownloadServices.getInstance().getAuthenticator()
                        .authenticate(context, tokenStore.getToken().getAccessToken());
                if (newToken == null) {
                    return ApiResultCode.LOGIN_FAILED;
                } else {
                    // OkHttp's Request.Builder.header replaces any earlier value of the same name,
                    // so re-running execute3 on this builder overwrites the old Authorization
                    // header rather than adding a second one.
                    return execute3(req, context, args);
                }
            } else {
                return ApiResultCode.LOGIN_FAILED;
            }
        } catch (AssetNotFoundException e) {
            // Being offline is thrown to the caller as a message exception instead of being
            // returned as a result code.
            throw new EpubMessageException("device is off-line");
        } catch (AuthException e) {
            // An authentication rejection ends the session before LOGIN_FAILED is returned.
            AppInitializer.logout(context);
            return ApiResultCode.LOGIN_FAILED;
        }
    }
}
