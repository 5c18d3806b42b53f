package app.galnorex.api;

import java.io.InputStream;

import app.exceptions.HttpStatusException;

public interface ContentFileService {

    Response fetch(Request request) throws HttpStatusException;

    /**
     * secure and preview together select the URL format, and id fills it. token, pathSegment and
     * version go to the headers.
     */
    class Request {

        private final boolean secure;
        private final boolean preview;
        private final String token;
        private final String pathSegment;
        private final String version;
        private final String id;

        /**
         * Argument order differs from field order, with id coming before token. Every value but
         * the two flags is a String, so a swapped call still compiles.
         */
        public Request(boolean secure, boolean preview, String id, String token, String pathSegment, String version) {
            this.secure = secure;
            this.preview = preview;
            this.token = token;
            this.pathSegment = pathSegment;
            this.version = version;
            this.id = id;
        }

        public String getVersion() {
            return version;
        }

        public String getPathSegment() {
            return pathSegment;
        }

        public String getId() {
            return id;
        }

        public String getToken() {
            return token;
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
