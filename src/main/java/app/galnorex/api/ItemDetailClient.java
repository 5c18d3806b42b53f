/*
 * Fetches a book's item details with a GET request and returns the raw response. The secure flag
 * picks the URL format, the book id fills it, and the device uuid, app version and access token
 * become secure headers. Status, length and the unread body stream come back in an
 * ItemDetailService.Response.
 */
package app.galnorex.api;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import app.endpoints.ItemDetailEndpoints;
import app.crypto.RequestHeaders;
import app.exceptions.HttpStatusException;
import app.http.HttpClient;
import app.http.HttpClient.HttpRequest;
import app.http.HttpClient.HttpResponse;

public class ItemDetailClient implements ItemDetailService {

    private final HttpClient httpClient;
    private final ItemDetailEndpoints endpoints;

    public ItemDetailClient(HttpClient httpClient, ItemDetailEndpoints endpoints) {
        this.httpClient = httpClient;
        this.endpoints = endpoints;
    }

    @Override
    public ItemDetailService.Response fetch(ItemDetailService.Request request) throws HttpStatusException {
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
            return new ItemDetailService.Response(response.getResponseCode(), response.getContentLength(), response.getStream());
        } catch (IOException e) {
            // Only I/O failures are wrapped. An error status is returned in the response.
            throw new HttpStatusException(e);
        }
    }
}
