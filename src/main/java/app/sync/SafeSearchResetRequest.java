/*
 * Asks the server whether this device's child safe-search filter can be reset. execute fills the
 * device UUID into the endpoint and issues a GET. processResponse throws for any non-200 status
 * and otherwise defers to the inherited handling, and parseStream reads the isResettable flag from
 * the JSON body.
 */
package app.sync;

import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

import okhttp3.Response;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

/**
 * 子供向けフィルターの初期化API
 */

public class SafeSearchResetRequest extends AuthenticatedApiRequest {

	private Context context;

	SafeSearchResetRequest(Context context) {
		this.context = context;
	}

	@Override
	protected int getTimeout() {
		return 6000;
	}

	@Override
	protected ApiResultCode processResponse(Response response, Object... objects)
			throws EpubException {

		int statusCode = response.code();

		if (statusCode != HttpURLConnection.HTTP_OK) {
			throw new EpubException("", ApiResultCode.UNEXPECTED_ERROR);
		}

		return super.processResponse(response, objects);
	}

	@Override
	public ApiResultCode parseStream(InputStream in, Object... params)
			throws EpubException {

		// readJsonObject sits outside the try, so its failures are not converted to
		// RESPONSE_PARSE_ERROR.
		JSONObject json = JsonUtils.readJsonObject(in);
		try {
			// A missing flag counts as false, so SUCCESS needs an explicit true; false yields
			// UNEXPECTED_ERROR, the same code thrown for non-200 statuses.
			boolean isResettable = JsonUtils.optBoolean("isResettable", false, json);
			if (!isResettable) {
				return ApiResultCode.UNEXPECTED_ERROR;
			}
		} catch (Exception e) {
			if (KReaderLog.enabled) KReaderLog.info("faild reset SafeSearch : " + e.getMessage());
			return ApiResultCode.RESPONSE_PARSE_ERROR;
		}

		return ApiResultCode.SUCCESS;
	}

	public ApiResultCode execute() throws EpubException {
		String url = UrlBuilder.buildApiUrl("/api/terminal/%s/setting/safesearch", context);
		String uuid = AppInitializer.getDeviceUuid(context);
		return get(String.format(url, uuid), null, context);
	}
}
