/*
 * Uploads the stored bookmarks of one book to the server under a PUT override. uploadBookmarks
 * builds a JSON body from bookmarkStore and posts it with the uuid through post2. processResponse
 * then maps the status to an ApiResultCode.
 */
package app.sync;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.db.ShelfDataStore;
import okhttp3.Response;
import app.books.api.Bookmark;
import app.net.EpubException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkUploadRequest extends AuthenticatedApiRequest {

	private final Context context;
	private final ShelfDataStore bookmarkStore;
	private final String uuid;

	BookmarkUploadRequest(Context context, ShelfDataStore bookmarkStore, String uuid) {
		this.context = context;
		this.bookmarkStore = bookmarkStore;
		this.uuid = uuid;
	}

	private String buildBookmarkJson() {
		JSONObject jsonData = new JSONObject();
		JSONArray array = new JSONArray();
		// Each bookmark becomes one object. If any put throws, array.put is skipped, so only that
		// bookmark is left out of the upload.
		for (Iterator iter = bookmarkStore.listFor(uuid).iterator(); iter.hasNext();) {
			Bookmark bookmark = (Bookmark) iter.next();
			JSONObject data = new JSONObject();
			try {
				// The number is sent as its string form, while page, name and date keep the types
				// their getters return.
				data.put("bookmarkNumber", bookmark.getNumber().toString());
				data.put("bookmarkPage", bookmark.getPage());
				data.put("bookmarkName", bookmark.getName());
				data.put("bookmarkDate", bookmark.getDate());
				// The pr key is written only when a value exists, so two bookmarks where only one
				// has pr give one four-key object and one five-key object.
				if (bookmark.getPr() != null) {
					data.put("pr", bookmark.getPr());
				}
				array.put(data);
			} catch (JSONException e) {
			}
		}
		try {
			jsonData.put("addingBookmarks", array);
		} catch (JSONException e) {
			// If attaching the array fails, an empty array is tried instead so the key is still
			// present; an empty bookmark list yields the same {"addingBookmarks":[]}.
			try {
				jsonData.put("addingBookmarks", new JSONArray());
			} catch (JSONException e1) {
			}
		}
		return jsonData.toString();
	}
	
	@Override
	protected int getTimeout() {
		return 6000;
	}

	@Override
	protected ApiResultCode processResponse(Response response, Object... args) {
		// The status goes through getResponseCode rather than being read raw. Any code not
		// listed is reported as PRODUCT_NOT_FOUND.
		switch (getResponseCode(response, context)) {
			case 200:
				return ApiResultCode.SUCCESS;
			case 400:
				return ApiResultCode.INPUT_VALIDATION_ERRORS;
			case 408:
				return ApiResultCode.SERVER_MAINTENANCE;
			default:
				return ApiResultCode.PRODUCT_NOT_FOUND;
		}
	}

	public ApiResultCode uploadBookmarks() throws EpubException {
		String path = String.format(ApiClient.withBaseUrl(ApiPaths.bookmarkPath), uuid);
		Map params = new HashMap();
		params.put("_method", "PUT");
		params.put("uuid", uuid);
		params.put("bookmarkInfo", buildBookmarkJson());
		return post2(path, params, context);
	}
}
