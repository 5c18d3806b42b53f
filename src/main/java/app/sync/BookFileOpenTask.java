/*
 * Resolves the local file for a book, writes a decoded copy when its DRM unit calls for one, and
 * passes the resulting file to a callback. onPreExecute shows a non-cancelable wait dialog,
 * doInBackground reaches openBook through run, and onPostExecute hands the file to reportResult,
 * which closes the dialog. openBook returns null when a needed rename fails, when the unit cannot
 * be opened or read, or when the download size is zero; the first and last cases also post an
 * alert to the UI thread.
 */
package app.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;

import app.exceptions.AssetException;
import app.bookshelf.ui.BookRecord;
import app.dialog.WaitDialog;
import app.valvizo.ReflectFile;
import app.license.DrmUnitUtils;
import app.license.EpubContent;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.BookKeyStore;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import util001.framework.init.AppStrings;

public class BookFileOpenTask extends AsyncTaskWrapper {
    private final Activity activity;
    private final BookRecord book;
    private final FileCallback listener;
    private WaitDialog progressDialog;

    public interface FileCallback {
        void onFileReady(ReflectFile reflectFile);
    }

    public BookFileOpenTask(BookRecord book, Activity activity, FileCallback fileCallback) {
        this.book = book;
        this.activity = activity;
        this.listener = fileCallback;
    }

    public ReflectFile openBook(Activity activity, BookRecord book) {
        KReaderLog.warn("###################### canOpenViewer : " + book.getTitle());
        // When BuildVariant.isStgConfig() holds, the book is not hidden, and the
        // debugMeasureAnalyzeTime preference is on, the current time is stored under
        // debugMeasureAnalyzeTimeStart. The preferences file is named after the package and opened
        // in private mode.
        if (BuildVariant.isStgConfig() && !book.isHidden()) {
            SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), 0);
            if (prefs.getBoolean("debugMeasureAnalyzeTime", false)) {
                SharedPreferences.Editor editor = prefs.edit();
                long currentTimeMillis = System.currentTimeMillis();
                KReaderLog.warn("start MeasureAnalyzeTime : " + currentTimeMillis);
                editor.putLong("debugMeasureAnalyzeTimeStart", currentTimeMillis);
                editor.apply();
            }
        }
        ReflectFile bookFile = book.getLoader(activity);
        KReaderLog.warn("getBookFile : " + bookFile.getAbsolutePath());
        boolean isExternalServer = false;
        // isExternalServer stays false unless the app's external files directory and the external
        // storage directory are both available and the book is not removable.
        if (activity != null && activity.getExternalFilesDir(null) != null && Environment.getExternalStorageDirectory() != null) {
            isExternalServer = !book.isRemovable(activity);
        }
        // Only a book that is not new, not on the shelf, and outside its folder is renamed. After
        // a successful rename the loader is asked again, so bookFile points to the new location.
        if (!book.isNew() && isExternalServer) {
            if (!book.isOnShelf(activity) && book.isOutsideFolder(activity)) {
                if (book.renameBookFile(bookFile, activity)) {
                    bookFile = book.getLoader(activity);
                } else {
                    // This runs from doInBackground, so the dialog is built and shown on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog cannot be cancelled and its handlers are empty, so it
                            // only informs the user. openBook returns null right after posting it,
                            // without waiting for a response.
                            new AlertDialog.Builder(activity).setCancelable(false).setTitle(2131755685).setMessage(2131755684).setPositiveButton(2131756185,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                }
                            }).create().show();
                        }
                    });
                    return null;
                }
            }
        }
        try {
            // The unit path depends on the book version and, for a bookmarked book, on its sync
            // position; other books pass -1.
            EpubContent content = DrmUnitUtils.openDrmUnit(activity, DrmUnitUtils.resolveUnitPath(activity.getApplicationContext(), book.getVersion(), book.isBookmarked() ? book.getSyncState().getPosition() : -1), book.getVersion());
            byte[] data = content.getData();
            String title = content.getTitle();
            int encryptGeneration = content.getEncryptGeneration();
            // Decoding happens only for encrypt generation 2 or higher, with data and a title
            // present. Otherwise the file from the loader is returned as is.
            if (2 <= encryptGeneration && data != null) {
                if (title != null) {
                    StringBuilder contentsBuilder = new StringBuilder();
                    contentsBuilder.append(activity.getFilesDir());
                    contentsBuilder.append(AppStrings.pathSeparator);
                    contentsBuilder.append("contents");
                    String contentsDir = contentsBuilder.toString();
                    ReflectFile contentsFile = new ReflectFile(contentsDir);
                    // The whole contents directory is removed before use, so it ends up holding
                    // only this book's output folder.
                    if (contentsFile.exists()) {
                        FileUtil.deleteRecursively(contentsFile);
                    }
                    // The output path is the contents directory, then book_ plus the version, then
                    // the version itself as the file name.
                    StringBuilder bookDirBuilder = new StringBuilder();
                    bookDirBuilder.append(contentsDir);
                    bookDirBuilder.append("/book_");
                    bookDirBuilder.append(book.getVersion());
                    String bookDir = bookDirBuilder.toString();
                    FileUtil.makeDirs(new ReflectFile(bookDir));
                    long length = bookFile.length();
                    // A zero length skips decoding, so the loader's file is returned unchanged.
                    if (length > 0) {
                        // The output starts with the unit data after its 64-byte header
                        int payloadLength = content.getData().length - 64;
                        // i is the key position for the small-file branch only; the large-file
                        // branch keeps its own keyIndex.
                        int i = 0;
                        byte[] payload = new byte[payloadLength];
                        // For example, 100 bytes of unit data give a 36-byte payload copied from
                        // indexes 64 to 99.
                        for (int index = 0; index < payloadLength; index++) {
                            payload[index] = content.getData()[64 + index];
                        }
                        StringBuilder outputBuilder = new StringBuilder();
                        outputBuilder.append(bookDir);
                        outputBuilder.append(AppStrings.pathSeparator);
                        outputBuilder.append(book.getVersion());
                        String outputPath = outputBuilder.toString();
                        FileOutputStream fileOutputStream = new FileOutputStream(outputPath);
                        if (length >= EpubContent.bufferSize) {
                            // Only the last bufferSize bytes of the book file are XOR-ed with the hash
                            RandomAccessFile randomAccessFile = new RandomAccessFile(bookFile.toFile(), "r");
                            // tailOffset marks where the XOR-ed tail begins. A file of bufferSize
                            // plus 500 bytes gives 500, so bytes 0 to 499 are copied unchanged and
                            // the rest are decoded.
                            long tailOffset = length - EpubContent.bufferSize;
                            randomAccessFile.seek(tailOffset);
                            byte[] tail = new byte[EpubContent.bufferSize];
                            int pos = 0;
                            // Reads the tail one byte at a time. The seek after each read targets
                            // the position readByte has already advanced to, so the bytes are read
                            // in order.
                            while (pos < EpubContent.bufferSize) {
                                tail[pos] = randomAccessFile.readByte();
                                pos++;
                                randomAccessFile.seek(((long) pos) + tailOffset);
                            }
                            byte[] decodedTail = new byte[EpubContent.bufferSize];
                            byte[] hashBytes = content.getHash().getBytes();
                            int hashLength = hashBytes.length;
                            int keyIndex = 0;
                            // The hash bytes repeat as a key: keyIndex wraps to 0 on reaching
                            // hashLength, so a 3-byte hash is used at indexes 0, 1, 2, 0, 1 and so
                            // on. getBytes uses the platform default charset.
                            for (int index = 0; index < EpubContent.bufferSize; index++) {
                                int next = keyIndex + 1;
                                decodedTail[index] = (byte) (tail[index] ^ hashBytes[keyIndex]);
                                if (next == hashLength) {
                                    next = 0;
                                }
                                keyIndex = next;
                            }
                            randomAccessFile.close();
                            FileChannel channel = new FileInputStream(bookFile.toFile()).getChannel();
                            // The output is laid out as the payload, then the unchanged first
                            // tailOffset bytes of the book file, then the decoded tail. In this
                            // branch the payload itself is not XOR-ed.
                            fileOutputStream.write(payload);
                            channel.transferTo(0, tailOffset, Channels.newChannel(fileOutputStream));
                            fileOutputStream.write(decodedTail);
                            fileOutputStream.flush();
                            fileOutputStream.close();
                        } else {
                            // A file shorter than bufferSize is read whole and appended after the
                            // payload. The combined array is then XOR-ed from key index 0, so here
                            // the payload is XOR-ed as well.
                            byte[] combined = FileUtil.concatBytes(payload, FileUtil.readBytes(bookFile));
                            byte[] decoded = new byte[combined.length];
                            byte[] hashBytes = content.getHash().getBytes();
                            int hashLength = hashBytes.length;
                            for (int index = 0; index < combined.length; index++) {
                                int next = i + 1;
                                decoded[index] = (byte) (combined[index] ^ hashBytes[i]);
                                if (next == hashLength) {
                                    next = 0;
                                }
                                i = next;
                            }
                            fileOutputStream.write(decoded);
                            fileOutputStream.flush();
                            fileOutputStream.close();
                        }
                        // The returned file switches to the output path, and the key is stored,
                        // only after the output has been written. An exception before this point
                        // ends in the catch below.
                        bookFile = new ReflectFile(outputPath);
                        BookKeyStore.storeBookKey(book, contentsDir, activity);
                    }
                }
            }
        } catch (AssetException | IOException e) {
            return null;
        }
        // This check uses the book record and runs after any decoding, so a decoded copy may
        // already be on disk when null is returned here.
        if (0 == book.getDownloadSize(activity.getApplicationContext())) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(activity).setMessage(activity.getString(2131755265, "\nE980001")).setPositiveButton(2131756185, null).create().show();
                }
            });
            return null;
        }
        return bookFile;
    }

    protected ReflectFile run(Void... voidArr) {
        return openBook(this.activity, this.book);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return run((Void[]) params);
    }

    /**
     * Closes the wait dialog if it is showing. In both branches the callback runs only for a
     * non-null file, so a failed open just ends the dialog.
     */
    protected void reportResult(ReflectFile reflectFile) {
        super.onPostExecute(reflectFile);
        WaitDialog progressDialog = this.progressDialog;
        if (progressDialog != null && progressDialog.isShowing()) {
            this.progressDialog.dismiss();
            if (reflectFile != null) {
                this.listener.onFileReady(reflectFile);
            }
        } else if (reflectFile != null) {
            this.listener.onFileReady(reflectFile);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        reportResult((ReflectFile) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is created before the background step and kept in a field so reportResult can
        // dismiss it. Because it is non-cancelable, it stays up until then.
        this.progressDialog = new WaitDialog(this.activity);
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }
}
