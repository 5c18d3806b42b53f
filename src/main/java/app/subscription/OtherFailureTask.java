/*
 * Posted by EntryLoadTask for any failed check other than LOGIN_FAILED or NETWORK_ERROR; it
 * reports an allCoursesWith map marked FALIED_OTHER.
 */
package app.subscription;

class OtherFailureTask implements Runnable {
    final EntryLoadTask entryLoadTask;

    OtherFailureTask(EntryLoadTask entryLoadTask) {
        this.entryLoadTask = entryLoadTask;
    }

    @Override
    public void run() {
        entryLoadTask.listener.onResultsUpdated(entryLoadTask.courseManager.allCoursesWith(CourseStatusManager.EntryResult.FALIED_OTHER));
    }
}
