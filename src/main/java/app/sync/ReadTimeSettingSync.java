/*
 * Fetches the reading-time setting and saves its boolean syncFlag in preferences. syncReadTime
 * checks for a stored token and then sends the GET request. processResponse maps HTTP status
 * codes, and only a 200 response reaches processJson.
 */
package app.sync;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.auth.token.TokenStore;
import okhttp3.Response;
import app.net.EpubException;

import jp.galnorex.kreader.android.epub.support.AppPreferences;

public class ReadTimeSettingSync extends AuthenticatedApiRequest {
	private Context context;

	ReadTimeSettingSync(Context context) {
		this.context = context;
	}

	@Override
	protected int getTimeout() {
		return 6000;
	}

	@Override
	protected ApiResultCode processJson(JSONObject responseJson, Object... exParams) {
		ApiResultCode resultCode = ApiResultCode.SUCCESS;

		// 同期フラグをパースして状態を保存
		try {
			// A missing or non-boolean syncFlag yields RESPONSE_PARSE_ERROR and leaves the saved
			// preference untouched.
			final boolean syncFlag = responseJson.getBoolean("syncFlag");
			AppPreferences.setReadingTimeSync(context, syncFlag);
		} catch (JSONException e) {
			// JSONの解析エラー
			resultCode = ApiResultCode.RESPONSE_PARSE_ERROR;
		}

		return resultCode;
	}

	@Override
	protected ApiResultCode processResponse(Response httpResponse, Object... exParams) throws EpubException {
		int statusCode = getResponseCode(httpResponse, context);
		switch (statusCode) {
			case 200:
				return super.processResponse(httpResponse, exParams);
			// A 408 status is reported as SERVER_MAINTENANCE. Every status other than 200 and 408
			// becomes UNEXPECTED_ERROR.
			case 408:
				return ApiResultCode.SERVER_MAINTENANCE;
			default:
				return ApiResultCode.UNEXPECTED_ERROR;
		}
	}

	/**
	 * 読書時間の設定を取得する。トークンが無い場合は LOGIN_FAILED を返す。
	 */
	public ApiResultCode syncReadTime() throws EpubException
	{
		// Without a token, no request is sent at all.
		if (!new TokenStore(context).hasToken())
		{
			return ApiResultCode.LOGIN_FAILED;
		}

		String urlString = ApiClient.withBaseUrl("/epubapi/my/readtime/setting");
		ApiResultCode result;
		result = get(urlString, null, context);

		return result;
	}
}
