/*
 * Last UI step of the migration. It shows a completion dialog whose visible button ignores clicks,
 * then dismisses the wait and progress dialogs and clears the keep-screen-on flag set in
 * CacheMigrator.start.
 */
package jp.galnorex.kreader.android.epub.support;

import android.view.View;
import android.view.WindowManager;

import jp.galnorex.kreader.android.epub.widget.InputDialog;

class ShowDoneDialog implements Runnable {
    final DoneNotifier notify;

    ShowDoneDialog(DoneNotifier notify) {
        this.notify = notify;
    }

    private static void doNothing(View v) {
    }

    /**
     * Called by ViewClickListener; the click is discarded.
     */
    public static void ignoreClick(View v) {
        /* クリックを無視する */
        doNothing(v);
    }

    @Override
    public void run() {
        new InputDialog.Builder(notify.task.migrator.activity)
                .setTitleVisible(false)
                .setMessage(2131756565)
                .setPositiveVisible(false)
                .setNegativeButton(2131756185, new ViewClickListener())
                .create()
                .show();

        notify.task.migrator.waitDialog.dismiss();
        notify.task.migrator.progressDialog.dismiss();
        notify.task.migrator.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
