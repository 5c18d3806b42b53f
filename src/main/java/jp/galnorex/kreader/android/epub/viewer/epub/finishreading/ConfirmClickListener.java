/*
 * Positive-button handler of the reload prompt. It goes from RetryClickListener to DataListener to
 * reach the activity, then reloads the series whose ID is in seriesInfo.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import android.view.View;

class ConfirmClickListener implements View.OnClickListener {
    final RetryClickListener retryListener;

    ConfirmClickListener(RetryClickListener listener) {
        this.retryListener = listener;
    }

    @Override
    public void onClick(View v) {
        FinishReadingActivity activity = this.retryListener.dataListener.activity;
        // seriesInfo is read at click time, so this uses whatever DataListener stored most
        // recently.
        activity.reloadSeries(activity.seriesInfo.getSeriesId());
    }
}
