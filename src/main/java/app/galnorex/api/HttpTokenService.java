/*
 * Obtains OAuth-style access tokens by posting form parameters to the token URL. The grant type
 * decides which extra fields are sent: code and redirect URI for authorization_code, and a refresh
 * token for any other type. Only a 200 reply with a body is read and parsed. Any other status
 * returns a status-only TokenResponse. I/O and JSON failures, including a missing field, become
 * AuthException.
 */
package app.galnorex.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.endpoints.TokenEndpoints;
import app.crypto.RequestHeaders;
import app.exceptions.AuthException;
import app.http.HttpClient;
import app.http.HttpClient.HttpRequest;
import app.http.HttpClient.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests access tokens with the authorization code or the refresh token grant.
 */
public class HttpTokenService implements TokenService {

    private final HttpClient httpClient;
    private final TokenEndpoints endpoints;

    public HttpTokenService(HttpClient httpClient, TokenEndpoints endpoints) {
        this.httpClient = httpClient;
        this.endpoints = endpoints;
    }

    @Override
    public TokenResponse requestToken(TokenRequest request) throws AuthException {
        String url = endpoints.getTokenUrl();
        // buildHeaders is used here rather than the buildSecureHeaders that most of the fetch
        // clients call.
        Map<String, String> headers = RequestHeaders.buildHeaders(
                request.getDeviceUuid(),
                request.getAppVersion(),
                request.getAccessToken()
        );

        Map<String, Object> params = new HashMap<>();
        params.put("grant_type", request.getGrantType());
        params.put("client_id", request.getClientId());
        params.put("client_secret", request.getClientSecret());
        // The grant type must not be null, or this call throws a NullPointerException that is not
        // wrapped. Any value other than exactly authorization_code takes the refresh branch.
        if (request.getGrantType().equals("authorization_code")) {
            params.put("code", request.getCode());
            params.put("redirect_uri", request.getRedirectUri());
        } else {
            // For example, a grant type of refresh_token, or a misspelled authorization code type,
            // sends only the refresh token.
            params.put("refresh_token", request.getRefreshToken());
        }

        try {
            HttpRequest httpRequest = new HttpRequest(url,
                    "POST",
                    headers,
                    params,
                    endpoints.getTimeout());

            HttpResponse response = httpClient.execute(httpRequest);

            // A 401 reply, for example, returns a TokenResponse carrying just 401, and its body is
            // never read.
            if (response.getResponseCode() != 200 || response.getStream() == null) {
                return new TokenResponse(response.getResponseCode());
            }

            byte[] buffer = new byte[4096];
            ByteArrayOutputStream baos;
            // The stream is read to the end and closed before parsing, even if parsing fails
            // afterward.
            try (InputStream in = response.getStream()) {
                baos = new ByteArrayOutputStream();
                int length;
                while ((length = in.read(buffer)) != -1) {
                    baos.write(buffer, 0, length);
                }
            }

            // The body is decoded as UTF-8. If it is not a JSON object, JSONException is thrown
            // and wrapped below.
            JSONObject json = new JSONObject(new String(baos.toByteArray(), StandardCharsets.UTF_8));

            // All three fields are required, and a reply without refresh_token fails as
            // AuthException rather than yielding a partial token. expires_in must be numeric to be
            // read as a long.
            return new TokenResponse(
                    json.getString("access_token"),
                    json.getLong("expires_in"),
                    json.getString("refresh_token")
            );
        } catch (IOException | JSONException e) {
            throw new AuthException(e);
        }
    }
}
