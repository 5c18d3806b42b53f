/*
 * Fetches the signed-in user's list of bookshelf sets from the server and keeps the parsed list on
 * the request object. fetchBookshelves picks the endpoint path and calls the inherited get. For
 * status 200, processResponse defers to the inherited handling, and parseStream stores the parsed
 * list in a field. fetchBookshelves returns that field only when get reports SUCCESS, and returns
 * null otherwise.
 */
package app.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;

import app.books.api.BookSet;
import okhttp3.Response;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

public class BookshelfListRequest extends AuthenticatedApiRequest {
    private final Context context;
    private List bookshelves;
    private boolean useDefaultPath;

    BookshelfListRequest(Context context, SQLiteDatabase database, boolean useDefaultPath) {
        this.context = context;
        this.useDefaultPath = useDefaultPath;
    }

    @Override
    protected int getTimeout() {
        return 6000;
    }

    @Override
    protected ApiResultCode processResponse(Response response, Object... values) throws EpubException {
        int statusCode = response.code();

        switch(statusCode) {
            case 200:
                return super.processResponse(response, values);
            // A 404 gets its own code so callers can tell a missing bookshelf set from other
            // failures. Every other non-200 status, including server errors, is reported as
            // LOGIN_FAILED.
            case 404:
                return ApiResultCode.BOOKSHELF_NOT_FOUND;
        }

        return ApiResultCode.LOGIN_FAILED;
    }

    @Override
    public ApiResultCode parseStream(InputStream stream, Object... values) {
        ApiResultCode result = ApiResultCode.SUCCESS;
        try {
            JSONArray json = JsonUtils.readJsonArray(stream);
            this.bookshelves = BookSet.parseList(json);
        } catch (Exception e) {
            if(KReaderLog.enabled) KReaderLog.info("faild bookshelf transfer : " + e.getMessage());
            result = ApiResultCode.RESPONSE_PARSE_ERROR;
        }
        return result;
    }

    public List fetchBookshelves() throws EpubException {
        String path;
        // When true, the configured ApiPaths path is used; when false, the fixed v2 list path is
        // used.
        if(useDefaultPath){
            path = ApiPaths.bookshelfSetListPath;
        }else{
            path = "/epubapi/my/bookshelfset/v2/list";
        }
        ApiResultCode result = get(ApiClient.withBaseUrl(path), null, context);

        // The list is returned only on SUCCESS, so a list parsed by an earlier call never comes
        // back after a failed request.
        if(!ApiResultCode.SUCCESS.equals(result)) {
            return null;
        }

        return this.bookshelves;
    }
}
