/*
 * Runs at most one background book version check at a time, guarded by the static running flag and
 * runningTask. startCheck picks a check mode and starts a VersionCheckTask, whose constructor
 * opens a writable database and reads every stored book's uuid, system version, comic flag and
 * thumbnail URL into maps. In the background the task either sends those versions to
 * BookUpdatesRequest in batches of 50, runs a BookSyncRequest sync, or does both in that order.
 * finish or cancel clears the static state so that a later startCheck can run.
 */
package app.book.storage;

import app.db.BookshelfStore2;
import app.db.BookDatabase;
import app.db.DatabaseHelper;
import app.db.MarkDao;
import app.db.SkinRepository;
import app.db.ShelfDataStore;
import app.db.StickyPageStore;
import app.net.EpubException;
import app.sync.BookSyncRequest;
import app.sync.BookUpdatesRequest;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

public class BookVersionChecker {
	/**
	 * UUID sends the stored versions in batches, REVISION_DATE runs one sync, and
	 * UUID_AND_REVISION_DATE does the batches and then the sync.
	 */
	public static enum CheckMode {
		UUID, REVISION_DATE, UUID_AND_REVISION_DATE;
	}

	/**
	 * Set by startCheck and cleared by finish or cancel; while it is true, startCheck returns
	 * without starting anything.
	 */
	public static boolean running = false;

	/**
	 * VersionCheckTask is a non-static inner class, so startCheck needs this outer instance to
	 * create it.
	 */
	private static BookVersionChecker instance = new BookVersionChecker();

	private static VersionCheckTask runningTask = null;

	/**
	 * Clears running before cancelling, so a new startCheck is accepted at once even though the
	 * old task may still be winding down.
	 */
	public static void cancel() {
		running = false;
		if (runningTask != null) {
			if (KReaderLog.enabled) {
				KReaderLog
						.debug("################### BookVersionCheckTask is canceled ###################");
			}
			runningTask.cancel(true);
			runningTask = null;
		}
	}

	/**
	 * Does nothing if a check is already running or BookDownloadManager reports unfinished books.
	 * Otherwise forceUUIDCheck selects UUID; if it is false, a stored revision date selects
	 * REVISION_DATE and a null one selects UUID_AND_REVISION_DATE. forced lets the sync skip the
	 * expiry check.
	 */
	public static void startCheck(final Context context, final boolean forceUUIDCheck,
			final boolean forced) {
		if (running) {
			if (KReaderLog.enabled) {
				KReaderLog.warn("version check process was already running!");
			}
			return;
		} else if (BookDownloadManager.hasUnfinishedBooks()) {
			KReaderLog.warn("version check process skipped why downloading contents.");
			return;
		}
		// The task is built on the caller's thread, so opening the database and loadVersions
		// finish before startCheck returns.
		runningTask = instance.new VersionCheckTask(context);
		running = true;
		if (forceUUIDCheck) {
			runningTask.mode = CheckMode.UUID;
			runningTask.forced = forced;
			runningTask.executeOnThreadPool();
		} else {
			String revisionDateString = AppPreferences.getBookVersionRevisionDate(context);
			if (revisionDateString != null) {
				runningTask.mode = CheckMode.REVISION_DATE;
				runningTask.forced = forced;
				runningTask.executeOnThreadPool();
			} else {
				runningTask.mode = CheckMode.UUID_AND_REVISION_DATE;
				runningTask.forced = forced;
				runningTask.executeOnThreadPool();
			}
		}
	}

	private class VersionCheckTask extends AsyncTaskWrapper<Void, Void, Void> {
		private Context context;
		private SQLiteDatabase database;
		private DatabaseHelper helper;
		private BookshelfStore2 bookStore;
		private ShelfDataStore stickyStore;
		private SkinRepository markStore;

		private Map versions;
		private Map comicFlags;
		private Map thumbnailUrls;

		private boolean forced = false;
		private CheckMode mode;

		/**
		 * All three stores share the one writable database from helper; helper is closed in finish
		 * or onCancelled.
		 */
		VersionCheckTask(final Context androidContext) {
			super();

			this.context = androidContext;
			helper  = new DatabaseHelper(androidContext);
			database = helper.getWritableDatabase();
			this.bookStore = new BookDatabase(database);
			this.stickyStore = new StickyPageStore(database);
			this.markStore = new MarkDao(database);

			this.loadVersions();
		}

		/**
		 * The three maps are keyed by _uuid, and a repeated uuid keeps its last row. The version
		 * is the int column stored as a decimal string, and the comic flag is true for any nonzero
		 * value. The cursor is closed in finally even if reading a column throws.
		 */
		private void loadVersions() {
			Cursor cursor = bookStore.queryCursor();
			try {
				versions = new HashMap();
				comicFlags = new HashMap();
				thumbnailUrls = new HashMap();

				while (cursor.moveToNext()) {
					versions.put(cursor.getString(cursor.getColumnIndex("_uuid")),
							String.valueOf(cursor.getInt(cursor.getColumnIndex("_versin_sys"))));
					comicFlags
							.put(cursor.getString(cursor.getColumnIndex("_uuid")),
									cursor.getInt(cursor.getColumnIndex("_comic")) != 0 ? true
											: false);
					thumbnailUrls.put(cursor.getString(cursor.getColumnIndex("_uuid")),
							cursor.getString(cursor.getColumnIndex("_thumbnail_image_url")));
				}

				if (KReaderLog.enabled) {
					Iterator it = versions.keySet().iterator();
					while (it.hasNext()) {
						String val = (String) it.next();

						KReaderLog.verbose("UUID=VERSION : [" + val + "="
								+ versions.get(val) + "]");
					}
				}
			} finally {
				cursor.close();
			}
		}

		private void runUpdate(final boolean revisionDateCheck) {
			try {
				if (revisionDateCheck) {
					// The sync runs only when forced or when the preferences report the last check
					// as expired; otherwise this mode sends nothing.
					if (forced || AppPreferences.isBookVersionCheckExpired(context)) {
						BookSyncRequest.sync(context, this.bookStore, this.stickyStore, this.markStore,
								comicFlags, thumbnailUrls);
					}
				} else {
					// Worked example: with 120 books, requests go out at counts 50 and 100 with
					// copies of the maps, then at 120 with the remaining 20. With exactly 100, the
					// count % 50 branch handles the last book, so no empty request follows. With 0
					// books, nothing is sent.
					final int total = versions.size();
					int count = 0;
					Map uuids = new HashMap();
					Map bundles = new HashMap();
					Map thumbnails = new HashMap();
					for (Iterator it = versions.keySet().iterator(); it.hasNext();) {
						String key = (String) it.next();

						count++;
						uuids.put(key, versions.get(key));
						bundles.put(key, comicFlags.get(key));
						thumbnails.put(key, thumbnailUrls.get(key));
						// books are requested in batches of 50
						if (count % 50 == 0) {
							// Copies are passed because the maps are cleared right after this
							// call.
							BookUpdatesRequest.requestUpdates(context, this.bookStore, this.stickyStore, this.markStore,
									new HashMap(uuids), new HashMap(bundles), new HashMap(thumbnails));
							uuids.clear();
							bundles.clear();
							thumbnails.clear();
						} else if (count == total) {
							BookUpdatesRequest.requestUpdates(context, this.bookStore, this.stickyStore, this.markStore,
									uuids, bundles, thumbnails);
						}
					}
				}
			} catch (EpubException e) {
				// a failed request ends this check
			}
		}

		/**
		 * The work is delegated to checkInBackground, which dispatches on mode.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			return checkInBackground(params);
		}

		protected Void checkInBackground(Void... arg0) {
			switch (mode) {
				case UUID:
					runUpdate(false);
					break;
				case REVISION_DATE:
					runUpdate(true);
					break;
				// These are separate runUpdate calls, so an EpubException in the batches still
				// lets the sync step run.
				case UUID_AND_REVISION_DATE:
					runUpdate(false);
					runUpdate(true);
					break;
				default:
					break;
			}

			return null;
		}

		/**
		 * Closes the database and resets the static state so that the next startCheck is accepted.
		 */
		protected void finish(Void v) {
			helper.close();
			runningTask = null;
			running = false;
			super.onPostExecute(v);
		}

		/**
		 * Only closes the database; cancel() has already reset running and runningTask before
		 * cancelling the task.
		 */
		@Override
		protected void onCancelled() {
			helper.close();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			finish(result);
		}
	}
}
