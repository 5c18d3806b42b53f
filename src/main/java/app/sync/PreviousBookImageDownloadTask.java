/*
 * Downloads page preview images for a book on one long-running background task and reports each
 * page through a callback. The static download method skips pages already in BitmapCache, reuses
 * the running task or starts a new one, and adds each remaining page to that task's bounded queue.
 * The worker loop in doInBackground polls the queue under a static lock, pausing while the page
 * preview dialog is started. It downloads one page per pass with PageImageDownloader and publishes
 * the outcome to onProgressUpdate, which invokes the callback. The shared instance field and the
 * stop flag decide when the loop ends, and clearing instance lets the next download call start a
 * fresh task.
 */
package app.sync;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import app.auth.token.TokenStore;
import app.books.api.EpubInfo;

import jp.galnorex.kreader.android.epub.bookshelf.PagePreviewDialogFragment;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.BitmapCache;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import org.json.JSONObject;

/**
 * Progress values are DownloadRequest objects carrying their finished result, one per published
 * page; the task takes no input and returns nothing.
 */
public class PreviousBookImageDownloadTask extends AsyncTaskWrapper<Void, PreviousBookImageDownloadTask.DownloadRequest, Void> {

    /**
     * onPagesReady receives the book key and a one-element list holding the page when the download
     * succeeds; onFinished receives the same list for any other result. onBookChanged is invoked
     * from inside the worker loop when book info had to be fetched again after a FORBIDDEN
     * response.
     */
    public interface DownloadCallback {
        void onPagesReady(String key, List<String> pages);
        void onBookChanged(EpubInfo book, String key, String pageNo);
        void onFinished(List<String> pages);
    }

    /**
     * One pending page download. key is the value passed to the book-info fetch on FORBIDDEN, name
     * is the page number handed to PageImageDownloader, and result is set only just before the
     * request is published.
     */
    static class DownloadRequest {
        private String key;
        private String name;
        private DownloadCallback callback;
        private boolean overwrite;
        private PageImageDownloader.DownloadResult result;

        DownloadRequest(String key, String name, DownloadCallback callback, boolean overwrite) {
            this.key = key;
            this.name = name;
            this.callback = callback;
            this.overwrite = overwrite;
        }
    }

    /**
     * FIFO of pending requests holding at most six entries. A request is identified by key and
     * name together, and changes to the queue run while holding the queue's own monitor.
     */
    class DownloadQueue {
        private final Queue<DownloadRequest> items = new LinkedList<>();

        /**
         * Linear scan, called only from within the synchronized enqueue; stored keys must be
         * non-null because equals is called on them.
         */
        private DownloadRequest find(String key, String name) {
            for (DownloadRequest request : items) {
                if (request.key.equals(key) && request.name.equals(name)) {
                    return request;
                }
            }
            return null;
        }

        /**
         * Queue.remove throws NoSuchElementException on an empty queue, so the worker checks
         * isEmpty first.
         */
        DownloadRequest take() {
            synchronized (this) {
                DownloadRequest request = items.remove();
                return request;
            }
        }

        /**
         * A repeat of a queued key and name only updates overwrite, and the first request's
         * callback stays. Otherwise, when six requests are already pending, the oldest is dropped
         * to make room, so a seventh distinct page discards the first one queued without any
         * callback. Calling take here is fine because it locks the same reentrant monitor.
         */
        synchronized void enqueue(String key, String name, DownloadCallback callback, boolean overwrite) {
            DownloadRequest request = find(key, name);
            if (request != null) {
                request.overwrite = overwrite;
                return;
            }

            int size = items.size();
            if (6 == size) {
                take();
            }
            items.add(new DownloadRequest(key, name, callback, overwrite));

        }

        boolean isEmpty() {
            return items.isEmpty();
        }

        void clear() {
            synchronized (this) {
                items.clear();
            }
        }
    }

    /**
     * Static monitor held by doInBackground for its whole loop. The timed waits release it, so the
     * loop polls every 1000 ms while the queue is empty and pauses 100 ms before each download.
     */
    private static final Object lock = new Object();
    private static boolean stopRequested = false;
    private Context context;
    private EpubInfo bookInfo;
    /**
     * Holds the userId passed to download; sessionKey holds the token and payload the password
     * bytes, and all three are handed unchanged to each PageImageDownloader.
     */
    private String bookId;
    private String sessionKey;
    private byte[] payload;

    /**
     * The one task that download feeds. While it runs, later download calls reuse it, so the
     * context, book, user and token of the call that started it stay in effect even if a later
     * call passes different ones.
     */
    private static volatile PreviousBookImageDownloadTask instance = null;

    /**
     * Outcome of the most recent download, overwritten on each pass and copied into the request
     * before publishing.
     */
    private PageImageDownloader.DownloadResult result;
    private final DownloadQueue queue;

    /**
     * Lets the loop end at its next check, after any wait or download in progress. Because
     * instance is cleared too, the next download call starts a new task and resets the flag, yet
     * the old loop still exits because instance no longer refers to it.
     */
    public static void requestStop() {
        stopRequested = true;
        instance = null;
    }

    /**
     * All pages share the same key, callback and overwrite value. A task is started only if at
     * least one page is not cached, and cached pages produce no callback; for pages "3" and "4"
     * with "3" cached, only "4" is enqueued.
     */
    public static void download(String key, String[] pageNos, EpubInfo book, Context context,
            boolean overwrite, String userId, String token, byte[] password, DownloadCallback callback) {
        for (String pageNo : pageNos) {
            boolean available = BitmapCache.hasCachedBitmap(pageNo);
            if (KReaderLog.enabled) {
                KReaderLog.debug(String.format("AsyncDownloadPreviousBookImageService.download  pageNo: %s  cache exists: %s", pageNo, available));
            }
            if (available) {  // キャッシュされている？
                continue;
            }
            PreviousBookImageDownloadTask downloadTask = startDownload(context, book, userId, token, password);
            DownloadQueue queue = downloadTask.getQueue();
            queue.enqueue(key, pageNo, callback, overwrite);
        }
    }

    /**
     * stopRequested is reset only when a new task is created, so a pending stop does not affect
     * the fresh one.
     */
    private static PreviousBookImageDownloadTask startDownload(Context context, EpubInfo bookInfo,
            String userId, String token, byte[] password) {

        if (instance != null) {
            return instance;
        }

        stopRequested = false;

        instance = new PreviousBookImageDownloadTask(context, bookInfo, userId, token, password);
        instance.executeOnThreadPool();

        return instance;

    }

    private PreviousBookImageDownloadTask(Context context, EpubInfo bookInfo,
            String bookId, String sessionKey, byte[] payload) {
        this.context = context;
        this.bookInfo = bookInfo;
        this.bookId = bookId;
        this.sessionKey = sessionKey;
        this.payload = payload;

        this.queue = new DownloadQueue();
    }

    private DownloadQueue getQueue() {
        return queue;
    }

    @Override
    protected Void doInBackground(Void... params) {
        synchronized (lock) {
            // Runs until a stop is requested or instance no longer refers to this task.
            while (!stopRequested && instance == this) {
                if (queue.isEmpty()) {
                    try {
                        lock.wait(1000);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                try {
                    // Waits even with work pending, spacing downloads about 100 ms apart.
                    lock.wait(100);
                } catch (InterruptedException e) {
                }
                // ダイアログ表示中はダウンロードを待つ
                if (PagePreviewDialogFragment.isStarted()) {
                    if (KReaderLog.enabled) {
                        KReaderLog.debug("TutorialDialog.isShowing");
                    }
                    // The request stays queued and is retried after the next 100 ms wait.
                    continue;
                }

                DownloadRequest request = null;
                try {
                    request = queue.take();
                    // A fresh downloader for each request picks up bookInfo as it may have been
                    // replaced by an earlier FORBIDDEN retry.
                    PageImageDownloader downloader =
                            new PageImageDownloader(context, bookInfo, bookId, sessionKey, payload);
                    result = downloader.download(request.name);
                    // On FORBIDDEN the book info is fetched again by key. That info replaces
                    // bookInfo for all later requests, and the download is retried once; the
                    // second result is final.
                    if (result == PageImageDownloader.DownloadResult.FORBIDDEN) {
                        JSONObject object = (new PreviousBookInfoFetcher(context)).fetchPreviousBookInfo(request.key, new TokenStore(context).getToken().getAccessToken());
                        bookInfo = new EpubInfo(object);
                        request.callback.onBookChanged(bookInfo, request.key, request.name);
                        downloader = new PageImageDownloader(context, bookInfo, bookId, sessionKey, payload);
                        result = downloader.download(request.name);
                    }
                } catch (Exception e) {
                    // Any exception, including one from the book-info fetch or the token lookup,
                    // is reported as UNEXPECTED_ERROR.
                    result = PageImageDownloader.DownloadResult.UNEXPECTED_ERROR;
                }
                // Requests with overwrite set are downloaded but never published, so their
                // callback hears nothing about them.
                if (!request.overwrite) {
                    request.result = result;
                    publishProgress(request);
                }
            }
            // Pending requests are dropped when the loop ends.
            queue.clear();
            // Shared state is reset only if no newer task has taken over, so a newer task's
            // instance and flag are left alone.
            if (instance == this) {
                instance = null;
                stopRequested = false;
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(DownloadRequest... request) {
        DownloadRequest downloadRequest = request[0];
        List<String> list = new ArrayList<>();
        list.add(downloadRequest.name);
        // SUCCESS goes to onPagesReady; every other result, such as FORBIDDEN after the retry or
        // UNEXPECTED_ERROR, goes to onFinished.
        switch (downloadRequest.result) {
        case SUCCESS:
            downloadRequest.callback.onPagesReady(downloadRequest.key, list);
            break;
        default:
            downloadRequest.callback.onFinished(list);
            break;
        }
        super.onProgressUpdate(request);
    }

    @Override
    protected void onCancelled() {
        // Clearing instance ends the worker loop at its next check and lets the next download call
        // start a new task.
        instance = null;
    }


}
