/*
 * Runs the splash-screen startup for the reader app as a background task, then decides which
 * screen to open. The main thread shows a full-screen, non-cancelable splash dialog first. The
 * background step opens the database and picks one of two paths: an upgrade path that migrates
 * data and preferences gated on the previous and current version numbers, or a first-install path
 * that sets up defaults. Back on the main thread, a null result leads to a bookshelf sync and then
 * navigation; an exception leads to an error dialog that finishes the activity. The fields carry
 * launch intent data and upgrade results from the constructor and background step to the
 * main-thread steps.
 */
package jp.galnorex.kreader.android.epub.startup;

import app.db.AppVersionStore;
import app.db.BookshelfDao;
import app.db.BookshelfDao2;
import app.db.BookshelfInitializer;
import app.db.BookshelfStore2;
import app.db.BookDatabase;
import app.db.CoverDao;
import app.db.DatabaseHelper;
import app.db.SampleBookDao;
import app.db.SkinDao;
import app.db.SkinDao2;
import app.db.ZooDao;

import app.sync.LicenseUnitDeleter;
import app.sync.BookshelfSyncTask3;

import app.net.EpubException;

import app.auth.token.TokenStore;
import app.audiobook.AudiobookDownloader;
import app.license.DrmUnitUtils;
import xml.ResponseDocument;
import app.version.VersionNumber;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.books.BookListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSkin;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.CoverImageUtils;
import jp.galnorex.kreader.android.epub.support.DeviceRegistrar;
import jp.galnorex.kreader.android.epub.support.EpubDownloadHelper;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.FontInstaller;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LocaleUtils;
import jp.galnorex.kreader.android.epub.support.LoginDialogUtil;
import jp.galnorex.kreader.android.epub.support.LoginState;
import jp.galnorex.kreader.android.epub.support.ThemeMode2;
import jp.galnorex.kreader.android.epub.support.ThemeUtils;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.PageViewActivity;

import org.json.JSONException;

import util001.framework.init.AppStrings;

/**
 * Runs setup off the main thread and returns the exception it caught, or null on success;
 * onPostExecute passes that value to onError, which either continues to sync and navigation or
 * shows an error dialog.
 */
public class SplashStartupTask extends AsyncTaskWrapper<Void, Void, Exception> {

	/**
	 * The splash activity that owns this task; every dialog, preference and navigation call uses
	 * it, and it is finished once the next screen starts or an error dialog is confirmed.
	 */
	private final SplashActivity activity;

	private ImageView splashView;

	/**
	 * Splash dialog created in onPreExecute; it stays on screen through the background work and is
	 * dismissed in dismissProgressAndNavigate or on the error path in onError.
	 */
	private Dialog progressDialog;

	/**
	 * Launch URI; it may be null, and launchMainScreen adds flags and routing extras only when it
	 * is non-null.
	 */
	private Uri intentUri;

	private boolean launchedFromFile;

	/**
	 * Taken from the fromIcon argument; when false, onError shows a confirmation dialog before
	 * checkVersionAndLaunch runs.
	 */
	private boolean canProceed;

	private boolean fromNotification;

	/**
	 * Created in the constructor so doInBackground and launchMainScreen use the same helper and
	 * see the same isReady() state.
	 */
	private final DatabaseHelper databaseHelper;

	private String shortcut;

	/**
	 * Set in doInBackground and read later on the main thread by checkVersionAndLaunch; it stays
	 * false on a first install.
	 */
	private boolean versionChanged;

	/**
	 * Despite its name, this holds the version string that was stored before this upgrade. It is
	 * set only when the version changed, so it stays null on a first install or an unchanged
	 * launch.
	 */
	private String lastAccountId;

	private String shareData;

	private boolean bootFromShare;

	/**
	 * Only stores the launch parameters and creates the database helper; no I/O happens until
	 * execute runs the task stages.
	 */
	SplashStartupTask(SplashActivity activity, Uri resourceId,
			boolean launchedFromFile, boolean fromIcon,
			boolean fromFCMNotification, boolean bootFromShare, String shortcutValue, String shareUrl) {
		this.activity = activity;
		this.intentUri = resourceId;
		this.launchedFromFile = launchedFromFile;
		this.canProceed = fromIcon;
		this.fromNotification = fromFCMNotification;
		this.bootFromShare = bootFromShare;

		databaseHelper = new DatabaseHelper(activity.getApplicationContext());
		shortcut = shortcutValue;
		shareData = shareUrl;
	}

	private void showConfirmDialog(String nextLaunchStatus) {

		// Compares the theme in effect now with the theme the user chose, so a mismatch can be
		// corrected before the dialog is shown.
		boolean currentIsDarkMode = ThemeUtils.isDarkMode(activity);
		ThemeMode2 settingThemeMode = AppPreferences.getChooseThemeMode(activity);

		// recreate only when the current theme contradicts the chosen one
		if (currentIsDarkMode && settingThemeMode == ThemeMode2.LIGHT_MODE
				|| !currentIsDarkMode && settingThemeMode == ThemeMode2.DARK_MODE) {
			KReaderLog.debug("DarkMode:will do recreate activity because unmatched with setting value.");
			activity.recreate();
		}

		// The consent dialog cannot be cancelled, so the user must press one button. Both buttons
		// record that the dialog was shown, store the choice, call initAdjust and then continue to
		// the main screen with the same launch status.
		new AlertDialog.Builder(activity, 2131821190)
				.setTitle(2131755065)
				.setMessage(2131755062)
				.setPositiveButton(
						2131755064,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Agree confirm adjust
								AppPreferences.setAdjustConfirmDialogVisible(
										activity, true);
								AppPreferences.setAdjustConfirmAgree(activity,
										true);
								((ApplicationStatus) activity.getApplication())
										.initAdjust(activity);
								launchMainScreen(nextLaunchStatus);
							}
						})
				.setNegativeButton(2131755063,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Disagree confirm adjust
								AppPreferences.setAdjustConfirmDialogVisible(
										activity, true);
								AppPreferences.setAdjustConfirmAgree(activity,
										false);
								((ApplicationStatus) activity.getApplication())
										.initAdjust(activity);
								launchMainScreen(nextLaunchStatus);
							}
						}).setCancelable(false).show();
	}

	// start section for update books

	public static void insertPurchaseRecords(final SQLiteDatabase db,
			final List records, long addBookAt) {
		// Adds every book UUID listed on each shelf record as a purchase-type placeholder row. The
		// whole batch runs in one transaction, and setTransactionSuccessful is reached only when
		// no insert throws.
		final BookshelfDao bsDao = new BookshelfDao(db);
		db.beginTransaction();
		int totals;
		for (Object record : records) {
			BookshelfDao2.BookshelfRecord bsRec = (BookshelfDao2.BookshelfRecord) record;
			long shelfId = bsRec.id;
			String bookIds = bsRec.bookIds;
			// Shelves with a null or empty ID list are skipped and get no rows.
			if (!EpubTextUtils.isNullOrEmpty(bookIds)) {
				String[] uuids = bookIds.split(AppStrings.ID_SEPARATOR);
				// Display orders count down from the number of UUIDs. For example, "a", "b", "c"
				// get orders 2, 1 and 0, so the first listed book has the highest order.
				totals = uuids.length;
				for (String uuid: uuids) {
					BookshelfDao.BookRecord bookRec = new BookshelfDao.BookRecord();
					bookRec.setId(shelfId);
					bookRec.setUuid(uuid);
					bookRec.setBookType(BookshelfDao.BookCategory.BW_PURCHASE_BOOKS.code);
					bookRec.setEmptyBookFlag(AppStrings.EMPTY_BOOK_FLAG);
					bookRec.setAddBookAt(addBookAt);
					bookRec.setDisplayOrder(--totals);
					bsDao.insertBook(bookRec);
				}
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Remaps each shelf's skin using the skin_mapping.xml asset, which pairs old skin IDs with new
	 * ones. Any exception is logged and swallowed; because setTransactionSuccessful is then
	 * skipped, ending the transaction in finally rolls back every change made here.
	 */
	public static void updateSkinIds(final SQLiteDatabase db, final BookshelfDao2 bsDao,
			final List records, final Context ctx, final long changeAt) {
		InputStream input = null;
		boolean inTransaction = false;
		try {
			input = ctx.getAssets().open("skins/v2/skin_mapping.xml");
			ResponseDocument doc = new ResponseDocument(input);
			ResponseDocument.ResponseElement rootElement = doc.getRoot();
			List skins = rootElement.getChildren("skin");
			// Index of the last mapping element; reaching it without a match means no mapping
			// applies to the shelf. With an empty mapping list this is -1 and the inner loop never
			// runs.
			int skinsMax = skins.size() - 1;
			CoverDao coverDao = new CoverDao(db);
			// Counts down once per shelf that receives a new skin, so the processed shelves get
			// descending order values. For example, with three shelves the orders are 2, 1 and 0.
			int totals = records.size();
			db.beginTransaction();
			inTransaction = true;

			// Index of active skins by ID. It is filled here, but the remapping below reads only
			// the XML mappings.
			Map skinTbl = new HashMap();
			SkinDao2 skinDao = new SkinDao2(db);
			SkinDao2.SkinRecord[] skinRecs = skinDao.getActive();
			int max = skinRecs.length;
			for (int i=0; i!=max; i++) {
				SkinDao2.SkinRecord rec = skinRecs[i];
				skinTbl.put(rec.skinId, rec);
			}
			for (Object shelfRecord : records) {
				Iterator skinIter = skins.iterator();
				BookshelfDao2.BookshelfRecord shelfRec = (BookshelfDao2.BookshelfRecord) shelfRecord;
				while (skinIter.hasNext()) {
					ResponseDocument.ResponseElement skinElem = (ResponseDocument.ResponseElement) skinIter.next();
					// Each mapping element must have oldSkinID, oldSkinName, newSkinID and
					// newSkinName children. If one is missing, get(0) throws, and the whole remap
					// is rolled back by the catch and finally blocks.
					String oldSkinUuid = ((ResponseDocument.ResponseElement)skinElem.getChildren("oldSkinID").get(0)).getText();
					String oldSkinName = ((ResponseDocument.ResponseElement)skinElem.getChildren("oldSkinName").get(0)).getText();
					String newSkinUuid = ((ResponseDocument.ResponseElement)skinElem.getChildren("newSkinID").get(0)).getText();
					String newSkinName = ((ResponseDocument.ResponseElement)skinElem.getChildren("newSkinName").get(0)).getText();
					long shelfId = shelfRec.id;
					// On the first match, the shelf takes the new skin and an empty cover row, and
					// break stops the scan for this shelf.
					if (shelfRec.skinId.equals(oldSkinUuid)) {
						bsDao.resetShelfSkin(newSkinUuid, changeAt, String.valueOf(shelfId), --totals);
						coverDao.insertCover(shelfId, CoverDao.CoverType.NOT_SET.value, "",
								CoverDao.DisplayFlag.DISPLAY.value, AppStrings.BLANK, AppStrings.BLANK, AppStrings.BLANK, AppStrings.BLANK, CoverDao.defaultRatio);
						break;
					} else {
						int skinIndex = skins.indexOf(skinElem);
						// no mapping matched: keep the old skin image as the shelf cover
						if (skinsMax == skinIndex) {
							--totals;
							String oldSkinId = shelfRec.skinId;
							StringBuilder sb = new StringBuilder();
							sb.append(ctx.getFilesDir().getAbsolutePath());
							sb.append(AppStrings.FILE_SEPARATOR);
							sb.append(BookshelfSkin.getBookshelfImageName(shelfRec.skinId));
							String savePath = sb.toString();
							int imageWidth = -1;
							int imageHeight = -1;
							int coverGraphicsType = CoverDao.CoverType.NOT_SET.value;
							int displayImage = CoverDao.DisplayFlag.DISPLAY.value;
							Bitmap bitmap = BitmapFactory.decodeFile(savePath);
							if (bitmap == null) {
								// No cover graphics
								// insert new Cover
								coverDao.insertCover(shelfId, coverGraphicsType, AppStrings.BLANK, displayImage,
										AppStrings.BLANK, AppStrings.BLANK, AppStrings.BLANK, AppStrings.BLANK, CoverDao.defaultRatio);
							} else {
								imageWidth = bitmap.getWidth();
								imageHeight = bitmap.getHeight();
								CoverImageUtils.saveImage(ctx, oldSkinId, bitmap);
								coverGraphicsType = CoverDao.CoverType.V1.value;
								displayImage = CoverDao.DisplayFlag.DISPLAY.value;
								// insert new Cover
								coverDao.insertCover(shelfId, coverGraphicsType, oldSkinId, displayImage,
										AppStrings.BLANK, AppStrings.BLANK, String.valueOf(imageWidth), String.valueOf(imageHeight), CoverDao.defaultRatio);
							}
							// update skin
							bsDao.resetShelfSkin(AppStrings.DEFAULT_SKIN_ID, changeAt, String.valueOf(shelfRec.id), totals);
						}
					}
				}
			}
			db.setTransactionSuccessful();

		} catch(Exception e) {
			if (KReaderLog.enabled) {
				KReaderLog.warn("failed to updateNewSkinIds V1 V2 ", e);
			}
		} finally {
			if (inTransaction) {
				db.endTransaction();
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	// eof section for update books

	private void migrateDatabase(SQLiteDatabase db) {
		// Decides whether the stored data needs rebuilding. It is left alone when either skin
		// table has rows and at least one shelf exists.
		SkinDao2 skinDao2 = new SkinDao2(db);
		SkinDao skinDao = new SkinDao(db);
		BookshelfDao2 bookshelfDao = new BookshelfDao2(db);
		int skinCount = skinDao2.count();
		if (skinCount > 0 || skinDao.count() > 0) {
			int shelfCount = bookshelfDao.countShelves();
			if (shelfCount > 0) {
				return;
			}
		}
		// Rebuilds skins before the default shelf, then moves books out of every shelf except the
		// MINUS_ONE one.
		recoverSkins(db);
		recoverBookshelf(db);
		BookDatabase books = new BookDatabase(activity, db);
		for (Long shelfId: books.getBookshelfIds()) {
			if (BookshelfStore2.MINUS_ONE.equals(shelfId)) {
				continue;
			}
			books.moveBooksOut(shelfId);
		}
	}

	/**
	 * Writes two flags to the "VersionUp" preferences file. apply() stores them asynchronously, so
	 * the call returns before they reach disk.
	 */
	private void markVersionUpBookshelf() {
		SharedPreferences pref = activity.getApplicationContext()
				.getSharedPreferences("VersionUp", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("versionUp", true);
		editor.putBoolean("versionUpBookshelfSet", true);
		editor.apply();
	}

	private void markVersionUpWaitDepot() {
		SharedPreferences pref = activity.getApplicationContext()
				.getSharedPreferences("VersionUp", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("versionUp", true);
		editor.putBoolean("versionUpWaitDepot", true);
		editor.apply();
	}

	/**
	 * Decides whether launchMainScreen marks the launch as one that opens content directly. Its
	 * precondition is that either launchedFromFile is true or intentUri has a non-null host;
	 * otherwise getHost().equals throws.
	 */
	private boolean shouldOpenDirectly() {
		if (!BuildVariant.isNico()) {
			if (launchedFromFile)
				return true;
			else if (intentUri.getHost().equals("bookshelf_list"))
				return true;
			else if (intentUri.getHost().equals("book_list"))
				return true;
			else if (intentUri.getHost().equals("viewer"))
				return true;
			else if (intentUri.getHost().equals("viewer_sample"))
				return true;
			else if (intentUri.getHost().equals("ksubscription_read"))
				return true;
			else if (intentUri.getHost().equals("ksubscription_download"))
				return true;
			else if (intentUri.getHost().equals("book_store"))
				return true;
			else if (AudiobookDownloader.isValidAudiobookUri(intentUri))
				return true;
			else
				return false;
		} else {
			// Builds where isNico() is true accept a smaller set: a file launch or the
			// bookshelf_list, book_list or viewer hosts.
			if (launchedFromFile)
				return true;
			else if (intentUri.getHost().equals("bookshelf_list"))
				return true;
			else if (intentUri.getHost().equals("book_list"))
				return true;
			else if (intentUri.getHost().equals("viewer"))
				return true;
			else
				return false;
		}
	}

	/**
	 * For each shelf, rewrites the stored book-ID string from the books actually found in it,
	 * joined with ID_SEPARATOR. Shelves with no books keep their previous string. All updates
	 * share one transaction.
	 */
	private void normalizeBookIds(final SQLiteDatabase db) {
		BookDatabase bookDatabase = new BookDatabase(activity, db);
		BookshelfDao2 bsDao = new BookshelfDao2(db);
		db.beginTransaction();
		Iterator<String> iterator = bsDao.getAllIds().iterator();
		while (iterator.hasNext()) {
			String shelfUuid = iterator.next();
			String[] bookIds = bookDatabase.listBookUuidsInShelf(shelfUuid);
			if (bookIds.length >= 1) {
				bsDao.updateBookIds(shelfUuid, TextUtils.join(AppStrings.ID_SEPARATOR, bookIds));
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Uses one of two targets. A status accepted by isUsableStatus opens the paged bookshelf;
	 * anything else, including null, opens BookshelfListActivity with the extras set up below.
	 * Either way the splash activity finishes.
	 */
	private void launchMainScreen(String nextLaunchStatus) {

		if (LoginDialogUtil.isUsableStatus(nextLaunchStatus)) {
			AppPreferences.setLoginDialog(activity.getApplicationContext(), false);
			BookshelfViewPagerActivity.openBookshelfList(activity, nextLaunchStatus);
			activity.finish();
			return;
		}

		Intent intent = new Intent(activity, BookshelfListActivity.class);
		// store share param.
		if (bootFromShare) {
			intent.putExtra("BootFromShare", shareData);
		}
		AppPreferences.setLoginDialog(activity.getApplicationContext(), false);
		// With a URI, the new activity replaces the whole task (NEW_TASK plus CLEAR_TASK). A
		// notification launch passes the URL as a string; any other launch passes the URI under an
		// extra key that depends on whether the database helper reports it is ready.
		if (intentUri != null) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			if (fromNotification) {
				intent.putExtra("jp.galnorex.kreader.android.epub.FROM_NOTIFICATION_MESSAGE", true);
				intent.putExtra("jp.galnorex.kreader.android.epub.OPEN_URL", intentUri.toString());
			} else {
				boolean hasSettings = hasSettings(databaseHelper);
				if (hasSettings) {
					intent.putExtra("intent_key_galnorex3_newly", intentUri);
				} else {
					intent.putExtra("intent_key_galnorex3", intentUri);
				}
				intent.putExtra("intent_key_is_launched_epub_file", launchedFromFile);
				boolean shouldOpen = shouldOpenDirectly();
				// For direct-open launches, marks the launch in the "fontDownloadInfo" preferences
				// and sets the login-dialog flag back to true. This overrides the false value
				// written a few lines above.
				if (shouldOpen) {
					SharedPreferences preferences = activity
							.getSharedPreferences("fontDownloadInfo",
									Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("Launched", true);
					editor.apply();
					AppPreferences.setLoginDialog(
							activity.getApplicationContext(), true);
				}
			}
		}
		intent.putExtra("shortcut", shortcut);
		activity.startActivity(intent);

		AppPreferences.setActivityForeground(activity.getApplicationContext(), true);
		activity.finish();
	}

	/**
	 * Renumbers display orders on the MINUS_ONE shelf only; the singleton iterator keeps the same
	 * loop shape as a loop over several shelves. The cursor is closed in finally even if reading
	 * or an update throws.
	 */
	private void reorderBooks(final SQLiteDatabase db) {
		BookDatabase bookDatabase = new BookDatabase(activity, db);
		SampleBookDao sampleBookDao = new SampleBookDao(db);
		Iterator<Long> iterator = Collections.singletonList(BookshelfStore2.MINUS_ONE).iterator();
		while (iterator.hasNext()) {
			Long shelfId = iterator.next();
			List<String> sampleIds = new ArrayList<>();
			List<Integer> sampleOrderValues = new ArrayList<>();
			List<Boolean> sampleBooks = new ArrayList<>();
			Cursor cursor = bookDatabase.queryShelfBooks2(shelfId);
			try {
				while (cursor.moveToNext()) {
					sampleIds.add(cursor.getString(cursor.getColumnIndex("_uuid")));
					sampleOrderValues.add(cursor.getInt(cursor.getColumnIndex("_display_order")));
					String boolValue = cursor
							.getString(cursor
									.getColumnIndex("_is_sample"));
					// The sample flag is stored as text, and only the exact string "true" counts
					// as a sample book.
					boolean isSampleBook = "true".equals(boolValue);
					sampleBooks.add(isSampleBook);
				}
				// renumber display orders that do not match their position
				for (int i = 0, limit = sampleIds.size(); i < limit; i++) {
					int orderValue = sampleOrderValues.get(i);
					if (orderValue != i) {
						boolean isSampleBook = sampleBooks.get(i);
						if (isSampleBook) {
							sampleBookDao.updateDisplayOrder(sampleIds.get(i), i);
						} else {
							bookDatabase.updateDisplayOrder(sampleIds.get(i), i);
						}
					}
				}
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * Sets "versionUp" in the "fontDownloadInfo" preferences only when FontInstaller reports that
	 * not all fonts are installed. When they are all installed, nothing is written.
	 */
	private void markFontDownloadDone() {
		SharedPreferences preferences = activity
				.getSharedPreferences("fontDownloadInfo", Context.MODE_PRIVATE);
		boolean allFontsAreInstalled = FontInstaller.areFontsInstalled(activity);
		if (!allFontsAreInstalled) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("versionUp", true);
			editor.apply();
		}
	}

	/**
	 * Returns true when the version stored in the database differs from the app's current version
	 * name. doInBackground uses this to decide whether upgrade steps run.
	 */
	private boolean isAccountChanged(AppVersionStore versionStore) {
		boolean accountIdChanged = !versionStore
				.getVersion()
				.equals(ThemeUtils.getVersionName(activity.getApplicationContext()));
		return accountIdChanged;
	}

	/**
	 * Wraps DatabaseHelper.isReady(); doInBackground treats true as the first-install path, and
	 * launchMainScreen uses it to choose the URI extra key.
	 */
	private boolean hasSettings(DatabaseHelper helper) {
		final boolean hasSettings = helper.isReady();
		return hasSettings;
	}

	/**
	 * Refreshes all bookshelf data through BookshelfInitializer.updateAll. Its checked exceptions
	 * pass up to doInBackground, where they become the task result.
	 */
	private void initializeData(SQLiteDatabase db) throws EpubException,
			IOException, JSONException {
		if (KReaderLog.enabled) {
			KReaderLog.info("initialize data after a version-up");
		}
		BookshelfInitializer installer = BookshelfInitializer.create(db, activity);
		installer.updateAll();
	}

	/**
	 * Walks every shelf ID (parsed as a long) and its book UUIDs inside one transaction, adding
	 * empty-book rows through BookshelfDao depending on containsBook.
	 */
	private void fixLegacyBookIds(final SQLiteDatabase db) {
		BookDatabase bookDb = new BookDatabase(db);
		BookshelfDao2 bs2 = new BookshelfDao2(db);
		BookshelfDao bsDao = new BookshelfDao(db);
		db.beginTransaction();
		Iterator<String> iterator = bs2.getAllIds().iterator();
		while (iterator.hasNext()) {
			String shelfIdString = iterator.next();
			long shelfId = Long.parseLong(shelfIdString);
			String[] bookIds = bookDb.getBookUuids(shelfId);
			for (String uuid : bookIds) {
				if (bsDao.containsBook(uuid, shelfId)) {
					bsDao.insertEmptyBook(uuid, shelfId);
				}
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Adds the default shelf; migrateDatabase calls it right after recoverSkins.
	 */
	private void recoverBookshelf(SQLiteDatabase db) {
		if (KReaderLog.enabled) {
			KReaderLog.info("bookshelf error recovery");
		}
		BookshelfInitializer installer = BookshelfInitializer.create(db, activity);
		installer.addDefaultShelf();
	}

	private void recoverSkins(SQLiteDatabase db) {
		if (KReaderLog.enabled) {
			KReaderLog.info("skin error recovery");
		}
		BookshelfInitializer installer = BookshelfInitializer.create(db, activity);
		installer.initDefaults();
	}

	/**
	 * Runs the full first-install setup of shelves and skins; it is called only from the
	 * first-install path of doInBackground.
	 */
	private void initializeFirstTime(SQLiteDatabase db) {
		if (KReaderLog.enabled) {
			KReaderLog.info("initialize data for the first time");
		}
		BookshelfInitializer installer = BookshelfInitializer.create(db, activity);
		installer.initialize();
	}

	private void checkVersionAndLaunch() {

		// In the initial login state, the sync is skipped and navigation runs with a null status,
		// which makes launchMainScreen open BookshelfListActivity.
		if (LoginState.isInitialState(activity)) {
			dismissProgressAndNavigate(null);
			return;
		}

		LoginDialogUtil.dismissLoginDialog();

		// This is true when no previous version was recorded, that is, on a first install or a
		// launch without a version change. A partial import is requested only when a previous
		// version exists and is below 5.0.4; for example, "5.0.3" sets it and "5.0.4" does not.
		boolean isLogined = EpubTextUtils.isNullOrEmpty(lastAccountId);
		boolean isNeedImpartial = false;
		if (!isLogined) {
			if (versionChanged) {
				VersionNumber lastVersionNumber = new VersionNumber(lastAccountId);
				VersionNumber returnPartialImportVersionNumber = new VersionNumber("5.0.4");

				if (lastVersionNumber.compareTo(returnPartialImportVersionNumber) < 0) {
					isNeedImpartial = true;
					AppPreferences.setInstructionLowerUpdate(activity, false);
				}
			}
		}

		// The sync reports the next launch status through the callback, and that status is passed
		// on to choose the screen.
		BookshelfSyncTask3.start(activity, isNeedImpartial, new BookshelfSyncTask3.BookshelfSyncCallback() {
			@Override
			public void onResult(String nextLaunchStatus) {
				dismissProgressAndNavigate(nextLaunchStatus);
			}
		});
	}

	/**
	 * dismiss can throw IllegalArgumentException when the dialog window is no longer attached, so
	 * that case is ignored. With the 2500 ms post, at least 2.5 s pass
	 * between dismissal and navigation.
	 */
	private void dismissProgressAndNavigate(final String nextLaunchStatus) {
		// Dismissal is skipped when the dialog is null or already hidden.
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (IllegalArgumentException ex) {
		}
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (BuildVariant.isBwBuild()) {
					// Up to API level 32 (S_V2), only the tracking-consent step runs. Newer levels
					// may first request the notification permission.
					if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
						// ask set user confirm tracking
						boolean isConfirmDialogVisible = AppPreferences.isAdjustConfirmDialogVisible(activity);
						if (isConfirmDialogVisible) {
							launchMainScreen(nextLaunchStatus);
						} else {
							showConfirmDialog(nextLaunchStatus);
						}
					} else {
						// ASK: notification permission
						int permissionCheck = ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS");
						if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
							// The permission is requested at most once. The stored flag is set
							// right after the request, whatever the user answers, so a denial is
							// never asked again. The request does not block, so the consent step
							// below runs straight away.
							boolean isShown = AppPreferences.isReceiveInfoMessageState(activity);
							if (!isShown) {
								ActivityCompat.requestPermissions(activity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 100);
								// change status after ask permission
								// so no need to ask many times.
								AppPreferences.setReceiveInfoMessageState(activity, true);
							}

						}

						// ask set user confirm tracking
						boolean isConfirmDialogVisible = AppPreferences.isAdjustConfirmDialogVisible(activity);
						if (isConfirmDialogVisible) {
							launchMainScreen(nextLaunchStatus);
						} else {
							showConfirmDialog(nextLaunchStatus);
						}

					}
				} else {
					launchMainScreen(nextLaunchStatus);
				}
			}
		}, 2500);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new StartupDialog(activity);
		splashView = new ImageView(activity);
		Resources resources = activity.getResources();
		Drawable drawable = resources.getDrawable(2131231465);
		splashView.setBackgroundDrawable(drawable);
		progressDialog.setContentView(splashView);
		progressDialog.setOwnerActivity(activity);
		progressDialog.setCancelable(false);
		progressDialog.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		progressDialog.show();
	}

	@Override
	protected Exception doInBackground(final Void... params) {

		try {
			// Pauses briefly before opening the database. An interrupt only shortens the pause.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			// ignore
		}
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		AppVersionStore versionStore = new AppVersionStore(db);

		// Stored in ApplicationStatus.isDebug. It is true when the helper is ready or no version
		// is stored.
		boolean isFreshInstall = hasSettings(databaseHelper)
				|| versionStore.getVersion().length() == 0;

		ApplicationStatus.isDebug = isFreshInstall;

		ZooDao zooDao = new ZooDao(db);

		// Records the previously saved file path in the app preferences unless it ends with
		// "files".
		SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		String file = preferences.getString("filePath", "");
		if (!file.endsWith("files")) {
			AppPreferences.setOldDirectoryFilePath(activity.getApplicationContext(), file);
		}

		EpubDownloadHelper.deletePreviousFiles(activity);

		if (BuildVariant.isBwBuild() || BuildVariant.isNico()) {
			new DeviceRegistrar(activity, true).syncTerminalRegistration();
		}

		Exception error = null;

		try {
			// This is the exact negation of the check above, so the upgrade path runs only when
			// the helper is not ready and a version is stored; every other case takes the
			// first-install path.
			boolean isNotFreshInstallBook = !hasSettings(databaseHelper)
					&& versionStore.getVersion().length() != 0;
			if (isNotFreshInstallBook) {
				// upgrade from old version
				migrateDatabase(db);

				final LicenseUnitDeleter deleter = new LicenseUnitDeleter(activity.getApplicationContext());
				deleter.deleteLicenseUnits(zooDao);

				// Every step from here on depends on the stored version differing from the current
				// one, so an ordinary relaunch only migrates the database and deletes license
				// units.
				versionChanged = isAccountChanged(versionStore);
				if (versionChanged) {
					// Each of the three unit groups 0, 1 and 2 is processed only if it has no
					// recorded version yet. The force flag is set afterwards, so this block runs
					// on at most one upgrade.
					if (!AppPreferences.isBalsForce(activity.getApplicationContext())) {
						for (int bals : new int[] { 0, 1, 2 }) {
							if (!AppPreferences.hasBalsVersion(activity.getApplicationContext(), bals)) {
								int deleteCount = DrmUnitUtils.collectUnitNames(activity.getApplicationContext(), bals, -1, zooDao);
								AppPreferences.setBalsVersion(activity.getApplicationContext(), bals);
								if (KReaderLog.enabled) {
									KReaderLog.debug("\"BALS\" deleteCount = " + deleteCount);
								}
							}
						}
						AppPreferences.setBalsForce(activity.getApplicationContext(), true);
					}

					markFontDownloadDone();
					markVersionUpBookshelf();
					markVersionUpWaitDepot();

					initializeData(db);
					AppPreferences.setFcmUpdate(activity, true);
					AppPreferences.setReceiveInfoMessageRetryState(activity, true);
					// The old version must be read before setVersion overwrites it. It is kept in
					// lastAccountId for checkVersionAndLaunch and saved as the old version number
					// for the version gates below.
					lastAccountId = versionStore.getVersion();
					AppPreferences.setOldVersionNumber(activity, lastAccountId);

					versionStore.setVersion(ThemeUtils.getVersionName(activity.getApplicationContext()));
					AppPreferences.setLoginedBookListUpdateCount(activity, 0);

					PageViewActivity.ReloadNotifier.dispatch();

					AppPreferences.setTutorialForBookshelfVisible(activity.getApplicationContext(), true);
					AppPreferences.setTutorialForViewVisible(activity.getApplicationContext(), true);

					reorderBooks(db);

					// From here on, each step compares the previous version (oldVersionNumber) or
					// the current one (nowVersion) against a fixed threshold. For example, an
					// upgrade from 6.0.0 to 7.0.0 on a build where isBwBuild() is true passes the
					// below-6.0.4, below-7.0.2, below-7.0.6, below-7.3.1 and below-7.8.6 gates,
					// and the below-5.0.0 and below-5.1.0 gates are skipped.
					VersionNumber nowVersion = new VersionNumber(ThemeUtils.getVersionName(activity.getApplicationContext()));
					VersionNumber oldVersionNumber = new VersionNumber(AppPreferences.getOldVersionNumber(activity.getApplicationContext()));

					if (BuildVariant.isBwBuild()) {
						// Only an upgrade from exactly 4.0.6 to 4.0.7 or later resets the
						// bookshelf design flags.
						if (new VersionNumber("4.0.6").compareTo(oldVersionNumber) == 0 &&
								nowVersion.compareTo(new VersionNumber("4.0.7")) >= 0) {
							AppPreferences.resetBookshelfDesignDelivery(activity.getApplicationContext());
							AppPreferences.resetBookshelfDesignCheck(activity.getApplicationContext());
						}
					}

					if (BuildVariant.isBwBuild() && nowVersion.compareTo(new VersionNumber("4.1.0")) >= 0
							|| BuildVariant.isNico() && nowVersion.compareTo(new VersionNumber("1.1.10")) >= 0) {
						// The import is moved from idle to running only when it is idle, so a
						// state that is already running or finished is left as it is.
						if (AppPreferences.getHighSpeedImportState(activity.getApplicationContext()) == AppPreferences.importStateIdle) {
							//新バージョンがv4.1.0以降の場合、以前行っていた書籍情報の再取り込み処理を行う。
							if (KReaderLog.enabled) {
								KReaderLog.debug("新バージョンがv4.1.0以降の場合、以前行っていた書籍情報の再取り込み処理を行う。");
							}
							AppPreferences.setHighSpeedImportState(activity.getApplicationContext(),
									AppPreferences.importStateRunning);
						}
					}

					if (BuildVariant.isBwBuild()) {
						// For versions below 5.0.0, the login status comes from the stored token
						// and member ID: with a token, BW_LOGIN_ONLY; without one, INITIAL when
						// the member ID is -1 and LOGOUT otherwise.
						if (oldVersionNumber.compareTo(new VersionNumber("5.0.0")) < 0) {
							TokenStore store = new TokenStore(activity.getApplicationContext());
							if (!store.hasToken()) {
								int memberId = AppPreferences.getMemberId(activity);
								if (-1 == memberId) {
									AppPreferences.setLoginStatus(activity.getApplicationContext(), AppPreferences.LoginStatus.INITIAL);
								} else {
									AppPreferences.setLoginStatus(activity.getApplicationContext(), AppPreferences.LoginStatus.LOGOUT);
								}
							} else {
								// set BW-LOGIN_ONLY as default
								AppPreferences.setLoginStatus(activity.getApplicationContext(), AppPreferences.LoginStatus.BW_LOGIN_ONLY);
							}
						}
					}

					// This is called from the background thread; an IllegalStateException is
					// ignored and the current orientation is kept.
					try {
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					} catch (IllegalStateException e) {
						// ignore
					}

					if (oldVersionNumber.compareTo(new VersionNumber("5.1.0")) < 0) {
						// Automatic assignment is turned off on non-Japanese devices. On Japanese
						// devices it is turned on only if bookshelf auto-sync has not been set up.
						if (!LocaleUtils.isJapanese()) {
							// disable auto assign for non-japanese device.
							AppPreferences.setKadokawaAutoAssignEnabled(activity.getApplicationContext(), false);
						} else {
							boolean isNotBookshelfSynced = !AppPreferences.isAutoSyncBookshelfSetState(activity.getApplicationContext());
							if (isNotBookshelfSynced) {
								AppPreferences.setKadokawaAutoAssignEnabled(activity.getApplicationContext(), true);
							} else {
								//user already sync bookshelf, set auto assign disabled
								AppPreferences.setKadokawaAutoAssignEnabled(activity.getApplicationContext(), false);
							}
						}
					}

					VersionNumber updateTarget60 = new VersionNumber("6.0.4");
					if ((BuildVariant.isBwBuild() && (oldVersionNumber.compareTo(updateTarget60) < 0))
							|| (BuildVariant.isNico() && (oldVersionNumber.compareTo(new VersionNumber(AppStrings.MIGRATION_VERSION)) < 0))) {

						normalizeBookIds(db);
					}

					// This depends both on the current version and on the SQLite schema version
					// being exactly 28.
					if ((BuildVariant.isBwBuild() && nowVersion.compareTo(new VersionNumber("7.0.0")) < 0 &&
							db.getVersion() == 28) ||
							(BuildVariant.isNico() && nowVersion.compareTo(new VersionNumber("2.4.0")) < 0 &&
									db.getVersion() == 28)) {
						// update shelf_book list
						fixLegacyBookIds(db);
					}

					if ((BuildVariant.isBwBuild() && (oldVersionNumber.compareTo(new VersionNumber("7.0.2")) < 0)) ||
							(BuildVariant.isNico() && (oldVersionNumber.compareTo(new VersionNumber(AppStrings.MIGRATION_VERSION)) < 0))) {
						BookListActivity.clearSavedPosition(activity);
					}

					// Remaps skins before inserting the purchase-book rows, and both use the same
					// shelf list and timestamp. Auto-sync state is then cleared, along with the
					// saved bookshelf order. Which store is cleared depends on whether the current
					// version is 7.0.2 or later (2.4.0 or later for builds where isNico() is
					// true).
					if ((BuildVariant.isBwBuild() && (oldVersionNumber.compareTo(new VersionNumber("7.0.0")) < 0) &&
							db.getVersion() > 27) ||
							(BuildVariant.isNico() && (oldVersionNumber.compareTo(new VersionNumber(AppStrings.MIGRATION_VERSION)) < 0))) {

						BookshelfDao2 bookshelfDao = new BookshelfDao2(db);
						List records = bookshelfDao.loadShelfSummaries();
						final long currentTime = System.currentTimeMillis();
						AppPreferences.setBookshelvesOrderChangeTime(activity.getApplicationContext(), currentTime);

						updateSkinIds(db, bookshelfDao, records, activity.getApplicationContext(), currentTime);

						insertPurchaseRecords(db, records, currentTime);

						AppPreferences.setAutoSyncBookshelfSetState(activity.getApplicationContext(), false);
						if ((BuildVariant.isBwBuild() && nowVersion.compareTo(new VersionNumber("7.0.2")) >= 0) ||
								(BuildVariant.isNico() && nowVersion.compareTo(new VersionNumber("2.4.0")) >= 0)) {
							// clear bookshelf order in BookShelfDatabase
							AppPreferences.clearBookshelfOrderBsdb(activity.getApplicationContext());
						} else {
							// clear bookshelf order in Device
							AppPreferences.clearBookshelfOrder(activity.getApplicationContext());
						}
					}

					if ((BuildVariant.isBwBuild() && (oldVersionNumber.compareTo(new VersionNumber("7.0.6")) < 0)) || (BuildVariant.isNico() && (oldVersionNumber.compareTo(new VersionNumber(AppStrings.MIGRATION_VERSION)) < 0))) {
						// display reading progress for all shelf books
						AppPreferences.setReadingProgressIconVisible(activity.getApplicationContext(), true);
					}

					// Make the folder for audio file
					if ((BuildVariant.isBwBuild() && (oldVersionNumber.compareTo(new VersionNumber("7.3.1")) < 0)) || (BuildVariant.isNico() && (oldVersionNumber.compareTo(new VersionNumber(AppStrings.MIGRATION_VERSION)) < 0))) {

						AppInitializer.createAudioBookFolder2(activity);
					}

					if (BuildVariant.isNico()) {
						if (oldVersionNumber.compareTo(new VersionNumber(AppStrings.MIGRATION_VERSION)) < 0) {
							TokenStore store = new TokenStore(activity.getApplicationContext());
							if (store.hasToken()) {
								AppPreferences.setLoginStatus(activity.getApplicationContext(), AppPreferences.LoginStatus.NICO_BW_LOGIN_ALL);
							} else {
								AppPreferences.setLoginStatus(activity.getApplicationContext(), AppPreferences.LoginStatus.LOGOUT);
							}
						}
					}

					if (BuildVariant.isBwBuild()) {
						if (oldVersionNumber.compareTo(new VersionNumber("7.8.6")) < 0) {
							// set value if old version is lower than 7.8.6
							if (!AppPreferences.isReceiveInfoMessageState(activity)) {
								AppPreferences.setReceiveInfoMessageState(activity, true);
							}
						}
					}
				}

			} else {
				// First-install path: clears the stored book file paths, creates the audiobook
				// folder, builds the initial data, then records the current version so the next
				// launch treats the install as existing.
				AppInitializer.clearBookFilePaths(activity, false);

				AppInitializer.createAudioBookFolder2(activity);

				initializeFirstTime(db);
				versionStore.setVersion(ThemeUtils.getVersionName(activity.getApplicationContext()));
				AppPreferences.setLoginedBookListUpdateCount(activity, 0);
				AppPreferences.setRecoveryState(false, activity.getApplicationContext());
				AppPreferences.setBuyMemberFix(activity, false);
				if (LocaleUtils.isJapanese()) {
					AppPreferences.setKadokawaAutoAssignEnabled(activity.getApplicationContext(), true);
				} else {
					AppPreferences.setKadokawaAutoAssignEnabled(activity.getApplicationContext(), false);
				}
			}

		} catch (IOException | JSONException | EpubException ex) {
			error = ex;
		}
		if (KReaderLog.enabled) {
			if (error != null) {
				KReaderLog.error("failed to load bundles", error);
			}
		}
		return error;
	}

	@Override
	protected void onPostExecute(final Exception exception) {
		// Receives the result of doInBackground on the main thread.
		this.onError(exception);
	}

	/**
	 * A null exception means setup succeeded. If canProceed is true, the code continues straight
	 * to checkVersionAndLaunch; otherwise the user must confirm a dialog first, and the splash
	 * dialog stays up until navigation.
	 */
	protected void onError(final Exception exception) {
		if (exception == null) {
			if (canProceed) {
				checkVersionAndLaunch();
			} else {
				new AlertDialog.Builder(activity, 2131820550)
						.setMessage(2131756416)
						.setCancelable(false)
						.setPositiveButton(
								2131756185,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface paramDialogInterface,
											int paramInt) {
										checkVersionAndLaunch();
									}
								}).show();
			}
			return;
		}
		// On failure, the splash dialog is dismissed before the error dialog appears. An
		// IllegalArgumentException from a detached window is ignored.
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (IllegalArgumentException ex) {
			// ignore
		}
		// The three exception types do not overlap, so exactly one message dialog is shown, and
		// its button finishes the activity. An exception of any other type would only dismiss the
		// splash dialog.
		if (exception instanceof IOException) {
			new AlertDialog.Builder(activity,
					2131820550)
					.setMessage(2131755513)
					.setPositiveButton(2131756185,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface paramDialogInterface, int paramInt) {
									activity.finish();
								}
							}).show();
		}
		if (exception instanceof EpubException) {
			new AlertDialog.Builder(activity,
					2131820550)
					.setMessage(2131755514)
					.setPositiveButton(2131756185,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface paramDialogInterface, int paramInt) {
									activity.finish();
								}
							}).show();
		}
		if (exception instanceof JSONException) {
			new AlertDialog.Builder(activity,
					2131820550)
					.setMessage(2131755512)
					.setPositiveButton(2131756185,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface paramDialogInterface, int paramInt) {
									activity.finish();
								}
							}).show();
		}
	}
}
