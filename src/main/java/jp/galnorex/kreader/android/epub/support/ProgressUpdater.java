/*
 * Sets the progress dialog message to a resource string plus currentBookName. The name is read
 * when this runs, so it may already hold a later book's label.
 */
package jp.galnorex.kreader.android.epub.support;

class ProgressUpdater implements Runnable {
    final MigrateTask task;

    ProgressUpdater(MigrateTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.migrator.progressDialog.getBuilder()
                .setMessage(task.migrator.appContext.getResources().getString(2131756569) + task.migrator.currentBookName);
    }
}
