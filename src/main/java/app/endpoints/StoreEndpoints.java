package app.endpoints;

import android.content.Context;

import app.sync.UrlBuilder;

/**
 * Base of the store API's endpoint sets. Every URL hangs off the app's base_url setting, which
 * UrlBuilder reads, so pointing that one setting at a server points all of the download API
 * there.
 */
abstract class StoreEndpoints {

    private static final int TIMEOUT_MILLIS = 30000;

    final String baseUrl;

    StoreEndpoints(Context context) {
        this.baseUrl = context == null ? "" : UrlBuilder.getBaseUrl(context);
    }

    String secure(boolean secure) {
        return secure ? baseUrl + "/secure" : baseUrl;
    }

    public int getTimeout() {
        return TIMEOUT_MILLIS;
    }
}
