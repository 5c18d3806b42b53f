/*
 * Fetches one catalog file with a GET request and hands back the raw response. The endpoints
 * object supplies the URL format and timeout, the request supplies the file name and the three
 * header values, and the HttpClient runs the call. Status code, content length and body stream go
 * back in a FileResponse, and this class never reads or closes that stream.
 */
package app.galnorex.api;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import app.endpoints.CatalogEndpoints;
import app.crypto.RequestHeaders;
import app.exceptions.HttpStatusException;
import app.http.HttpClient;
import app.http.HttpClient.HttpRequest;
import app.http.HttpClient.HttpResponse;

public class CatalogClient implements CatalogService {

    private final HttpClient httpClient;
    private final CatalogEndpoints endpoints;

    public CatalogClient(HttpClient httpClient, CatalogEndpoints endpoints) {
        this.httpClient = httpClient;
        this.endpoints = endpoints;
    }

    @Override
    public CatalogService.FileResponse fetch(CatalogService.FileRequest request) throws HttpStatusException {
        // The file name fills the format's placeholder. The other request fields only feed the
        // headers.
        String url = String.format(endpoints.getUrlFormat(), request.getFileName());
        Map<String, String> headers = RequestHeaders.buildSecureHeaders(
                request.getDeviceUuid(),
                request.getAppVersion(),
                request.getAccessToken()
        );

        // No query or form parameters are sent, and an empty map is passed rather than null.
        Map<String, Object> params = Collections.emptyMap();

        try {
            HttpRequest httpRequest = new HttpRequest(url, "GET", headers, params, endpoints.getTimeout());

            HttpResponse response = httpClient.execute(httpRequest);

            // A non-success status is not an error here: it is returned in the response for the
            // caller to check.
            return new CatalogService.FileResponse(response.getResponseCode(), response.getContentLength(), response.getStream());
        } catch (IOException e) {
            // Only transport failures reach this point, and they leave fetch as the single checked
            // HttpStatusException it declares.
            throw new HttpStatusException(e);
        }
    }
}
