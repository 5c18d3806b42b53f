/*
 * Defines the volume call used by VolumeClient. A Request holds the secure flag that picks the URL
 * format, the book id that fills it, and the three values sent as secure headers. A Response
 * carries the HTTP status, content length and body stream exactly as the HTTP layer returned them.
 */
package app.galnorex.api;

import java.io.InputStream;

import app.exceptions.HttpStatusException;

public interface VolumeService {

    Response fetch(Request request) throws HttpStatusException;

    class Request {
        /**
         * Picks one of the endpoints' URL formats.
         */
        private final boolean secure;
        private final String deviceUuid;
        private final String appVersion;
        private final String accessToken;
        /**
         * Formatted into the URL as is, with no encoding applied by VolumeClient.
         */
        private final String bookId;

        /**
         * All four values after secure are Strings, so swapped arguments still compile. Keep the
         * order secure, deviceUuid, appVersion, accessToken, bookId.
         */
        public Request(boolean secure, String deviceUuid, String appVersion, String accessToken, String bookId) {
            this.secure = secure;
            this.deviceUuid = deviceUuid;
            this.appVersion = appVersion;
            this.accessToken = accessToken;
            this.bookId = bookId;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public String getAppVersion() {
            return appVersion;
        }

        public String getBookId() {
            return bookId;
        }

        public String getDeviceUuid() {
            return deviceUuid;
        }

        public boolean isSecure() {
            return secure;
        }
    }

    class Response {

        private final int statusCode;
        /**
         * An int as returned by HttpResponse.getContentLength.
         */
        private final int contentLength;
        /**
         * Passed through unread, so whoever holds this Response reads and closes it.
         */
        private final InputStream stream;

        public Response(int statusCode, int contentLength, InputStream stream) {
            this.statusCode = statusCode;
            this.contentLength = contentLength;
            this.stream = stream;
        }

        public int getContentLength() {
            return contentLength;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public InputStream getStream() {
            return stream;
        }
    }
}
