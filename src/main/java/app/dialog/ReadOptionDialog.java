/*
 * Shows a non-cancelable confirmation dialog offering read options for one book, and carries out
 * the chosen option when the positive button is pressed. showConfirmDialog builds and shows the
 * dialog, then attaches OptionClickListener, which switches on the checked radio button. The
 * choices are syncing with the server, downloading all books after a network confirmation, or
 * fetching or opening the book into a chosen storage. The storage route runs through nested
 * callbacks, each holding a parent reference, so the innermost one can still reach the original
 * activity, book, store and dialog. On that route the option dialog is dismissed right after a
 * task or download is started, without waiting for its callbacks.
 */
package app.dialog;

import jp.galnorex.kreader.android.epub.R;

import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import app.db.BookshelfStore2;
import app.license.EpubContent;
import app.net.EpubException;
import app.sync.ApiResultCode;
import app.sync.BookDownloadTask;
import app.sync.BookEntry;
import app.sync.DownloadBookTask;
import app.sync.FileDeleteTask;
import app.sync.ProductInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.Serializable;

import org.json.JSONObject;

import jp.galnorex.kreader.android.epub.books.BookDetailViewActivity;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BookOpenViewerState;
import jp.galnorex.kreader.android.epub.support.ChapterNavigator;
import jp.galnorex.kreader.android.epub.support.ErrorDialogs;
import jp.galnorex.kreader.android.epub.support.FontStorageType;
import jp.galnorex.kreader.android.epub.support.BookOpener;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.PendingUriStore;
import jp.galnorex.kreader.android.epub.support.SdCardUtil;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.PageViewActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.FinishReadingActivity;

/**
 * Used only through its static members; the abstract modifier keeps it from being instantiated
 * directly.
 */
public abstract class ReadOptionDialog
{
    /**
     * True only for a book that is unlocked and hidden. For example, isLocked false with isHidden
     * true gives true, while any locked book gives false. StorageCallback uses it to choose the
     * progressive-start route.
     */
    static boolean isRestricted(BookInfoSource bi)
    {
        return (!bi.isLocked() && bi.isHidden());
    }
    
    /**
     * readOption is both the dialog message and the value compared with the book_id_on_product_app
     * string, which decides whether sync is offered. The dialog is shown before its button
     * listeners are attached, because AlertDialog creates its buttons only when shown, so
     * getButton would return null earlier.
     */
    public static void showConfirmDialog(Activity activity, String readOption,
                                         BookInfoSource bi, BookshelfStore2 bookshelfStore)
    {
        View view = View.inflate(activity, R.layout.read_option_dialog_layout, null);
        // Preferences file named after the package; StorageCallback later reads the custom storage
        // path from it under the key filePath.
        SharedPreferences appPrefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(R.string.confirm);
        builder.setMessage(readOption);
        builder.setView(view);
        // The listeners are null here and the real handlers are set on the buttons after show.
        // That replaces AlertDialog's automatic dismiss, so each handler decides for itself when
        // the dialog closes.
        builder.setPositiveButton(R.string.yes, null);
        builder.setNegativeButton(R.string.cancel, null);
        
        final AlertDialog dialog = builder.create();
        final View storage = view.findViewById(R.id.read_option_internal_storage);
        final View network = view.findViewById(R.id.read_option_network);
        
        String specialID = activity.getString(R.string.book_id_on_product_app);
        // True when the message text equals the product-app book id string; in that case the sync
        // radio button is hidden.
        final boolean special = readOption.equals(specialID)
                                ? true : false;
        
        // Storage and network are made visible in both branches; only the visibility of the sync
        // button differs.
        if (special)
        {
            storage.setVisibility(View.VISIBLE);
            network.setVisibility(View.VISIBLE);
            view.findViewById(R.id.read_option_sync).setVisibility(View.GONE);
        }
        else
        {
            storage.setVisibility(View.VISIBLE);
            network.setVisibility(View.VISIBLE);
            view.findViewById(R.id.read_option_sync).setVisibility(View.VISIBLE);
        }
        
        dialog.show();
        
        // Looked up on the dialog after show, once its content view is attached. clearCheck leaves
        // no option chosen, so a positive click before the user picks one matches no case in the
        // switch, and the dialog stays open.
        final RadioGroup group = (RadioGroup) dialog.findViewById(R.id.read_option_dialog_radio_group);
        group.clearCheck();
        
        Button posButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        posButton.setOnClickListener(new OptionClickListener(group, activity, bi, appPrefs, bookshelfStore, dialog));
        
        Button negButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
    }
    
    
    /**
     * Inner listener that handles positive button click.
     */
    private static class OptionClickListener
            implements View.OnClickListener
    {
        /**
         * References captured from showConfirmDialog; the nested callbacks read them later through
         * their parent references.
         */
        final RadioGroup group;
        final Activity activity;
        final BookInfoSource book;
        final SharedPreferences preferences;
        final BookshelfStore2 store;
        final AlertDialog dialog;
        
        OptionClickListener(RadioGroup group, Activity activity, BookInfoSource book,
                            SharedPreferences preferences, BookshelfStore2 store, AlertDialog dialog)
        {
            this.group = group;
            this.activity = activity;
            this.book = book;
            this.preferences = preferences;
            this.store = store;
            this.dialog = dialog;
        }
        
        @Override
        public void onClick(View v)
        {
            // Each case closes the dialog on its own schedule: sync after the server call, network
            // at once, and internal storage only from inside StorageCallback.
            switch (group.getCheckedRadioButtonId())
            {
                case R.id.read_option_sync:
                    try
                    {
                        // From the finish-reading screen, the viewer is told to finish, and the
                        // screen that opened it is flagged to reload before the sync runs.
                        boolean finishReading = (activity instanceof FinishReadingActivity);
                        
                        if (finishReading)
                        {
                            // The class the viewer was opened from selects which list screen gets
                            // flagged; any other class flags none.
                            Serializable theClass = PageViewActivity.sourceClass;
                            if (theClass == MyBookListActivity.class)
                            {
                                MyBookListActivity.markRefreshNeeded();
                            }
                            else if (theClass == BookDetailViewActivity.class)
                            {
                                BookDetailViewActivity.markNeedsRefresh();
                            }
                            else if (theClass == BookshelfViewPagerActivity.class)
                            {
                                BookshelfViewPagerActivity.requestReload();
                            }
                            
                            activity.finish();
                            
                            // Local broadcast to the viewer's receiver with action finish, and
                            // goto_head taken from the viewer setting isBookMarkSaveChk.
                            Intent intent = new Intent("PageViewActivityLocalBroadcastReceiver");
                            intent.putExtra("goto_head", ((ApplicationStatus) activity.getApplication()).getViewerSettings().isBookMarkSaveChk());
                            intent.putExtra("action", "finish");
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                        }
                        
                        // The finish and broadcast above have already happened even if this
                        // throws. On EpubException the dismiss below is skipped.
                        book.syncWithServer(store, activity);
                        dialog.dismiss();
                    }
                    catch (EpubException e)
                    {
                        // the dialog stays open unless its activity is already finishing
                        if (activity.isFinishing())
                        {
                            dialog.dismiss();
                        }
                    }
                    
                    break;
                case R.id.read_option_network:
                    // The option dialog is dismissed as soon as the confirmation is requested; the
                    // download of all books runs only from the confirmation callback.
                    NetworkUtils.showConfirmDialog(activity, false, new NetworkUtils.ActionCallback()
                    {
                        @Override
                        public void onAction()
                        {
                            new BookOpener(activity).downloadAllBooks(activity);
                        }
                    });
                    dialog.dismiss();
                    
                    break;
                case R.id.read_option_internal_storage:
                    // Unlike the other cases, this one does not dismiss here;
                    // StorageCallback.onAction dismisses the option dialog on each of its paths.
                    NetworkUtils.ActionCallback storageCallback = new StorageCallback(this);
                    
                    NetworkUtils.showConfirmDialog(activity, true, storageCallback);
                    
                    break;
            }
        }
        
        /**
         * Runs after the network confirmation: picks the storage, then opens or
         * fetches the book.
         */
        class StorageCallback implements NetworkUtils.ActionCallback
        {
            /**
             * Enclosing listener, through which activity, book, preferences, store and dialog are
             * read.
             */
            final OptionClickListener parent;
            
            StorageCallback(OptionClickListener parent)
            {
                this.parent = parent;
            }
            
            @Override
            public void onAction()
            {
                // Without a network, only a generic error dialog is shown and nothing is
                // downloaded.
                boolean network = NetworkUtils.isNetworkAvailable(parent.activity);
                if (network)
                {
                    // Internal storage first, then the custom path if usable, else system storage.
                    boolean storageAvailable = parent.book.isRemovable(parent.activity);
                    // The nested ternary groups as removable ? INTERNAL : ((onShelf && usable) ?
                    // CUSTOM : SYSTEM). For example, a book that is not removable but is on the
                    // shelf, with a usable filePath, gets CUSTOM_STORAGE. If it is not on the
                    // shelf, it gets SYSTEM_STORAGE whatever the path is. An unset filePath is
                    // passed as an empty string.
                    FontStorageType storageType = storageAvailable
                                                  ? FontStorageType.INTERNAL_STORAGE
                                                  : parent.book.isOnShelf(parent.activity) &&
                                                    SdCardUtil.isCustomStorageUsable(parent.preferences.getString("filePath", ""), parent.activity.getApplicationContext())
                                                    ? FontStorageType.CUSTOM_STORAGE
                                                    : FontStorageType.SYSTEM_STORAGE;
                    // Locked books are entered as samples, and all others as normal books.
                    ProductInfo.ProductType productType = parent.book.isLocked()
                                                          ? ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK
                                                          : ProductInfo.ProductType.PRODUCT_NORMAL_BOOK;
                    // The cast to BookRecord for the view mode means this route expects a
                    // BookRecord; any other BookInfoSource throws ClassCastException here. The
                    // same entry is reused by every download callback below.
                    BookEntry book = new BookEntry(this.parent.book.getVersion(), this.parent.book.getCoverPath(),
                                                   null, null,
                                                   productType, true,
                                                   false, storageType,
                                                   ((BookRecord) this.parent.book).getViewMode(),
                                                   this.parent.book.isCompleted());
                    
                    boolean restricted = isRestricted(this.parent.book);
                    
                    // Unlocked hidden books in the progressive start state take a separate route
                    // and return early. Every other book is marked ready to open and has its
                    // download started directly.
                    if (restricted && AppPreferences.isProgressiveStartState(parent.activity))
                    {
                        // In high-speed mode the stored files for this version are deleted first,
                        // and the download is chained from the delete listener.
                        if ((parent.book instanceof BookRecord) && ((BookRecord) parent.book).isHispeedMode())
                        {
                            FileDeleteTask fileDeleteTask = new FileDeleteTask(parent.activity, new String[]{this.parent.book.getVersion()}, parent.book, parent.store, new DownloadCallback(this, storageType, book));
                            fileDeleteTask.executeOnThreadPool(new Void[0]);
                            
                            // Dismissed right after the delete task is started, without waiting
                            // for the delete or the download.
                            parent.dialog.dismiss();
                            
                            return;
                        }
                        
                        // Otherwise the version is fetched first, and BookVersionCallback starts
                        // the download whether the fetch succeeds or fails.
                        ChapterNavigator.fetchPage(this.parent.book.getVersion(), this.parent.activity, new BookVersionCallback(this, book));
                        
                        parent.dialog.dismiss();
                        
                        return;
                    }
                    
                    // Sets the ready-to-open state for this activity and book before the download
                    // is started.
                    BookOpenViewerState.getInstance().setReadyToOpen(this.parent.activity, this.parent.book, true);
                    BookDownloadManager.startDownload(book, this.parent.activity);
                    parent.dialog.dismiss();
                }
                
                else
                {
                    ErrorDialogs.showGenericErrorDialog(this.parent.activity, null, null);
                    
                    parent.dialog.dismiss();
                }
            }
            
            
            /**
             * Continues with a BookDownloadTask once the FileDeleteTask has finished.
             */
            class DownloadCallback implements FileDeleteTask.FileDeleteListener
            {
                /**
                 * parent is the StorageCallback, whose own parent is the OptionClickListener
                 * holding the activity and book.
                 */
                final StorageCallback parent;
                final FontStorageType storageType;
                final BookEntry entry;
                
                DownloadCallback(StorageCallback parent, FontStorageType storageType, BookEntry entry)
                {
                    this.parent = parent;
                    this.storageType = storageType;
                    this.entry = entry;
                }
                
                @Override
                public void onDeleteComplete()
                {
                    // Runs after the delete finishes; the task gets the same version and storage
                    // type chosen in onAction.
                    BookDownloadTask bookDownloadTask = new BookDownloadTask(this.parent.parent.activity, this.parent.parent.book.getVersion(), this.storageType, new ServerCheckCallback(this));
                    bookDownloadTask.executeOnThreadPool(new Void[0]);
                }
                
                class ServerCheckCallback implements BookDownloadTask.ResultListener
                {
                    final DownloadCallback parent;
                    
                    ServerCheckCallback(DownloadCallback parent)
                    {
                        this.parent = parent;
                    }
                    
                    @Override
                    public void onResult(ApiResultCode apiResultCode)
                    {
                        // entry is the enclosing DownloadCallback's field, and
                        // this.parent.parent.parent walks from DownloadCallback through
                        // StorageCallback to OptionClickListener. The download starts whatever the
                        // result code is; the code only picks which message resource the toast
                        // shows, one for SERVER_MAINTENANCE and another for every other code.
                        BookDownloadManager.startDownload(entry, this.parent.parent.parent.activity);
                        
                        if (ApiResultCode.SERVER_MAINTENANCE != apiResultCode)
                        {
                            Toast.makeText(this.parent.parent.parent.activity, 2131755607, Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            Toast.makeText(this.parent.parent.parent.activity, 2131756344, Toast.LENGTH_SHORT).show();
                        }
                    }
                    
                    @Override
                    public void onComplete()
                    {
                        // Also starts the download of the same entry, so the download begins
                        // whichever of the two listener methods the task calls.
                        BookDownloadManager.startDownload(entry, this.parent.parent.parent.activity);
                    }
                }
            }
            
            
            /**
             * Handles the result of ChapterNavigator.fetchPage.
             */
            class BookVersionCallback implements DownloadBookTask.DownloadListener
            {
                final StorageCallback parent;
                final BookEntry entry;
                
                BookVersionCallback(StorageCallback baseStorageCallback, BookEntry entry)
                {
                    parent = baseStorageCallback;
                    this.entry = entry;
                }
                
                @Override
                public void onDownloadFailed()
                {
                    // A failed fetch still starts the download of the prepared entry.
                    BookDownloadManager.startDownload(entry, parent.parent.activity);
                }
                
                @Override
                public void onDownloaded(JSONObject bookVersionResponse, EpubContent msg)
                {
                    // The download starts before the try, so an EpubException from the detail
                    // update below only has its stack trace printed and does not stop the
                    // download.
                    BookDownloadManager.startDownload(entry, parent.parent.activity);
                    
                    try
                    {
                        ((BookRecord) parent.parent.book).setLastErrorCode("IsBookVersionUpModeNormalBook");
                        // The URI held in PendingUriStore is handed to fetchDetails together with
                        // the version response and the content.
                        Uri pendingUri = PendingUriStore.getPendingUri(parent.parent.activity);
                        parent.parent.book.fetchDetails(pendingUri, bookVersionResponse, parent.parent.activity, msg);
                    }
                    catch (EpubException exception)
                    {
                        exception.printStackTrace();
                    }
                    
                }
            }
        }
    }
}
