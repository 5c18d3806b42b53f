/*
 * Posted by CourseEntryTask after deleteAllBooks runs. It shows a toast chosen by the deleted
 * count, sets StoreLauncher.authPending and reports SUCCESS_ENTRY.
 */
package app.subscription;

import android.widget.Toast;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.store.StoreLauncher;

class ToastCountTask implements Runnable {
    final int count;
    final CourseEntryTask task;

    ToastCountTask(CourseEntryTask task, int count) {
        this.task = task;
        this.count = count;
    }

    @Override // java.lang.Runnable
    public void run() {
        // A count above zero picks the book delete message; zero or below picks the not-modified
        // message. For example, 5 gives the delete message and 0 gives not-modified. The flag and
        // the SUCCESS_ENTRY report follow either way.
        int i = this.count;
        String msg;
        while (true) {
            if (i <= 0) {
                do {
                } while (1 == 0);
                if (i > 0) {
                    break;
                }
                msg = this.task.context.getString(R.string.alert_login_not_modified_message);
                Toast.makeText(this.task.context, msg, 1).show();
                StoreLauncher.authPending = true;
                this.task.listener.onStatesUpdated(this.task.statusManager.allCoursesWith(CourseStatusManager.EntryResult.SUCCESS_ENTRY));
                return;
            }
            break;
        }
        msg = this.task.context.getString(R.string.alert_login_book_delete_message);
        Toast.makeText(this.task.context, msg, 1).show();
        StoreLauncher.authPending = true;
        this.task.listener.onStatesUpdated(this.task.statusManager.allCoursesWith(CourseStatusManager.EntryResult.SUCCESS_ENTRY));
    }
}
