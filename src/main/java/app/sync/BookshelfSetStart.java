/*
 * Opens a bookshelf-set transaction on the server for the given set id and transaction id. It maps
 * the response status straight to a result code without reading the body.
 */
package app.sync;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;
import app.net.EpubException;

public class BookshelfSetStart extends AuthenticatedApiRequest {
    private Context context;
    private String setId;
    private String tranId;

    BookshelfSetStart(String setId, String transactionId, Context context) {
        super();
        this.context = context;
        this.setId = setId;
        this.tranId = transactionId;
    }

    @Override
    protected int getTimeout() {
        return 6000;
    }

    @Override
    protected ApiResultCode processResponse(Response httpResponse, Object... params) {
        switch (httpResponse.code()) {
            case HttpURLConnection.HTTP_OK:
                return ApiResultCode.SUCCESS;
            case HttpURLConnection.HTTP_BAD_REQUEST:
                return ApiResultCode.INPUT_VALIDATION_ERRORS;
            case HttpURLConnection.HTTP_CONFLICT:
                return ApiResultCode.ALREADY_REGISTERED;
            default:
                return ApiResultCode.UNEXPECTED_ERROR;
        }
    }

    public ApiResultCode startTransaction() throws EpubException {
        String url = ApiClient.withBaseUrl("/epubapi/my/bookshelfset/v2/transaction/start");
        Map<String, String> params = new HashMap<String, String>();
        // The request is sent by post2, and this field asks the server to treat it as a PUT.
        params.put("_method", "PUT");
        params.put("setId", this.setId);
        params.put("tranId", this.tranId);
        return post2(url, params, this.context);
    }
}
