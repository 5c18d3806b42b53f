/*
 * Waits about one second on its own thread and then dismisses the given dialog; an interrupt cuts
 * the wait short, but the dialog is still dismissed.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import jp.galnorex.kreader.android.epub.widget.CustomDialog;

class DismissDelayThread extends Thread {

    final EditFinishListener listener;
    final CustomDialog dialog;

    DismissDelayThread(EditFinishListener listener, CustomDialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // FALL THROUGH
        }

        this.dialog.dismiss();
    }

}
