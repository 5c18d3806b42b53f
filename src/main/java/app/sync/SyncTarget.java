/*
 * Pairs a URL with the DownloadError handler for it; both are fixed in the constructor and exposed
 * only through getters.
 */
package app.sync;

import jp.galnorex.kreader.android.epub.support.DownloadError;

public class SyncTarget {
    private final DownloadError handler;
    private final String url;

    public SyncTarget(final String url, final DownloadError handler) {
        this.url = url;
        this.handler = handler;
    }

    public DownloadError getHandler() {
        return handler;
    }

    public String getUrl() {
        return url;
    }

}
