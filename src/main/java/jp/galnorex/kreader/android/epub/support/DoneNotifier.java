/*
 * Runs from the Handler after migration ends and hands ShowDoneDialog to the activity's UI thread.
 */
package jp.galnorex.kreader.android.epub.support;

class DoneNotifier implements Runnable {
    final MigrateTask task;

    DoneNotifier(MigrateTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.migrator.activity.runOnUiThread(new ShowDoneDialog(this));
    }
}
