/*
 * Pairs a FontDownloader with one of its download callbacks and, on a view click, hands both plus
 * the clicked view to FontDownloader.handleConfirmClick.
 */
package jp.galnorex.kreader.android.epub.support;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final FontDownloader.FontDownloadCallback item;
    public final FontDownloader owner;

    public ActionClickListener(FontDownloader owner, FontDownloader.FontDownloadCallback item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        // The stored pair is passed through unchanged, so one listener instance always confirms
        // the same item.
        FontDownloader.handleConfirmClick(this.owner, this.item, view);
    }
}
