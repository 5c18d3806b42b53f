/*
 * Fetches a book's configuration from the device registration service and parses it into a
 * BookConfig. fetch checks connectivity and sends the preview flag, book ID and stored access
 * token. A non-200 status, a missing JSON body or any parse failure becomes HttpStatusException.
 * Unlike the two downloaders, it makes a single attempt with no re-authorization retry.
 */
package app.download;

import android.content.Context;

import java.io.IOException;

import app.auth.token.TokenStore;
import app.galnorex.api.DeviceRegistrationService;
import app.books.api.BookConfig;
import app.exceptions.AssetNotFoundException;
import app.exceptions.HttpStatusException;

import jp.galnorex.kreader.android.epub.support.NetworkUtils;

import org.json.JSONObject;

public class MetadataFetcher implements KeyFetcher {

    private final DeviceRegistrationService api;

    public MetadataFetcher(DeviceRegistrationService api) {
        this.api = api;
    }

    @Override
    public BookConfig fetch(Context context, String bookId, boolean preview)
            throws HttpStatusException, AssetNotFoundException {
        // Without a network no request is sent and AssetNotFoundException is thrown.
        boolean connected = NetworkUtils.isNetworkAvailable(context);
        if (!connected) {
            throw new AssetNotFoundException();
        }
        String token = new TokenStore(context)
                .getToken()
                .getAccessToken();

        DeviceRegistrationService.Request request = new DeviceRegistrationService.Request(
                preview,
                bookId,
                token
        );
        DeviceRegistrationService.Response response = api.fetch(request);

        int status = response.getStatusCode();
        if (status != 200) {
            throw new HttpStatusException(response.getStatusCode());
        }
        JSONObject json = response.getJson();
        if (json == null) {
            throw new HttpStatusException(new IOException());
        }
        try {
            // Any exception from the BookConfig constructor, checked or unchecked, is wrapped so
            // callers see only HttpStatusException.
            return new BookConfig(response.getJson());
        } catch (Exception ex) {
            throw new HttpStatusException(ex);
        }
    }
}
