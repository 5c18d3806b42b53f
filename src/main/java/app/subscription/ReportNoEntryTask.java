/*
 * Reports NO_ENTRY for all courses to EntryCheckTask's listener, taking the course list from its
 * courseStatusManager.
 */
package app.subscription;

class ReportNoEntryTask implements Runnable {
    final EntryCheckTask task;

    ReportNoEntryTask(EntryCheckTask task) {
        this.task = task;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.task.listener.onResultsUpdated(this.task.courseStatusManager.allCoursesWith(CourseStatusManager.EntryResult.NO_ENTRY));
    }
}
