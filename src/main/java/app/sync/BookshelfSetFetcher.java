/*
 * Posts the parameter map held by BookshelfSetPreferenceActivity to the v2 bookshelf-set endpoint
 * through the authenticated request base. It maps the HTTP status to an ApiResultCode, and only a
 * 200 response is passed to the base class for body handling.
 */
package app.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSetPreferenceActivity;
import okhttp3.Response;
import app.net.EpubException;

public class BookshelfSetFetcher extends AuthenticatedApiRequest
{
	private Map params;
	private final Context context;

	BookshelfSetFetcher(final Context context, final SQLiteDatabase db)
	{
		// Captures whatever map the static field holds when this object is built, so a later
		// reassignment of that field is not seen by this instance.
		this.params = BookshelfSetPreferenceActivity.params;
		this.context = context;
	}

	@Override
	protected int getTimeout()
	{
		return 6000;
	}

	@Override
	protected ApiResultCode processResponse(final Response response,
			final Object... params) throws EpubException
	{
		final int status = response.code();

		switch (status) {
		case 200:
			return super.processResponse(response, params);
		case 401:
			return ApiResultCode.LOGIN_FAILED;
		default:
			return ApiResultCode.UNEXPECTED_ERROR;
		}
	}

	public ApiResultCode fetchBookshelfSet() throws EpubException {
		String url = ApiClient.withBaseUrl("/epubapi/my/bookshelfset/v2");
		return post2(url, this.params, this.context);
	}
}
