/*
 * Downloads the bookshelf details for one bookshelf set and collects every returned shelf JSON
 * object in bookshelfSetList. importBookshelves splits the set's sort string into the mutable
 * shelfIds list, and each buildShelfParams call removes up to twenty IDs from it, so requests go
 * out in batches until the list is drained. ShelfSetRequest parses each response into the shared
 * list. On the v2 path it also records the IDs the server reported as undelivered, and
 * sendBookshelves requests those again. useLegacyPath selects both the URL and the expected
 * response shape.
 */
package app.sync;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.books.api.BookshelfEntry;
import app.db.BookDatabase;
import app.db.BookshelfStore2;
import okhttp3.Response;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import util001.framework.init.AppStrings;

public class BookshelfSetImporter
{
    private final Context context;
    private BookshelfEntry shelfSet;
    private final BookshelfStore2 source;
    /**
     * Queue of shelf IDs still to request; buildShelfParams consumes it from the front, so it
     * shrinks with every request.
     */
    private List shelfIds;
    private boolean useLegacyPath;
    /**
     * Accumulates the shelf objects from every response, retries included, and is the list
     * importBookshelves returns.
     */
    private List bookshelfSetList = new ArrayList();

    private class ShelfSetRequest extends AuthenticatedApiRequest
    {
        /**
         * IDs the last v2 response listed as undelivered, or null when none were listed; the
         * legacy branch never sets it, so it stays null there.
         */
        private String[] unobtainedShelfIds;

        private ShelfSetRequest()
        {
            super();
        }

        @Override
        protected int getTimeout()
        {
            return 7000;
        }

        @Override
        public ApiResultCode parseStream(final InputStream stream, final Object... params) throws EpubException
        {
            // The legacy response is a bare array of shelves, while the v2 response wraps them in
            // an object with a bookshelves array and an unobtainedShelfIds string.
            if (useLegacyPath)
            {
                final JSONArray bookshelves = JsonUtils.readJsonArray(stream);
                try
                {
                    for (int i = 0, imax = bookshelves.length(); i < imax; i++)
                    {
                        final JSONObject bookshelf = bookshelves.getJSONObject(i);
                        bookshelfSetList.add(bookshelf);
                    }
                }
                catch (final Exception e)
                {
                    if (KReaderLog.enabled) KReaderLog.info("faild bookshelf transfer : " + e.getMessage());
                    throw new EpubException("", ApiResultCode.RESPONSE_PARSE_ERROR);
                }
            }
            else
            {
                final JSONObject response = JsonUtils.readJsonObject(stream);
                try
                {
                    final JSONArray bookshelves = response.getJSONArray("bookshelves");
                    for (int i = 0, imax = bookshelves.length(); i < imax; i++)
                    {

                        final JSONObject bookshelf = bookshelves.getJSONObject(i);
                        bookshelfSetList.add(bookshelf);
                    }
                    final String unobtainedShelfIdsString = response.optString("unobtainedShelfIds");
                    KReaderLog.warn("unobtainedShelfIds : " + unobtainedShelfIdsString);
                    if (EpubTextUtils.isNullOrEmpty(unobtainedShelfIdsString) || unobtainedShelfIdsString.equals("null"))
                    {
                        unobtainedShelfIds = null;
                    }
                    else
                    {
                        unobtainedShelfIds = unobtainedShelfIdsString.split(AppStrings.SEPARATOR);
                    }
                }
                catch (final Exception e)
                {
                    if (KReaderLog.enabled) KReaderLog.info("faild bookshelf transfer : " + e.getMessage());
                    throw new EpubException("", ApiResultCode.RESPONSE_PARSE_ERROR);
                }
            }

            return ApiResultCode.SUCCESS;
        }

        @Override
        protected ApiResultCode processResponse(final Response response, final Object... params) throws EpubException
        {
            final int status = response.code();
            // Every non-200 status throws instead of returning a code: 404 becomes
            // BOOKSHELF_NOT_FOUND and any other status LOGIN_FAILED, carried in the EpubException.
            switch (status)
            {
            case 200:
                return super.processResponse(response, params);
            case 404:
                throw new EpubException("", ApiResultCode.BOOKSHELF_NOT_FOUND);
            default:
                throw new EpubException("", ApiResultCode.LOGIN_FAILED);
            }
        }

        /**
         * Requests one batch and then, on the v2 path, requests undelivered IDs again. Returns the
         * result of the last request made; a non-SUCCESS result from the first GET is returned
         * without any retry.
         */
        ApiResultCode sendBookshelves(final String idQuery, final String shelfIds) throws EpubException
        {
            // The retries below always use the v2 path, which matches because only the v2 branch
            // of parseStream fills unobtainedShelfIds.
            final String path = (useLegacyPath) ? ApiPaths.bookshelfSetBookshelfPath : "/epubapi/my/bookshelfset/v2/bookshelf";
            final String url = ApiClient.withBaseUrl(path) + idQuery + shelfIds;
            ApiResultCode result = get(url, null, context);

            KReaderLog.warn("bookshelfSetList size : " + bookshelfSetList.size());

            if (ApiResultCode.SUCCESS == result)
            {
                if (unobtainedShelfIds != null)
                {
                    result = null;
                    // keep requesting the shelves the server reported as not yet delivered, as long as that list keeps shrinking
                    while (unobtainedShelfIds != null)
                    {
                        // The count before this retry; comparing it with the list that parseStream
                        // refreshes on a successful response shows whether the retry made
                        // progress.
                        final int pendingCount = unobtainedShelfIds.length;
                        String extraShelfIds = "";
                        for (int i = 0, imax = unobtainedShelfIds.length; i < imax; i++)
                        {
                            extraShelfIds += "&shelfId="+ unobtainedShelfIds[i];
                        }
                        String extraUrl = ApiClient.withBaseUrl("/epubapi/my/bookshelfset/v2/bookshelf") + idQuery + extraShelfIds;
                        result = get(extraUrl, null, context);
                        if (ApiResultCode.SUCCESS != result) {
                            break;
                        }
                        // Stops when the new list is as long as or longer than before, so repeated
                        // reports of the same IDs cannot loop forever. Example: 3 pending and the
                        // retry answers 2, so the loop continues; the next answers 2 again, so it
                        // stops with SUCCESS.
                        if (unobtainedShelfIds != null && unobtainedShelfIds.length >= pendingCount) {
                            break;
                        }
                    }
                }
            }

            return result;
        }
    }

    BookshelfSetImporter(final Context context, final BookshelfStore2 source, final BookshelfEntry shelfSet, boolean useLegacyPath)
    {
        this.context = context;
        this.shelfSet = shelfSet;
        this.source = source;
        this.useLegacyPath = useLegacyPath;
    }

    public List importBookshelves() throws EpubException
    {
        // Only a BookDatabase source is accepted; any other store fails with an EpubException
        // before any request is sent.
        if (source instanceof BookDatabase)
        {
            final ShelfSetRequest shelfSetRequest = new ShelfSetRequest();
            //shelfset.getBookshelfSort()が該当
            shelfIds = new ArrayList(Arrays.asList(shelfSet.getBookshelfSort().split(AppStrings.SEPARATOR)));
            // The first batch is sent outside the loop; if it does not succeed, the remaining IDs
            // are never requested and the shelves collected so far are returned.
            ApiResultCode resultCode = shelfSetRequest.sendBookshelves(buildQuery(), buildShelfParams());
            if (ApiResultCode.SUCCESS.equals(resultCode))
            {
                // Each pass removes up to twenty IDs through buildShelfParams, so the loop ends
                // once the list is empty. Example: 45 IDs give a first request of 20, then loop
                // requests of 20 and 5.
                while (shelfIds.size() > 0 )
                {
                    try
                    {
                        // shelfIds に含まれている本棚IDを使って本棚詳細を取得する
                        resultCode = shelfSetRequest.sendBookshelves(buildQuery(), buildShelfParams());
                    }
                    catch (final EpubException ex)
                    {
                        // The wrapped exception keeps the original status, so callers still see
                        // BOOKSHELF_NOT_FOUND or LOGIN_FAILED.
                        throw new EpubException("can not contimue" + ex, ex.getStatus());
                    }
                }
            }
        }
        else
        {
            throw new EpubException("can not import");
        }
        return bookshelfSetList;
    }

    private String buildQuery()
    {
        final String setId = shelfSet.getSetId();
        final String tranId = shelfSet.getTranId();

        // Example: setId S1 and tranId T9 give ?setId=S1&tranId=T9, with the values inserted as
        // they are.
        final String idQuery = "?setId="+ setId + "&tranId=" + tranId;

        return idQuery;
    }

    private String buildShelfParams()
    {
        final StringBuilder params = new StringBuilder();
        // Each call consumes at most twenty IDs from the front of shelfIds, removing them through
        // the iterator so the next call continues where this one stopped. Example: IDs a and b
        // give &shelfId=a&shelfId=b and leave the list empty; an empty list gives an empty string.
        int remaining = 20;
        for(Iterator it = this.shelfIds.iterator(); it.hasNext(); ) {
            params.append("&shelfId=");
            params.append((String)it.next());
            remaining--;
            it.remove();
            if (remaining == 0) {
                break;  // 20個処理したので処理を抜ける
            }
        }
        return params.toString();
    }
}
