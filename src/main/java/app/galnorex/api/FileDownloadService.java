/*
 * Defines the plain download call. A Request holds one url string that FileDownloadClient
 * substitutes into the endpoints' URL format, and a Response passes on the status code, content
 * length and body stream unread.
 */
package app.galnorex.api;

import java.io.InputStream;

import app.exceptions.HttpStatusException;

public interface FileDownloadService {

    Response fetch(Request request) throws HttpStatusException;

    class Request {
        /**
         * Used as the argument to String.format in FileDownloadClient, not as the full address.
         */
        private final String url;

        public Request(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    class Response {

        private final int statusCode;
        /**
         * An int as returned by HttpResponse.getContentLength, so no wider length can be held.
         */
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
