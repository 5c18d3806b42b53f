/*
 * Posts the stored uuids as repeated "uuid" form fields to the depot-books path. A network
 * exception becomes NETWORK_ERROR rather than being thrown.
 */
package app.sync;

import android.content.Context;

import java.io.InputStream;

import app.net.EpubException;

/**
 * uuidを送信するリクエスト
 */
public class UuidStatusRequest extends AuthenticatedApiRequest {
    /**
     * Resolved when the instance is created.
     */
    private String path = ApiClient.withBaseUrl(ApiPaths.depotBooksPath);
    private Context context;
    private String[] uuids;

    UuidStatusRequest(final String[] uuids, final Context context) {
        this.context = context;
        this.uuids = uuids;
    }

    @Override
    protected int getTimeout() {
        return 6 * 1000;
    }

    /**
     * 親クラスにあるパーサーを優先させる
     */
    @Override
    public ApiResultCode parseStream(final InputStream is, final Object... otherParams) throws EpubException {
        return super.parseStream(is, otherParams);
    }

    /**
     * uuidを送信するHTTPリクエストを行う。
     */
    ApiResultCode sendUuidRequest() {
        okhttp3.FormBody.Builder pairs = new okhttp3.FormBody.Builder();
        int counter = 0;
        // The first uuid is added here and the rest by the loop, so each entry is added once and
        // in order. Three uuids give three "uuid" fields, and an empty array gives an empty form.
        if (counter < uuids.length) {
            pairs.add("uuid", uuids[counter]);
            counter++;
        }
        while (counter < uuids.length) {
            pairs.add("uuid", uuids[counter]);
            counter++;
        }
        okhttp3.FormBody body = pairs.build();
        try {
            return postBody(path, body, context);
        } catch (EpubException e) {
            // The caller always gets a result code, never an EpubException.
            return ApiResultCode.NETWORK_ERROR;
        }
    }
}
