/*
 * Reports a failed download of a purchased file to the server's log endpoint. execute reads the
 * saved error report for the book and product type from app preferences, logs each pair when
 * logging is on, and posts it with post2. processResponse then maps the reply status to a result
 * code.
 */
package app.sync;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.Map;

import okhttp3.Response;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import util001.framework.init.AppStrings;

/**
 * 購入済みファイルダウンロード失敗時にエラーログ処理のトリガーとなる
 */
public class ContentDownloadFailureLogRequest extends AuthenticatedApiRequest {

	private Context context;
	private String bookId;
	private ProductInfo.ProductType productType;

	ContentDownloadFailureLogRequest(Context context, String bookId, ProductInfo.ProductType productType) {
		this.context = context;
		this.bookId = bookId;
		this.productType = productType;
	}

	@Override
	protected int getTimeout() {
		return 6000;
	}

	@Override
	protected ApiResultCode processResponse(Response response, Object... objects) {
		// Statuses are mapped to result codes and never thrown, and super.processResponse is not
		// called, so the response body is never read.
		switch (response.code()) {
			// Only 200 means the report was accepted; 400 and 401 get their own codes, and any
			// other status becomes UNEXPECTED_ERROR.
			case HttpURLConnection.HTTP_OK:				
				return ApiResultCode.SUCCESS;

			case HttpURLConnection.HTTP_BAD_REQUEST:				
				return ApiResultCode.INPUT_VALIDATION_ERRORS;

			case HttpURLConnection.HTTP_UNAUTHORIZED:				
				return ApiResultCode.LOGIN_FAILED;

			default:
				return ApiResultCode.UNEXPECTED_ERROR;
		}
	}

	public ApiResultCode execute() throws EpubException {
		String url = UrlBuilder.buildApiUrl("/api/log/ANDROID_EPUB/CONTENT_DL_FAILURE", context);
		// The report is looked up by book id and product type, so this request sends whatever was
		// saved earlier for that pair.
		Map<String, String> data = AppPreferences.getDownloadErrorReport(context, bookId, productType);
		if (KReaderLog.enabled) {
			for (Map.Entry<String, String> entry : data.entrySet()) {
				KReaderLog.warn(entry.getKey() + AppStrings.KEY_VALUE_SEPARATOR + entry.getValue());
			}
		}
		return post2(url, data, context);
	}
}
