/*
 * A single shared gate that decides whether a reflowable book may be opened in its viewer.
 * setReadyToOpen records the book's version, the requesting activity's class name and the forced
 * flag. isReadyToOpen checks a later request against that record and against the download manager.
 * cancelOpen and onActivityDestroy drop the record while downloads are unfinished. Every caller
 * uses the one instance from getInstance, so the recorded state carries across activities.
 */
package jp.galnorex.kreader.android.epub.support;

import android.app.Activity;

import app.bookshelf.ui.BookInfoSource;

/**
 * リフロー書籍を開く処理の情報
 */
public class BookOpenViewerState {

    /**
     * READY_TO_OPEN is set only by setReadyToOpen and OPEN_CANCELED only by cancelOpen;
     * INITIALIZED is just the starting value.
     */
    private enum OpenState {
        INITIALIZED, READY_TO_OPEN, OPEN_CANCELED
    }

    private OpenState state = OpenState.INITIALIZED;
    /**
     * Holds the value of book.getVersion() saved by setReadyToOpen, and becomes null after a
     * cancel.
     */
    private String bookId;
    private String activityClassName;
    private boolean forced;

    private static BookOpenViewerState instance;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static BookOpenViewerState getInstance() {
        if (instance != null) {
            return instance;
        } else {
            BookOpenViewerState obj = new BookOpenViewerState();
            instance = obj;
            return instance;
        }
    }

    public boolean isReadyToOpen(Activity activity, BookInfoSource book) {
        if (book == null) {
            return true;
        }

        // Only the recorded book is gated, so a null book or any other version passes straight
        // through. After cancelOpen nulls bookId, a non-null version never equals it, so this
        // check returns true.
        boolean equals = book.getVersion().equals(this.bookId);
        if (!equals) {
            return true;
        }
        boolean downloadChecking = BookDownloadManager.hasUnfinishedBooks();
        if (!downloadChecking) {
            boolean splashEnabled = activity != null && AppPreferences.isActivityForeground(activity);
            // With no unfinished downloads, opening needs a non-null activity that is in the
            // foreground or was forced. It must also be the same class that called setReadyToOpen,
            // and the state must still be READY_TO_OPEN.
            if ((splashEnabled || forced) && activity != null &&
                    (activity.getClass().getName().equals(this.activityClassName) && this.state == OpenState.READY_TO_OPEN)) {
                KReaderLog.debug("[ReflowableBookOpenViewer]isReadyToOpenViewer: TRUE : " + this.bookId);
                return true;
            }
            KReaderLog.debug("[ReflowableBookOpenViewer]isReadyToOpenViewer: FALSE : " + this.bookId);
            return false;
        }

        //ダウンロードチェック
        if (this.bookId == null) {
            return false;
        }
        // Downloads are unfinished, so opening is refused; if the recorded book is the one
        // downloading, the pending open is also cancelled.
        boolean downloadFlag = BookDownloadManager.isCurrentDownload(this.bookId);
        if (downloadFlag) {
            this.cancelOpen();
        }
        return false;
    }

    public void cancelOpen() {
        // Does nothing unless downloads are unfinished and an open is pending. Otherwise it clears
        // the record and, when this book is the current download, clears that download too.
        if (!BookDownloadManager.hasUnfinishedBooks()) {
            return;
        }
        if (this.state != OpenState.READY_TO_OPEN) {
            return;
        }
        this.activityClassName = null;
        this.state = OpenState.OPEN_CANCELED;
        KReaderLog.debug("[ReflowableBookOpenViewer]OPEN_CANCELED : " + this.bookId);
        if (this.bookId == null) {
            this.bookId = null;
            return;
        }
        boolean downloadFlag = BookDownloadManager.isCurrentDownload(this.bookId);
        if (downloadFlag) {
            BookDownloadManager.clearCurrentDownload();
        }
        this.bookId = null;
    }

    public void onActivityDestroy(Activity activity) {
        if (this.bookId == null) {
            return;
        }
        boolean downloadFlag = BookDownloadManager.isCurrentDownload(this.bookId);
        if (!downloadFlag) {
            return;
        }
        // A null activity is ignored. Destroying the activity that set up the open keeps the
        // record, while destroying any other activity cancels it.
        if (activity != null) {
            if (activity.getClass().getName().equals(this.activityClassName)) {
                return;
            }
            this.cancelOpen();
        }
    }

    public void setReadyToOpen(Activity activity, BookInfoSource book, boolean forced) {

        // A null activity or a null book leaves the existing record unchanged.
        if (activity != null) {
            boolean splashEnabled = AppPreferences.isActivityForeground(activity);
            if (book == null) {
                return;
            }
            // 非表示の書籍、または設定が無効な場合は forced のときだけ準備する
            if (book.isHidden() || !splashEnabled) {
                if (!forced) {
                    return;
                }
            }

            if (this.bookId != null) {
                KReaderLog.debug("[ReflowableBookOpenViewer]OPEN_CANCELED(book change) : " + this.bookId);
            }

            // A new request replaces any earlier record outright, even one for a different book.
            this.forced = forced;
            this.bookId = book.getVersion();
            this.activityClassName = activity.getClass().getName();
            this.state = OpenState.READY_TO_OPEN;
            KReaderLog.debug("[ReflowableBookOpenViewer]READY_TO_OPEN : " + this.bookId);
        }
    }
}
