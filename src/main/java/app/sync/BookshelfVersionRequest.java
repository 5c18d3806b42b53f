/*
 * Asks the server for the current update version of one bookshelf set, identified by setId.
 * fetchVersion sends the GET, and parseStream reads the JSON body, keeping updateVersion for
 * getUpdateVersion and returning the result code parsed from the same object.
 */
package app.sync;

import android.app.Activity;

import java.io.InputStream;

import org.json.JSONObject;

import okhttp3.Response;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.JsonUtils;

public class BookshelfVersionRequest extends AuthenticatedApiRequest {

    private final Activity activity;
    private String setId;
    private Long updateVersion;

    BookshelfVersionRequest(Activity activity, String setId) {
        this.activity = activity;
        this.setId = setId;
    }

    @Override
    protected int getTimeout() {
        return 6000;
    }

    /**
     * A 404 means the set was not found. Every other non-200 status is UNEXPECTED_ERROR.
     */
    @Override
    protected ApiResultCode processResponse(Response response, Object... params) throws EpubException {
        int code = response.code();
        if(code == 200) {
            return super.processResponse(response, params);
        }else if(code == 404) {
            return ApiResultCode.BOOKSHELF_NOT_FOUND;
        }

        return ApiResultCode.UNEXPECTED_ERROR;
    }

    @Override
    public ApiResultCode parseStream(InputStream responseBody, Object... params) {
        try {
            JSONObject json = JsonUtils.readJsonObject(responseBody);
            // A missing or JSON-null updateVersion leaves null. Any exception while reading
            // becomes RESPONSE_PARSE_ERROR.
            this.updateVersion = json.isNull("updateVersion") ? null : json.getLong("updateVersion");
            return ApiClient.parseResultCode(json);
        } catch (Exception e) {
            return ApiResultCode.RESPONSE_PARSE_ERROR;
        }
    }

    public ApiResultCode fetchVersion() {
        String query = "?setId=" + this.setId;

        String url = ApiClient.withBaseUrl("/epubapi/my/bookshelfset/v2/version") + query;

        // An EpubException yields null rather than a result code, so callers must handle null.
        try {
            return super.get(url, null, activity);

        } catch (EpubException e) {
            return null; // 例外時
        }
    }

    public Long getUpdateVersion() {
        return updateVersion;
    }
}
