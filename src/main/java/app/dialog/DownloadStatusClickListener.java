/*
 * Forwards a click to the download status activity's static back handler, passing the activity
 * captured at construction and the clicked view.
 */
package app.dialog;

import android.view.View;

import jp.galnorex.kreader.android.epub.widget.DownloadStatusActivity;

public final class DownloadStatusClickListener implements View.OnClickListener {
    public final DownloadStatusActivity activity;

    public DownloadStatusClickListener(DownloadStatusActivity obj) {
        this.activity = obj;
    }

    @Override
    public final void onClick(View view) {
        DownloadStatusActivity.onBackClick(activity, view);
    }
}
