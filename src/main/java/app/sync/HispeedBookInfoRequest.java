/*
 * Fetches bibliographic JSON for one book by posting a uuid and an access token through the
 * inherited post2 call, then returns the JSON object that processJson stored. Only HTTP 200
 * responses reach the base handling. fetchBookInfo turns any non-success code, or a success with
 * no stored body, into an EpubException.
 */
package app.sync;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.bookshelf.ui.BookInfoSource;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import app.net.EpubException;
import okhttp3.Response;

public class HispeedBookInfoRequest extends OkHttpPortalService {
    /**
     * Filled by processJson during post2; fetchBookInfo reads it after that call returns.
     */
    private JSONObject bookInfo = null;
    private Context context;

    HispeedBookInfoRequest(Context context) {
        this.context = context;
    }

    @Override
    protected ApiResultCode processJson(JSONObject responseJson, Object... args) {
        bookInfo = responseJson;
        return ApiResultCode.SUCCESS;
    }

    @Override
    protected ApiResultCode processResponse(Response response, Object... args) throws EpubException {
        // Any status other than 200 becomes UNEXPECTED_ERROR without the body being read.
        switch (response.code()) {
            case HttpURLConnection.HTTP_OK:
                return super.processResponse(response, args);
            default:
                return ApiResultCode.UNEXPECTED_ERROR;
        }
    }

    @Override
    protected int getTimeout() {
        return 18000;
    }

    /**
     * 書誌情報を取得して返す
     * @throws EpubException
     */
    public JSONObject fetchBookInfo(String uuid, String accessToken, BookInfoSource bookInfoSource) throws EpubException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("uuid", uuid);
        params.put("accessToken", accessToken);
        // The pfCd parameter is sent only when isThBuild is true.
        if (BuildVariant.isThBuild()) {
            params.put("pfCd", "52");
        }
        String url;
        // Which endpoint string resource is used depends on whether the book info source reports
        // itself completed.
        if (bookInfoSource.isCompleted()) {
            url = this.context.getString(2131755992);
        } else {
            url = this.context.getString(2131755969);
        }

        ApiResultCode ret = post2(url, params, this.context);
        if (ApiResultCode.SUCCESS != ret) {
            throw new EpubException(null, ret);
        }

        // A success result with no JSON stored is still treated as a failure.
        if (bookInfo == null) {
            throw new EpubException("hispeedBookInfo is null", ApiResultCode.UNEXPECTED_ERROR);
        }
        return bookInfo;
    }
}
