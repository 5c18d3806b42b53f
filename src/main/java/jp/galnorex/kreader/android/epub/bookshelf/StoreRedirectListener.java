/*
 * Handles the sort dialog's reset button by showing a notice built from the Notice and
 * StoreOpenUsePrivacy strings and then opening the store's privacy page.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.store.StoreLauncher;
import jp.galnorex.kreader.android.epub.widget.BookSortDialog2;
import jp.galnorex.kreader.android.epub.widget.Notifier;

class StoreRedirectListener implements BookSortDialog2.ResetListener {

    final ShowSortDialogTask task;

    StoreRedirectListener(ShowSortDialogTask task) {
        this.task = task;
    }

    @Override
    public void onReset() {
        // The notice is shown before the page opens, and it uses the application context rather
        // than the activity.
        Notifier.show(this.task.menu.activity.getApplicationContext(), this.task.menu.activity.getText(R.string.Notice), this.getClass().getName(), this.task.menu.activity.getText(R.string.StoreOpenUsePrivacy));
        StoreLauncher.openPrivacyPage(this.task.menu.activity);
    }
}
