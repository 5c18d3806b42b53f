/*
 * Posts a count request for each UUID in a caller-owned list, one after another, removing each
 * UUID as it is sent. submit starts the chain with the head of the list, or with an empty UUID if
 * the list is empty. Each HTTP 200 in processResponse calls prepareNext, which takes the next UUID
 * and calls submit again. The chain therefore recurses until the list runs out and SUCCESS comes
 * back up. On a non-200 status or an exception, the current UUID is appended back to the list, so
 * getUuids returns what still needs retrying.
 */
package app.sync;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import app.net.EpubException;

/**
 * <pre>
 * Posted information retrieval request.
 * </pre>
 */
public class SnsCountRequest extends AuthenticatedApiRequest {
    /**
     * Shared with the caller and changed in place: UUIDs are removed from the front as requests go
     * out and appended to the end on failure.
     */
    private List uuids;
    private Context context;
    private String currentUuid;
    private String url;
    private Map params;
    /**
     * Holds the result of the nested submit so that processResponse can return it after
     * prepareNext.
     */
    private ApiResultCode nextResult;

    /**
     * Constructor
     */
    SnsCountRequest(List uuids, Context context) {
        this.context = context;
        this.uuids = uuids;
        this.currentUuid = null;
        this.url  = null;
        this.params = null;
    }

    private void prepareNext() throws EpubException {
        try {
            if (null != uuids && 0 < uuids.size()) {
                // Example with the list [a, b]: submit sends a; a's 200 response removes b here
                // and submits it; b's 200 finds the list empty and yields SUCCESS up through both
                // calls.
                String uuid = (String) uuids.remove(0);
                url = String.format(ApiClient.withBaseUrl("/epubapi/snspost/%1$s/count"), uuid);
                params = new HashMap();
                params.put("uuid", uuid);
                currentUuid = uuid;
                nextResult = submit();
            } else {
                // リクエスト処理終了
                url  = null;
                params   = null;
                nextResult = ApiResultCode.SUCCESS;
            }
        } catch(Exception e) {
            // リクエストの生成でエラーが発生した場合、最上位に処理をもどす。
            throw new EpubException(e);
        }
    }

    @Override
    protected int getTimeout() {
        return 70 * 1000;
    }

    @Override
    protected ApiResultCode processResponse(
            Response response, Object... parameters) throws EpubException {
        ApiResultCode result;

        int statusCode = response.code();
        switch (statusCode) {
            case HttpURLConnection.HTTP_OK:
                prepareNext();
                result = nextResult;
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                // The failed UUID goes to the end of the list, so retry order can differ from the
                // original order. 404 maps to PRODUCT_NOT_FOUND, 408 to SERVER_MAINTENANCE, and
                // any other non-200 status to UNEXPECTED_ERROR.
                uuids.add(currentUuid);
                result = ApiResultCode.PRODUCT_NOT_FOUND;
                break;
            case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                uuids.add(currentUuid);
                result = ApiResultCode.SERVER_MAINTENANCE;
                break;
            default:
                uuids.add(currentUuid);
                result = ApiResultCode.UNEXPECTED_ERROR;
                break;
        }

        return result;
    }

    /**
     * <pre>
     * リクエストが失敗した場合の再試行リクエストリストを返します。
     * </pre>
     *
     * @return 再試行リクエストリスト
     */
    public List getUuids() {
        return uuids;
    }

    /**
     * <pre>
     * リクエスト処理方法を定義します。
     * </pre>
     *
     * @return 成功可否結果
     * @throws EpubException
     */
    public ApiResultCode submit()  throws EpubException {
        try {
            // After prepareNext sets url and params, the nested submit takes this branch. On the
            // first call url is null, so the request is built from the head of the list.
            if(null != this.url){
                return post2(this.url, this.params, context);
            } else {
                // url が未設定の場合はリストの先頭の uuid でリクエストを生成する。
                String currentUuid = "";
                if(null != uuids && 0 < uuids.size()){
                    currentUuid = (String) uuids.remove(0);
                }else {
                    currentUuid= "";
                }

                String startUrl = String.format(ApiClient.withBaseUrl("/epubapi/snspost/%1$s/count"), currentUuid);
                Map params = new HashMap();
                params.put("uuid", currentUuid);
                this.currentUuid = currentUuid;

                return post2(startUrl, params, context);
            }
        } catch(Exception e) {
            // エラーが発生した場合、処理中の uuid をリストに戻して最上位に処理をもどす。
            if (!uuids.contains(currentUuid)) {
                uuids.add(currentUuid);
            }
            throw e;
        }
    }
}
