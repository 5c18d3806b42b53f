/*
 * Sends queued bookshelf-set changes to the server one at a time, each item a map holding a "utc"
 * epoch string and a "json" payload. sendRequest starts the chain by taking the first pending item
 * and posting it. processResponse then checks the status, and on 200 prepareRequest removes the
 * next item and posts it, so a whole queue drains through nested calls. On any other status, or on
 * a thrown error, the item in flight goes back to the head of the list, so getPendingItems
 * afterwards shows what is still unsent, in order. After the first item, the version sent is the
 * updateVersion that processJson took from the previous response.
 */
package app.sync;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.BookshelfManager;
import jp.galnorex.kreader.android.epub.support.FormatUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BookshelfSyncRequest extends AuthenticatedApiRequest {
    /**
     * Queue consumed from index 0; the list object passed to the constructor is changed in place,
     * not copied.
     */
    private List pendingItems;
    /**
     * Item most recently posted, kept so that a failed status or an exception can put it back in
     * the queue.
     */
    private Map currentItem;
    private Context context;
    /**
     * Filled by prepareRequest; while non-null, sendRequest posts these stored values instead of
     * taking an item itself.
     */
    private String requestPath;
    private Map requestParams;
    /**
     * Last updateVersion seen in a response; null until one arrives, then sent as the version of
     * the next item.
     */
    private Long updateVersion;
    /**
     * Starts as UNEXPECTED_ERROR and is replaced by the base class result on each response; it is
     * what a 409 returns.
     */
    private ApiResultCode result;
    private boolean forceSync;

    BookshelfSyncRequest(List items, Context context, boolean forceSync) {
        this.context = context;
        this.pendingItems = items;
        this.currentItem = null;
        this.requestPath = null;
        this.requestParams = null;
        this.updateVersion = null;
        this.result = ApiResultCode.UNEXPECTED_ERROR;
        this.forceSync = forceSync;
    }

    /**
     * A null value passes through unchanged; a string that is not a decimal number makes
     * Long.parseLong throw NumberFormatException.
     */
    private String formatTimestamp(String utc) {
        String formatted = utc;
        if (utc != null) {
            formatted = FormatUtils.formatEpoch(Long.parseLong(utc), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        }

        return formatted;
    }

    // Puts the item back in front of the remaining pending items.
    private void requeueItem(List items, Map item) {
        // The copy is taken before clearing, because clearing first would lose the elements to be
        // re-added; e.g. queue [B, C] with item A becomes [A, B, C].
        List remaining = new ArrayList(items);
        items.clear();
        items.add(item);
        items.addAll(remaining);
    }

    // Takes the next pending item and sends it; SUCCESS when nothing is left.
    private ApiResultCode prepareRequest() throws EpubException {
        try {
            List items = this.pendingItems;
            // An empty or absent queue ends the chain, and the stored path and params are cleared
            // so that a later sendRequest builds a fresh request instead of reposting the last
            // one.
            if (items == null || items.size() <= 0) {
                this.requestPath = null;
                this.requestParams = null;
                return ApiResultCode.SUCCESS;
            }

            Map item = (Map) this.pendingItems.remove(0);
            String utc = (String) item.get("utc");
            String json = (String) item.get("json");
            this.requestPath = ApiClient.withBaseUrl("/epubapi/my/bookshelfset_bookshelf/v2");
            this.requestParams = new HashMap();
            this.requestParams.put("bookshelfSetJson", json);
            this.requestParams.put("instructionTime", this.formatTimestamp(utc));
            BookshelfManager bookshelfManager = new BookshelfManager(this.context);
            // The version is sent only when not forcing and a shelf id exists; here it is the
            // server's last updateVersion, whereas the first send uses the shelf id.
            if (!this.forceSync && bookshelfManager.getShelfId() != null) {
                this.requestParams.put("version", String.valueOf(this.updateVersion));
            }

            this.currentItem = item;
            // This post can lead back into processResponse and so into this method again, one
            // nesting level per item: A succeeds, B is sent, and if B gets 503 the queue becomes
            // [B, C].
            return this.sendRequest();
        } catch (Exception e) {
            throw new EpubException(e);
        }
    }

    @Override
    protected int getTimeout() {
        return 12000;
    }

    @Override
    protected ApiResultCode processJson(JSONObject json, Object... args) throws EpubException {
        try {
            if (json.has("updateVersion")) {
                // If the key is absent, the previous value is kept; getLong throws when the value
                // is not numeric, and that case is reported as missing.
                this.updateVersion = json.getLong("updateVersion");
            }
        } catch (JSONException e) {
            throw new EpubException("item 'updateVersion' is missing", e);
        }

        return ApiResultCode.SUCCESS;
    }

    @Override
    protected ApiResultCode processResponse(Response response, Object... args) throws EpubException {
        this.result = super.processResponse(response, args);
        int statusCode = getResponseCode(response, this.context);
        if (statusCode == 200) {
            return this.prepareRequest();
        } else if (statusCode == 400) {
            this.requeueItem(this.pendingItems, this.currentItem);
            return ApiResultCode.CREATE_PARAMETER_ERROR;
        } else if (statusCode == 404) {
            this.requeueItem(this.pendingItems, this.currentItem);
            return ApiResultCode.PRODUCT_NOT_FOUND;
        } else if (statusCode == 409) {
            this.requeueItem(this.pendingItems, this.currentItem);
            return this.result;
        } else if (statusCode == 500) {
            this.requeueItem(this.pendingItems, this.currentItem);
            return ApiResultCode.UNEXPECTED_ERROR;
        } else if (statusCode == 503) {
            this.requeueItem(this.pendingItems, this.currentItem);
            return ApiResultCode.SERVER_MAINTENANCE;
        } else {
            this.requeueItem(this.pendingItems, this.currentItem);
            return ApiResultCode.UNEXPECTED_ERROR;
        }
    }

    List getPendingItems() {
        return this.pendingItems;
    }

    public Long getUpdateVersion() {
        return this.updateVersion;
    }

    public ApiResultCode sendRequest() throws EpubException {
        try {
            // After prepareRequest has stored a path and params, this posts them; the first call
            // finds requestPath null and builds the request itself.
            if (this.requestPath != null) {
                return this.post2(this.requestPath, this.requestParams, this.context);
            }

            Map item;
            String utc;
            String json;
            if (this.pendingItems != null && this.pendingItems.size() > 0) {
                item = (Map) this.pendingItems.remove(0);
                utc = (String) item.get("utc");
                json = (String) item.get("json");
            } else {
                // With nothing queued, the request is still posted, with null json and a null
                // instructionTime.
                item = null;
                utc = null;
                json = null;
            }

            String path = ApiClient.withBaseUrl("/epubapi/my/bookshelfset_bookshelf/v2");
            Map params = new HashMap();
            params.put("bookshelfSetJson", json);
            params.put("instructionTime", this.formatTimestamp(utc));
            BookshelfManager bookshelfManager = new BookshelfManager(this.context);
            if (!this.forceSync && bookshelfManager.getShelfId() != null) {
                // On the first send the local shelf id serves as the version.
                params.put("version", String.valueOf(bookshelfManager.getShelfId()));
            }

            this.currentItem = item;
            return this.post2(path, params, this.context);
        } catch (Exception e) {
            // keep the item so that it is sent again later
            if (this.currentItem != null) {
                this.requeueItem(this.pendingItems, this.currentItem);
                this.currentItem = null;
            }
            throw e;
        }
    }
}
