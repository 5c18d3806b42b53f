package app.sync;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Response;
import app.net.EpubException;

public class SnsPostStatusRequest extends AuthenticatedApiRequest {
    private String bookId;
    private Context context;

    private boolean canPost = false;
    private String copyRightString = null;

    SnsPostStatusRequest(String bookId, Context context) {
        this.bookId = bookId;
        this.context = context;
    }

    @Override
    protected ApiResultCode processResponse(Response response,
                                            Object... params) throws EpubException {
        int statusCode = getResponseCode(response, context);
        // A 200 response goes on to processJson. 404 and 408 map to their own codes, and any other
        // status is UNEXPECTED_ERROR.
        if (statusCode == 200) {
            return super.processResponse(response, params);
        } else if (statusCode == 404) {
            return ApiResultCode.PRODUCT_NOT_FOUND;
        } else if (statusCode == 408) {
            return ApiResultCode.SERVER_MAINTENANCE;
        }

        return ApiResultCode.UNEXPECTED_ERROR;
    }

    @Override
    protected int getTimeout() {
        return 6000;
    }

    @Override
    protected ApiResultCode processJson(JSONObject result, Object... params)
            throws EpubException {
        try {

            if (!result.has("canPost")) {
                return ApiResultCode.UNEXPECTED_ERROR;
            }
            canPost = result.getBoolean("canPost");

            if (!result.has("copyRightString")) {
                return ApiResultCode.UNEXPECTED_ERROR;
            }
            if (result.isNull("copyRightString")) {
                return ApiResultCode.SUCCESS;
            }
            copyRightString = result.getString("copyRightString");

        } catch (JSONException e) {
            throw new EpubException("item 'canPost' is missing", e);
        }

        return ApiResultCode.SUCCESS;
    }

    /**
     * Returns canPost only on SUCCESS. Any other code is thrown inside an EpubException. Read
     * getCopyRightString after this call.
     */
    boolean fetchCanPost() throws EpubException {
        String url = String.format(
                ApiClient.withBaseUrl("/epubapi/snspost/%1$s/count"), bookId);

        ApiResultCode resultCode = get(url, null, context);

        if (!ApiResultCode.SUCCESS.equals(resultCode)) {
            throw new EpubException("failed getSnsPost", resultCode);
        }

        return canPost;
    }

    public String getCopyRightString() {
        return copyRightString;
    }
}
