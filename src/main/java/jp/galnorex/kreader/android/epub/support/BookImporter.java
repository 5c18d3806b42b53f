/*
 * Imports books whose "book_" entries sit under the saved import path, then fetches a license for
 * each one and records the downloaded version. startImport checks the network, may run
 * BackgroundSyncTask first, and then runs DownloadTask, whose toast callback starts ImportTask.
 * ImportTask sorts the folders into verified books (copyProtectBooks) and failures (failedBooks).
 * processNextBook then downloads licenses for the verified books one at a time, and listener
 * callbacks move each book to engineBooks or failedBooks. decryptEngineBooks and
 * showSummaryAndFinish then show the result, with the three lists, the progress dialog and the
 * static cancel flag shared across these steps.
 */
package jp.galnorex.kreader.android.epub.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.db.BookDatabase;
import app.db.BookshelfStore2;
import app.dialog.LayoutModes;
import app.dialog.WaitDialog;
import app.valvizo.ReflectFile;
import app.valvizo.ReflectFileFilter;
import app.license.DrmUnitUtils;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import app.bookshelf.ui.ReadingState;
import app.sync.BackgroundSyncTask;
import app.sync.BookEntry2;
import app.sync.BookDownloader.DownloadListener;
import app.sync.ProductInfo;
import app.sync.SyncTarget;
import util001.framework.init.AppStrings;

import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;
import jp.galnorex.kreader.android.epub.bookshelf.BookInfoServerManagementActivity;

public class BookImporter {
    BookInfoServerManagementActivity activity;
    Context context;
    SQLiteDatabase db;
    private BookDatabase bookDb;
    private WaitDialog mWaitDialog;
    private ProgressDialog progressDialog;
    /**
     * Index of the next license download in the second phase: reset to 0 in
     * ImportTask.onPostExecute and post-incremented in processNextBook, so the first book shows 0
     * on the bar.
     */
    private int progress;

    private List failedBooks;//ライセンス取得失敗
    /**
     * Used as a queue: index 0 is the book whose license is being fetched, and only removeAndNext
     * or a cancelled failure takes books out.
     */
    private List copyProtectBooks; // ライセンス取得待ちのブック
    /**
     * Set to null when the scan verified no book, which makes showSummaryAndFinish pick its
     * separate message branch instead of counting results.
     */
    private List engineBooks;//エンジン解読
    /**
     * Static, so every instance shares it; the constructor resets it, as does showSummaryAndFinish
     * when failures exist, and handleFailure reads it to decide whether to fail one book or the
     * whole remaining queue.
     */
    public static boolean cancel;
    /** The name of a book folder's key file after its prefix (BookKeyStore writes it). */
    public static final String nameSuffix = BookKeyStore.keyPrefix;

    /**
     * Keeps the application context for database and preference work and wraps the given database
     * in a BookDatabase used by every phase.
     */
    public BookImporter(BookInfoServerManagementActivity activity, SQLiteDatabase db) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.db = db;
        this.bookDb = new BookDatabase(this.context, db);
        this.mWaitDialog = new WaitDialog(activity);
        cancel = false;
    }

    /**
     * Writes the key file of a book found in an import folder ("book_" + uuid under the saved
     * path): the folder is the book's content folder, so its parent is the folder storeBookKey
     * writes into and verifyKeyFile reads back from.
     */
    public static void importBook(BookInfoSource book, String dir, Context context) {
        ReflectFile folder = new ReflectFile(dir);
        // The folder name becomes the format, the same "book_" plus version form ImportTask writes
        // before verifying.
        book.setFormat(folder.getName());
        BookKeyStore.storeBookKey(book, folder.getParent(), context);
    }

    /**
     * Writes to whichever dialog createProgressDialog last stored, so it must only run after one
     * has been created.
     */
    private void setProgress(int progress) {
        progressDialog.setProgress(progress);
    }


    /**
     * onPreExecute lists the candidate folders and opens the first progress dialog, doInBackground
     * filters and verifies each book, and onPostExecute starts the license phase.
     */
    private class ImportTask extends AsyncTaskWrapper<Void, Integer, Void> {
        String dir;
        ReflectFile[] vbooks;

        /**
         * Fresh lists per task, so a rerun never carries books from an earlier run.
         */
        ImportTask() {
            copyProtectBooks = new ArrayList();
            failedBooks = new ArrayList();
            engineBooks = new ArrayList();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // vbooks stays null when the saved path is missing or listing failed; onPostExecute
            // then finds an empty queue and goes straight to the summary.
            if (vbooks == null) {
                return null;
            }

            int cnt = vbooks.length;
            if (cnt <= 0) {
                return null;
            }

            // Counts every folder visited, skipped ones included, so the bar reaches the max set
            // from vbooks.length.
            int i = 0;
            // Grows by version plus delimiter for each book whose file exists, e.g. versions 12
            // and 34 give "12" D "34" D, and is saved after each addition.
            String path = "";
            for (int j = 0; j < vbooks.length; j++) {
                ReflectFile vbook = vbooks[j];
                publishProgress(i++);
                // The second "_"-separated part is the version key, e.g. "book_12" gives "12".
                String[] names = vbook.getName().split("_");
                String version = names[1];
                // Each check below skips the book without adding it to any list: it must be in the
                // database, not available locally, not new, not locked, not selected, and on the
                // shelf.
                if (!bookDb.hasItem(version))
                    continue;

                BookInfoSource book = bookDb.getBook(version);
                if (book.isAvailable(context))
                    continue;

                if (book.isNew())
                    continue;

                if (book.isLocked())
                    continue;

                if (book.isSelected())
                    continue;

                if (!book.isOnShelf(context))
                    continue;

                // With only one login kind present, books of the other volume type (2 for BwLogin,
                // 1 for NicoLogin) are skipped; otherwise both types pass.
                if (LoginState.isBwLoginOnly(context)) {
                    int type = book.getVolume();
                    if (type == 2) continue;
                } else if (LoginState.isNicoLoginOnly(context)) {
                    int type = book.getVolume();
                    if (type == 1) continue;
                }

                book.setFormat("book_" + book.getVersion());

                // The relative path is the getCoverUrl value, PATH_SEPARATOR, and the same value
                // again, so a value v gives v + separator + v.
                String coverUrl = book.getCoverUrl();
                coverUrl += AppStrings.PATH_SEPARATOR;
                coverUrl += book.getCoverUrl();

                // The ".epub" file is tried first, then HISPEED_FILE_SUFFIX, which also switches
                // the record to hispeed mode; with neither present the book is skipped and not
                // counted as failed.
                String bookname = coverUrl + ".epub";
                ReflectFile file = new ReflectFile(dir, bookname);
                boolean exists = file.exists();
                if (!exists) {
                    bookname = coverUrl + AppStrings.HISPEED_FILE_SUFFIX;
                    file = new ReflectFile(dir, bookname);
                    if (file.exists()) {
                        BookRecord bookInfo = (BookRecord) book;
                        bookInfo.setViewMode(BookFormat.HISPEED);// ハイスピードモード
                    } else {
                        continue;
                    }
                }

                // The recover list is saved before key verification, so books that fail
                // verification stay in it until showSummaryAndFinish clears the list.
                path += version;
                path += AppStrings.BOOK_ID_DELIMITER;
                AppPreferences.setTakeOverBookRecoverList(activity, path);

                // The file's parent folder is the one holding the key file; a false result sends
                // the book to failedBooks.
                final boolean isImport = BookKeyStore.verifyKeyFile(book, file.getParentFile(), context);
                if (!isImport) {
                    KReaderLog.warn("CopyProtectUtil.isImport false : " + book.getTitle());
                    failedBooks.add(book);
                    continue;
                }

                // The record is persisted and then re-read, so the queue holds the stored state
                // rather than the edited object.
                bookDb.markRead(book);
                book = bookDb.getBook(version);
                KReaderLog.warn("CopyProtectUtil.isImport true : " + book.getTitle());
                copyProtectBooks.add(book);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // The scan dialog is dismissed first, then a new one sized to the queue is shown
            // before the first license download starts.
            if (!copyProtectBooks.isEmpty()) {
                progress = 0;
                progressDialog = createProgressDialog(2131756454, copyProtectBooks.size());
                progressDialog.show();
                processNextBook();
            } else {
                // failedBooks may still hold verification failures here; the summary discards
                // them.
                engineBooks = null;
                showSummaryAndFinish();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is the folder index published by doInBackground.
            setProgress(values[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The path is read on the calling thread before background work begins; a missing
            // folder leaves vbooks null and shows no dialog.
            dir = AppPreferences.getFilePath(context);
            ReflectFile file = new ReflectFile(dir);
            if (!file.exists()) {
                return;
            }

            // Any entry, file or folder, whose name begins with "book_" is kept.
            vbooks = file.listFilesByFilter(new ReflectFileFilter() {
                @Override
                public boolean accept(ReflectFile file) {
                    return file.getName().startsWith("book_");
                }
            });
            if (vbooks == null) {
                return;
            }

            progressDialog = createProgressDialog(2131756453, vbooks.length);
            progressDialog.show();
        }

    }

    /**
     * The version, mode flags and source are read from the record on the calling thread, and only
     * these values plus the listener are handed to the UI thread.
     */
    private void downloadBookOnUi(BookInfoSource book, final DownloadListener listener) {
        final String version = book.getVersion();
        final boolean isHispeedMode = ((BookRecord) book).isHispeedMode();
        final boolean isCompleted = book.isCompleted();
        final FontStorageType source = book.getEpubSource(activity);

        activity.runOnUiThread(new BookActionRunnable(this, version, isHispeedMode, isCompleted, source, listener));
    }


    /**
     * Each record is logged and reset through clearDownload; the list itself is left unchanged.
     */
    private void discardFailed(List bookInfos) {
        Iterator iter = bookInfos.iterator();
        while (iter.hasNext()) {
            BookInfoSource bookInfo = (BookInfoSource) iter.next();
            KReaderLog.warn("failed : " + bookInfo.getTitle());
            bookDb.clearDownload(bookInfo);
        }
    }

    // Entry points used by the runnables of this package.
    public static void callDownloadBookOnUi(BookImporter importer, BookInfoSource book, DownloadListener listener) {
        importer.downloadBookOnUi(book, listener);
    }

    public static void callEnqueueDownload(BookImporter importer, String version, boolean isHispeedMode, boolean isCompleted, FontStorageType source, DownloadListener listener) {
        importer.enqueueDownload(version, isHispeedMode, isCompleted, source, listener);
    }


    /**
     * Replaces the stored dialog without dismissing the old one, so callers dismiss the previous
     * dialog first; the new dialog is horizontal, non-cancelable, with max set to size.
     */
    private ProgressDialog createProgressDialog(int title, int size) {
        if (progressDialog != null) {
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(activity, 2131821190);
        progressDialog.setTitle(title);
        progressDialog.setMax(size);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    /**
     * Handles the head of the queue; the listener's callbacks remove it and call this method
     * again, so books run strictly one after another, each on its own single-thread executor.
     */
    private void processNextBook() {

        // An empty queue ends the license phase; both branches go on to decryptEngineBooks,
        // dismissing the dialog first if it is showing.
        if (copyProtectBooks.isEmpty()) {
            if (progressDialog == null || !progressDialog.isShowing()) {
                decryptEngineBooks();
            } else {
                progressDialog.dismiss();
                decryptEngineBooks();
            }
            return;
        }

        setProgress(progress++);

        final BookInfoSource book = (BookInfoSource) copyProtectBooks.get(0);
        // Snapshot of the recover list taken when this book starts; onComplete edits this copy and
        // writes it back.
        final String recoverBook = AppPreferences.getTakeOverBookRecoverList(activity);

        DownloadListener listener = new DownloadListener() {
            // ライセンスダウンロード失敗
            private void handleFailure() {
                // Returning while the activity is finishing leaves the queue untouched and ends
                // the chain; with cancel set, the current and every remaining book move to
                // failedBooks, so removeAndNext finds an empty queue and moves to the next phase.
                KReaderLog.warn("downloadLicenseUnit failed : " + book.getTitle());
                if (activity.isFinishing()) {
                    return;
                }
                DrmUnitUtils.deleteUnits(context, book);
                bookDb.updateBook(book, context);

                if (!cancel) {
                    failedBooks.add(book);
                    removeAndNext();
                } else {
                    failedBooks.addAll(copyProtectBooks);
                    copyProtectBooks.clear();
                    removeAndNext();
                }
            }

            // Removes by equality and recurses, so the next call picks up the new head.
            private void removeAndNext() {
                copyProtectBooks.remove(book);
                processNextBook();
            }

            @Override
            public void onError() {
                handleFailure();
            }

            @Override
            public void onStart() {
            }

            // Re-reads the record to get the sync state written by the license download; a
            // non-positive status is handled as a failure.
            @Override
            public void onComplete() {
                KReaderLog.warn("downloadLicenseUnit complete : " + book.getTitle());
                if (activity.isFinishing()) {
                    return;
                }

                BookInfoSource bookInfo = bookDb.getBook(book.getVersion());

                final ReadingState readingState = bookInfo.getSyncState();

                // 解読か
                final boolean isNeedDeobfuscationByEngine = readingState.isStatusPositive();
                if (!isNeedDeobfuscationByEngine) {
                    KReaderLog.warn("Ver." + readingState.getPosition() + " isNeedDeobfuscationByEngine false : " + bookInfo.getTitle());
                    handleFailure();
                    return;
                }

                engineBooks.add(bookInfo);
                KReaderLog.warn("Ver." + readingState.getPosition() + " isNeedDeobfuscationByEngine true : " + bookInfo.getTitle());
                String book1 = book.getVersion() + AppStrings.BOOK_ID_DELIMITER;

                // E.g. a snapshot "12" D "34" D with version 34 becomes "12" D.
                String recoverBook0 = recoverBook.replace(book1, "");
                AppPreferences.setTakeOverBookRecoverList(activity, recoverBook0);
                // decryptEngineBooks calls this again for every book in engineBooks.
                applyDownloadedVersion(book);
                removeAndNext();
            }

            // Every callback except onStart and onComplete goes through handleFailure.
            @Override
            public void onProgress() {
                handleFailure();
            }

            @Override
            public void onCancel() {
                handleFailure();
            }

        };

        // shutdown lets the submitted task run to its end and then lets the executor's thread
        // stop.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new EditClickListener(this, book, listener));
        executor.shutdown();
    }


    /**
     * Re-reads the record and acts only when it is bookmarked; the volume number parsed from the
     * loader's parent folder is stored as last page, or as min version in hispeed mode, and -1
     * leaves the record unchanged.
     */
    private void applyDownloadedVersion(BookInfoSource bookinfo) {
        BookInfoSource book = bookDb.getBook(bookinfo.getVersion());
        if (!book.isBookmarked()) return;

        book.setFormat("book_" + book.getVersion());
        ReflectFile dirStr = book.getLoader(context).getParentFile();
        int bookversion = BookKeyStore.parseVolumeNumber(book, dirStr, context);
        if (-1 == bookversion) return;

        boolean isHiSpeed = ((BookRecord) book).isHispeedMode();
        if (!isHiSpeed) {
            KReaderLog.warn("setDownloadedVersion " + book.getTitle() + AppStrings.LOG_SEPARATOR + bookversion);
            book.setLastPage(bookversion);
            bookDb.markRead(book);
            return;
        }
        KReaderLog.warn("setHispeedDownloadedVersion " + book.getTitle() + AppStrings.LOG_SEPARATOR + bookversion);
        BookRecord bookInfo = (BookRecord) book;
        bookInfo.setMinVersion(bookversion);
        bookDb.markRead(book);


        return;
    }

    /**
     * Also runs from the decryptEngineBooks worker thread, so the dialog work is posted to the UI
     * thread.
     */
    private void showSummaryAndFinish() {
        String summary = "";

        if (engineBooks != null) {
            int enginesize = engineBooks.size();
            if (enginesize != 0) {
                if (KReaderLog.enabled) {
                    for (Iterator iterator = engineBooks.iterator(); iterator.hasNext(); ) {
                        BookInfoSource item = (BookInfoSource) iterator.next();
                        KReaderLog.warn("success : " + item.getTitle());
                    }
                }
                // E.g. 3 successes and 1 failure without cancel give the count message with "3",
                // the separator, then the failure message.
                summary = context.getString(2131755455, String.valueOf(enginesize));
            }

            int failedsize = failedBooks.size();
            if (failedsize != 0) {
                summary += AppStrings.MESSAGE_SEPARATOR;
                summary += context.getString(2131755671);

                if (cancel) {
                    summary += AppStrings.MESSAGE_SEPARATOR;
                    summary += context.getString(2131755673);
                }
                cancel = false;
            }
        } else {
            summary += context.getString(2131756183);
        }

        // Failed records are written back through clearDownload before the dialog is shown.
        if (failedBooks.size() != 0) {
            discardFailed(failedBooks);
        }


        final String summary0 = summary;

        // The result dialog, wait-dialog dismissal and screen flag clearing all run on the UI
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity, 2131821190)
                        .setMessage(summary0)
                        .setPositiveButton(2131756185, null).show();

                mWaitDialog.dismiss();
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
        // The list screen is flagged for refresh and the recover list cleared whatever the
        // outcome.
        MyBookListActivity.markRefreshNeeded();

        AppPreferences.clearTakeOverBookRecoverList(activity);
    }

    /**
     * A worker thread applies each engine book and sets progress cnt - 1; with no books it sets
     * max and progress to 1 so the bar shows full.
     */
    private void decryptEngineBooks() {
        progressDialog = createProgressDialog(2131756455, engineBooks.size());
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (engineBooks.size() != 0) {
                    int cnt = 0;
                    for (Iterator iterator = engineBooks.iterator(); iterator.hasNext(); ) {
                        BookInfoSource item = (BookInfoSource) iterator.next();
                        cnt++;
                        applyDownloadedVersion(item);
                        setProgress(cnt - 1);
                    }
                } else {
                    progressDialog.setMax(1);
                    setProgress(1);
                }

                // A showing dialog is held for one second before being dismissed; an
                // InterruptedException just ends the wait early.
                if (progressDialog == null || !progressDialog.isShowing()) {
                    showSummaryAndFinish();
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    progressDialog.dismiss();
                    showSummaryAndFinish();
                }
            }
        }).start();

    }


    /**
     * Screen-on and a non-cancelable wait dialog come first; every error path undoes both through
     * showErrorDialog.
     */
    public void startImport() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mWaitDialog.setCancelable(false);
        mWaitDialog.show();

        boolean isConnected = NetworkUtils.isNetworkAvailable(context);
        if (!isConnected) {
            showErrorDialog(true);
            return;
        }

        // When getLayoutMode returns anything but -1, the background sync is skipped and
        // DownloadTask runs at once.
        int layoutMode = LayoutModes.getLayoutMode(context);
        if (-1 != layoutMode) {
            new DownloadTask(bookDb, activity).executeSerially();
            return;
        }

        BackgroundSyncTask.startWithCompletion(context, new BackgroundSyncTask.CompletionCallback() {
            @Override
            public void onError() {
                showErrorDialog(false);
            }

            @Override
            public void onComplete() {
                // The network is checked again after the sync before starting DownloadTask.
                final boolean isConnected = NetworkUtils.isNetworkAvailable(context);
                if (!isConnected) {
                    showErrorDialog(true);
                    return;
                }
                new DownloadTask(bookDb, activity).executeSerially();
            }
        });
    }

    /**
     * isNetwork only picks which of two messages is shown; the wait dialog and screen flag are
     * cleared either way.
     */
    private void showErrorDialog(boolean isNetwork) {
        int content = (isNetwork) ? 2131755672 : 2131755670;
        new AlertDialog.Builder(activity, 2131821190).setMessage(content)
                .setPositiveButton(2131756185, null).show();
        mWaitDialog.dismiss();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Passes null as the second argument, and its ToastListener starts ImportTask, so the import
     * begins only when the superclass calls onToast.
     */
    private class DownloadTask extends BookListVersionUpTask {

        DownloadTask(BookshelfStore2 bookDb, Activity activity) {
            super(bookDb, null, activity, new BookListVersionUpTask.ToastListener() {
                @Override
                public void onToast(Toast toast) {
                    new ImportTask().executeSerially();
                }
            });
        }

        @Override
        protected Dialog createDialog() {
            return new WaitDialog(activity);
        }


        @Override
        protected void onPostExecute(Object result) {
            showResult((Exception) result);
        }


        /**
         * A non-null Exception shows the error dialog instead of the superclass result; the task's
         * own dialog is dismissed in both cases if present.
         */
        @Override
        protected void showResult(Exception result) {
            if (result != null) {
                showErrorDialog(false);
            } else {
                super.showResult(result);
            }

            if (dialog == null) return;
            dialog.dismiss();
        }

    }

    /**
     * Reports one download result to a DownloadListener: handler ordinal 2 calls onComplete, 6
     * calls onCancel, and any other value calls onError.
     */
    private static class ResultObserver implements Observer {
        private final DownloadListener callback;

        ResultObserver(DownloadListener callback) {
            this.callback = callback;
        }

        @Override
        public void onChanged(Object o) {
            dispatchResult((SyncTarget) o);
        }

        /**
         * The observer unregisters itself and drops the status LiveData before calling back, so no
         * later change reaches it; removal uses getUrl, which must match the key used in
         * enqueueDownload.
         */
        public void dispatchResult(SyncTarget status) {
            BookDownloadManager.onFinishLiveData(status.getUrl()).removeObserver(this);
            BookDownloadManager.removeStatusLiveData(status.getUrl());
            switch (status.getHandler().ordinal()) {
                case 2:
                    callback.onComplete();
                    break;
                case 6:
                    callback.onCancel();
                    break;
                default:
                    callback.onError();
            }
        }
    }

    /**
     * Registers the observer with the activity as lifecycle owner, so results arrive only while it
     * is started and the observer is removed on destroy, then starts the download for the product.
     */
    private void enqueueDownload(String version, boolean isHispeedMode, boolean isCompleted, FontStorageType source, final DownloadListener listener) {
        // ダウンロード情報を生成
        ProductInfo product = new BookEntry2(version, isHispeedMode, isCompleted, source);

        // LiveDataの監視インスタンスを生成
        ResultObserver resultObserver = new ResultObserver(listener);
        // LiveDataのオブザーバを登録
        BookDownloadManager.onFinishLiveData(product.getProductId()).observe(activity, resultObserver);
        // ダウンロードを開始
        BookDownloadManager.startDownloadTask(context, product);
    }
}
