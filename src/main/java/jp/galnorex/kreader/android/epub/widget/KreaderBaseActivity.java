/*
 * Gives every reader screen shared lifecycle behaviour: download broadcasts, background sync of
 * reading notes, subscription checks, purchase recovery, orientation and dialogs. onCreate records
 * the process id in the "VersionUp" preferences and relaunches the app when restored state belongs
 * to another process. onStart registers the download receiver, runs the startup flow through the
 * abstract createMenuModel, onDataReady and onStartupComplete hooks, and triggers subscription and
 * purchase checks. onResume runs checkCurrentScreen, which can flush pending reading notes through
 * sendInfoMessages. Static fields are shared by all instances, such as the single dialog slot
 * sCurrentDialog, the sync switch sEnabled and the pending instruction code. Many branches test
 * the concrete subclass by class name or instanceof, so a new screen must be checked against each
 * list.
 */
package jp.galnorex.kreader.android.epub.widget;

import app.auth.token.TokenStore;
import app.bookshelf.ui.BookInfoSource;
import app.books.api.ReadingRecord;
import app.db.BookshelfStore2;
import app.dialog.DialogUtils;
import app.dialog.LayoutModes;
import app.license.LastAccessTimer;
import app.net.EpubException;
import app.subscription.CourseStatusManager;
import app.subscription.LogSendTask;
import app.subscription.SubscriptionUtil;
import app.sync.ApiResultCode;
import app.sync.AppStartupController;
import app.sync.BackgroundSyncTask;
import app.sync.BookEntry;
import app.sync.ExclusiveTask;
import app.sync.ReadingNotesSyncTask;

import com.google.android.gms.analytics.GoogleAnalytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.auth.LoginActivity;
import jp.galnorex.kreader.android.epub.books.AddingBookListActivity;
import jp.galnorex.kreader.android.epub.books.BookDetailViewActivity;
import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;
import jp.galnorex.kreader.android.epub.books.SelectingBookshelfListActivity;
import jp.galnorex.kreader.android.epub.books.VersionUpHelper;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.ApplicationPreferenceActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.bookshelf.ChooseThemeSettingsActivity;
import jp.galnorex.kreader.android.epub.bookshelf.SelectingBookshelfActivity;
import jp.galnorex.kreader.android.epub.bookshelf.SkinListActivity;
import jp.galnorex.kreader.android.epub.startup.SplashActivity;
import jp.galnorex.kreader.android.epub.store.BaseStoreActivity;
import jp.galnorex.kreader.android.epub.store.InnerStoreActivity;
import jp.galnorex.kreader.android.epub.store.StoreLauncher;
import jp.galnorex.kreader.android.epub.store.payment.GooglePlaySubscPaymentActivity;
import jp.galnorex.kreader.android.epub.store.payment.PurchaseRetryHandler;
import jp.galnorex.kreader.android.epub.support.AboutActivity;
import jp.galnorex.kreader.android.epub.support.ActivityTracker;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.AutoSyncBookshelfReceiverUtil;
import jp.galnorex.kreader.android.epub.support.FontInstaller;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.LoginDialogUtil;
import jp.galnorex.kreader.android.epub.support.LoginPrompts;
import jp.galnorex.kreader.android.epub.support.DeepLinkMatcher;
import jp.galnorex.kreader.android.epub.support.LocaleUtils;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.EpubDownloadHelper;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LoginState;
import jp.galnorex.kreader.android.epub.support.FontDownloader;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.DeviceTokenRegistrar;
import jp.galnorex.kreader.android.epub.support.BookOpenViewerState;
import jp.galnorex.kreader.android.epub.support.ThemeUtils;
import jp.galnorex.kreader.android.epub.viewer.audiobook.AudioBookListViewActivity;
import jp.galnorex.kreader.android.epub.viewer.audiobook.AudioBookPlayerActivity;
import jp.galnorex.kreader.android.epub.viewer.comicviewer.ComicViewerActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.BookMarkActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.BrightnessControlActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.ColorControlActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.ContinuationsPurchaseActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.EpubViewerSettings;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.FontSizeControlActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.LineHeightControlActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.MarginControlActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.MarkingActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.MemoActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.PageJumpActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.PageViewActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.PreviousFlipperActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.ScreenBarControlActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.SettingsActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.TabMenuActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.TapRangeControlActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.FinishReadingActivity;

import util001.framework.init.AppStrings;

public abstract class KreaderBaseActivity extends AppCompatActivity implements
		DrawerMenuView.DrawerMenuListener,
		jp.galnorex.kreader.android.epub.support.DownloadActionReceiver.DownloadListener {
	/**
	 * Created with this activity as its listener, so download events arrive in the onDownload*
	 * methods below. onStart registers it only on screens outside its exclusion list, and
	 * onDestroy unregisters it, tolerating the case where it was never registered.
	 */
	private jp.galnorex.kreader.android.epub.support.DownloadActionReceiver mGalnorexReceiver = new jp.galnorex.kreader.android.epub.support.DownloadActionReceiver(this);
	private DrawerMenuView drawerMenu;
	/**
	 * One-shot flag read by onStart: when true, that onStart skips runStartupFlow once and resets
	 * the flag to false.
	 */
	private boolean mNeedsRefresh = false;
	public boolean mOptionDone = false;
	private CustomDrawerLayout mDrawerLayout;

	/**
	 * Set in onCreate to the concrete subclass name; checkCurrentScreen compares it against its
	 * lists of screen class names.
	 */
	public String mCurrentClassName;
	/**
	 * Created in onCreate and reset on each onResume, so onResume relies on onCreate having run
	 * first.
	 */
	public LastAccessTimer mPeriodicTask;
	/**
	 * Becomes true only when onCreate finds restored state from a different process and relaunches
	 * the app.
	 */
	public boolean mRestarting = false;

	public static boolean sLocked = false;
	/**
	 * Set when the app was started from a notification and keeps running from the service's state;
	 * a launcher start clears it.
	 */
	public static boolean sFlagX = false;
	/**
	 * Shown and then cleared by handleInstructionCode; it stays set when it is null or empty.
	 */
	public static String sInstructionCode;
	/**
	 * Per-instance dialog slot used by showNotificationPrompt, separate from the static
	 * sCurrentDialog shared by all activities.
	 */
	private AlertDialog mAlertDialog;
	public static boolean sRefreshRequested = false;
	/**
	 * Gates reading-note sync: sendInfoMessages starts ReadingNotesSyncTask and onStop starts the
	 * retry only while this is true.
	 */
	public static boolean sEnabled = true;
	public static boolean sPendingSubscriptionCheck = false;
	/**
	 * Read in onStart: it suppresses purchase recovery on the bookshelf list, and on the my-books
	 * and inner store screens it is consumed (reset to false) in place of one recovery run.
	 */
	public static boolean sSkipPaymentCheck = false;
	/**
	 * Recomputed in each onCreate from the screen-size bits of the current configuration.
	 */
	public static boolean sIsTablet;
	/**
	 * One dialog slot shared by every activity; showDialog replaces its content and
	 * dismissCurrentDialog clears it.
	 */
	public static Dialog sCurrentDialog;

	/**
	 * Dismisses and forgets the shared dialog only while it is showing; a dialog that exists but
	 * is not showing stays in sCurrentDialog.
	 */
	public static void dismissCurrentDialog() {
		boolean isShowing;

		if (sCurrentDialog == null) {
			return;
		}

		isShowing = sCurrentDialog.isShowing();
		if (!isShowing) {
			return;
		}

		sCurrentDialog.dismiss();
		sCurrentDialog = null;
	}

	/**
	 * Masks the size class out of screenLayout; LARGE and any larger class count as a large
	 * screen, NORMAL and SMALL do not.
	 */
	private boolean isLargeScreen(Context context) {
		int screen = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		boolean v;

		if (screen >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			v = true;
		} else {
			v = false;
		}

		return v;
	}

	/**
	 * Runs on each resume. Screens outside the listed ones store which class goes into the
	 * uncaught-exception preference, and may start a background sync; when the login-updated flag
	 * is set, pending reading notes are then sent via sendInfoMessages.
	 */
	private void checkCurrentScreen() {
		boolean contains;
		boolean enabled = KReaderLog.enabled;
		if (enabled) {
			KReaderLog.debug(AppStrings.LOG_PREFIX + getClass().getName() + AppStrings.LOG_SUFFIX_RESUME);
		}
		// Viewer, settings, selection and splash screens: for these no uncaught-exception class is
		// stored and no sync is started here.
		List<String> screens = Arrays.asList(PageViewActivity.class.getName(), ComicViewerActivity.class.getName(),
				ContinuationsPurchaseActivity.class.getName(), SplashActivity.class.getName(),
				BookMarkActivity.class.getName(), BrightnessControlActivity.class.getName(),
				ColorControlActivity.class.getName(), FontSizeControlActivity.class.getName(),
				MarkingActivity.class.getName(), MemoActivity.class.getName(), PageJumpActivity.class.getName(),
				SettingsActivity.class.getName(), TabMenuActivity.class.getName(),
				TapRangeControlActivity.class.getName(), ScreenBarControlActivity.class.getName(),
				LineHeightControlActivity.class.getName(), MarginControlActivity.class.getName(),
				AddingBookListActivity.class.getName(), SelectingBookshelfListActivity.class.getName(),
				SelectingBookshelfActivity.class.getName(), SkinListActivity.class.getName(),
				PreviousFlipperActivity.class.getName(), BookDetailViewActivity.class.getName());
		contains = screens.contains(mCurrentClassName);

		if (!contains) {
			// These screens store their own class name; InnerStoreActivity joins them only when
			// LocaleUtils.isTaiwanese is false, otherwise it takes the else branch.
			if (mCurrentClassName.equals(MyBookListActivity.class.getName())
					|| mCurrentClassName.equals(BookshelfViewPagerActivity.class.getName())
					|| (mCurrentClassName.equals(InnerStoreActivity.class.getName()) && !LocaleUtils.isTaiwanese())
					|| mCurrentClassName.equals(AudioBookListViewActivity.class.getName())
					|| mCurrentClassName.equals(AudioBookPlayerActivity.class.getName())) {
				KReaderLog.warn("currentClassName : " + mCurrentClassName);
				AppPreferences.setUncaughtExceptionClass(this, getClass().getName());
			} else {
				KReaderLog.warn("currentClassName : " + mCurrentClassName);
				// Every other screen stores the bookshelf list class and, while the login-updated
				// flag is false, starts syncAndOpen with its own class name as the book id, which
				// syncAndOpen later hands back to sendInfoMessages.
				AppPreferences.setUncaughtExceptionClass(this, BookshelfListActivity.class.getName());
				if (!AppPreferences.isNicoBwLoginUpdated(this)) {
					syncAndOpen(mCurrentClassName);
				}
			}
		}

		// When the flag is false the pending notes are left to the syncAndOpen callbacks started
		// above.
		if (!AppPreferences.isNicoBwLoginUpdated(this)) {
			return;
		}

		sendInfoMessages(mCurrentClassName);
	}

	/**
	 * Opens the reader for a downloaded book once the viewer state allows it and fonts are
	 * installed. If fonts are missing, a download dialog runs first and its completion calls this
	 * method again, so the readiness and font checks repeat before the book opens.
	 */
	private void runPendingAction(final BookInfoSource bookInfo) {
		BookOpenViewerState bookOpenState = BookOpenViewerState.getInstance();
		boolean canOpen = bookOpenState.isReadyToOpen(this, bookInfo);
		if (!canOpen) {
			return;
		}

		boolean installed = FontInstaller.areFontsInstalled(this);
		if (!installed) {
			FontDownloader fontDownloader = new FontDownloader(this);
			fontDownloader.showFontDownloadDialog(getString(R.string.message_init_finished), new FontDownloader.FontDownloadCallback() {
				@Override
				public void onComplete() {
					KreaderBaseActivity.this.runPendingAction(bookInfo);
				}
			});
			return;
		}

		// An EpubException from opening the reader is swallowed, so a failure here shows nothing
		// to the user.
		try {
			bookInfo.openReader(this);
		} catch (EpubException e) {
		}
	}

	/**
	 * Decides whether EpubDownloadHelper keeps its current activity. Passing false always clears
	 * it; passing true clears it only when there is no current download or when no downloads
	 * remain at all.
	 */
	private void refreshUserState(boolean isLoggedIn) {
		if (!isLoggedIn) {
			EpubDownloadHelper.clearCurrentActivity();
			return;
		}

		BookEntry download = jp.galnorex.kreader.android.epub.support.BookDownloadManager.getCurrentDownload();
		if (download == null) {
			EpubDownloadHelper.clearCurrentActivity();
			return;
		}

		boolean hasAnyDownloads = jp.galnorex.kreader.android.epub.support.BookDownloadManager.hasAnyDownloads();
		if (!hasAnyDownloads) {
			EpubDownloadHelper.clearCurrentActivity();
		}
	}

	/**
	 * Updates up to two badge views from the stored message count; either view may be absent from
	 * the activity's layout and is then skipped. A count of 0 or less hides a badge, 1 to 99 shows
	 * the number, and anything above shows the overflow string: 42 shows "42", 150 shows
	 * badge_overflow.
	 */
	public static void updateBadgeCount(Activity activity) {
		TextView mark = (TextView) activity.findViewById(R.id.menu_item_mark);
		TextView notification = (TextView) activity.findViewById(R.id.mark);
		if (notification != null) {
			int count = AppPreferences.getMessageCount(activity);
			if (count > 0) {
				if (99 < count) {
					notification.setText(R.string.badge_overflow);
				} else {
					notification.setText(String.valueOf(count));
				}
				notification.setVisibility(View.VISIBLE);
			} else {
				notification.setVisibility(View.GONE);
			}
		}

		if (mark == null) {
			return;
		}

		// The count is read again for the second badge rather than reused from the first block.
		int count = AppPreferences.getMessageCount(activity);
		if (count <= 0) {
			mark.setVisibility(View.GONE);
			return;
		}
		if (99 < count) {
			mark.setText(R.string.badge_overflow);
		} else {
			mark.setText(String.valueOf(count));
		}
		mark.setVisibility(View.VISIBLE);
	}

	/**
	 * Any dialog already held in the shared slot is dismissed first, so at most one dialog shown
	 * through this method is tracked across all activities.
	 */
	public static void showDialog(AlertDialog.Builder builder) {
		dismissCurrentDialog();
		sCurrentDialog = builder.create();
		sCurrentDialog.show();
	}

	/**
	 * Sends pending reading data for the screen named by current, then retries push-message
	 * registration if a retry is pending. Login and splash screens send nothing at all, not even
	 * the registration retry.
	 */
	private void sendInfoMessages(String current) {
		boolean isPageOpen = current.equals(LoginActivity.class.getName());
		if (isPageOpen) {
			return;
		}

		isPageOpen = current.equals(SplashActivity.class.getName());
		if (isPageOpen) {
			return;
		}

		ApplicationStatus appData = (ApplicationStatus) getApplication();
		// Pending data is held on the Application object. Viewer screens leave it queued, so it is
		// only consumed once the user is on some other screen.
		if (appData.hasPendingBookId() || appData.hasPendingUrl()
				|| appData.hasPendingName() || appData.hasPendingCallback()) {
			isPageOpen = current.equals(PageViewActivity.class.getName());
			if (!isPageOpen) {
				isPageOpen = current.equals(ComicViewerActivity.class.getName());
			}
			if (!isPageOpen) {
				isPageOpen = current.equals(ContinuationsPurchaseActivity.class.getName());
			}

			if (!isPageOpen) {
				String bid;
				// All four pending values are consumed together, even though only one of them
				// becomes the sync id.
				String lastBookId = appData.consumePendingBookId();
				String markToken = appData.consumePendingToken();
				String markName = appData.consumePendingName();
				ReadingRecord readingRecord = appData.consumePendingCallback();

				// Picks the id by priority: last book id, then bookmark token, then mark name. For
				// example, an empty last book id and a token "t1" give bid "t1"; if the first two
				// are empty the mark name is used even when it is empty too.
				if (!EpubTextUtils.isNullOrEmpty(lastBookId)) {
					bid = lastBookId;
				} else if (!EpubTextUtils.isNullOrEmpty(markToken)) {
					bid = markToken;
				} else {
					bid = markName;
				}

				// With sync disabled the consumed values are not sent anywhere.
				if (sEnabled) {
					ReadingNotesSyncTask.start(getApplicationContext(), bid, readingRecord,
							new ReadingNotesSyncTask.SyncCallbacks() {
								@Override
								public void onMarkMemoError() {
									Toast.makeText(KreaderBaseActivity.this, R.string.error_markmemo_send_failed, Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onMarkMemoSuccess() {
									boolean isDebug = KReaderLog.enabled;
									if (isDebug) {
										Toast.makeText(KreaderBaseActivity.this, "☆マーク送信に成功しました。", Toast.LENGTH_SHORT).show();
									}
								}

								@Override
								public void onLastReadingPointLoginFailed() {
									Toast.makeText(KreaderBaseActivity.this, R.string.error_reading_notes_invalid_reading_state_structure, Toast.LENGTH_SHORT).show();
								}

								// Shows the network-error toast only while the shared taskIdle
								// flag is false, then sets it, so repeated network errors produce
								// a single toast until the flag is false again.
								public void onNetworkError() {
									if (ReadingNotesSyncTask.taskIdle) {
										return;
									}
									Toast.makeText(KreaderBaseActivity.this, R.string.error_expetionreport_send_failed, Toast.LENGTH_SHORT).show();
									ReadingNotesSyncTask.taskIdle = true;
								}

								@Override
								public void onBookmarkInputError() {
									Toast.makeText(KreaderBaseActivity.this, R.string.error_bookmark_invalid_structure, Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onMarkMemoLoginFailed() {
									Toast.makeText(KreaderBaseActivity.this, R.string.error_markmemo_invalid_structure, Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onLastReadingPointError() {
									Toast.makeText(KreaderBaseActivity.this, R.string.error_reading_notes_send_failed, Toast.LENGTH_SHORT).show();
								}

								// The three needs* answers tell the sync task which items were
								// present when the pending values were consumed; each is true only
								// for a non-empty value.
								@Override
								public boolean needsBookmark() {
									return !EpubTextUtils.isNullOrEmpty(markToken);
								}

								@Override
								public boolean needsLastReadingPoint() {
									return !EpubTextUtils.isNullOrEmpty(lastBookId);
								}

								@Override
								public boolean needsMarkMemo() {
									return !EpubTextUtils.isNullOrEmpty(markName);
								}

								@Override
								public void onLastReadingPointSuccess() {
									boolean isDebug = KReaderLog.enabled;
									if (isDebug) {
										Toast.makeText(KreaderBaseActivity.this, "☆しおり送信に成功しました。", Toast.LENGTH_SHORT).show();
									}
								}

								@Override
								public void onServerMaintenance() {
									Toast.makeText(KreaderBaseActivity.this, R.string.error_reading_notes_server_maintenance, Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onBookmarkSuccess() {
									boolean isDebug = KReaderLog.enabled;
									if (isDebug) {
										Toast.makeText(KreaderBaseActivity.this, "☆付箋送信に成功しました。", Toast.LENGTH_SHORT).show();
									}
								}

								@Override
								public void onBookmarkError() {
									Toast.makeText(KreaderBaseActivity.this, R.string.error_bookmark_send_failed, Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onBookmarkLoginFailed() {
									Toast.makeText(KreaderBaseActivity.this, R.string.error_bookmark_send_failed, Toast.LENGTH_SHORT).show();
								}

								// Reading info is synced only when a pending ReadingRecord was
								// consumed.
								@Override
								public boolean isSyncReadingInfo() {
									if (readingRecord == null) {
										return false;
									}
									return true;
								}

								@Override
								public void onReadingNotesError() {
									Toast.makeText(KreaderBaseActivity.this, R.string.error_readingnotes_send_failed, Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onReadingNotesLoginFailed() {
									Toast.makeText(KreaderBaseActivity.this, R.string.error_readingnotes_invalid_structure, Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onReadingNotesSuccess() {
									boolean isDebug = KReaderLog.enabled;
									if (isDebug) {
										Toast.makeText(KreaderBaseActivity.this, "☆読書情報送信に成功しました。", Toast.LENGTH_SHORT).show();
									}
								}
							});
				}
			}
		}

		// The registration retry runs only while the retry flag in preferences is set; onError
		// keeps it set, so the retry repeats on later calls until onComplete clears it.
		boolean isRetryIncReceived = AppPreferences.isReceiveInfoMessageRetryState(getApplicationContext());
		if (isRetryIncReceived) {
			DeviceTokenRegistrar DeviceTokenRegist = new DeviceTokenRegistrar(this);
			boolean fcmUpdated = AppPreferences.isFcmUpdate(getApplicationContext());
			boolean isReceiveInfoMessage;
			// Without the FCM update flag the registration always asks to receive messages; with
			// it, the user's stored choice is sent.
			if (fcmUpdated) {
				isReceiveInfoMessage = AppPreferences.isReceiveInfoMessageState(getApplicationContext());
			} else {
				isReceiveInfoMessage = true;
			}
			KReaderLog.warn("################### isReceiveInfoMessage : " + isReceiveInfoMessage);
			final boolean isChecked = isReceiveInfoMessage;
			DeviceTokenRegist.register(isReceiveInfoMessage, new DeviceTokenRegistrar.RegistrationCallback() {

				@Override
				public void onError(ApiResultCode resultCode) {
					boolean b = AppPreferences.isFcmUpdate(KreaderBaseActivity.this.getApplicationContext());
					if (!b) {
						AppPreferences.setReceiveInfoMessageState(KreaderBaseActivity.this.getApplicationContext(), false);
					}
					AppPreferences.setReceiveInfoMessageRetryState(KreaderBaseActivity.this.getApplicationContext(), true);
					boolean isLogOutput = KReaderLog.enabled;
					if (isLogOutput) {
						KReaderLog.debug("Retry ReceiveInfoMessage On ---> failed");
					}
				}

				@Override
				public void onComplete() {
					boolean fcmState = AppPreferences.isFcmUpdate(KreaderBaseActivity.this.getApplicationContext());
					if (fcmState) {
						AppPreferences.setFcmUpdate(KreaderBaseActivity.this.getApplicationContext(), false);
					}
					AppPreferences.setReceiveInfoMessageState(KreaderBaseActivity.this.getApplicationContext(), isChecked);
					AppPreferences.setReceiveInfoMessageRetryState(KreaderBaseActivity.this.getApplicationContext(), false);
					boolean isLogOutput = KReaderLog.enabled;
					if (isLogOutput) {
						KReaderLog.debug("Retry ReceiveInfoMessage On ---> completed");
					}
				}
			});
		}
	}

	@Override
	public void onDownloadComplete(String seriesId, BookEntry book) {
		MyBookListActivity.markRefreshNeeded();
		refreshUserState(true);
	}

	@Override
	public void onDownloadCancel(String seriesId) {
		MyBookListActivity.markRefreshNeeded();
	}

	@Override
	public void onDownloadFailedForMaintenance(String seriesId, BookEntry book) {
		MyBookListActivity.markRefreshNeeded();
		refreshUserState(false);
		Toast.makeText(this, R.string.error_expetionreport_send_failed, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDownloadFailed(String seriesId, BookEntry book) {
		MyBookListActivity.markRefreshNeeded();
		refreshUserState(false);
		// No download-failed toast appears while the tracked current activity is the comic viewer
		// or the bookshelf pager.
		String comicViewer = ActivityTracker.getCurrentActivityName();
		boolean isPageOpen = comicViewer.equals(ComicViewerActivity.class.getName());
		if (isPageOpen) {
			return;
		}

		comicViewer = ActivityTracker.getCurrentActivityName();
		isPageOpen = comicViewer.equals(BookshelfViewPagerActivity.class.getName());
		if (isPageOpen) {
			return;
		}

		Toast.makeText(this, R.string.error_download_failed, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDownloadStart(String seriesId) {
	}

	@Override
	public void onDownloadAddList(String seriesId) {
		MyBookListActivity.markRefreshNeeded();
	}

	@Override
	public void onDownloadCancelComplete(String seriesId, BookEntry book) {
		MyBookListActivity.markRefreshNeeded();
		refreshUserState(true);
	}

	/**
	 * Must run after the layout is set, since it looks up all three views by id; the ids must
	 * resolve to a CustomDrawerLayout, a DrawerMenuView and a MenuOpenButton or the casts fail.
	 */
	public void setupDrawer(int drawerLayoutResId, int drawerMenuResId, int menuOpenButtonResId) {
		mDrawerLayout = (CustomDrawerLayout) findViewById(drawerLayoutResId);
		drawerMenu = (DrawerMenuView) findViewById(drawerMenuResId);
		drawerMenu.setOnDrawerMenuViewListener(this);
		((MenuOpenButton) findViewById(menuOpenButtonResId)).setDrawerLayout(mDrawerLayout);
	}

	public CustomDrawerLayout getDrawer() {
		return mDrawerLayout;
	}

	/**
	 * The display size in pixels for the given configuration (null: the current one), from its width and height in dp.
	 */
	protected Point getDisplaySize(Configuration config) {
		// Falls back to the current configuration when null; dp sizes are multiplied by density
		// and truncated. For example, 360 dp by 640 dp at density 3.0 gives 1080 by 1920 pixels.
		config = config == null ? getResources().getConfiguration() : config;
		float density = getResources().getDisplayMetrics().density;
		return new Point((int) (config.screenWidthDp * density), (int) (config.screenHeightDp * density));
	}

	@Override
	public void closeDrawer() {
		// Safe to call before setupDrawer: nothing happens while no drawer is attached.
		if (mDrawerLayout == null) {
			return;
		}

		mDrawerLayout.close();
	}

	@Override
	public void onDownloadCompleteViewReservation(final BookInfoSource bookInfo) {
		boolean isCurrent = ThemeUtils.isCurrentActivity(this);
		if (!isCurrent) {
			return;
		}

		boolean isDownloadOnly = bookInfo.isHidden();
		if (isDownloadOnly) {
			try {
				Activity currentActivity = EpubDownloadHelper.getCurrentActivity();
				// Opens from the activity EpubDownloadHelper recorded when it is of the same class
				// as this one, otherwise from this activity.
				if (currentActivity == null || getClass() != currentActivity.getClass()) {
					bookInfo.openReader(this);
				} else {
					bookInfo.openReader(currentActivity);
				}
			} catch (EpubException e) {
			} finally {
				// Runs whether or not opening threw, so the recorded current activity is always
				// cleared on this path.
				refreshUserState(false);
			}
			return;
		}

		runPendingAction(bookInfo);
	}

	/**
	 * Syncs subscription entries only on the BW build, with a network, when LoginState.needsLogin
	 * returns true, and never from the splash screen. onStart calls this only on specific screens
	 * while the app is flagged as foreground.
	 */
	public void checkSubscription() {
		boolean isBWBuild = BuildVariant.isBwBuild();
		if (!isBWBuild) {
			return;
		}

		boolean isNetwork = NetworkUtils.isNetworkAvailable(this);
		if (!isNetwork) {
			return;
		}

		boolean authenticated = LoginState.needsLogin(this);
		if (!authenticated) {
			return;
		}

		boolean checkSubscriptionEntry = this instanceof SplashActivity;
		if (checkSubscriptionEntry) {
			return;
		}

		KReaderLog.warn("########## checkSubscriptionEntry : " + getClass().getSimpleName());

		final KreaderBaseActivity self = this;
		SubscriptionUtil.syncAllEntries(this, new Handler(), new CourseStatusManager.StatusListener() {
			@Override
			public void onStatesUpdated(HashMap updates) {
				CourseStatusManager courseStatus = new CourseStatusManager();
				CourseStatusManager.EntryResult entryResponse = courseStatus.resolveResult(KreaderBaseActivity.this, updates);
				if (CourseStatusManager.EntryResult.SUCCESS_ENTRY == entryResponse) {
					Activity activity = (Activity) self;
					if (activity instanceof BookshelfViewPagerActivity || activity instanceof MyBookListActivity) {
						KreaderBaseActivity.this.onSubscriptionStatusUpdated();
					}
				} else if (CourseStatusManager.EntryResult.NOENTRY_CONTENTS_DELETED == entryResponse) {
					KreaderBaseActivity context = KreaderBaseActivity.this;
					Toast.makeText(context, context.getString(R.string.msg_payment_entry_check_expired), Toast.LENGTH_LONG).show();
				}

				courseStatus.storeResults(KreaderBaseActivity.this, updates);
			}

			@Override
			public void onResultsUpdated(HashMap updates) {
				String userMessage = null;
				CourseStatusManager courseStatus = new CourseStatusManager();
				CourseStatusManager.EntryResult entryResponse = courseStatus.resolveResult(KreaderBaseActivity.this, updates);
				if (CourseStatusManager.EntryResult.NOENTRY_CONTENTS_DELETED == entryResponse) {
					userMessage = getString(R.string.msg_payment_entry_check_expired);
				} else if (CourseStatusManager.EntryResult.FALIED_OTHER == entryResponse) {
					userMessage = getString(R.string.msg_payment_entry_check_failed);
				} else if (CourseStatusManager.EntryResult.SUCCESS_ENTRY == entryResponse) {
					courseStatus.storeResults(KreaderBaseActivity.this, updates);
					return;
				}

				StoreLauncher.authPending = true;
				if (userMessage == null) {
					self.onSubscriptionStatusUpdated();
					courseStatus.storeResults(KreaderBaseActivity.this, updates);
					return;
				}

				Toast.makeText(KreaderBaseActivity.this, userMessage, Toast.LENGTH_LONG).show();
				self.onSubscriptionStatusUpdated();
				courseStatus.storeResults(KreaderBaseActivity.this, updates);
			}
		});
	}

	/**
	 * Does nothing until LoginState.isNotInitial is true. Both dialog slots are dismissed before
	 * the message dialog is shown, so the instruction message is the only dialog left on screen.
	 */
	public void handleInstructionCode() {
		boolean alreadyAuthenticated = LoginState.isNotInitial(this);
		if (!alreadyAuthenticated) {
			return;
		}

		KReaderLog.warn("instructionCode : " + sInstructionCode);

		dismissCurrentDialog();
		DialogUtils.dismissCurrent();
		LoginDialogUtil.showMessageDialog(this, sInstructionCode);

		// The code is cleared only after being shown and only when non-empty; a null or empty code
		// stays as it was.
		boolean codeIsEmpty = EpubTextUtils.isNullOrEmpty(sInstructionCode);
		if (codeIsEmpty) {
			return;
		}
		sInstructionCode = null;
	}

	/**
	 * Clears only this instance's dialog; the shared sCurrentDialog is untouched.
	 */
	public void dismissAlertDialog() {
		Dialog dialog = mAlertDialog;
		if (dialog == null) {
			return;
		}

		mAlertDialog.dismiss();
		mAlertDialog = null;
	}

	/**
	 * Called by each runStartupFlow to supply the model for AppStartupController.
	 */
	protected abstract BookshelfStore2 createMenuModel();

	/**
	 * Settings live on the Application object, so the screen mode written by lockOrientation is
	 * the one onStart reads back in later activities.
	 */
	public EpubViewerSettings getViewerSettings() {
		return ((ApplicationStatus) getApplication()).getViewerSettings();
	}

	/**
	 * The result comes only from the stored progressive-start preference.
	 */
	public boolean canHandleAction(BookInfoSource bookInfo) {
		boolean isProgressive = AppPreferences.isProgressiveStartState(this);
		return isProgressive;
	}

	/**
	 * Called by runStartupFlow when the startup controller reports success.
	 */
	protected abstract void onDataReady();

	public void setNeedsRefresh(boolean v) {
		mNeedsRefresh = v;
	}

	public void refreshDrawerContents() {
		if (drawerMenu == null) {
			return;
		}

		drawerMenu.setContentsVisibility(this);
	}

	/**
	 * Fixes the screen to its present orientation and stores it in the viewer settings. The first
	 * block picks an orientation from the configuration, and the rotation checks below then set it
	 * again from the display rotation: rotation 90 gives LANDSCAPE, 270 REVERSE_LANDSCAPE, 180
	 * REVERSE_PORTRAIT and 0 PORTRAIT.
	 */
	public void lockOrientation() {
		Configuration configuration = getResources().getConfiguration();
		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		int orientation = 0;
		try {
			if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				int rotation = display.getRotation();
				if (rotation == Surface.ROTATION_270) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				}
			} else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
				int rotation = display.getRotation();
				if (rotation == Surface.ROTATION_180) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				}
			}

			// Because each of the four rotation values matches one branch here, this rotation
			// result is what ends up requested and stored.
			int rotation = getWindowManager().getDefaultDisplay().getRotation();
			if (rotation == Surface.ROTATION_0) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
			if (rotation == Surface.ROTATION_180) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			} else if (rotation == Surface.ROTATION_270) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			} else if (rotation == Surface.ROTATION_90) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
		} catch (IllegalStateException e) {
		}
		// If setRequestedOrientation throws IllegalStateException before any assignment, the
		// initial value of orientation is what gets stored.
		getViewerSettings().setScreenMode(orientation);
	}

	/**
	 * Called by runStartupFlow when the startup controller reports failure.
	 */
	protected abstract void onStartupComplete();

	/**
	 * Shows the notification dialog only when no token is stored, authentication is not activated,
	 * the startup flag is off and this instance holds no dialog yet. mAlertDialog is cleared only
	 * by dismissAlertDialog, so later calls do nothing until that runs.
	 */
	public void showNotificationPrompt() {
		TokenStore tokenStore = new TokenStore(getApplicationContext());
		boolean isToken = tokenStore.hasToken();
		if (isToken) {
			return;
		}

		if (AppPreferences.isAuthenticationActivated(getApplicationContext())) {
			return;
		}

		boolean isStartup = AppPreferences.isApplicationStartup(getApplicationContext());
		if (isStartup) {
			return;
		}

		if (mAlertDialog != null) {
			return;
		}
		mAlertDialog = new AlertDialog.Builder(this).setMessage(R.string.dialog_message_notification)
				.setPositiveButton(R.string.dialog_label_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppPreferences.setLoginDialog(getApplicationContext(), true);
					}
				}).setCancelable(false).create();
		mAlertDialog.show();
	}

	/**
	 * Offers the progressive-reading dialog only on Wi-Fi, when progressive start is off, the book
	 * is hidden and progressive reading is requested. Each early return calls callback.onFinished,
	 * and each of the two buttons calls it too.
	 */
	public void showPurchaseOptions(final Activity activity, final BookInfoSource bookInfo, final ActionCallback callback) {
		if (!NetworkUtils.isWifiConnected(this)) {
			callback.onFinished();
			return;
		}

		boolean isProgressive = AppPreferences.isProgressiveStartState(this);
		if (isProgressive) {
			callback.onFinished();
			return;
		}

		boolean openHiddenBook = bookInfo.isHidden();
		if (!openHiddenBook) {
			callback.onFinished();
			return;
		}

		boolean isStartProgressiveReading = AppPreferences.isBookReadingProgressive(this);
		if (!isStartProgressiveReading) {
			callback.onFinished();
			return;
		}

		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
		builder.setTitleText(true, R.string.dialog_title_progressive);
		builder.setMessage(R.string.message_progressive_description);
		builder.setNegativeGravity(Gravity.RIGHT);
		builder.setNeutralVisible(false);
		// Stopping progressive mode turns progressive start on and the reading request off before
		// finishing.
		builder.setPositiveButton(true, R.string.dialog_label_stop_progressive, new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				AppPreferences.setProgressiveStartState(true, activity);
				AppPreferences.setBookReadingProgressive(false, activity);
				callback.onFinished();
			}
		});
		// This button finishes first and then only clears the reading request, leaving progressive
		// start unchanged.
		builder.setNegativeButton(true, R.string.dialog_purchase, new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				callback.onFinished();
				AppPreferences.setBookReadingProgressive(false, activity);
			}
		});
		builder.create().show();
	}

	/**
	 * Builds a new AppStartupController on each call with a fresh menu model; success, error,
	 * failure and skip map to onDataReady, the startup error screen, onStartupComplete and a badge
	 * refresh respectively.
	 */
	public void runStartupFlow() {
		new AppStartupController(this, createMenuModel(), new AppStartupController.StartupListener() {
			@Override
			public void onSuccess() {
				onDataReady();
			}

			@Override
			public void onError(String message) {
				BookshelfListActivity.showStartupError(KreaderBaseActivity.this, message);
			}

			@Override
			public void onFailure() {
				onStartupComplete();
			}

			@Override
			public void onSkip() {
				updateBadgeCount(KreaderBaseActivity.this);
			}
		});
	}

	/**
	 * Default hook only logs; the subscription callbacks call it on whichever subclass is running.
	 */
	public void onSubscriptionStatusUpdated() {
		KReaderLog.warn("########## subscriptionStatusUpdated : " + getClass().getSimpleName());
	}

	/**
	 * Runs a background sync and then sends pending reading data for bookId. checkCurrentScreen
	 * passes a class name here, so that name reaches sendInfoMessages as the current screen.
	 */
	public void syncAndOpen(final String bookId) {
		BackgroundSyncTask.startWithCompletion(getApplicationContext(), new BackgroundSyncTask.CompletionCallback() {
			@Override
			public void onError() {
				boolean isOpenBook;
				AppPreferences.setBackgroundSyncSucceeded(KreaderBaseActivity.this, false);
				// On error the sync-success preference is set false; an empty id shows the
				// failed-to-open warning and any other id still goes to sendInfoMessages.
				isOpenBook = EpubTextUtils.isNullOrEmpty(bookId);
				if (isOpenBook) {
					DialogUtils.showMessageRes(KreaderBaseActivity.this, R.string.warning_failed_toopen_new_book_rev2,
							null);
				} else {
					sendInfoMessages(bookId);
				}
			}

			@Override
			public void onComplete() {
				// On completion nothing happens when the layout size is invalid; otherwise the
				// version-up dialog flags are set and the database upgraded before pending data is
				// sent.
				boolean isValid = LayoutModes.isValidLayoutSize(getApplicationContext());
				boolean isOpenBook;
				if (!isValid) {
					return;
				}

				BookListVersionUpTask.setDialogFlags();
				VersionUpHelper.upgradeDatabase(KreaderBaseActivity.this, false, false);
				isOpenBook = EpubTextUtils.isNullOrEmpty(bookId);
				if (isOpenBook) {
					return;
				}

				sendInfoMessages(bookId);
			}
		});
	}

	/**
	 * Sets the bar style, records screen size, registers this activity with the Application and
	 * keeps the recorded process id current. The theme-settings guard and the version-up flag both
	 * return before the process-id comparison runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int sdkInt = Build.VERSION.SDK_INT;
		// On API 35 and later, except the two page viewers, the status and navigation bar icons
		// are set light for the about and SD-card diagnosis screens, and otherwise light unless
		// night mode is active.
		if (sdkInt >= Build.VERSION_CODES.VANILLA_ICE_CREAM
				&& !(this instanceof PreviousFlipperActivity)
				&& !(this instanceof PageViewActivity)) {
			WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
			boolean isAboutScreen = this instanceof AboutActivity;
			if (isAboutScreen) {
				windowInsetsController.setAppearanceLightStatusBars(true);
				windowInsetsController.setAppearanceLightNavigationBars(true);
			} else {
				boolean isSDcard = this instanceof SdCardDiagnosisActivity;
				if (isSDcard) {
					windowInsetsController.setAppearanceLightStatusBars(true);
					windowInsetsController.setAppearanceLightNavigationBars(true);
				} else {
					int uiMode = this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
					if (uiMode == Configuration.UI_MODE_NIGHT_YES) {
						windowInsetsController.setAppearanceLightStatusBars(false);
						windowInsetsController.setAppearanceLightNavigationBars(false);
					} else {
						windowInsetsController.setAppearanceLightStatusBars(true);
						windowInsetsController.setAppearanceLightNavigationBars(true);
					}
				}
			}
		}
		sIsTablet = isLargeScreen(this);

		mPeriodicTask = new LastAccessTimer();
		KReaderLog.debug(AppStrings.LOG_PREFIX + getClass().getName() + AppStrings.LOG_SUFFIX_CREATE);
		((ApplicationStatus) getApplication()).addActivity(this);
		mCurrentClassName = getClass().getName();
		// While theme settings are active this onCreate stops after logging, so no process-id
		// bookkeeping happens.
		boolean isThemeSetting = ChooseThemeSettingsActivity.isActive;
		if (isThemeSetting) {
			KReaderLog.warn(AppStrings.LOG_PREFIX_THEME + getClass().getName() + AppStrings.LOG_SUFFIX_CREATE);
			return;
		}
		// The "VersionUp" preferences carry the process id that last created an activity; onCreate
		// compares it on restore.
		SharedPreferences versionUp = getApplicationContext().getSharedPreferences("VersionUp", Context.MODE_PRIVATE);
		boolean versionUpState = versionUp.getBoolean("versionUp", false);
		Uri launchUri = getIntent().getData();
		boolean isInnerStore = mCurrentClassName.equals(InnerStoreActivity.class.getName());

		boolean isExternalTransition = false;
		if (launchUri != null) {
			// A launch URI with the app's deep-link scheme counts as an external transition and
			// skips the process comparison.
			isExternalTransition = launchUri.getScheme().equals(DeepLinkMatcher.appScheme);
		}
		// With the version-up flag set, only the current process id is recorded and the restart
		// check is skipped.
		if (versionUpState) {
			SharedPreferences.Editor editor = versionUp.edit();
			editor.putInt("mainPID", Process.myPid());
			editor.apply();
			return;
		}
		// Restart from the launcher when the state was saved by another process
		if (!isExternalTransition) {
			// Applies only to screens other than the inner store being restored from saved state.
			// For example, a stored id of 1234 with a running id of 5678 means the state came from
			// another process, so the launch intent starts a new task and this task's activities
			// are finished.
			if (!isInnerStore && savedInstanceState != null) {
				int pid = versionUp.getInt("mainPID", -1);
				int runningPid = Process.myPid();
				if (pid > 0) {
					if (pid != runningPid) {
						mRestarting = true;
						Intent mainIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(mainIntent);
						finish();
						setResult(RESULT_CANCELED);
						finishAffinity();
					}
				}
			}
		}
		// Reached on every path that gets past the guards above, including after a restart was
		// started, so the recorded id always matches the process that ran this onCreate.
		SharedPreferences.Editor editor = versionUp.edit();
		editor.putInt("mainPID", Process.myPid());
		editor.apply();
	}

	/**
	 * Removes this activity from the Application's list and unregisters the receiver; screens that
	 * never registered it in onStart throw IllegalArgumentException, which is caught and logged.
	 */
	@Override
	protected void onDestroy() {
		boolean enabled = KReaderLog.enabled;
		if (enabled) {
			KReaderLog.debug(AppStrings.LOG_PREFIX + getClass().getName() + AppStrings.LOG_SUFFIX_DESTROY);
		}
		((ApplicationStatus) getApplication()).removeActivity(this);
		try {
			unregisterReceiver(mGalnorexReceiver);
		} catch (IllegalArgumentException e) {
			enabled = KReaderLog.enabled;
			if (enabled) {
				KReaderLog.warn("[KreaderActivity] GalnorexBroadcastReceiver is not registerd.");
			}
		}
		super.onDestroy();
		// The shared DialogUtils dialog is dismissed only when the app is no longer in the
		// foreground.
		boolean isForeground = LoginPrompts.isAppInForeground(this);
		if (isForeground) {
			return;
		}
		DialogUtils.dismissCurrent();
	}

	@Override
	protected void onPause() {
		super.onPause();
		boolean enabled = KReaderLog.enabled;
		if (enabled) {
			KReaderLog.debug(AppStrings.LOG_PREFIX + getClass().getName() + AppStrings.LOG_SUFFIX_PAUSE);
		}
		// Each pause switches the auto-sync receiver out of test mode.
		AutoSyncBookshelfReceiverUtil.setTestMode(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While theme settings are active the rest of resume is skipped, including the timer
		// reset.
		boolean enabled = ChooseThemeSettingsActivity.isActive;
		if (enabled) {
			return;
		}
		mPeriodicTask.reset();
		// checkCurrentScreen needs mCurrentClassName from onCreate and may start syncs or send
		// pending notes.
		checkCurrentScreen();

		boolean isAuthenticated = LoginState.needsLogin(this);
		if (!isAuthenticated) {
			return;
		}

		// The refresh task starts only on the four list and preference screens, and only when
		// LoginState.needsLogin returns true.
		boolean isInBookList = getClass().getName().equals(MyBookListActivity.class.getName());
		if (!isInBookList) {
			isInBookList = getClass().getName().equals(BookshelfViewPagerActivity.class.getName());
		}
		if (!isInBookList) {
			isInBookList = getClass().getName().equals(ApplicationPreferenceActivity.class.getName());
		}
		if (!isInBookList) {
			isInBookList = getClass().getName().equals(BookshelfListActivity.class.getName());
		}
		if (!isInBookList) {
			return;
		}
		ExclusiveTask.start(this, false, new ExclusiveTask.ResultListener() {
			@Override
			public void onResult(ApiResultCode result) {
				switch (result) {
					case SUCCESS:
						KReaderLog.debug("WebtoonListRefreshService SUCCESS");
						// Result toasts appear only in the staging configuration; other builds
						// just log.
						if (!BuildVariant.isStgConfig()) {
							return;
						}
						Toast.makeText(KreaderBaseActivity.this, "webtoon情報更新に成功しました", Toast.LENGTH_SHORT).show();
						break;
					case NETWORK_ERROR:
						KReaderLog.debug("WebtoonListRefreshService NETWORK_ERROR");
						if (!BuildVariant.isStgConfig()) {
							return;
						}
						Toast.makeText(KreaderBaseActivity.this, "webtoon情報更新に失敗しました(オフライン)", Toast.LENGTH_SHORT).show();
						break;
					case UNEXPECTED_ERROR:
						KReaderLog.debug("WebtoonListRefreshService UNEXPECTED_ERROR");
						if (!BuildVariant.isStgConfig()) {
							return;
						}
						Toast.makeText(KreaderBaseActivity.this, "webtoon情報更新に失敗しました", Toast.LENGTH_SHORT).show();
						break;
					case ALREADY_REGISTERED:
						KReaderLog.debug("WebtoonListRefreshService ALREADY_REGISTERED");
						break;
					default:
						break;
				}
			}
		});
	}

	/**
	 * Applies the theme, registers the download receiver and runs the startup flow, then restores
	 * orientation and starts subscription checks, purchase recovery and log sending. While theme
	 * settings are active only the startup flow and analytics run.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		boolean enabled = KReaderLog.enabled;
		if (enabled) {
			KReaderLog.debug(AppStrings.LOG_PREFIX + getClass().getName() + AppStrings.LOG_SUFFIX_START);
		}
		ThemeUtils.applyThemeMode(this);
		boolean isThemeActive = ChooseThemeSettingsActivity.isActive;
		if (isThemeActive) {
			runStartupFlow();
			if (Notifier.skipNotify) {
				GoogleAnalytics.getInstance(this).reportActivityStart(this);
			}
			return;
		}
		// The login screen stops here, before any receiver, broadcast or startup flow.
		boolean isLogin = getClass().getName().equals(LoginActivity.class.getName());
		if (isLogin) {
			return;
		}
		boolean isContentsList = getClass().getName().equals(MyBookListActivity.class.getName());
		if (!isContentsList) {
			isContentsList = getClass().getName().equals(BookshelfViewPagerActivity.class.getName());
		}
		if (!isContentsList) {
			isContentsList = getClass().getName().equals(ApplicationPreferenceActivity.class.getName());
		}
		if (!isContentsList) {
			isContentsList = getClass().getName().equals(BookshelfListActivity.class.getName());
		}
		if (!isContentsList) {
			isContentsList = getClass().getName().equals(InnerStoreActivity.class.getName());
		}
		if (!isContentsList) {
			isContentsList = getClass().getName().equals(PageViewActivity.class.getName());
		}
		if (!isContentsList) {
			isContentsList = getClass().getName().equals(ContinuationsPurchaseActivity.class.getName());
		}
		if (!isContentsList) {
			isContentsList = getClass().getName().equals(PreviousFlipperActivity.class.getName());
		}
		if (!isContentsList) {
			isContentsList = getClass().getName().equals(BookDetailViewActivity.class.getName());
		}
		if (!isContentsList) {
			isContentsList = getClass().getName().equals(FinishReadingActivity.class.getName());
		}
		// Screens in the list above do not register the receiver; onDestroy relies on its catch
		// for them.
		if (!isContentsList) {
			IntentFilter mFilter = new IntentFilter(jp.galnorex.kreader.android.epub.support.DownloadActionReceiver.ACTION_GALNOREX);
			registerReceiver(mGalnorexReceiver, mFilter, 4);
		}

		boolean isLogPost = getClass().getName().equals(BaseStoreActivity.class.getName());

		if (!isLogPost) {
			isLogPost = getClass().getName().equals(InnerStoreActivity.class.getName());
		}
		if (!isLogPost) {
			isLogPost = getClass().getName().equals(GooglePlaySubscPaymentActivity.class.getName());
		}
		if (!isLogPost) {
			isLogPost = getClass().getName().equals(SplashActivity.class.getName());
		}
		// Every screen except the store, inner store, subscription payment and splash screens
		// sends the disconnect broadcast on start.
		if (!isLogPost) {
			Intent disconnect = new Intent(jp.galnorex.kreader.android.epub.support.DownloadActionReceiver.ACTION_GPP_DISCONNECT);
			sendBroadcast(disconnect);
		}
		// Consumes a pending refresh request: when set, this start skips the startup flow once and
		// clears the flag.
		if (!mNeedsRefresh) {
			runStartupFlow();
		} else {
			setNeedsRefresh(false);
		}
		// When rotation mode is off the mode stored by lockOrientation is reapplied; otherwise
		// orientation is left unspecified.
		try {
			boolean isRotationLocked = getViewerSettings().isRotationModeOfScreen();
			if (!isRotationLocked) {
				setRequestedOrientation(getViewerSettings().getScreenMode());
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		} catch (IllegalStateException e) {

		}

		if (Notifier.skipNotify) {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}

		// Subscription checks run only on the listed screens, and only when either foreground
		// check reports true.
		boolean isProgressiveUi = AppPreferences.isActivityForeground(this) || LoginPrompts.isAppInForeground(this);

		if (isProgressiveUi) {
			boolean isSubscriptionScreen = this instanceof BookshelfViewPagerActivity;

			if (!isSubscriptionScreen) {
				isSubscriptionScreen = this instanceof MyBookListActivity;
			}
			if (!isSubscriptionScreen) {
				isSubscriptionScreen = this instanceof ApplicationPreferenceActivity;
			}
			if (!isSubscriptionScreen) {
				isSubscriptionScreen = this instanceof InnerStoreActivity;
			}
			if (!isSubscriptionScreen) {
				isSubscriptionScreen = this instanceof PageViewActivity;
			}
			if (!isSubscriptionScreen) {
				isSubscriptionScreen = this instanceof PreviousFlipperActivity;
			}
			if (!isSubscriptionScreen) {
				isSubscriptionScreen = this instanceof ContinuationsPurchaseActivity;
			}

			if (isSubscriptionScreen) {
				checkSubscription();
			}
		}

		// Purchase recovery: the bookshelf list runs it unless sSkipPaymentCheck is set, without
		// clearing the flag; the preferences and bookshelf pager screens always run it; my-books
		// and inner store consume the flag in place of one run; other screens skip it.
		if (AppPreferences.isActivityForeground(this) || LoginPrompts.isAppInForeground(this)) {
			if (this instanceof BookshelfListActivity) {
				if (!sSkipPaymentCheck) {
					new PurchaseRetryHandler(this, new PurchaseRetryHandler.PaymentFinishListener() {
						@Override
						public void onFinished() {
						}
					}).startPurchaseRecovery();
				}
			} else if (!(this instanceof MyBookListActivity)
					&& !(this instanceof InnerStoreActivity)) {
				if (this instanceof ApplicationPreferenceActivity
						|| this instanceof BookshelfViewPagerActivity) {
					new PurchaseRetryHandler(this,
							new PurchaseRetryHandler.PaymentFinishListener() {
								@Override
								public void onFinished() {
								}
							}).startPurchaseRecovery();
				}
			} else if (sSkipPaymentCheck) {
				sSkipPaymentCheck = false;
			} else {
				new PurchaseRetryHandler(this,
						new PurchaseRetryHandler.PaymentFinishListener() {
							@Override
							public void onFinished() {
							}
						}).startPurchaseRecovery();
			}
		}
		// A stored subscription timeout log is sent on every start until it is no longer present.
		if (AppPreferences.getSubscriptionTimeoutLog(this) != null) {
			new LogSendTask(this).execute(new Void[0]);
		}
	}

	/**
	 * When the app leaves the foreground, sets the activity-foreground preference and, with a
	 * network and sEnabled on, retries all pending reading-note syncs.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		boolean enabled = KReaderLog.enabled;
		if (enabled) {
			KReaderLog.debug(AppStrings.LOG_PREFIX + getClass().getName() + AppStrings.LOG_SUFFIX_STOP);
		}
		if (Notifier.skipNotify) {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
		boolean isForeground = LoginPrompts.isAppInForeground(this);
		if (isForeground) {
			return;
		}
		// This preference feeds the foreground checks that onStart uses for subscription checks
		// and purchase recovery.
		AppPreferences.setActivityForeground(this, Boolean.TRUE);
		if (enabled) {
			KReaderLog.debug("Activity onStop :" + AppPreferences.isActivityForeground(this));
		}
		boolean isNetwork = NetworkUtils.isNetworkAvailable(this);
		if (!isNetwork) {
			return;
		}
		boolean syncEnabled = KreaderBaseActivity.sEnabled;
		if (!syncEnabled) {
			return;
		}
		ReadingNotesSyncTask.startRetryAll(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		boolean enabled = KReaderLog.enabled;
		if (!enabled) {
			return;
		}
		KReaderLog.debug(AppStrings.LOG_PREFIX + getClass().getName() + AppStrings.LOG_SUFFIX_FOCUS);
	}

	/**
	 * Completion hook for showPurchaseOptions, called once the dialog is skipped or one of its
	 * buttons is pressed.
	 */
	public interface ActionCallback {
		public abstract void onFinished();
	}
}
