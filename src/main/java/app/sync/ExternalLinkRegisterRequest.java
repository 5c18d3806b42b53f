/*
 * Registers one product in the external link list through a PUT sent as a POST with a _method
 * field, and reports the outcome as a map holding a status code string and a JSON result string.
 * processResponse turns the HTTP status into an ApiResultCode and fills the shared map.
 * parseStream reads the result code from the JSON body and keeps its message text for the 400
 * case.
 */
package app.sync;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.JsonUtils;
import okhttp3.Response;

/**
 * 書籍を外部リンク書籍管理に登録するリクエストを生成する
 */
public class ExternalLinkRegisterRequest extends AuthenticatedApiRequest {

    private final String productId;
    private final Context context;

    /**
     * Created once per request object and returned by sendRegistration, so a second call
     * overwrites the same "code" and "result" entries.
     */
    private Map params;

    private String errorCode;

    public ExternalLinkRegisterRequest(Context context, String dlProductCode) {
        this.productId = dlProductCode;
        this.context = context;
        this.params = new HashMap();
    }

    @Override
    protected ApiResultCode processResponse(Response response, Object... params) {
        // The status is stored with a "P" suffix, for example 409 becomes "409P".
        this.params.put("code", response.code() + "P");
        switch (response.code()) {
            case 200:
                try {
                    this.params.put("result", response.body().string());
                } catch (IOException e) {
                    // If the body cannot be read, the result falls back to the generic error_code
                    // 0000 JSON and the call counts as UNEXPECTED_ERROR.
                    this.params.put("result", "{\"error_code\":\"0000\"}");
                    return ApiResultCode.UNEXPECTED_ERROR;
                }
                return ApiResultCode.SUCCESS;
            case 400:
                // Embeds whatever parseStream last read from the message field; errorCode starts
                // as null, so without an earlier parseStream the text null is embedded.
                this.params.put("result", "{\"error_code\":\"" + errorCode + "\"}");
                return ApiResultCode.INPUT_VALIDATION_ERRORS;
            case 404:
                this.params.put("result", "{\"error_code\":\"0000\"}");
                return ApiResultCode.PRODUCT_NOT_FOUND;
            case 409:
                this.params.put("result", "{\"error_code\":\"0000\"}");
                return ApiResultCode.ALREADY_REGISTERED;
            default:
                this.params.put("result", "{\"error_code\":\"0000\"}");
                return ApiResultCode.UNEXPECTED_ERROR;
        }
    }

    @Override
    protected int getTimeout() {
        return 6000;
    }

    @Override
    public ApiResultCode parseStream(InputStream data, Object... params)
            throws EpubException {
        JSONObject json = JsonUtils.readJsonObject(data);
        ApiResultCode code = ApiClient.parseResultCode(json);
        errorCode = json.optString("message");
        return code;
    }

    /**
     * 外部リンク書籍登録
     *
     * @return 外部リンク書籍登録APIのレスポンスコードに一致するParams.
     * @throws EpubException
     */
    public Map sendRegistration() throws EpubException {
        String locateUrl = UrlBuilder
                .getExternalLinkProductsUrl(context);
        Map requestParams = new HashMap();
        requestParams.put("_method", "PUT");
        requestParams.put("externalLinkProduct", productId);
        post2(locateUrl, requestParams, context);
        return params;
    }
}
