/*
 * Rebuilds book caches under the directory named by the "filePath" preference. It does this after
 * a DataImportTask finishes: it scans for "book_" entries, repairs any left half-converted, and
 * converts the rest one after another on a background thread. start must run first, since it keeps
 * the screen on and shows the wait dialog that runMigration or ShowDoneDialog later dismisses.
 * MigrateTask calls processBook for each entry. It shares currentBookName, cancelled,
 * progressDialog and activity with the runnables that post progress and the final dialog to the UI
 * thread.
 */
package jp.galnorex.kreader.android.epub.support;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.dialog.WaitDialog;
import app.valvizo.ReflectFile;
import app.valvizo.ReflectFileFilter;
import jp.galnorex.kreader.android.epub.widget.InputDialog;
import app.sync.DataImportTask;
import util001.framework.init.AppStrings;

public class CacheMigrator {
    /**
     * Reset to false by every constructor.
     */
    public static boolean busy = false;
    final Activity activity;
    final Context appContext;
    private SQLiteDatabase database;
    WaitDialog waitDialog;
    /**
     * Created in runMigration only when there are entries to convert; processBook, ProgressUpdater
     * and ShowDoneDialog all use it without a null check.
     */
    InputDialog progressDialog;

    /**
     * Progress label written on the worker thread as position, AppStrings.pathSeparator, total,
     * and read on the UI thread.
     */
    String currentBookName;
    /**
     * Set by requestCancel; MigrateTask reads it before each book, so a book already being
     * converted is finished before the loop stops.
     */
    boolean cancelled = false;

    public CacheMigrator(Activity activity, SQLiteDatabase database) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        this.database = database;
        this.waitDialog = new WaitDialog(activity);
        CacheMigrator.busy = false;
    }

    public void start() {
        // Keeps the screen on through import and migration; each way out of runMigration clears
        // the flag again, directly or through ShowDoneDialog.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        waitDialog.setCancelable(false);
        waitDialog.show();

        DataImportTask task =
                new DataImportTask(activity, database, new DataImportTask.Listener() {
                    @Override
                    public void onFinish() {
                        runMigration();
                    }
                });
        // Migration begins only from onFinish, after the import task completes.
        task.executeOnThreadPool(new Void[0]);
    }


    /**
     * Only releases the wait dialog and the screen-on flag when the directory named by the
     * "filePath" preference does not exist.
     */
    private void runMigration() {
        String path = appContext.getSharedPreferences(appContext.getPackageName(), Context.MODE_PRIVATE)
                .getString("filePath", "");
        final ReflectFile file = new ReflectFile(path);

        if (file.exists()) {
            KReaderLog.warn(file.getAbsolutePath());

            // The filter does more than select. For each book_ entry it also finishes or undoes an
            // interrupted conversion by deleting or renaming files during the listing. It accepts
            // the entry only if a suffixed directory is left to convert.
            ReflectFile[] fileHandles = file.listFilesByFilter(new ReflectFileFilter() {
                @Override
                public boolean accept(ReflectFile file) {
                    if (file.getName().startsWith("book_")) {
                        String fileName = file.getAbsolutePath() + AppStrings.pathSeparator + file.getName() + AppStrings.fileSuffix;
                        ReflectFile reflectableZipFile = new ReflectFile(fileName);

                        // Usual case: the suffixed path is still a directory, so the book has not
                        // been converted yet.
                        if (reflectableZipFile.exists() && reflectableZipFile.isDirectory()) {
                            KReaderLog.warn(file.getName() + " : true");
                            return true;
                        }

                        // check incomplete disassembly
                        String dirName = file.getAbsolutePath() + AppStrings.pathSeparator + file.getName();
                        ReflectFile reflectableDir = new ReflectFile(dirName);

                        // The unsuffixed directory exists only between processBook's first rename
                        // and its final delete, so a run stopped in between left it behind.
                        if (reflectableDir.exists() && reflectableDir.isDirectory()) {
                            // check incomplete compression
                            String tmpFileName = file.getAbsolutePath() + AppStrings.pathSeparator
                                    + "cache_" + file.getName() + AppStrings.fileSuffix;
                            ReflectFile tmpFile = new ReflectFile(tmpFileName);

                            // A leftover cache_ file means zipping stopped part way. The temp is
                            // discarded and the directory gets its suffixed name back, so the book
                            // is converted again from the start.
                            if (tmpFile.exists() && tmpFile.isFile()) {
                                FileUtil.deleteFile(tmpFile);
                                boolean result = reflectableDir.renameTo(reflectableZipFile);
                                KReaderLog.warn(file.getName() + AppStrings.logSeparator + result + "(imcomplete compress)");
                                return result;
                            }

                            // A suffixed file beside the directory means the zip and its rename
                            // finished and only the delete was cut short. Removing the directory
                            // completes the book, so it is not queued.
                            if (reflectableZipFile.exists() && reflectableZipFile.isFile()) {
                                FileUtil.deleteRecursively(reflectableDir);
                                KReaderLog.warn(file.getName() + " : false(imcomplete delete directory)");
                                return false;
                            }

                            // Neither temp nor archive exists, so the stop came between the first
                            // rename and zipping. The directory is renamed back and queued; if
                            // that rename fails, the entry is left out.
                            boolean result = reflectableDir.renameTo(reflectableZipFile);
                            KReaderLog.warn(file.getName() + AppStrings.logSeparator + result + "(imcomplete anything)");
                            return result;
                        }
                    }

                    KReaderLog.warn(file.getName() + " : false");
                    return false;
                }
            });

            // A null listing is handled like an empty one: an information dialog is shown and the
            // wait state is cleared at once.
            if (fileHandles != null && fileHandles.length > 0) {
                progressDialog = new InputDialog.Builder(activity)
                        .setTitleVisible(false)
                        .setPositiveVisible(false)
                        .setNegativeButton(2131755423, new ViewClickForwarder(this))
                        .create();

                progressDialog.show();

                // Uses the looper of the thread running onFinish; DoneNotifier still switches to
                // the UI thread itself before showing the final dialog.
                final Handler handler = new Handler();
                // A single-thread executor converts books strictly one after another. Calling
                // shutdown right after execute lets the queued task run to the end but accepts no
                // more.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(new MigrateTask(this, fileHandles, handler));
                executor.shutdown();
            } else {
                new InputDialog.Builder(activity)
                        .setTitleVisible(false)
                        .setMessage(2131756568)
                        .setPositiveVisible(false)
                        .setNegativeButton(2131756185, new ViewClickHandler())
                        .create()
                        .show();

                waitDialog.dismiss();
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else {
            waitDialog.dismiss();
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }


    /**
     * Converts one entry in place, and only when its suffixed path is still a directory. It moves
     * that directory to the unsuffixed name, zips it into a cache_ temp file, renames the temp to
     * the suffixed name, then deletes the directory. It runs on the worker thread, so progress
     * messages go through runOnUiThread. The zipped-hispeed preference is false while this runs
     * and is set back to true on every exit, including each failed step. A failed step returns
     * early and leaves files for the next scan's filter to repair.
     */
    final void processBook(final ReflectFile file) {
        final String fileName = file.getName();

        String target = file.getAbsolutePath() + AppStrings.pathSeparator
                + fileName + AppStrings.fileSuffix;
        ReflectFile reflectableFile = new ReflectFile(target);
        if (reflectableFile.exists() && reflectableFile.isDirectory()) {
            KReaderLog.warn("  - exist : " + target);

            // move to the path without the suffix
            String targetDirectory = file.getAbsolutePath() + AppStrings.pathSeparator + fileName;
            final ReflectFile targetDirHandle = new ReflectFile(targetDirectory);
            AppPreferences.setZippedHispeedFile(appContext, false);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.getBuilder()
                            .setMessage(appContext.getResources().getString(2131756571) + currentBookName);
                }
            });

            // Frees the suffixed name for the archive; if this fails, nothing has moved yet.
            boolean result = reflectableFile.renameTo(targetDirHandle);
            if (!result) {
                AppPreferences.setZippedHispeedFile(appContext, true);
                return;
            }

            KReaderLog.warn("  - renamed : " + targetDirectory);

            // zip to temporary file
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.getBuilder()
                            .setMessage(appContext.getResources().getString(2131756566) + currentBookName);
                }
            });

            String tmpFileName = file.getAbsolutePath() + AppStrings.pathSeparator
                    + "cache_" + fileName + AppStrings.fileSuffix;
            final ReflectFile tmpFile = new ReflectFile(tmpFileName);
            result = FileUtil.ZipUtil.zip(targetDirectory, tmpFileName);

            if (!result) {
                AppPreferences.setZippedHispeedFile(appContext, true);
                return;
            }

            KReaderLog.warn("  - ziped : " + tmpFileName);

            // rename temporary file to the target
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.getBuilder()
                            .setMessage(appContext.getResources().getString(2131756570) + currentBookName);
                }
            });

            // Renaming only after zipping means the suffixed name only ever holds a complete
            // archive. A stop before this point leaves the temp file, which the filter discards.
            result = tmpFile.renameTo(reflectableFile);

            if (!result) {
                AppPreferences.setZippedHispeedFile(appContext, true);
                return;
            }

            KReaderLog.warn("  - cache renamed : " + target);

            // delete decompressed folder
            FileUtil.deleteRecursively(targetDirHandle);
            KReaderLog.warn("  - deleted : " + targetDirectory);

            AppPreferences.setZippedHispeedFile(appContext, true);
        }
    }

    private static void doNothing(View v) {
    }

    public static void ignoreClick(View v) {
        /* クリックを無視する */
        doNothing(v);
    }

    private void requestCancel(View v) {
        cancelled = true;
    }

    /**
     * Static entry for click handlers. It only raises the flag: it dismisses no dialog and does
     * not interrupt the book in progress.
     */
    public static void onCancelClick(CacheMigrator migrator, View v) {
        migrator.requestCancel(v);
    }
}
