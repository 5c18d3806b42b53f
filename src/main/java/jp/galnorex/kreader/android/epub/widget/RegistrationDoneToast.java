/*
 * Posted to the handler once registration finishes; shows a short completion toast using the
 * listener's activity as context.
 */
package jp.galnorex.kreader.android.epub.widget;

import android.widget.Toast;

class RegistrationDoneToast implements Runnable {
	final BookRegisterTask task;

	RegistrationDoneToast(BookRegisterTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		Toast.makeText(task.clickListener.activity, "書籍登録完了", Toast.LENGTH_SHORT).show();
	}
}
