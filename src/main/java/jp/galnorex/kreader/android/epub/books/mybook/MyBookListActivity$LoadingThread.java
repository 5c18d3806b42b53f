package jp.galnorex.kreader.android.epub.books.mybook;

import android.os.Handler;

import jp.galnorex.kreader.android.epub.support.BlankScreenHelper;

/**
 * Does no work on its own thread; it only posts finishLoad to the handler.
 */
class MyBookListActivity$LoadingThread extends Thread {
	final MyBookListActivity activity;
	final Handler handler;
	final boolean flag;
	
	MyBookListActivity$LoadingThread(MyBookListActivity activity, Handler handler, boolean flag) {
		this.activity = activity;
		this.handler = handler;
		this.flag = flag;
	}

	@Override
	public void run() {
		handler.post(() -> finishLoad(flag));
	}
	
	private void finishLoad(boolean flag) {
		// Busy state is 1 when opened from the viewer, otherwise it follows flag.
		MyBookListActivity.updateBusyState(MyBookListActivity.openedFromViewer ? 1 : flag ? 1 : 0);
		BlankScreenHelper.setBlankScreen(activity.hostActivity, MyBookListActivity.blankScreenPending);
		// Reset after use so a pending blank screen is applied only once.
		MyBookListActivity.blankScreenPending = false;
	}
}
