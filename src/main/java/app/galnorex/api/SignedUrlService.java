/*
 * Models a download from a signed URL. DownloadRequest holds the host and path that are joined,
 * the terminal uuid, and the three signing values sent as parameters. requestSignedUrl returns a
 * DownloadResponse with the status, the length and the content stream.
 */
package app.galnorex.api;

import java.io.InputStream;

import app.exceptions.HttpStatusException;

/**
 * GETs host + path with the Policy, Signature and Key-Pair-Id parameters. The
 * caller reads the status and owns the open body stream.
 */
public interface SignedUrlService {

    /**
     * Failure is declared as HttpStatusException, which carries a status code, or 0 when it is
     * built from a cause.
     */
    DownloadResponse requestSignedUrl(DownloadRequest request) throws HttpStatusException;

    class DownloadRequest {
        /**
         * Host and path are kept apart; the address fetched is host followed by path.
         */
        private final String host;
        private final String path;
        private final String terminalUuid;
        /**
         * Policy, signature and keyPairId pass through as given; nothing here builds or checks
         * them.
         */
        private final String policy;
        private final String signature;
        private final String keyPairId;

        /**
         * Every field is final and set only here, so a request never changes once built.
         */
        public DownloadRequest(String host, String path, String terminalUuid, String policy, String signature, String keyPairId) {
            this.host = host;
            this.path = path;
            this.terminalUuid = terminalUuid;
            this.policy = policy;
            this.signature = signature;
            this.keyPairId = keyPairId;
        }

        public String getHost() {
            return host;
        }

        public String getPath() {
            return path;
        }

        public String getTerminalUuid() {
            return terminalUuid;
        }

        public String getPolicy() {
            return policy;
        }

        public String getSignature() {
            return signature;
        }

        public String getKeyPairId() {
            return keyPairId;
        }
    }

    class DownloadResponse {
        private final int statusCode;
        /**
         * Being an int, the length can't express bodies over Integer.MAX_VALUE bytes.
         */
        private final int contentLength;
        private final InputStream content;

        public DownloadResponse(int statusCode, int contentLength, InputStream content) {
            this.statusCode = statusCode;
            this.contentLength = contentLength;
            this.content = content;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public int getContentLength() {
            return contentLength;
        }

        public InputStream getContent() {
            return content;
        }
    }
}
