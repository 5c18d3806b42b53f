/*
 * Called when the data import task finishes. It shows a non-cancelable, titleless dialog on the
 * activity, and neither of its buttons carries any further action.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.sync.DataImportTask;
import jp.galnorex.kreader.android.epub.widget.InputDialog;

class OnFinishCallback implements DataImportTask.Listener {
    final ApplicationPreferenceActivity activity;

    public OnFinishCallback(ApplicationPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFinish() {
        new InputDialog.Builder(this.activity).setTitleVisible(false).setMessage(2131755519)
                .setCancelable(false).setNegativeButton(2131755423, null)
                .setPositiveButton(2131756185, v -> { }).create().show();
    }
}
