/*
 * Opens the trial book explore screen when the trial button is pressed, building the intent from
 * the activity it reaches through DataListener. Before starting the activity, it logs the target
 * screen's name at warn level.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import android.content.Intent;
import android.view.View;

import jp.galnorex.externalcomponents.TrialBookExploreActivity;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

class TrialClickListener implements View.OnClickListener {
    final DataListener dataListener;

    TrialClickListener(DataListener listener) {
        this.dataListener = listener;
    }

    @Override
    public void onClick(View v) {
        Intent intent = TrialBookExploreActivity.Companion.getIntent(this.dataListener.activity);
        KReaderLog.warn("TrialBookExploreActivity");
        this.dataListener.activity.startActivity(intent);
    }
}
