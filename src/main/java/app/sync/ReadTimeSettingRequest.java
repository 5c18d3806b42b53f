/*
 * Sends an authenticated POST with no form data to the reading-time setting endpoint and reduces
 * the reply to a result code: 200 gives success, 409 a conflict and any other status an unexpected
 * error.
 */
package app.sync;

import android.content.Context;

import okhttp3.Response;
import app.net.EpubException;

public class ReadTimeSettingRequest extends AuthenticatedApiRequest {
    private Context context;

    ReadTimeSettingRequest(Context context) {
        this.context = context;
    }

    @Override
    protected int getTimeout() {
        return 6000;
    }

    @Override
    protected ApiResultCode processResponse(Response response, Object... params) {
        int statusCode = response.code();
        if (statusCode == 200) {
            return ApiResultCode.SUCCESS;
        } else if (statusCode == 409) {
            return ApiResultCode.E99002_CONFLICT;
        }
        return ApiResultCode.UNEXPECTED_ERROR;
    }

    ApiResultCode fetchReadTimeSetting() throws EpubException {
        String url = ApiClient.withBaseUrl("/epubapi/my/readtime/setting");
        return post2(url, null, context);
    }
}
