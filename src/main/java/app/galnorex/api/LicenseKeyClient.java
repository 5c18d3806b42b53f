/*
 * Requests a license key for one license id with a GET request. The legacy request's token, id and
 * device key build the base headers, and the Authorization header is then removed. The query
 * carries the content id and the device key encrypted by CryptoHelper. Status, length and the
 * unread stream come back in a Response.
 */
package app.galnorex.api;

import java.util.HashMap;
import java.util.Map;

import app.endpoints.LicenseKeyEndpoints;
import app.crypto.RequestHeaders;
import app.exceptions.HttpStatusException;
import app.http.HttpClient;
import app.http.HttpClient.HttpRequest;
import app.http.HttpClient.HttpResponse;
import jp.galnorex.kreader.android.epub.support.CryptoHelper;

/**
 * Sends a GET request carrying the cid and an encrypted token, without the Authorization header.
 */
public class LicenseKeyClient implements LegacyBookApiClient {

    private final HttpClient httpClient;
    private final LicenseKeyEndpoints endpoints;

    public LicenseKeyClient(HttpClient httpClient, LicenseKeyEndpoints endpoints) {
        this.httpClient = httpClient;
        this.endpoints = endpoints;
    }

    @Override
    public Response fetch(Request request) throws HttpStatusException {
        // The license id selects the key URL directly, with no format string.
        String url = endpoints.getKeyUrl(request.getLicenseId());
        // Copying into a new HashMap means the removal below acts on a map this method owns.
        Map<String, String> headers = new HashMap<>(
                RequestHeaders.buildHeaders(
                        request.getToken(),
                        request.getId(),
                        request.getDeviceKey()
                )
        );
        // Removing a key that is absent does nothing, so this is safe whatever headers
        // buildHeaders returned.
        headers.remove("Authorization");

        try {
            Map<String, Object> params = new HashMap<>();
            params.put("cid", request.getCid());
            // The device key is used twice, as a header argument above and encrypted here as
            // encToken.
            params.put("encToken", CryptoHelper.encryptToBase64(request.getDeviceKey()));

            HttpRequest httpRequest = new HttpRequest(url, "GET", headers, params, endpoints.getTimeout());

            HttpResponse response = httpClient.execute(httpRequest);

            return new Response(response.getResponseCode(), response.getContentLength(), response.getStream());
        } catch (Exception e) {
            // Any exception is wrapped, including one from encryption, not just I/O failures.
            throw new HttpStatusException(e);
        }
    }
}
