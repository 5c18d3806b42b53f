package app.galnorex.api;

import java.io.InputStream;

import app.exceptions.HttpStatusException;

/**
 * GETs with headers from buildSecureHeaders. The caller reads the status and owns the open body
 * stream.
 */
public interface ItemDetailService {

    Response fetch(Request request) throws HttpStatusException;

    class Request {
        private final boolean secure;
        private final String token;
        private final String id;
        private final String locale;
        private final String pathTemplate;

        /**
         * All four values after secure are Strings, so swapped arguments still compile. Keep the
         * order secure, token, id, locale, pathTemplate.
         */
        public Request(boolean secure, String token, String id, String locale, String pathTemplate) {
            this.secure = secure;
            this.token = token;
            this.id = id;
            this.locale = locale;
            this.pathTemplate = pathTemplate;
        }

        public String getLocale() {
            return locale;
        }

        public String getId() {
            return id;
        }

        public String getPathTemplate() {
            return pathTemplate;
        }

        public String getToken() {
            return token;
        }

        public boolean isSecure() {
            return secure;
        }
    }

    /**
     * contentLength is the HTTP value as given. The stream can be consumed once, by whoever takes
     * this Response.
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
