/*
 * Sends a batch of reading-progress entries to the read-progress list endpoint as a form POST. The
 * form carries a PUT override in the _method field. submit builds the URL and form fields from the
 * JSONArray given at construction. processResponse reduces the HTTP status to SUCCESS for 200,
 * INPUT_VALIDATION_ERRORS for 400, or UNEXPECTED_ERROR for anything else.
 */
package app.sync;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import okhttp3.Response;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import util001.framework.init.CA;

/**
 * <pre>
 * 読書量更新API
 * </pre>
 */
public class ReadingAmountRequest extends AuthenticatedApiRequest {
    private final JSONArray bookProgress;
    private final Context context;

    /**
     * Constructor
     */
    ReadingAmountRequest(Context context, JSONArray bookProgress) {
        this.bookProgress = bookProgress;
        this.context = context;
    }

    @Override
    protected int getTimeout() {
        // 6 * 1000 ms, which is a six-second request timeout.
        return 6 * 1000;
    }

    @Override
    protected ApiResultCode processResponse(
            Response response, Object... parameters) {
        int statusCode = response.code();
        switch (statusCode) {
            // Only the status code is checked; the response body is not read.
            case HttpURLConnection.HTTP_OK:
                return ApiResultCode.SUCCESS;
            case HttpURLConnection.HTTP_BAD_REQUEST:
                return ApiResultCode.INPUT_VALIDATION_ERRORS;
            default:
                return ApiResultCode.UNEXPECTED_ERROR;
        }
    }

    public ApiResultCode submit() throws EpubException {
        String url = String.format(ApiClient.withBaseUrl(ApiPaths.readProgressListPath));

        Map<String, String> params = new HashMap<String, String>();
        params.put("_method", "PUT");
        // The whole array is serialized into one JSON string and sent as a single form field.
        params.put("bookProgressJson", this.bookProgress.toString());

        if (KReaderLog.enabled) {
            KReaderLog.info("POST reading amount : " + url + CA.CA + this.bookProgress.toString());
        }

        return post2(url, params, context);
    }
}
