/*
 * Runs one background fetch of notice uuids at a time and hands the result to a listener.
 * registerOnce sets the static running flag, stores the task in instance, and wraps the caller's
 * listener so that either callback clears both again after the caller has been notified. While
 * running is true, further calls return without starting anything. The background step keeps the
 * fetched list in bookmarks, and onResult uses the result code to pick which callback fires.
 */
package app.sync;

import android.content.Context;

import java.util.List;

import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import app.net.EpubException;

public class BookmarkSyncTask extends AsyncTaskWrapper {
	public interface SyncListener {
		void onLoaded(List books);
		void onSuccess();
	}

	private static BookmarkSyncTask instance;
	private static boolean running;
	private List bookmarks;
	private final NoticeUuidFetcher fetcher;
	private final SyncListener listener;

	private BookmarkSyncTask(Context context, SyncListener listener) {
		fetcher = new NoticeUuidFetcher(context);
		this.listener = listener;
	}

	private static void clearRunning() {
		if (KReaderLog.enabled) KReaderLog.debug("AsyncBookmarkRegisterService.finish()");
		instance = null;
		running = false;
	}

	/**
	 * Calls made while an earlier task is still running are dropped, not queued.
	 */
	public static void registerOnce(Context context, final SyncListener listener) {
		if (running) {
			if (KReaderLog.enabled) KReaderLog.debug("AsyncDownloadNoticeService.synchronizedRegister() : already running");
			return;
		}
		if (KReaderLog.enabled) KReaderLog.debug("AsyncDownloadNoticeService.synchronizedRegister() : new task");
		running = true;
		instance = new BookmarkSyncTask(context, new SyncListener() {
			@Override
			public void onSuccess() {
				listener.onSuccess();
				clearRunning();
			}
			@Override
			public void onLoaded(List books) {
				listener.onLoaded(books);
				clearRunning();
			}
		});
		instance.executeSerially(new Void[0]);
	}

	protected ApiResultCode fetchInBackground(Void... params) {
		try {
			bookmarks = fetcher.getNoticeUuids();
		} catch (EpubException e) {
			return ApiResultCode.NETWORK_ERROR;
		}
		return ApiResultCode.SUCCESS;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return fetchInBackground((Void[]) params);
	}

	protected void onResult(ApiResultCode result) {
		super.onPostExecute(result);
		// Any code other than SUCCESS, such as the NETWORK_ERROR from a failed fetch, is reported
		// through onSuccess with no list; only SUCCESS passes the fetched list to onLoaded.
		if (!ApiResultCode.SUCCESS.equals(result)) {
			listener.onSuccess();
			return;
		}
		listener.onLoaded(bookmarks);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Object result) {
		onResult((ApiResultCode) result);
	}
}
