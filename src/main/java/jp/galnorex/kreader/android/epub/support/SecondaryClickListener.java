/*
 * Pairs a FontDownloader with one download callback and, on a view click, forwards both plus the
 * clicked view to FontDownloader.handleDownloadClick.
 */
package jp.galnorex.kreader.android.epub.support;

import android.view.View;

public final class SecondaryClickListener implements View.OnClickListener {
    public final FontDownloader.FontDownloadCallback item;
    public final FontDownloader owner;

    public SecondaryClickListener(FontDownloader owner, FontDownloader.FontDownloadCallback item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        FontDownloader.handleDownloadClick(this.owner, this.item, view);
    }
}
