/*
 * Clears the reading-time setting on the server through an authenticated request and maps the HTTP
 * status to a result code: 200 is success, 409 a conflict and anything else an unexpected error.
 */
package app.sync;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;
import app.net.EpubException;

public class ReadTimeSettingDeleteRequest extends AuthenticatedApiRequest {
    private Context context;

    ReadTimeSettingDeleteRequest(Context context) {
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

    /**
     * 読書時間設定を解除するAPI
     *
     * @return 処理結果コード
     * @throws EpubException リクエスト処理中の例外
     */
    public ApiResultCode deleteReadTimeSetting() throws EpubException {
        String url = ApiClient.withBaseUrl("/epubapi/my/readtime/setting");

        Map<String, String> data = new HashMap<String, String>();
        // The call goes out as a POST, and the "_method" form field carries DELETE as a method
        // override for the server.
        data.put("_method", "DELETE");
        return post2(url, data, context);

    }

}
