/*
 * Fetches a book's volume data with a GET request and returns the raw response. The secure flag
 * picks the URL format, the book id fills it, and the device uuid, app version and access token
 * become secure headers. Status, length and the unread body stream come back in a
 * VolumeService.Response.
 */
package app.galnorex.api;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import app.endpoints.VolumeEndpoints;
import app.crypto.RequestHeaders;
import app.exceptions.HttpStatusException;
import app.http.HttpClient;
import app.http.HttpClient.HttpRequest;
import app.http.HttpClient.HttpResponse;

public class VolumeClient implements VolumeService {

    private final HttpClient httpClient;
    private final VolumeEndpoints endpoints;

    public VolumeClient(HttpClient httpClient, VolumeEndpoints endpoints) {
        this.httpClient = httpClient;
        this.endpoints = endpoints;
    }

    @Override
    public VolumeService.Response fetch(VolumeService.Request request) throws HttpStatusException {
        // secure picks the URL format, and the book id is substituted into it as a plain string.
        String url = String.format(endpoints.getUrlFormat(request.isSecure()), request.getBookId());
        Map<String, String> headers = RequestHeaders.buildSecureHeaders(
                request.getDeviceUuid(),
                request.getAppVersion(),
                request.getAccessToken()
        );

        // No parameters are sent, and the empty map keeps the argument non-null.
        Map<String, Object> params = Collections.emptyMap();

        try {
            HttpRequest httpRequest = new HttpRequest(url, "GET", headers, params, endpoints.getTimeout());

            HttpResponse response = httpClient.execute(httpRequest);

            // The stream is handed over unread, and this method does not close it.
            return new VolumeService.Response(response.getResponseCode(), response.getContentLength(), response.getStream());
        } catch (IOException e) {
            // Only I/O failures are wrapped. An error status is returned in the response.
            throw new HttpStatusException(e);
        }
    }
}
