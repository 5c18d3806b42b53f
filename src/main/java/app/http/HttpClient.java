/*
 * Defines a pluggable HTTP call. A caller builds an HttpRequest holding the URL, method, headers,
 * form parameters and timeout, passes it to execute, and reads the status, content length and body
 * stream from the returned HttpResponse. Both nested classes only store and return what their
 * constructors receive.
 */
package app.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

public interface HttpClient {
    HttpResponse execute(HttpRequest httpRequest) throws IOException;

    class HttpRequest {
        /**
         * Parameters that UrlHttpClient form-encodes; there every key and value must be a String.
         */
        private final Map body;
        private final Map headers;
        private final String method;
        /**
         * UrlHttpClient uses this as both the connect and the read timeout, in milliseconds.
         */
        private final int timeout;
        private final String url;

        /**
         * For requests with no extra headers and no body parameters; both maps are the empty,
         * unmodifiable map from Collections.
         */
        public HttpRequest(String url, String method, int timeout) {
            this(url, method,
                    Collections.emptyMap(),
                    Collections.emptyMap(),
                    timeout);
        }

        public HttpRequest(String url, String method, Map headers, Map body, int timeout) {
            this.url = url;
            this.method = method;
            this.headers = headers;
            this.body = body;
            this.timeout = timeout;
        }

        public Map getHeaders() {
            return this.headers;
        }

        public String getMethod() {
            return this.method;
        }

        public Map getBody() {
            return this.body;
        }

        public int getTimeout() {
            return this.timeout;
        }

        public String getUrl() {
            return this.url;
        }
    }

    class HttpResponse {
        /**
         * Passed through from HttpURLConnection, which reports -1 when the length is unknown.
         */
        private final int contentLength;
        private final int responseCode;
        /**
         * The body stream for code 200, otherwise the error stream, which may be null; execute
         * does not close it, so the caller must.
         */
        private final InputStream stream;

        public HttpResponse(int responseCode, int contentLength, InputStream stream) {
            this.responseCode = responseCode;
            this.contentLength = contentLength;
            this.stream = stream;
        }

        public int getContentLength() {
            return this.contentLength;
        }

        public int getResponseCode() {
            return this.responseCode;
        }

        public InputStream getStream() {
            return this.stream;
        }
    }
}
