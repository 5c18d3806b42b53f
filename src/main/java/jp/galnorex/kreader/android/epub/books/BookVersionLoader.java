/*
 * Reads every bookshelf row into three maps keyed by UUID when the loader is constructed: system
 * version as text, comic flag and thumbnail URL. In the background it hands the comic and
 * thumbnail maps, with three stores sharing one writable database, to BookSyncRequest.sync. On
 * completion the listener is told. The database stays open for the task's whole life and is closed
 * after post-execute or on cancel. Construction reads the database on the calling thread.
 */
package jp.galnorex.kreader.android.epub.books;

import app.db.BookDatabase;
import app.db.BookshelfStore2;
import app.db.DatabaseHelper;
import app.db.MarkDao;
import app.db.ShelfDataStore;
import app.db.SkinRepository;
import app.db.StickyPageStore;

import app.net.EpubException;

import app.sync.BookSyncRequest;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

/**
 * ブックバージョンローダ
 */
public class BookVersionLoader extends AsyncTaskWrapper {

	public interface Listener {
		void onLoaded();
	}

	private Context context;
	private BookshelfStore2 bookDao;
	private SQLiteDatabase database;
	private ShelfDataStore versionDao;
	private SkinRepository thumbnailDao;
	private Listener listener;

	private Map versionMap;
	private Map comicMap;
	private Map thumbnailMap;

	/**
	 * コンストラクタ
	 */
	public BookVersionLoader(Context context, Listener listener) {
		this.context = context;
		// This one writable connection is shared by all three stores and is closed only in
		// onPostExecute or onCancelled.
		database = new DatabaseHelper(context).getWritableDatabase();
		bookDao = new BookDatabase(database);
		versionDao = new StickyPageStore(database);
		thumbnailDao = new MarkDao(database);
		this.listener = listener;
		// The maps are filled here, before the task runs, so the background sync gets them
		// complete.
		this.loadFromCursor();
	}

	/**
	 * 本棚を取得
	 */
	private void loadFromCursor() {
		Cursor cursor = bookDao.queryCursor();
		try {
			versionMap = new HashMap();
			comicMap = new HashMap();
			thumbnailMap = new HashMap();
			while (cursor.moveToNext()) {
				// The same UUID keys all three maps, so a duplicate UUID row overwrites the
				// earlier row's values in each map.
				versionMap.put(cursor.getString(cursor.getColumnIndex("_uuid")), String.valueOf(cursor.getInt(cursor.getColumnIndex("_versin_sys"))));
				// A non-zero column value counts as comic; for example 1 gives true and 0 gives
				// false.
				comicMap.put(cursor.getString(cursor.getColumnIndex("_uuid")), cursor.getInt(cursor.getColumnIndex("_comic")) != 0);
				thumbnailMap.put(cursor.getString(cursor.getColumnIndex("_uuid")), cursor.getString(cursor.getColumnIndex("_thumbnail_image_url")));
			}
			if (KReaderLog.enabled) {
				Iterator iterator = versionMap.keySet().iterator();
				while (iterator.hasNext()) {
					String key = (String)iterator.next();
					KReaderLog.verbose("UUID=VERSION : [" + key + "=" + (String) versionMap.get (key) + "]");
				}
			}
		} finally {
			// The cursor is closed in finally, so it is released even if reading a row throws.
			cursor.close();
		}
	}

	/**
	 * サーバと同期する
	 */
	private void syncReservations() {
		try {
			// EpubException is swallowed, so a failed sync still ends in onPostExecute and the
			// listener is still told.
			BookSyncRequest.sync(context, bookDao, versionDao, thumbnailDao, comicMap, thumbnailMap);
		} catch (EpubException e) {
			// do nothing.
		}
	}

	protected Void runInBackground(Void... params) {
		syncReservations();
		return null;
	}

	/* (非 Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Object doInBackground(Object[] params) {
		// Bridges the untyped AsyncTask signature to the typed method by casting params to Void[].
		return runInBackground((Void[]) params);
	}

	protected void finishLoad(Void result) {
		super.onPostExecute(result);
		if (listener == null) {
			// do nothing.
			return;
		}
		listener.onLoaded();
	}

	/* (非 Javadoc)
	 * @see android.os.AsyncTask#onCancelled()
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		database.close();
	}

	/* (非 Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Object result) {
		try {
			// The finally block closes the database even if the listener throws.
			finishLoad((Void) result);
		} finally {
			database.close();
		}
	}
}
