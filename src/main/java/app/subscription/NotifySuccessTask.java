/*
 * Posted by CourseEntryTask after it reconciles mixed course states. It reports SUCCESS_ENTRY
 * through onStatesUpdated.
 */
package app.subscription;

class NotifySuccessTask implements Runnable {
    final CourseEntryTask task;

    NotifySuccessTask(CourseEntryTask task) {
        this.task = task;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.task.listener.onStatesUpdated(this.task.statusManager.allCoursesWith(CourseStatusManager.EntryResult.SUCCESS_ENTRY));
    }
}
