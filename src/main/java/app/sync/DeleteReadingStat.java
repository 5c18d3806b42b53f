/*
 * Deletes the server-side reading status of one book by posting to the progress-update path with
 * _method set to DELETE and the book's getIsbn value as deleteDate. processResponse turns the raw
 * HTTP status into an ApiResultCode.
 */
package app.sync;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.bookshelf.ui.BookInfoSource;
import app.db.BookDatabase;
import okhttp3.Response;
import app.net.EpubException;

public class DeleteReadingStat extends AuthenticatedApiRequest
{
    private Context context;
    private BookDatabase store;
    private String bookId;

    DeleteReadingStat(Context context, BookDatabase store, String bookId)
    {
        this.context = context;
        this.store = store;
        this.bookId = bookId;
    }

    @Override
    protected int getTimeout()
    {
        return 6000;
    }

    @Override
    protected ApiResultCode processResponse(Response response, Object... params)
    {
        // Unlike UpdateReadingStat, the raw HTTP status is used here, not getResponseCode.
        int result = response.code();

        switch(result)
        {
            case 200:
                return ApiResultCode.SUCCESS;
            case 404:
                return ApiResultCode.PRODUCT_NOT_FOUND;
        }

        // Any other status, for example 401 or 500, is reported as INPUT_VALIDATION_ERRORS.
        return ApiResultCode.INPUT_VALIDATION_ERRORS;
    }

    public ApiResultCode deleteReadingStat() throws EpubException
    {
        // The book ID fills the placeholder in the path template through String.format.
        String url = String.format(ApiClient.withBaseUrl(ApiPaths.readProgressUpdatePath), this.bookId);

        Map<String, String> params = new HashMap<String, String>();
        params.put("_method", "DELETE");

        // The result of findBook is used directly, so the book must exist in the store before this
        // call.
        BookInfoSource book = this.store.findBook(this.bookId);
        params.put("deleteDate", book.getIsbn());

        return post2(url, params, context);
    }
}
