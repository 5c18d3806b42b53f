/*
 * Posts a request for a book resource and returns the raw response. The URL format depends on the
 * API version and resource, and the uuid fills it. The form body carries one commonKey value built
 * by CryptoUtil, and the status, length and unread stream come back in a BookResponse.
 */
package app.galnorex.api;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.endpoints.CommonKeyEndpoints;
import app.crypto.RequestHeaders;
import app.exceptions.HttpStatusException;
import app.http.HttpClient;
import app.http.HttpClient.HttpRequest;
import app.http.HttpClient.HttpResponse;
import app.license.CryptoUtil;

/**
 * Posts a commonKey parameter derived from the request's uuid and token.
 */
public class CommonKeyClient implements BookApiClient {

    private final HttpClient httpClient;
    private final CommonKeyEndpoints endpoints;

    public CommonKeyClient(HttpClient httpClient, CommonKeyEndpoints endpoints) {
        this.httpClient = httpClient;
        this.endpoints = endpoints;
    }

    @Override
    public BookResponse fetch(BookRequest request) throws HttpStatusException {
        // The uuid is used twice, here in the URL and below as an input to commonKey.
        String url = String.format(endpoints.getUrlFormat(request.getApiVersion(), request.getResource()), request.getUuid());
        // The token, id and locale are passed, in that order, as the three header arguments.
        Map<String, String> headers = RequestHeaders.buildSecureHeaders(
                request.getToken(),
                request.getId(),
                request.getLocale()
        );

        Map<String, Object> params = new HashMap<>();
        // If xorToUuidBase64 throws an unchecked exception, it is raised before the try block and
        // is not wrapped as HttpStatusException.
        params.put("commonKey", CryptoUtil.xorToUuidBase64(request.getUuid(), request.getToken()));

        try {
            // POST, since the commonKey parameter is sent with the request.
            HttpRequest httpRequest = new HttpRequest(url, "POST", headers, params, endpoints.getTimeout());

            HttpResponse response = httpClient.execute(httpRequest);

            return new BookResponse(response.getResponseCode(), response.getContentLength(), response.getStream());
        } catch (IOException e) {
            throw new HttpStatusException(e);
        }
    }
}
