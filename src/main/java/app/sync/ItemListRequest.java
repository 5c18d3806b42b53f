/*
 * Loads a list of related store products for one asin. loadItems passes a fresh list as the extra
 * argument to get on a shared static instance. A 200 response is handed on to ApiClient's
 * processResponse, and any other status throws. parseStream reads the body as a JSON array, and
 * parseItems appends one StoreProduct per element to that list, which loadItems returns.
 */
package app.sync;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;
import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import app.net.EpubException;
import store.item.StoreProduct;

import org.json.JSONArray;
import org.json.JSONException;

public class ItemListRequest extends ApiClient {
	private static ItemListRequest instance = new ItemListRequest();

	private ApiResultCode parseItems(JSONArray jsonItems, Object... args) throws JSONException {
		// args[0] must be the list given by loadItems; a null array leaves it empty and still
		// counts as success.
		List<StoreProduct> items = (List<StoreProduct>) args[0];
		if (jsonItems == null) return ApiResultCode.SUCCESS;
		for (int n = 0, size = jsonItems.length(); n < size; n++) {
			items.add(new StoreProduct(jsonItems.getJSONObject(n)));
		}
		return ApiResultCode.SUCCESS;
	}

	@Override
	protected int getTimeout() {
		return 70000;
	}

	@Override
	public String buildUrl(String path, String params, Context context) {
		return path;
	}

	@Override protected ApiResultCode processResponse(Response response, Object... args) throws EpubException {
		switch (response.code()) {
			case 200:
				return super.processResponse(response, args);
			default:
				if (KReaderLog.enabled) KReaderLog.error("failed to load related items");
				throw new EpubException("failed to load related items", response.code());
		}
	}

	@Override public ApiResultCode parseStream(InputStream stream, Object... args) throws EpubException {
		JSONArray json = JsonUtils.readJsonArray(stream);
		try {
			return parseItems(json, args);
			
		} catch (JSONException e) {
			if (KReaderLog.enabled) KReaderLog.warn("JSON parse error.", e);
			throw new EpubException(e);
		}
	}

	public List loadItems(Context context, String asin) throws EpubException {
		List items = new ArrayList();
		instance.get(UrlBuilder.getRelationByIdUrl(context, asin), null, context, items);
		return items;
	}
}
