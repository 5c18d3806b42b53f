/*
 * Cleans up per-book folders named book_<id> in the app's internal files folder and in an external
 * save folder, and drives the download dialog and the start of a book download. Each public
 * cleanup method scans the internal files folder first, then either the folder saved under the
 * "filePath" preference or, when that is empty, the FileUtil.listExternalFiles listing, and hands
 * each listing to a private cleaner with its own keep rule. createCleanupDialogView stores the
 * skip checkbox in a static field that CleanupDialogListener reads later, so the view must be
 * built before any click is handled. startDownload records the launching activity in static state
 * that getCurrentActivity returns until it is cleared or finishing.
 */
package jp.galnorex.kreader.android.epub.support;

import jp.galnorex.kreader.android.epub.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.sync.BookEntry;
import app.db.BookDatabase;
import app.valvizo.ReflectFile;
import app.valvizo.ReflectZipFile;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.util.zip.ZipEntry;

import util001.framework.init.AppStrings;

public abstract class EpubDownloadHelper {

    /**
     * Shared across all callers; set only by startDownload and reset by clearCurrentActivity.
     */
    private static Activity currentActivity = null;

    /**
     * Assigned by createCleanupDialogView and read by CleanupDialogListener.onClick, so it refers
     * to the checkbox of the most recently built dialog view.
     */
    private static CheckBox skipCheckBox;

    /**
     * Deletes only the book folders whose id appears in bookUuids, the reverse of the other two
     * cleaners, which keep listed ids; null arrays and null entries are skipped.
     */
    private static void deleteIncompleteBooks(ReflectFile[] savedBooks, String[] bookUuids) {
        if (savedBooks == null || bookUuids == null) {
            return;
        }
        for (ReflectFile bookName : savedBooks) {
            if (bookName != null) {
                if (bookName.isDirectory()) {
                    ReflectFile dir = bookName;
                    String filename = bookName.getName();
                    if (filename.startsWith("book_")) {
                        // The id is the folder name with "book_" removed, e.g. "book_abc123" gives
                        // "abc123"; replace removes every occurrence, not just the prefix.
                        String dirId = filename.replace("book_","");
                        for (String uuid : bookUuids) {
                            if (uuid != null && uuid.equals(dirId)) {
                                // 一覧に存在する書籍の未完了フォルダを削除する
                                KReaderLog.debug("delete incomplete contents : " + dirId);
                                // Stops at the first match because the folder is already gone and
                                // further uuids cannot match it again.
                                FileUtil.deleteRecursively(dir);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike the other two cleaners, this one has no null guard for bookUuids, so it must be
     * non-null. A null savedBooks does nothing.
     */
    private static void deleteDownloadedBooks(ReflectFile[] savedBooks, String[] bookUuids) {
        if (savedBooks == null) {
            return;
        }
        // Entries that are plain files or lack the "book_" prefix are left untouched.
        for (ReflectFile bookName : savedBooks) {
            // 管理対象のディレクトリのみ
            if (bookName.isDirectory()) {
                ReflectFile dir = bookName;
                String filename = bookName.getName();
                if (filename.startsWith("book_")) {
                    String dirId = filename.replace("book_","");

                    boolean downloaded = false;
                    // A folder is kept when a listed uuid equals its id or when
                    // BookDownloadManager reports that id finished as a normal book; otherwise it
                    // is removed below.
                    for (String uuid : bookUuids) {
                        // 存在する書籍とダウンロード済みの書籍は削除しない
                        if (uuid.equals(dirId)
                                || BookDownloadManager.isFinished(dirId, BookEntry.ProductType.PRODUCT_NORMAL_BOOK)) {
                            downloaded = true;
                            break;
                        }
                    }
                    if (downloaded) {
                        KReaderLog.debug("downloaded contents : " + dirId);
                    } else {
                        FileUtil.deleteRecursively(dir);
                        KReaderLog.debug("deleted dir : " + dir.getAbsolutePath());
                    }
                }//if (filename.startsWith("book_"))
            }//if (bookName.isDirectory())
        }//for (ReflectFile bookName : savedBooks)
    }

    /**
     * Same keep rule as deleteDownloadedBooks, except that a folder holding its own book_<id>.epub
     * file is skipped before any uuid check.
     */
    private static void deleteStaleBooks(ReflectFile[] savedBooks, String[] bookUuids) {
        if (savedBooks == null || bookUuids == null) {
            return;
        }
        for (ReflectFile bookName : savedBooks) {
            // 管理対象のディレクトリのみ
            if (bookName.isDirectory()) {
                ReflectFile dir = bookName;
                String filename = bookName.getName();
                if (filename.startsWith("book_")) {
                    String dirId = filename.replace("book_","");
                    // For folder "book_abc123" this looks for "book_abc123/book_abc123.epub"
                    // inside the folder itself.
                    ReflectFile epubFile = new ReflectFile(dir.getAbsolutePath(),filename+".epub");
                    // Requires a regular file, so a directory with that .epub name does not
                    // protect the folder.
                    if(epubFile.exists() && epubFile.isFile()){
                        KReaderLog.debug("skip epub contents : " + dirId);

                    }else {
                        boolean downloaded = false;
                        for (String uuid : bookUuids) {
                            // 存在する書籍とダウンロード済みの書籍は削除しない
                            if (uuid.equals(dirId)
                                    || BookDownloadManager.isFinished(dirId, BookEntry.ProductType.PRODUCT_NORMAL_BOOK)) {
                                downloaded = true;
                                break;
                            }
                        }
                        if (downloaded) {
                            KReaderLog.debug("downloaded contents : " + dirId);
                        } else {
                            FileUtil.deleteRecursively(dir);

                            KReaderLog.debug("deleted dir : " + dir.getAbsolutePath());
                        }
                    }
                }//if (filename.startsWith("book_"))
            }//if (bookName.isDirectory())
        }//for (ReflectFile bookName : savedBooks)
    }

    /**
     * 先読み作業フォルダに前回の先読み一時ファイルが残っている場合は消す
     */
    public static void deletePreviousFiles(Context context) {
        // 前回の先読み一時ファイルを消す
        String baseFolderPath = context.getApplicationInfo().dataDir + "/files/previous/";
        // The path is built from dataDir plus "/files/previous/", so it points inside the app's
        // own data folder.
        final ReflectFile previousDir = new ReflectFile(baseFolderPath);
        if (previousDir.exists()) {
            // Removes the folder and its contents; the toast after it appears only in the stg
            // build configuration and only when context is an Activity, and runOnUiThread posts it
            // so it is shown on the UI thread.
            FileUtil.deleteRecursively(previousDir);
            // 警告トースト表示
            if (BuildVariant.isStgConfig() && context instanceof android.app.Activity) {
                ((android.app.Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "先読み一時ファイルを消去しました", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Removes book folders that are neither in the local database's uuid list nor finished
     * downloads, while keeping any folder that holds its .epub file.
     */
    public static void cleanupBooks(Context context, BookDatabase contentIndex) {
        // book_xxxフォルダを掃除する

        // 取得済みの書籍情報一覧
        final String[] bookUuids = contentIndex.getLocalBookUuids();
        // 公開フォルダ
        ReflectFile filesDir = ReflectFile.fromFile(context.getFilesDir());
        // The internal files folder is always scanned, independent of the saved external path.
        deleteStaleBooks(filesDir.listFiles(), bookUuids);
        // 外部フォルダ
        String savePath = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("filePath", "");
        // An empty or missing "filePath" preference falls back to the default external listing;
        // otherwise only the saved folder is scanned.
        if(EpubTextUtils.isNullOrEmpty(savePath)){
            deleteStaleBooks(FileUtil.listExternalFiles(context), bookUuids);
        }
        else {
            ReflectFile externalFilesDir = new ReflectFile(savePath);
            deleteStaleBooks(externalFilesDir.listFiles(), bookUuids);
        }
    }


    /**
     * Same two-location scan as cleanupBooks, but without the .epub exception, so a folder with an
     * .epub file is still removed unless its id is listed or finished.
     */
    public static void cleanupDownloadedBooks(Context context, BookDatabase contentIndex) {
        // book_xxxフォルダを掃除する

        // 取得済みの書籍情報一覧
        final String[] bookUuids = contentIndex.getLocalBookUuids();
        // 公開フォルダ
        ReflectFile filesDir = ReflectFile.fromFile(context.getFilesDir());
        deleteDownloadedBooks(filesDir.listFiles(), bookUuids);
        // 外部フォルダ
        String savePath = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("filePath", "");
        if(EpubTextUtils.isNullOrEmpty(savePath)){
            deleteDownloadedBooks(FileUtil.listExternalFiles(context), bookUuids);
        }
        else {
            ReflectFile externalFilesDir = new ReflectFile(savePath);
            deleteDownloadedBooks(externalFilesDir.listFiles(), bookUuids);
        }
    }

    /**
     * Takes the uuids from the caller rather than the database and deletes the matching folders,
     * so passing a book's id clears its partial download in both locations.
     */
    public static void cleanupIncompleteBooks(Context context, String[] bookUuids) {
        // 公開フォルダ
        ReflectFile filesDir = ReflectFile.fromFile(context.getFilesDir());
        deleteIncompleteBooks(filesDir.listFiles(), bookUuids);
        // 外部フォルダ
        String savePath = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("filePath", "");
        if(EpubTextUtils.isNullOrEmpty(savePath)){
            deleteIncompleteBooks(FileUtil.listExternalFiles(context), bookUuids);
        }
        else {
            ReflectFile externalFilesDir = new ReflectFile(savePath);
            deleteIncompleteBooks(externalFilesDir.listFiles(), bookUuids);
        }
    }

    /**
     * Builds the download-choice dialog view; its label text depends on the saved comic viewer
     * mode, HISPEED choosing the purchased and hispeed labels and any other mode the bulk and
     * normal labels.
     */
    public static View createCleanupDialogView(final Context context) {

        View dialogView = View.inflate(context, R.layout.dialog_hispeed, null);

        // typeText
        BookFormat mode = AppPreferences.getComicViewerMode(context);
        String typeText, readingText;
        if (mode == BookFormat.HISPEED) {
            readingText = context.getString(R.string.open_purchased_label);
            typeText = context.getString(R.string.download_hispeed_label);
        }
        else {
            readingText = context.getString(R.string.open_in_bulk_label);
            typeText = context.getString(R.string.download_normal_label);
        }

        ((TextView) dialogView.findViewById(R.id.top_label)).setText(context.getString(R.string.top_label,typeText,readingText));

        skipCheckBox = dialogView.findViewById(R.id.do_not_show_cb);
        // The checkbox shows the inverse of the stored dialog state, so a stored true leaves it
        // unchecked.
        skipCheckBox.setChecked(!AppPreferences.isComicViewerDialogState(context));
        // button labels
        Button startBtn = dialogView.findViewById(R.id.start_btn);
        startBtn.setText(context.getString(R.string.comic_viewer_start_label, readingText));

        RadioGroup radioBtnGroup = dialogView.findViewById(R.id.download_select_radio_group);
        // Clears any radio selection so the dialog opens with no option chosen.
        radioBtnGroup.clearCheck();

        return dialogView;
    }

    /**
     * Chooses the reading format for a product: anything not a BookRecord is NORMAL, a hidden and
     * synced record is HISPEED, a purchasable record follows the saved viewer mode, and the rest
     * are NORMAL.
     */
    public static BookFormat getPlanType(Context context, BookInfoSource product) {
        // type
        BookFormat mode;
        if (!(product instanceof BookRecord)) {
            mode = BookFormat.NORMAL;
        }
        else if (product.isHidden() && product.isSynced(context)) {
            // This branch is checked before isPurchasable, so a hidden synced record is HISPEED
            // even when it would also qualify as purchasable.
            mode = BookFormat.HISPEED;
        }
        else if (isPurchasable((BookRecord) product)) {
            mode = AppPreferences.getComicViewerMode(context);
        }
        else {
            mode = BookFormat.NORMAL;
        }
        return mode;
    }

    /**
     * Only starts when NetworkUtils reports a connection; without one it shows a network error
     * toast and leaves currentActivity unchanged.
     */
    public static void startDownload(
            final Activity activity, BookInfoSource product, BookDatabase contentIndex) {
        // network
        if (NetworkUtils.isNetworkAvailable(activity)) {
            BlankScreenHelper.setBlankScreen(activity, false);
            // Recorded before the asynchronous open starts, so getCurrentActivity can return this
            // activity while the download runs.
            setCurrentActivity(activity);
            // init
            BookOpener downloader = new BookOpener(activity);
            downloader.openBookAsync(contentIndex, product, true,true);
        } else {
            Toast.makeText(activity, R.string.message_network_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns null both when nothing is recorded and when the recorded activity is finishing, so
     * callers must handle null.
     */
    public static Activity getCurrentActivity() {
        if (currentActivity == null || currentActivity.isFinishing()) {
            return null;
        }
        return currentActivity;
    }

    public static void clearCurrentActivity() {
        currentActivity = null;
    }

    private static void setCurrentActivity(final Activity activity) {
        currentActivity = activity;
    }

    /**
     * Returns the stored dialog state directly, the value the skip checkbox displays inverted.
     */
    public static boolean isSkipDialogEnabled(Context context) {
        return AppPreferences.isComicViewerDialogState(context);
    }

    /**
     * True only when getPlanType resolves to HISPEED, so it follows the same branch order.
     */
    public static boolean isHispeed(Context context, BookInfoSource product) {
        BookFormat mode = getPlanType(context, product);
        return mode == BookFormat.HISPEED;
    }

    /**
     * Decides whether to offer the download choice: locked products never get it, and otherwise it
     * is shown only when the saved viewer mode differs from the record's own view mode.
     */
    public static boolean shouldShowDownloadDialog(Context context, BookInfoSource product) {
        if (product.isLocked()) {
            return false;
        }
        if (product.isHidden() && product.isSynced(context)) {
            // The cast requires product to be a BookRecord here; any other BookInfoSource throws
            // ClassCastException.
            BookRecord r = (BookRecord) product;
            // A record whose view mode is HISPEED never shows the dialog, whatever the saved mode
            // is.
            if(r.getViewMode() == BookFormat.HISPEED){
                // 高速閲覧のみの場合
                return false;
            }
            BookFormat graceMode = AppPreferences.getComicViewerMode(context);
            BookFormat productMode = r.getViewMode();
            return (graceMode != productMode);
        }
        // Reached for products that are not both hidden and synced, which must also be BookRecord
        // instances for this cast.
        BookRecord r = (BookRecord) product;
        if (!isPurchasable(r)) {
            return false;
        }
        BookFormat graceMode = AppPreferences.getComicViewerMode(context);
        BookFormat productMode = r.getViewMode();
        return (graceMode != productMode);
    }

    /**
     * A record qualifies only when it is hidden, not locked and not a version-up book.
     */
    private static boolean isPurchasable(BookRecord r) {
        if (!r.isHidden()) {
            return false;
        }
        if (r.isLocked()) {
            return false;
        }
        if (r.isVersionUpBook()) {
            return false;
        }
        return !r.isVersionUpBook();
    }

    /**
     * Extracts configuration_pack.json from the archive into the archive's parent folder, decrypts
     * it through installEpubPack, and returns false when the entry is missing, its stream is null
     * or any IOException occurs.
     */
    public static boolean installFromZipArchive(String zipPath, String serverKey, byte[] aesKey, byte[] aesIV) {
        ReflectFile configFileHandle=null;
        ReflectZipFile zipFile=null;
        InputStream inputStream=null;
        try {
            zipFile = new ReflectZipFile(zipPath);
            ZipEntry configEntry = zipFile.getEntry("configuration_pack.json");
            if (configEntry == null) {
                KReaderLog.warn("cannot found configuration_pack.json in archive.");
                return false;
            }
            inputStream = zipFile.getInputStream(configEntry);
            if (inputStream == null) {
                KReaderLog.warn("cannot found configuration_pack.json in archive.");
                return false;
            }
            // get the parent
            ReflectFile archive = new ReflectFile(zipPath);
            // The extracted copy sits beside the archive, so a file with that name already in the
            // folder is overwritten by the FileOutputStream and then deleted in the finally block.
            String filePath = archive.getParent()+AppStrings.PATH_SEPARATOR + "configuration_pack.json";
            configFileHandle = new ReflectFile(filePath);
            File configFile = configFileHandle.toFile();
            FileOutputStream outputStream = new FileOutputStream(configFile);
            try {
                // Long.MAX_VALUE as the count makes transferFrom copy until the zip entry stream
                // ends.
                outputStream.getChannel().transferFrom(Channels.newChannel(inputStream), 0L, Long.MAX_VALUE);
            } finally {
                outputStream.close();
            }
            // The result is whatever installEpubPack returns for the extracted copy.
            return installEpubPack(configFileHandle.getAbsolutePath(), serverKey, aesKey, aesIV);
        } catch (IOException e) {
            return false;
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception ignored) {
                }
            }
            // 展開した一時ファイルを削除する
            if(configFileHandle!=null){
                // Runs on every path that created the handle, success or failure, so the extracted
                // JSON never outlives this call.
                configFileHandle.delete();
            }
        }
    }

    /**
     * JSONファイルが存在する場合に復号処理を行う.
     */
    public static boolean installEpubPack(String jsonPath, String serverKey,
                                          byte[] aesKey, byte[] aesIV) {
        // Returns false without decrypting when the file is absent and also when
        // decryptFileContent throws IOException; true means the call completed.
        ReflectFile configFile = new ReflectFile(jsonPath);
        if (!configFile.exists()) {
            return false;
        }
        try {
            CryptoHelper.decryptFileContent(jsonPath, serverKey, aesKey, aesIV);
            return true;
        } catch (IOException ioe) {
            return false;
        }
    }


    /**
     * Concrete subclasses get click handling for the dialog built by createCleanupDialogView; the
     * context passed in must be an Activity because onClick casts it.
     */
    public static abstract class CleanupDialogListener implements View.OnClickListener {

        private Context context;
        private Dialog dialog;
        private BookInfoSource product;
        private BookDatabase contentIndex;

        protected CleanupDialogListener(Context context, Dialog dialog, BookInfoSource product, BookDatabase contentIndex) {
            this.context = context;
            this.dialog = dialog;
            this.product = product;
            this.contentIndex = contentIndex;
        }

        @Override
        public void onClick(View v) {
            // Branches on the id currently checked in the radio group; an id matching neither case
            // does nothing and leaves the dialog open.
            int selectedId = ((RadioGroup) dialog.findViewById(R.id.download_select_radio_group)).getCheckedRadioButtonId();
            switch (selectedId) {
                case R.id.start_btn:
                    // Stores the inverse of the checkbox, and a checked box also marks the dialog
                    // as already displayed.
                    AppPreferences.setComicViewerDialogState(context, !skipCheckBox.isChecked());
                    if (skipCheckBox.isChecked()) {
                        AppPreferences.setComicViewerDialogDisplayed(context, true);
                    }
                    if (AppPreferences.isComicViewerDialogState(context)) {
                    } else {
                        // Runs only when the stored state is false, that is when the checkbox was
                        // checked, and records the download choice as true.
                        AppPreferences.setComicViewerDownloadState(context, true);
                    }
                    // Shows a network confirmation first; startDownload runs only from its
                    // callback, while the choice dialog is dismissed at once.
                    NetworkUtils.showConfirmDialog((Activity) context, true,
                            new NetworkUtils.ActionCallback() {
                                @Override
                                public void onAction() {
                                    EpubDownloadHelper.startDownload((Activity) context,
                                            product, contentIndex);
                                }
                            });
                    dialog.dismiss();
                    break;
                case R.id.close_btn:
                    // Same preference updates as the start case, but a checked box records the
                    // download choice as false and no download starts.
                    AppPreferences.setComicViewerDialogState(context, !skipCheckBox.isChecked());
                    if (skipCheckBox.isChecked()) {
                        AppPreferences.setComicViewerDialogDisplayed(context, true);
                    }
                    if (AppPreferences.isComicViewerDialogState(context)) {
                    } else {
                        AppPreferences.setComicViewerDownloadState(context, false);
                    }
                    dialog.dismiss();
                    break;
            }

        }
    }
}
