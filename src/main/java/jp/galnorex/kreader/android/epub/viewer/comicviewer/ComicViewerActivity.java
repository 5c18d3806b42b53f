/*
 * Comic-book viewer that plugs a ComicContent loader, a BookDatabase store and a fixed layout
 * width into the shared page viewer, and takes page direction from the loaded package. Static
 * fields hold the book's JSON config and version for all instances: setBookConfig must run before
 * getDefaultTitle can find a title, and onDestroy clears both. getDefaultTitle rebuilds the static
 * file list from the config's contents array. onStop checks that each page file of the book exists
 * on disk; if all do, it updates and marks the stored record, saves its key, clears the
 * finished-download entry's file data and asks the opening screen to refresh.
 */
package jp.galnorex.kreader.android.epub.viewer.comicviewer;

import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;

import app.books.api.BookConfig;

import app.db.BookDatabase;
import app.db.BookshelfStore2;

import app.valvizo.ReflectFile;

import app.sync.BookDownloadTask;
import app.sync.BookDownloader;
import app.sync.BookEntry;
import app.sync.ProductInfo;

import epub.PageDirection;
import epub.ResourceIndex;
import epub.ResourceItem;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.BookDetailViewActivity;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.support.BookFormat;
import jp.galnorex.kreader.android.epub.support.BookKeyStore;
import jp.galnorex.kreader.android.epub.support.EpubDownloadHelper;
import jp.galnorex.kreader.android.epub.support.FontStorageType;
import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.UriSource;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.PageJumpActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.PageViewActivity;
import jp.galnorex.kreader.android.epub.widget.DownloadStatusActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util001.framework.init.AppStrings;

public final class ComicViewerActivity extends PageViewActivity {

    /**
     * Expected to hold a "configuration" object with a "contents" array of entries carrying
     * "index" and "file"; null until setBookConfig is called and again after onDestroy.
     */
    static JSONObject bookConfig;
    // Nothing in this version turns page flipping off for comics, so it stays false.
    private boolean pageFlipDisabled;
    /**
     * Raw list of file names, replaced on every getDefaultTitle call and filled with addFirst, so
     * it runs in reverse order of the contents array.
     */
    static LinkedList fileList;
    /**
     * Set in onCreate from the open book's version and reset to null in onDestroy.
     */
    static String bookVersion;

    /**
     * Returns whatever the last getDefaultTitle built, or null if it has never run.
     */
    public static LinkedList getFileList(){
        return fileList;
    }

    public static void setBookConfig(JSONObject bookConfig) {
        ComicViewerActivity.bookConfig = bookConfig;
    }

    public static void setBookVersion(String bookVersion) {
        ComicViewerActivity.bookVersion = bookVersion;
    }

    @Override
    protected UriSource createDocumentLoader(Uri uri) {
        // Loader errors are only logged, and only when KReaderLog.enabled is set; a null error
        // type or exception is logged as null instead of being dereferenced.
        return new ComicContent(uri, this, getSettings(), getContentPath(), new UriSource.ErrorListener() {
            @Override
            public void onError(UriSource.ErrorType onAbend, Exception exception) {
                if (KReaderLog.enabled) {
                    String message = exception == null ? null : exception.getMessage();
                    String state = onAbend == null ? null : onAbend.name();
                    KReaderLog.debug(String.format("BookBuilder.OnErrorListener onAbend  state=%s  exception=%s", state, message), exception);
                }
            }
        });
    }

    @Override
    protected BookshelfStore2 createStorage(SQLiteDatabase db) {
        return new BookDatabase(db);
    }
    @Override protected int getLayoutWidth() { return 220; }

    @Override
    public String getDefaultTitle() {

        int pageIndex = getPageIndex();

        // The list is reset before any early return, so after a missing config getFileList gives
        // an empty list rather than the previous book's files.
        fileList = new LinkedList();
        String title = null;
        // Each missing level (config, "configuration", "contents") logs the empty list and returns
        // a null title.
        if (bookConfig==null){
            KReaderLog.warn(fileList.toString());
            return null;
        }

        JSONObject configuration;
        try {
            configuration = bookConfig.getJSONObject("configuration");
        } catch (JSONException e) {
            KReaderLog.warn(fileList.toString());
            return null;
        }
        if (configuration == null) {
            KReaderLog.warn(fileList.toString());
            return null;
        }
        JSONArray contents;
        try {
            contents = configuration.getJSONArray("contents");
        } catch (JSONException e) {
            KReaderLog.warn(fileList.toString());
            return null;
        }
        if (contents == null) {
            KReaderLog.warn(fileList.toString());
            return null;
        }

        // every content file is collected; the one at the current page index is returned
        JSONObject jsonItem;
        try {
            // Example: contents [{index:0,file:"a"},{index:1,file:"b"}] at page index 1 gives
            // title "b" and fileList [b, a]. An entry with no "index" counts as 0, and if several
            // entries match, the last one wins.
            for (int i = 0, len = contents.length(); i < len; i++) {
                jsonItem = contents.getJSONObject(i);
                if (jsonItem == null)
                    continue;

                int index = JsonUtils.optInt("index", 0, jsonItem);
                if (index==pageIndex)
                    title = JsonUtils.optString("file",jsonItem);
                fileList.addFirst(JsonUtils.optString("file",jsonItem));

            }
        } catch (JSONException e) {
            // A JSONException partway through keeps the files and the title collected up to that
            // entry.
            KReaderLog.warn(fileList.toString());
            return title;
        }
        KReaderLog.warn(fileList.toString());
        return title;

    }


    @Override
    protected ArrayList getNavigationItems() {
        ArrayList result = new ArrayList();
        // Built from the package's "toc" group; a null href becomes an empty title and a null URI
        // an empty path, so each item yields a NavPoint.
        ResourceIndex rindex = bookPackage.findGroup("toc");
        if (rindex==null) return result;
        ResourceItem [] items = rindex.getItems();
        if (items == null) return result;
        int length = items.length;
        if (length == 0) return result;
        for (int i = 0, len = items.length; i < len; i++) {
            ResourceItem item = items[i];
            KReaderLog.info("navigationItem : "+item.getHref()+AppStrings.LOG_SEPARATOR+item.getUri());
            String navTitle = item.getHref()==null?"":item.getHref();
            String uri = item.getUri()==null?"":item.getUri().getPath();
            result.add(new PageJumpActivity.NavPoint(navTitle,uri,item.getIndex()));
        }
        return result;
    }

    @Override protected boolean isPagingSupported() { return true; }
    /**
     * Left-to-right is the default when there is no package or no declared direction, while
     * right-to-left needs an explicit RIGHT_TO_LEFT; any other direction value makes both methods
     * false.
     */
    @Override protected boolean isLeftToRight() { return ((bookPackage == null) || (bookPackage.getPageDirection() == null) || (bookPackage.getPageDirection()== PageDirection.LEFT_TO_RIGHT)); }
    @Override
    protected boolean isRightToLeft() { return ((bookPackage != null) && (bookPackage.getPageDirection() == PageDirection.RIGHT_TO_LEFT)); }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FontStorageType storageType = this.getStorageType();
        if (storageType==null){
            // The background is set on both paths. Without a storage type, the book version is
            // left unset.
            findViewById(R.id.frm_container).setBackgroundColor(getResources().getColor(R.color.color_black_background));
            return;
        }
        setBookVersion(getBook().getVersion());
        findViewById(R.id.frm_container).setBackgroundColor(getResources().getColor(R.color.color_black_background));
    }

    @Override
    protected void onDestroy() {
        BookDownloadTask.dismissProgress();
        setBookVersion(null);
        setBookConfig(null);
        // Static config and version are cleared first so the next viewer does not inherit this
        // book's data; super.onDestroy runs last.
        EpubDownloadHelper.deletePreviousFiles(this);
        super.onDestroy();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // A negative lastProgress makes each resume call initReadingPoint.
        if (0.0 > lastProgress)
            initReadingPoint();
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        BookConfig notesManager = this.getNotesManager();
        // The completion check needs both a notes manager and a storage type; without either,
        // stopping does nothing more.
        if (notesManager == null) return;
        FontStorageType storageType = this.getStorageType();
        if (storageType==null) return;
        BookInfoSource viewerState = this.getBook();

        String bookVersion = viewerState.getVersion();

        FontStorageType sessionStorage = this.getStorageType();
        BookConfig notesStore = this.getNotesManager();

        String bookpath, bookRootDir, book_files;
        bookRootDir = AppStrings.PATH_SEPARATOR;
        // Relative book location: "book_" plus version, the separator, then "book_" plus version
        // again with the book file suffix.
        book_files  = "book_"+bookVersion+ bookRootDir + "book_"+bookVersion+AppStrings.BOOK_FILE_SUFFIX;
        FontStorageType fontStorageType = sessionStorage;
        // The base path depends on storage type: INTERNAL_STORAGE uses FileUtil's external files
        // path; CUSTOM_STORAGE uses the saved "filePath" preference, adding the external data and
        // package folders unless that path already ends in "files"; any other type uses the app
        // data dir plus the internal book dir.
        if (!fontStorageType.equals(FontStorageType.INTERNAL_STORAGE)){
            boolean customStorage = sessionStorage.equals(FontStorageType.CUSTOM_STORAGE);
            if (!customStorage){
                bookpath = this.getApplicationInfo().dataDir+AppStrings.INTERNAL_BOOK_DIR+book_files;
            }else{
                if(!(getApplicationContext().getSharedPreferences(getPackageName(),
                        Context.MODE_PRIVATE)
                        .getString("filePath","")).endsWith("files")){
                    bookpath = getApplicationContext().getSharedPreferences(getPackageName(),
                            Context.MODE_PRIVATE)
                            .getString("filePath","")+AppStrings.EXTERNAL_DATA_DIR+getPackageName()+AppStrings.EXTERNAL_FILES_DIR+bookRootDir+book_files;
                }else{
                    bookpath = getApplicationContext().getSharedPreferences(getPackageName(),
                            Context.MODE_PRIVATE)
                            .getString("filePath","")+bookRootDir+book_files;
                }
            }
        }else{
            bookpath = FileUtil.getExternalFilesPath(this)+bookRootDir+book_files;
        }
        String fileName = notesStore.getFileName();
        // Each page file is expected at bookpath, separator, page position, separator, file name;
        // the first one that is missing returns before anything is written.
        for (Object page : notesStore.getPages()){
            String currVersion = ((BookConfig.PageStruct) page).getPosition()+bookRootDir+fileName;
            // the book is only marked complete once every page file exists
            if (!new ReflectFile(bookpath+bookRootDir+currVersion).exists())
                return;
        }
        BookshelfStore2 storage = this.getBookDao();
        // The record is looked up by the viewer's book version and cast to BookRecord, so the
        // store must return that type for this version.
        BookRecord bookInfo = (BookRecord)storage.getBook(viewerState.getVersion());
        bookInfo.setFormat(BookDownloader.getFileKey(bookInfo));
        bookInfo.setViewMode(BookFormat.HISPEED);
        bookInfo.setMinVersion(bookInfo.getSubLevel());

        // Format, view mode and minimum version are set first so markRead stores them with the
        // record.
        storage.markRead(bookInfo);

        // Only SYSTEM_STORAGE books have their file renamed through the record's loader.
        if (FontStorageType.SYSTEM_STORAGE==sessionStorage){
            bookInfo.renameBookFile(bookInfo.getLoader(this), this);
        }

        SharedPreferences testPref = getSharedPreferences(getPackageName(),
                Context.MODE_PRIVATE);
        KReaderLog.warn("completeBook getLicenseUnitVersion: "+bookInfo.getSyncState());
        // The key is stored against the directory two levels above the book loader's file, then
        // encrypted into the package's private preferences.
        BookKeyStore.storeBookKey(bookInfo, bookInfo.getLoader(this).getParentFile().getParent(),this);
        BookKeyStore.encryptAndStore(bookInfo.getTag(), bookInfo, this, testPref);

        // A finished entry is removed and re-added with file format and path cleared, but only
        // when it still has a format; with no entry or a null format nothing changes.
        BookEntry finishedBook = BookDownloadManager.getFinishedBook(viewerState.getVersion(), ProductInfo.ProductType.PRODUCT_NORMAL_BOOK);
        if (finishedBook!=null){
            if (finishedBook.getFileFormat()!=null){
                BookDownloadManager.removeFinishedEntry(viewerState.getVersion(), ProductInfo.ProductType.PRODUCT_NORMAL_BOOK);
                finishedBook.setFileFormat(null);
                finishedBook.setFilePath(null);
                BookDownloadManager.addToFinished(finishedBook);
            }
        }
        // The screen that opened the viewer decides which refresh is requested; a null or unlisted
        // class requests none.
        Serializable sourceClass = PageViewActivity.sourceClass;

        if (sourceClass ==null) return;
        if (MyBookListActivity.class == sourceClass){
            MyBookListActivity.queueBookUuid(bookInfo.getVersion());
        }else if (BookshelfViewPagerActivity.class == sourceClass){
            BookshelfViewPagerActivity.requestReload();
        }else if (BookDetailViewActivity.class == sourceClass){
            BookDetailViewActivity.markNeedsRefresh();
            KReaderLog.warn("from BookDetailViewActivity.");
        }else if (DownloadStatusActivity.class == sourceClass){
            DownloadStatusActivity.requestRefresh();
            KReaderLog.warn("from DownloadStatusActivity.");
        }
    }


    @Override
    protected boolean isPageFlipDisabled() {
        return pageFlipDisabled;
    }

}
