/*
 * Posts skin UUIDs as repeated "uuid" form fields to the shelf depot endpoint through the
 * authenticated base request. The HTTP status is mapped to an ApiResultCode, and updateSkins
 * throws EpubException for anything except success.
 */
package app.sync;

import android.content.Context;

import okhttp3.FormBody;
import okhttp3.Response;
import app.net.EpubException;

import java.net.HttpURLConnection;

public class SkinDepotUpdate extends AuthenticatedApiRequest
{
    private Context context;
	private String[] uuids;

    @Override
    protected int getTimeout() {
        return 8000;
    }

	SkinDepotUpdate(String[] uuids, Context context)
	{
		this.uuids = uuids;
        this.context = context;
	}

	@Override
    protected ApiResultCode processResponse(Response response, Object... params)
    {
        // 200 maps to SUCCESS and 400 to INPUT_VALIDATION_ERRORS. Every other status is
        // UNEXPECTED_ERROR.
        switch (response.code()) {
            case HttpURLConnection.HTTP_OK:
                return ApiResultCode.SUCCESS;
            case HttpURLConnection.HTTP_BAD_REQUEST:
                return ApiResultCode.INPUT_VALIDATION_ERRORS;
            default:
                return ApiResultCode.UNEXPECTED_ERROR;
        }
    }

	void updateSkins() throws EpubException
	{
		String url = ApiClient.withBaseUrl(ApiPaths.shelfDepotPath);
        FormBody.Builder body = new FormBody.Builder();

		// A null array posts an empty form rather than failing.
		if(uuids != null)
		{
			for(String uuid : uuids)
			{
				body.add("uuid", uuid);
			}
		}

        ApiResultCode result = postBody(url, body.build(), context);

        if (!ApiResultCode.SUCCESS.equals(result)) {
            throw new EpubException("failed update skins depot", result);
        }
    }
}
