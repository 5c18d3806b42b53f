/*
 * Handles a dialog button click by starting a new background thread that runs BookRegisterTask.
 * The task reads this listener's activity, book list and handler; the dialog and button index are
 * ignored.
 */
package jp.galnorex.kreader.android.epub.widget;

import android.content.DialogInterface;
import android.os.Handler;

import java.util.List;

class BookRegisterClickListener implements DialogInterface.OnClickListener {
	final DebugMenuActivity activity;
	final List books;
	final Handler handler;

	BookRegisterClickListener(DebugMenuActivity activity, List books, Handler handler) {
		this.activity = activity;
		this.books = books;
		this.handler = handler;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A plain Thread keeps the per-book rights fetches off the UI thread.
		new Thread(new BookRegisterTask(this)).start();
	}
}
