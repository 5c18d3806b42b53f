/*
 * Runs a service that reacts to a subscription push: it downloads the member's reserved books in
 * the background and posts notifications about them. onStartCommand sets up the shared
 * notification builder, shows the status notification (id 11), registers the receivers and saves
 * the pushed notice. When the stored member id matches, it calls checkReservedDownloads, directly
 * if the screen is in the foreground and otherwise after a minimum-version check.
 * checkReservedDownloads fetches reservation ids, filters the books, and then either parks their
 * ids in the static pendingIds or starts downloads counted by the static pendingCount. Download
 * callbacks reach handleBookStatus through DownloadActionReceiver, and when the batch ends, finish
 * notifications tagged with the class name are posted under random ids.
 */
package jp.galnorex.kreader.android.epub.support;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import app.bookshelf.ui.BookInfoSource;
import app.db.BookDatabase;
import app.db.BookInfoDao;
import app.db.BookshelfStore2;
import app.db.DatabaseHelper;
import app.db.DownloadNoticeDao;
import app.dialog.LayoutModes;
import app.subscription.DatedName;
import app.subscription.BookNotice;
import app.subscription.SubscriptionManager;
import app.subscription.SubscriptionNoticeTask;
import app.sync.BookEntry;
import app.sync.ProductInfo;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.BookListActivity;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfListActivity;

import util001.framework.init.AppStrings;

public class PushNotificationSubscDownloadService extends Service implements DownloadActionReceiver.DownloadListener {
    /**
     * The fully qualified class name tags every finish notification, so isOwnNotification and
     * cancelNotification can tell them apart from the untagged status notification with id 11.
     */
    private static final String notificationTag = PushNotificationSubscDownloadService.class.getName();
    /**
     * Counts the downloads in the current batch that still await a callback. It is set in
     * checkReservedDownloads, lowered by handleBookStatus and reset to 0 when Wi-Fi is lost.
     */
    public static int pendingCount = 0;
    /**
     * Holds the versions of books that were not downloaded: failed ones, and ones deferred because
     * the screen was in the foreground. It stays null until onCreate or initialize runs, each of
     * which replaces it, and takePendingIds drains it.
     */
    public static LinkedList pendingIds = null;
    private Context context;
    /**
     * Holds the books of the current download batch; downloadingBooks collects the ones that
     * completed. Both lists are cleared when a batch ends.
     */
    private LinkedList reservedBooks;
    private LinkedList downloadingBooks;
    /**
     * The receiver is built with this service as its listener, so each broadcast it handles
     * arrives in one of the onDownload callbacks below.
     */
    private DownloadActionReceiver downloadStatusReceiver = new DownloadActionReceiver(this);
    /**
     * This builder is null until onStartCommand creates it, and it is reused for every
     * notification, so settings such as the content intent carry over from one post to the next.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Parsed from the memberId extra; when that extra is missing or not a number, the field keeps
     * its earlier value, which starts at 0.
     */
    private int memberId;
    private BookNotice downloadInfo;
    /**
     * Below Android S, the stop broadcast makes the service leave the foreground; from S on,
     * stopForegroundNotification does nothing.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("jp.galnorex.kreader.android.epub.SEND_STOP_SERVICE".equals(intent.getAction())) {
                stopForegroundNotification();
            }
        }
    };

    /**
     * Removes one finish notification by its id. Because the tag must match, this can never remove
     * the untagged status notification.
     */
    public static void cancelNotification(NotificationManager notificationManager, Integer notificationId) {
        cancelById(notificationManager, notificationId);
    }

    private static void cancelById(NotificationManager notificationManager, Integer id) {
        notificationManager.cancel(notificationTag, id);
    }

    public static boolean isOwnNotification(StatusBarNotification sbn) {
        return matchesTag(sbn);
    }

    /**
     * Cancels the status notification, then passes every active notification through
     * SubscNotificationFilter, maps it with NotificationIdMapper and hands it to
     * SubscNotificationConsumer. Any exception is swallowed, which stops the rest of the
     * cancelling.
     */
    public static void cancelAllNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            notificationManager.cancel(11);

            Arrays.stream(notificationManager.getActiveNotifications())
                .filter(new SubscNotificationFilter())
                .map(new NotificationIdMapper())
                .forEach(new SubscNotificationConsumer(notificationManager));
        } catch (Exception e) {

        }
    }

    private static boolean matchesTag(StatusBarNotification sbn) {
        return notificationTag.equals(sbn.getTag());
    }

    /**
     * The NotificationManager is fetched before the checks; an empty or null message or title
     * returns without posting anything.
     */
    private void postNotification(String message, String title) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (EpubTextUtils.isNullOrEmpty(message)) return;
		if (EpubTextUtils.isNullOrEmpty(title)) return;

		notificationBuilder.setTicker(message);
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setContentText(message);

        // Before Android S the status notification belongs to the foreground service, so it is
        // removed by leaving the foreground. From S on, it was posted as a plain notification and
        // is cancelled by its id, 11.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            notificationManager.cancel(11);
        }

        // A fresh random id in the range 0 to Integer.MAX_VALUE minus 1 makes each post a separate
        // notification, so earlier finish notifications stay visible.
        Random random = new Random();
		int nid = random.nextInt(Integer.MAX_VALUE);

        notificationManager.notify(notificationTag, nid, notificationBuilder.build());
	}

	@Override
	public void onDownloadComplete(String uuid, BookEntry book) {
        // Mode 0 marks the book as completed, so it goes into downloadingBooks and gets a database
        // record.
        handleBookStatus(uuid, 0);
	}

    @Override
    public void onDownloadStart(String uuid) {

    }

    @Override
    public void onDownloadCancel(String uuid) {

    }

    @Override
    public void onDownloadCancelComplete(String uuid, BookEntry book) {
        // Mode 2 only lowers the count; the book goes neither into downloadingBooks nor into
        // pendingIds.
        handleBookStatus(uuid, 2);
    }

    @Override
    public void onDownloadFailedForMaintenance(String uuid, BookEntry book) {
        // A failure during maintenance is handled like any other failure, so the book's version is
        // kept in pendingIds.
        handleBookStatus(uuid, 1);
    }

    @Override
    public void onDownloadFailed(String uuid, BookEntry book) {
        handleBookStatus(uuid, 1);
    }

    /**
     * Applies one download callback to the reserved batch. mode 0 means completed, 1 failed
     * (including maintenance), 2 cancel finished. Only the first reserved book whose version
     * equals uuid is counted, and pendingCount drops only for such a match, so callbacks for other
     * downloads change nothing but the finished entry's removal.
     */
    private void handleBookStatus(String uuid, int mode) {
        // The finished entry is removed before the batch checks, so this happens even when no
        // batch is active.
        BookDownloadManager.removeFinishedEntry(uuid, ProductInfo.ProductType.PRODUCT_NORMAL_BOOK);

        if (reservedBooks == null) {
        	return;
        }
        int total = reservedBooks.size();

        if (total == 0) {
        	return;
        }

        for (Iterator it = reservedBooks.iterator(); it.hasNext(); ) {
            BookInfoSource book = (BookInfoSource) it.next();

            // The loop stops at the first book whose version matches, so a duplicate entry is
            // counted only once per callback.
            if (book.getVersion().equals(uuid)) {
                if (mode == 0) {
                    downloadingBooks.add(book);

                    // A completed book gets a DatedName stamped with the current time; the row is
                    // updated if the uuid already exists and inserted otherwise.
                    SQLiteOpenHelper h = DatabaseHelper.getInstance(context);
                    SQLiteDatabase b = h.getWritableDatabase();
                    BookInfoDao dao = new BookInfoDao(b);
                    DatedName dn = new DatedName(uuid);
                    Date now = new Date(System.currentTimeMillis());
                    dn.setDate(now);

                    boolean isExists = dao.exists(uuid);
                    if (isExists) {
                        dao.update(dn);
                    } else {
                        dao.insert(dn);
                    }
                } else if (mode == 1) {
                    // The failed book's version is kept so it can later be read through
                    // takePendingIds.
                    pendingIds.add(book.getVersion());
                }

                pendingCount--;

                break;
            }
        }

        // Wi-Fi is checked after every callback. Without it, every reserved book's download is
        // cancelled and pendingCount is set to 0, so the end-of-batch handling below runs at once.
        if (!PushNotificationDownloadService.isWifiAvailable(context)) {
            for (Iterator it = reservedBooks.iterator(); it.hasNext(); ) {
                BookInfoSource book = (BookInfoSource) it.next();

                BookDownloadManager.cancelWithListener(book.getVersion(), ProductInfo.ProductType.PRODUCT_NORMAL_BOOK, context);
            }
            pendingCount = 0;
        }

        // While downloads remain, each completion posts its own finish notification right away;
        // failures and cancellations only wait.
        if (pendingCount > 0) {
            if (mode == 0) {
                showDownloadFinishNotification(true, uuid);
            }
            return;
        }

        // Once the batch is over, nothing is posted while the screen is in the foreground or when
        // no book completed; the lists are simply cleared.
        boolean isForeground = LoginPrompts.isScreenOnInForeground(context);
        if (isForeground) {
            reservedBooks.clear();
            downloadingBooks.clear();
            return;
        }

        boolean isEmpty = downloadingBooks.isEmpty();
        if (isEmpty) {
            reservedBooks.clear();
            downloadingBooks.clear();
            return;
        }

        // For example, with two reserved books: A completes, pendingCount goes from 2 to 1 and A's
        // notification is posted; B then fails, pendingCount reaches 0, and because the last mode
        // is 1 the call passes null, so no notice is read and the foreground state just ends.
        showDownloadFinishNotification(true, mode == 0 ? uuid : null);
        reservedBooks.clear();
        downloadingBooks.clear();
	}

    // The link is built from the given notice.
    private Uri buildReadUri(BookNotice notice) {
        String key = "ksubscription_read";
        int id = memberId;
        String uuid = notice.getBookTitle();
        String epubUri = notice.getBookCover();
        String hl = notice.getBookUrl();
        String fmt = "%s://%s?id=%s&uuid=%s&uri=%s&hl=%s";

        return Uri.parse(String.format(fmt, DeepLinkMatcher.appScheme, key, id, uuid, epubUri, hl));
    }

    /**
     * Shows a notification that the download has finished.
     */
    private void showDownloadFinishNotification(boolean isSubscription, String uuid) {
		// These settings apply to every branch below, because the builder is shared.
		notificationBuilder.setSmallIcon(R.drawable.notify_ic_galnorex);
		notificationBuilder.setWhen(System.currentTimeMillis());
		notificationBuilder.setAutoCancel(true);

        // Only the foreground branch of checkReservedDownloads passes false; this posts one
        // generic download-finished notification that opens the bookshelf.
        boolean isViewer = LoginPrompts.isScreenOnInForeground(context);
        if (isViewer && !isSubscription) {
		    String title = context.getString(R.string.library_download_title);
		    String message = context.getString(R.string.push_notification_download_finish);

			// A random request code together with FLAG_CANCEL_CURRENT gives each notification its
			// own PendingIntent, so taps on older notifications keep their own extras.
			int requestCode  = new Random().nextInt(Integer.MAX_VALUE);
			Intent intent = new Intent();
            BookListActivity.clearSavedPosition(context);
        	intent.setClass(context, BookshelfListActivity.class);
        	intent.putExtra("jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.ShowActivity", MyBookListActivity.class);
			intent.putExtra("jp.galnorex.kreader.android.epub.FROM_NOTIFICATION", true);
            intent.putExtra("ExitViewer", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			notificationBuilder.setContentIntent(pendingIntent);

			postNotification(message, title);
			stopForegroundNotification();

            return;
        }

        // The foreground state is checked again. If the screen is in the foreground, no per-book
        // notification is posted and only the foreground state ends.
        isViewer = LoginPrompts.isScreenOnInForeground(context);
        if (isViewer) {
            stopForegroundNotification();

            return;
        }

        // A null uuid, which comes from a batch that ended on a failure or a cancellation, skips
        // straight to stopping the foreground state.
        if (isSubscription && uuid != null) {
    	try {
    		SQLiteOpenHelper h = DatabaseHelper.getInstance(context);
    		SQLiteDatabase b = h.getWritableDatabase();
    		DownloadNoticeDao dao = new DownloadNoticeDao(b);
    		// These are the notices stored for this uuid by saveSubscriptionRecord. Entries with a
    		// bookTitle already seen are skipped, so each distinct bookTitle gets at most one
    		// notification.
    		List<BookNotice> notices = dao.findByUuid(uuid);
    		if (notices != null) {
    		String title = context.getString(R.string.library_download_title);
    		List<String> completedBooks = new ArrayList<>();

			for (BookNotice notice : notices) {
				boolean isCompleted = completedBooks.contains(notice.getBookTitle());
				if (isCompleted) {
					continue;
				}
				completedBooks.add(notice.getBookTitle());

				// The message shows getBookId, which holds the pushed titleName.
				String message = context.getString(R.string.subscription_download_title, notice.getBookId());

		    	Intent intent = new Intent();

	            BookListActivity.clearSavedPosition(context);

	        	intent.setClass(context, BookshelfListActivity.class);
	        	intent.putExtra("jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.ShowActivity", MyBookListActivity.class);
				intent.putExtra("jp.galnorex.kreader.android.epub.FROM_NOTIFICATION", true);
	            intent.putExtra("ExitViewer", true);
            	intent.putExtra("StartReadingBook", true);
            	intent.putExtra("ContinuedBookUuid", notice.getBookTitle());
            	// The read link built from the notice is attached, so tapping can lead straight to
            	// the book through the deep link.
            	intent.putExtra("intent_key_galnorex3", buildReadUri(notice));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		        Random random = new Random();
				int requestCode = random.nextInt(Integer.MAX_VALUE);

				PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				notificationBuilder.setContentIntent(pendingIntent);

				postNotification(message, title);
			}
    		}
		} catch (Exception e) {
			// An error in reading the database or building the notifications is only logged; the
			// foreground state is still ended below.
			if (KReaderLog.enabled) KReaderLog.debug("kadokawaSubscription download finish notification exception.");
		}
        }

		stopForegroundNotification();
    }

    /**
     * Shows the download status notification.
     */
    private void showForegroundNotification() {
		notificationBuilder.setSmallIcon(R.drawable.notify_ic_galnorex);
		notificationBuilder.setWhen(System.currentTimeMillis());
		notificationBuilder.setAutoCancel(true);

		String title = context.getString(R.string.library_download_title);
    	boolean isViewerForeground = LoginPrompts.isScreenOnInForeground(context);
        // The text says finished when the screen is in the foreground and ongoing otherwise.
        String message = isViewerForeground ? context.getString(R.string.push_notification_download_finish) : context.getString(R.string.push_notification_download_ongoing);
        notificationBuilder.setTicker(message);
        notificationBuilder.setContentTitle(title);
		notificationBuilder.setContentText(message);

		// Open the activity when the user taps the notification
        Intent intent = new Intent();
        Random random = new Random();
        int requestCode = random.nextInt(Integer.MAX_VALUE);

        BookListActivity.clearSavedPosition(context);

        intent.setClass(context, BookshelfListActivity.class);
        intent.putExtra("jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.ShowActivity", BookshelfListActivity.class);
        intent.putExtra("jp.galnorex.kreader.android.epub.FROM_NOTIFICATION", true);
        intent.putExtra("DownloadNotice", true);
        intent.putExtra("ExitViewer", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder.setContentIntent(pendingIntent);

        // The notification is neither ongoing and cancels itself when tapped, so the user can
        // dismiss it while downloads run.
        notificationBuilder.setOngoing(false);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Before Android S the service is promoted to the foreground with this notification as id
        // 11. From S on, the same id is only posted as a plain notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            startForeground(11, notificationBuilder.build());
        } else {
            notificationManager.notify(11, notificationBuilder.build());
        }
    }

    /**
     * Below Android S, the notification is removed if the screen is in the foreground and detached
     * otherwise, which leaves it visible after the service leaves the foreground. From S on, this
     * does nothing.
     */
    private void stopForegroundNotification() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            boolean isScreenForeground = LoginPrompts.isScreenOnInForeground(context);
            if (isScreenForeground) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(STOP_FOREGROUND_DETACH);
            }
        }
    }

	@Override
	public IBinder onBind(Intent intent) {
		// We don't provide binding, so return null
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (KReaderLog.enabled) KReaderLog.debug("PushNotificationKadokawaSubscriptionDownloadService.onCreate()");

    	// Any pendingIds that were not taken yet are dropped here, because a new list replaces the
    	// shared one.
    	context = getApplicationContext();
        reservedBooks = new LinkedList();
        downloadingBooks = new LinkedList();
        pendingIds = new LinkedList();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (KReaderLog.enabled) KReaderLog.info("PushNotificationKadokawaSubscriptionDownloadService.onDestroy()");

        // The receivers were registered on the application context, so they are unregistered there.
        try {
        	// An IllegalArgumentException, which means the receiver is not registered, is ignored
        	// so that the second unregister still runs.
        	context.unregisterReceiver(downloadStatusReceiver);
        } catch (IllegalArgumentException e) { }
        try {
        	context.unregisterReceiver(stopReceiver);
        } catch (IllegalArgumentException e) { }
	}

    /**
     * Does the same setup as onCreate but with a context from the caller, and it also replaces the
     * shared pendingIds.
     */
    public void initialize(Context context) {
    	this.context = context;
        reservedBooks = new LinkedList();
        downloadingBooks = new LinkedList();
        pendingIds = new LinkedList();
    }

    @Override
    public void onDownloadAddList(String uuid) {

    }

    @Override
    public void onDownloadCompleteViewReservation(BookInfoSource book) {

    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // The channel is created before the builder that uses its id, and the status notification
        // is shown before any work starts.
        BookAdapter appInfoAdapter = new BookAdapter(context);
        appInfoAdapter.createNotificationChannel();
        notificationBuilder = new NotificationCompat.Builder(context, BookAdapter.getChannelId());

        showForegroundNotification();

        IntentFilter filter = new IntentFilter(DownloadActionReceiver.ACTION_GALNOREX);
        // Both receivers are registered with RECEIVER_NOT_EXPORTED, so only broadcasts from this
        // app reach them.
        context.registerReceiver(downloadStatusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        IntentFilter stopFilter = new IntentFilter("jp.galnorex.kreader.android.epub.SEND_STOP_SERVICE");
        context.registerReceiver(stopReceiver, stopFilter, Context.RECEIVER_NOT_EXPORTED);

        if (KReaderLog.enabled) KReaderLog.debug("PushNotificationKadokawaSubscriptionDownloadService.onStartCommand() id " + startId + ": " + intent);
		final String uuid = intent.getStringExtra("uuid");
        String titleName = intent.getStringExtra("titleName");
        String uri = intent.getStringExtra("uri");
        String hl = intent.getStringExtra("hl");
        String mid = intent.getStringExtra("memberId");
		if (mid != null && !mid.isEmpty()) {
			try {
                //	 文字列から数値に変換
                memberId = Integer.parseInt(mid);
            } catch (NumberFormatException e) {
                if (KReaderLog.enabled) KReaderLog.debug("PushNotificationKadokawaSubscriptionDownloadService.onStartCommand() int\u306b\u5909\u63db\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f");
            }
        } else {
            if (KReaderLog.enabled) KReaderLog.debug("PushNotificationKadokawaSubscriptionDownloadService.onStartCommand() 文字列が空またはnullです");
        }

        try {
            SubscriptionManager subsMgr = new SubscriptionManager();

            // The notice is saved before the member check, so it is stored even when the push is
            // for another member.
            // BookNotice keeps uuid, title, uri and hl in its bookTitle, bookId, bookCover and bookUrl
            // fields, in that order, as DownloadNoticeDao stores and reads them.
            downloadInfo = new BookNotice(uuid, titleName, uri, hl);
            subsMgr.saveSubscriptionRecord(context, downloadInfo);
            // The value from LayoutModes.getLayoutMode is compared with the pushed memberId; if
            // they differ, no reservation check runs.
            int userId = LayoutModes.getLayoutMode(context);

            if (userId == memberId) {
                boolean isViewer = LoginPrompts.isScreenOnInForeground(context);
                if (isViewer) {
                    checkReservedDownloads(uuid);
                } else {
                    MinimumVersionCheckTask minimumVersionCheckTask = new MinimumVersionCheckTask(context, new MinimumVersionCheckTask.ResultCallback() {
                        @Override
                        public void onSuccess() {
                            checkReservedDownloads(uuid);
                        }

                        @Override
                        public void onFailure() {
                            if (KReaderLog.enabled) KReaderLog.error("PushNotificationKadokawaSubscriptionDownloadService : under minimum version.");
                            // If the version check fails, the only action is to detach the status
                            // notification below Android S; no download starts.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                                stopForeground(STOP_FOREGROUND_DETACH);
                            }
                        }
                    });
                    minimumVersionCheckTask.executeOnThreadPool(new Void[0]);
                }
            }

            // Only the worker's thread waits for the started tasks; the main thread, where they
            // report back, is never held.
            if (Looper.myLooper() != Looper.getMainLooper()) Thread.sleep(5000);
        } catch (Exception e) {
            if (KReaderLog.enabled) KReaderLog.debug("kadokawaSubscription download service onStartCommand exception.");
        }

		// With START_NOT_STICKY, the system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

    private void checkReservedDownloads(String uuid) {
        if (KReaderLog.enabled) KReaderLog.info("Check reservation-download : start (" + uuid + AppStrings.closeParen);

        try {
            SQLiteOpenHelper helper = DatabaseHelper.getInstance(context);
            BookshelfStore2 db = new BookDatabase(helper.getWritableDatabase());
            // If the pushed book is already available on the device, its finish notification is
            // posted at once; the reservation lookup still runs afterwards.
            BookInfoSource book = db.findBook(uuid);
            if (book != null && book.isAvailable(context)) {
        		showDownloadFinishNotification(true, uuid);
            }

            // The task reports back asynchronously; each path that finds nothing to download ends
            // the foreground state.
            SubscriptionNoticeTask.start(context, uuid, new SubscriptionNoticeTask.NoticeCallback() {
                @Override
                public void onError() {
                    if (KReaderLog.enabled) KReaderLog.error("Check reservation-download : failed");

                    stopForegroundNotification();
                }

                @Override
                public void onSuccess(List result) {
                    if (KReaderLog.enabled) KReaderLog.info("Check reservation-download : found " + result.size() + " reservation books");

                    if (result.size() > 0) {
                        for (Object item : result) {
                            // Each result item is taken as a book id string and looked up in the
                            // bookshelf database; ids with no matching book are skipped.
                            String textId = (String) item;
                            BookInfoSource book = db.findBook(textId);

                            if (book != null) {
                                if (KReaderLog.enabled) KReaderLog.debug(book.getTitle());

                                // Books already available are skipped, as are books whose
                                // description passes StatusCodes.isValidCode while safe-search
                                // mode is on.
                                if (book.isAvailable(context)) {
                                    continue;
                                }

                                boolean isEnabled = AppPreferences.isSafeSearchModeState(context);
                                if (isEnabled) {
                                    String categoryText = book.getDescription();
                                    boolean isAdult = StatusCodes.isValidCode(categoryText);
                                    if (isAdult) {
                                        if (KReaderLog.enabled) KReaderLog.info("Check reservation-download : found adult book : " + book.getTitle());

                                        continue;
                                    }
                                }

								reservedBooks.add(book);
                            }
                        }

                        if (KReaderLog.enabled) KReaderLog.debug("Check reservation-download : found " + reservedBooks.size() + " reservation download");

                        if (reservedBooks.size() > 0) {
                            boolean isForeground;

                            isForeground = LoginPrompts.isScreenOnInForeground(context);
                            // In the foreground, the reserved versions move to pendingIds for
                            // later, the batch is emptied and one generic notification is posted
                            // instead of downloading.
                            if (isForeground) {
                                for (Iterator it = reservedBooks.iterator(); it.hasNext(); ) {
                                    BookInfoSource book = (BookInfoSource) it.next();

                                    pendingIds.add(book.getVersion());
                                }

                                reservedBooks.clear();

                                showDownloadFinishNotification(false, null);
                            } else {
								// The saved filePath preference chooses the storage: type 0 gives
								// internal storage, 1 gives custom storage and any other value
								// gives system storage.
								String fileSelect = context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                                        .getString("filePath", "");

                                int storageType = SdCardUtil.storageTypeOf(fileSelect);
                                FontStorageType fontStorageType;
                                switch (storageType) {
                                case 0:
                                    fontStorageType = FontStorageType.INTERNAL_STORAGE;
                                    break;
                                case 1:
                                    fontStorageType = FontStorageType.CUSTOM_STORAGE;
                                    break;
                                default:
                                    fontStorageType = FontStorageType.SYSTEM_STORAGE;
                                    break;
                                }

								// The count covers every reserved book, including the ones the
								// loop below skips because they are available or selected.
								pendingCount = reservedBooks.size();
								KReaderLog.info("Check reserveCount : found reservation-download task : " + pendingCount);

                                IntentFilter downloadFilter = new IntentFilter(DownloadActionReceiver.ACTION_GALNOREX);
                                context.registerReceiver(downloadStatusReceiver, downloadFilter, Context.RECEIVER_NOT_EXPORTED);

                                for (Iterator it = reservedBooks.iterator(); it.hasNext(); ) {
                                    BookInfoSource book = (BookInfoSource) it.next();

                                    boolean isActive = book.isAvailable(context);
                                    if (isActive) {
                                        continue;
                                    }

                                    // Books whose isSelected is true are not started.
                                    boolean isArchiving = book.isSelected();
                                    if (isArchiving) {
                                        continue;
                                    }

                                    boolean isSample = book.isLocked();
                                    // A locked book is downloaded as a sample product; any other
                                    // book is downloaded as a normal book.
                                    ProductInfo.ProductType productType = isSample ? ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK : ProductInfo.ProductType.PRODUCT_NORMAL_BOOK;

                                    BookEntry entry = new BookEntry(book.getVersion(), book.getCoverPath(), null, null, productType,
										    false, false, fontStorageType, EpubDownloadHelper.getPlanType(context, book), book.isCompleted()
                                    );

                                    // Each entry is marked as selected and as a background
                                    // download before it is handed to BookDownloadManager.
                                    entry.setSelected(true);
                                    entry.setBackground(true);
                                    BookDownloadManager.startDownload(entry, context);
                                }
                            }
                        } else {
                            stopForegroundNotification();
                        }
                    } else {
                        stopForegroundNotification();
                    }
                }
            });
        } catch (Exception e) {
            if (KReaderLog.enabled) KReaderLog.debug("kadokawaSubscription download notice download exception.");
        }
    }

	/**
	 * Returns the pending book ids and clears them.
	 */
	public static List takePendingIds() {
		// A new list is always returned: it is empty if pendingIds was never created, and
		// otherwise it holds a copy made before the shared list is cleared.
		List<String> ret = new ArrayList<String>();
		if (pendingIds == null) {
			return ret;
		}

		ret.addAll(pendingIds);
		pendingIds.clear();
		return ret;
	}
}
