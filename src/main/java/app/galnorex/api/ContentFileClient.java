/*
 * Fetches a product's content file with a GET request and returns the raw response. The secure and
 * preview flags pick one URL format, the product id fills it, and the device uuid, app version and
 * access token become secure headers. Status, length and the unread body stream come back in a
 * ContentFileService.Response.
 */
package app.galnorex.api;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import app.endpoints.ContentFileEndpoints;
import app.crypto.RequestHeaders;
import app.exceptions.HttpStatusException;
import app.http.HttpClient;
import app.http.HttpClient.HttpRequest;
import app.http.HttpClient.HttpResponse;

public class ContentFileClient implements ContentFileService {

    private final HttpClient httpClient;
    private final ContentFileEndpoints endpoints;

    public ContentFileClient(HttpClient httpClient, ContentFileEndpoints endpoints) {
        this.httpClient = httpClient;
        this.endpoints = endpoints;
    }

    @Override
    public ContentFileService.Response fetch(ContentFileService.Request request) throws HttpStatusException {
        // Both flags choose the format, and the product id fills its placeholder.
        String url = String.format(endpoints.getUrlFormat(request.isSecure(), request.isPreview()), request.getProductId());
        Map<String, String> headers = RequestHeaders.buildSecureHeaders(
                request.getDeviceUuid(),
                request.getAppVersion(),
                request.getAccessToken()
        );

        // The request carries nothing but the URL and headers, and the empty map keeps params
        // non-null.
        Map<String, Object> params = Collections.emptyMap();

        try {
            HttpRequest httpRequest = new HttpRequest(url, "GET", headers, params, endpoints.getTimeout());

            HttpResponse response = httpClient.execute(httpRequest);

            // The stream is handed over unread, and this method does not close it.
            return new ContentFileService.Response(response.getResponseCode(), response.getContentLength(), response.getStream());
        } catch (IOException e) {
            // Only I/O failures are wrapped. An error status is returned in the response.
            throw new HttpStatusException(e);
        }
    }
}
