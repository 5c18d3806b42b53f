package app.galnorex.api;

import java.io.InputStream;

import app.exceptions.HttpStatusException;

/**
 * GETs a book's licence key the older way. The caller reads the status and owns the open body
 * stream.
 */
public interface LegacyBookApiClient {

    Response fetch(Request request) throws HttpStatusException;

    /**
     * licenseId selects the key URL; token, id and deviceKey go to buildHeaders in that order:
     * terminal uuid, app version, access token. cid names the content.
     */
    class Request {
        private final boolean licenseId;
        private final String token;
        private final String id;
        private final String cid;
        private final String deviceKey;

        public Request(boolean licenseId, String token, String id, String cid, String deviceKey) {
            this.licenseId = licenseId;
            this.token = token;
            this.id = id;
            this.cid = cid;
            this.deviceKey = deviceKey;
        }

        public boolean getLicenseId() {
            return licenseId;
        }

        public String getToken() {
            return token;
        }

        public String getId() {
            return id;
        }

        public String getCid() {
            return cid;
        }

        public String getDeviceKey() {
            return deviceKey;
        }
    }

    class Response {
        private final int statusCode;
        private final int contentLength;
        private final InputStream stream;

        public Response(int statusCode, int contentLength, InputStream stream) {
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
