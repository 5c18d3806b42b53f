package app.sync;

import android.content.Context;

import java.io.InputStream;

/**
 * uuidを送信するリクエスト
 */
public class UuidStatusRequest extends AuthenticatedApiRequest {
    private String path = ApiClient.withBaseUrl(ApiPaths.depotBooksPath);
    private Context context;
    private String[] uuids;

    /**
     * uuids must not be null. An empty array sends a body with no pairs.
     */
    UuidStatusRequest(final String[] uuids, final Context context) {
        this.context = context;
        this.uuids = uuids;
    }

    @Override
    protected int getTimeout() {
        // 6 * 1000 gives 6000.
        return 6 * 1000;
    }

    /**
     * 親クラスにあるパーサーを優先させる
     */
    @Override
    public ResultCode parseStream(final InputStream is, final Object... otherParams) throws EpubException {
        return super.parseStream(is, otherParams);
    }

    /**
     * uuidを送信するHTTPリクエストを行う。
     */
    ResultCode sendUuidRequest() {
        q6.o_2.a_2 pairs = new q6.o_2.a_2();
        int counter = 0;
        // Together with the loop, this passes every uuid in array order under the key "uuid".
        if (counter < uuids.length) {
            pairs.a("uuid", uuids[counter]);
            counter++;
        }
        while (counter < uuids.length) {
            pairs.a("uuid", uuids[counter]);
            counter++;
        }
        q6.o_2 body = pairs.b();
        try {
            return postBody(path, body, context);
        } catch (EpubException e) {
            return ResultCode.NETWORK_ERROR;
        }
    }
}
