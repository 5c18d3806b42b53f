/*
 * Static helpers over HttpURLConnection for the app's network calls: form-style GET and POST
 * requests that return the body text, page fetches that also report the final URL, image downloads
 * decoded into a Bitmap, and JSON POSTs that carry a session cookie. request, fetchPageHtml and
 * postJson use one shared connect timeout held in a static field, which setTimeoutMillis changes
 * for every later call. postJson gets its Cookie header from fetchSessionCookie, which keeps the
 * first non-null value it builds in a static field so later calls skip the network. Most failures
 * come back as null or empty values, while downloadBitmap rethrows IOException.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import app.sync.UrlBuilder;

import jp.galnorex.kreader.android.epub.auth.LoginActivity;

import org.json.JSONObject;

import util001.framework.init.AppStrings;

/**
 * Holds only static members and, being abstract, cannot be instantiated directly.
 */
public abstract class HttpHelper {
    /**
     * Connect timeout in milliseconds, 2000 by default, also used as the read timeout for POST in
     * request; it is static and unsynchronized, so a change applies to every caller.
     */
    private static int timeoutMillis = 2 * 1000;
    /**
     * Cookie header value built by fetchSessionCookie; once non-null it is returned unchanged on
     * every later call, with no expiry check.
     */
    private static String sessionCookie = null;

    /**
     * Returns the response body only for HTTP 200, and null for any other status or an
     * IOException. GET puts paramMap into the URL as given, while POST sends it as a
     * percent-encoded form body.
     */
    public static String request(String url, String method, Map paramMap) {
        String result = null;
        HttpURLConnection httpConn = null;
        KReaderLog.warn("http access : " + url);
        try {
            String query = "";
            if(method.equals("POST")) {
                httpConn = (HttpURLConnection) new URL(url).openConnection();
                httpConn.setRequestMethod(method);
                httpConn.setConnectTimeout(timeoutMillis);
            }else if(method.equals("GET")) {
                if(paramMap != null) {
                    String paramString = "";
                    for( Iterator<Entry<String, String>> ite = paramMap.entrySet().iterator(); ite.hasNext(); ) {
                        java.util.Map.Entry<String , String> entry = (Entry<String, String>) ite.next();
                        // The first entry starts the string with "?" and later ones with "&", so
                        // {a=1, b=2} gives "?a=1&b=2" in the map's iteration order.
                        paramString = paramString.equals("") ? "?" : paramString + "&";
                        paramString += entry.getKey() + "=" + entry.getValue();
                    }
                    query = paramString;
                    httpConn = (HttpURLConnection) new URL(url + paramString).openConnection();
                }else {
                    httpConn = (HttpURLConnection) new URL(url).openConnection();
                }
                httpConn.setConnectTimeout(timeoutMillis);
            }

            if (method.equals("POST")) {
                // The read timeout is set only for POST; a GET waits on reads with the
                // connection's default.
                httpConn.setReadTimeout(timeoutMillis);
                httpConn.addRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
                // doOutput must be set before getOutputStream, or that call throws.
                httpConn.setDoOutput(true);

                OutputStream out = httpConn.getOutputStream();

                // パラメーター(POSTの場合のみ)の設定
                if (paramMap.size() > 0) {
                    // Uri.Builder percent-encodes keys and values, and getEncodedQuery returns
                    // them without a leading "?", so {q="a b"} gives "q=a%20b".
                    Uri.Builder builder = new Uri.Builder();
                    for (Iterator<Entry<String, String>> ite = paramMap.entrySet()
                            .iterator(); ite.hasNext();) {
                        Map.Entry<String, String> entry = (Map.Entry<String, String>) ite
                                .next();
                        builder.appendQueryParameter(entry.getKey(),
                                entry.getValue());
                    }
                    query = builder.build().getEncodedQuery();

                    // Closing the PrintStream also closes out, which sends the body before the
                    // response is read.
                    PrintStream ps = new PrintStream(out);
                    ps.print(query);
                    ps.close();
                }
                out.close();
            }
            KReaderLog.warn(method + " paramas : " + query);
            // For POST the connection is already open once the output stream was taken, so connect
            // changes nothing there; getResponseCode sends the request if needed and waits for the
            // status.
            httpConn.connect();
            KReaderLog.warn("http response : " + httpConn.getResponseCode() + AppStrings.SEPARATOR
                    + httpConn.getResponseMessage());
            boolean responseStatus = false;
            // Only 200 counts as success; other 2xx codes such as 201 or 204 are treated as
            // failures.
            switch (httpConn.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    responseStatus = true;
                    break;
                default:
                    break;
            }
            // On failure the error stream is read so the body still reaches the log, although null
            // is returned; getErrorStream can be null when there is no body, hence the check
            // below.
            InputStream in = null;
            if (responseStatus) {
                in = httpConn.getInputStream();
            } else {
                in = httpConn.getErrorStream();
            }

            if (in != null) {
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line = null;
                // readLine drops line terminators, so a body "a\nb" becomes "ab".
                while (null != (line = br.readLine())) {
                    sb.append(line);
                }
                in.close();
                result = sb.toString();
                KReaderLog.warn("response body : " + result);
            }
            if (responseStatus) {
                return result;
            } else {
                return null;
            }
        } catch (IOException e) {
            // Timeouts and other IOExceptions also yield null, so callers cannot tell them apart
            // from a non-200 status.
            return null;
        } finally {
            if (httpConn != null) {
                // Runs on every path, including the early returns, so the connection is always
                // released.
                httpConn.disconnect();
            }
        }
    }

    /**
     * Always returns a map with "url" and "html" entries, never null; the body is kept whatever
     * the status, and on IOException both values are empty strings.
     */
    public static Map fetchPageHtml(String url) {
        Map result = new HashMap();
        HttpURLConnection httpConn = null;
        KReaderLog.warn("http access : " + url);
        try {
            httpConn = (HttpURLConnection) new URL(url).openConnection();
            httpConn.setConnectTimeout(timeoutMillis);
            // Replaces the platform's default User-Agent with a fixed desktop browser string.
            httpConn.setRequestProperty(
                    "User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.66 Safari/537.36");
            KReaderLog.warn("http User-Agent : "
                    + httpConn.getRequestProperties().get("User-Agent"));
            httpConn.connect();
            KReaderLog.warn("http response : " + httpConn.getResponseCode() + AppStrings.SEPARATOR
                    + httpConn.getResponseMessage());
            boolean responseStatus = false;

            // redirectURLを取得
            URL redirectedUrl = httpConn.getURL();
            KReaderLog.warn("redirected url : " + redirectedUrl);

            InputStream in = null;
            switch (httpConn.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    responseStatus = true;
                    break;
                default:
                    break;
            }
            if (responseStatus) {
                in = httpConn.getInputStream();
            } else {
                in = httpConn.getErrorStream();
            }

            // Unlike request, the body is returned for non-200 statuses too, and stays empty when
            // no stream is available.
            StringBuilder sb = new StringBuilder();
            if (in != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line = null;
                while (null != (line = br.readLine())) {
                    sb.append(line);
                }
                in.close();
            }
            String body = sb.toString();
            KReaderLog.warn("response body : " + body);
            result.put("url", redirectedUrl.toString());
            result.put("html", body);
            return result;
        } catch (IOException e) {
            result.put("url", "");
            result.put("html", "");
            return result;
        } finally {
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
    }


    /**
     * @param url
     * @param targetSize
     * 大きさ制限の設定(JPEG/PNGのデコード画像)
     * @param appContext
     * 一時ファイルの保存先
     * @return Bitmap | null
     * Bitmapレコード
     * @throws IOException Bitmap作成エラー
     * ダウンロード:エラー | 取り出し:エラー
     */
    public static synchronized Bitmap downloadBitmap(String url, Rect targetSize, Context appContext)
            throws IOException {

        // System properties are process-wide, so this turns off keep-alive for every later
        // connection, not only this one.
        System.setProperty("http.keepAlive", "false");

        // デバッグ設定
        HttpURLConnection httpConn = null;
        // When ApplicationStatus.isReady is true, all later plain HTTP connections in the process
        // go through this proxy host and port, and nothing here clears them.
        if ( ApplicationStatus.isReady ) {
            System.setProperty("http.proxyHost", "10.0.2.2");
            System.setProperty("http.proxyPort", "8080");
        }

        InputStream in = null;
        FileOutputStream out = null;
        Bitmap bitmap = null;
        try {
            // リクエストの送信
            httpConn = (HttpURLConnection) new URL(url).openConnection();
            httpConn.setRequestMethod("GET");
            httpConn.connect();

            // ヘッダデータの参照(使ってない)
            httpConn.getHeaderFields();

            // ボディデータの取得
            in = httpConn.getInputStream();

            // 一時ファイルに保管
            byte[] buff = new byte[8192];
            int pos = 0;
            // Every call writes the same private file tmp_image, overwriting it; the method being
            // synchronized keeps two downloads from writing it at once.
            out = appContext.openFileOutput("tmp_image", Context.MODE_PRIVATE);
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            while ( 0 <= (pos = in.read(buff, 0, buff.length)) ) {
                out.write(buff, 0, pos);
            }
            out.flush();
        } catch (IOException e1) {
            if ( KReaderLog.enabled ) {KReaderLog.error("Failed to download image url=" + url, e1);}
            // IOException, including a malformed URL, is logged and passed to the caller.
            throw e1;
        } catch (Exception e) {
            if ( KReaderLog.enabled ) {KReaderLog.error("Failed to download image url=" + url, e);}
            // Any other exception is logged and ends the call with a null result instead of an
            // exception.
            return null;
        } finally {
            // リクエストクローズ
            try {if (in != null) in.close(); if (out != null) out.close();} catch (Exception e1) {}
            try {if (httpConn != null) httpConn.disconnect();} catch (Exception e1) {}
        }

        // bitmapの基本サイズ取得

        // 読み込み用のストリーム
        FileInputStream intmp = null;
        // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
        // decoded; the stream is used up, so the file is opened again for the real decode.
        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;
        try {
            intmp = appContext.openFileInput("tmp_image");
            BitmapFactory.decodeStream(intmp, null, boundsOptions);
        } catch (IOException e) {
            if ( KReaderLog.enabled ) {KReaderLog.error("Failed to inJustDecodeBounds image url=" + url, e);}
            throw e;
        } finally {
            if ( intmp != null ) try {intmp.close();} catch ( IOException eio ) {}
        }

        try {
            try {
                intmp = appContext.openFileInput("tmp_image");

                // サイズ制限しなかったら、このまま出力
                if ( targetSize.bottom == 0 || targetSize.right == 0 || ( boundsOptions.outHeight <= targetSize.top && boundsOptions.outWidth <= targetSize.right )) {
                    // A zero bottom or right in targetSize turns off the limit and decodes at full
                    // size.
                    bitmap = BitmapFactory.decodeStream(intmp); // デフォルトの画像サイズで生成
                    return bitmap;
                }

                // 画像の読込み時にサイズ調整(間引きサンプリング&倍率約数が２で、4マスのうちの1つが残るイメージ)
                double scaleDivs = Math.floor(boundsOptions.outHeight / targetSize.bottom);
                double scaleDivsR = Math.floor(boundsOptions.outWidth / targetSize.right);
                // The larger ratio wins, so both sides shrink enough; for 1000x2000 against bottom
                // 300 and right 400, height gives 3 and width gives 5, and 5 is used.
                if ( scaleDivs <= scaleDivsR ) {
                    scaleDivs = scaleDivsR;
                }
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // BitmapFactory treats values of 1 or less as 1 and rounds other values down to a
                // power of two, so 5 decodes at one quarter of each side.
                opt.inSampleSize =  (int)scaleDivs;
                opt.inJustDecodeBounds = false;
                opt.inPurgeable = true;

                // サイズ調整して出力
                bitmap = BitmapFactory.decodeStream(intmp, null, opt);
                return bitmap;
            } finally {
                // Runs after either return, so the temporary file is removed whether or not
                // decoding succeeded.
                try {appContext.deleteFile("tmp_image");} catch (Exception e1) {}
                if ( intmp != null ) try {intmp.close();} catch ( IOException eio ) {}
            }
        } catch (OutOfMemoryError oom) {
            if ( KReaderLog.enabled ) {KReaderLog.error("Failed to build Bitmap", oom);}
            // OutOfMemoryError and IOException raised while decoding are logged and rethrown to
            // the caller.
            throw oom;
        } catch (IOException e1) {
            if ( KReaderLog.enabled ) {KReaderLog.error("Failed to build Bitmap url=" + url, e1);}
            throw e1;
        }
    }
    
    /**
     * Builds a Cookie header from a stored lbwsid value plus the login URL's Set-Cookie headers;
     * may return null, and a null result is not kept, so the next call tries again.
     */
    public static String fetchSessionCookie( Context c ) {
        if(sessionCookie != null) {
            return sessionCookie;
        }

        HttpURLConnection httpConn = null;
        try {
            // Reads the lbwsid value from the cookies CookieHelper stores under a key made of a
            // string resource plus AppStrings.KEY_SUFFIX.
            String orgKpid = (String) CookieHelper.getCookies(c.getString(2131756212) + AppStrings.KEY_SUFFIX).get("lbwsid");

            httpConn = (HttpURLConnection) new URL(UrlBuilder.getLoginUrl(c)).openConnection();
            httpConn.setRequestMethod("GET");
            // Redirects are not followed, so the Set-Cookie headers of this first response are
            // read instead of those of a later page.
            httpConn.setInstanceFollowRedirects(false);
            httpConn.connect();
            Map headerFields;
            headerFields = httpConn.getHeaderFields();
            // Cookieの値はログに残さない
            KReaderLog.warn("geteSession headerFields : " + headerFields.keySet());
            List<String> cookies = (List) headerFields.get("Set-Cookie");
            if (cookies != null) {
                // The stored lbwsid is used only when the response carried Set-Cookie headers, and
                // it goes first, giving for example "lbwsid=abc;sid=1; Path=/".
                if(!EpubTextUtils.isNullOrEmpty(orgKpid)) {
                    sessionCookie = "lbwsid=" + orgKpid;
                }
                for (String setCookie : cookies) {
                    // matches needs the whole header text to fit
                    // LoginActivity.cookieDomainPattern; each matching header is appended whole,
                    // attributes included, joined by ";".
                    if (LoginActivity.cookieDomainPattern.matcher(setCookie).matches()) {
                        sessionCookie = sessionCookie == null ? setCookie : sessionCookie + ";" + setCookie;
                    }
                }
                KReaderLog.warn("Session storeCookies : " + (sessionCookie == null ? null : "<hidden>"));
            } 
        } catch (IOException e) {
            // On IOException the value built so far is returned, which is null unless cookies were
            // already added.
            return sessionCookie;
        } finally {
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
        return sessionCookie;
    }
    
    /**
     * Sends param as a JSON body with the session cookie and returns "code" and "result", or null
     * on IOException. The suffix is added whatever the status, so 200 with "_OK" gives "200_OK"
     * and 404 gives "404_OK".
     */
    public static Map postJson(Context c, String url, Map param, String successCodeSuffix) {
        HttpURLConnection httpConn = null;
        JSONObject sendParam = new JSONObject(param);
        String sendParamString = new JSONObject(param).toString();
        String session = HttpHelper.fetchSessionCookie(c);
        KReaderLog.warn("http access : " + url);
        KReaderLog.warn("postJson : " + sendParam);
        KReaderLog.warn("session : " + (session == null ? null : "<hidden>"));

        OutputStreamWriter out = null;

        try {
            httpConn = (HttpURLConnection) new URL(url).openConnection();
            httpConn.setRequestMethod("POST");
            httpConn.setConnectTimeout(timeoutMillis);
            httpConn.addRequestProperty("Content-Type","application/json; charset=UTF-8");
            httpConn.addRequestProperty("Cookie",session);
            httpConn.setDoOutput(true);
            out = new OutputStreamWriter(new BufferedOutputStream(httpConn.getOutputStream()));
            out.write(sendParamString);
            out.flush();

            httpConn.connect();
            KReaderLog.warn("http response : " + httpConn.getResponseCode() + AppStrings.SEPARATOR
                    + httpConn.getResponseMessage());
            InputStream in = null;
            switch (httpConn.getResponseCode()) {
                // The body is read from the error stream for non-200 statuses, so "result" holds
                // the server's reply in both cases.
                case HttpURLConnection.HTTP_OK:
                    in = httpConn.getInputStream();
                    break;
                default:
                    in = httpConn.getErrorStream();
                    break;
            }
            StringBuilder sb = new StringBuilder();
            if (in != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line = null;
                while (null != (line = br.readLine())) {
                    sb.append(line);
                }
                in.close();
            }
            String result = sb.toString();
            KReaderLog.warn("response body : " + result);
            Map resultMap = new HashMap();
            resultMap.put("code", String.valueOf(httpConn.getResponseCode()) + successCodeSuffix);
            resultMap.put("result", result);

            return resultMap;
        } catch (IOException e) {
            return null;
        } finally {
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
    }
    
    /**
     * Affects only later calls to request, fetchPageHtml and postJson; downloadBitmap and
     * fetchSessionCookie set no timeout.
     */
    public static void setTimeoutMillis(int p_timeoutMillis) {
        timeoutMillis = p_timeoutMillis;
    }
}
