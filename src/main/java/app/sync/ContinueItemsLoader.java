/*
 * Loads the continuation items for a set and returns them in a map created by load. A 200 response
 * is read as a JSON array, and each element becomes a StoreProduct in a list stored under
 * "result". For a 404, when the data source is a BookDatabase, the local next-series books are
 * used as "result" if there are any. Otherwise the response's "message" is stored under
 * "errorMessage". The map travels through the calls as the first element of load's argument array,
 * and processResponse adds the status code as a second argument so parseStream can choose the
 * parser. Any other status throws an EpubException carrying the code.
 */
package app.sync;

import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.db.BookDatabase;
import app.db.BookshelfStore2;
import okhttp3.Response;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import store.item.StoreProduct;

public class ContinueItemsLoader extends ApiClient {
    private BookshelfStore2 dataSource;
    private String setId;

    private ApiResultCode parseItems(JSONArray jsonArray, Object... params) throws JSONException {
        // params[0] is the argument array passed on from processResponse. Its first element is the
        // result map created in load.
        Object[] args = (Object[])params[0];
        ArrayList<StoreProduct> products = new ArrayList<>();
        HashMap<String, Object> map = (HashMap)args[0];
        // A null array still yields an empty list under "result", so callers of a 200 response
        // always find the key.
        if (null == jsonArray) {
            map.put("result", products);
            return ApiResultCode.SUCCESS;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            products.add(new StoreProduct(jsonArray.getJSONObject(i)));
        }
        map.put("result", products);
        return ApiResultCode.SUCCESS;
    }

    @Override
    protected int getTimeout() {
        return 70000;
    }

    @Override
    public String buildUrl(String url, String requestParams, Context context) {
        return url;
    }

    @Override
    protected ApiResultCode processJson(JSONObject jsonObject, Object... params) throws JSONException {
        HashMap result = (HashMap)((Object[])params[0])[0];
        // A null body leaves the map without either key, so load's caller can receive an empty
        // map.
        if (jsonObject == null) {
            return ApiResultCode.SUCCESS;
        }
        if (this.dataSource instanceof BookDatabase) {
            List list = ((BookDatabase)this.dataSource).getNextSeriesBooks(this.setId);
            if (list != null && !list.isEmpty() && list.size() > 0) {
                result.put("result", list);
                return ApiResultCode.SUCCESS;
            }
            // getString throws a JSONException when "message" is absent, and parseStream wraps
            // that in an EpubException.
            result.put("errorMessage", jsonObject.getString("message"));
        }
        return ApiResultCode.SUCCESS;
    }

    @Override
    protected ApiResultCode processResponse(Response response, Object... params) throws EpubException {
        switch (response.code()) {
            case HttpURLConnection.HTTP_OK:
                // The status code is appended as a second argument so parseStream can read it from
                // params[1].
                return super.processResponse(response, params, response.code());
            case HttpURLConnection.HTTP_NOT_FOUND:
                return super.processResponse(response, params, response.code());
            default:
                throw new EpubException("faild to load continue items", response.code());
        }
    }

    @Override
    public ApiResultCode parseStream(InputStream inputStream, Object... params) throws EpubException {
        try {
            // params[1] holds the HTTP status code of the response
            switch (((Integer)params[1])) {
                case HttpURLConnection.HTTP_OK:
                    parseItems(JsonUtils.readJsonArray(inputStream), params);
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    processJson(JsonUtils.readJsonObject(inputStream), params);
                    break;
                default:
                    // processResponse in this class forwards only 200 and 404, so other codes do
                    // not reach this branch by that path.
                    throw new EpubException();
            }
        } catch (JSONException e) {
            if (KReaderLog.enabled) {
                KReaderLog.error("JSON parse error.", e);
            }
            throw new EpubException(e);
        }
        return ApiResultCode.SUCCESS;
    }

    /**
     * setId and dataSource are set before get because processJson reads them while the request is
     * being handled. The returned map is filled during get and holds "result", "errorMessage" or
     * neither.
     */
    public HashMap load(Context context, String setId, BookshelfStore2 store) throws EpubException {
        Object[] args = new Object[1];
        HashMap<String, Object> result = new HashMap<>();
        args[0] = result;
        this.setId = setId;
        this.dataSource = store;
        get(UrlBuilder.getContinueUrlFor(context, setId), null, context, args);
        return result;
    }
}
