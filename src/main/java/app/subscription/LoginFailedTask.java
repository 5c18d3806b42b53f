/*
 * Posted by EntryLoadTask when the subscription check returns LOGIN_FAILED; it gives the listener
 * an allCoursesWith map marked LOGIN_FAILED.
 */
package app.subscription;

class LoginFailedTask implements Runnable {
    final EntryLoadTask entryLoadTask;

    LoginFailedTask(EntryLoadTask entryLoadTask) {
        this.entryLoadTask = entryLoadTask;
    }

    @Override
    public void run() {
        entryLoadTask.listener.onResultsUpdated(entryLoadTask.courseManager.allCoursesWith(CourseStatusManager.EntryResult.LOGIN_FAILED));
    }
}
