/*
 * Closes the given dialog about one second after the thread starts, by sleeping on this thread and
 * then dismissing it.
 */
package jp.galnorex.kreader.android.epub.widget;

class DismissTimerThread extends Thread {
	DismissTimerThread(SafeSearchSettingActivity activity, CustomDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	final SafeSearchSettingActivity activity;
	final CustomDialog dialog;

	@Override
	public void run() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		dialog.dismiss();
	}
}
