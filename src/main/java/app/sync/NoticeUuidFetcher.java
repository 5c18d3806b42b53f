/*
 * Fetches a list of notice UUID strings from an authenticated API endpoint. getNoticeUuids sends a
 * GET through the inherited get method with no extra parameters. processResponse maps the HTTP
 * status to a result code and passes only 200 responses on to the base class, while parseStream
 * appends each string of the body's "uuid" array to the uuids field. A SUCCESS result returns that
 * field itself; any other result raises EpubException.
 */
package app.sync;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Response;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.JsonUtils;

public class NoticeUuidFetcher extends AuthenticatedApiRequest
{
    private final Context context;

    /**
     * Never cleared, so a second fetch on the same instance appends to the entries already
     * gathered.
     */
    private List uuids = new ArrayList();

    NoticeUuidFetcher(Context context)
    {
        this.context = context;
    }

    @Override
    protected int getTimeout()
    {
        return 1000;
    }

    @Override
    protected ApiResultCode processResponse(Response response, Object... params)
            throws EpubException {
        ApiResultCode result;
        switch (response.code()) {
            default:
                result = ApiResultCode.UNEXPECTED_ERROR;
                break;
            case 200:
                return super.processResponse(response, params);
            case 400:
                result = ApiResultCode.INPUT_VALIDATION_ERRORS;
                return result;
        }
        return result;
    }

    @Override
    public ApiResultCode parseStream(InputStream stream, Object... params)
            throws EpubException {
        ApiResultCode result = ApiResultCode.SUCCESS;
        try {
            JSONObject json = JsonUtils.readJsonObject(stream);
            JSONArray array = json.getJSONArray("uuid");
            for (int i = 0; i < array.length(); i++) {
                uuids.add(array.getString(i));
            }
        } catch (JSONException e) {
            // A malformed body or a missing "uuid" array is reported as NETWORK_ERROR, and entries
            // appended before the failure stay in the list.
            result = ApiResultCode.NETWORK_ERROR;
        }
        return result;
    }

    public List getNoticeUuids() throws EpubException {
        String url = ApiClient.withBaseUrl("/epubapi/my/books/download/notice");
        ApiResultCode result = super.get(url, null, this.context);
        if (ApiResultCode.SUCCESS.equals(result))
        {
            return uuids;
        }
        throw new EpubException();
    }
}
