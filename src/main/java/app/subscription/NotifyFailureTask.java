/*
 * Posted by CourseEntryTask when the read-rights fetch fails. It tells that task's listener
 * FALIED_OTHER for all courses.
 */
package app.subscription;

class NotifyFailureTask implements Runnable {
    final CourseEntryTask task;

    NotifyFailureTask(CourseEntryTask task) {
        this.task = task;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.task.listener.onResultsUpdated(this.task.statusManager.allCoursesWith(CourseStatusManager.EntryResult.FALIED_OTHER));
    }
}
