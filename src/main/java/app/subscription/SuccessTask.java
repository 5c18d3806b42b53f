/*
 * Posted by EntryLoadTask once each course is classified; it hands the filled results map to the
 * listener's onStatesUpdated.
 */
package app.subscription;

class SuccessTask implements Runnable {
    final EntryLoadTask entryLoadTask;

    SuccessTask(EntryLoadTask entryLoadTask) {
        this.entryLoadTask = entryLoadTask;
    }

    @Override
    public void run() {
        entryLoadTask.listener.onStatesUpdated(entryLoadTask.results);
    }
}
