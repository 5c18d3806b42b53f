/*
 * Sends a form POST carrying _method=PUT with setId and tranId to the v2 bookshelf-set endpoint,
 * and maps the response status to an ApiResultCode.
 */
package app.sync;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;
import app.net.EpubException;

public class BookshelfSetUpdater extends AuthenticatedApiRequest
{
	private Context context;
	private String setId;
	private String tranId;

	BookshelfSetUpdater(final String setId, final String tranId, final Context context)
	{
		this.context = context;
		this.setId = setId;
		this.tranId = tranId;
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
		// A 200 yields SUCCESS without reading the body. For 400 and 409, the base class's body
		// handling decides the code, and any other status is UNEXPECTED_ERROR.
		switch (status)
		{
		case 200:
			return ApiResultCode.SUCCESS;
		case 400:
			return super.processResponse(response, params);
		case 409:
			return super.processResponse(response, params);
		default:
			return ApiResultCode.UNEXPECTED_ERROR;
		}
	}

	ApiResultCode updateBookshelfSet() throws EpubException
	{
		final String url = ApiClient.withBaseUrl("/epubapi/my/bookshelfset/v2");
		final Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("_method", "PUT");
		parameters.put("setId", this.setId);
		parameters.put("tranId", this.tranId);
		return post2(url, parameters, this.context);
	}
}
