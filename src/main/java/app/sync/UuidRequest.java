/*
 * Sends a GET request with a uuid query parameter to the URL from UrlBuilder.getBookmeterUrl and
 * keeps the raw response text for getResponseBody. Only a 200 response reaches parseStream. Every
 * failure, including exceptions, is reported as UNEXPECTED_ERROR instead of being thrown.
 */
package app.sync;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;
import app.net.EpubException;

import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

public class UuidRequest extends ApiClient {

	private String responseBody;

	UuidRequest() {
	}
	
	@Override
	protected int getTimeout() {
		return 6000;
	}
	
	@Override
	protected int getEffectiveTimeout() {
		// The effective timeout is fixed at 3000 no matter what getTimeout returns.
		return 3000;
	}
	
	@Override
	protected ApiResultCode processResponse(Response httpResponse,
			Object... exParams) throws EpubException {
		int statusCode = httpResponse.code();
		switch (statusCode) {
		case 200:
			return super.processResponse(httpResponse, exParams);
		}
		return ApiResultCode.UNEXPECTED_ERROR;
	}
	
	@Override
	public ApiResultCode parseStream(InputStream stream, Object... exParams) {
		if (stream == null) {
			return ApiResultCode.UNEXPECTED_ERROR;
		}
		try {
			// A null stream, an empty body and a read error all give UNEXPECTED_ERROR. After an
			// empty body, responseBody holds that empty text.
			responseBody = EpubTextUtils.readStreamToString(stream);
			if (EpubTextUtils.isNullOrEmpty(responseBody)) {
				return ApiResultCode.UNEXPECTED_ERROR;
			}
			return ApiResultCode.SUCCESS;
		} catch (IOException e) {
			return ApiResultCode.UNEXPECTED_ERROR;
		}
	}
	
	ApiResultCode requestWithUuid(Context context, String uuid) {
		try {
			String baseUrl = UrlBuilder.getBookmeterUrl(context);
			// The uuid is appended unencoded, directly after the base URL.
			String params = "uuid=" + uuid;
			return get(baseUrl + params, null, context);
		} catch (EpubException e) {
			return ApiResultCode.UNEXPECTED_ERROR;
		}
	}
	
	String getResponseBody() {
		// This is null until a request's stream has been read; after a read error it keeps its
		// earlier value.
		return responseBody;
	}
}
