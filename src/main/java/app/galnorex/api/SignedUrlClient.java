/*
 * Fetches a resource at host plus path with a GET request. The signing values travel as request
 * parameters, and only a terminal uuid header is added. The endpoints object supplies nothing but
 * the timeout, and status, length and the unread stream come back in a DownloadResponse.
 */
package app.galnorex.api;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.endpoints.SignedUrlEndpoints;
import app.exceptions.HttpStatusException;
import app.http.HttpClient;
import app.http.HttpClient.HttpRequest;
import app.http.HttpClient.HttpResponse;

/**
 * Requests a URL signed with Policy, Signature and Key-Pair-Id parameters.
 */
public class SignedUrlClient implements SignedUrlService {
    private final HttpClient httpClient;
    private final SignedUrlEndpoints endpoints;

    public SignedUrlClient(HttpClient httpClient, SignedUrlEndpoints endpoints) {
        this.httpClient = httpClient;
        this.endpoints = endpoints;
    }

    @Override
    public SignedUrlService.DownloadResponse requestSignedUrl(SignedUrlService.DownloadRequest request) throws HttpStatusException {
        // Plain concatenation with no separator added: host "h" and path "/a" give "h/a", so the
        // slash must come from one of the two parts.
        String url = request.getHost() + request.getPath();
        Map<String, String> headers = new HashMap<>();
        // No other headers are built for this call.
        headers.put("X-BW-TERMINAL-UUID", request.getTerminalUuid());

        // Each of the three values is put as given, so a null value still enters the map under its
        // key.
        Map<String, Object> params = new HashMap<>();
        params.put("Policy", request.getPolicy());
        params.put("Signature", request.getSignature());
        params.put("Key-Pair-Id", request.getKeyPairId());

        try {
            HttpRequest httpRequest = new HttpRequest(url, "GET", headers, params, endpoints.getTimeout());

            HttpResponse response = httpClient.execute(httpRequest);

            return new SignedUrlService.DownloadResponse(response.getResponseCode(), response.getContentLength(), response.getStream());
        } catch (IOException e) {
            // Only I/O failures are wrapped, and an error status is returned in the response.
            throw new HttpStatusException(e);
        }
    }
}
