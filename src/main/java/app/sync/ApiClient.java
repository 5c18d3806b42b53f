package app.sync;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.EpubException;
import app.net.EpubMessageException;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import q6.o_2;
import q6.t_2;
import q6.u_2;
import q6.x_2;
import q6.y_2;
import q6.z_2;
import util001.framework.init.AppStrings;

public abstract class ApiClient {

	static class ClientHolder {

		static ClientHolder INSTANCE = new ClientHolder();

		private u_2 client = new u_2.b_2().a();

		private ClientHolder() {

		}

		static ClientHolder getInstance() {
			return INSTANCE;
		}

		u_2 getClient() {
			return this.client;
		}
	}

	public static String withBaseUrl(String path) {

		StringBuilder sb = new StringBuilder();

		if (path.startsWith(AppStrings.baseUrl)) {
			return sb.append(path).toString();
		}

		sb.append(AppStrings.baseUrl);

		return sb.append(path).toString();
	}

	protected static ApiResultCode parseResultCode(JSONObject json)
			throws EpubException {

		String code = json.optString("code", null);

		if (code == null || code.equals("null")) {
			return ApiResultCode.SUCCESS;
		}

		ApiResultCode resultCode = ApiResultCode.fromCode(code);

		if (resultCode == null) {
			throw new EpubException("unexpected result code: " + code);
		}

		return resultCode;
	}

	private String encodeParams(Map params)
			throws UnsupportedEncodingException {
		Iterator iterator = params.keySet().iterator();

		String encodedParams = "";
		while (iterator.hasNext()) {
			String key = (String) iterator.next();

			if (!EpubTextUtils.isNullOrEmpty(encodedParams)) {
				encodedParams += "&";
			}

			String value = EpubTextUtils
					.isNullOrEmpty((String) params.get(key)) ? "" : (String) params
					.get(key);
			encodedParams += URLEncoder.encode(key, "UTF-8") + "="
					+ URLEncoder.encode(value, "UTF-8");
		}

		return encodedParams;
	}

	ApiResultCode execute3(x_2.a_2 builder2,
			Context context, Object... params) throws EpubException {

		builder2.c("Accept", "application/json,*/*");

		builder2.c("X-BW-ANDROID-EPUB-APP", "true");

		if (AppPreferences.hasAccumulateUserStateCookies(context)) {
			String cookies = AppPreferences
					.getAccumulateUserStateCookies(context);
			KReaderLog.verbose(this.getClass().getSimpleName()
					+ " set-cookies");
			builder2.c("Cookie", cookies);
		}

		x_2 request = builder2.b();

		if (KReaderLog.enabled) {
			KReaderLog
					.info(this.getClass().getSimpleName() + " method="
							+ request.f() + ", url=" + request.h());
		}

		u_2 httpClient = ClientHolder.getInstance().getClient()
				.t()
				.b(getTimeout(), TimeUnit.MILLISECONDS)
				.c(getEffectiveTimeout(), TimeUnit.MILLISECONDS)
				.d(getEffectiveTimeout(), TimeUnit.MILLISECONDS).a();

		try {
			z_2 response = httpClient.u(request)
					.b();

			if (KReaderLog.enabled) {
				KReaderLog.debug(this.getClass().getSimpleName()
						+ " : request complete (" + response.f()
						+ AppStrings.suffix);
			}

			if (response.f() == 401) {
				return handleTokenExpired(builder2, response, context, params);
			}

			ApiResultCode resultCode = processResponse(response, params);

			if (KReaderLog.enabled
					&& resultCode != null) {
				KReaderLog.debug(this.getClass().getSimpleName()
						+ " : processResponse (" + resultCode.name()
						+ AppStrings.suffix);
			}

			return resultCode;

		} catch (SocketTimeoutException e) {
			if (KReaderLog.enabled) {
				KReaderLog.error("failed to socket timeout", e);
			}
			throw new EpubException("SocketTimeout", e);
		} catch (IOException e) {
			if (KReaderLog.enabled) {
				KReaderLog.error("failed to process request", e);
			}
			throw new EpubException("failed to process request", e);
		}
	}

	public ApiResultCode get(String path, Map params,
			Context context, Object... objects) throws EpubException {

		if (!NetworkUtils.isNetworkAvailable(context)) {
			throw new EpubMessageException("device is off-line");
		}

		String requestParams = "";

		try {

			if (params != null) {
				requestParams += encodeParams(params);
			}

		} catch (UnsupportedEncodingException e) {
			throw new EpubException();
		}

		x_2.a_2 builder = new x_2.a_2();

		builder.h(buildUrl(path, requestParams, context));

		return execute3(builder, context, objects);

	}

	protected int getTimeout() {
		return 20000;
	}

	// In debug builds a preference can force a 408 (request timeout) status.
	protected int getResponseCode(z_2 response, Context context) {
		if (KReaderLog.enabled
				&& AppPreferences.isDebugTimeoutEnabled(context)) {
			return 408;
		}
		return response.f();
	}

	protected int getEffectiveTimeout() {
		int timeout = getTimeout();
		if (timeout < 5000) {
			return 5000;
		}
		return getTimeout();
	}

	ApiResultCode handleTokenExpired(
			x_2.a_2 builder, z_2 response,
			Context context, Object... params) throws EpubException {
		if (KReaderLog.enabled){
			KReaderLog.debug("token is expired");
		}

		return ApiResultCode.LOGIN_FAILED;
	}

	public String buildUrl(String path, String requestParams,
			Context context) {
		StringBuilder sb = new StringBuilder();

		sb.append(UrlBuilder.resolveUrl(path, context));

		sb.append(requestParams);

		return sb.toString();
	}

	public ApiResultCode post2(String path, Map params,
			Context context, Object... params2) throws EpubException {

		if (!NetworkUtils.isNetworkAvailable(context)) {
			throw new EpubMessageException("device is off-line");
		}

		o_2.a_2 builder = new o_2.a_2();

		y_2 requestBody;

		if (params == null) {

			requestBody = y_2.c(null, new byte[0]);

		} else {
			Iterator iterator = params.entrySet().iterator();

			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();

				if (entry == null) {
					continue;
				}

				if (entry.getKey() == null) {
					continue;
				}

				if (entry.getValue() == null) {
					continue;
				}

				builder.a((String) entry.getKey(),
						(String) entry.getValue());
			}

			requestBody = builder.b();
		}

		x_2.a_2 requestBuilder = new x_2.a_2();

		requestBuilder.h(buildUrl(path, "", context)).f(
				requestBody);

		return execute3(requestBuilder, context, params2);
	}

	ApiResultCode postBody(String path, y_2 requestBody,
			Context context, Object... params2) throws EpubException {

		if (!NetworkUtils.isNetworkAvailable(context)) {
			throw new EpubMessageException("device is off-line");
		}

		final x_2.a_2 builder = new x_2.a_2();

		builder.h(buildUrl(path, "", context)).f(
				requestBody);

		return execute3(builder, context, params2);
	}

	protected ApiResultCode processJson(JSONObject json,
			Object... params) throws EpubException, JSONException {

		final ApiResultCode resultCode = parseResultCode(json);
		return resultCode;
	}

	protected ApiResultCode processResponse(
			z_2 response, Object... params) throws EpubException {

		InputStream contentInputStream = response.b().b();

		return parseStream(contentInputStream, params);
	}

	public ApiResultCode parseStream(InputStream contentInputStream,
			Object... params) throws EpubException {

		JSONObject json = JsonUtils.readJsonObject(contentInputStream);

		final ApiResultCode resultCode = parseResultCode(json);

		if (resultCode == ApiResultCode.SUCCESS) {
			try {
				return processJson(json, params);
			} catch (JSONException e) {
				if (KReaderLog.enabled) {
					KReaderLog.debug("JSON parse error.", e);
				}
				throw new EpubException(e);
			}
		} else {
			return resultCode;
		}
	}

	public static final t_2 JSON_MEDIA_TYPE = t_2
			.b("application/json; charset=utf-8");

}
