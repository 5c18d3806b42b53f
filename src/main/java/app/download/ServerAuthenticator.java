/*
 * Obtains an AccessToken from the token stored on the device, refreshing it through TokenService
 * when the caller's token is still the stored one. authenticate runs this check and refresh under
 * one lock shared by all instances, so concurrent callers holding the same stale token cause only
 * one refresh. Later callers see the changed token and just read it. refreshCredentials sends the
 * stored tokens with device and app details and saves the new token only on status 200.
 */
package app.download;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.Objects;

import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.ThemeUtils;

import app.auth.token.AccessToken;
import app.auth.token.TokenStore;
import app.galnorex.api.TokenService;
import app.license.CryptoUtil;

import app.exceptions.AssetNotFoundException;
import app.exceptions.AuthException;

public class ServerAuthenticator implements Authenticator {

    private static final Object lock = new Object(); // lock token fetch process

    private final TokenService api;

    public ServerAuthenticator(TokenService api) {
        this.api = api;
    }

    /**
     * Throws AssetNotFoundException when offline, before the store is read. Returns false on a
     * non-200 status, and the stored token stays as it was.
     */
    private boolean refreshCredentials(Context ctx) throws AuthException, AssetNotFoundException {
        if (!NetworkUtils.isNetworkAvailable(ctx)) {
            throw new AssetNotFoundException();
        }

        TokenStore store = new TokenStore(ctx);
        AccessToken existing = store.getToken();

        // The request reuses the stored access and refresh tokens along with two strings decrypted
        // from app resources.
        TokenService.TokenRequest request = new TokenService.TokenRequest(
                AppInitializer.getDeviceUuid(ctx),
                ThemeUtils.getVersionName(ctx),
                existing.getAccessToken(),
                CryptoUtil.decryptBase64Text(ctx.getString(2131755456)),
                CryptoUtil.decryptBase64Text(ctx.getString(2131755457)),
                existing.getRefreshToken()
        );

        TokenService.TokenResponse response = api.requestToken(request);
        AccessToken updated = new AccessToken();

        switch (response.getStatusCode()) {
            case HttpURLConnection.HTTP_OK:
                updated.setAccessToken(response.getAccessToken());
                updated.setExpiresIn(response.getExpiresIn());
                updated.setRefreshToken(response.getRefreshToken());
                break;
            default:
                return false;
        }

        new TokenStore(ctx).setToken(updated);
        return true;
    }


    private AccessToken loadCachedConfig(Context ctx) {
        TokenStore store = new TokenStore(ctx);
        AccessToken current = store.getToken();
        String accessToken = current.getAccessToken();
        // A stored token without an access token counts as no token and yields null.
        return accessToken != null ? current : null;
    }

    @Override
    public AccessToken authenticate(Context ctx, String expectedToken)
            throws AuthException, AssetNotFoundException {
        synchronized (lock) {
            // Example: the caller passes A while the store holds A, so a refresh runs; if the
            // store already holds B, another caller refreshed first and B is returned with no
            // request. Two nulls also match.
            String actual = new TokenStore(ctx).getToken().getAccessToken();
            // refresh only when the stored token is still the one the caller had
            boolean matches = Objects.equals(actual, expectedToken);
            // A failed refresh returns null rather than the old stored token.
            if (matches && !refreshCredentials(ctx)) {
                return null;
            }
        }
        return loadCachedConfig(ctx);
    }
}
