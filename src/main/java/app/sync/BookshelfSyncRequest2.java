/*
 * Downloads the user's book ratings page by page, stores them locally, and rebuilds the saved book
 * order of each shelf sorted by rating. fetchBookshelfPage sends the GET, and processJson handles
 * each page and calls fetchBookshelfPage again while the server returns a nextUrl, so one sync
 * runs as a nested chain of requests. The last page's execDate is saved and sent as targetDate on
 * the next sync, so that only changes are requested.
 */
package app.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.auth.token.TokenStore;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookSortMode;
import app.db.BookDatabase;
import app.db.BookshelfDao2;
import app.db.DatabaseHelper;
import app.db.RatingDao;
import okhttp3.Response;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import util001.framework.init.AppStrings;
import app.net.EpubException;

public class BookshelfSyncRequest2 extends AuthenticatedApiRequest {

    private BookshelfDao2 shelfDao;
    private String nextRequestUrl = null;
    private BookDatabase bookDao;
    private final RatingDao gradeStore;
    private Context context;

    /**
     * One writable database is opened and shared by both DAOs, so they work on the same
     * connection.
     */
    BookshelfSyncRequest2(RatingDao gradeStore, Context context) {
        this.context = context;
        this.gradeStore = gradeStore;
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        this.bookDao = new BookDatabase(context, db);
        this.shelfDao = new BookshelfDao2(db);
    }

    @Override
    protected int getTimeout() {
        return 1000;
    }

    /**
     * getTimeout returns 1000, which is below the 3000 threshold, so this yields 3000; the
     * superclass value is used only if getTimeout returns 3000 or more.
     */
    @Override
    protected int getEffectiveTimeout() {
        int timeout = getTimeout();
        if (timeout >= 3000) {
            return super.getEffectiveTimeout();
        }
        return 3000;
    }

    @Override
    protected ApiResultCode processJson(JSONObject json, Object... params) throws EpubException, JSONException {
        // Each rating is upserted by uuid: a known uuid gets its gradePoint replaced and a new one
        // is inserted. The shelf rebuild below runs only when this key is present, even if the
        // array is empty.
        if(!json.isNull("holdBookGrade")) {
            JSONArray holdBookGrade = json.getJSONArray("holdBookGrade");
            for(int i=0, len=holdBookGrade.length(); i<len; i++) {
                //データ作成
                JSONObject gradeJson = (JSONObject)holdBookGrade.get(i);
                String uuid = gradeJson.getString("uuid");
                int grade = gradeJson.getInt("gradePoint");
                boolean existingRating = gradeStore.hasRating(uuid);
                if (!existingRating) {
                    gradeStore.insertRating(uuid, grade);
                } else {
                    gradeStore.updateRating(uuid, grade);
                }
            }
            int index = 0;
            BookshelfDao2.ShelfSummary[] shelfSummary = shelfDao.loadAllShelves();
            while (index < shelfSummary.length) {
                long shelfId = shelfSummary[index].id;
                BookshelfDao2.ShelfOrder order = shelfDao.getOrderPair(shelfId);
                // Only rating-sorted shelves are rebuilt, since their order depends on the grades
                // just stored.
                if (BookSortMode.RATING == order.getOrder()) {
                    StringBuilder sb = new StringBuilder();
                    List<BookInfoSource> books = this.bookDao.listBooksOnShelf(shelfId, order.getOrder(), order.getOrderPrev());
                    for (BookInfoSource book : books) {
                        sb.append(book.getVersion());
                        sb.append(AppStrings.delimiter);
                    }
                    int totalBooks = books.size();
                    // One trailing character is dropped when the string ends with the delimiter.
                    // With a ',' delimiter, versions a and b give "a,b," and "a,b" is stored. A
                    // shelf with no books stores an empty string.
                    String bookIds = totalBooks > 0 ? (sb.toString().endsWith(AppStrings.delimiter) ? sb.substring(0, sb.length() - 1) : sb.substring(0, sb.length())) : sb.toString();
                    this.shelfDao.updateBookIds(String.valueOf(shelfId), bookIds);
                }
                index++;
            }
        }
        // A non-empty nextUrl means more pages follow. It is fetched at once and that result
        // becomes this page's result, so execDate is only saved after the last page.
        if(!json.isNull("nextUrl") && !EpubTextUtils.isNullOrEmpty(json.getString("nextUrl"))){
            this.nextRequestUrl = json.getString("nextUrl");
            return fetchBookshelfPage();
        }

        if (KReaderLog.enabled) KReaderLog.debug("processJSONOnSuccess Last");
        AppPreferences.setRatingExecDate(context, json.getString("execDate"));

        return ApiResultCode.SUCCESS;
    }
    /**
     * Only 200 goes on to the body. 401 maps to LOGIN_FAILED and 402–499 to NETWORK_ERROR. 400 and
     * every other status, 5xx included, map to INPUT_VALIDATION_ERRORS.
     */
    @Override
    protected ApiResultCode processResponse(Response response, Object... params) throws EpubException {
        int code = response.code();
        if(code == 200) {
            return super.processResponse(response, params);
        }else if(code == 400) {
            return ApiResultCode.INPUT_VALIDATION_ERRORS;

        }else if(code == 401) {
            return ApiResultCode.LOGIN_FAILED;

        }else if(code > 400 && code <= 499) {
            return ApiResultCode.NETWORK_ERROR;

        }else {
            return ApiResultCode.INPUT_VALIDATION_ERRORS;
        }
    }


    /**
     * Without a stored token no request is made and LOGIN_FAILED is returned.
     */
    public ApiResultCode fetchBookshelfPage() throws EpubException {
        TokenStore tokenStore = new TokenStore(context);
        if (tokenStore.hasToken() == true) {
            // A pending page URL taken from nextUrl is requested without parameters. Once it is
            // set, later calls on this instance keep requesting it.
            if (this.nextRequestUrl != null) {
                return this.get(this.nextRequestUrl, null, this.context);
            }
            Map<String, String> param = new HashMap<>();
            String execDate = AppPreferences.getRatingExecDate(context);
            // With no saved execDate the full list is requested; otherwise targetDate limits it to
            // changes. Both ask for up to 500 items.
            if(EpubTextUtils.isNullOrEmpty(execDate)){
                param.put("maxSize", "500");
                //初回用処理
                String url = ApiClient.withBaseUrl(ApiPaths.allGradePath);
                return this.get(url, param, this.context);
            }else{
                param.put("targetDate", execDate);
                param.put("maxSize", "500");
                //差分用処理
                String url = ApiClient.withBaseUrl(ApiPaths.allGradePath);
                return this.get(url, param, this.context);
            }
        }
        return ApiResultCode.LOGIN_FAILED;
    }
}
