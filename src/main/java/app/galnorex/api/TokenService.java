package app.galnorex.api;

import app.exceptions.AuthException;

/**
 * Refreshes the store's OAuth token. The request's first three values go into the headers
 * (terminal uuid, app version, current access token), the rest into the form.
 */
public interface TokenService {

    TokenResponse requestToken(TokenRequest request) throws AuthException;

    class TokenRequest {
        private final String deviceUuid;
        private final String appVersion;
        private final String accessToken;
        private final String clientId;
        private final String clientSecret;
        private final String refreshToken;

        /**
         * A request built from a refresh token asks for the refresh_token grant; it carries no
         * authorization code or redirect uri.
         */
        public TokenRequest(String deviceUuid, String appVersion, String accessToken, String clientId, String clientSecret, String refreshToken) {
            this.deviceUuid = deviceUuid;
            this.appVersion = appVersion;
            this.accessToken = accessToken;
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            this.refreshToken = refreshToken;
        }

        public String getGrantType() {
            return "refresh_token";
        }

        public String getCode() {
            return null;
        }

        public String getRedirectUri() {
            return null;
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

        public String getClientId() {
            return clientId;
        }

        public String getClientSecret() {
            return clientSecret;
        }

        public String getRefreshToken() {
            return refreshToken;
        }
    }

    /**
     * Either the three token fields of a 200 answer, or only the status code of a failed one.
     */
    class TokenResponse {
        private final int statusCode;
        private final String accessToken;
        private final long expiresIn;
        private final String refreshToken;

        public TokenResponse(int statusCode) {
            this(statusCode, null, 0, null);
        }

        public TokenResponse(String accessToken, long expiresIn, String refreshToken) {
            this(200, accessToken, expiresIn, refreshToken);
        }

        private TokenResponse(int statusCode, String accessToken, long expiresIn, String refreshToken) {
            this.statusCode = statusCode;
            this.accessToken = accessToken;
            this.expiresIn = expiresIn;
            this.refreshToken = refreshToken;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public long getExpiresIn() {
            return expiresIn;
        }

        public String getRefreshToken() {
            return refreshToken;
        }
    }
}
