/*
 * Deletes the bookmarks stored on the server for one book. deleteBookmarks fills the book's uuid
 * into the bookmark save path and posts it through post2 with a DELETE override, and
 * processResponse turns the HTTP status into an ApiResultCode.
 */
package app.sync;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;
import app.net.EpubException;

public class BookmarkDeleteRequest extends AuthenticatedApiRequest {

	private Context context;
	private String uuid;

	BookmarkDeleteRequest(Context context, String uuid) {
		this.context = context;
		this.uuid = uuid;
	}

	@Override
	protected int getTimeout() {
		return 6000;
	}

	/**
	 * Reads the raw status without getResponseCode, so a 400 is reported as PRODUCT_NOT_FOUND.
	 */
	@Override protected ApiResultCode processResponse(Response response, Object... args) {
		int status = response.code();
		switch (status) {
			case 200:
				return ApiResultCode.SUCCESS;
			case 408:
				return ApiResultCode.SERVER_MAINTENANCE;
			default:
				return ApiResultCode.PRODUCT_NOT_FOUND;
		}
	}

	public ApiResultCode deleteBookmarks() throws EpubException {
		String path = String.format(ApiClient.withBaseUrl(ApiPaths.bookmarkSavePath), uuid);
		Map params = new HashMap();
		// The request goes out through post2, so the delete is expressed only by this _method
		// parameter.
		params.put("_method", "DELETE");
		return post2(path, params, context);
	}
}
