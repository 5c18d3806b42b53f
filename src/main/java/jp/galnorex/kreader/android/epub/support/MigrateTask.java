/*
 * Worker loop run on CacheMigrator's executor. For each accepted entry it posts a progress label,
 * stops if cancellation was requested, and otherwise converts the entry with processBook. A
 * DoneNotifier is posted whether the loop completed or was cancelled.
 */
package jp.galnorex.kreader.android.epub.support;

import android.os.Handler;

import app.valvizo.ReflectFile;
import util001.framework.init.AppStrings;

class MigrateTask implements Runnable {
    final CacheMigrator migrator;
    final ReflectFile[] targets;
    final Handler handler;

    MigrateTask(CacheMigrator migrator, ReflectFile[] targets, Handler handler) {
        this.migrator = migrator;
        this.targets = targets;
        this.handler = handler;
    }

    @Override
    public void run() {
        int max = targets.length;
        // k is the one-based position: with three entries, the second pass shows 2,
        // AppStrings.pathSeparator, 3.
        for (int i = 0, k = 1; i < max; ++i, ++k) {
            ReflectFile t = targets[i];
            KReaderLog.warn(t.getName());
            migrator.currentBookName = k + AppStrings.pathSeparator + targets.length;
            migrator.activity.runOnUiThread(new ProgressUpdater(this));

            // Checked after the label is posted, so a cancelled run still shows the next count
            // before stopping.
            if (migrator.cancelled) {
                break;
            }

            migrator.processBook(t);
        }

        handler.post(new DoneNotifier(this));
    }
}
