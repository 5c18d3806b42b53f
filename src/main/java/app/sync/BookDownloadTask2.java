/*
 * Re-downloads books whose content unit file is missing, but only when the app is in the recovery
 * state or the static sRunning flag is set. The constructor scans every book in the database,
 * collects the candidates, and then either starts itself or calls the listener at once.
 * doInBackground downloads each candidate, opens its DRM unit, fetches extra packs when the unit's
 * metadata flags call for them, saves a ReadingState and stores the book keys. Any failure deletes
 * that book's files and ends the whole run. onPostExecute clears the recovery state only when
 * every candidate finished, then dismisses the dialog and calls the listener.
 */
package app.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import app.bookshelf.ui.ReadingState;
import app.db.BookDatabase;
import app.db.BookshelfStore2;
import app.db.DatabaseHelper;
import app.download.DownloadServices;
import app.download.PackFetcher;
import app.valvizo.ReflectFile;
import app.exceptions.AssetException;
import app.exceptions.AuthException;
import app.exceptions.HttpStatusException;
import app.license.BookSource;
import app.license.DrmUnitUtils;
import app.license.EpubContent;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.BookKeyStore;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.support.FontStorageType;

import util001.framework.init.AppStrings;

public class BookDownloadTask2 extends AsyncTaskWrapper<Void, Void, Void> {
    /**
     * Shared by all instances. When true it forces a recovery scan in the constructor, which
     * resets it to false before starting. If it is set again while the task runs, onPostExecute
     * leaves the recovery state on.
     */
    public static boolean sRunning;
    /**
     * Always false in this constructor, so it never stops onPostExecute from clearing the recovery
     * state.
     */
    private final boolean isSilent;
    /**
     * Created in onPreExecute, so it is null until the task starts. onPostExecute allows for null.
     */
    private ProgressDialog progressDialog;
    private SQLiteDatabase database;
    /**
     * Filled by filterDownloadable. It stays null when the constructor skips the scan, but the
     * task is not executed on that path.
     */
    private List<BookInfoSource> pendingBooks;
    private Context context;
    private FinishListener listener;
    /**
     * Counts books that got through the loop without an early return. onPostExecute compares it
     * with pendingBooks' size.
     */
    private int processedCount;

    public BookDownloadTask2(FinishListener finishListener, Context context) {
        this.context = context;
        this.listener = finishListener;
        this.isSilent = false;
        if (AppPreferences.isRecoveryState(context) || sRunning) {
            this.pendingBooks = new ArrayList();
            this.database = DatabaseHelper.getInstance(context).getWritableDatabase();
            this.processedCount = 0;
            // Builds pendingBooks before sRunning is reset, so the size check below sees every
            // candidate.
            filterDownloadable(new BookDatabase(context, this.database).getAllBooks());
            sRunning = false;
            if (this.pendingBooks.size() > 0) {
                // Runs only with at least one candidate. With none, the recovery state is cleared
                // and the listener runs synchronously inside the constructor.
                executeSerially(new Void[0]);
            } else {
                AppPreferences.setRecoveryState(false, context);
                finishListener.onFinish();
            }
        } else {
            // Neither recovery nor sRunning: no scan, and the listener is called before the
            // constructor returns.
            finishListener.onFinish();
        }
    }

    /**
     * The version becomes the label, the license encrypt generation becomes the position, and the
     * license unit generation becomes the status.
     */
    private ReadingState buildRecord(String version, EpubContent epubContent) {
        ReadingState readingState = new ReadingState();
        readingState.setLabel(version);
        readingState.setPosition(epubContent.getLicense().getEpubContentsEncryptGeneration());
        readingState.setStatus(epubContent.getLicense().getLicenseUnitGeneration());
        return readingState;
    }

    /**
     * Deletes filesDir/CONTENT_DIR/<name> for each non-empty pack name, then deletes the book's
     * DRM units. Whichever branch runs, deleteUnits is called exactly once. With (book, null,
     * null) only the units go.
     */
    private void removeFilesAndNotify(BookInfoSource book, String packName, String altPackName) {
        if (!EpubTextUtils.isNullOrEmpty(altPackName)) {
            FileUtil.deleteRecursively(new ReflectFile(this.context.getFilesDir().getAbsolutePath() + AppStrings.PATH_SEPARATOR + BookSource.CONTENT_DIR + AppStrings.PATH_SEPARATOR + altPackName));
        }
        if (!EpubTextUtils.isNullOrEmpty(packName)) {
            FileUtil.deleteRecursively(new ReflectFile(this.context.getFilesDir().getAbsolutePath() + AppStrings.PATH_SEPARATOR + BookSource.CONTENT_DIR + AppStrings.PATH_SEPARATOR + packName));
            DrmUnitUtils.deleteUnits(this.context, book);
            return;
        }
        DrmUnitUtils.deleteUnits(this.context, book);
    }

    /**
     * Locked books use series plus version as the file name, so series "S1" and version "v2" give
     * "S1v2". Unlocked books use the version alone. Bookmarked books pass their sync-state
     * position, and the rest pass -1.
     */
    private ReflectFile resolveFile(BookInfoSource book) {
        String fileName;
        if (book.isLocked()) {
            fileName = book.getSeries() + book.getVersion();
        } else {
            fileName = book.getVersion();
        }
        return new ReflectFile(DrmUnitUtils.resolveUnitPath(this.context.getApplicationContext(), fileName, book.isBookmarked() ? book.getSyncState().getPosition() : -1));
    }

    /**
     * Returns true only if the book exists under these pack names and the entry was saved. On
     * false or an exception, setTransactionSuccessful is never reached, so endTransaction rolls
     * back.
     */
    private boolean saveInTransaction(String packName, String altPackName, String seriesVersion, ReadingState readingState, BookshelfStore2 bookshelfStore) {
        this.database.beginTransaction();
        try {
            if (!bookshelfStore.existsBook(packName, altPackName, seriesVersion)) {
                return false;
            }
            bookshelfStore.saveEntry(readingState);
            this.database.setTransactionSuccessful();
            return true;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Keeps a book only if it is not a ShelfBook, not new, not selected, available, not a sample,
     * and its resolved unit file does not exist yet.
     */
    private void filterDownloadable(BookInfoSource[] books) {
        for (BookInfoSource book : books) {
            if (!(book instanceof ShelfBook) && !book.isNew() && !book.isSelected() && book.isAvailable(this.context) && !book.isSample() && !resolveFile(book).exists()) {
                this.pendingBooks.add(book);
            }
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Declared outside the try blocks so the catch handlers can delete packs fetched before
        // the exception.
        String packName = "";
        String altPackName = "";
        for (BookInfoSource next : this.pendingBooks) {
            // Reset for each book so a failure never deletes an earlier book's packs.
            packName = "";
            altPackName = "";
            // A new store per book, all sharing the one writable database.
            BookshelfStore2 bookshelfStore = new BookDatabase(this.database);
            String version = next.getVersion();
            boolean hispeed = (next instanceof BookRecord) && ((BookRecord) next).isHispeedMode();
            boolean completed = next.isCompleted();
            FontStorageType epubSource = next.getEpubSource(this.context);
            bookshelfStore.updateBook(next, this.context);
            try {
                try {
                    ReflectFile contentFile = DownloadServices.getInstance().getContentDownloader().downloadBook(this.context, version, hispeed, completed, null);
                    EpubContent drmUnit = DrmUnitUtils.openDrmUnit(this.context, contentFile.getPath(), version);
                    // Advances the bar once per unit that downloaded and opened.
                    this.progressDialog.incrementProgressBy(1);
                    if (!drmUnit.hasInvalidMeta() && !drmUnit.hasInvalidMetaFlags()) {
                        // no extra pack to fetch: store the keys, then save the record
                        ReadingState readingState = buildRecord(next.getVersion(), drmUnit);
                        next.setSyncState(readingState);
                        SharedPreferences sharedPreferences = this.context.getSharedPreferences(this.context.getPackageName(), Context.MODE_PRIVATE);
                        // The key directory is the grandparent of the loader's file. If either key
                        // step fails, only the units are deleted and the run stops. The remaining
                        // books are skipped and processedCount stays below the total, so the
                        // recovery state is kept.
                        if (!BookKeyStore.storeBookKey(next, next.getLoader(this.context).getParentFile().getParent(), this.context)) {
                            removeFilesAndNotify(next, null, null);
                            return null;
                        } else if (!BookKeyStore.encryptAndStore(next.getTag(), next, this.context, sharedPreferences)) {
                            removeFilesAndNotify(next, null, null);
                            return null;
                        }
                        bookshelfStore.saveEntry(readingState);
                    } else {
                        // The flags choose the packs. The metadata-flags case fetches packName,
                        // the metadata case fetches altPackName, and a unit can need both.
                        PackFetcher contentFetcher = DownloadServices.getInstance().getPackFetcher();
                        if (drmUnit.hasInvalidMetaFlags()) {
                            packName = contentFetcher.fetchPack(this.context, version, completed, epubSource, null).getName();
                        }
                        if (drmUnit.hasInvalidMeta()) {
                            altPackName = contentFetcher.fetchPackAlternate(this.context, version, completed, epubSource, null).getName();
                        }
                        ReadingState readingState = buildRecord(next.getVersion(), drmUnit);
                        next.setSyncState(readingState);
                        String seriesVersion = next.getSeries() + next.getVersion();
                        // In this branch the entry is saved before the keys are stored. If no
                        // matching book exists, the fetched packs are deleted along with the
                        // units.
                        if (!saveInTransaction(packName, altPackName, seriesVersion, readingState, bookshelfStore)) {
                            removeFilesAndNotify(next, packName, altPackName);
                            return null;
                        }
                        SharedPreferences sharedPreferences = this.context.getSharedPreferences(this.context.getPackageName(), Context.MODE_PRIVATE);
                        if (!BookKeyStore.storeBookKey(next, next.getLoader(this.context).getParentFile().getParent(), this.context)) {
                            removeFilesAndNotify(next, null, null);
                            return null;
                        } else if (!BookKeyStore.encryptAndStore(next.getTag(), next, this.context, sharedPreferences)) {
                            removeFilesAndNotify(next, null, null);
                            return null;
                        }
                    }
                } catch (HttpStatusException | AuthException e) {
                    removeFilesAndNotify(next, packName, altPackName);
                    // Every HTTP or auth failure stops the run after cleanup. Only an HTTP 401
                    // also logs the user out.
                    if (!(e instanceof HttpStatusException) || ((HttpStatusException) e).getStatusCode() != 401) {
                        return null;
                    }
                    AppInitializer.logout(this.context);
                    return null;
                }
            } catch (AssetException e) {
                // Asset failures get the same cleanup and stop the run without logging out.
                removeFilesAndNotify(next, packName, altPackName);
                return null;
            }
            // Reached only after a book fully succeeds.
            this.processedCount++;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (!this.isSilent) {
            // Clears recovery only if every candidate succeeded and nothing set sRunning during
            // the run. Otherwise the next construction scans again.
            if (this.processedCount == this.pendingBooks.size() && !sRunning) {
                AppPreferences.setRecoveryState(false, this.context);
            }
        }
        // The dialog is dismissed before the listener runs. A null dialog skips straight to the
        // listener.
        ProgressDialog dialog = this.progressDialog;
        if (dialog == null) {
            this.listener.onFinish();
        } else {
            dialog.dismiss();
            this.listener.onFinish();
        }
    }

    /**
     * Does nothing here, so a cancelled run neither dismisses the dialog nor calls the listener
     * from this path.
     */
    protected void handleCancel(Void result) {
    }

    @Override
    protected void onCancelled(Void result) {
        handleCancel(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Not cancelable, so the user cannot dismiss it during the downloads.
        this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setIndeterminate(false);
        this.progressDialog.setCancelable(false);
        // The horizontal bar is needed for a determinate maximum.
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Three steps per pending book, so 4 books give a maximum of 12.
        this.progressDialog.setMax(this.pendingBooks.size() * 3);
        this.progressDialog.incrementProgressBy(0);
        this.progressDialog.show();
    }

    /**
     * Called from the constructor when no download runs, and from onPostExecute otherwise.
     */
    public static interface FinishListener {
        void onFinish();
    }
}
