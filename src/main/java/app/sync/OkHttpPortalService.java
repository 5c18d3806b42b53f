/*
 * Sends a prepared request over the shared OkHttp client and hands the response to the subclass: a
 * 401 goes to handleTokenExpired with the original builder, any other status to processResponse.
 * Each call derives a client whose connect, read and write timeouts all equal getTimeout, 3
 * seconds unless a subclass overrides it.
 */
package app.sync;

import android.content.Context;

import app.net.EpubException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import jp.galnorex.kreader.android.epub.support.KReaderLog;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import util001.framework.init.AppStrings;

public abstract class OkHttpPortalService extends ApiClient {

	@Override
	ApiResultCode execute3(Request.Builder builder, Context context, Object... params) throws EpubException {

		ApiResultCode result;
		builder.header("Accept", "application/json,*/*");

		Request request = builder.build();
		// ----- リクエストのログ出力 --- start -----
		{
			if (KReaderLog.enabled) {
				KReaderLog.info("AbstractOTPortalService method=" + request.method()
						+ ", url=" + request.url());
			}
			if (KReaderLog.enabled) {
				KReaderLog.info("AbstractOTPortalService header=" + request.headers()
						+ ", body=" + request.body());
			}
		}
		// ----- リクエストのログ出力 --- end -----

		OkHttpClient client = ClientHolder.getInstance().getClient().newBuilder()
				.connectTimeout(getTimeout(), TimeUnit.MILLISECONDS)
				.readTimeout(getTimeout(), TimeUnit.MILLISECONDS)
				.writeTimeout(getTimeout(), TimeUnit.MILLISECONDS)
				.build();
		// try-with-resources closes the response when this block ends, so processResponse must
		// read the body before returning; an IOException from the call is logged and rethrown as
		// EpubException.
		try (Response response = client.newCall(request).execute()) {
			int code = response.code();
			if (code == 401) {
				result = handleTokenExpired(builder, response, context, params);
			} else {
				result = processResponse(response, params);
				if (KReaderLog.enabled) {
					KReaderLog.debug("AbstractOkHttpPortalService request complete(" + response.code() + AppStrings.statusSuffix);
				}
			}
		} catch (IOException ex) {
			if (KReaderLog.enabled) {
				KReaderLog.error("failed to process request", ex);
			}
			throw new EpubException("failed to process request", ex);
		}
		return result;
	}

	@Override
	protected int getTimeout() {
		return 3 * 1000;
	}
}
