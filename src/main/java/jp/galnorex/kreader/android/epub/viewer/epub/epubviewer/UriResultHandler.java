/*
 * Consumes a Uri delivered to a page-view screen and, for a usable Uri, starts BookDownloadTask3
 * on the thread pool for the open book. On success it records a reading-end time and starts
 * ReadingNotesSyncTask. The handler reads and writes many fields of the PageViewActivity it was
 * built with, so that activity's book and repository must already be set. A null Uri starts
 * nothing. A non-null launch intent or an empty Uri string only resets selectedIndex to -1.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.net.EpubException;

import app.reader.view.ResultConsumer;

import app.sync.BookDownloadTask3;

import app.sync.ReadingNotesSyncTask;

import app.sync.SystemTimeRequest;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.format.Time;

import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

import jp.galnorex.kreader.android.epub.support.KReaderLog;

import jp.galnorex.kreader.android.epub.support.NetworkUtils;

class UriResultHandler implements ResultConsumer<Uri> {
    final PageViewActivity pageActivity;
    /**
     * When true, updateReadPageCount is skipped in the networked branch.
     */
    final boolean fromSavedState;
    final Intent launchIntent;

    UriResultHandler(PageViewActivity activity, Intent intent, boolean fromSavedState) {
        this.pageActivity = activity;
        this.launchIntent = intent;
        this.fromSavedState = fromSavedState;
    }

    /**
     * A null Uri returns without touching selectedIndex.
     */
    public void accept(Uri uri) {
        if (uri != null) {
            final String uriString = uri.toString();
            if (this.launchIntent != null) {
                PageViewActivity activity = this.pageActivity;
                activity.selectedIndex = -1;
                return;
            }
            if (EpubTextUtils.isNullOrEmpty(uriString)) {
                PageViewActivity activity = this.pageActivity;
                activity.selectedIndex = -1;
                return;
            }
            // launchIntent is always null here, so the reading percent is recalculated every time
            // the task is started.
            Intent intent = this.launchIntent;
            if (intent == null) {
                PageViewActivity activity = this.pageActivity;
                activity.updateReadingPercent(activity.pageView, this.pageActivity.book);
            }
            // When bookmarkChangedFlag is set, an empty string and font size 0 are passed instead
            // of the Uri string and the book's font size.
            new BookDownloadTask3(this.pageActivity, this.pageActivity.bookRepository, this.pageActivity.book, this.pageActivity.bookmarkChangedFlag ? "" : uriString, -1L, this.pageActivity.bookmarkChangedFlag ? 0 : this.pageActivity.book.getFontSize(), this.pageActivity.book.isDownloadComplete(), -1L, new BookDownloadTask3.ResultCallback() {
                // A true result stores the Uri string through setAuthorKana and may go on to
                // record the end time and sync. A false result, or one where none of the
                // conditions below holds, falls through to reset selectedIndex.
                public void onResult(boolean result) {
                    if (result) {
                        UriResultHandler.this.pageActivity.book.setAuthorKana(uriString);
                        // Any one condition is enough: needing the last reading point, needing a
                        // bookmark, reading-info sync, or a completed book.
                        if (UriResultHandler.this.pageActivity.needsLastReadingPoint() || UriResultHandler.this.pageActivity.needsBookmark() || UriResultHandler.this.pageActivity.isSyncReadingInfo() || UriResultHandler.this.pageActivity.book.isCompleted()) {
                            // Device time is stored first. If the network is down or the
                            // server-time request throws, readEndTime keeps this local value.
                            UriResultHandler.this.pageActivity.readEndTime = new Time();
                            UriResultHandler.this.pageActivity.readEndTime.setToNow();
                            // There are three branches. If the device is online and the book is
                            // completed, the server time is fetched on a worker thread. Otherwise
                            // a finishing activity only starts sync, and any other activity saves
                            // notes and then syncs. Every branch returns, so selectedIndex is not
                            // reset after a qualifying success.
                            if (NetworkUtils.isNetworkAvailable(UriResultHandler.this.pageActivity) && UriResultHandler.this.pageActivity.book.isCompleted()) {
                                // The page is captured now, so the later post records the page
                                // current at this moment even if paging continues meanwhile.
                                final int i = UriResultHandler.this.pageActivity.currentPage;
                                // A Handler binds to the looper of the thread that creates it, so
                                // the continuation posted from the worker runs back on this
                                // thread.
                                final Handler handler = new Handler();
                                // Fetch the server time off the UI thread, then continue on the UI thread.
                                new Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            UriResultHandler.this.pageActivity.readEndTime = SystemTimeRequest.getSystemTime(UriResultHandler.this.pageActivity);
                                            UriResultHandler.this.pageActivity.readEndTime.switchTimezone("Asia/Tokyo");
                                        } catch (EpubException e) {
                                            KReaderLog.info(e.toString());
                                        }
                                        handler.post(new Runnable() {
                                            public void run() {
                                                UriResultHandler.this.pageActivity.setAmountReadPages(i);
                                                // Notes are saved only when the user did not come
                                                // back from the finish-reading screen and the
                                                // activity is not destroyed.
                                                if (!UriResultHandler.this.pageActivity.backFromFinishReading && !UriResultHandler.this.pageActivity.destroyed) {
                                                    UriResultHandler.this.pageActivity.saveReadingNotes(UriResultHandler.this.launchIntent);
                                                }
                                                if (!UriResultHandler.this.fromSavedState) {
                                                    UriResultHandler.this.pageActivity.updateReadPageCount();
                                                }
                                                // backFromFinishReading is cleared on every exit
                                                // from this continuation, so a skip covers one pass
                                                // only. Sync starts only when neither flag blocks
                                                // it.
                                                if (UriResultHandler.this.pageActivity.backFromFinishReading) {
                                                    UriResultHandler.this.pageActivity.backFromFinishReading = false;
                                                    return;
                                                }
                                                if (UriResultHandler.this.pageActivity.destroyed) {
                                                    UriResultHandler.this.pageActivity.backFromFinishReading = false;
                                                    return;
                                                }
                                                ReadingNotesSyncTask.start(UriResultHandler.this.pageActivity.getApplicationContext(), UriResultHandler.this.pageActivity.bookUuid, UriResultHandler.this.pageActivity.bookData, UriResultHandler.this.pageActivity);
                                                UriResultHandler.this.pageActivity.backFromFinishReading = false;
                                            }
                                        });
                                    }
                                }).start();
                                return;
                            } else if (UriResultHandler.this.pageActivity.isFinishing()) {
                                ReadingNotesSyncTask.start(UriResultHandler.this.pageActivity.getApplicationContext(), UriResultHandler.this.pageActivity.bookUuid, UriResultHandler.this.pageActivity.bookData, UriResultHandler.this.pageActivity);
                                return;
                            } else {
                                UriResultHandler.this.pageActivity.saveReadingNotes(UriResultHandler.this.launchIntent);
                                ReadingNotesSyncTask.start(UriResultHandler.this.pageActivity.getApplicationContext(), UriResultHandler.this.pageActivity.bookUuid, UriResultHandler.this.pageActivity.bookData, UriResultHandler.this.pageActivity);
                                return;
                            }
                        }
                    }
                    // Reached when the task fails or when none of the four conditions holds.
                    UriResultHandler.this.pageActivity.selectedIndex = -1;
                }
            }).executeOnThreadPool(new Void[0]);
        }
    }
}
