/*
 * Resets the app to a first-run state, keeps bundled audiobook assets mirrored in internal
 * storage, manages a per-install device UUID and key pair, and runs the app-check registration and
 * logout steps. resetAppData clears database tables, preferences, caches and book files in a fixed
 * sequence, then calls resetAudioBookFolder2, which walks the asset tree through
 * syncAudioBookFolder, copying missing files and pruning extras. checkAppAuth signs a payload
 * built from getDeviceUuid, which creates the UUID file and key pair on first use, and from
 * loadDeviceKeyPair. The static initialized flag is shared by initFlag, isInitialized and logout.
 */
package jp.galnorex.kreader.android.epub.auth;

import social.login.LoginManager;

import app.db.BookDatabase;
import app.db.BookshelfInitializer;
import app.db.DatabaseHelper;
import app.db.UnpurchasedBookDao;

import app.sync.ApiResultCode;
import app.sync.DeviceRegistration;

import app.net.EpubException;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import app.subscription.CourseStatusManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.ContentsCache;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.BookFormat;
import jp.galnorex.kreader.android.epub.support.LocaleUtils;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.EpubDownloadHelper;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LoginState;
import jp.galnorex.kreader.android.epub.support.CookieHelper;
import jp.galnorex.kreader.android.epub.support.BookshelfManager;
import jp.galnorex.kreader.android.epub.support.DeviceRegistrar;
import jp.galnorex.kreader.android.epub.support.DownloadActionReceiver;
import jp.galnorex.kreader.android.epub.support.ExternalStorageHelper;
import jp.galnorex.kreader.android.epub.viewer.audiobook.AudioBookListViewActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.EpubViewerSettings;

import app.dialog.LayoutModes;

import app.license.CryptoUtil;
import app.license.DrmKeyFiles;

import app.reader.view.Orientation;

import app.valvizo.ReflectFile;

import app.auth.token.TokenStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import social.core.AccessToken;

import util001.framework.init.AppStrings;

/**
 * アプリ初期化（リセット・app_check・Cookie管理）
 */
public abstract class AppInitializer {

	/**
	 * Passed to DrmKeyFiles.generateAndStoreKeys when the device key pair is created in
	 * generateDeviceKeyPair.
	 */
	public static final char[] passphrase = "kreader".toCharArray();

	/**
	 * Lives only for the process: false until initFlag stores the LoginState.needsLogin result,
	 * and set back to false by logout.
	 */
	static boolean initialized;

	/**
	 * 本棚とアプリの各種設定値を初期化する。
	 */
	public static void resetAppData(Context context) {
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		// One writable handle is shared by BookshelfInitializer, UnpurchasedBookDao and
		// BookDatabase below, since each of them modifies rows.
		SQLiteDatabase readableDb = dbHelper.getWritableDatabase();
		// Tables are reset first; the cleanup steps that follow reuse the same handle.
		BookshelfInitializer.create(readableDb, context).resetDatabase();

		// 未購入コンテンツテーブルをクリア
		UnpurchasedBookDao unpurchasedDao = new UnpurchasedBookDao(readableDb);
		unpurchasedDao.clearAll();

		// 未購入コンテンツ表示設定をクリア
		AppPreferences.clearUnpurchaseDisplay(context);

		// ダウンロード済み書籍の情報を削除
		BookDatabase db = new BookDatabase(context, readableDb);
		EpubDownloadHelper.cleanupDownloadedBooks(context, db);

		// コンテンツキャッシュ削除
		ContentsCache.clearCacheDir(context);

		// SDカード上の本を削除（nondrm フォルダは残す）
		cleanNonDrmBooks(context, false);

		// 設定をクリアし、SDカード上の本を削除（nonDrmBookFilePath は残す）
		clearBookFilePaths(context, false);

		// 表紙画像キャッシュ削除
		BookImageCache.deleteCacheFiles(context);

		// アフィリエイトコード保存領域クリア
		AppPreferences.clearAffiliateCode(context);

		// 予約ダウンロード情報保存領域クリア
		AppPreferences.clearReservationDownload(context);

		// プッシュ通知ストレージクリア
		AppPreferences.clearPushNotificationStorage(context);

		DeviceRegistrar deviceRegistrar = new DeviceRegistrar(context);
		deviceRegistrar.checkRegistrationStatus();

		// お知らせ一覧情報保存領域クリア
		AppPreferences.clearReceiveInfoMessage(context);

		// 段階的スタート用の状態とダイアログ表示情報を初期化する
		AppPreferences.setProgressiveStartState(true, context);
		AppPreferences.setProgressiveStartDialogVisible(true, context);
		AppPreferences.setProgressiveEndDialogVisible(true, context);

		// 本棚一覧のバージョンをクリアする
		SharedPreferences groupIdPref = context.getSharedPreferences("BookListVersion", Context.MODE_PRIVATE);
		SharedPreferences.Editor groupIdPrEditor = groupIdPref.edit();
		groupIdPrEditor.putString("version", "");
		// commit writes synchronously, so the empty version is on disk before later steps run; an
		// empty string is stored rather than the key being removed.
		groupIdPrEditor.commit();

		// 本棚一覧同期時刻と次回同期先を削除する
		AppPreferences.setMyBooksExecDate(context, "");
		AppPreferences.setMyBooksNestUrl(context, "");
		AppPreferences.setMyExternalLinkExecDate(context, "");
		AppPreferences.setMyExternalLinkNextUrl(context, "");

		// 自動ログインIDを削除する
		AppPreferences.clearMemberId(context);

		// 本棚の表示設定を削除する
		SharedPreferences bookshelfCachePref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor cacheEditor = bookshelfCachePref.edit();
		// Only these view keys are removed here; clearBookFilePaths above already wiped this whole
		// preferences file when storage permission was granted, so these removals matter chiefly
		// when that call returned early.
		cacheEditor.remove("orderBy");
		cacheEditor.remove("bsdb_orderBy");
		cacheEditor.remove("bookListViewMode");
		cacheEditor.remove("BookshelfDesignBaseActivity.isVisibleThumbnail");
		cacheEditor.commit();

		// ニコブロID連携済みかを保存する値を削除
		AppPreferences.clearNicoBwLoginStatus(context);

		// ダウンロード数上限アラートを表示したかのステータスをリセット
		AppPreferences.clearBookDownloadDialog(context);

		// 再起動フラグをたてる
		ApplicationStatus appStatus = (ApplicationStatus) context.getApplicationContext();
		// The cast requires the application context to be an ApplicationStatus; any other
		// Application class throws ClassCastException here.
		appStatus.markRestartRequested();

		// 初期ステータスにもどす
		appStatus.markDirty();

		// セーフサーチモード状態を削除
		AppPreferences.setSafeSearchModeState(false, context);
		AppPreferences.setSafeSearchMessageState(true, context);
		AppPreferences.clearSafeSearchPassword(context);

		// 通常本のバージョンを初期化する
		AppPreferences.resetBookVersion(context);

		// 本棚デザインデータ配信状態を未配信にする
		AppPreferences.resetBookshelfDesignDelivery(context);
		// 本棚デザインのチェック状態を初期化する
		AppPreferences.resetBookshelfDesignCheck(context);

		// 現在の本棚ページをクリア
		AppPreferences.clearCurrentBookshelfPage(context);

		// コミックビューア状態を既定値に戻す
		AppPreferences.clearComicViewerState(context);

		// ダウンロード関連の情報を全クリア
		BookDownloadManager.clearAllDownloads(context);

		// お知らせダイアログの表示状態を削除
		AppPreferences.clearInfoDialogDisplayStatus(context);

		// 複数本棚デザインの表示ステータスをクリア
		AppPreferences.clearMultiBookshelfDialogStatus(context);

		AppPreferences.clearReadProgressRevisionDate(context);

		// 漫画設定情報を初期値に戻す
		AppPreferences.setComicViewerState(context, BookFormat.HISPEED);
		AppPreferences.clearComicViewerDialogState(context);

		// EPUBビューア設定情報を初期値に戻す
		EpubViewerSettings viewerSettings = ((ApplicationStatus) context.getApplicationContext()).getViewerSettings();
		// Viewer settings may not exist yet; in that case the animation and scroll resets and
		// applyViewerSettings are all skipped.
		if (viewerSettings != null) {
			// 設定情報を初期値に戻す
			viewerSettings.setPageAnimationType(EpubViewerSettings.PageAnimationType.SLIDE, false, false);
			// The three calls set SLIDE for the flag pairs (false,false), (false,true) and
			// (true,true).
			viewerSettings.setPageAnimationType(EpubViewerSettings.PageAnimationType.SLIDE, false, true);
			viewerSettings.setPageAnimationType(EpubViewerSettings.PageAnimationType.SLIDE, true, true);
			viewerSettings.setScrollDirectionType(Orientation.HORIZONTAL);

			// ビューア設定情報を反映する
			((ApplicationStatus) context.getApplicationContext()).applyViewerSettings();
		}

		// 受講状態フラグをすべて false にする
		new CourseStatusManager().storeAllFlags(context, false);

		// 自動同期機能の初回ログイン時に表示するダイアログ表示済／表示不要に設定する
		AppPreferences.setAutoSyncFirstLoginDialog(context, false);

		// 本棚の同期状態を初期化する
		BookshelfManager bookshelf = new BookshelfManager(context);
		bookshelf.resetSyncState();
		bookshelf.refreshDefault();

		// The branches differ only in the auto-assign default, false for non-Japanese locales and
		// true for Japanese; the audiobook reset, first-audio-view flag and coin-state reset run
		// in both.
		if (!LocaleUtils.isJapanese()) {
			// 日本語以外の端末の場合は自動振り分けを無効にする
			AppPreferences.setKadokawaAutoAssignEnabled(context, false);
			resetAudioBookFolder2(context);
			AppPreferences.setFirstAudioView(context, true);

			// GPPコインの状態情報をクリア
			AppPreferences.resetGppCoinProcess(context);

		} else {
			// 日本語の端末の場合: 既定値は有効
			AppPreferences.setKadokawaAutoAssignEnabled(context, true);
			resetAudioBookFolder2(context);
			AppPreferences.setFirstAudioView(context, true);

			// GPPコインの状態情報をクリア
			AppPreferences.resetGppCoinProcess(context);

		}

	}

	/**
	 * オーディオブックのフォルダを作成する.
	 */
	public static boolean createAudioBookFolder2(Context context) {
		KReaderLog.info("call createAudioBookFolder()");
		// A null folder and list start at the audiobook root; isReset false means files absent
		// from the assets are kept.
		return syncAudioBookFolder(context, null, null, false);
	}

	/**
	 * オーディオブックのフォルダをリセットする.
	 * @param context コンテキスト
	 */
	public static void resetAudioBookFolder2(Context context) {
		KReaderLog.info("call resetAudioBookFolder()");
		// isReset true adds the pruning pass at the root after copying; the boolean result is
		// discarded.
		syncAudioBookFolder(context, null, null, true);
	}

	/**
	 * オーディオブックのフォルダを同期する.
	 * @param context コンテキスト
	 * @param folder フォルダ
	 * @param files ファイルリスト
	 * @param isReset リセットするか
	 * @return 同期完了
	 */
	private static boolean syncAudioBookFolder(Context context, String folder, List<String> files, final boolean isReset) {
		// Disk root under the internal files dir; with folder "a" it becomes files/audiobook/a.
		String audioBookFolderPath = context.getFilesDir().getAbsolutePath() + AppStrings.separator + "audiobook";

		if (!EpubTextUtils.isNullOrEmpty(folder)) {
			audioBookFolderPath += AppStrings.separator + folder;
		}

		ReflectFile audioFolder = new ReflectFile(audioBookFolderPath);

		if (!audioFolder.exists()) {
			// 音声ファイルの保存先フォルダが無ければ作成
			new ReflectFile(audioBookFolderPath).mkdirs();

			if (files == null) {
				// ローカル情報が無ければ新規作成
				files = new ArrayList<>();
			}
		}

		// Whenever no list is passed a new one is made; recursive calls pass this same list down,
		// so every level appends to one shared list of relative names.
		if (files == null) {
			// 保持ファイルリストが無ければ新規作成
			files = new ArrayList<>();
		}

		// Asset paths start with '/' here, while disk paths use AppStrings.separator.
		String path = "audiobook";
		if (!EpubTextUtils.isNullOrEmpty(folder)) {
			path += "/" + folder;
		}

		// アセット内のファイルを検索
		String list[] = null;

		// An IOException is only printed; list stays null and the method then returns true as if
		// there was nothing to copy.
		try {
			// 指定フォルダ内のパス一覧を取得
			list = context.getAssets().list(path);
		} catch (final IOException e1) {
			e1.printStackTrace();
		}

		// An empty or unreadable asset folder returns true early, which also skips the reset
		// pruning and the purchased.json.js removal for that call.
		if (list == null || list.length == 0) {
			return true;
		}

		String checkPath;
		int length = list.length;
		InputStream in;
		boolean isFile;

		for (int i = 0; i < length; i++) {
			isFile = false;

			// AssetManager.open fails for a directory name, so a successful open marks a file and
			// a failure marks a folder to recurse into.
			try {
				// 開ければファイル、開けなければフォルダとして扱う
				in = context.getAssets().open(path + AppStrings.separator + list[i]);
				in.close();
				isFile = true;
			} catch (final IOException e) {
				// ファイルが無い場合は IOException が発生する
			}

			// Name relative to the audiobook root, e.g. folder "a" and entry "b.mp3" give "a" +
			// separator + "b.mp3", the form the pruning pass compares against.
			if (!EpubTextUtils.isNullOrEmpty(folder)) {
				checkPath = folder + AppStrings.separator + list[i];
			} else {
				checkPath = list[i];
			}

			// Folders are recorded as well as files, so a top-level directory present in the
			// assets is kept whole by the pruning pass below.
			files.add(checkPath);

			if (isFile) {
				// asset内の音声データを読み込む
				copyAudioBookAsset(context, folder, list[i]);
			} else {
				// Recursion passes a non-empty folder, so the pruning block below runs only in the
				// outermost call.
				syncAudioBookFolder(context, checkPath, files, isReset);
			}

		}

		// リセット時は最上位フォルダでアセットに無いファイルを削除する
		if (isReset && EpubTextUtils.isNullOrEmpty(folder)) {
			// checkPath is reused for the root path; only the root's direct children are compared
			// with the list.
			checkPath = audioBookFolderPath;

			audioFolder = new ReflectFile(checkPath);

			if (audioFolder.exists()) {
				if (audioFolder.isDirectory()) {
					ReflectFile[] childFiles = audioFolder.listFiles();

					if (childFiles != null) {
						String fileName;

						for (ReflectFile childFile : childFiles) {
							checkPath = childFile.getPath();
							// Strips the root prefix, e.g. root + separator + "x.mp3" becomes
							// "x.mp3", matching the list entries.
							fileName = checkPath.replace(audioBookFolderPath + AppStrings.separator, "");

							if (!files.contains(fileName)) {
								// An unlisted directory is first emptied by collectPurchasedFiles,
								// then childFile.delete() removes the entry itself.
								if (childFile.isDirectory()) {
									// フォルダ内のファイルごとに判定し不要なものを削除する（再帰処理）
									collectPurchasedFiles(audioBookFolderPath + AppStrings.separator, checkPath, files);
								}
								childFile.delete();
							}
						}
					}
				} else {
					// If the root path is a regular file instead of a directory, it is deleted.
					audioFolder.delete();
				}
			}
		}

		// audioBookFolderPath includes the subfolder in recursive calls, so this removes
		// purchased.json.js from whichever folder the call handled.
		String audioFolderPath = audioBookFolderPath + AppStrings.separator + "purchased.json.js";
		audioFolder = new ReflectFile(audioFolderPath);

		if (audioFolder.exists()) {
			// オーディオブック購入情報削除
			FileUtil.deleteFile(audioFolder);
		}

		return true;
	}

	/**
	 * ファイルリストに無いファイルを再帰的に削除する.
	 * フォルダは中身を処理した後に削除する.
	 * @param audioBookFolderPath オーディオブック格納パス
	 * @param checkPath 検査フォルダパス
	 * @param files ファイルリスト
	 */
	private static void collectPurchasedFiles(String audioBookFolderPath, String checkPath, List<String> files) {
		// audioBookFolderPath arrives with a trailing separator, so replacing it leaves a name
		// relative to the root, comparable with the list.
		ReflectFile checkFile = new ReflectFile(checkPath);

		if (checkFile.exists()) {
			if (checkFile.isDirectory()) {
				ReflectFile[] childFiles = checkFile.listFiles();

				if (childFiles != null) {
					for (ReflectFile childFile : childFiles) {
						collectPurchasedFiles(audioBookFolderPath, childFile.getPath(), files);
					}
				}
				// A directory is deleted after its children are processed, whether or not every
				// child was removed.
				checkFile.delete();
			} else {
				// Files are deleted only when their relative name is absent from the list.
				String fileName = checkFile.getPath().replace(audioBookFolderPath, "");

				if (!files.contains(fileName)) {
					checkFile.delete();
				}
			}
		}
	}

	/**
	 * オーディオブックの音声ファイルを読み込む.
	 * @param context コンテキスト
	 * @param folder フォルダ
	 * @param item アイテム
	 */
	private static boolean copyAudioBookAsset(Context context, String folder, String item) {
		// The default source and target assume the root folder; a non-empty folder rebuilds both
		// with the subfolder inserted.
		String path = "audiobook/" + item;
		String to = context.getFilesDir().getAbsolutePath() + AppStrings.separator + "audiobook" + AppStrings.separator + item;

		if (!EpubTextUtils.isNullOrEmpty(folder)) {
			path = "audiobook/" + folder + AppStrings.separator + item;
			to = context.getFilesDir().getAbsolutePath() + AppStrings.separator + "audiobook" + AppStrings.separator + folder + AppStrings.separator + item;
		}

		ReflectFile file = new ReflectFile(to);

		// すでにファイルあったら処理を中断する
		if (file.exists()) {
			// An existing target returns true without comparing contents, so a changed asset never
			// overwrites a copied file.
			return true;
		}

		InputStream in = null;
		FileOutputStream out = null;

		try {
			in = context.getAssets().open(path);
			out = new FileOutputStream(file.toFile());

			// Copies in 1024-byte chunks; read returns -1 at end of stream, ending the loop.
			byte[] buf = new byte[1024];

			int len;

			while (-1 != (len = in.read(buf))) {
				out.write(buf, 0, len);
			}

			KReaderLog.info("★★★★★★★★★★ copy file to " + to);
		} catch (final IOException e) {
			// Any read or write failure reports false; the finally block still closes both
			// streams.
			return false;
		} finally {
			// Output is closed before input, and close failures are ignored.
			if (out != null) {
				try {
					out.close();
				} catch (final IOException e) { /* ignore */
				}
			}

			if (in != null) {
				try {
					in.close();
				} catch (final IOException e) { /* ignore */
				}
			}
		}
		return true;
	}

	/**
	 * SDカードの書籍格納フォルダをクリアする.
	 * @param context コンテキスト
	 * @param delete_all 全削除フラグ（false の場合は nondrm フォルダを残す）
	 */
	public static void cleanNonDrmBooks(Context context, boolean delete_all) {
		// Without storage permission nothing is deleted.
		if (!ExternalStorageHelper.hasStoragePermission(context)) {
			return;
		}

		SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// The root comes from the "filePath" preference; the "" default is not a directory, so the
		// method returns.
		String filePath = pref.getString("filePath", "");
		ReflectFile setFile = new ReflectFile(filePath);

		if (!setFile.isDirectory()) {
			return;
		}

		ReflectFile[] files = setFile.listFiles();
		int len = files.length;

		for (int i = 0; i < len; i++) {
			ReflectFile file = files[i];

			// Loose files are always deleted; subfolders are all deleted when delete_all is true,
			// otherwise all except one named "nondrm".
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				if (delete_all) {
					FileUtil.deleteRecursively(file);
				} else {
					if (!"nondrm".equals(file.getName())) {
						FileUtil.deleteRecursively(file);
					}
				}
			}
		}
	}

	/**
	 * 設定をクリアし、SDカード書籍格納領域のファイルを削除する.
	 * @param context コンテキスト
	 * @param delete_all 全削除フラグ（false の場合は nonDrmBookFilePath と nondrm フォルダを残す）
	 */
	public static void clearBookFilePaths(Context context, boolean delete_all) {
		if (!ExternalStorageHelper.hasStoragePermission(context)) {
			return;
		}

		SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// Read before clear() so the value can be written back when delete_all is false.
		String nonDrmBookFilePath = pref.getString("nonDrmBookFilePath", "");
		SharedPreferences.Editor editor = pref.edit();
		// clear() drops every key in this preferences file, "filePath" included, so
		// cleanNonDrmBooks must run before this, as resetAppData does.
		editor.clear();

		if (!delete_all) {
			editor.putString("nonDrmBookFilePath", nonDrmBookFilePath);
		}

		editor.commit();

		String stateSd = Environment.getExternalStorageState();
		// Deletion on external storage is attempted only while the medium state is MEDIA_MOUNTED.
		boolean isSd = stateSd.equals(Environment.MEDIA_MOUNTED);

		if (!isSd) {
			return;
		}

		String extpath = FileUtil.getExternalFilesPath(context);

		if (EpubTextUtils.isNullOrEmpty(extpath)) {
			return;
		}

		ReflectFile setFile = new ReflectFile(extpath);

		if (!setFile.isDirectory()) {
			return;
		}

		ReflectFile[] files = setFile.listFiles();
		// Same rule as cleanNonDrmBooks: loose files removed, subfolders removed except "nondrm"
		// unless delete_all.
		int len = files.length;

		for (int i = 0; i < len; i++) {
			ReflectFile file = files[i];

			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				if (delete_all) {
					FileUtil.deleteRecursively(file);
				} else {
					if (!"nondrm".equals(file.getName())) {
						FileUtil.deleteRecursively(file);
					}
				}
			}
		}
	}

	/**
	 * デバイス識別子のファイル名.
	 */
	private static final String DEVICE_UUID_FILE_NAME = "device.uuid";

	/**
	 * デバイス識別子を生成して保存する.
	 * @param context コンテキスト
	 * @return デバイス識別子
	 */
	private static String createDeviceUuid(Context context) {
		// Keys are generated before the UUID file is written, so if key generation throws, no UUID
		// file exists and the next getDeviceUuid call starts over.
		generateDeviceKeyPair(context);

		String uuid = UUID.randomUUID().toString();

		OutputStreamWriter writer = null;

		try {
			// Mode 0 equals Context.MODE_PRIVATE and replaces any existing file content.
			writer = new OutputStreamWriter(context.openFileOutput(DEVICE_UUID_FILE_NAME, 0));
			writer.write(uuid);
		} catch (IOException e) {
			if (KReaderLog.enabled) {
				KReaderLog.debug("failed to save device uuid file", e);
			}

			// The checked IOException is rethrown unchecked, so callers of getDeviceUuid see a
			// RuntimeException.
			throw new RuntimeException("failed to save device uuid file", e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					if (KReaderLog.enabled) {
						KReaderLog.warn("failed to close file", e);
					}
				}
			}
		}

		return uuid;
	}

	/**
	 * デバイス鍵(公開鍵)を取得する.
	 * @param context コンテキスト
	 * @return デバイス鍵(公開鍵)
	 */
	public static String loadDeviceKeyPair(Context context) {
		try {
			byte[] publicKey = DrmKeyFiles.readPublicKeyBytes(context);
			// ISO-8859-1 maps each byte to one char in the range 0 to 255, so the key bytes pass
			// into the String without loss.
			return new String(publicKey, "iso-8859-1");
		} catch (IOException e) {
			if (KReaderLog.enabled) {
				KReaderLog.debug("failed to load device key pair", e);
			}

			throw new RuntimeException("failed to load device key pair", e);
		}
	}

	/**
	 * デバイス鍵を生成して保存する.
	 * @param context コンテキスト
	 */
	private static void generateDeviceKeyPair(Context context) {
		try {
			DrmKeyFiles.generateAndStoreKeys(passphrase, context);
		} catch (GeneralSecurityException e) {
			if (KReaderLog.enabled) {
				KReaderLog.debug("failed to generate device key pair", e);
			}

			throw new RuntimeException("failed to generate device key pair", e);
		}
	}

	/**
	 * デバイスUUIDを取得する. ファイルが無ければ生成する.
	 * @param context コンテキスト
	 * @return デバイスUUID
	 */
	public static String getDeviceUuid(Context context) {
		BufferedReader reader = null;
		String uuid;

		try {
			reader = new BufferedReader(new InputStreamReader(context.openFileInput(DEVICE_UUID_FILE_NAME)));
			// Only the first line is read; an empty file yields null, which is returned as is.
			uuid = reader.readLine();
		} catch (FileNotFoundException e) {
			// A missing file is the first-run path: the key pair and a new random UUID are created
			// and saved.
			uuid = createDeviceUuid(context);
		} catch (IOException e) {
			if (KReaderLog.enabled) {
				KReaderLog.debug("failed to read device uuid file", e);
			}

			throw new RuntimeException("failed to read device uuid file", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (KReaderLog.enabled) {
						KReaderLog.warn("failed to close file", e);
					}
				}
			}
		}

		return uuid;
	}

	/**
	 * アプリチェック実行.
	 * @param context コンテキスト
	 * @param isSafeUuidMatch チェックフラグ
	 * @return API結果コード
	 */
	public static ApiResultCode checkAppAuth(Context context, boolean isSafeUuidMatch) throws EpubException {
		ApplicationStatus status = (ApplicationStatus) context.getApplicationContext();
		String appCheckToken = status.getAppCheckToken();

		// A missing token returns before any crypto work, so the device UUID and keys are not
		// created on this path.
		if (EpubTextUtils.isNullOrEmpty(appCheckToken)) {
			// AppCheckTokenが取れていなかったらエラーとする
			return ApiResultCode.E00232_APP_CHECK_ERROR;
		}

		String nonce = CryptoUtil.randomId();
		String timestamp = CryptoUtil.randomUuid();
		// getDeviceUuid may create the UUID and key pair here, and a key read failure surfaces as
		// RuntimeException rather than EpubException.
		byte[] decryptData = CryptoUtil.buildRegistrationPayload(nonce, getDeviceUuid(context), loadDeviceKeyPair(context), isSafeUuidMatch, appCheckToken);

		if (decryptData == null) {
			return ApiResultCode.E00232_APP_CHECK_ERROR;
		}

		// The same nonce and timestamp feed the payload, this signature and encryptCredentials
		// below, tying the three values together.
		String signature = CryptoUtil.hmacSha256Base64(decryptData, timestamp);

		if (EpubTextUtils.isNullOrEmpty(signature)) {
			return ApiResultCode.E00232_APP_CHECK_ERROR;
		}

		// URL-safe Base64 without padding, e.g. 4 bytes encode to 6 characters instead of 8 ending
		// in "==".
		String base64DecryptData = Base64.getUrlEncoder().withoutPadding().encodeToString(decryptData);
		String integrityCode = CryptoUtil.encryptCredentials(context, nonce, timestamp);

		if (EpubTextUtils.isNullOrEmpty(integrityCode)) {
			return ApiResultCode.E00232_APP_CHECK_ERROR;
		}

		// Each of the four earlier checks returns E00232_APP_CHECK_ERROR before reaching the
		// server call.
		return DeviceRegistration.registerDevice(base64DecryptData, signature, integrityCode, context);
	}

	/**
	 * Cookieを全てクリア.
	 * @param context コンテキスト
	 */
	public static void clearCookies(Context context) {
		// CookieSyncManager must be initialized before CookieManager is used on older Android
		// versions.
		CookieSyncManager.createInstance(context);
		CookieManager CookieManagerObj = CookieManager.getInstance();
		CookieManagerObj.removeAllCookie();
	}

	/**
	 * ログイン画面を開く.
	 * @param context コンテキスト
	 */
	public static void startLoginActivity(Context context) {
		// Cookies are saved through CookieHelper before the login screen starts.
		CookieHelper.save(context);
		Intent intent = new Intent();
		intent.setClass(context, LoginActivity.class);
		context.startActivity(intent);
	}

	/**
	 * 初期化フラグのセット.
	 * @param context コンテキスト
	 */
	public static void initFlag(Context context) {
		// Stores the LoginState.needsLogin result directly as the flag.
		initialized = LoginState.needsLogin(context);
	}

	/**
	 * 初期化済みかを取得する.
	 * @return 初期化済みか
	 */
	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * Logout状態かを取得する.
	 * @param context コンテキスト
	 * @return 常に false
	 */
	public static boolean isLoggedOutState(Context context) {
		// Returns false for every context.
		return false;
	}

	/**
	 * ログアウト処理をする.
	 * @param context コンテキスト
	 */
	public static void logout(Context context) {

		CookieHelper.save(context);
		int reservationMember = AppPreferences.getReservationMember(context);

		// -1 means no reservation member is stored; the current layout mode value is then stored
		// in its place.
		if (-1 == reservationMember) {
			// 予約ユーザ変更
			int nowMemberId = LayoutModes.getLayoutMode(context);
			AppPreferences.setReservationMember(context, nowMemberId);
		}

		TokenStore tokenStore = new TokenStore(context);
		tokenStore.clear();

		// Active downloads are cancelled before the content caches they may write to are deleted
		// below.
		BookDownloadManager.cancelActiveDownloads(context);

		initialized = false;

		AppPreferences.setLoginedBookListUpdateCount(context, 0);

		AppPreferences.clearNicoCookies(context);
		AppPreferences.clearPortalCookies(context);
		AppPreferences.clearInternalStoreSessionCookie(context);

		AppPreferences.setMemberIdStatus(context, true);

		AppPreferences.clearNicoBwLoginStatus(context);

		AppPreferences.clearReservationDownload(context);

		SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		ed.remove("nicoBwTabBwTabSelected");
		ed.commit();

		// Global broadcast telling DownloadActionReceiver listeners the store flow has finished.
		context.sendBroadcast(new Intent(DownloadActionReceiver.ACTION_STORE_FINISH));

		AppPreferences.resetGppCoinProcess(context);

		AppPreferences.clearBookListState(context);

		// 認証済みトークンの削除
		if (BuildVariant.isBwBuild() || BuildVariant.isTwBuild()) {
			AccessToken session = AccessToken.getCurrentAccessToken();

			if (session != null) {
				LoginManager.getInstance().logOut();
			}
		}

		// コンテンツキャッシュ削除
		ReflectFile contentsFolder = new ReflectFile(context.getFilesDir() + AppStrings.separator + "contents");
		// Removes the contents folder under internal files, then EpubDownloadHelper's earlier
		// download files.
		FileUtil.deleteRecursively(contentsFolder);
		EpubDownloadHelper.deletePreviousFiles(context);

		// オーディオブックを閉じる
		final AudioBookListViewActivity audioBookActivity = AudioBookListViewActivity.instance;

		// The static instance is null when that activity is not alive, so finishing it is skipped.
		if (audioBookActivity != null) {
			audioBookActivity.finish();
		}

		// ダウンロード失敗済情報削除
		DatabaseHelper dbHelper = new DatabaseHelper(context.getApplicationContext());
		SQLiteDatabase readableDb = dbHelper.getReadableDatabase();
		// The readable handle is used for this clear and closed right after, unlike the handle in
		// resetAppData.
		DatabaseHelper.clearSearchHistory(readableDb);
		dbHelper.close();

		// 検索状態のリセットを通知する
		LocalBroadcastManager bookAdapter = LocalBroadcastManager.getInstance(context);
		// The action is the package name; local receivers check the searchReset extra to reset
		// search state.
		Intent intent = new Intent(context.getPackageName());
		intent.putExtra("searchReset", true);
		bookAdapter.sendBroadcast(intent);
	}

}
