/*
 * Runs a background copy of a book's files into a storage folder read from shared preferences,
 * then cleans up on the main thread. onPreExecute shows a wait dialog. doInBackground checks free
 * space twice and passes the file map to the book object's validateMap. onPostExecute then hands
 * the result to onTaskFinished. A null result with the cancelled flag clear counts as success: the
 * source files are deleted and a completion dialog is shown. Anything else deletes the copies in
 * the target folder and shows a failure dialog; both dialogs set the activity's button state on OK
 * or any key.
 */
package jp.galnorex.kreader.android.epub.books;

import jp.galnorex.kreader.android.epub.R;

import app.bookshelf.ui.BookInfoSource;
import app.license.BookSource;
import app.valvizo.ReflectFile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import java.util.HashMap;

import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.support.FontStorageType;
import jp.galnorex.kreader.android.epub.support.SdCardUtil;
import jp.galnorex.kreader.android.epub.support.UriSource;

import app.dialog.WaitDialog;

import util001.framework.init.AppStrings;

/**
 * 外部ストレージへの書籍コピー処理用タスククラス.
 *
 */
public class CustomStorageCopyTask extends AsyncTaskWrapper {

    /** コピー処理に使用するContext オブジェクト. */
    private final Context context;

    /** コピー元の書籍ファイル格納先. */
    private final ReflectFile cacheDir;

    /** 表示更新に使用するActivity. */
    private BookDetailViewActivity activity;

    /** コピー処理中に使用するDialog. */
    private Dialog progressDialog;

    /** コピー処理のBook Object. */
    private final BookInfoSource bookStore;

    /** 書籍のCover File. */
    private ReflectFile coverFile = null;

    /** 書籍のOpf File. */
    private ReflectFile opfFile = null;

    /** コピー対象となったファイルMap. */
    private final HashMap files;

    /** コピー先のディレクトリパス. */
    private final String baseDir;

    /** 処理がキャンセルされたかどうかを示すフラグ. */
    private boolean cancelled;

    /** CoverFileのファイル名. */
    private String coverName = null;

    /** OpfFileのファイル名. */
    private String opfName = null;

    /**
     * 外部ストレージ書籍コピー実行用タスク生成.
     *
     * @param context BookDetailViewActivityのContext
     * @param store   書籍の情報
     * @param files   コピー対象データの格納先
     */
    CustomStorageCopyTask(final Context context,
                          final BookInfoSource store,
                          final HashMap files) {
        this.context = context;
        // The context must be a BookDetailViewActivity, or this cast throws; the same object is
        // later used both as the dialog context and as the activity whose views and buttons are
        // updated.
        this.activity = (BookDetailViewActivity) context;
        this.bookStore = store;
        this.files = files;
        // The source location is fixed at construction and is what onTaskFinished deletes after a
        // successful copy.
        cacheDir = store.getLoader(context);
        // The root path comes from the app's private preferences file named after the package,
        // under the key filePath.
        String filePath =
                context.getApplicationContext().getSharedPreferences(
                        context.getPackageName(), Context.MODE_PRIVATE).getString(
                        "filePath", "");
        // A stored path that does not end in files gets the package path segment appended; one
        // that already ends in files is used as it is.
        if (!filePath.endsWith("files")) {
            filePath = filePath + AppStrings.PACKAGE_PATH_PREFIX
                    + context.getPackageName() + AppStrings.PACKAGE_PATH_SUFFIX;
        }

        // baseDir is the copy target, and the failure branch of onTaskFinished removes leftover
        // copies from here.
        baseDir = filePath + AppStrings.PATH_SEPARATOR
                + BookSource.DIR_NAME;
    }
    /**
     * Returns null on success and a plain Exception with no message on any failure; onTaskFinished
     * only checks whether the result is null.
     */
    protected Exception doInBackground(final Void... params) {
        // This first check uses only the book's download size, so a storage that cannot hold the
        // book fails before any folder is created.
        long size = bookStore.getDownloadSize(context);
        boolean hasSpace = SdCardUtil.hasSpaceOnStorage(size, FontStorageType.CUSTOM_STORAGE,
                context.getApplicationContext());
        if (!hasSpace) {
            return new Exception();
        }

        if (files != null) {
            // The target folder is created only when a file map was given; mkdirs also creates any
            // missing parent folders.
            if (!new ReflectFile(baseDir).exists()) {
                new ReflectFile(baseDir).mkdirs();
            }

            // The cover file sits under the MODE_WRITE key and the OPF file under MODE_READ. Their
            // names are kept so that the failure branch of onTaskFinished can find the copies in
            // baseDir.
            if (files.containsKey(UriSource.MODE_WRITE)) {
                coverFile = (ReflectFile) files.get(UriSource.MODE_WRITE);
                coverName = coverFile.getName();
            }

            if (files.containsKey(UriSource.MODE_READ)) {
                opfFile = (ReflectFile) files.get(UriSource.MODE_READ);
                opfName = opfFile.getName();
            }
        }

        // The second check adds the cover and OPF sizes, each only if that file exists; for
        // example, a download size of 1000 bytes plus a 200-byte cover and a 50-byte OPF gives
        // 1250 bytes required.
        size = bookStore.getDownloadSize(context);
        if (coverFile != null) {
            if (coverFile.exists()) {
                size += coverFile.length();
            }
        }
        if (opfFile != null) {
            if (opfFile.exists()) {
                size += opfFile.length();
            }
        }

        hasSpace = SdCardUtil.hasSpaceOnStorage(size, FontStorageType.CUSTOM_STORAGE,
                context.getApplicationContext());
        if (!hasSpace) {
            return new Exception();
        }

        // The map step on the book object runs only after both space checks pass, and a false
        // return is reported as failure.
        if (!bookStore.validateMap(files, context)) {
            return new Exception();
        }

        return null;
    }

    /**
     * Runs on the main thread with the result of doInBackground; the application-wide flag is
     * switched off on both paths before any cleanup.
     */
    protected void onTaskFinished(final Exception exception) {
        ApplicationStatus application = (ApplicationStatus) context.getApplicationContext();
        application.setEnabled(false);
        // A cancel recorded through the wait dialog overrides a successful result and sends
        // control to the failure branch.
        if (exception == null && !cancelled) {
            // コピー成功時はコピー元のファイルを削除する
            if (cacheDir.isDirectory()) {
                FileUtil.deleteRecursively(cacheDir);
            } else {
                cacheDir.delete();
            }

            // When the source's parent path ends with the book's cover URL value, that whole
            // parent folder is removed too.
            if (cacheDir.getParent().endsWith(bookStore.getCoverUrl())) {
                FileUtil.deleteRecursively(cacheDir.getParentFile());
            }

            // The cover and OPF files from the map are also deleted at their source locations.
            if (coverFile != null) {
                coverFile.delete();
            }
            if (opfFile != null) {
                opfFile.delete();
            }
            activity.findViewById(R.id.bookDetailMessage).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.bookDetailErrorMessage).setVisibility(View.GONE);
            progressDialog.dismiss();
            // Back and outside touches cannot dismiss this dialog; OK and key events both call
            // updateButtonState(1).
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setMessage(R.string.copy_custom_storage_complete)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog,
                                                    final int which) {
                                    activity.updateButtonState(1);
                                }
                            })
                    .setOnKeyListener(
                            new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog,
                                                     int keyCode, KeyEvent event) {
                                    // Returning false leaves the key event unconsumed, so this can
                                    // run for both the down and up events of one press.
                                    activity.updateButtonState(1);
                                    return false;
                                }
                            })
                    .create();

            dialog.show();
        } else {
            // 失敗・キャンセル時はコピー先のファイルを削除する
            ReflectFile targetCover = new ReflectFile(
                    baseDir + AppStrings.PATH_SEPARATOR + coverName);
            ReflectFile targetOpf = new ReflectFile(
                    baseDir + AppStrings.PATH_SEPARATOR + opfName);
            if (targetCover.exists()) {
                FileUtil.deleteRecursively(targetCover);
            }
            if (targetOpf.exists()) {
                FileUtil.deleteRecursively(targetOpf);
            }
            // The wait dialog stays up until the target cleanup has finished.
            progressDialog.dismiss();
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setMessage(R.string.copy_custom_storage_failed)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialogInterface,
                                                    final int i) {
                                    activity.updateButtonState(1);
                                }
                            })
                    .setOnKeyListener(
                            new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog,
                                                     int keyCode, KeyEvent event) {
                                    activity.updateButtonState(1);
                                    return false;
                                }
                            })
                    .create();
            dialog.show();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The wait dialog is set non-cancelable, so the cancelled flag changes only if something
        // calls cancel on it directly.
        progressDialog = new WaitDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelled = true;
            }
        });
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(Object result) {
        // The untyped result is cast back to the Exception, or null, that doInBackground returned.
        this.onTaskFinished((Exception) result);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Forwards the untyped entry point to the typed doInBackground above.
        return doInBackground((Void[]) params);
    }

}
