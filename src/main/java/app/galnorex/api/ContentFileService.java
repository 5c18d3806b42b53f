package app.galnorex.api;

import java.io.InputStream;

import app.exceptions.HttpStatusException;

public interface ContentFileService {

    Response fetch(Request request) throws HttpStatusException;

    /**
     * secure and preview together select the URL format, and productId fills it. deviceUuid,
     * appVersion and accessToken go to the headers.
     */
    class Request {

        private final boolean secure;
        private final boolean preview;
        private final String deviceUuid;
        private final String appVersion;
        private final String accessToken;
        private final String productId;

        /**
         * Argument order differs from field order, with productId coming before deviceUuid. Every
         * value but the two flags is a String, so a swapped call still compiles.
         */
        public Request(boolean secure, boolean preview, String productId, String deviceUuid, String appVersion, String accessToken) {
            this.secure = secure;
            this.preview = preview;
            this.deviceUuid = deviceUuid;
            this.appVersion = appVersion;
            this.accessToken = accessToken;
            this.productId = productId;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public String getAppVersion() {
            return appVersion;
        }

        public String getProductId() {
            return productId;
        }

        public String getDeviceUuid() {
            return deviceUuid;
        }

        public boolean isSecure() {
            return secure;
        }

        public boolean isPreview() {
            return preview;
        }
    }

    /**
     * Status and length are copied unchecked. The stream arrives open, and the holder of this
     * Response must close it.
     */
    class Response {

        private final int statusCode;
        private final int contentLength;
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
