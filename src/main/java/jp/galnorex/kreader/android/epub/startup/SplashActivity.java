/*
 * Works out how the app was launched and runs the startup checks before handing off to
 * SplashStartupTask. onCreate takes one of two paths. If the application is already started, it
 * forwards straight to a bookshelf screen. Otherwise it reads the launching intent (VIEW URI, EPUB
 * file, launcher or history, notification, shortcut, shared text) into the flag fields. onStart
 * runs VersionCheckTask once, and its callbacks either show update dialogs or call onSuccess,
 * which runs purchase or subscription recovery and then the one-time notice dialog.
 * proceedToStartup starts SplashStartupTask with the flags gathered earlier, so every flag must be
 * settled before it runs.
 */
package jp.galnorex.kreader.android.epub.startup;

import app.db.BookDatabase;
import app.db.BookshelfStore2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import java.util.HashMap;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.NonDrmBookListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfDesignListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.SelectBookshelfDesignActivity;
import jp.galnorex.kreader.android.epub.store.payment.SubscriptionRetryHandler;
import jp.galnorex.kreader.android.epub.store.payment.PurchaseRetryHandler;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookAdapter;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.DeepLinkMatcher;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LoginState;
import jp.galnorex.kreader.android.epub.support.PathLoadTask;
import jp.galnorex.kreader.android.epub.support.CookieHelper;
import jp.galnorex.kreader.android.epub.support.DownloadActionReceiver;
import jp.galnorex.kreader.android.epub.support.ExternalStorageHelper;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

import app.dialog.DialogUtils;

import app.license.DrmConstants;

import app.valvizo.ReflectFile;

import androidx.core.splashscreen.SplashScreen;

import util001.framework.init.AppStrings;

/**
 * スプラッシュアクティビティ
 * 初期化処理(バージョンチェック＆支払い結果復旧)を行う
 */
public class SplashActivity extends KreaderBaseActivity implements VersionCheckTask.VersionCheckCallback
{
	/**
	 * フラグ：URIからの起動か
	 */
	private boolean launchedWithUri					= false;

	/**
	 * フラグ：ストレージの権限があるか
	 */
	private boolean storagePermitted				= true;

	/**
	 * フラグ：通知からの起動か
	 */
	private boolean fromNotification				= false;

	/**
	 * フラグ：共有するテキストがあるか
	 */
	private boolean hasShareText					= false;

	/**
	 * フラグ：ファイルを開いたことで起動されたか
	 */
	private boolean openedFromFile;

	/**
	 * フラグ：パーミッション許可リクエストが必要か
	 */
	private boolean needsPermissionRequest			= false;

	/**
	 * フラグ：バージョンチェックを開始済みか
	 */
	private boolean versionCheckStarted				= false;

	/**
	 * 起動時のURI
	 */
	private Uri pendingUri;

	/**
	 * ショートカット名
	 */
	private String shortcutName;

	/**
	 * 共有されたテキスト
	 */
	private String shareText;

	/**
	 * 確認済みでなければ確認ダイアログを表示し、スタートアッププロセスへ進む
	 */
	private void showStartupErrorDialog()
	{
		//確認済み：そのまま続行
		if(AppPreferences.isStartupNoticeShown(this) == true)
		{
			// The notice was acknowledged on an earlier launch, so no dialog is shown and startup
			// continues at once.
			proceedToStartup();
			return;
		}

		//確認ダイアログ表示：OKで確認済みにして続行
		AlertDialog.Builder builder = new AlertDialog.Builder(this, 2131821190);
		builder.setMessage(2131756564);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.label_12850, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Marking the notice as seen makes the check at the top of this method return
				// early on later launches.
				AppPreferences.setStartupNoticeShown(SplashActivity.this, true);
				SplashActivity.this.proceedToStartup();
			}
		});
		builder.create().show();
	}

	/**
	 * スタートアッププロセスの実行
	 */
	private void proceedToStartup()
	{
		//1. パーミッション許可が必要な場合
		//onRequestPermissionsResult()でproceedToStartupを呼び直す
		if(needsPermissionRequest)
		{
			// The flag is set only in onCreate, when a storage permission request was issued.
			// proceedToStartup is then reached twice: once from the onSuccess chain and once from
			// onRequestPermissionsResult. Whichever call comes first only clears the flag and
			// stops here, and the second one starts the startup task.
			needsPermissionRequest = false;

			return;
		}

		//2. uri存在する場合
		if(pendingUri != null)
		{
			//アクティビティ：終了中は実行しない
			if(this.isFinishing() == true)
			{
				return;
			}

			//スタート処理実行
			new SplashStartupTask(this, this.pendingUri, this.openedFromFile, this.storagePermitted,
								  this.fromNotification, this.hasShareText, this.shortcutName, this.shareText).executeOnThreadPool(new Void[0]);

			// A pending URI (a VIEW data URI or a notification URL) skips the path check and its
			// dialog entirely.
			return;
		}

		//3. パスを読み出して存在を確認する
		new PathLoadTask(getApplicationContext(), new PathLoadTask.LoadCallback()
		{
			// When PathLoadTask reports a found path with a message, the startup task waits until
			// the user confirms a dialog that cannot be cancelled.
			@Override
			public void onPathFound(String message)
			{
				//アクティビティ：終了中は実行しない
				if(SplashActivity.this.isFinishing() == true)
				{
					// The callback can arrive after the activity has started finishing, and in
					// that case no dialog is shown and startup does not continue.
					return;
				}

				//メッセージ付きダイアログを表示し、ユーザー確認後にスタートアップタスクを実行する
				new AlertDialog.Builder(SplashActivity.this, R.style.KreaderDialogTheme)
					.setTitle(R.string.msg_01980)
					.setMessage(message)
					.setPositiveButton(R.string.label_12850, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							//アクティビティ：終了中は実行しない
							if(SplashActivity.this.isFinishing() == true)
							{
								// Checked again because the button can be tapped after the
								// activity has begun finishing.
								return;
							}

							//スタートアップ処理実行
							new SplashStartupTask(SplashActivity.this, SplashActivity.this.pendingUri, SplashActivity.this.openedFromFile,
												  SplashActivity.this.storagePermitted, SplashActivity.this.fromNotification,
												  SplashActivity.this.hasShareText, SplashActivity.this.shortcutName,
												  SplashActivity.this.shareText).executeOnThreadPool(new Void[0]);
						}
					})
					.setCancelable(false)
					.show();
			}

			// With no path found, startup continues without a dialog and passes the same flag
			// arguments as the other branches.
			@Override
			public void onPathMissing()
			{
				//アクティビティ：終了中は実行しない
				if(SplashActivity.this.isFinishing() == true)
				{
					return;
				}

				//スタートアップ処理実行
				new SplashStartupTask(SplashActivity.this, SplashActivity.this.pendingUri, SplashActivity.this.openedFromFile,
									  SplashActivity.this.storagePermitted, SplashActivity.this.fromNotification,
									  SplashActivity.this.hasShareText, SplashActivity.this.shortcutName,
									  SplashActivity.this.shareText).executeOnThreadPool(new Void[0]);
			}
		}).executeOnThreadPool(new Void[0]);
	}

	/**
	 * 一時ファイルを削除する
	 */
	private void clearTempFiles()
	{
		//プライベートディレクトリ内のファイル
		ReflectFile f = new ReflectFile(getFilesDir().getAbsolutePath()
										+ AppStrings.xa
										+ DrmConstants.serverPublicKeyFile);

		//ファイル：存在確認実行
		if(f.exists() == true)
		{
			//ファイル：削除
			f.delete();
		}
	}

	/**
	 * Returns null, and createMenuModel passes this result on unchanged.
	 */
	protected BookDatabase createPresenter()
	{
		return null;
	}

	/**
	 * The splash screen is installed before super.onCreate, as the androidx SplashScreen library
	 * requires. The already-started branch returns early, so none of the intent handling below
	 * runs for it.
	 */
	@Override
	protected void onCreate(Bundle save)
	{
		//1. アクティビティ初期設定
		SplashScreen.installSplashScreen(this);

		//2. 起動済みの場合：スプラッシュをスルー
		if(((ApplicationStatus)getApplication()).isStarted() == true)
		{
			// super.onCreate is still called in this branch before finishing, as every
			// Activity.onCreate must.
			super.onCreate(save);

			// 記録されている本棚画面へ遷移する
			String targetClass = ((ApplicationStatus)getApplication()).getPendingUrl();
			// Only the recorded simple name of BookshelfDesignListActivity selects that screen.
			// Any other value, including null, goes to SelectBookshelfDesignActivity, so this
			// initial value is always overwritten.
			Class startClass = BookshelfDesignListActivity.class;

			if(BookshelfDesignListActivity.class.getSimpleName().equals(targetClass) == true)
			{
				startClass = BookshelfDesignListActivity.class;
			}
			else
			{
				startClass = SelectBookshelfDesignActivity.class;
			}


			Intent i = new Intent(this, startClass);

			// REORDER_TO_FRONT brings an existing instance of the target screen forward instead of
			// stacking a new one.
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			startActivity(i);
			// The splash ends here, so it is not left in the back stack behind the bookshelf
			// screen.
			finish();

			return;
		}

		//3. デバッグログ出力
		if(KReaderLog.enabled == true)
		{
			//デバッグログ
			KReaderLog.info("SplashActivity#onCreate()");

			/* BOARD */
			KReaderLog.debug("BOARD:" + Build.BOARD);

			/* BRAND */
			KReaderLog.debug("BRAND:" + Build.BRAND);

			/* CPU_ABI */
			KReaderLog.debug("CPU_ABI:" + Build.CPU_ABI);

			/* DEVICE */
			KReaderLog.debug("DEVICE:" + Build.DEVICE);

			/* DISPLAY */
			KReaderLog.debug("DISPLAY:" + Build.DISPLAY);

			/* FINGERPRINT */
			KReaderLog.debug("FINGERPRINT:" + Build.FINGERPRINT);

			/* HOST */
			KReaderLog.debug("HOST:" + Build.HOST);

			/* ID	*/
			KReaderLog.debug("ID:" + Build.ID);

			/* MANUFACTURER */
			KReaderLog.debug("MANUFACTURER:" + Build.MANUFACTURER);

			/* MODEL */
			KReaderLog.debug("MODEL:" + Build.MODEL);

			/* PRODUCT */
			KReaderLog.debug("PRODUCT:" + Build.PRODUCT);

			/* TAGS */
			KReaderLog.debug("TAGS:" + Build.TAGS);

			/* TIME */
			KReaderLog.debug("TIME:"+Build.TIME);

			/* TYPE */
			KReaderLog.debug("TYPE:"+Build.TYPE);

			/* UNKNOWN */
			KReaderLog.debug("UNKNOWN:"+Build.UNKNOWN);

			/* USER */
			KReaderLog.debug("USER:"+Build.USER);

			/* VERSION */
			/* CODENAME */
			KReaderLog.debug("VERSION.CODENAME:" + Build.VERSION.CODENAME);

			/* INCREMENTAL */
			KReaderLog.debug("VERSION.INCREMENTAL:" + Build.VERSION.INCREMENTAL);

			/* RELEASE */
			KReaderLog.debug("VERSION.RELEASE:" + Build.VERSION.RELEASE);

			/* SDK_INT */
			KReaderLog.debug("VERSION.SDK_INT:" + Build.VERSION.SDK_INT);
		}

		//4. ダイアログclose
		DialogUtils.dismissCurrent();

		//5. フラグ：リソース画面フラグ OFF
		AppPreferences.setActivityForeground(this, false);

		//アプリケーションステータス：サスペンド確認無効状態セット
		((ApplicationStatus)getApplication()).setEnabled(false);

		//super call
		super.onCreate(save);

		// 起動の種類により以下を行う
		// ・VIEWからの起動の場合、EPUBのインポート判断
		// ・プッシュ通知からの起動の場合、通知から外部参照

		//6. インテントパラメータ取得
		Intent i = getIntent();
		// action drives three decisions below: the launch-type branch, the shortcut handling and
		// the EPUB import check.
		String action = i.getAction();

		//7. VIEWアクションによる起動の場合
		if(Intent.ACTION_VIEW.equals(action) == true)
		{
			//URIからの起動
			Uri uri = i.getData();
			// Stored even when it is null or the tutorial check fails, so any non-null VIEW data
			// URI makes proceedToStartup skip PathLoadTask.
			pendingUri = uri;

			//uri: null判定
			if(uri != null)
			{
				//フラグ：ブックシェルフチュートリアル完了取得
				boolean tutorialBookshelfComplete = AppPreferences.isTutorialForBookshelfVisible(this);

				//フラグ：ブックシェルフチュートリアル完了：TRUE
				if(tutorialBookshelfComplete == true)
				{
					//uri->schemeチェック
					if(uri.getScheme().equals(DeepLinkMatcher.appScheme) == true)
					{
						//アプリケーションステータス：サスペンド確認状態有効セット(リソース監視可能)
						((ApplicationStatus)getApplication()).setEnabled(true);

						//フラグ：URIからの起動
						launchedWithUri = true;

						//クラッシュログ破棄：実行
						AppPreferences.clearAllUncaughtException(this);
					}
					//EPUBファイルを開こうとしたか
					else if("application/epub+zip".equalsIgnoreCase(i.getType()) == true)
					{
						//アプリケーションステータス：サスペンド確認状態有効セット(リソース監視可能)
						((ApplicationStatus)getApplication()).setEnabled(true);

						//フラグ：ファイルオープン起動
						openedFromFile = true;

						//クラッシュログ破棄：実行
						AppPreferences.clearAllUncaughtException(this);
					}
				}
			}
		}
		else if(i.hasCategory(Intent.CATEGORY_LAUNCHER) == true //Launcher経由起動
				|| ((i.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)) //履歴復帰起動
		{
			// A history-restored start matches the outer condition but changes nothing. Only a
			// launcher start resets sFlagX and the saved book list state.
			if(i.hasCategory(Intent.CATEGORY_LAUNCHER) == true)
			{
				//フラグ：サービス起動継続フラグ：OFF
				KreaderBaseActivity.sFlagX = false;

				//ブックリストステート：clear
				AppPreferences.clearBookListState(this);
			}
		}
		//通知からの起動
		else if(i.getBooleanExtra("jp.galnorex.kreader.android.epub.FROM_NOTIFICATION_MESSAGE", false) == true)
		{
			//open url
			String openUrl = i.getStringExtra("jp.galnorex.kreader.android.epub.OPEN_URL");

			// Without a URL, pendingUri stays null and the extras are still removed below.
			if(EpubTextUtils.isNullOrEmpty(openUrl) == false)
			{
				// The URL becomes pendingUri, so proceedToStartup hands it straight to
				// SplashStartupTask and skips the path check.
				pendingUri = Uri.parse(openUrl);

				//フラグ：Notification起動
				fromNotification = true;

				//フラグ：サービス起動状態から継続利用フラグセット
				KreaderBaseActivity.sFlagX = true;
			}

			//通知用extra削除
			i.removeExtra("jp.galnorex.kreader.android.epub.FROM_NOTIFICATION_MESSAGE");

			//EXTRA_OPEN_URL削除
			i.removeExtra("jp.galnorex.kreader.android.epub.OPEN_URL");
		}

		//11. ダウンロード中状態確認
		if(BookDownloadManager.hasAnyDownloads() == false)
		{
			AppPreferences.clearDownloadErrorReport(this);
		}

		//12. フラグ：ブックシェルフチュートリアル完了
		boolean tutorialBookshelfComplete = AppPreferences.isTutorialForBookshelfVisible(this);

		// A shortcut name is kept only when the tutorial flag is true, the extra is non-empty and
		// the launch is a VIEW action. Every other case sets sLocked false and nulls shortcutName
		// before it reaches SplashStartupTask.
		if(tutorialBookshelfComplete == true)
		{
			//ブロードキャスト送信
			sendBroadcast(new Intent(DownloadActionReceiver.ACTION_GPP_DISCONNECT));

			//ショートカット名 取得
			shortcutName = getIntent().getStringExtra("shortcut");

			//ショートカット名 null判定
			if(EpubTextUtils.isNullOrEmpty(shortcutName) == false)
			{
				//VIEWアクション判定
				if(Intent.ACTION_VIEW.equals(action) == true)
				{
					//フラグ：ブックリストロック
					KreaderBaseActivity.sLocked = true;

					//ブックリストステート：clear
					AppPreferences.clearBookListState(this);
				}
				else
				{
					//フラグ：ライブラリ非表示
					KreaderBaseActivity.sLocked = false;

					//ショートカット名 セット：null
					shortcutName = null;
				}
			}
			else
			{
				//フラグ：ライブラリ非表示
				KreaderBaseActivity.sLocked = false;

				//ショートカット名 セット：null
				shortcutName = null;
			}
		}
		else
		{
			//フラグ：ライブラリ非表示
			KreaderBaseActivity.sLocked = false;

			//ショートカット名 セット：null
			shortcutName = null;
		}

		/***** Shortcuts: handler end *****/

		// 一時ファイルのクリーンアップ
		clearTempFiles();

		//EPUBファイルのVIEW起動判定
		if(Intent.ACTION_VIEW.equals(action) == true
		   && "application/epub+zip".equalsIgnoreCase(i.getType()) == true)
		{
			//ストレージ権限確認
			if(ExternalStorageHelper.hasStoragePermission(this) == true)
			{
				//フラグ：ストレージは許可されている
				storagePermitted = true;

				//EPUBインポート判定
				if(NonDrmBookListActivity.importEpubUri(getApplicationContext(), i.getData()) == false)
				{
					// A failed import clears openedFromFile. A successful one leaves it as set
					// earlier, which is true only if the tutorial check in the VIEW branch passed.
					openedFromFile = false;
				}
			}
			else
			{
				// A request can be issued only on Android 11 (R) and later. needsPermissionRequest
				// is set only when requestStoragePermission returns true, which makes the first
				// proceedToStartup call wait for onRequestPermissionsResult.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
				{
					if(ExternalStorageHelper.requestStoragePermission(this) == true)
					{
						needsPermissionRequest = true;
					}
				}

				//フラグ：openedFromFileフラグOFF, ストレージは許可されていない
				openedFromFile = false;
				// Cleared for this launch even when a request is pending.
				// onRequestPermissionsResult sets both flags again if access is granted.
				storagePermitted = false;
			}
		}

		// 共有で呼ばれた場合の処理
		shareText = i.getStringExtra("startup.SplashActivity.shareText");
		KReaderLog.warn("shareText : " + shareText);

		// Any non-empty shared text sets hasShareText, and the text itself reaches
		// SplashStartupTask through shareText.
		if(EpubTextUtils.isNullOrEmpty(shareText) == false)
		{
			//共有するテキストあり
			hasShareText = true;
		}

		//ブロードキャスト送信
		sendBroadcast(new Intent(DownloadActionReceiver.ACTION_STORE_FINISH));
	}

	/**
	 * Only request code 88 is handled, and other codes are ignored. Both outcomes call
	 * proceedToStartup, which either consumes the pending-permission flag or starts the startup
	 * task.
	 */
	@Override
	public void onRequestPermissionsResult(int request, String permissions[], int[] results)
	{
		//リクエストswitch
		switch(request)
		{
			// An empty results array, which occurs when the request is interrupted, is treated the
			// same as a denial.
			case 88:
				//1. 許可されなかった場合
				if(results.length <= 0 || results[0] != PackageManager.PERMISSION_GRANTED)
				{
					//フラグ：openedFromFileフラグOFF, ストレージは許可されていない
					openedFromFile = false;
					storagePermitted = false;

					//スタートアップ進行：続行
					proceedToStartup();
					return;
				}

				// The EPUB URI is read again from the launching intent so it can be imported now
				// that access is granted.
				Intent i = getIntent();

				//フラグ：ストレージは許可されている
				storagePermitted = true;
				//フラグ：openedFromFileフラグON
				openedFromFile = true;


				// openedFromFile is forced true just above, regardless of the tutorial check in
				// onCreate, and is cleared only if this import fails.
				if(NonDrmBookListActivity.importEpubUri(getApplicationContext(), i.getData()) == false)
				{
					openedFromFile = false;
				}

				//スタートアップ進行：続行
				proceedToStartup();
				break;

			default:
				break;
		}

	}

	/**
	 * Runs on every start, but the version check starts at most once per activity instance. Its
	 * callbacks begin the chain of onSuccess, then recovery, then the notice dialog, then
	 * proceedToStartup.
	 */
	@Override
	protected void onStart()
	{
		//保留URL未設定の場合
		if(EpubTextUtils.isNullOrEmpty(((ApplicationStatus) getApplication()).getPendingUrl()) == true)
		{
			//フラグ：IF message Receive ReTry
			AppPreferences.setReceiveInfoMessageRetryState(this, true);

			//フラグ：Account Updating Second Times
			AppPreferences.setFcmUpdate(this, true);
		}

		BookAdapter.prepare(this);

		//バージョンチェック実行
		if(versionCheckStarted == false)
		{
			// Set before the task is launched, so a later onStart on the same instance does not
			// start a second check.
			versionCheckStarted = true;
			new VersionCheckTask(getApplicationContext(), this, new Handler()).executeOnThreadPool(new Void[0]);
		}

		// 認証Cookieがある場合はCookieに保存する
		if(LoginState.isNicoLoginOnly(this) == true)
		{
			// Skipped for a deep-link launch. launchedWithUri is set only for a VIEW start using
			// the app's own scheme after the tutorial check passes.
			if(AppPreferences.hasNicoJsessionId(this) == true && launchedWithUri == false)
			{
				HashMap authCookies = AppPreferences.getNicoCookiesMap(this);

				//Mapパラメータ：空判定
				if(authCookies.isEmpty() == false)
				{
					//Cookieセット＆処理実行
					CookieHelper.clear(null);
					// The stored login cookies are set right after CookieHelper.clear, and the
					// portal cookies are added on top when they are non-empty.
					CookieHelper.setCookies(authCookies, null, this);

					//Bookshelf用共通cookie
					String cookie = AppPreferences.getPortalCookies(this);

					if(EpubTextUtils.isNullOrEmpty(cookie) == false)
					{
						//セット
						CookieHelper.setCookies(CookieHelper.parseCookies(cookie), null, this);
					}
				}
			}
		}

		super.onStart();
	}

	/**
	 * Handles an optional update. A pending URI skips the dialog and continues as onSuccess.
	 * Otherwise the user either opens the store page, which closes the splash, or continues
	 * startup with the negative button.
	 */
	@Override
	public void onRecommendedUpdate()
	{
		//1. アクティビティ：終了中は実行しない
		if(isFinishing() == true)
		{
			return;
		}

		//起動URIあり：ダイアログなしで続行
		if(pendingUri != null)
		{
			//スタート処理実行
			onSuccess();
			return;
		}

		new AlertDialog.Builder(this, R.style.KreaderDialogTheme)
			.setTitle(R.string.label_02540)
			.setMessage(R.string.msg_04600)
			.setPositiveButton(R.string.label_12850, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);

					startActivity(intent);
					finish();
				}
			})
			.setNegativeButton(R.string.label_00340, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					//スタートup 処理開始
					onSuccess();
				}
			})
			.setCancelable(false)
			.show();

	}

	/**
	 * Handles a forced update. Unlike onRecommendedUpdate, the pending URI is not checked and
	 * startup cannot continue. Both buttons finish the activity, and the positive one opens the
	 * store page first.
	 */
	@Override
	public void onForceUpdate()
	{
		//1. アクティビティ：終了中は実行しない
		if(isFinishing() == true)
		{
			return;
		}

		new AlertDialog.Builder(this, R.style.KreaderDialogTheme)
			.setTitle(R.string.label_02540)
			.setMessage(R.string.msg_04601)
			.setPositiveButton(R.string.label_12850, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);

					startActivity(intent);
					finish();
				}
			})
			.setNegativeButton(R.string.label_00340, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					//スタート処理中断
					finish();
				}
			})
			.setCancelable(false)
			.show();
	}

	/**
	 * Reached from the version check callback or from onRecommendedUpdate's negative button. Each
	 * recovery callback is moved onto the UI thread with runOnUiThread, because dialogs must be
	 * shown from the main thread.
	 */
	@Override
	public void onSuccess()
	{
		//1. アクティビティ：終了中は実行しない
		if(isFinishing() == true)
		{
			return;
		}

		// An empty subscription-process value selects purchase recovery, and any other value runs
		// SubscriptionRetryHandler instead. Both paths end in showStartupErrorDialog.
		String gpp = AppPreferences.getGppSubscriptionProcess(this);

		//gpp process 空判定
		if(EpubTextUtils.isNullOrEmpty(gpp) == true)
		{
			//処理中の場合は実行しない
			if(PurchaseRetryHandler.inProgress == true)
			{
				// While a purchase recovery is already in progress, this call ends here without
				// showing the notice dialog or reaching proceedToStartup.
				return;
			}

			new PurchaseRetryHandler(this, new PurchaseRetryHandler.PaymentFinishListener()
			{
				@Override
				public void onFinished()
				{
					//UIスレッドで実行
					SplashActivity.this.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							showStartupErrorDialog();
						}
					});
				}
			}).startPurchaseRecovery();

			return;
		}

		// 購入チェック実行
		new SubscriptionRetryHandler(this, new SubscriptionRetryHandler.Callback()
		{
			@Override
			public void onComplete()
			{
				// UIスレッドで実行
				SplashActivity.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						showStartupErrorDialog();
					}
				});
			}
		}).startRetry();
	}

	/**
	 * Left empty, because startup continues through the callback chain above.
	 */
	@Override
	protected void onStartupComplete()
	{
	}

	/**
	 * The dialog's only button finishes the activity. Unlike the other dialogs here it can be
	 * cancelled, and dismissing it leaves the splash open without starting anything.
	 */
	@Override
	public void onStorageLow()
	{
		//1. アクティビティ：終了中は実行しない
		if(isFinishing() == true)
		{
			return;
		}

		//2. エラーダイアログ表示
		new AlertDialog.Builder(this, R.style.KreaderDialogTheme)
			.setTitle(R.string.label_00580)
			.setMessage(R.string.msg_02398)
			.setPositiveButton(R.string.label_12850, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			})
			.show();
	}

	/**
	 * Returns createPresenter's result, which is null in this class.
	 */
	@Override
	protected BookshelfStore2 createMenuModel() {
		return createPresenter();
	}

	@Override
	protected void onDataReady() {
	}
}
