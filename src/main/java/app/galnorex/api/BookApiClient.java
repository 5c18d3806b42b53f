package app.galnorex.api;

import java.io.InputStream;

import app.exceptions.HttpStatusException;

/**
 * POSTs for a book's common key. The caller reads the status and owns the open body stream.
 */
public interface BookApiClient {

    BookResponse fetch(BookRequest request) throws HttpStatusException;

    /**
     * apiVersion and resource select the URL format and uuid fills it; token, id and locale go to
     * buildSecureHeaders in that order: terminal uuid, app version, access token.
     */
    class BookRequest {
        private final boolean apiVersion;
        private final boolean resource;
        private final String token;
        private final String id;
        private final String locale;
        private final String uuid;

        public BookRequest(boolean apiVersion, boolean resource, String token, String id, String locale, String uuid) {
            this.apiVersion = apiVersion;
            this.resource = resource;
            this.token = token;
            this.id = id;
            this.locale = locale;
            this.uuid = uuid;
        }

        public boolean getApiVersion() {
            return apiVersion;
        }

        public boolean getResource() {
            return resource;
        }

        public String getToken() {
            return token;
        }

        public String getId() {
            return id;
        }

        public String getLocale() {
            return locale;
        }

        public String getUuid() {
            return uuid;
        }
    }

    class BookResponse {
        private final int statusCode;
        private final int contentLength;
        private final InputStream stream;

        public BookResponse(int statusCode, int contentLength, InputStream stream) {
            this.statusCode = statusCode;
            this.contentLength = contentLength;
            this.stream = stream;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public int getContentLength() {
            return contentLength;
        }

        public InputStream getStream() {
            return stream;
        }
    }
}
