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
     * Filled by parseStream and returned as is by getNoticeUuids. Nothing here clears it, so a
     * second request on the same instance appends to the first one's entries.
     */
    private List uuids = new ArrayList();

    NoticeUuidFetcher(Context paramContext)
    {
        this.context = paramContext;
    }

    @Override
    protected int getTimeout()
    {
        return 1000;
    }

    @Override
    protected ApiResultCode processResponse(Response paramHttpResponse, Object... paramArrayOfObject)
            throws EpubException {
        ApiResultCode localApiResultCode;
        // Only 200 goes on to the superclass handling. 400 maps to INPUT_VALIDATION_ERRORS and
        // every other status maps to UNEXPECTED_ERROR.
        switch (paramHttpResponse.code()) {
            default:
                localApiResultCode = ApiResultCode.UNEXPECTED_ERROR;
                break;
            case 200:
                return super.processResponse(paramHttpResponse, paramArrayOfObject);
            case 400:
                localApiResultCode = ApiResultCode.INPUT_VALIDATION_ERRORS;
                return localApiResultCode;
        }
        return localApiResultCode;
    }

    @Override
    public ApiResultCode parseStream(InputStream paramInputStream, Object... paramArrayOfObject)
            throws EpubException {
        ApiResultCode localApiResultCode = ApiResultCode.SUCCESS;
        try {
            JSONObject localJSONObject = JsonUtils.readJsonObject(paramInputStream);
            JSONArray localJSONArray = localJSONObject.getJSONArray("uuid");
            for (int i = 0; i < localJSONArray.length(); i++) {
                uuids.add(localJSONArray.getString(i));
            }
        } catch (JSONException localJSONException) {
            // A malformed body or a missing "uuid" array is reported as NETWORK_ERROR, not thrown.
            // Entries added before the failure stay in the list.
            localApiResultCode = ApiResultCode.NETWORK_ERROR;
        }
        return localApiResultCode;
    }

    public List getNoticeUuids() throws EpubException {
        String str = ApiClient.withBaseUrl("/epubapi/my/books/download/notice");
        ApiResultCode localApiResultCode = super.get(str, null, this.context);
        // Any result other than SUCCESS ends in EpubException, so a list is only returned after a
        // successful request.
        boolean bool = ApiResultCode.SUCCESS.equals(localApiResultCode);
        if (bool)
        {
            return uuids;
        }
        throw new EpubException();
    }
}
