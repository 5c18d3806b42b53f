/*
 * Downloads a bookshelf set's changes in one or more GET requests and passes the resulting JSON to
 * the sync state's execSync. The first request sends no shelf IDs, and its parsed response becomes
 * bookshelfSet. Any unobtainedShelfIds it lists are queued, then requested in batches of up to 20.
 * Each batch response adds its shelves to the first response's array and may queue more IDs. The
 * outer class and the inner request class share bookshelfJson, bookshelfSet and pendingIds, so the
 * first request must succeed before any batch runs.
 */
package app.sync;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Response;
import app.net.EpubException;
import util001.framework.init.AppStrings;
import jp.galnorex.kreader.android.epub.support.AutoSyncBookshelfReceiverUtil;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BookshelfManager;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.AppPreferences;

public class BookshelfSyncer
{
    private final Context context;
    /**
     * Supplies setId and updateVersion to every request, receives the final JSON through execSync,
     * and has its set info cleared by finishSync.
     */
    private AutoSyncBookshelfReceiverUtil syncState;
    /**
     * Raw body text of the most recent response; each request overwrites it.
     */
    private String bookshelfJson;
    /**
     * Parsed first response; null until that response parses. Batch shelves are added to its
     * bookshelfSet.bookshelves array.
     */
    private JSONObject bookshelfSet;
    /**
     * IDs still to request; nextIdBatch takes them from the front.
     */
    private LinkedList pendingIds;

    BookshelfSyncer(Activity activity, AutoSyncBookshelfReceiverUtil state)
    {
        context = activity.getApplication();
        syncState = state;
        pendingIds = new LinkedList();
    }

    /**
     * Resets the bookshelf manager's sync state, refreshes its default, and clears the set info.
     * Runs when the first request gets BOOKSHELF_NOT_FOUND or when a batch fails.
     */
    private void finishSync()
    {
        BookshelfManager manager = new BookshelfManager(context);
        manager.resetSyncState();
        manager.refreshDefault();
        syncState.resetSetInfo();
    }

    /**
     * IDs are split on the shared separator. With c already queued and new IDs a then b, the queue
     * becomes b, a, c, so a later list jumps ahead of older entries in reverse order.
     */
    protected void addUnobtainedIds(String ids)
    {
        if(!pendingIds.isEmpty())
        {
            // ids already queued: each new id is pushed to the front
            String idArray[] = ids.split(AppStrings.SEPARATOR);
            for(int j = 0; j < idArray.length; j++)
            {
                pendingIds.addFirst(idArray[j]);
            }
            return;
        }
        pendingIds.addAll(Arrays.asList(ids.split(AppStrings.SEPARATOR)));
    }

    /**
     * Returns null on an empty queue. poll gives null once the queue runs out, which ends the
     * batch early. An empty ID also ends it, is consumed, and leaves the rest for the next call.
     * For example, 45 queued IDs give batches of 20, 20 and 5.
     */
    protected String nextIdBatch()
    {
        if(pendingIds.isEmpty())
        {
            return null;
        }
        List list = new ArrayList();
        // at most 20 ids per request
        for(int i = 0; i < 20; i++)
        {
            String id = (String)pendingIds.poll();
            if(EpubTextUtils.isNullOrEmpty(id))
            {
                break;
            }
            list.add(id);
        }
        // Joins with the same separator used for splitting, so fetchDifference can put the batch
        // into a single shelfId parameter.
        return EpubTextUtils.joinStrings((String[])list.toArray(new String[list.size()]), AppStrings.SEPARATOR);
    }

    public ApiResultCode sync()
        throws EpubException
    {
        ApiResultCode result = ApiResultCode.SUCCESS;
        // While any book download is unfinished, it returns SUCCESS without sending a request.
        if(BookDownloadManager.hasUnfinishedBooks())
        {
            return result;
        }
        // A null ID list marks the base request: no shelfId parameter is sent, and parseStream
        // stores the response as bookshelfSet.
        ApiResultCode firstResult = (new BookshelfSyncRequest(null)).fetchDifference();
        if(ApiResultCode.SUCCESS != firstResult)
        {
            // Only BOOKSHELF_NOT_FOUND resets state first; other failures are returned unchanged.
            // HTTP errors other than 404 arrive as EpubException and leave sync through its throws
            // clause.
            if(ApiResultCode.BOOKSHELF_NOT_FOUND == firstResult)
            {
                finishSync();
                return firstResult;
            }
            return firstResult;
        }
        // request the remaining shelves in batches
        while(!pendingIds.isEmpty())
        {
            result = (new BookshelfSyncRequest(nextIdBatch())).fetchDifference();
            if(ApiResultCode.SUCCESS != result)
            {
                break;
            }
        }
        // After a failed batch, execSync gets the last raw response body instead of the merged
        // set.
        if(ApiResultCode.SUCCESS != result)
        {
            finishSync();
            return syncState.execSync(bookshelfJson);
        }
        return syncState.execSync(bookshelfSet.toString());
    }

    /**
     * One GET request. A null shelfIds means the first request, and any other value means a batch.
     */
    class BookshelfSyncRequest extends AuthenticatedApiRequest
    {
        String shelfIds;

        BookshelfSyncRequest(String ids)
        {
            shelfIds = ids;
        }

        @Override
        protected int getTimeout()
        {
            return 2000;
        }

        @Override
        protected ApiResultCode processResponse(Response response, Object... args)
            throws EpubException
        {
            // Only 200 goes on to the parent's handling. 404 becomes a return value, and every
            // other status throws an EpubException carrying a result code.
            switch(response.code())
            {
            case 200:
                return super.processResponse(response, args);

            case 404:
                return ApiResultCode.BOOKSHELF_NOT_FOUND;

            case 500:
                throw new EpubException("", ApiResultCode.UNEXPECTED_ERROR);

            case 503:
                throw new EpubException("", ApiResultCode.SERVER_MAINTENANCE);

            case 400:
                throw new EpubException("", ApiResultCode.CREATE_PARAMETER_ERROR);

            case 401:
                throw new EpubException("", ApiResultCode.LOGIN_FAILED);

            default:
                throw new EpubException("", ApiResultCode.UNEXPECTED_ERROR);
            }
        }

        @Override
        public ApiResultCode parseStream(InputStream stream, Object... args)
        {
            try
            {
                // Reads the whole body as UTF-8. readLine drops the line breaks, which leaves the
                // JSON content the same.
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charset.forName("UTF-8")));
                StringBuilder builder = new StringBuilder();
                String line;
                while((line = reader.readLine()) != null)
                {
                    builder.append(line);
                }
                BookshelfSyncer.this.bookshelfJson = builder.toString();
                JSONObject object = new JSONObject(BookshelfSyncer.this.bookshelfJson);
                if(shelfIds != null)
                {
                    // append the received shelves to the set of the first request
                    JSONArray shelves = object.getJSONObject("bookshelfSet").getJSONArray("bookshelves");
                    // bookshelfSet is set here only because batches run after the first request
                    // succeeded.
                    JSONArray merged = BookshelfSyncer.this.bookshelfSet.getJSONObject("bookshelfSet").getJSONArray("bookshelves");
                    for(int i = 0; i < shelves.length(); i++)
                    {
                        merged.put(shelves.getJSONObject(i));
                    }
                    BookshelfSyncer.this.bookshelfSet.getJSONObject("bookshelfSet").put("bookshelves", merged);
                    String unobtained = object.optString("unobtainedShelfIds");
                    KReaderLog.debug("shelves(" + shelfIds.split(AppStrings.SEPARATOR).length + ") unobtainedIds : " + unobtained);
                    // Empty text and the literal "null" both mean there are no further IDs to
                    // queue.
                    if(!EpubTextUtils.isNullOrEmpty(unobtained) && !unobtained.equals("null"))
                    {
                        BookshelfSyncer.this.addUnobtainedIds(unobtained);
                    }
                    return ApiResultCode.SUCCESS;
                }
                String unobtained = object.optString("unobtainedShelfIds");
                KReaderLog.debug("shelves(null) unobtainedIds : " + unobtained);
                if(!EpubTextUtils.isNullOrEmpty(unobtained) && !unobtained.equals("null"))
                {
                    BookshelfSyncer.this.addUnobtainedIds(unobtained);
                }
                BookshelfSyncer.this.bookshelfSet = object;
                // Saved only when the value is numeric; nextIdBatch still uses its fixed limit of
                // 20.
                String maxSize = object.optString("maxBookshelfRequestSize");
                if(EpubTextUtils.isLongNumeric(maxSize))
                {
                    AppPreferences.setMaxBookshelfRequestSize(BookshelfSyncer.this.context, Long.parseLong(maxSize));
                }
                return ApiResultCode.SUCCESS;
            }
            catch(IOException | JSONException exception)
            {
                return ApiResultCode.UNEXPECTED_ERROR;
            }
        }

        ApiResultCode fetchDifference()
            throws EpubException
        {
            long updateVersion = BookshelfSyncer.this.syncState.getUpdateVersion();
            String query = "?setId=" + BookshelfSyncer.this.syncState.getSetId() + "&updateVersion=" + updateVersion;
            // A literal "null" ID string is treated like a null one, so no shelfId parameter is
            // added.
            if(shelfIds != null && !shelfIds.equals("null"))
            {
                query = query + "&shelfId=" + shelfIds;
            }
            String url = ApiClient.withBaseUrl("/epubapi/my/bookshelfset_bookshelf/v2/delivery") + query;
            // Sends no extra arguments; the URL already carries the whole query.
            ApiResultCode result = super.get(url, null, BookshelfSyncer.this.context);
            if(KReaderLog.enabled)
            {
                KReaderLog.debug("importDifference url : " + url);
            }
            return result;
        }
    }
}
