/*
 * Font download callback that opens the entry held by its DownloadCallback, in that callback's
 * activity, once FontDownloader reports completion.
 */
package app.bookshelf.ui;

import jp.galnorex.kreader.android.epub.support.FontDownloader;

class OpenBookCallback extends FontDownloader.FontDownloadCallback {

    final DownloadCallback downloadCallback;

    OpenBookCallback(final DownloadCallback downloadCallback) {
        super();
        this.downloadCallback = downloadCallback;
    }

    @Override
    public void onComplete() {
        this.downloadCallback.bookEntry.openBook(this.downloadCallback.activity);
    }

}
