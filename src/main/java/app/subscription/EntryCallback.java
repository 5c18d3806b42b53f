/*
 * Receives the outcome of the sync that the retry dialog's OK button starts, and passes a result
 * map to the original EntryTask's listener, reached through the click listener, retry task and
 * entry task. A state map is resolved and stored by a fresh CourseStatusManager before the
 * listener is told. A plain result update is replaced by the entry task's
 * allCoursesWith(NO_TARGET) map.
 */
package app.subscription;

import jp.galnorex.kreader.android.epub.R;

import android.widget.Toast;

import java.util.HashMap;

class EntryCallback implements CourseStatusManager.StatusListener {
    final RetryClickListener clickListener;

    EntryCallback(RetryClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onResultsUpdated(HashMap results) {
        EntryTask entryTask = clickListener.retryTask.entryTask;
        entryTask.listener.onResultsUpdated(entryTask.statusManager.allCoursesWith(CourseStatusManager.EntryResult.NO_TARGET));
    }

    @Override
    public void onStatesUpdated(HashMap results) {
        // A new manager is built here instead of reusing entryTask.statusManager, so both the
        // stored results and the NO_TARGET map sent below come from this instance.
        CourseStatusManager manager = new CourseStatusManager();
        CourseStatusManager.EntryResult entryResult = manager.resolveResult(clickListener.retryTask.entryTask.context, results);
        // Only a NOENTRY_CONTENTS_DELETED resolution adds the long toast; storing the results and
        // notifying the listener happen on both paths.
        if (CourseStatusManager.EntryResult.NOENTRY_CONTENTS_DELETED == entryResult) {
            Toast.makeText(clickListener.retryTask.entryTask.context, R.string.edit_title_message, Toast.LENGTH_LONG).show();
            manager.storeResults(clickListener.retryTask.entryTask.context, results);
            clickListener.retryTask.entryTask.listener.onResultsUpdated(manager.allCoursesWith(CourseStatusManager.EntryResult.NO_TARGET));
            return;
        }
        manager.storeResults(clickListener.retryTask.entryTask.context, results);
        clickListener.retryTask.entryTask.listener.onResultsUpdated(manager.allCoursesWith(CourseStatusManager.EntryResult.NO_TARGET));
    }
}
