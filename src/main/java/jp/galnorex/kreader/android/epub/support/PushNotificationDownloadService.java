/*
 * Runs a started service that, when a push start command arrives, finds reserved books that are
 * not yet on the device, downloads them and then posts one summary notification for the batch.
 * onStartCommand posts a placeholder notification with id 10 (as the foreground notification
 * before Android 12), registers the download and stop receivers, and compares the intent's
 * memberId extra with LayoutModes.getLayoutMode before it calls checkReservationDownloads. That
 * call runs directly when LoginPrompts.isScreenOnInForeground is true, and otherwise only after a
 * minimum-version check succeeds. checkReservationDownloads fills reservationBooks, sets the
 * static pendingCount and starts the downloads. Each DownloadActionReceiver callback goes through
 * updateBookState, which counts down and calls showNotification once nothing is pending.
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
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import app.bookshelf.ui.BookInfoSource;
import app.db.BookDatabase;
import app.db.BookshelfStore2;
import app.db.DatabaseHelper;
import app.dialog.LayoutModes;
import jp.galnorex.kreader.android.epub.books.BookListActivity;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfListActivity;
import app.book.storage.LoginTask;
import app.sync.BookEntry;
import app.sync.BookmarkSyncTask;
import app.sync.ProductInfo;

public class PushNotificationDownloadService extends Service implements DownloadActionReceiver.DownloadListener {

    /**
     * Number of downloads in the current batch that have not yet reported a result. It is set to
     * the batch size in checkReservationDownloads, lowered by one for each matching terminal
     * callback and set to 0 when Wi-Fi is lost. It is static so that isRunning can read it without
     * an instance.
     */
    public static int pendingCount = 0;
    /**
     * Ids (getVersion values) of books left for later: books whose download failed, and the whole
     * batch when it was found while the screen was on in the foreground. onCreate and initialize
     * replace the list, so ids from an earlier instance are dropped.
     */
    public static LinkedList queuedBookIds;
    /**
     * Summary notifications are posted under this tag, which lets hasServiceTag and cancelByTag
     * tell them apart from the untagged id-10 placeholder.
     */
    private static final String notificationTag = PushNotificationDownloadService.class.getName();
    /**
     * Books whose download completed in the current batch; its size picks the summary text.
     */
    private LinkedList pendingBooks;
    private Context context;
    /**
     * The batch built by checkReservationDownloads; updateBookState matches download callbacks
     * against it by getVersion.
     */
    private LinkedList reservationBooks;
    /**
     * Forwards download broadcasts to the DownloadListener methods of this service.
     */
    private DownloadActionReceiver downloadReceiver = new DownloadActionReceiver(this);
    /**
     * Title and id of the most recently completed book, used in the summary text and the
     * ContinuedBookUuid extra.
     */
    private String bookTitle;
    private String bookId;
    /**
     * Created in onStartCommand and reused by showNotification, so showNotification needs
     * onStartCommand to have run first.
     */
    NotificationCompat.Builder notificationBuilder;
    /**
     * Handles the stop broadcast by removing the placeholder notification or the foreground state.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("jp.galnorex.kreader.android.epub.SEND_STOP_SERVICE")) {
                PushNotificationDownloadService.this.stopServiceNotification();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    public static boolean isOwnNotification(StatusBarNotification notification) {
        return hasServiceTag(notification);
    }

    public static void cancelNotification(NotificationManager notificationManager, Integer identifier) {
        cancelByTag(notificationManager, identifier);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (KReaderLog.enabled) {
            KReaderLog.debug("PushNotificationDownloadService.onCreate()");
        }
        // Receivers and system services go through the application context, not the service
        // itself.
        this.context = getApplicationContext();
        this.reservationBooks = new LinkedList();
        this.pendingBooks = new LinkedList();
        queuedBookIds = new LinkedList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (KReaderLog.enabled) {
            KReaderLog.warn("PushNotificationDownloadService.onDestroy()");
        }
        // the receivers are registered on this.context, so they are unregistered there
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver was never
            // registered, for example when onStartCommand never ran. It is ignored so that the
            // second unregister still runs.
            this.context.unregisterReceiver(this.downloadReceiver);
        } catch (IllegalArgumentException e) {
        }
        try {
            this.context.unregisterReceiver(this.stopReceiver);
        } catch (IllegalArgumentException e2) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The channel is created before the builder, because the builder is given that channel id
        // and Android 8 and later does not show notifications on a channel that does not exist.
        BookAdapter notificationChannels = new BookAdapter(context);
        notificationChannels.createNotificationChannel();
        notificationBuilder = new NotificationCompat.Builder(context, BookAdapter.getChannelId());

        notificationBuilder.setSmallIcon(2131231352);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setAutoCancel(true);

        String titleName = this.context.getString(2131756175);
        String detailText;

        // The text depends on whether LoginPrompts.isScreenOnInForeground is true;
        // showNotification uses the same string in its mode 3.
        if (LoginPrompts.isScreenOnInForeground(this.context)) {
            detailText = this.context.getString(2131756170);
        } else {
            detailText = this.context.getString(2131756171);
        }

        notificationBuilder.setTicker(detailText);
        notificationBuilder.setContentTitle(titleName);
        notificationBuilder.setContentText(detailText);

        Intent localIntent = new Intent();
        // A random request code together with FLAG_CANCEL_CURRENT gives each tap intent its own
        // PendingIntent slot. FLAG_IMMUTABLE is required from Android 12.
        int flag = new Random().nextInt(Integer.MAX_VALUE);
        localIntent.setClass(this.context, BookshelfListActivity.class);
        localIntent.putExtra("jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.ShowActivity", BookshelfListActivity.class);
        localIntent.putExtra("jp.galnorex.kreader.android.epub.FROM_NOTIFICATION", true);
        localIntent.putExtra("DownloadNotice", true);
        localIntent.putExtra("ExitViewer", true);
        localIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, flag, localIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingIntent);

        notificationBuilder.setOngoing(false);

        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(NOTIFICATION_SERVICE);

        // From Android 12 the placeholder is posted as a plain notification; older releases make
        // the service foreground with it. Both use id 10, so the later cancel(10) and
        // stopForeground calls act on the same notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notificationManager.notify(10,
                    notificationBuilder.build());
        } else {
            startForeground(10, notificationBuilder.build());
        }

        IntentFilter downloadFilter = new IntentFilter(DownloadActionReceiver.ACTION_GALNOREX);
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app.
        this.context.registerReceiver(this.downloadReceiver, downloadFilter, Context.RECEIVER_NOT_EXPORTED);

        IntentFilter stopFilter = new IntentFilter("jp.galnorex.kreader.android.epub.SEND_STOP_SERVICE");
        this.context.registerReceiver(this.stopReceiver, stopFilter, Context.RECEIVER_NOT_EXPORTED);

        if (KReaderLog.enabled) {
            KReaderLog.debug("PushNotificationDownloadService.onStartCommand() id " + startId + ": " + intent);
        }
        int internalMode = LayoutModes.getLayoutMode(this.context);
        // A missing or non-numeric memberId extra makes parseInt throw NumberFormatException here.
        int externalMode = Integer.parseInt(intent.getStringExtra("memberId"));
        // When the two values differ, no reservation check is made.
        if (internalMode != externalMode) {
            return START_NOT_STICKY;
        }
        // With the screen on in the foreground, the check runs at once; otherwise the
        // minimum-version check decides whether it runs at all.
        if (LoginPrompts.isScreenOnInForeground(this.context)) {
            checkReservationDownloads();
            return START_NOT_STICKY;
        } else {
            MinimumVersionCheckTask minimumVersionCheckTask = new MinimumVersionCheckTask(this.context, new MinimumVersionCheckTask.ResultCallback() {

                @Override
                public void onSuccess() {
                    PushNotificationDownloadService.this.checkReservationDownloads();
                }

                @Override
                public void onFailure() {
                    // Below the minimum version the placeholder goes away. On Android 12 and later
                    // it is cancelled; before that, DETACH ends the foreground state but leaves
                    // the notification shown.
                    if (KReaderLog.enabled) {
                        KReaderLog.error("PushNotificationDownloadService : under minimum version.");
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        notificationManager.cancel(10);
                    } else {
                        stopForeground(STOP_FOREGROUND_DETACH);
                    }
                }
            });
            minimumVersionCheckTask.checkMinimumVersion(new Void[0]);
            return START_NOT_STICKY;
        }
    }

    /**
     * Resets the same state as onCreate with the given context. notificationBuilder is not set
     * here, so showNotification still depends on onStartCommand.
     */
    public void initialize(Context context) {
        this.context = context;
        this.reservationBooks = new LinkedList();
        this.pendingBooks = new LinkedList();
        queuedBookIds = new LinkedList();
    }

    private static boolean hasServiceTag(StatusBarNotification notification) {
        return notificationTag.equals(notification.getTag());

    }

    private static void cancelByTag(NotificationManager notificationManager, Integer identifier) {
        notificationManager.cancel(notificationTag, identifier);

    }
    /**
     * Cancels the id-10 placeholder and then passes every active notification through the filter,
     * mapper and consumer chain. Any Exception from these calls is swallowed, so callers do not
     * see one.
     */
    public static void clearNotifications(Context context) {
        NotificationManager localNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        try {
            localNotificationManager.cancel(10);
            Arrays.stream(localNotificationManager.getActiveNotifications())
                    .filter(new NotificationFilter())
                    .map(new NotificationIdMapper())
                    .forEach(new DownloadNotificationConsumer(localNotificationManager));
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Progress callbacks with empty bodies change no state; only the terminal callbacks below
     * update the batch.
     */
    @Override
    public void onDownloadCompleteViewReservation(BookInfoSource bookInfoSource) {
    }

    @Override
    public void onDownloadAddList(String str) {
    }

    @Override
    public void onDownloadCancel(String str) {
    }

    @Override
    public void onDownloadCancelComplete(String str, BookEntry paramBookEntry) {
        // Result codes for updateBookState: 0 means completed, 1 means failed (maintenance
        // included), and 2 means the cancel finished. Code 2 adds the book to no list but still
        // counts it as reported.
        updateBookState(str, 2);
    }

    @Override
    public void onDownloadComplete(String str, BookEntry paramBookEntry) {
        updateBookState(str, 0);
    }

    @Override
    public void onDownloadFailed(String str, BookEntry paramBookEntry) {
        updateBookState(str, 1);
    }

    @Override
    public void onDownloadFailedForMaintenance(String str, BookEntry paramBookEntry) {
        updateBookState(str, 1);
    }

    @Override
    public void onDownloadStart(String str) {
    }

    /**
     * Finishes one download report. Example: a batch of 3 has pendingCount 3. A completes, so it
     * joins pendingBooks and the count drops to 2. B fails, so its id joins queuedBookIds and the
     * count drops to 1. C's cancel finishes and the count reaches 0, so the batch ends and, in the
     * background, a summary for A is shown.
     */
    private void updateBookState(String bookId, int error) {
        // The download manager entry is removed first, even when reservationBooks is null or the
        // id matches nothing.
        BookDownloadManager.removeFinishedEntry(bookId, ProductInfo.ProductType.PRODUCT_NORMAL_BOOK);
        if (this.reservationBooks == null) {
            return;
        }
        // Only the first book with a matching getVersion is handled, and pendingCount drops only
        // on a match, so callbacks for downloads outside the batch leave the count alone.
        Iterator reservationBookIterator = this.reservationBooks.iterator();

        while (reservationBookIterator.hasNext()) {
            BookInfoSource book = (BookInfoSource) reservationBookIterator.next();
            if (book.getVersion().equals(bookId)) {
                if (error == 0) {
                    this.pendingBooks.add(book);
                    this.bookTitle = book.getTitle();
                    this.bookId = book.getVersion();
                } else if (error == 1) {
                    queuedBookIds.add(book.getVersion());
                }
                pendingCount--;
                break;
            }
        }
        // Wi-Fi is checked on every callback. If it is gone, every book in the batch is cancelled
        // and the count is set to 0, so the batch ends on this same callback.
        boolean isWifiAvailable = isWifiAvailable(context);
        if (!isWifiAvailable) {
            Iterator reservationBookIterator1 = this.reservationBooks.iterator();

            while (reservationBookIterator1.hasNext()) {
                BookInfoSource book = (BookInfoSource) reservationBookIterator1.next();
                BookDownloadManager.cancelWithListener(book.getVersion(), ProductInfo.ProductType.PRODUCT_NORMAL_BOOK, context);
            }
            pendingCount = 0;
        }
        if (pendingCount > 0) {
            return;
        }
        // With the screen on in the foreground no summary is posted; both lists are cleared so
        // that the next batch starts empty.
        if (LoginPrompts.isScreenOnInForeground(this.context)) {
            this.reservationBooks.clear();
            this.pendingBooks.clear();
            return;
        }
        // When no book completed (all failed or were cancelled), no summary is posted.
        if (this.pendingBooks.isEmpty()) {
            this.reservationBooks.clear();
            this.pendingBooks.clear();
            return;
        }
        showNotification(true);
        this.reservationBooks.clear();
        this.pendingBooks.clear();
    }

    /**
     * flag is true for a finished batch and false for a batch that was deferred while in the
     * foreground.
     */
    private void showNotification(boolean flag) {
        String titleName = null;
        String detailText = null;
        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(NOTIFICATION_SERVICE);
        this.notificationBuilder.setSmallIcon(2131231352);
        this.notificationBuilder.setWhen(System.currentTimeMillis());
        this.notificationBuilder.setAutoCancel(true);

        int notificationMode = 0; // 0: nothing to show, 1: books were downloaded, 3: download notice without books

        // Mode is 3 when the screen is on in the foreground and flag is false, and 1 when it is in
        // the background and flag is true. The other two cases leave it at 0.
        if (LoginPrompts.isScreenOnInForeground(this.context) && !flag) {
            notificationMode = 3;
        } else if (!LoginPrompts.isScreenOnInForeground(this.context) && flag) {
            notificationMode = 1;
        }

        if (notificationMode == 1) {
            titleName = this.context.getString(2131756175);
            // With 3 completed books, the second format string gets bookTitle (the last book
            // completed) and "2", the count of the other books.
            if (1 == this.pendingBooks.size()) {
                detailText = this.context.getString(2131756169, new Object[]{this.bookTitle});
            } else {
                detailText = this.context.getString(2131756168,
                        new Object[]{this.bookTitle, String.valueOf(this.pendingBooks.size() - 1)});
            }
            Intent localIntent = new Intent();
            int requestCode = new Random().nextInt(Integer.MAX_VALUE);
            BookListActivity.clearSavedPosition(this.context);
            localIntent.setClass(this.context, BookshelfListActivity.class);
            localIntent.putExtra("jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.ShowActivity", MyBookListActivity.class);
            localIntent.putExtra("jp.galnorex.kreader.android.epub.FROM_NOTIFICATION", true);
            localIntent.putExtra("ExitViewer", true);
            localIntent.putExtra("StartReadingBook", true);
            // Carries the id of the last completed book, which is the one named in the text.
            localIntent.putExtra("ContinuedBookUuid", this.bookId);
            localIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent localPendingIntent = PendingIntent.getActivity(this.context, requestCode, localIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            this.notificationBuilder.setContentIntent(localPendingIntent);
        } else if (notificationMode == 3) {
            titleName = this.context.getString(2131756175);
            detailText = this.context.getString(2131756170);

            Intent localIntent = new Intent();
            int requestCode = new Random().nextInt(Integer.MAX_VALUE);
            BookListActivity.clearSavedPosition(this.context);
            localIntent.setClass(this.context, BookshelfListActivity.class);
            localIntent.putExtra("jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.ShowActivity", MyBookListActivity.class);
            localIntent.putExtra("jp.galnorex.kreader.android.epub.FROM_NOTIFICATION", true);
            localIntent.putExtra("ExitViewer", true);
            localIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent localPendingIntent = PendingIntent.getActivity(this.context, requestCode, localIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            this.notificationBuilder.setContentIntent(localPendingIntent);
        }
        // In mode 0 both texts stay null, so the placeholder is removed and no summary is posted.
        if (EpubTextUtils.isNullOrEmpty(detailText)) {
            stopServiceNotification();
            return;
        }
        if (EpubTextUtils.isNullOrEmpty(titleName)) {
            stopServiceNotification();
            return;
        }
        this.notificationBuilder.setTicker(detailText);
        this.notificationBuilder.setContentTitle(titleName);
        this.notificationBuilder.setContentText(detailText);

        // The placeholder is removed before the summary is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notificationManager.cancel(10);
        } else {
            stopForeground(STOP_FOREGROUND_REMOVE);
        }

        // A random id under the shared tag makes each summary a separate notification instead of
        // replacing the previous one.
        int requestCode = new Random().nextInt(Integer.MAX_VALUE);
        notificationManager.notify(notificationTag, requestCode, notificationBuilder.build());
        stopServiceNotification();
    }

    /**
     * Ends the placeholder. From Android 12 it cancels id 10. Before that, REMOVE drops the
     * notification when the screen is on in the foreground, and DETACH keeps it shown but ends the
     * foreground state.
     */
    private void stopServiceNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(10);
        } else if (LoginPrompts.isScreenOnInForeground(this.context)) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(STOP_FOREGROUND_DETACH);
        }
    }

    /**
     * The sync call returns the ids of reserved books. A LoginTask then runs on a thread pool, and
     * its callback builds the batch from the local store and starts the downloads.
     */
    private void checkReservationDownloads() {
        if (KReaderLog.enabled) {
            KReaderLog.warn("Check reservation-download : start");
        }

        BookmarkSyncTask.registerOnce(context, new BookmarkSyncTask.SyncListener() {

            @Override
            public void onLoaded(final List books) {
                if (KReaderLog.enabled) {
                    KReaderLog.warn("Check reservation-download : found " + books.size() + " reservation books");
                }
                // An empty result returns without starting anything.
                if (books.size() <= 0) {
                    return;
                }
                SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
                final BookshelfStore2 store = new BookDatabase(database);
                new LoginTask(store, context, new LoginTask.LoginCallback() {

                    @Override
                    public void onLoginFinished() {
                        Iterator bookIterator = books.iterator();

                        while (bookIterator.hasNext()) {
                            String bookUuid = (String) bookIterator.next();
                            // Ids that the local store does not know are skipped.
                            BookInfoSource bookInfo = store.findBook(bookUuid);
                            if (bookInfo == null) {
                                continue;
                            }
                            if (KReaderLog.enabled) {
                                KReaderLog.debug(bookInfo.getTitle());
                            }
                            // Books already available are never added. An unavailable book is
                            // skipped when safe-search mode is on and StatusCodes.isValidCode
                            // accepts its description; otherwise it joins the batch.
                            boolean isAvailable = bookInfo.isAvailable(context);
                            if (!isAvailable) {
                                if (AppPreferences.isSafeSearchModeState(context)) {
                                    isAvailable = StatusCodes.isValidCode(bookInfo.getDescription());
                                } else {
                                    isAvailable = false;
                                }
                                if (isAvailable) {
                                    if (KReaderLog.enabled) {
                                        KReaderLog.warn("Check reservation-download : found adult book : " + bookInfo.getTitle());
                                    }
                                    continue;
                                }
                                reservationBooks.add(bookInfo);
                            }
                        }

                        if (KReaderLog.enabled) {
                            KReaderLog.debug("Check reservation-download : found "
                                    + reservationBooks.size() + " reservation download");
                        }
                        if (reservationBooks.size() <= 0) {
                            return;
                        } else  {
                            // In the foreground nothing is downloaded: the ids move to
                            // queuedBookIds, the batch is emptied and showNotification(false) is
                            // called.
                            if (LoginPrompts.isScreenOnInForeground(context)) {
                                Iterator queuedIterator = reservationBooks.iterator();
                                while (queuedIterator.hasNext()) {
                                    BookInfoSource queuedBook = (BookInfoSource) queuedIterator.next();
                                    queuedBookIds.add(queuedBook.getVersion());
                                }
                                reservationBooks.clear();
                                showNotification(false);
                                return;
                            }
                            FontStorageType fontStorageType = null;
                            // The "filePath" preference picks the storage: index 0 means internal,
                            // 1 means custom, and any other value means system.
                            int storageIndex = SdCardUtil.storageTypeOf(context.getApplicationContext()
                                    .getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("filePath", ""));
                            if (storageIndex == 0) {
                                fontStorageType = FontStorageType.INTERNAL_STORAGE;
                            } else if (storageIndex == 1) {
                                fontStorageType = FontStorageType.CUSTOM_STORAGE;
                            } else {
                                fontStorageType = FontStorageType.SYSTEM_STORAGE;
                            }
                            if (KReaderLog.enabled) {
                                KReaderLog.debug("Check reservation-download : found reservation-download task");
                            }
                            // The count is set to the full batch size before any download starts,
                            // so callbacks that arrive early already find it set.
                            pendingCount = reservationBooks.size();

                            IntentFilter localIntentFilter = new IntentFilter(DownloadActionReceiver.ACTION_GALNOREX);
                            try {
                                // Unregistering first keeps the receiver from being registered
                                // twice; the exception for a receiver that is not registered is
                                // ignored.
                                context.unregisterReceiver(downloadReceiver);
                            } catch (IllegalArgumentException e) {
                            }
                            context.registerReceiver(downloadReceiver, localIntentFilter, Context.RECEIVER_NOT_EXPORTED);

                            Iterator localIterator = reservationBooks.iterator();
                            while (localIterator.hasNext()) {
                                BookInfoSource localBookInfoSource = (BookInfoSource) localIterator.next();
                                // Books that are already available, or already selected, are not
                                // started.
                                boolean selected = localBookInfoSource.isAvailable(context);
                                if (selected) {
                                    continue;
                                }
                                selected = localBookInfoSource.isSelected();

                                if (selected) {
                                    continue;
                                }
                                ProductInfo.ProductType productType;
                                // Locked books are downloaded as the sample product type and all
                                // others as the normal book.
                                if (localBookInfoSource.isLocked()) {
                                    productType = ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK;
                                } else {
                                    productType = ProductInfo.ProductType.PRODUCT_NORMAL_BOOK;
                                }

                                BookEntry localBookEntry = new BookEntry(localBookInfoSource.getVersion(),
                                        localBookInfoSource.getCoverPath(), null, null, productType, false, false,
                                        fontStorageType, EpubDownloadHelper.getPlanType(context, localBookInfoSource), localBookInfoSource.isCompleted());
                                // The entry is marked selected before it goes to the download
                                // manager.
                                localBookEntry.setSelected(true);
                                BookDownloadManager.startDownload(localBookEntry, context);
                            }
                            return;
                        }
                    }
                }).executeOnThreadPool(new Void[0]);

            }

            // This callback of the sync listener logs a failure and removes the placeholder
            // notification.
            @Override
            public void onSuccess() {
                if (KReaderLog.enabled) {
                    KReaderLog.error("Check reservation-download : failed");
                }
                stopServiceNotification();
            }
        });
    }

    /**
     * True while a reserved batch has downloads not yet reported (pendingCount above 0).
     */
    public static boolean isRunning(Context context) {
        return pendingCount > 0;
    }

    /**
     * Both checks must pass: the Wi-Fi state must be 2 or 3, which WifiManager defines as enabling
     * and enabled, and NetworkUtils.isWifiConnected must report a connection.
     */
    public static boolean isWifiAvailable(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int wifiState = wifiManager.getWifiState();
        boolean ifEnabled = 2 == wifiState || 3 == wifiState;
        boolean isConnected = NetworkUtils.isWifiConnected(context);
        return ifEnabled && isConnected;
    }
}
