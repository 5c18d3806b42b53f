/*
 * Shared base for request code that retries after an HTTP 401 and gets a new AccessToken through
 * the Authenticator held by DownloadServices; canRetry gates each retry by status and count.
 */
package app.download;

import android.content.Context;

import jp.galnorex.kreader.android.epub.support.ApplicationStatus;

import app.auth.token.AccessToken;

import app.exceptions.AssetNotFoundException;
import app.exceptions.AuthException;

abstract class BaseAuthorizer {

    protected int maxRetries() {
        return 1;
    }

    /**
     * With the default limit of 1, status 401 and retryCount 0 gives true, retryCount 1 gives
     * false, and any other status gives false.
     */
    protected final boolean canRetry(int statusCode, int retryCount) {
        if (statusCode != 401) {
            return false;
        }
        int limit = maxRetries();
        return retryCount < limit;
    }

    protected final AccessToken resolveAuthorization(Context ctx, String token)
            throws AuthException, AssetNotFoundException {
        // Contexts that are not an ApplicationStatus get null without calling the Authenticator.
        if (ctx instanceof ApplicationStatus) {
            DownloadServices services = DownloadServices.getInstance();
            return services.getAuthenticator().authenticate(ctx, token);
        }
        return null;
    }
}
