/*
 * Font download callback, passed by onFailed, that opens the viewer for the listener's book in its
 * activity once the download completes.
 */
package app.book.storage;

import jp.galnorex.kreader.android.epub.support.FontDownloader;

class ViewerCancelAction extends FontDownloader.FontDownloadCallback{

	final ViewerLaunchListener launcher;
	
	ViewerCancelAction(final ViewerLaunchListener launcher){
		this.launcher = launcher;
	}

	@Override
	public void onComplete() {
		this.launcher.item.startViewer(this.launcher.activity);
	}
}
