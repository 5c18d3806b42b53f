/*
 * Commits a bookshelf-set transaction by posting the set id, transaction id and set name. The post
 * also carries the bookshelves' order as one joined string, the stored automatic sort order and,
 * when present, the time the order was last changed by hand. During post2, processJson stores
 * setUpdateTime from the response in a field, and commitTransaction returns that field. Status 200
 * and 400 go through the base class's response handling. 409 and every other status throw an
 * EpubException with a matching result code.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.bookshelf.ui.BookshelfSortOrder;
import app.db.BookshelfDao2;
import okhttp3.Response;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.FormatUtils;
import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import util001.framework.init.AppStrings;

public class BookshelfSetCommit extends AuthenticatedApiRequest {
    private String setId;
    private String tranId;
    private String setName;
    /**
     * Written by processJson while post2 runs, and stays null until a response has been parsed.
     */
    private Date updateTime;
    private BookshelfDao2 bookshelfSet;
    private Context context;
	/**
	 * Preferences file holding the "_order" and "_order_change_time" values read in
	 * commitTransaction.
	 */
	private SharedPreferences settings; 


    BookshelfSetCommit(String setId, String transactionId, String setName, BookshelfDao2 bookshelfSet, Context context) {
        super();
        this.setId = setId;
        tranId = transactionId;
        this.setName = setName;
        this.bookshelfSet = bookshelfSet;
        this.context = context;
        settings = context.getSharedPreferences("bookshelvesSetting", Context.MODE_PRIVATE);
    }

    // Joins each record's uuid (or its id when the uuid is empty) with the separator.
    private String joinSortItems(List<BookshelfDao2.BookshelfRecord> list) {
        StringBuilder builder = new StringBuilder();
        Iterator<BookshelfDao2.BookshelfRecord> iterator = list.iterator();
        while (iterator.hasNext()) {
            BookshelfDao2.BookshelfRecord item = iterator.next();
            builder.append(EpubTextUtils.isNullOrEmpty(item.uuid) ? String.valueOf(item.id) : item.uuid).append(AppStrings.SEPARATOR);
        }
        // Drops only the final character, the trailing separator, so this relies on
        // AppStrings.SEPARATOR being one character long. Records with uuid "a" and then id 7 with
        // an empty uuid give "a", separator, "7", separator, and the result ends after "7". An
        // empty list gives "".
        return 0 < builder.length() ? builder.substring(0, builder.length() - 1) : builder.toString();
    }

    @Override
    protected int getTimeout() {
        return 6000;
    }

    @Override
    protected ApiResultCode processJson(JSONObject jsonObject, Object... params) throws JSONException {
        updateTime = JsonUtils.optDate("setUpdateTime", jsonObject);
        return ApiResultCode.SUCCESS;
    }

    @Override
    protected ApiResultCode processResponse(Response httpResponse, Object... params) throws EpubException {
        // A 400 response is not treated as an error here; its result comes from the base class's
        // processing of the body.
        switch (httpResponse.code()) {
            case HttpURLConnection.HTTP_OK:
                return super.processResponse(httpResponse, params);
            case HttpURLConnection.HTTP_BAD_REQUEST:
                return super.processResponse(httpResponse, params);
            case HttpURLConnection.HTTP_CONFLICT:
                // 409 means the set was deleted on the server and is reported with its own result
                // code. Any other status falls through to UNEXPECTED_ERROR with the same message.
                throw new EpubException("bookshelfSet deleted", ApiResultCode.E99002_BOOKSHELF_SET_DELETE);
            default:
                throw new EpubException("bookshelfSet deleted", ApiResultCode.UNEXPECTED_ERROR);
        }
    }

    public Date commitTransaction() throws EpubException {
        ApiResultCode apiResultCode;
        String url = ApiClient.withBaseUrl("/epubapi/my/bookshelfset/v2/transaction/commit");
        Map<String, String> params = new HashMap<String, String>();
        params.put("setId", setId);
        params.put("tranId", tranId);
        params.put("setName", setName);
        params.put("bookshelfsort", joinSortItems(this.bookshelfSet.loadRecords()));
        // Falls back to CREATE_AT's value when no automatic order has been saved.
        params.put("autoOrder", String.valueOf(settings.getInt("_order", BookshelfSortOrder.CREATE_AT.getValue())));
    	
        long manualOrderChangeTime = settings.getLong("_order_change_time", 0L);
        // 0 is the default used when no manual change time was saved, and in that case
        // manualOrderTime is left out of the request.
        if (0L != manualOrderChangeTime) {
    		params.put("manualOrderTime", FormatUtils.formatEpoch(manualOrderChangeTime, "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"));
        }

        apiResultCode = post2(url, params, this.context);
        // Any code other than SUCCESS throws, so the date below is returned only after a
        // successful commit.
        if (!ApiResultCode.SUCCESS.equals(apiResultCode)) {
            throw new EpubException("failed transaction end", apiResultCode);
        }
        return this.updateTime;
    }
}
