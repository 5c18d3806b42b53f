/*
 * Asks the server to remove the markings of one book, identified by uuid. deleteMarkings puts the
 * uuid into the marking save path and sends a POST through post2 with _method set to DELETE.
 * processResponse then turns the status into an ApiResultCode.
 */
package app.sync;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.net.EpubException;
import okhttp3.Response;

/**
 * マーキングを削除する.
 * @see ApiPaths#markingMemoSavePath
 */
public class MarkingDeleteRequest extends AuthenticatedApiRequest {

	private Context context;
	private String uuid;

	MarkingDeleteRequest(final Context context, final String uuid) {
		this.context = context;
		this.uuid = uuid;
	}

	@Override
	protected int getTimeout() {
		// Timeout of 6000, below the 7000 that the marking download and upload requests use.
		return 6000;
	}

	@Override
	protected ApiResultCode processResponse(final Response response, final Object... args) {
		// The status is read through getResponseCode. Any status other than 200 or 408 maps to
		// PRODUCT_NOT_FOUND.
		switch(getResponseCode(response, context)) {
		case 200:
			return ApiResultCode.SUCCESS;
		case 408:
			return ApiResultCode.SERVER_MAINTENANCE;
		default:
			return ApiResultCode.PRODUCT_NOT_FOUND;
		}
	}

	@SuppressWarnings("unchecked")
	public ApiResultCode deleteMarkings() throws EpubException {
		// ApiPathsで既にパラメータが入っているので文字列をフォーマット.
		final String url = String.format(ApiClient.withBaseUrl(ApiPaths.markingMemoSavePath), uuid);
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("_method", "DELETE");
		return post2(url, params, context);
	}
}
