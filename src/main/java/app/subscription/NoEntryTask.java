/*
 * Posted by EntryLoadTask on non-Bw builds; it reports an allCoursesWith map marked NO_ENTRY
 * without any subscription check.
 */
package app.subscription;

class NoEntryTask implements Runnable {
    final EntryLoadTask entryLoadTask;

    NoEntryTask(EntryLoadTask entryLoadTask) {
        this.entryLoadTask = entryLoadTask;
    }

    @Override
    public void run() {
        entryLoadTask.listener.onResultsUpdated(entryLoadTask.courseManager.allCoursesWith(CourseStatusManager.EntryResult.NO_ENTRY));
    }
}
