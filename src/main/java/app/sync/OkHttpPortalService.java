package app.sync;

import android.content.Context;

import app.net.EpubException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import jp.galnorex.kreader.android.epub.support.KReaderLog;

import q6.u_2;
import q6.x_2;
import q6.z_2;

import util001.framework.init.AppStrings;

/**
 * Base for JSON API calls. It adds the Accept header, applies getTimeout() to the client and hands
 * 401 responses to handleTokenExpired.
 */
public abstract class OkHttpPortalService extends ApiClient {

	@Override
	ApiResultCode execute(x_2.a_2 builder, Context context, Object... params) throws EpubException {

		ApiResultCode result;
		builder.a("Accept", "application/json,*/*");

		x_2 request = builder.b();
		// ----- リクエストのログ出力 --- start -----
		{
			if (KReaderLog.enabled) {
				KReaderLog.info("AbstractOTPortalService method=" + request.f()
						+ ", url=" + request.h());
			}
			if (KReaderLog.enabled) {
				KReaderLog.info("AbstractOTPortalService header=" + request.d()
						+ ", body=" + request.a());
			}
		}
		// ----- リクエストのログ出力 --- end -----

		u_2 client = ClientHolder.getInstance().getClient().t()
				.b(getTimeout(), TimeUnit.MILLISECONDS)
				.c(getTimeout(), TimeUnit.MILLISECONDS)
				.d(getTimeout(), TimeUnit.MILLISECONDS)
				.a();
		try {
			z_2 response = client.u(request).b();
			int code = response.f();
			// A 401 never reaches processResponse. handleTokenExpired receives the original
			// builder and params instead.
			if (code == 401) {
				result = handleTokenExpired(builder, response, context, params);
			} else {
				result = processResponse(response, params);
				if (KReaderLog.enabled) {
					KReaderLog.debug("AbstractOkHttpPortalService request complete(" + response.f() + AppStrings.statusSuffix);
				}
			}
		} catch (IOException ex) {
			if (KReaderLog.enabled) {
				KReaderLog.error("failed to process request", ex);
			}
			// Network failures become EpubException, so no ApiResultCode is returned for them.
			throw new EpubException("failed to process request", ex);
		}
		return result;
	}

	@Override
	protected int getTimeout() {
		// 3 000 ms = 3 s by default. Subclasses override this to change all three client timeouts.
		return 3 * 1000;
	}
}
