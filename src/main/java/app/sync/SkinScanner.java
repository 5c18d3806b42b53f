/*
 * Finds skins whose files need downloading and runs a BookDownloader for each, one after another.
 * scanInBackground submits an ActivityStarter to a single-thread executor. collectItems reads the
 * skin table, filters rows and builds a downloader per remaining skin, then posts the list to the
 * UI thread through RunItemsTask, which calls start. runNext takes downloaders off the front of
 * that shared list and wraps the caller's listener. The wrapper forwards start, progress, cancel
 * and error, and on completion moves to the next downloader or reports overall completion.
 */
package app.sync;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.db.DatabaseHelper;
import app.db.SkinDao2;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSkin;

public class SkinScanner {
    private final BookDownloader.DownloadListener listener;
    /**
     * Null scans every non-internal skin; a set limits the scan to the ids it contains.
     */
    private final HashSet targetSkinIds;

    public SkinScanner(BookDownloader.DownloadListener listener) {
        this(listener, null);
    }

    public SkinScanner(BookDownloader.DownloadListener listener, HashSet targetSkinIds) {
        this.listener = listener;
        this.targetSkinIds = targetSkinIds;
    }

    public static void collect(SkinScanner scanner, Activity activity) {
        scanner.collectItems(activity);
    }

    /**
     * Static entry used by RunItemsTask to reach the private dispatch.
     */
    public static void runItems(SkinScanner scanner, ArrayList list) {
        scanner.dispatchItems(list);
    }

    private void runNext(final List downloaders) {
        // An empty list reports completion at once, so the listener hears onComplete even when
        // nothing needs downloading.
        if (downloaders.isEmpty()) {
            listener.onComplete();
            return;
        }
        // Removes the head in place, so the caller's list shrinks as the chain advances.
        BookDownloader downloader = (BookDownloader) downloaders.remove(0);
        downloader.setEventListener(new BookDownloader.DownloadListener() {

            @Override
            public void onStart() {
                listener.onStart();
            }

            @Override
            public void onProgress() {
                listener.onProgress();
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }

            @Override
            public void onError() {
                listener.onError();
            }

            // Only completion advances the chain; cancel and error are forwarded and the remaining
            // downloaders are not run.
            @Override
            public void onComplete() {
                if (downloaders.isEmpty()) {
                    listener.onComplete();
                } else {
                    runNext(downloaders);
                }
            }
        });
    }

    private void dispatchItems(ArrayList items) {
        start(items);
    }

    private void collectItems(Activity activity) {
        SQLiteDatabase db = DatabaseHelper.getInstance(activity).getWritableDatabase();
        SkinDao2 service = new SkinDao2(db);
        ArrayList<BookDownloader> items = new ArrayList<BookDownloader>();
        // The cursor is closed when the block exits, including early exits through an exception.
        try (Cursor cursor = service.queryAllCursor()) {
            if (cursor.moveToFirst()) {
                do {
                    String skinId = DatabaseHelper.getString(cursor, "_skin_id");
                    if (skinId == null) {
                        // Inside do-while, continue jumps to the moveToNext condition, so only
                        // this row is skipped.
                        continue;
                    }
                    boolean internal = service.isInternal(skinId);
                    if (internal) {
                        continue;
                    }
                    // when a set of skin ids is given, only those skins are scanned
                    if (targetSkinIds != null) {
                        if (!targetSkinIds.contains(skinId)) {
                            continue;
                        }
                    }

                    Integer fileVersionBoxed = DatabaseHelper.getInteger(cursor, "_file_version");

                    int fileVersion;
                    if (fileVersionBoxed == null) {
                        // A missing file version counts as 1 and a missing downloaded version as
                        // 0. A skin with neither recorded therefore compares 1 > 0 and is queued.
                        fileVersion = 1;
                    } else {
                        fileVersion = fileVersionBoxed;
                    }
                    Integer downloadedVersionBoxed = DatabaseHelper.getInteger(cursor, "_downloaded_version");

                    int downloadedVersion;
                    if (downloadedVersionBoxed == null) {
                        downloadedVersion = 0;
                    } else {
                        downloadedVersion = downloadedVersionBoxed;
                    }
                    // The cache is checked against the downloaded version. For example, file 3,
                    // downloaded 2 and cached gives 3 > 2, so the skin is queued with version 3.
                    String skinVer = String.valueOf(downloadedVersion);
                    boolean cached = BookshelfSkin.isSkinCached(activity, skinId, skinVer);
                    // skip skins that are cached and up to date
                    if (cached && fileVersion <= downloadedVersion) {
                        continue;
                    }
                    BookDownloader item = BookDownloader.ofBook(activity, skinId, fileVersion);
                    items.add(item);
                } while (cursor.moveToNext());
            }
        }
        // The list is handed over on the UI thread even when it is empty, which leads straight to
        // onComplete.
        activity.runOnUiThread(new RunItemsTask(this, items));
    }

    public void scanInBackground(final Activity activity) {
        // A new executor is made for each scan; shutdown lets the submitted task finish and then
        // frees its thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new ActivityStarter(this, activity));
        executor.shutdown();
    }

    /**
     * The list passed in is consumed, since runNext removes each downloader as it goes.
     */
    public void start(final List downloaders) {
        runNext(downloaders);
    }
}
