/*
 * Posts a device report to a fixed reader-app endpoint, but only when the app's signature check
 * fails. A static initializer computes the enabled flag and resolves the endpoint once. send then
 * uses the one shared instance to post the terminal UUID, the access token if one is stored, the
 * app and OS versions, the platform and the device model.
 */
package app.sync;

import android.content.Context;
import android.os.Build;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import app.auth.token.TokenStore;
import app.license.SignatureVerifier;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.ThemeUtils;

public class ErrorReportUploader extends ApiClient {
    /**
     * True only for a non-debug build that runs the real configuration.
     */
    public static final boolean enabled;
    private static String endpoint;
    private static ErrorReportUploader instance = new ErrorReportUploader();

    static {
        boolean z;
        if (BuildVariant.isDebugBuild() || !BuildVariant.isRealConfig()) {
            z = false;
        } else {
            z = true;
        }
        enabled = z;
        endpoint = withBaseUrl("/epubapi/reader_app/ANDROID_EPUB");
    }

    @Override
    protected int getTimeout() {
        // Overrides the base client's timeout with 70000.
        return 70000;
    }

    public static void send(Context context) {
        TokenStore tokenPreferences = new TokenStore(context);
        // Nothing is sent when verifySignature returns true.
        if (!SignatureVerifier.verifySignature(context)) {
            Map<String, String> params = new HashMap<>();
            params.put("terminalUuid", AppInitializer.getDeviceUuid(context));
            if (tokenPreferences.hasToken()) {
                params.put("accessToken", tokenPreferences.getToken().getAccessToken());
            }
            params.put("appVersion", ThemeUtils.getVersionName(context));
            params.put("osVersion", Build.VERSION.RELEASE);
            params.put("platform", "Android");
            params.put("deviceName", Build.MODEL);
            try {
                // An EpubException from the post is caught and dropped, so send never passes it on
                // to its caller.
                instance.post2(endpoint, params, context);
            } catch (EpubException e) {
            }
        }
    }

    @Override
    public ApiResultCode parseStream(InputStream input, Object... params) {
        return ApiResultCode.SUCCESS;
    }
}
