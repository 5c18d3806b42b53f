/*
 * Fetches the server's current and recommended version strings for the device's OS version. The
 * endpoint path is chosen once, at class load, from the build variant. fetch appends the device OS
 * version as a query parameter and sends a GET through ApiClient. Response handling is narrowed
 * here so that only HTTP 200 reaches JSON parsing, which fills the public fields.
 */
package app.sync;

import android.content.Context;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Response;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.AndroidDeviceInfo;
import jp.galnorex.kreader.android.epub.support.BuildVariant;

/**
 * <pre>
 * OS version retrieval request.
 * </pre>
 */
public class OsVersionRequest extends ApiClient {
    public String version;
    public String recommendedVersion;

    /**
     * Computed during class initialization, so the variant checks run only once per process.
     */
    private static String osVersionPath = selectPath();

    /**
     * Constructor
     */
    public OsVersionRequest() {
    }

    private static String selectPath() {
        String endPoint;
        // TW is checked before TH, and any other variant falls back to the EPUB reader path.
        if (BuildVariant.isTwBuild()) {
            endPoint = "/epubapi/readers/ANDROID_TW/osversion";
        } else if (BuildVariant.isThBuild()) {
            endPoint = "/epubapi/readers/ANDROID_TH/osversion";
        } else {
            endPoint = "/epubapi/readers/ANDROID_EPUB/osversion";
        }

        return ApiClient.withBaseUrl(endPoint);
    }

    @Override
    protected int getTimeout() {
        return 1000;
    }

    /**
     * Any timeout under 3000 ms is raised to 3000. Because getTimeout returns 1000, this always
     * takes the first branch and yields 3000, never the superclass value.
     */
    @Override
    protected int getEffectiveTimeout() {
        int timeout = getTimeout();
        if (timeout < 3000) {
            timeout = 3000;
        } else {
            timeout = super.getEffectiveTimeout();
        }

        return timeout;
    }

    @Override
    protected ApiResultCode processJson(JSONObject jsonObject, Object... parameters) throws EpubException {
        try {
            version = jsonObject.getString("version");
            recommendedVersion = jsonObject.getString("recommendedVersion");
        } catch (JSONException e) {
            // Raised when either key is missing, not only version. The JSONException is wrapped as
            // the cause.
            throw new EpubException("item 'verrsion' is missing", e);
        }

        return ApiResultCode.SUCCESS;
    }

    @Override
    protected ApiResultCode processResponse(Response response, Object... params)
            throws EpubException {
        ApiResultCode result;

        int statusCode = response.code();

        switch (statusCode) {
            case HttpURLConnection.HTTP_OK:
                result = super.processResponse(response, params);
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                // A 404 maps to E99001_DATA_NOT_FOUND without reading the body. Every status other
                // than 200 and 404 becomes UNEXPECTED_ERROR.
                result = ApiResultCode.E99001_DATA_NOT_FOUND;
                break;
            default:
                result = ApiResultCode.UNEXPECTED_ERROR;
                break;
        }

        return result;
    }

    public ApiResultCode fetch(Context context) throws EpubException {
        // The OS version is concatenated into the query string without URL encoding.
        return get(osVersionPath +
                "?osVersionName=" + AndroidDeviceInfo.getOsVersion(),
                null, context);
    }

}
