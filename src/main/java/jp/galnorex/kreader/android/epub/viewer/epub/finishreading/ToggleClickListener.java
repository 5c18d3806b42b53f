/*
 * On click, reads the saved series-expanded preference and passes its negation to updateStatus on
 * the activity, which it reaches through DataListener.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import android.view.View;

import jp.galnorex.kreader.android.epub.support.AppPreferences;

class ToggleClickListener implements View.OnClickListener {
    final DataListener dataListener;

    ToggleClickListener(DataListener listener) {
        this.dataListener = listener;
    }

    @Override
    public void onClick(View v) {
        FinishReadingActivity activity = this.dataListener.activity;
        activity.updateStatus(!AppPreferences.isSeriesExpanded(activity));
    }
}
