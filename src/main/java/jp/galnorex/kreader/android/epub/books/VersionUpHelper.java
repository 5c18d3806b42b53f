/*
 * Resets the app's stored sync state after an upgrade. upgradeDatabase clears preference keys, the
 * external-link table and, if enabled, the unpurchased-book dates. It marks skins as deleted and
 * starts a login task whose success callback removes each deleted skin's files and rows. It then
 * clears the image cache and starts a book update. upgradeDatabaseThen runs BookVersionLoader
 * first and calls upgradeDatabase from its onLoaded callback, with openList set to true.
 */
package jp.galnorex.kreader.android.epub.books;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import app.db.DatabaseHelper;
import app.db.ExternalLinkStore;
import app.db.SkinDao2;
import app.db.UnpurchasedBookDao;
import app.db.UpdateBooksTask;

import app.sync.BookDownloadTask2;
import app.sync.LoginTask2;

import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookImageCache;

public abstract class VersionUpHelper {
	public static void upgradeDatabase(Activity context, boolean bookErrorList, boolean openList) {

		Context applicationContext = context.getApplicationContext();
		DatabaseHelper helper = new DatabaseHelper(applicationContext);
		// One writable database is shared by every DAO created below.
		SQLiteDatabase db = helper.getWritableDatabase();

		BookDownloadTask2.sRunning = true;

		// 本棚取得最終更新日時の初期化
		// SharedPreferences の BookListVersion version を空文字列に
		SharedPreferences bookListVersion = applicationContext.getSharedPreferences("BookListVersion", Context.MODE_PRIVATE);
		SharedPreferences.Editor bookListVersionEditor = bookListVersion.edit();
		bookListVersionEditor.putString("version", "");
		bookListVersionEditor.apply();

		AppPreferences.setMyBooksExecDate(applicationContext, "");
		AppPreferences.setMyBooksNestUrl(applicationContext, "");
		AppPreferences.setMyExternalLinkExecDate(applicationContext, "");
		AppPreferences.setMyExternalLinkNextUrl(applicationContext, "");

		// 外部連携テーブルクリア
		ExternalLinkStore externalLinkStore = new ExternalLinkStore(db);
		externalLinkStore.clearTable();

		// SharedPreferences の versionUp を false に
		SharedPreferences versionUp = applicationContext.getSharedPreferences("VersionUp", Context.MODE_PRIVATE);
		SharedPreferences.Editor versionUpEditor = versionUp.edit();
		versionUpEditor.putBoolean("versionUp", false);
		versionUpEditor.apply();

		// 本棚更新日時の初期化
		AppPreferences.resetBookVersion(applicationContext);

		// 本棚デザイン配信状況の初期化
		AppPreferences.resetBookshelfDesignDelivery(applicationContext);

		// 本棚デザイン取得状況の初期化
		AppPreferences.resetBookshelfDesignCheck(applicationContext);

		// Unpurchased-book dates are reset only while display of unpurchased books is enabled.
		boolean unpurchaseStatus = AppPreferences.isUnpurchaseBookDisplayStatus(applicationContext);
		if (true == unpurchaseStatus) {
			UnpurchasedBookDao unPurchasedBookDao = new UnpurchasedBookDao(db);
			unPurchasedBookDao.resetDates();
		}

		// 本棚連携状態の初期化
		SkinDao2 skinDao = new SkinDao2(db);

		SharedPreferences versionUpPref = applicationContext.getSharedPreferences("VersionUp", Context.MODE_PRIVATE);
		// This reads the same "VersionUp" file as versionUpPref. When versionUpDepot is true,
		// skins are marked purged before they are marked internally deleted.
		boolean isVersionUpDepot = versionUp.getBoolean("versionUpDepot", false);
		if (isVersionUpDepot) {
			skinDao.markPurged();
		}

		skinDao.markInternalDeleted();
		AppPreferences.setBookshelfPhysicalDeleteEnable(applicationContext, true);
		AppPreferences.setBookContentPhysicalDeleteEnable(applicationContext, true);
		AppPreferences.setInvalidBookshelfCleaning(applicationContext, true);

		SharedPreferences.Editor versionUpPrefEdit = versionUpPref.edit();
		versionUpPrefEdit.putBoolean("versionUp", false);
		versionUpPrefEdit.putBoolean("versionUpWaitDepot", false);
		// commit writes synchronously. It writes versionUp false again, after the earlier apply,
		// and also clears versionUpWaitDepot.
		versionUpPrefEdit.commit();

		final String[] bookUids = skinDao.getDeletedIds();
		// The login task runs only when at least one deleted id exists. A null or empty array
		// skips it.
		if ((null != bookUids) && (0 < bookUids.length)) {
			LoginTask2 loginTask = new LoginTask2(applicationContext, bookUids, new LoginTask2.LoginCallback() {

				@Override
				public void onLoginFailed() {

				}

				@Override
				public void onLoggedIn(Context context, String[] bookUids) {

					// Only a successful login purges anything: for each id, skin files are deleted
					// first and then the row. The other callbacks are empty, so after a failure
					// the ids stay marked as deleted.
					for (String bookUid : bookUids) {
						jp.galnorex.kreader.android.epub.bookshelf.BookshelfSkin.deleteSkinFiles(bookUid, context);
						skinDao.purgeSkin(bookUid);
					}
				}

				@Override
				public void onFailed() {

				}

				@Override
				public void onNetworkError() {

				}

			});
			// The task is started without waiting for it. Cache deletion and the book update below
			// go ahead at once.
			loginTask.executeSerially(new Void[0]);
		}

		BookImageCache.deleteCacheFiles(applicationContext);

		UpdateBooksTask.start(false, true, context, false, null, null, null);
		MyBookListActivity.markRefreshNeeded();
		if (openList) {
			BookListActivity.openMyBooks(context, true, null);
		}
		AppPreferences.setNicoBwLoginUpdated(context, true);

	}

	public interface VersionUpCallback {
		void onComplete();
	}


	/**
	 * The clear flag is passed as bookErrorList. The callback is optional and runs only after
	 * upgradeDatabase returns inside onLoaded.
	 */
	public static void upgradeDatabaseThen(final Activity context, final boolean clear, final VersionUpCallback callback) {
		BookVersionLoader loader = new BookVersionLoader(context, new BookVersionLoader.Listener() {
			@Override
			public void onLoaded() {
				upgradeDatabase(context, clear, true);
				if (callback != null) {
					callback.onComplete();
				}
			}
		});
		loader.executeOnThreadPool(new Void[0]);
	}
}
