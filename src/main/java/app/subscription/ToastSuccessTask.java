/*
 * Posted by CourseEntryTask when no kind setting had to be cleared. It always shows the
 * not-modified toast, sets StoreLauncher.authPending and then reports SUCCESS_ENTRY.
 */
package app.subscription;

import android.widget.Toast;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.store.StoreLauncher;

class ToastSuccessTask implements Runnable {
    final CourseEntryTask task;

    ToastSuccessTask(CourseEntryTask task) {
        this.task = task;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Duration 1 is Toast.LENGTH_LONG. No count is involved, because no book was deleted on
        // this path.
        Toast.makeText(this.task.context, this.task.context.getString(R.string.alert_login_not_modified_message), 1).show();
        StoreLauncher.authPending = true;
        this.task.listener.onStatesUpdated(this.task.statusManager.allCoursesWith(CourseStatusManager.EntryResult.SUCCESS_ENTRY));
    }
}
