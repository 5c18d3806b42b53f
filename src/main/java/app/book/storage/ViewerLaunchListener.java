/*
 * Receives the result of the ServerTime task started by BookItem.syncWithServer and opens the
 * viewer after either outcome. For a hidden item, or when FontInstaller reports fonts installed,
 * startViewer runs at once; otherwise a font download dialog is shown whose callback opens the
 * viewer on completion. onFailed and onReady differ only in the callback class they pass.
 */
package app.book.storage;

import android.app.Activity;

import jp.galnorex.kreader.android.epub.support.FontInstaller;
import jp.galnorex.kreader.android.epub.support.FontDownloader;
import jp.galnorex.kreader.android.epub.support.ServerTime;

class ViewerLaunchListener implements ServerTime.Listener {

	final BookItem item;
	final Activity activity;
	
	ViewerLaunchListener( final BookItem item, final Activity activity ){
		this.item = item;
		this.activity = activity;
	}
	
	@Override
	public void onFailed(){
		if (this.item.isHidden()) {
			this.item.startViewer( this.activity );
			return;
		}
		if (FontInstaller.areFontsInstalled(this.activity)) {
            this.item.startViewer( this.activity );
			return;
		}
		
		final ViewerCancelAction action = new ViewerCancelAction( this );
		
		final FontDownloader downloader = new FontDownloader( this.activity );
		// The dialog text is a string resource read through the activity; the viewer opens only if
		// the callback's onComplete runs after the download.
		downloader.showFontDownloadDialog( this.activity.getString( 2131755690 ), action );
		return;
	}
	
	@Override
	public void onReady() {

		if (this.item.isHidden()) {
			this.item.startViewer( this.activity );
			return;
		}
		if (FontInstaller.areFontsInstalled(this.activity)) {
            this.item.startViewer( this.activity );
			return;
		}
		
		final ViewerRetryAction action = new ViewerRetryAction( this );
		
		final FontDownloader downloader = new FontDownloader( this.activity );
		downloader.showFontDownloadDialog( this.activity.getString( 2131755690 ), action );
	}

}
