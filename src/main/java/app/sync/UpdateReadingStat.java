/*
 * Sends one book's reading progress to the server as a POST with _method set to PUT, taking every
 * field from the book record found in the local store. The finished flag decides whether the
 * read-finish URL and date fields are sent. processResponse maps the status from getResponseCode
 * to an ApiResultCode.
 */
package app.sync;

import android.content.Context;

import app.bookshelf.ui.BookInfoSource;
import app.db.BookDatabase;
import okhttp3.Response;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import java.util.HashMap;
import java.util.Map;

public class UpdateReadingStat extends AuthenticatedApiRequest
{
    private Context context;
    private BookDatabase store;
    private String bookId;
    private boolean finished;

    UpdateReadingStat(Context context, BookDatabase store, String bookId, boolean finished)
    {
        this.context = context;
        this.store = store;
        this.bookId = bookId;

        this.finished = finished;
    }

    @Override
    protected int getTimeout()
    {
        return 6000;
    }

    @Override
    protected ApiResultCode processResponse(Response response, Object... params)
    {
        int result = getResponseCode(response, context);

        // Only 200, 400 and 408 get their own result; every other status from getResponseCode
        // becomes PRODUCT_NOT_FOUND.
        switch(result)
        {
            case 200:
                return ApiResultCode.SUCCESS;
            case 400:
                return ApiResultCode.INPUT_VALIDATION_ERRORS;
            case 408:
                return ApiResultCode.SERVER_MAINTENANCE;
        }

        return ApiResultCode.PRODUCT_NOT_FOUND;
    }

    public ApiResultCode updateReadingStat() throws EpubException
    {
        String url = String.format(ApiClient.withBaseUrl(ApiPaths.readProgressPath), this.bookId);

        Map<String, String> map = new HashMap<String, String>();
        map.put("_method", "PUT");

        // findBook must find the book, because its fields are read without a null check.
        BookInfoSource book = this.store.findBook(this.bookId);
        map.put("uuid", book.getVersion());

        // When finished is true, readFinishUrl and readFinishDate are left out; otherwise they
        // come from getFilePath and getUrl.
        if(!finished)
        {
            map.put("readFinishUrl", book.getFilePath());
            map.put("readFinishDate", book.getUrl());
        }

        // getFontSize is sent as a decimal string, for example 42 becomes "42".
        map.put("readProgress", String.valueOf(book.getFontSize()));
        // readFinishFlag comes from isDownloadComplete, not from the finished argument.
        String stat = book.isDownloadComplete() ? "true" : "false";
        map.put("readFinishFlag", stat);

        map.put("registDate", book.getIsbn());

        // The registDate value is logged only when logging is enabled.
        if(KReaderLog.enabled)
        {
            KReaderLog.info("update reading stat registDate:" + book.getIsbn());
        }

        return post2(url, map, context);
    }
}
