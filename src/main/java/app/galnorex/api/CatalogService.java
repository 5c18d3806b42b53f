package app.galnorex.api;

import java.io.InputStream;

import app.exceptions.HttpStatusException;

/**
 * GETs one file of the store's catalog by its name. The caller reads the status and owns the open
 * body stream.
 */
public interface CatalogService {

    FileResponse fetch(FileRequest request) throws HttpStatusException;

    /**
     * token, id and locale go to buildSecureHeaders in that order: terminal uuid, app version,
     * access token.
     */
    class FileRequest {
        private final String volumeId;
        private final String token;
        private final String id;
        private final String locale;

        public FileRequest(String volumeId, String token, String id, String locale) {
            this.volumeId = volumeId;
            this.token = token;
            this.id = id;
            this.locale = locale;
        }

        public String getVolumeId() {
            return volumeId;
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
    }

    class FileResponse {
        private final int statusCode;
        private final int fileSize;
        private final InputStream stream;

        public FileResponse(int statusCode, int fileSize, InputStream stream) {
            this.statusCode = statusCode;
            this.fileSize = fileSize;
            this.stream = stream;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public int getFileSize() {
            return fileSize;
        }

        public InputStream getStream() {
            return stream;
        }
    }
}
