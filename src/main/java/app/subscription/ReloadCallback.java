/*
 * Receives the outcome of the sync that RetryDialogTask starts directly when its entry task is not
 * quiet, and forwards a map to the EntryTask listener. onResultsUpdated ignores the incoming map
 * and sends the statusManager's NO_TARGET map instead.
 */
package app.subscription;

import jp.galnorex.kreader.android.epub.R;

import android.widget.Toast;

import java.util.HashMap;

class ReloadCallback implements CourseStatusManager.StatusListener {
    final RetryDialogTask retryTask;

    ReloadCallback(RetryDialogTask retryTask) {
        this.retryTask = retryTask;
    }

    @Override
    public void onResultsUpdated(HashMap results) {
        retryTask.entryTask.listener.onResultsUpdated(retryTask.entryTask.statusManager.allCoursesWith(CourseStatusManager.EntryResult.NO_TARGET));
    }

    @Override
    public void onStatesUpdated(HashMap results) {
        // The state map is resolved and stored by a new CourseStatusManager, and the NO_TARGET map
        // comes from that same instance rather than from entryTask.statusManager.
        CourseStatusManager manager = new CourseStatusManager();
        CourseStatusManager.EntryResult entryResult = manager.resolveResult(retryTask.entryTask.context, results);
        // Only a NOENTRY_CONTENTS_DELETED resolution shows the toast; both paths then store the
        // results and notify the listener.
        if (CourseStatusManager.EntryResult.NOENTRY_CONTENTS_DELETED == entryResult) {
            Toast.makeText(retryTask.entryTask.context, R.string.edit_title_message, Toast.LENGTH_LONG).show();
            manager.storeResults(retryTask.entryTask.context, results);
            retryTask.entryTask.listener.onResultsUpdated(manager.allCoursesWith(CourseStatusManager.EntryResult.NO_TARGET));
            return;
        }
        manager.storeResults(retryTask.entryTask.context, results);
        retryTask.entryTask.listener.onResultsUpdated(manager.allCoursesWith(CourseStatusManager.EntryResult.NO_TARGET));
    }
}
