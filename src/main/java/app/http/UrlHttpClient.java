/*
 * Runs an HttpRequest over HttpURLConnection. The body map is URL-encoded into a form string,
 * which is appended as the query string for GET or written as the request body for POST. The
 * default and caller headers and the timeouts are then set, and the connection is made. The
 * status, the content length and the success or error stream are wrapped in an HttpResponse.
 */
package app.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.galnorex.kreader.android.epub.support.EpubLog;

public class UrlHttpClient implements HttpClient {
    @Override
    public HttpResponse execute(HttpRequest httpRequest) throws IOException {
        String body;
        HttpURLConnection httpURLConnection;
        InputStream inputStream;
        List pairs = new ArrayList();
        // Encodes each key and value separately as UTF-8 and joins the pairs with '&', e.g. {q: "a
        // b", n: "1"} gives "q=a+b&n=1", in map iteration order.
        for (Object item : httpRequest.getBody().entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            pairs.add(URLEncoder.encode((String) entry.getKey(), "UTF-8") + "=" + URLEncoder.encode((String) entry.getValue(), "UTF-8"));
        }
        body = String.join("&", pairs);
        String url = httpRequest.getUrl();
        EpubLog.info("url=" + url + ", body=[" + body + "]");
        if (httpRequest.getMethod().equals("GET")) {
            // With an empty body, the URL ends in a bare '?'.
            url = url + "?" + body;
        }
        httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
        httpURLConnection.setRequestMethod(httpRequest.getMethod());
        httpURLConnection.setRequestProperty("Accept", "application/json,*/*");
        httpURLConnection.setRequestProperty("X-BW-ANDROID-EPUB-APP", "true");
        // Caller headers are added after the defaults, so a caller's Accept is sent alongside the
        // default value, not instead of it.
        httpRequest.getHeaders().forEach(new HeaderSetter(httpURLConnection));
        httpURLConnection.setConnectTimeout(httpRequest.getTimeout());
        httpURLConnection.setReadTimeout(httpRequest.getTimeout());
        if (httpRequest.getMethod().equals("POST")) {
            httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpURLConnection.setDoOutput(true);
            // The body is written only after all headers are set, because getOutputStream starts
            // the request.
            httpURLConnection.getOutputStream().write(body.getBytes());
            httpURLConnection.getOutputStream().flush();
        }
        httpURLConnection.connect();
        int responseCode = httpURLConnection.getResponseCode();
        int contentLength = httpURLConnection.getContentLength();
        // Only 200 reads the input stream; any other code, including other 2xx codes, takes the
        // error stream.
        if (responseCode == 200) {
            inputStream = httpURLConnection.getInputStream();
        } else {
            inputStream = httpURLConnection.getErrorStream();
        }
        return new HttpResponse(responseCode, contentLength, inputStream);
    }
}
