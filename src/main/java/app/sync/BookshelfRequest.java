/*
 * Downloads one bookshelf set and returns it as a BookshelfEntry. fetch builds the URL and calls
 * the inherited get, and parseStream stores the parsed result in the bookshelf field, which fetch
 * returns once get reports SUCCESS. Statuses other than 200 are thrown from processResponse
 * instead of returned.
 */
package app.sync;

import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

import app.books.api.BookshelfEntry;
import okhttp3.Response;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

public class BookshelfRequest extends AuthenticatedApiRequest {

	private final String shelfSetId;
	private final Context context;
	private BookshelfEntry bookshelf = null;
	private boolean useDefaultPath;

	BookshelfRequest(Context ctx, String shelfSetId, boolean useDefaultPath) {
		context              = ctx;
		this.shelfSetId      = shelfSetId;
		this.useDefaultPath  = useDefaultPath;
	}

	@Override
	protected int getTimeout() {
		return 6000;
	}

	@Override
	protected ApiResultCode processResponse(Response response, Object... params)
			throws EpubException {

		switch (response.code()) {
			case HttpURLConnection.HTTP_OK:
				return super.processResponse(response, params);

			case HttpURLConnection.HTTP_NOT_FOUND:
				// A 404 becomes BOOKSHELF_NOT_FOUND and every other non-200 status is thrown as
				// LOGIN_FAILED, so callers of fetch see both as exceptions.
				throw new EpubException("", ApiResultCode.BOOKSHELF_NOT_FOUND);

			default:
				throw new EpubException("", ApiResultCode.LOGIN_FAILED);
		}
	}

	@Override
	public ApiResultCode parseStream(InputStream in, Object... params)
			throws EpubException {

		JSONObject json = JsonUtils.readJsonObject(in);

		// パースエラーチェック
		try {
			// A parse failure returns RESPONSE_PARSE_ERROR and leaves bookshelf as it was.
			bookshelf = BookshelfEntry.parse(json);
		} catch (Exception e) {
			if (KReaderLog.enabled) KReaderLog.info("faild bookshelf transfer : " + e.getMessage());
			return ApiResultCode.RESPONSE_PARSE_ERROR;
		}

		return ApiResultCode.SUCCESS;
	}



	public BookshelfEntry fetch() throws EpubException {

		// useDefaultPath picks the configured path; otherwise the fixed v2 endpoint is used, with
		// the set id appended as the setId query parameter.
		String targetAPIUrl = useDefaultPath ? ApiPaths.bookshelfSetPath : "/epubapi/my/bookshelfset/v2";
		ApiResultCode resultCode = get(ApiClient.withBaseUrl(targetAPIUrl) + "?setId=" + shelfSetId,
				null, context);
		if (!ApiResultCode.SUCCESS.equals(resultCode)) {
			throw new EpubException("failed bookshelfList", resultCode);
		}
		return bookshelf;
	}
}
