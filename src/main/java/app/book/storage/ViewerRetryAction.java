/*
 * Font download callback, passed by onReady, that opens the viewer for the listener's book in its
 * activity once the download completes.
 */
package app.book.storage;

import jp.galnorex.kreader.android.epub.support.FontDownloader;

class ViewerRetryAction extends FontDownloader.FontDownloadCallback{

	final ViewerLaunchListener launcher;
	
	ViewerRetryAction(final ViewerLaunchListener launcher){
		this.launcher = launcher;
	}

	@Override
	public void onComplete() {
		this.launcher.item.startViewer(this.launcher.activity);
	}
}
