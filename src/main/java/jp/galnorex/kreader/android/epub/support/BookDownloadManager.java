/*
 * Keeps process-wide download state for books and other products in three locked lists (pending,
 * active and finished), plus per-uuid maps of progress trackers, status LiveData and one-shot
 * finish listeners. A start request appends the product to the tail of the pending list. When
 * fewer products are active than the slot limit, the head is moved to the active list and a
 * WorkManager job is enqueued with its uuid. Completion, cancellation or error takes the entry out
 * of the active list, drops its progress tracker, posts a status, broadcasts an intent to the
 * app's own package and may start the next pending product. Each list is locked on itself, and
 * readers work on copies taken under that lock.
 */
package jp.galnorex.kreader.android.epub.support;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.work.Data;

import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import app.db.BookDatabase;
import app.db.DatabaseHelper;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import app.valvizo.ReflectFile;
import app.sync.BookEntry;
import app.sync.ProductInfo;
import app.sync.SyncTarget;
import androidx.work.WorkManager;
import androidx.work.OneTimeWorkRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Tracks queued, running and finished book downloads and their progress views.
 */
public abstract class BookDownloadManager {
    /**
     * Slot limit for concurrent downloads, always between 2 and 4. With 8 processors, min(7, 4)
     * gives 4. With 2 processors, min(1, 4) gives 1, and the outer max raises it to 2.
     */
    private static final int maxConcurrentDownloads = Math.max(2, Math.min(
            Runtime.getRuntime().availableProcessors() - 1, 4));
    /**
     * Products waiting for a slot, taken from the head by pollPendingBook; new entries are always
     * appended at the tail.
     */
    private final static LinkedList<ProductInfo> pendingQueue = new LinkedList<>();
    /**
     * Completed and failed products; cancelled ones are not added here. An entry stays until it is
     * removed by uuid or the list is cleared.
     */
    private final static LinkedList<ProductInfo> finishedQueue = new LinkedList<>();
    /**
     * Products that have a worker job enqueued; its size is compared with the slot limit before
     * starting another.
     */
    private final static LinkedList<ProductInfo> activeQueue = new LinkedList<>();
    /**
     * Read-only book set by startDownloadTask. It is cleared when that uuid is cancelled and when
     * any download reports an error.
     */
    private static BookEntry currentDownload = null;
    /**
     * Status LiveData per uuid, created only on request through onFinishLiveData; postStatus skips
     * uuids that have no entry.
     */
    private static final HashMap<String, MutableLiveData> statusLiveDataMap = new HashMap<>();
    /**
     * Progress trackers per uuid, created lazily on first use and removed when the download
     * completes, fails or is cancelled.
     */
    private static final HashMap<String, ProgressTracker> progressTrackerMap = new HashMap<>();
    /**
     * At most one finish listener per uuid. A new registration replaces the old one, and taking it
     * removes it.
     */
    private static final HashMap<String, FinishListener> finishListenerMap = new HashMap<>();

    /**
     * Empties the progress, finished and pending state. With isCancel, each active book is
     * cancelled without deleting its file but still stays in the active list. Otherwise the active
     * list is emptied without cancelling anything. Non-book active entries are not cancelled in
     * either case.
     */
    public static void resetDownloads(Context context, boolean isCancel) {
        resetAllProgress();
        clearFinishedList();
        clearPending();

        if (isCancel) {
            Iterator<BookEntry> iterator = getActiveBooks().iterator();
            while (iterator.hasNext()) {
                cancelDownloadTask(context, iterator.next().getProductId(), false);
            }
        } else {
            clearActive();
        }

        AppPreferences.clearDownloadErrorReport(context);
    }

    /**
     * Linear search of the active list while holding its lock; returns null when no entry matches
     * the uuid.
     */
    public static ProductInfo findActiveDownload(String uuid) {
        LinkedList<ProductInfo> active = activeQueue;
        synchronized (active) {
            return (ProductInfo) active.stream().filter(new KeyPredicate(uuid)).findFirst().orElse(null);
        }
    }

    // A new download starts only when a slot is free and something is queued.
    private static boolean canStartDownload() {
        int activeCount = snapshotActive().size();
        if (activeCount >= maxConcurrentDownloads) {
            return false;
        } else {
            List<ProductInfo> queued = getQueuedSnapshot();
            // XOR with true negates isEmpty, so the result is true when at least one product is
            // waiting.
            return queued.isEmpty() ^ true;
        }
    }

    public static BookEntry getCurrentDownload() {
        return currentDownload;
    }

    public static void cancelActiveDownloads(Context context) {
        resetDownloads(context, true);
    }

    public static void startDownload(BookEntry bookEntry, Context context) {
        startDownloadTask(context, bookEntry);
    }

    /**
     * The type argument is not used; only the uuid is compared with the current read-only
     * download.
     */
    public static boolean isCurrent(String uuid, ProductInfo.ProductType type) {
        return isCurrentDownload(uuid);
    }

    /**
     * Fans progress for one uuid out to any number of bars and listeners. It keeps the last max
     * and progress so that late joiners start in step. Copy-on-write lists let updates iterate
     * while bars or listeners are being added.
     */
    static class ProgressTracker {
        private final CopyOnWriteArrayList<AnimatedProgressBar> bars = new CopyOnWriteArrayList<>();
        private final CopyOnWriteArrayList<ProgressListener> listeners = new CopyOnWriteArrayList<>();
        /**
         * Last values pushed by setMax and setProgress. Both start at 0 and go back to 0 in
         * resetBars.
         */
        private int maxProgress = 0;
        private int currentProgress = 0;

        /**
         * Sends the stored max and progress before adding the listener, so a listener that joins
         * mid-download gets the current values at once.
         */
        public void addListener(ProgressListener listener) {
            listener.onMaxChanged(this.maxProgress);
            listener.onProgressChanged(this.currentProgress);
            listeners.add(listener);
        }

        /**
         * Schedules each bar's removal from its parent, then forgets all bars and listeners.
         * Listeners get no onReset call on this path.
         */
        public void resetBars() {
            bars.forEach(ProgressTracker::dismissBar);
            bars.clear();
            listeners.clear();
            maxProgress = 0;
            currentProgress = 0;
        }

        // Only a bar that is not attached to a parent can be handed out again.
        public ProgressBar findFirstBar() {
            return bars.stream().filter(ProgressTracker::isDetached).findFirst().orElse(null);
        }

        /**
         * Builds a horizontal bar preset with the stored values and registers it for later
         * updates. With max 100 and progress 40, a new bar shows 40 percent straight away.
         */
        public ProgressBar createBar(Context context) {
            AnimatedProgressBar progressBar = new AnimatedProgressBar(context, null,
                    android.R.attr.progressBarStyleHorizontal);
            Drawable drawable = ContextCompat.getDrawable(context, 2131231163);
            progressBar.setProgressDrawable(drawable);
            progressBar.setMax(maxProgress);
            progressBar.setProgress(currentProgress);
            bars.add(progressBar);
            return progressBar;
        }

        /**
         * The new max is stored so that bars created later use it. It is then applied to each bar
         * and passed to each listener.
         */
        public void setMax(int max) {
            maxProgress = max;
            Iterator<AnimatedProgressBar> it = bars.iterator();
            while (it.hasNext()) {
                AnimatedProgressBar bar = it.next();
                bar.setMax(max);
            }
            listeners.forEach(new ResultConsumer(max));
        }

        /**
         * Same fan-out as setMax, for the current value: it is stored for later bars, applied to
         * each bar and then sent to the listeners.
         */
        public void setProgress(int progress) {
            currentProgress = progress;
            for (Iterator<AnimatedProgressBar> iterator = bars.iterator(); ; ) {
                boolean hasNext = iterator.hasNext();
                if (!hasNext) {
                    break;
                }

                iterator.next().setProgress(progress);
            }

            listeners.forEach(new IndexedConsumer(progress));
        }

        /**
         * Calls relayout on every bar and, once the loop ends, onReset on every listener; the
         * stored max and progress are kept.
         */
        public void stopAnimation() {
            Iterator<AnimatedProgressBar> iterator = bars.iterator();

            while (true) {
                if (!iterator.hasNext()) {
                    listeners.forEach(ProgressListener::onReset);
                    return;
                }

                iterator.next().relayout();
            }
        }

        /**
         * A bar with no parent counts as free, and findFirstBar can hand it out again.
         */
        static boolean isDetached(AnimatedProgressBar bar) {
            ViewParent parent = bar.getParent();
            return parent == null;
        }

        static void hideBar(AnimatedProgressBar bar) {
            // The bar is hidden before it leaves its parent.
            bar.setVisibility(View.INVISIBLE);
            ViewParent parent = bar.getParent();
            // Only a ViewGroup parent can remove a child; under any other parent the bar stays
            // attached but invisible.
            if ((parent instanceof ViewGroup)) {
                ((ViewGroup) bar.getParent()).removeView(bar);
            }
        }

        // The bar is removed on the view's own thread.
        static void notifyMax(int max, ProgressListener listener) {
            listener.onMaxChanged(max);
        }

        static void notifyProgress(int progress, ProgressListener listener) {
            listener.onProgressChanged(progress);
        }

        /**
         * View.post hands hideBar to the bar's message queue instead of changing the view on the
         * calling thread.
         */
        static void dismissBar(AnimatedProgressBar bar) {
            bar.post(() -> hideBar(bar));
        }
    }

    public static boolean isActive(String uuid) {
        return findActiveDownload(uuid) != null;
    }

    /**
     * Books only, in the order finished, active, queued; non-book products are left out. A uuid
     * can appear in two lists while it moves between them.
     */
    public static LinkedList<BookEntry> getAllDownloads() {
        LinkedList<BookEntry> downloads = new LinkedList<>();
        downloads.addAll(getFinishedBooks());
        downloads.addAll(getActiveBooks());
        downloads.addAll(queuedBookList());
        return downloads;
    }

    /**
     * Forgets all download state without cancelling any running job.
     */
    public static void clearAllDownloads(Context context) {
        resetDownloads(context, false);
    }

    /**
     * Copies the pending list under its lock and filters outside it, keeping only BookEntry items.
     */
    private static List<BookEntry> queuedBookList() {
        LinkedList<ProductInfo> pending = pendingQueue;
        ArrayList<ProductInfo> snapshot;
        synchronized (pending) {
            snapshot = new ArrayList<>(pending);
        }
        return snapshot
                .stream()
                .filter(BookEntry.class::isInstance)
                .map(BookEntry.class::cast)
                .collect(Collectors.toList());
    }

    public static List<BookEntry> getQueuedBooks() {
        return queuedBookList();
    }

    public static void clearFinishedBooks() {
        clearFinishedList();
    }

    /**
     * Cancels with file deletion and also drops any finished entry. An active entry is only marked
     * cancelled and stays in the active list.
     */
    public static void cancelAndRemove(Context context, String uuid) {
        cancelById(context, uuid);
        removeFinishedById(uuid);
    }

    /**
     * Looks up the active entry by the book's getVersion value and runs the completion path on the
     * result.
     */
    public static void completeBookDownload(BookInfoSource book, Context context) {
        ProductInfo pinfo = findActiveDownload(book.getVersion());
        handleDownloadComplete(context, pinfo);
    }

    public static void setMaxProgress(String uuid, int max) {
        getProgressTracker(uuid).setMax(max);
    }

    /**
     * Returns the tracker for the uuid, adding one through the supplied function when absent.
     * Lookup and insert run under one lock, so two callers get the same tracker.
     */
    private static ProgressTracker getProgressTracker(String uuid) {
        HashMap<String, ProgressTracker> map = progressTrackerMap;
        synchronized (map) {
            return map.computeIfAbsent(uuid, new ParseFunction());
        }
    }

    /**
     * Order matters here. enqueueIfNeeded first clears a finished entry and, for a read-only book,
     * its old pending entry. The checks below then let that book be queued again, while any other
     * product that is already active or pending is left alone. Example: a read-only book that is
     * already pending is removed, passes the pending check, is appended at the tail and becomes
     * the current download.
     */
    public static void startDownloadTask(Context context, ProductInfo pinfo) {
        enqueueIfNeeded(pinfo);

        if (isActive(pinfo.getProductId())) {
            return;
        }

        if (isPending(pinfo.getProductId())) {
            return;
        }

        // Both branches append to the tail of the pending list.
        if (pinfo instanceof BookEntry) {
            BookEntry book = (BookEntry) pinfo;
            if (book.isReadOnly() || book.isSample()) {
                addPending(pinfo);
            } else {
                requeuePending(pinfo);
            }

            if (book.isReadOnly()) {
                setCurrentDownload(book);
            }
        } else {
            requeuePending(pinfo);
        }

        // With no free slot, a list-add action is broadcast for this product. Otherwise the head
        // of the pending list is started, and that may be a different product.
        boolean canStart = canStartDownload();
        if (!canStart) {
            KReaderLog.debug("[trace info]startDownload:isNeedStartDownload=false");
            broadcastStatus(context, DownloadActionReceiver.DownloadAction.DOWNLOAD_ADD_LIST, pinfo.getProductId());
        } else {
            KReaderLog.debug("[trace info]startDownload:isNeedStartDownload=true");
            startNextDownload(context);
        }
    }

    /**
     * Compares by product id only; returns false when no read-only download is set.
     */
    public static boolean isCurrentDownload(String uuid) {
        BookEntry current = getCurrentDownload();
        if (current == null) {
            return false;
        }

        return uuid.equals(current.getProductId());
    }

    public static void registerFinishListener(String uuid, FinishListener callback) {
        HashMap<String, FinishListener> listeners = finishListenerMap;
        synchronized (listeners) {
            listeners.put(uuid, callback);
        }
    }

    /**
     * Does nothing for a uuid that is not active; queued entries are not touched here.
     */
    public static void cancelDownload(String uuid, Context context) {
        ProductInfo pinfo = findActiveDownload(uuid);
        if (pinfo == null) {
            return;
        }
        handleDownloadCancelled(context, pinfo);
    }

    /**
     * The type is not used; this cancels by uuid with file deletion.
     */
    public static void cancelWithListener(String uuid, ProductInfo.ProductType type, Context context) {
        cancelById(context, uuid);
    }

    private static void clearPending() {
        LinkedList<ProductInfo> pending = pendingQueue;
        synchronized (pending) {
            pending.clear();
        }
    }

    /**
     * Posts COMPLETED, and for a book broadcasts the stored database record. It then moves the
     * product from active to finished and fills the freed slot. Between the add and the remove the
     * product sits in both lists, and no duplicate check is made before adding.
     */
    public static void handleDownloadComplete(Context context, ProductInfo product) {
        DownloadError status = DownloadError.COMPLETED;
        postStatus(product.getProductId(), status);

        if (product instanceof BookEntry) {
            boolean isCurrent = isCurrentDownload(product.getProductId());

            DownloadActionReceiver.DownloadAction action;
            // A product that is the current read-only download gets the reservation variant of the
            // completion action.
            if (isCurrent) {
                action = DownloadActionReceiver.DownloadAction.DOWNLOAD_COMPLETE_VIEW_RESERVATION;
            } else {
                action = DownloadActionReceiver.DownloadAction.DOWNLOAD_COMPLETE;
            }

            // Reads the book record through the writable database. A null record only leaves that
            // extra out of the broadcast.
            BookDatabase db = new BookDatabase(DatabaseHelper.getInstance(context).getWritableDatabase());
            BookInfoSource bookRecord = db.getBook(product.getProductId());

            sendDownloadBroadcast(context, action, product.getProductId(), (BookEntry) product, bookRecord);
        }

        removeProgressTracker(product.getProductId());
        addFinished(product);
        removeActive(product.getProductId());

        boolean canStart = canStartDownload();
        if (canStart) {
            startNextDownload(context);
        }
    }

    public static void removeDownload(String uuid, Context context) {
        cancelAndRemove(context, uuid);
    }

    /**
     * Receives updates from a ProgressTracker. The first onMaxChanged and onProgressChanged calls
     * arrive immediately on registration, with the stored values.
     */
    public interface ProgressListener {
        void onProgressChanged(int i);

        void onMaxChanged(int maxProgress);

        void onReset();
    }

    /**
     * Returns only a BookEntry; a matching non-book product gives null, the same as no match.
     */
    public static BookEntry findQueuedBook(String bookId) {
        LinkedList<ProductInfo> pending = pendingQueue;
        synchronized (pending) {
            ProductInfo found = pending.stream()
                    .filter(entry -> bookId.equals(entry.getProductId()))
                    .findFirst()
                    .orElse(null);
            if (found instanceof BookEntry) {
                return ((BookEntry) found);
            } else {
                return null;
            }
        }
    }

    /**
     * Unlike completion and error, a cancelled product is not added to the finished list. It is
     * only dropped from the active list before the next pending product is started.
     */
    public static void handleDownloadCancelled(Context context, ProductInfo product) {
        DownloadError status = DownloadError.DOWNLOAD_CANCEL;
        postStatus(product.getProductId(), status);

        if (product instanceof BookEntry) {
            broadcastStatusWithItem(context, DownloadActionReceiver.DownloadAction.DOWNLOAD_CANCEL_COMPLETE, product.getProductId(), (BookEntry) product);
        }

        removeProgressTracker(product.getProductId());
        removeActive(product.getProductId());

        boolean canStart = canStartDownload();
        if (!canStart) {
            return;
        }

        startNextDownload(context);
    }

    public static void clearPendingQueue() {
        clearPending();
    }

    public static void clearCurrentDownload() {
        currentDownload = null;
    }

    /**
     * Calls stopAnimation on the tracker, creating an empty tracker first if the uuid has none.
     */
    public static void hideProgress(String uuid) {
        getProgressTracker(uuid).stopAnimation();
    }

    /**
     * Copies the keys first, because removeProgressTracker removes entries from this same map
     * while the loop runs.
     */
    private static void resetAllProgress() {
        HashMap<String, ProgressTracker> trackers = progressTrackerMap;
        HashSet<String> set;
        synchronized (trackers) {
            set = new HashSet<>(trackers.keySet());
        }

        set.forEach(BookDownloadManager::removeProgressTracker);
    }

    public static BookEntry getBookDownload(String uuid) {
        ProductInfo pinfo = findActiveDownload(uuid);
        if (!(pinfo instanceof BookEntry)) {
            return null;
        } else {
            return (BookEntry) pinfo;
        }
    }

    /**
     * Books only, active before queued; finished entries are left out.
     */
    public static LinkedList<BookEntry> getActiveAndQueued() {
        LinkedList<BookEntry> downloads = new LinkedList<>();
        downloads.addAll(getActiveBooks());
        downloads.addAll(queuedBookList());
        return downloads;
    }

    public static boolean isDownloadActive(String uuid, ProductInfo.ProductType type) {
        return isActive(uuid);
    }

    private static void removeActive(String uuid) {
        LinkedList<ProductInfo> active = activeQueue;
        synchronized (active) {
            active.removeIf(entry -> uuid.equals(entry.getProductId()));
        }
    }

    public static void cancelEverything(Context context) {
        cancelAllDownloads(context);
    }

    /**
     * Returns the same LiveData for a uuid until removeStatusLiveData drops it, so postStatus
     * reaches every observer registered through it.
     */
    public static LiveData onFinishLiveData(String uuid) {
        HashMap<String, MutableLiveData> statusMap = statusLiveDataMap;
        synchronized (statusMap) {
            return statusMap.computeIfAbsent(uuid, key -> new MutableLiveData());
        }
    }

    public static LiveData removeStatusLiveData(String uuid) {
        HashMap<String, MutableLiveData> statusMap = statusLiveDataMap;
        synchronized (statusMap) {
            return statusMap.remove(uuid);
        }
    }

    public static boolean isFinished(String uuid, ProductInfo.ProductType type) {
        return isInFinishedList(uuid);
    }

    public static void cancelById(Context context, String uuid) {
        cancelDownloadTask(context, uuid, true);
    }

    /**
     * An active product is only marked cancelled and keeps its slot. It leaves the active list
     * only through the handle methods or clearActive. A queued product is removed at once and
     * announced as cancel-complete, and the current read-only marker is cleared when it belongs to
     * this uuid.
     */
    public static void cancelDownloadTask(Context context, String uuid, boolean deleteFile) {
        ProductInfo active = findActiveDownload(uuid);
        if (active != null) {
            active.cancel();
        }

        if (active instanceof BookEntry) {
            broadcastStatus(context, DownloadActionReceiver.DownloadAction.DOWNLOAD_CANCEL, uuid);
            // File deletion applies only to an active book; a book removed from the queue below
            // gets none.
            if (deleteFile) {
                archiveDownloadedBook(context, (BookEntry) active);
            }
        }

        ProductInfo queued = removeQueued(uuid);
        if (queued instanceof BookEntry) {
            broadcastStatusWithItem(context, DownloadActionReceiver.DownloadAction.DOWNLOAD_CANCEL_COMPLETE, uuid, (BookEntry) queued);
        }

        if (isCurrentDownload(uuid)) {
            clearCurrentDownload();
        }
    }

    private static List<BookEntry> getFinishedBooks() {
        LinkedList<ProductInfo> finished = finishedQueue;
        ArrayList<ProductInfo> snapshot;
        synchronized (finished) {
            snapshot = new ArrayList<>(finished);
        }
        return snapshot
                .stream()
                .filter(BookEntry.class::isInstance)
                .map(BookEntry.class::cast)
                .collect(Collectors.toList());
    }

    private static void setCurrentDownload(BookEntry entry) {
        currentDownload = entry;
    }

    public static void setProgress(String uuid, int progress) {
        getProgressTracker(uuid).setProgress(progress);
    }

    /**
     * The cast throws ClassCastException when the finished entry is not a BookEntry; returns null
     * when nothing matches.
     */
    public static BookEntry getFinishedBook(String uuid, ProductInfo.ProductType type) {
        return (BookEntry) findFinished(uuid);
    }

    // Deletes the stored file of a high-speed download; failures are ignored.
    private static void archiveDownloadedBook(Context context, BookEntry book) {
        if (BookFormat.HISPEED != book.getSource()) {
            return;
        } else {
            FontStorageType storageType = book.getStorageType();
            // The name is book_ plus the product id. For id 42 the deleted entry is book_42
            // followed by the source's extension, inside the storage location returned for
            // book_42.
            String fileName = "book_" + book.getProductId();
            String extension = book.getSource().extension;

            try {
                ReflectFile directory = FileUtil.getStorageFile(context, storageType, fileName);
                FileUtil.deleteRecursively(new ReflectFile(directory, fileName + extension));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * postValue lets this run on any thread. Without a LiveData created through onFinishLiveData,
     * the status is dropped.
     */
    private static void postStatus(String uuid, DownloadError status) {
        HashMap<String, MutableLiveData> statusMap = statusLiveDataMap;
        synchronized (statusMap) {
            MutableLiveData liveData = statusMap.get(uuid);
            if (liveData == null) {
                return;
            }

            liveData.postValue(new SyncTarget(uuid, status));
        }
    }

    public static boolean isQueued(String uuid, ProductInfo.ProductType type) {
        return isPending(uuid);
    }

    /**
     * setPackage limits delivery to the package named by BuildVariant. Book and record extras are
     * added only when they are non-null. A non-null record must be a BookRecord, or the cast
     * throws.
     */
    private static void sendDownloadBroadcast(Context context, DownloadActionReceiver.DownloadAction action, String uuid, BookEntry book, BookInfoSource bookRecord) {
        Intent intent = new Intent();
        intent.setAction(DownloadActionReceiver.ACTION_GALNOREX);
        intent.setPackage(BuildVariant.getBundleId());
        intent.putExtra(DownloadActionReceiver.KEY_ACTION, action);
        intent.putExtra(DownloadActionReceiver.KEY_UUID, uuid);

        if (bookRecord != null) {
            intent.putExtra(DownloadActionReceiver.KEY_BOOK, (BookRecord) bookRecord);
        }

        if (book != null) {
            intent.putExtra(DownloadActionReceiver.KEY_INFO, book);
        }

        context.sendBroadcast(intent);
    }

    /**
     * True only for an entry still in the active list that has been marked cancelled, such as one
     * passed to cancelDownloadTask before handleDownloadCancelled runs. A missing uuid gives
     * false.
     */
    public static boolean isCompleted(String uuid) {
        ProductInfo pinfo = findActiveDownload(uuid);
        if (pinfo == null) {
            return false;
        } else if (pinfo.isCancelled() ^ true) {
            return false;
        } else {
            return true;
        }
    }

    public static void addProgressListener(String uuid, ProgressListener listener) {
        getProgressTracker(uuid).addListener(listener);
    }

    private static boolean isPending(String uuid) {
        LinkedList<ProductInfo> pending = pendingQueue;
        synchronized (pending) {
            return pending.stream().anyMatch(new PendingIdFinder(uuid));
        }
    }

    /**
     * Posts the error and logs out on an auth failure. For a book, it stores the error through
     * setFileFormat and the code text through setFilePath. It then moves the product from active
     * to finished, fails every queued book and empties the pending list. No next download is
     * started, because the pending list is empty by then.
     */
    public static void handleDownloadError(Context context, ProductInfo pinfo, DownloadError downloadError, ErrorCode errorCode) {
        postStatus(pinfo.getProductId(), downloadError);

        DownloadError authFailed = DownloadError.AUTH_FAILED;
        if (downloadError == authFailed) {
            // Locking on the shared enum constant makes concurrent auth failures check and log out
            // one at a time.
            synchronized (authFailed) {
                boolean initialized = AppInitializer.isInitialized();
                if (initialized) {
                    AppInitializer.logout(context);
                }
            }
        }

        if (pinfo instanceof BookEntry) {
            BookEntry book = (BookEntry) pinfo;
            book.setFileFormat(downloadError);
            if (errorCode != null) {
                String code = errorCode.toString();
                book.setFilePath(code);
            }
        }

        // Cleared whatever the uuid, so an error on any download drops the current read-only
        // marker.
        clearCurrentDownload();
        removeProgressTracker(pinfo.getProductId());
        addFinished(pinfo);
        removeActive(pinfo.getProductId());

        if (pinfo instanceof BookEntry) {
            // On an auth failure the book gets a cancel-complete broadcast before the failure
            // broadcast below.
            if (DownloadError.AUTH_FAILED == downloadError) {
                broadcastStatusWithItem(context, DownloadActionReceiver.DownloadAction.DOWNLOAD_CANCEL_COMPLETE, pinfo.getProductId(), (BookEntry) pinfo);
            }
        }

        // Every queued book fails together with this one.
        queuedBookList().forEach(new BoundConsumer(downloadError, errorCode, context));
        // Runs after the forEach, which works on its own copy; clearing first would leave no
        // queued books to fail.
        clearPending();

        if (pinfo instanceof BookEntry) {
            DownloadActionReceiver.DownloadAction action;
            if (DownloadError.SERVER_MAINTENANCE == downloadError) {
                action = DownloadActionReceiver.DownloadAction.DOWNLOAD_FAILED_FOR_MAINTENANCE;
            } else {
                action = DownloadActionReceiver.DownloadAction.DOWNLOAD_FAILED;
            }

            broadcastStatusWithItem(context, action, pinfo.getProductId(), (BookEntry) pinfo);
        }
    }

    /**
     * Removes only the first match and returns it, or null when there is none.
     */
    private static ProductInfo removeQueued(String uuid) {
        LinkedList<ProductInfo> pending = pendingQueue;
        synchronized (pending) {
            ProductInfo pinfo = pending.stream()
                    .filter(entry -> uuid.equals(entry.getProductId()))
                    .findFirst()
                    .orElse(null);
            pending.remove(pinfo);
            return pinfo;
        }
    }

    // Drops a queued read-only book and any finished entry before the product is queued again.
    private static void enqueueIfNeeded(ProductInfo pinfo) {
        // A pending product that is not a read-only book stays queued, and the method returns
        // without touching the finished list.
        if (isPending(pinfo.getProductId())) {
            if (!(pinfo instanceof BookEntry)) {
                return;
            }

            BookEntry book = (BookEntry) pinfo;
            if (!book.isReadOnly()) {
                return;
            }

            removeQueued(pinfo.getProductId());
        }

        // An active product keeps its finished entry as well.
        if (isActive(pinfo.getProductId())) {
            return;
        }

        removeFinishedById(pinfo.getProductId());
    }

    private static List<BookEntry> getActiveBooks() {
        LinkedList<ProductInfo> active = activeQueue;
        ArrayList<ProductInfo> snapshot;
        synchronized (active) {
            snapshot = new ArrayList<>(active);
        }
        return snapshot
                .stream()
                .filter(BookEntry.class::isInstance)
                .map(BookEntry.class::cast)
                .collect(Collectors.toList());
    }

    /**
     * Starts at most one product per call, even when more slots are free; an empty pending list
     * means nothing happens. The product joins the active list before its job is enqueued, so a
     * slot count taken meanwhile already includes it.
     */
    private static void startNextDownload(Context context) {
        ProductInfo pinfo = pollPendingBook();
        if (pinfo == null)
            return;

        addActive(pinfo);

        if (pinfo instanceof BookEntry) {
            broadcastStatus(context, DownloadActionReceiver.DownloadAction.DOWNLOAD_START, pinfo.getProductId());
        }

        // The uuid is the only input given to the worker, under the key uuid.
        Data data = new Data.Builder()
                .putString("uuid", pinfo.getProductId())
                .build();
        // The tag groups these jobs, so WorkManager can look them up or cancel them together by
        // tag.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(GalnorexServiceWorker.class)
                .addTag("GalnorexServiceWorker")
                .setInputData(data)
                .build();
        WorkManager.getInstance(context).enqueue(request);
    }

    /**
     * No duplicate check here; finishWithStatus checks before calling this.
     */
    private static void addFinished(ProductInfo pinfo) {
        LinkedList<ProductInfo> finished = finishedQueue;
        synchronized (finished) {
            finished.add(pinfo);
        }
    }

    private static void addActive(ProductInfo pinfo) {
        LinkedList<ProductInfo> active = activeQueue;
        synchronized (active) {
            active.add(pinfo);
        }
    }

    private static boolean isInFinishedList(String uuid) {
        return findFinished(uuid) != null;
    }

    public interface FinishListener {
        void onFinish();
    }

    /**
     * Sends the action with only the uuid, without book or record extras.
     */
    public static void broadcastStatus(Context ct, DownloadActionReceiver.DownloadAction action, String uuid) {
        sendDownloadBroadcast(ct, action, uuid, null, null);
    }

    /**
     * Resets the tracker inside the map lock, which posts each bar's removal and drops its
     * listeners. A later getProgressTracker call for the uuid builds a fresh tracker.
     */
    static void removeProgressTracker(String uuid) {
        HashMap<String, ProgressTracker> map = progressTrackerMap;
        synchronized (map) {
            ProgressTracker tracker = map.remove(uuid);
            if (tracker != null) {
                tracker.resetBars();
            }
        }
    }

    /**
     * Reuses the first bar that has no parent, or else creates one; either way the bar shows the
     * tracker's current max and progress.
     */
    public static ProgressBar getProgressBar(Context context, String uuid) {
        ProgressTracker tracker = getProgressTracker(uuid);
        ProgressBar bar = tracker.findFirstBar();
        if (bar != null) {
            return bar;
        } else {
            ProgressBar newBar = tracker.createBar(context);
            return newBar;
        }
    }

    public static void handleDownloadFailure(Context context, ProductInfo book, DownloadError downloadError) {
        handleDownloadError(context, book, downloadError, null);
    }

    private static void removeFinishedById(String uuid) {
        LinkedList<ProductInfo> finished = finishedQueue;
        synchronized (finished) {
            finished.removeIf(entry -> uuid.equals(entry.getProductId()));
        }
    }

    /**
     * A registered listener runs at most once, because takeFinishListener removes it first; with
     * no listener nothing is called.
     */
    public static void notifyFinishListener(String uuid) {
        FinishListener listener = takeFinishListener(uuid);
        if (listener == null) {
            return;
        }

        listener.onFinish();
    }

    public static FinishListener takeFinishListener(String uuid) {
        HashMap<String, FinishListener> listeners = finishListenerMap;
        synchronized (listeners) {
            return listeners.remove(uuid);
        }
    }

    private static void clearActive() {
        LinkedList<ProductInfo> active = activeQueue;
        synchronized (active) {
            active.clear();
        }
    }

    private static void clearFinishedList() {
        LinkedList<ProductInfo> finished = finishedQueue;
        synchronized (finished) {
            finished.clear();
        }
    }

    public static void broadcastStatusWithItem(Context context, DownloadActionReceiver.DownloadAction action, String uuid, BookEntry book) {
        sendDownloadBroadcast(context, action, uuid, book, null);
    }

    public static void addToFinished(BookEntry entry) {
        addFinished(entry);
    }

    private static ProductInfo findFinished(String uuid) {
        LinkedList<ProductInfo> finished = finishedQueue;
        synchronized (finished) {
            return finished.stream().filter(entry -> uuid.equals(entry.getProductId())).findFirst().orElse(null);
        }
    }

    private static List<ProductInfo> getQueuedSnapshot() {
        LinkedList<ProductInfo> pending = pendingQueue;
        synchronized (pending) {
            ArrayList<ProductInfo> snapshot = new ArrayList<>(pending);
            return Collections.unmodifiableList(snapshot);
        }
    }

    private static List<ProductInfo> snapshotActive() {
        LinkedList<ProductInfo> active = activeQueue;
        synchronized (active) {
            ArrayList<ProductInfo> snapshot = new ArrayList<>(active);
            return Collections.unmodifiableList(snapshot);
        }
    }

    private static ProductInfo pollPendingBook() {
        LinkedList<ProductInfo> pending = pendingQueue;
        synchronized (pending) {
            return pending.pollFirst();
        }
    }

    private static void addPending(ProductInfo pinfo) {
        LinkedList<ProductInfo> pending = pendingQueue;
        synchronized (pending) {
            pending.addLast(pinfo);
        }
    }

    /**
     * Same effect as addPending: appends to the tail while holding the pending lock.
     */
    private static void requeuePending(ProductInfo pinfo) {
        LinkedList<ProductInfo> pending = pendingQueue;
        synchronized (pending) {
            pending.addLast(pinfo);
        }
    }

    /**
     * Unlike resetDownloads, this cancels every active product, books or not, deletes book files,
     * and then empties the active list. The finished list and the error report are left as they
     * are, and the current marker is cleared only when it belongs to a cancelled uuid.
     */
    public static void cancelAllDownloads(Context context) {
        resetAllProgress();
        clearPending();

        // Works on a copy, so other threads can change the active list during the loop.
        Iterator<ProductInfo> active = snapshotActive().iterator();
        while (active.hasNext()) {
            ProductInfo productInfo = active.next();
            cancelById(context, productInfo.getProductId());
        }

        clearActive();
    }

    public static void removeFinishedEntry(String uuid, ProductInfo.ProductType type) {
        removeFinishedById(uuid);
    }

    public static void completeDownloadById(String uuid, Context context) {
        ProductInfo pinfo = findActiveDownload(uuid);
        handleDownloadComplete(context, pinfo);
    }

    /**
     * Counts books only, so lists that hold only non-book products read as empty.
     */
    public static boolean hasAnyDownloads() {
        return getAllDownloads().isEmpty() ^ true;
    }

    /**
     * Stores the status and code on the book and announces cancel-complete. The book is added to
     * finished only when no entry with its uuid is there yet. The active and pending lists are not
     * touched.
     */
    static void finishWithStatus(DownloadError status, ErrorCode code, Context context, BookEntry book) {
        book.setFileFormat(status);
        if (code != null) {
            book.setFilePath(code.toString());
        }

        broadcastStatusWithItem(context, DownloadActionReceiver.DownloadAction.DOWNLOAD_CANCEL_COMPLETE, book.getProductId(), book);
        boolean exists = isInFinishedList(book.getProductId());
        if (!exists) {
            addFinished(book);
        }
    }

    /**
     * Books only, counted the same way as getActiveAndQueued.
     */
    public static boolean hasUnfinishedBooks() {
        return getActiveAndQueued().isEmpty() ^ true;
    }

    static boolean hasSameId(String uuid, ProductInfo entry) {
        return uuid.equals(entry.getProductId());
    }

    static boolean matchesBookId(String uuid, ProductInfo entry) {
        return uuid.equals(entry.getProductId());
    }

    /**
     * The uuid argument is not used; each call returns a new, empty tracker.
     */
    static ProgressTracker newProgressTracker(String uuid) {
        return new ProgressTracker();
    }
}
