/*
 * Downloads a file with a bare GET request. The request's url fills the endpoints' format, and no
 * headers or parameters are built, unlike the other clients here. Status, length and the unread
 * body stream come back in a FileDownloadService.Response.
 */
package app.galnorex.api;

import java.io.IOException;

import app.endpoints.FileDownloadEndpoints;
import app.exceptions.HttpStatusException;
import app.http.HttpClient;
import app.http.HttpClient.HttpRequest;
import app.http.HttpClient.HttpResponse;

public class FileDownloadClient implements FileDownloadService {

    private final HttpClient httpClient;
    private final FileDownloadEndpoints endpoints;

    public FileDownloadClient(HttpClient httpClient, FileDownloadEndpoints endpoints) {
        this.httpClient = httpClient;
        this.endpoints = endpoints;
    }

    @Override
    public FileDownloadService.Response fetch(FileDownloadService.Request request) throws HttpStatusException {
        // The request's value is a format argument, not necessarily the full address, and what it
        // becomes depends on the endpoints' format string.
        String url = String.format(endpoints.getUrlFormat(), request.getUrl());

        try {
            // The constructor without headers or parameters is used, so no auth headers are sent.
            HttpRequest httpRequest = new HttpRequest(url, "GET", endpoints.getTimeout());

            HttpResponse response = httpClient.execute(httpRequest);

            return new FileDownloadService.Response(response.getResponseCode(), response.getContentLength(), response.getStream());
        } catch (IOException e) {
            throw new HttpStatusException(e);
        }
    }
}
