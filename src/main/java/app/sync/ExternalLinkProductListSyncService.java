/*
 * Pulls the member's external-link product list from the delivery endpoint page by page and stores
 * each page in the local database. runSync builds the first URL and calls the inner fetcher. The
 * first URL is either a saved nextUrl, to resume, or the delivery URL plus maxSize and an encoded
 * targetDate taken from the last execDate. The fetcher's processJson saves the products, advances
 * the progress dialog and writes the page's nextUrl into both the field and the preferences.
 * runSync keeps fetching while that field is non-empty, so the field is the state the two share.
 * When a page brings an empty nextUrl, its execDate is stored for the next incremental run.
 */
package app.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.books.api.ExternalLinkProduct;
import app.db.DatabaseHelper;
import app.db.ExternalLinkStore;
import app.net.EpubException;
import app.net.EpubFormatException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LoginState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NICO自炊情報取得(外部リンク商品)実行クラス
 */
public class ExternalLinkProductListSyncService {
    private final Context context;
    private final DatabaseHelper dbHelper;
    private final SQLiteDatabase database;
    private final ExternalLinkStore productStore;
    /**
     * The path already ends in "?", so runSync appends the query string directly.
     */
    private static String deliveryUrl = ApiClient.withBaseUrl("/epubapi/my/external_link/products/delivery?");
    private static int maxSize = 100;
    private String nextUrl;
    /**
     * Stays empty when a saved nextUrl exists at construction; runSync only reads it when nextUrl
     * is empty.
     */
    private String requestUrl = "";
    private ProgressDialog progressDialog;

    public ExternalLinkProductListSyncService(final Context context, final ProgressDialog progressDialog) {
        if (KReaderLog.enabled) {
            KReaderLog.info("zzz ExternalLinkProductListSyncService Thread:" + Thread.currentThread().equals(context.getMainLooper().getThread()));
        }

        this.context = context;
        this.dbHelper = DatabaseHelper.getInstance(context);
        this.database = dbHelper.getWritableDatabase();
        this.productStore = new ExternalLinkStore(database);
        this.progressDialog = progressDialog;
        // A non-empty saved value means an earlier run stopped partway through the list, and
        // runSync then resumes from it instead of starting over.
        this.nextUrl = AppPreferences.getMyExternalLinkNextUrl(context);
        if (EpubTextUtils.isNullOrEmpty(nextUrl)) {
            requestUrl = deliveryUrl;
        }
    }

    /**
     * Called by the fetcher after each processed page; the value set here decides whether
     * runSync's loop continues.
     */
    private void setNextUrl(final String nextUrl) {
        this.nextUrl = nextUrl;
    }

    /**
     * On SUCCESS every following page is fetched and the first page's code is returned. E02009, or
     * E99003 when the login-only state checked below holds, is turned into SUCCESS for the caller.
     * Any other code is returned unchanged, and no further page is fetched.
     */
    public ApiResultCode runSync() throws EpubException {
        String url = null;
        ApiResultCode firstResultCode = null;
        ProductListFetcher fetcher = new ProductListFetcher();
        if (EpubTextUtils.isNullOrEmpty(nextUrl)) {
            StringBuilder params = new StringBuilder();
            params.append("maxSize=" + maxSize);
            String targetDate = AppPreferences.getMyExternalLinkExecDate(context);
            if (!EpubTextUtils.isNullOrEmpty(targetDate)) {
                try {
                    // If encoding fails, the raw date is appended unchanged.
                    targetDate = URLEncoder.encode(targetDate, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                params.append("&targetDate=" + targetDate);

            }
            // For example, with no saved execDate the url is deliveryUrl followed by
            // "maxSize=100".
            url = requestUrl + params;
            firstResultCode = fetcher.fetchPage(url, context, productStore);
        } else {
            url = nextUrl;
            firstResultCode = fetcher.fetchPage(url, context, productStore);
        }
        if (ApiResultCode.SUCCESS.equals(firstResultCode)) {
            while (!TextUtils.isEmpty(nextUrl)) {
                url = nextUrl;
                // Cleared before each fetch so the same URL is not requested again when a page
                // leaves the field unset.
                nextUrl = null;
                try {
                    // Result codes of later pages are ignored. The loop stops on an exception or
                    // when a page does not supply a new nextUrl.
                    fetcher.fetchPage(url, context, productStore);
                } catch (EpubException e) {
                    // Pages saved before the failure stay in the database, and the preference
                    // keeps the last nextUrl, so a later instance resumes from there.
                    throw new EpubFormatException("can not contimue" + e);
                }
            }
            return firstResultCode;
        } else if (ApiResultCode.E02009_MEMBER_ISNOT_GENERAL.equals(firstResultCode) || (ApiResultCode.E99003_NICO_MEMBER.equals(firstResultCode)
                && LoginState.isNicoLoginOnly(context))) {
            return ApiResultCode.SUCCESS;
        } else {
            return firstResultCode;
        }
    }

    /**
     * Its processJson reads the store and the context from otherParams in the order fetchPage
     * passes them.
     */
    private class ProductListFetcher extends AuthenticatedApiRequest {

        @Override
        protected int getTimeout() {
            return 1000;
        }

        @Override
        protected int getEffectiveTimeout() {
            // With getTimeout returning 1000, this yields 3000 ms; any value under 3000 is raised
            // to that floor.
            int timeout = getTimeout();
            if (timeout >= 3 * 1000) {
                return super.getEffectiveTimeout();
            } else {
                return 3 * 1000;
            }
        }

        /**
         * 外部リンク商品解析処理
         *
         * @param json
         * @param otherParams [0] : ExternalLinkStore, [1] : Context
         */
        @Override
        protected ApiResultCode processJson(final JSONObject json, final Object... otherParams) throws EpubException {
            // An empty object saves nothing and leaves the nextUrl field as runSync last set it,
            // yet still returns SUCCESS.
            if (json.length() != 0) {
                String nextUrl = "";
                String execDate = "";
                // 1. DBアクセス用オブジェクトの生成
                final ExternalLinkStore dbAccess = (ExternalLinkStore) otherParams[0];
                final Context context = (Context) otherParams[1];
                // 3. jsonからJavaModelへ変換
                final List<ExternalLinkProduct> externalLinkProductList = ExternalLinkProduct.parseExternalLinkProducts(json);
                //今回が初回同期の場合,外部リンク情報にデータが存在してもクリアして,Jsonオプジェクトの中身だけ(下位互換対応)
                if (EpubTextUtils.isNullOrEmpty(AppPreferences.getMyExternalLinkNextUrl(context))
                        && EpubTextUtils.isNullOrEmpty(AppPreferences.getMyExternalLinkExecDate(context))) {
                    if (KReaderLog.enabled) {
                        KReaderLog.debug("ExternalLinkProductList first sync. Delete database from server!");
                    }
                    // The check runs on every page, but once a page has stored a non-empty nextUrl
                    // or execDate, later pages no longer clear the table.
                    dbAccess.clearExternalLinks();
                }
                // With loginState 99, neither the products nor the paging preferences are written.
                if (ApplicationStatus.loginState != 99) {
                    // 4. データの永続化
                    if (externalLinkProductList != null) {
                        try {
                            dbAccess.saveProducts(context, externalLinkProductList);
                            if (progressDialog != null) {
                                // The bar moves by the page's product count; for example, pages of
                                // 100 and 37 products add 137 in total.
                                progressDialog.setProgress(progressDialog.getProgress() + externalLinkProductList.size());
                            }
                        } catch (SQLException e) {
                            throw new EpubException();
                        }
                    }
                    //NICO自炊情報取得(外部リンク商品)
                    try {
                        nextUrl = JsonUtils.optString("nextUrl", json);
                        execDate = JsonUtils.optString("execDate", json);
                    } catch (JSONException e) {
                        throw new EpubException();
                    }
                    // The field drives runSync's loop, and the preference lets a new instance
                    // resume.
                    setNextUrl(nextUrl);
                    AppPreferences.setMyExternalLinkNextUrl(context, nextUrl);
                    if (EpubTextUtils.isNullOrEmpty(nextUrl)) {
                        // execDate is kept only after the final page and becomes targetDate on the
                        // next fresh run.
                        AppPreferences.setMyExternalLinkExecDate(context, execDate);

                    }
                }
            }
            return ApiResultCode.SUCCESS;
        }

        /**
         * 商品リスト取得リクエスト
         */
        ApiResultCode fetchPage(final String url, final Context context, final ExternalLinkStore productStore) throws EpubException {
            // productStore and context become otherParams[0] and [1], which matches the casts in
            // processJson.
            return super.get(url, null, context, productStore, context);
        }

    }
}
