/*
 * Refreshes the cached webtoon series list at most once per interval. refresh returns
 * NETWORK_ERROR when offline and ALREADY_REGISTERED while the last stored update is recent.
 * Otherwise it fetches the series JSON, strips bracket characters from it and stores the result
 * with the current time in AppPreferences.
 */
package app.sync;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.HttpHelper;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;

public class WebtoonListRefresher {

    //どれぐらいの頻度で更新するかの最長間隔
    public static long intervalMillis;

    static {
        // Builds where isStgConfig is true use 300,000 ms; all others use 86,400,000 ms.
        if (BuildVariant.isStgConfig()) {
            // 5 minute
            intervalMillis = 5 * 60 * 1000;
        } else {
            // One day
            intervalMillis = 24 * 60 * 60 * 1000;
        }
    }

    private Context context;
    private boolean forceRefresh;

    WebtoonListRefresher(final Context context, final boolean forceRefresh) {
        this.context = context;
        this.forceRefresh = forceRefresh;
    }

    public ApiResultCode refresh() {

        //ネットワークが有効かチェック
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return ApiResultCode.NETWORK_ERROR;
        }

        //前回の更新時間からの差分チェック
        long lastUpdate = AppPreferences.getWebtoonSeriesUpdated(context);
        long sysDate = System.currentTimeMillis();
        KReaderLog.debug("WebtoonListRefreshService lastUpdte : " + lastUpdate);
        KReaderLog.debug("WebtoonListRefreshService sysdate : " + sysDate);

        long behind = (sysDate - lastUpdate);
        KReaderLog.debug("WebtoonListRefreshService behind(" + intervalMillis + ") : " + behind);

        // A refresh runs when forced, when nothing was stored yet (0), when the clock is at or
        // before the stored time, or when the interval has passed. For example, with a one-day
        // interval, a stored 1,000,000 and a current 50,000,000 give behind 49,000,000, so no
        // request is made.
        if ((this.forceRefresh) ||
                (0 == lastUpdate) ||
                (sysDate <= lastUpdate) ||
                (behind >= intervalMillis)) {

            //リフレッシュ実行
            try {
                String response = HttpHelper.request(UrlBuilder.getVerticalScrollSeriesUrl(context), "GET", null);
                if (!EpubTextUtils.isNullOrEmpty(response)) {
                    JSONObject jsonResponse = new JSONObject(response);
                    if (jsonResponse.isNull("series")) return ApiResultCode.UNEXPECTED_ERROR;

                    JSONArray line = jsonResponse.getJSONArray("series");

                    //取得したシリーズ一覧に余計な記号が入るので削除する
                    Pattern pattern = Pattern.compile("[\\[\\](){}]");
                    Matcher matcher = pattern.matcher(line.toString());
                    StringBuffer sb = new StringBuffer();
                    while (matcher.find()) {
                        matcher.appendReplacement(sb, "");
                    }
                    matcher.appendTail(sb);

                    KReaderLog.debug("WebtoonListRefreshService series : " + sb.toString());

                    //シリーズ一覧を更新時刻とともに保存
                    AppPreferences.setWebtoonSeriesList(context, sb.toString(), sysDate);

                    return ApiResultCode.SUCCESS;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // An empty response or unparseable JSON also ends here, leaving the stored list and
            // update time unchanged.
            return ApiResultCode.UNEXPECTED_ERROR;
        }

        //更新間隔内のためリフレッシュしない
        return ApiResultCode.ALREADY_REGISTERED;
    }

}
