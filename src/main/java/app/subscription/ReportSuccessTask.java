/*
 * Hands the results already held by EntryCheckTask to its listener's onStatesUpdated, without
 * consulting a status manager.
 */
package app.subscription;

class ReportSuccessTask implements Runnable {
    final EntryCheckTask task;

    ReportSuccessTask(EntryCheckTask task) {
        this.task = task;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.task.listener.onStatesUpdated(this.task.results);
    }
}
