/*
 * Re-syncs all entries after a failed entry. A non-quiet task syncs at once through
 * ReloadCallback, while a quiet task first shows an alert.
 */
package app.subscription;

import jp.galnorex.kreader.android.epub.R;

import android.app.AlertDialog;

class RetryDialogTask implements Runnable {
    final EntryTask entryTask;

    RetryDialogTask(EntryTask entryTask) {
        this.entryTask = entryTask;
    }

    @Override
    public void run() {
        if (!entryTask.quiet) {
            SubscriptionUtil.syncAllEntries(entryTask.context, entryTask.handler, new ReloadCallback(this));
            return;
        }
        // The alert cannot be cancelled and has only an OK button, which starts the sync through
        // RetryClickListener.
        new AlertDialog.Builder(entryTask.context).setMessage(R.string.reload_entry_list).setCancelable(false).setPositiveButton(R.string.button_title_ok, new RetryClickListener(this)).show();
    }
}
