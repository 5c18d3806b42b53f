/*
 * Posts a book's uuid and access token to the server and returns the JSON object from the reply.
 * processResponse passes only 200 responses on to the base class, and processJson keeps whatever
 * JSON it is given. fetchPreviousBookInfo picks the endpoint by whether the uuid is in the local
 * book database, posts, and either returns the stored object or throws.
 */
package app.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import app.db.BookDatabase;
import app.db.DatabaseHelper;
import okhttp3.Response;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import org.json.JSONObject;

public class PreviousBookInfoFetcher extends ApiClient {

    /**
     * Set only by processJson; while it is still null after a successful post,
     * fetchPreviousBookInfo treats that as an error.
     */
    private JSONObject previousBookInfo = null;
    private Context context;

    PreviousBookInfoFetcher(Context context) {
        this.context = context;
    }

    @Override
    protected ApiResultCode processJson(JSONObject json, Object... contextArgs) {
        this.previousBookInfo = json;
        return ApiResultCode.SUCCESS;
    }

    @Override
    protected ApiResultCode processResponse(Response response, Object... contextArgs)
            throws EpubException {
        int statusCode = response.code();
        // Any other status skips the base processing, so processJson does not run and the caller
        // gets UNEXPECTED_ERROR.
        if (statusCode == 200) {
            return super.processResponse(response, contextArgs);
        }
        return ApiResultCode.UNEXPECTED_ERROR;
    }

    public JSONObject fetchPreviousBookInfo(String uuid, String accessToken) throws EpubException {
        Map params = new HashMap();
        params.put("uuid", uuid);
        params.put("accessToken", accessToken);
        // This extra parameter is added only on this build variant.
        if (BuildVariant.isThBuild()) {
            params.put("pfCd", "52");
        }
        DatabaseHelper helper = new DatabaseHelper(this.context);
        SQLiteDatabase db = helper.getWritableDatabase();
        BookDatabase bookDb = new BookDatabase(this.context, db);
        boolean inLocalDb;
        // The helper is closed in finally, so the database is released even if the lookup throws.
        try {
            inLocalDb = bookDb.findBook(uuid) != null;
        } finally {
            helper.close();
        }
        String resourcePath;
        // A uuid already stored locally uses one resource-string endpoint, and any other uuid uses
        // the second.
        if (inLocalDb) {
            resourcePath = this.context.getString(2131755989);
        } else {
            resourcePath = this.context.getString(2131756200);
        }
        ApiResultCode resultCode = post2(resourcePath, params, this.context);
        // A non-success code is thrown with that code, and success without stored JSON is thrown
        // as UNEXPECTED_ERROR.
        if (ApiResultCode.SUCCESS != resultCode) {
            throw new EpubException(null, resultCode);
        } else if (this.previousBookInfo == null) {
            throw new EpubException("previousBookInfo is null", ApiResultCode.UNEXPECTED_ERROR);
        } else {
            return this.previousBookInfo;
        }
    }
}
