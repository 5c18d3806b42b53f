/*
 * Describes the fetch of a catalog file as a single call. FileRequest carries the file name and
 * the three header values. fetch answers with a FileResponse that holds the status, the size and
 * the body stream.
 */
package app.galnorex.api;

import java.io.InputStream;

import app.exceptions.HttpStatusException;

/**
 * GETs one file of the store's catalog by its name. The caller reads the status and owns the open
 * body stream.
 */
public interface CatalogService {

    /**
     * Failure is declared as HttpStatusException, which holds either a status code or 0 when it is
     * built from a cause.
     */
    FileResponse fetch(FileRequest request) throws HttpStatusException;

    /**
     * deviceUuid, appVersion and accessToken go to buildSecureHeaders in that order.
     */
    class FileRequest {
        private final String fileName;
        private final String deviceUuid;
        private final String appVersion;
        private final String accessToken;

        /**
         * The values are stored exactly as given; nothing here checks them for null or empty text.
         */
        public FileRequest(String fileName, String deviceUuid, String appVersion, String accessToken) {
            this.fileName = fileName;
            this.deviceUuid = deviceUuid;
            this.appVersion = appVersion;
            this.accessToken = accessToken;
        }

        public String getFileName() {
            return fileName;
        }

        public String getDeviceUuid() {
            return deviceUuid;
        }

        public String getAppVersion() {
            return appVersion;
        }

        public String getAccessToken() {
            return accessToken;
        }
    }

    /**
     * Each field is final and set only in the constructor, so a response never changes once built.
     */
    class FileResponse {
        private final int statusCode;
        /**
         * Being an int, the size can't express files over Integer.MAX_VALUE bytes.
         */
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
