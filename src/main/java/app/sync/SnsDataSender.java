/*
 * Drains a list of pending send records, posting each one as a URL-encoded form to a single URL
 * read from a string resource. processQueue removes records from the front one at a time and picks
 * a summary or full parameter map depending on the context's activity type. postForm sends the
 * form through HttpURLConnection and maps only HTTP 200 to SUCCESS. On a failed send, the staging
 * config reports the record to an event endpoint through LogUploadTask and stops. The real config
 * appends records from other contexts back to the list and stops; otherwise the loop moves to the
 * next record.
 */
package app.sync;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.db.FailedSendStore;
import app.net.EpubMessageException;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfListActivity;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;

/**
 * SNSデータ送信処理の実装クラス
 */
class SnsDataSender {
    private final Context context;
    /**
     * Changed in place: records are removed from the front and some are appended back. After
     * processQueue it holds the records left unsent or queued for retry.
     */
    private List pending;
    private FailedSendStore.SendRecord current;
    private String url;
    private Map params;

    /**
     * <pre>
     * インスタンスを生成します。
     * </pre>
     * @param pending 送信前の情報を保持するリスト
     */
    SnsDataSender(List pending, Context context) {
        this.context  = context;
        this.pending = pending;
        this.current = null;
        // The target URL is read once from app resources, and every record is posted to it.
        url     = context.getResources().getString(2131756260);
        params  = null;
    }

    private String buildQuery(Map params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        // Pairs follow the map's iteration order, joined by &. For example, with a=1 then b="x y"
        // the result is "a=1&b=x+y", since URLEncoder encodes a space as +. Each value is cast to
        // String.
        for (Iterator i = params.keySet().iterator(); i.hasNext(); ) {
            String key = (String)i.next();
            if (!first) {
                sb.append("&");
            } else {
                first = false;
            }
            sb.append(URLEncoder.encode(key, "UTF-8")).append("=")
                    .append(URLEncoder.encode((String)params.get(key), "UTF-8"));
        }
        return sb.toString();
    }

    private boolean hasItems(List pending) {
        return null != pending && 0 < pending.size();
    }

    private ApiResultCode postForm(String url, Map params, Context context) throws EpubMessageException {
        HttpURLConnection urlConnection = null;

        // The offline check throws before any connection is opened. processQueue's catch then
        // appends current back and rethrows.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            throw new EpubMessageException("device is off-line");
        }

        try {
            urlConnection = (HttpURLConnection) new URL(url)
                    .openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(6000);
            urlConnection.setReadTimeout(6000);

            // The body is fully written and closed before getResponseCode, which completes the
            // request and reads the status.
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, StandardCharsets.UTF_8));
            writer.write(buildQuery(params));
            writer.flush();
            writer.close();
            os.close();

            if (KReaderLog.enabled) {
                KReaderLog.info("BookPostSnsDataSendService " + "method=" +
                                urlConnection.getRequestMethod() + ", url=" + urlConnection.getURL());
            }

            int statusCode = urlConnection.getResponseCode();
            switch(statusCode){
                case HttpURLConnection.HTTP_OK:
                    if (KReaderLog.enabled) {
                        KReaderLog.debug("BookPostSnsDataSendService request complete");
                    }
                    return ApiResultCode.SUCCESS;
                default:
                    if (KReaderLog.enabled) {
                        KReaderLog.debug("BookPostSnsDataSendService request failed");
                    }
                    return ApiResultCode.UNEXPECTED_ERROR;
            }
        } catch (IOException e) {
            // Connection and stream failures are returned as UNEXPECTED_ERROR rather than thrown,
            // so they take the same path as a non-200 status.
            return ApiResultCode.UNEXPECTED_ERROR;
        } finally {
            // Runs after either return above, so the connection is released on every path.
            if(null != urlConnection){
                urlConnection.disconnect();
            }
        }
    }

    /**
     * 処理中の SendRecord を返します。
     * @return 処理中の SendRecord
     */
    FailedSendStore.SendRecord getCurrent() {
        return current;
    }

    /**
     * <pre>
     * 送信待ちのリストを返します。
     * </pre>
     * @return 送信待ちのリスト
     */
    List getPending() {
        return pending;
    }

    /**
     * リクエスト処理方法を定義します。
     * @return 成功可否結果
     * @throws EpubMessageException
     */
    public ApiResultCode processQueue() throws EpubMessageException {
        ApiResultCode result = ApiResultCode.SUCCESS;

        try {
            while (hasItems(pending)) {
                current = (FailedSendStore.SendRecord) pending.remove(0);

                // Both list activities use the summary map; any other context gets the full map.
                if (context instanceof MyBookListActivity) {
                    params = current.toSummaryMap();
                } else if (context instanceof BookshelfListActivity) {
                    params = current.toSummaryMap();
                } else {
                    params = current.toFullMap();
                }

                result = postForm(this.url, params, context);

                if (result != ApiResultCode.SUCCESS) {
                    if (BuildVariant.isStgConfig()) {
                        // 送信失敗時には送信内容をイベントAPIへ送る
                        String path;
                        // Records from either list activity are reported to review_accumulation as
                        // a query string; others go to sns_accumulation using the record's
                        // toString.
                        if (context instanceof MyBookListActivity
                                || context instanceof BookshelfListActivity) {
                            String queryString = current.toQueryString();
                            path = "eventapi/review_accumulation?" + queryString;
                        } else {
                            String queryString = current.toString();
                            path = "eventapi/sns_accumulation?" + queryString;
                        }
                        AsyncTaskWrapper task = new LogUploadTask(context.getApplicationContext());
                        task.executeOnThreadPool(new String[]{path});
                        // Staging stops at the first failure. The failed record is not appended
                        // back, and the records not yet processed stay in pending.
                        return result;
                    }

                    if (BuildVariant.isRealConfig()) {
                        // Failures from either list activity are dropped, and the loop continues
                        // with the next record.
                        if (context instanceof MyBookListActivity) {
                            // 本棚からの実行は再送対象としない
                        } else if (context instanceof BookshelfListActivity) {
                            // 本棚からの実行は再送対象としない
                        } else {
                            // 送信リクエストが失敗した場合、現在の送信要求をリストに戻します。
                            pending.add(current);
                            return result;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including the offline EpubMessageException from postForm, puts
            // current back at the end of the list before it is rethrown.
            pending.add(current);
            throw e;
        }
        // This is the result of the last record posted. An empty list gives SUCCESS, as does an
        // earlier dropped failure followed by a success.
        return result;
    }
}
