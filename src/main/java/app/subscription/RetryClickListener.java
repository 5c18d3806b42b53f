/*
 * OK-button handler for RetryDialogTask's alert. A tap starts SubscriptionUtil.syncAllEntries on
 * the entry task's context and handler, with an EntryCallback receiving the outcome.
 */
package app.subscription;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
    final RetryDialogTask retryTask;

    RetryClickListener(RetryDialogTask retryTask) {
        this.retryTask = retryTask;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        SubscriptionUtil.syncAllEntries(retryTask.entryTask.context, retryTask.entryTask.handler, new EntryCallback(this));
    }
}
