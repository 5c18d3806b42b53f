/*
 * Runs one background bookshelf design sync, then refreshes the bookshelf list if the calling
 * activity shows one. The static fields running, checkTask and currentActivity keep a second check
 * from starting while one is under way; startCheck sets them, and finishCheck or cancelCheck
 * clears them. The task shows a non-cancelable wait dialog on bookshelf activities. It syncs when
 * forced or when the stored check has expired, and posts refreshList back through a Handler.
 */
package app.bookshelf.ui;

import app.sync.BookshelfSyncService;

import android.app.Activity;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;

import app.db.DatabaseHelper;
import app.db.SkinDao2;
import app.dialog.WaitDialog;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfBaseActivity;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

public class BookshelfVersionChecker {
	
	public static boolean running = false;
	
	private static BookshelfVersionChecker instance = new BookshelfVersionChecker();
	
	private static VersionCheckTask checkTask;
	
	protected static Activity currentActivity;
	
	public static void check(Activity activity) {
		startCheck(activity, false);
	}
	
	/**
	 * Clears the running flag even when no task exists, so a later startCheck can begin again.
	 */
	public static void cancelCheck() {
		currentActivity = null;
		running = false;
		if (checkTask == null) return;

		if (KReaderLog.enabled) {
			KReaderLog.debug("################### BookshelfDesignVersionCheckTask is canceled ###################");
		}
		checkTask.cancel(true);
		checkTask = null;
	}
	
	public static void startCheck(Activity activity, boolean forced) {
		
		if (running) {
			if (KReaderLog.enabled) {
				KReaderLog.warn("version check process was already running!");
			}
			return;
		}

		running = true;
		currentActivity = activity;
		// The inner task needs an enclosing instance, which the static singleton supplies.
		checkTask = instance.new VersionCheckTask(activity);
		checkTask.forced = forced;
		checkTask.executeOnThreadPool(new Void[0]);
	}

	private class VersionCheckTask extends AsyncTaskWrapper {
		
		private boolean forced;
        private Runnable refreshTask;
        private Activity activity;
        private android.os.Handler handler;
        private SQLiteDatabase database;
        private SkinDao2 dataStore;
        private Dialog dialog;

        public VersionCheckTask(Activity activity) {
            this.activity = activity;
            // The writable database is opened here and closed in the finally block of
            // doInBackground.
            this.database = new DatabaseHelper(activity).getWritableDatabase();
            this.dataStore = new SkinDao2(database);
            // The Handler binds to the looper of the thread that calls startCheck, and refreshList
            // is posted to that thread.
            this.handler = new android.os.Handler();
        }
		
		private void performUpgrade() {
			try {
				// forced skips the expiry check; a sync failure reported as EpubException is
				// ignored, and the refresh step still runs.
				if (forced || AppPreferences.isBookshelfDesignVersionCheckExpired(this.activity)) {
					BookshelfSyncService.sync(activity, dataStore);
				}
			} catch (EpubException e) {
			}
		}
		
		protected Void runCheck(Void... arg0) {
			running = true;
			performUpgrade();
			final boolean isBookshelf = this.activity instanceof BookshelfBaseActivity;
			// Non-bookshelf activities get the sync but no list refresh.
			if (!isBookshelf) return null;
			this.refreshTask = new Runnable() {
            	@Override
				public void run() {
                	((BookshelfBaseActivity)activity).refreshList();
                }
            };
            handler.post(this.refreshTask);
			return null;
		}
		
		protected Dialog createDialog() {
			return new WaitDialog(activity);
		}
		
		protected void finishCheck(Void result) {
			if (dialog != null) {
				dialog.dismiss();
			}
			// Resetting the static state here lets the next startCheck run.
			activity = null;
			checkTask = null;
			running = false;
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();

			final boolean isBookshelf = this.activity instanceof BookshelfBaseActivity;
			if (!isBookshelf) return;

			dialog = createDialog();
			dialog.setCancelable(false);
			dialog.show();
		}
		
		@Override
		protected void onCancelled() {
			if (dialog != null) {
				dialog.dismiss();
			}
			super.onCancelled();
		}

		@Override
		protected Object doInBackground(Object[] args) {
			try {
				return runCheck((Void[]) args);
			} finally {
				database.close();
			}
		}
		
		@Override
		protected void onPostExecute(Object result) {
			finishCheck((Void) result);
		}
		
	};

}
