/*
 * Receives the outcome of an error report started by DownloadConfirmListener. Only success acts:
 * it clears the stored download error in AppPreferences for the confirm listener's book id and
 * product type. Interval and failure results are ignored.
 */
package jp.galnorex.kreader.android.epub.widget;

import app.sync.SendErrorReportTask;

import jp.galnorex.kreader.android.epub.support.AppPreferences;

class DownloadResultListener implements SendErrorReportTask.SendReportCallback {
    final DownloadConfirmListener confirmListener;

    DownloadResultListener(DownloadConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void onIntervalError() {
    }

    @Override
    public void onFailure() {
    }

    @Override
    public void onSuccess() {
        DownloadConfirmListener listener = this.confirmListener;
        AppPreferences.clearDownloadError(listener.itemListener.activity, listener.bookId, listener.entry.getProductType());
    }
}
