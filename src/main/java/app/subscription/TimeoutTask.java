/*
 * Posted by EntryLoadTask when the subscription check returns NETWORK_ERROR; it reports an
 * allCoursesWith map marked TIMEOUT.
 */
package app.subscription;

class TimeoutTask implements Runnable {
    final EntryLoadTask entryLoadTask;

    TimeoutTask(EntryLoadTask entryLoadTask) {
        this.entryLoadTask = entryLoadTask;
    }

    @Override
    public void run() {
        entryLoadTask.listener.onResultsUpdated(entryLoadTask.courseManager.allCoursesWith(CourseStatusManager.EntryResult.TIMEOUT));
    }
}
