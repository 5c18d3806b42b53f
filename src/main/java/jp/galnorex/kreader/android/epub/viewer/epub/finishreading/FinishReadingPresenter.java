/*
 * Drives the screen shown after a book is finished, which offers the next book held in
 * currentBook. setBookData stores that book, the finished book's id and the free flag, then calls
 * refreshView to draw the activity's panel, check icon, action button and download progress.
 * onContinuationsBookButton picks a route by shelf and sale state. The reading route runs
 * startReadingBook, checkLoginThenOpen or checkLoginThenRead, syncBookThenOpen (after a
 * minimum-version check), then checkAndOpenBook or openBookWithChoice and downloadAndOpen, and
 * finally routeAfterReading. Every tap handler that needs the next book returns early while
 * currentBook is null, and the onBook* download events redraw only for that book's uuid.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import jp.galnorex.kreader.android.epub.R;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import app.bookshelf.ui.BookshelfLoaderCallbacks;

import app.db.BookDatabase;
import app.db.BookshelfDao2;
import app.db.BookshelfStore2;
import app.db.DatabaseHelper;
import app.db.UpdateBooksTask;

import app.sync.ApiResultCode;
import app.sync.BookDownloadTask;
import app.sync.BookEntry;
import app.sync.DownloadBookTask;
import app.sync.ProductInfo.ProductType;

import app.license.DrmUnitUtils;
import app.license.EpubContent;

import app.net.EpubException;

import app.subscription.CourseStatusManager;
import app.subscription.SubscriptionUtil;

import app.epub.nav.DeviceResetTask;

import dialogs.ResetDialogs;

import reader.ReaderSession;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

import org.json.JSONObject;

import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.books.mybook.BookListBase;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.BlankScreenHelper;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.BookOpener;
import jp.galnorex.kreader.android.epub.support.ChapterNavigator;
import jp.galnorex.kreader.android.epub.support.EpubDownloadHelper;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LoginPrompts;
import jp.galnorex.kreader.android.epub.support.MinimumVersionCheckTask;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.PushNotificationDownloadService;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.EpubViewerSettings;
import jp.galnorex.kreader.android.epub.widget.CustomAlertDialog;
import jp.galnorex.kreader.android.epub.widget.InputDialog;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import jp.galnorex.kreader.android.epub.widget.Notifier;

import util001.framework.init.TextConstants;

public class FinishReadingPresenter {
    /**
     * Host screen for every dialog, toast and view lookup here. Most dialogs are shown only while
     * it is not finishing.
     */
    final FinishReadingActivity activity;
    /**
     * Built in the constructor as a BookDatabase, and getBookStore returns it. openBookWithChoice
     * casts the store it is given back to BookDatabase, so the store passed along the open path
     * must stay a BookDatabase.
     */
    BookshelfStore2 bookStore;
    private BookshelfDao2 progressStore;
    /**
     * One writable database from the DatabaseHelper singleton. The constructor wraps both stores
     * around this same connection.
     */
    private SQLiteDatabase database;
    /**
     * Set by setBookData from ReaderSession.getFreeFlag, or false when no session is given. It
     * picks the button label in refreshView and a branch in onContinuationsBookButton.
     */
    private boolean isFree = false;
    /**
     * Id of the finished book. sendGotoHeadBroadcast sends it as currentUri, and it stays null
     * until setBookData runs.
     */
    private String bookId;
    final FinishReadingCallback callback;
    /**
     * The book offered next. When it is null, refreshView hides the panel and the tap handlers
     * return without acting.
     */
    private ProductInfo currentBook;
    /**
     * Only isBookMarkSaveChk is read from it, and that supplies the goto_head flag of the local
     * broadcast.
     */
    private EpubViewerSettings viewerState;
    /**
     * Static bridge to the empty onIgnoreClick. showSimpleDialog uses it as the positive button's
     * listener, so that button runs no presenter code.
     */
    public static void forwardNoopClick(View view) {
        onIgnoreClick(view);
    }

    /**
     * The database must be assigned first, because both stores are built on it. This makes the
     * bookshelf store and the progress store share one connection.
     */
    FinishReadingPresenter(FinishReadingActivity finishActivity, FinishReadingCallback callback, EpubViewerSettings epubViewerSettings){
        this.activity = finishActivity;
        this.callback = callback;
        this.database = DatabaseHelper.getInstance(finishActivity).getWritableDatabase();
        this.bookStore = new BookDatabase(this.database);
        this.progressStore = new BookshelfDao2(this.database);
        this.viewerState = epubViewerSettings;
    }

    /**
     * Implemented by the host. openBook takes a uuid or version plus the adult and wauri flags.
     * findBook may return null, and routeAfterReading then treats both flags as false.
     */
    interface FinishReadingCallback {
        void onFinishReading();
        void onClose();

        void showMessage(String message);
        void openBook(String versionUuid, boolean isAdult, boolean isWauri);
        ProductInfo findBook(String str);
        void onNoEntry();
    }

    /**
     * Calls onClose before the result is set and the activity finishes. The result carries the
     * next book's id as continuedBookUuid and isBackFromFinishReading set to true.
     * onBookReadComplete passes 10001 as the result code.
     */
    private void finishWithResult(String continuedBookUuid, int resultCode) {
        this.callback.onClose();
        Intent data = new Intent();
        data.putExtra("continuedBookUuid", continuedBookUuid);
        data.putExtra("isBackFromFinishReading", true);
        this.activity.setResult(resultCode, data);
        this.activity.finish();
    }

    /**
     * Returns false when no next book is set. Otherwise the check is plain string equality between
     * uuid and the next book's uuid, so the download listeners redraw only for that one book.
     */
    private boolean isCurrentBook(String uuid) {
        if (getCurrentBook() == null) {
            return false;
        }
        boolean equals = getCurrentBook().getUuid().equals(uuid);
        if (equals) {
            return true;
        }
        return false;
    }

    final BookshelfStore2 getBookStore() {
        return this.bookStore;
    }

    private String getBookId() {
        return this.bookId;
    }

    /**
     * Returns the stored mobile-data dialog preference rather than probing the network. In
     * checkAndOpenBook, true routes through NetworkUtils.showConfirmDialog before opening.
     */
    private boolean isOnline(Context context) {
        return AppPreferences.isMobileDataDialogConfirm(context);
    }

    /**
     * Returns the reading-progressive preference. In checkAndOpenBook, true sends a finishing open
     * through showPurchaseOptions first.
     */
    private boolean canUseStorage(Context context) {
        return AppPreferences.isBookReadingProgressive(context);
    }

    /**
     * The answer comes from BookDownloadManager.isCompleted on the key alone, so the type argument
     * does not change the result.
     */
    private boolean isBookRestricted(String constraintsKey, ProductType constraintsValue) {
        return BookDownloadManager.isCompleted(constraintsKey);
    }

    /**
     * Adds a subscription entry for the id with the flag set to true. Results reach statusListener
     * on the given handler, and the view is not read.
     */
    private void loginAndRetry(String str, Handler handler, CourseStatusManager.StatusListener statusListener, View view) {
        SubscriptionUtil.addEntry(this.activity, str, true, handler, statusListener);
    }

    /**
     * onDetailClick and onOpenBookClick do the same thing: both hand the product's uuid, adult
     * flag and wauri flag to callback.openBook.
     */
    private void onDetailClick(final ProductInfo info, View view) {
        this.callback.openBook(info.getUuid(), info.isAdult(), info.isWauri());
    }

    private static void onIgnoreClick(View view) {
    }

    private void onOpenBookClick(final ProductInfo info, View view) {
        this.callback.openBook(info.getUuid(), info.isAdult(), info.isWauri());
    }

    /**
     * Shows one fixed string resource through the host's showMessage.
     */
    private void onMessageClick(View view) {
        this.callback.showMessage(this.activity.getString(2131756252));
    }

    private static void onDismissClick(View view) {
    }


    /**
     * Every path that opens the book ends in showMessageAndOpen. Without a network it only shows a
     * toast. finish=true opens at once or after one prompt, while finish=false first shows a
     * confirm dialog whose negative button opens. For example, with a network, the push service
     * running, the download-dialog preference false and finish=false, the confirm dialog at the
     * first builder appears.
     */
    private void checkAndOpenBook(final BookInfoSource book, final boolean finish) {
        boolean networkAvailable = NetworkUtils.isNetworkAvailable(this.activity);
        if (networkAvailable) {
            boolean serviceRunning = PushNotificationDownloadService.isRunning(this.activity);
            if (serviceRunning) {
                // This preference splits the push-service branch. When it is false, finish=true
                // may first go through the purchase options; when it is true, finish=true opens
                // directly.
                boolean downloadSetting = AppPreferences.isComicViewerDialogState(this.activity);
                if (!downloadSetting) {
                    if (finish) {
                        if (this.canUseStorage(this.activity)) {
                            final KreaderBaseActivity baseActivity = this.activity;
                            // The book is opened only from the onFinished callback, so nothing
                            // opens until the purchase options report completion.
                            baseActivity.showPurchaseOptions(baseActivity, book, new KreaderBaseActivity.ActionCallback() {
                                @Override
                                public void onFinished() {
                                    FinishReadingPresenter.this.showMessageAndOpen(book);
                                }
                            });
                            return;
                        }
                        this.showMessageAndOpen(book);
                        return;
                    }
                    final InputDialog.Builder builder = buildConfirmDialog(this.activity, 2131755726, 2131756495, true, new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            FinishReadingPresenter.this.showMessageAndOpen(book);
                        }
                    });
                    // The builder is always created, but it is shown only while the activity is
                    // alive.
                    if (!this.activity.isFinishing()) {
                        builder.create().show();
                    }
                    return;
                }
                if (finish) {
                    this.showMessageAndOpen(book);
                    return;
                }
                final InputDialog.Builder builder2 = buildConfirmDialog(this.activity, 2131755726, 2131756495, true, new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        FinishReadingPresenter.this.showMessageAndOpen(book);
                    }
                });
                if (!this.activity.isFinishing()) {
                    builder2.create().show();
                }
                return;
            }
            else {
                // Reached with a network but no running push service. A false preference behaves
                // like the plain finish/confirm split; a true one defers to the NetworkUtils
                // confirm dialog.
                boolean onlineChk = this.isOnline(this.activity);
                if (!onlineChk) {
                    if (finish) {
                        this.showMessageAndOpen(book);
                        return;
                    }
                    final InputDialog.Builder builder3 = buildConfirmDialog(this.activity, 2131755726, 2131756495, true, new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            FinishReadingPresenter.this.showMessageAndOpen(book);
                        }
                    });
                    if (!this.activity.isFinishing()) {
                        builder3.create().show();
                    }
                    return;
                }
                else {
                    NetworkUtils.showConfirmDialog(this.activity, true, new NetworkUtils.ActionCallback() {
                        @Override
                        public void onAction() {
                            FinishReadingPresenter.this.showMessageAndOpen(book);
                        }
                    });
                    return;
                }
            }
        }
        else {
            Toast.makeText(this.activity, 2131755648, Toast.LENGTH_SHORT).show();
            return;
        }
    }

    /**
     * Returns silently for a null or locked book. A book not yet available opens through
     * showMessageAndOpen when online, and shows a toast when offline. An available book closes
     * this screen with result 10001 and hands versionUri back as continuedBookUuid.
     */
    final void onBookReadComplete(BookInfoSource book, String versionUri) {
        if (book == null) {
            return;
        }
        if (book.isLocked()) {
            return;
        }
        if (!book.isAvailable(this.activity)) {
            boolean networkAvailable = NetworkUtils.isNetworkAvailable(this.activity);
            if (networkAvailable) {
                this.showMessageAndOpen(book);
            } else {
                Toast.makeText(this.activity, 2131755648, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // The go-to-head request is sent before finishWithResult, so the viewer gets it before the
        // result.
        this.sendGotoHeadBroadcast();
        this.finishWithResult(versionUri, 10001);
    }

    /**
     * The book comes from a fresh store lookup in downloadAndOpen. Non-sample books either recover
     * balances, finish reading, or show a choice dialog when selected, with b2 picking the dialog
     * form. Sample books go to the viewer, or to a loader when purchased with a DRM unit present.
     */
    private void routeAfterReading(final BookInfoSource book, BookshelfStore2 store2, boolean b2) {
        final boolean sample = book.isSample();
        if (!sample) {
            // All four conditions must hold: not new, not locked, not bookmarked, and the
            // application context reports a network. Only then are balances recovered and the
            // method stops.
            if (!book.isNew() && !book.isLocked() && !book.isBookmarked()
                    && NetworkUtils.isNetworkAvailable(this.activity.getApplicationContext())) {
                BookshelfViewPagerActivity.recoverBalances(book, store2, this.activity);
                return;
            }
            boolean selected = book.isSelected();
            // Unselected books finish straight away, passing their version as the continued id.
            if (!selected) {
                this.onBookReadComplete(book, book.getVersion());
                return;
            }
            // b2=true gives a three-button dialog that cannot be cancelled. Positive confirms a
            // purchase of the next book, negative opens book's version with the next book's flags,
            // and neutral does nothing. Both actions return if the next book has been cleared by
            // then.
            if (b2) {
                final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this.activity);
                // Title is two string resources joined by TextConstants.SEPARATOR, and the message
                // area is hidden.
                builder.setTitle(this.activity.getString(2131755718) + TextConstants.SEPARATOR + this.activity.getString(2131755729));
                builder.setMessageVisible(false);
                builder.setPositiveButton(true, 2131755763, new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        final ProductInfo currentBook = FinishReadingPresenter.this.getCurrentBook();
                        if (currentBook == null) {
                            return;
                        }
                        FinishReadingPresenter.this.showPurchaseConfirmDialog(FinishReadingPresenter.this.getCurrentBook());
                    }
                });
                builder.setNegativeButton(true, 2131755747, new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        final ProductInfo currentBook = FinishReadingPresenter.this.getCurrentBook();
                        if (currentBook == null) {
                            return;
                        }
                        // The id opened is the routed book's version, while the adult and wauri
                        // flags come from the current next book.
                        FinishReadingPresenter.this.callback.openBook(book.getVersion(), FinishReadingPresenter.this.getCurrentBook().isAdult(), FinishReadingPresenter.this.getCurrentBook().isWauri());
                    }
                });
                builder.setNeutralButton(true, 2131755593, new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                    }
                });
                if (!this.activity.isFinishing()) {
                    final Dialog create = builder.create();
                    create.setCancelable(false);
                    create.show();
                }
            } else {
                // b2=false gives a two-button dialog. Its negative button resolves the flags
                // through callback.findBook at click time, and its positive button does nothing.
                final String title = this.activity.getString(2131755718);
                final String message = this.activity.getString(2131755727);
                final InputDialog.Builder builder2 = new InputDialog.Builder(this.activity);
                builder2.setTitle(title);
                builder2.setMessage(message);
                builder2.setPositiveVisible(true);
                builder2.setNegativeButton(2131755747, new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        final String version = book.getVersion();
                        final ProductInfo info = FinishReadingPresenter.this.callback.findBook(version);
                        boolean adult;
                        boolean wauri;
                        if (info != null) {
                            adult = info.isAdult();
                            wauri = info.isWauri();
                        } else {
                            // Chained assignment: an unknown version opens with both flags false.
                            wauri = (adult = false);
                        }
                        FinishReadingPresenter.this.callback.openBook(version, adult, wauri);
                    }
                });
                builder2.setPositiveButton(2131755423, new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                    }
                });
                if (!this.activity.isFinishing()) {
                    builder2.create().show();
                }
            }
            return;
        }
        // Sample path. The blank screen is cleared and an app restart is requested before choosing
        // how to open the viewer.
        BlankScreenHelper.setBlankScreen(this.activity, false);
        ((ApplicationStatus) this.activity.getApplication()).markRestartRequested();
        final String string3 = this.activity.getString(2131755416);
        // openBookViewer is used unless the book is purchased and its DRM unit exists. Only that
        // combination starts the loader through BookshelfLoaderCallbacks.
        if (!book.isPurchased()) {
            BookshelfViewPagerActivity.openBookViewer(book, store2, this.activity, string3);
            return;
        }
        if (!DrmUnitUtils.unitExists(this.activity, book)) {
            BookshelfViewPagerActivity.openBookViewer(book, store2, this.activity, string3);
            return;
        }
        BookshelfLoaderCallbacks.start(this.activity.getSupportLoaderManager(), this.activity, store2, book, string3);
    }

    /**
     * Sent through LocalBroadcastManager, so it stays inside the app process. The action name is
     * the receiver key, currentUri is bookId, which is null before setBookData, and goto_head is
     * the viewer's bookmark-save setting.
     */
    private void sendGotoHeadBroadcast() {
        if (KReaderLog.enabled) {
            KReaderLog.debug("reqBookMarkGotoHead");
        }
        final Intent intent = new Intent("PageViewActivityLocalBroadcastReceiver");
        intent.putExtra("currentUri", this.getBookId());
        intent.putExtra("goto_head", this.viewerState.isBookMarkSaveChk());
        LocalBroadcastManager.getInstance(this.activity).sendBroadcast(intent);
    }

    /**
     * When the list is sorted by another key, only this uuid is queued for update. Under
     * ORDER_BY_OPENED_AT, opening a book changes the order, so the whole list is marked for
     * refresh instead.
     */
    private void updateMyBookList(final String str) {
        if (MyBookListActivity.getSortOrder() != BookListBase.SortOrder.ORDER_BY_OPENED_AT) {
            MyBookListActivity.queueBookUuid(str);
            return;
        }
        MyBookListActivity.markRefreshNeeded();
    }

    /**
     * For null or empty text, as judged by EpubTextUtils, the view turns INVISIBLE, which keeps
     * its layout space, unlike GONE. Otherwise the text is set.
     */
    private void setTextOrHide(final ViewGroup viewGroup, final int viewId, final String text) {
        final TextView textView = (TextView) viewGroup.findViewById(viewId);
        if (EpubTextUtils.isNullOrEmpty(text)) {
            textView.setVisibility(View.INVISIBLE);
            return;
        }
        textView.setText(text);
    }

    /**
     * Static forwarders that let lambdas in requestPurchase and the simple-dialog helpers reach
     * the private click handlers.
     */
    public static void forwardLoginClick(FinishReadingPresenter presenter, final String str, final Handler handler, final CourseStatusManager.StatusListener statusListener, final View view) {
        presenter.loginAndRetry(str, handler, statusListener, view);
    }
    public static void forwardDismissClick(View view) {
        onDismissClick(view);
    }
    public static void forwardDetailClick(FinishReadingPresenter presenter, final ProductInfo info, final View view) {
        presenter.onDetailClick(info, view);
    }
    public static void forwardMessageClick(FinishReadingPresenter presenter, final View view) {
        presenter.onMessageClick(view);
    }
    public static void forwardReadClick(FinishReadingPresenter presenter, final ProductInfo info, final View view) {
        presenter.onOpenBookClick(info, view);
    }

    /**
     * Only the code "E09018" gets its own title plus a message. Any other code, null included,
     * gets the generic title with no message, since the constant-first equals copes with null.
     * Negative opens the product, and positive does nothing.
     */
    final void showErrorDialog(final ProductInfo info, final String errorCode) {
        final InputDialog.Builder builder = new InputDialog.Builder(this.activity);
        String title;
        if ("E09018".equals(errorCode)) {
            title = this.activity.getString(2131755755);
            builder.setMessage(this.activity.getString(2131755754));
        }
        else {
            title = this.activity.getString(2131755753);
        }
        builder.setTitle(title);
        builder.setPositiveVisible(true);
        builder.setNegativeButton(2131755747, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                FinishReadingPresenter.this.callback.openBook(info.getUuid(), info.isAdult(), info.isWauri());
            }
        });
        builder.setPositiveButton(2131755423, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
            }
        });
        if (!this.activity.isFinishing()) {
            builder.create().show();
        }
    }

    /**
     * Both the title and message are visible. The negative button runs the supplied action and the
     * positive button runs the no-op bridge. The dialog is built on this.activity, and the context
     * argument is not read.
     */
    private void showSimpleDialog(final Context context, final int titleRes, final int messageRes, final View.OnClickListener onClickListener) {
        final InputDialog.Builder builder = new InputDialog.Builder(this.activity);
        builder.setTitle(titleRes);
        builder.setTitleVisible(true);
        builder.setMessage(messageRes);
        builder.setMessageVisible(true);
        builder.setNegativeButton(2131755747, onClickListener);
        builder.setPositiveVisible(true);
        builder.setPositiveButton(2131755423, view -> forwardNoopClick(view));
        if (!this.activity.isFinishing()) {
            builder.create().show();
        }
    }

    /**
     * Shared end of the checkAndOpenBook paths: a notification, then the go-to-head broadcast,
     * then BookOpener opens the book from bookStore with the flag true.
     */
    private void showMessageAndOpen(final BookInfoSource book) {
        final FinishReadingActivity activity = this.activity;
        Notifier.show(activity, activity.getText(2131755813), this.activity.getClass().getName(), this.activity.getText(2131755790));
        this.sendGotoHeadBroadcast();
        new BookOpener(this.activity).openBookSimple(this.getBookStore(), book, true);
    }

    /**
     * Local-only books skip the server update. Other books start UpdateBooksTask with three
     * one-entry maps keyed by version. Both paths request a restart and route using a book re-read
     * from the store by version, not the passed object.
     */
    private void downloadAndOpen(final BookInfoSource book, final BookshelfStore2 store, final boolean b) {
        if (book.isLocalOnly()) {
            ((ApplicationStatus) this.activity.getApplication()).markRestartRequested();
            this.routeAfterReading(this.getBookStore().getBook(book.getVersion()), store, b);
            return;
        }
        // Example: version V gives ranks {V: rank text}, hiddenFlags {V: isHidden} and
        // thumbnailUrls {V: thumbnail URL}.
        final HashMap<String, String> ranks = new HashMap<String, String>();
        ranks.put(book.getVersion(), book.getRank().toString());
        final HashMap<String, Boolean> hiddenFlags = new HashMap<String, Boolean>();
        hiddenFlags.put(book.getVersion(), book.isHidden());
        final HashMap<String, String> thumbnailUrls = new HashMap<String, String>();
        thumbnailUrls.put(book.getVersion(), book.getThumbnailUrl());
        UpdateBooksTask.start(true, false, this.activity, false, ranks, hiddenFlags, thumbnailUrls);
        ((ApplicationStatus) this.activity.getApplication()).markRestartRequested();
        this.routeAfterReading(this.getBookStore().getBook(book.getVersion()), store, b);
    }

    /**
     * A selected book gets only a non-cancellable notice whose button does nothing. Otherwise the
     * page is fetched by id, and a successful download is passed to book.fetchDetails.
     */
    public void fetchBookOrAlert(final String str, final Context context, final BookInfoSource book) {
        if (book.isSelected()) {
            new AlertDialog.Builder(context).setMessage(2131755281).setPositiveButton(2131756185, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int which) {
                }
            }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                // With setCancelable(false), returning true swallows every key but back, and back
                // is left to the dialog's default handling.
                @Override
                public boolean onKey(final DialogInterface dialogInterface, final int keyCode, final KeyEvent event) {
                    // consumes every key except back
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return false;
                    }
                    return true;
                }
            }).setCancelable(false).show();
        }
        else {
            ChapterNavigator.fetchPage(str, context, new DownloadBookTask.DownloadListener() {
                @Override
                public void onDownloaded(final JSONObject jsonObject, final EpubContent epubContent) {
                    try {
                        // The first argument is null. An EpubException shows the failure message.
                        book.fetchDetails(null, jsonObject, FinishReadingPresenter.this.activity, epubContent);
                    }
                    catch (EpubException epubException) {
                        epubException.printStackTrace();
                        // The failure path is reused, so a parse failure shows the same
                        // non-cancellable dialog as a failed download.
                        onDownloadFailed();
                    }
                }
                
                @Override
                public void onDownloadFailed() {
                    // Both the OK listener and the cancel listener are empty, so dismissing has no
                    // further effect.
                    final Dialog create = new AlertDialog.Builder(context).setMessage(context.getString(2131756205)).setPositiveButton(2131756185, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int which) {
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialogInterface) {
                        }
                    }).create();
                    create.setCancelable(false);
                    create.show();
                }
            });
        }
    }

    /**
     * Offline, it shows a toast. Online, it acts only when a next book exists and allows checking.
     * It asks DeviceResetTask to set the opposite of the current checked state, and the activity
     * applies and highlights the new state only on success.
     */
    public void onClickContinuationsBookCheckTapArea(final View view) {
        boolean networkAvailable = NetworkUtils.isNetworkAvailable(this.activity);
        if (networkAvailable) {
            final ProductInfo currentBook = this.getCurrentBook();
            if (currentBook == null) {
                return;
            }
            final boolean canCheck = currentBook.isCanCheck();
            if (!canCheck) {
                return;
            }
            final String uuid = currentBook.getUuid();
            // Example: a book shown as checked sends false, and on success the activity stores
            // false for that uuid.
            final boolean checked = !currentBook.isChecked();
            DeviceResetTask.ResetCallback resetCallback = new DeviceResetTask.ResetCallback() {
                @Override
                public void onStart() {
                }
                
                @Override
                public void onSuccess() {
                    FinishReadingPresenter.this.activity.applyCheckedState(uuid, checked);
                    FinishReadingPresenter.this.activity.highlightItem(uuid);
                }
                
                @Override
                public void onError(final ApiResultCode apiResultCode) {
                    // refreshView runs first so the icon is redrawn from the unchanged next book
                    // before the error dialog. E04001 gets its own dialog, and every other code
                    // gets the generic failure dialog.
                    FinishReadingPresenter.this.refreshView();
                    if (ApiResultCode.E04001_CANNOT_RESET_DEVICES != apiResultCode) {
                        ResetDialogs.showResetFailed(FinishReadingPresenter.this.activity);
                        return;
                    }
                    ResetDialogs.showCannotResetDevices(FinishReadingPresenter.this.activity);
                }
            };
            new DeviceResetTask(this.activity, uuid, checked, resetCallback).execute();
        }
        else {
            Toast.makeText(this.activity, 2131755648, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The tests run in a fixed priority order. Example: a book already on the shelf is read even
     * if it is also on sale. A book that is off the shelf, not on sale, not digital, not reserved,
     * not free and not reservable falls through to requestBuyOrDownload. The reserved, free and
     * reservable order matches the label choice in refreshView.
     */
    public void onContinuationsBookButton(final View view) {
        final ProductInfo currentBook = this.getCurrentBook();
        if (currentBook == null) {
            return;
        }
        if (this.getBookStore().hasEntry(currentBook.getUuid())) {
            this.startReadingBook(currentBook, true);
        }
        else if (currentBook.isOnSale()) {
            this.requestBuyOrDownload(currentBook, true);
        }
        else if (currentBook.isDigital()) {
            this.requestPurchase(currentBook);
        }
        else if (currentBook.isReserved()) {
            this.showSimpleDialogAt(this.activity, 2131755714, 2131755730);
        }
        else if (this.isFree) {
            this.showSimpleDialogAt(this.activity, 2131755715, 2131755730);
        }
        else if (currentBook.isCanReservation()) {
            this.showDialogWithAction(this.activity, 2131755760, 2131755727, currentBook);
        }
        else {
            this.requestBuyOrDownload(currentBook, true);
        }
    }

    /**
     * Non-local books go straight to syncBookThenOpen without opening the chain. Local-only books
     * first confirm the subscription entry. On states updated the sync proceeds. On results, a
     * login failure starts login, any other failure refreshes the list and finishes reading, and
     * no failure does nothing.
     */
    public void checkLoginThenRead(final BookInfoSource bookInfoSource, final boolean b) {
        if (!bookInfoSource.isLocalOnly()) {
            this.syncBookThenOpen(bookInfoSource, this.getBookStore(), false, b);
            return;
        }
        final Handler handler = new Handler();
        SubscriptionUtil.confirmEntry(this.activity, bookInfoSource.getVersion(), handler, new CourseStatusManager.StatusListener() {
            @Override
            public void onStatesUpdated(final HashMap map) {
                FinishReadingPresenter.this.syncBookThenOpen(bookInfoSource, FinishReadingPresenter.this.getBookStore(), false, b);
            }
            
            @Override
            public void onResultsUpdated(final HashMap map) {
                final CourseStatusManager courseStatusManager = new CourseStatusManager();
                // A new CourseStatusManager is built for the check, and firstFailure is asked
                // twice of the same map: once for the login case and once for any failure.
                if (CourseStatusManager.EntryResult.LOGIN_FAILED == courseStatusManager.firstFailure(map)) {
                    AppInitializer.startLoginActivity(FinishReadingPresenter.this.activity);
                }
                else if (courseStatusManager.firstFailure(map) != null) {
                    MyBookListActivity.markRefreshNeeded();
                    FinishReadingPresenter.this.callback.onFinishReading();
                }
            }
        });
    }

    /**
     * Same flow as checkLoginThenRead, except that shouldOpenChain is true, which sends success
     * through the download-choice path.
     */
    public void checkLoginThenOpen(final BookInfoSource bookInfoSource, final boolean b) {
        if (!bookInfoSource.isLocalOnly()) {
            this.syncBookThenOpen(bookInfoSource, this.getBookStore(), true, b);
            return;
        }
        final Handler handler = new Handler();
        SubscriptionUtil.confirmEntry(this.activity, bookInfoSource.getVersion(), handler, new CourseStatusManager.StatusListener() {
            @Override
            public void onStatesUpdated(final HashMap map) {
                FinishReadingPresenter.this.syncBookThenOpen(bookInfoSource, FinishReadingPresenter.this.getBookStore(), true, b);
            }
            
            @Override
            public void onResultsUpdated(final HashMap map) {
                final CourseStatusManager courseStatusManager = new CourseStatusManager();
                if (CourseStatusManager.EntryResult.LOGIN_FAILED == courseStatusManager.firstFailure(map)) {
                    AppInitializer.startLoginActivity(FinishReadingPresenter.this.activity);
                }
                else if (courseStatusManager.firstFailure(map) != null) {
                    MyBookListActivity.markRefreshNeeded();
                    FinishReadingPresenter.this.callback.onFinishReading();
                }
            }
        });
    }

    /**
     * The minimum-version check runs on the thread pool, and a failure shows the update dialog. On
     * success, without the chain, the uuid is queued directly and checkAndOpenBook decides. With
     * the chain, a download dialog is offered when EpubDownloadHelper asks for one; otherwise the
     * list is updated and downloadAndOpen runs.
     */
    private void syncBookThenOpen(final BookInfoSource book, final BookshelfStore2 store, final boolean shouldOpenChain, final boolean b2) {
        new MinimumVersionCheckTask(this.activity, new MinimumVersionCheckTask.ResultCallback() {
            @Override
            public void onFailure() {
                MinimumVersionCheckTask.showUpdateDialog(FinishReadingPresenter.this.activity);
            }

            @Override
            public void onSuccess() {
                if (!shouldOpenChain) {
                    MyBookListActivity.queueBookUuid(book.getVersion());
                    FinishReadingPresenter.this.checkAndOpenBook(book, b2);
                    return;
                }
                if (EpubDownloadHelper.shouldShowDownloadDialog(FinishReadingPresenter.this.activity, book)) {
                    FinishReadingPresenter.this.openBookWithChoice(book, store, b2);
                    return;
                }
                FinishReadingPresenter.this.updateMyBookList(book.getVersion());
                FinishReadingPresenter.this.downloadAndOpen(book, store, b2);
            }
        }).executeOnThreadPool(new Void[0]);
    }

    /**
     * Builds but does not show a dialog: title hidden, message messageRes, and the action on the
     * negative button with label negativeLabelRes. With showPositive true, a positive button that
     * only dismisses is added. Callers must check isFinishing before showing it.
     */
    public static InputDialog.Builder buildConfirmDialog(final Context context, final int messageRes, final int negativeLabelRes, final boolean showPositive, final View.OnClickListener onClickListener) {
        final InputDialog.Builder builder = new InputDialog.Builder(context);
        builder.setTitleVisible(false);
        builder.setMessage(messageRes);
        if (showPositive) {
            builder.setPositiveVisible(true);
            builder.setPositiveButton(2131755423, new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                }
            });
        }
        // The negative button carries the action whether or not the positive button was added.
        builder.setNegativeButton(negativeLabelRes, onClickListener);
        return builder;
    }

    /**
     * The third argument arrives as b2 from syncBookThenOpen. With the skip dialog off, the
     * download-state preference picks between opening now and starting a background download. The
     * cast to BookDatabase holds because callers pass getBookStore().
     */
    private void openBookWithChoice(final BookInfoSource book, final BookshelfStore2 store, final boolean shouldOpenChain) {
        if (!EpubDownloadHelper.isSkipDialogEnabled(this.activity)) {
            if (!AppPreferences.isComicViewerDownloadState(this.activity)) {
                this.updateMyBookList(book.getVersion());
                this.downloadAndOpen(book, store, shouldOpenChain);
                return;
            }
            EpubDownloadHelper.startDownload(this.activity, book, (BookDatabase) store);
            return;
        }
        // Both buttons are built with null listeners. The positive one is wired only after show(),
        // because AlertDialog.getButton returns its buttons only once the dialog is shown.
        View cleanupDialogView = EpubDownloadHelper.createCleanupDialogView(this.activity);
        AlertDialog.Builder view = new AlertDialog.Builder(this.activity);
        view.setView(cleanupDialogView);
        view.setPositiveButton(2131756185, null);
        view.setNegativeButton(2131755423, null);
        view.setCancelable(false);
        // Return before create, so no dialog is built for a closing activity.
        if (this.activity.isFinishing()) {
            return;
        }
        final AlertDialog create = view.create();
        create.show();
        // A listener set directly on the button replaces the built-in one, so the default
        // auto-dismiss no longer runs. Whatever follows the choice is left to
        // CleanupDialogListener's onClick.
        create.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new EpubDownloadHelper.CleanupDialogListener(this.activity, create, book, (BookDatabase) store) {
            @Override
            public void onClick(View view) {
                // Only one radio choice triggers marking the return, updating the list and
                // opening. super.onClick runs for every choice.
                int checkedRadioButtonId = ((RadioGroup) create.findViewById(2131297193)).getCheckedRadioButtonId();
                if (checkedRadioButtonId == 2131297892) {
                    FinishReadingPresenter.this.activity.markReturnPending();
                    FinishReadingPresenter.this.updateMyBookList(book.getVersion());
                    FinishReadingPresenter.this.downloadAndOpen(book, store, shouldOpenChain);
                }
                super.onClick(view);
            }
        });
    }

    /**
     * A locked book counts as a sample product. A finished download stops here. When nothing is
     * queued, only the current next book's download is cancelled. Queued books either get a
     * confirm dialog, which opens from local storage or fetches details, or have their download
     * cancelled when they are the current next book.
     */
    private void openProductBook(final BookInfoSource book, final boolean b) {
        ProductType value = ProductType.PRODUCT_NORMAL_BOOK;
        if (book != null) {
            if (book.isLocked()) {
                value = ProductType.PRODUCT_SAMPLE_BOOK;
            }
        }
        if (this.isBookRestricted(book.getVersion(), value)) {
            return;
        }
        if (!BookDownloadManager.isQueued(book.getVersion(), value)) {
            if (!this.isCurrentBook(book.getVersion())) {
                return;
            }
            BookDownloadManager.cancelWithListener(book.getVersion(), value, this.activity);
            return;
        }
        // Requires a BookRecord that is ready to open and the download-dialog preference set.
        // Other books fall through to the hidden-book and cancel checks.
        if (book instanceof BookRecord && ((BookRecord) book).isReadyToOpen(this.activity) && AppPreferences.isComicViewerDialogState(this.activity)) {
            if (!this.isCurrentBook(book.getVersion())) {
                // value is reassigned above, so it is not effectively final. The anonymous class
                // needs this final copy.
                final ProductType selectedType = value;
                final InputDialog.Builder builder = buildConfirmDialog(this.activity, 2131755731, 2131755717, true, new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        FinishReadingPresenter.this.openBookFromLocal(book, selectedType, b);
                    }
                });
                if (!this.activity.isFinishing()) {
                    builder.create().show();
                }
                return;
            }
            BookDownloadManager.cancelWithListener(book.getVersion(), value, this.activity);
            return;
        }
        // An unlocked hidden book, with the same preference set, is offered a details fetch
        // instead of a local open.
        if (!book.isLocked() && book.isHidden() && AppPreferences.isComicViewerDialogState(this.activity)) {
            if (!this.isCurrentBook(book.getVersion())) {
                final InputDialog.Builder builder2 = buildConfirmDialog(this.activity, 2131755731, 2131755717, true, new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        FinishReadingPresenter.this.fetchBookOrAlert(book.getVersion(), FinishReadingPresenter.this.activity, book);
                    }
                });
                if (!this.activity.isFinishing()) {
                    builder2.create().show();
                }
                return;
            }
            BookDownloadManager.cancelWithListener(book.getVersion(), value, this.activity);
            return;
        }
        if (!this.isCurrentBook(book.getVersion())) {
            return;
        }
        BookDownloadManager.cancelWithListener(book.getVersion(), value, this.activity);
    }

    private void showPurchaseConfirmDialog(final ProductInfo info) {
        final String string = this.activity.getString(2131755759);
        // Message format args, in order: product title, the shared price label, and the price
        // converted to text.
        final String string2 = this.activity.getString(2131755756, new Object[] { info.getTitle(), TextConstants.PRICE_LABEL, String.valueOf(info.getPrice()) });
        final InputDialog.Builder builder = new InputDialog.Builder(this.activity);
        builder.setTitle(string);
        builder.setMessage(string2);
        builder.setPositiveVisible(true);
        // Negative carries BuyClickListener, which receives this presenter and the product.
        // Positive does nothing.
        builder.setNegativeButton(2131755758, new BuyClickListener(this, info));
        builder.setPositiveButton(2131755423, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
            }
        });
        if (!this.activity.isFinishing()) {
            builder.create().show();
        }
    }

    public ProductInfo getCurrentBook() {
        return this.currentBook;
    }

    /**
     * Cancellation leaves the view as it is. The other download events below refresh only for the
     * current next book.
     */
    public void onBookCancelled(final String uuid) {
    }

    public void onBookDownloaded(final String uuid, final BookEntry bookEntry) {
        if (this.isCurrentBook(uuid)) {
            this.refreshView();
        }
    }

    public void onBookRemoved(final String uuid) {
        if (this.isCurrentBook(uuid)) {
            this.refreshView();
        }
    }

    public void onBookUpdated(final String uuid, final BookEntry bookEntry) {
        if (this.isCurrentBook(uuid)) {
            this.refreshView();
        }
    }

    public void onBookRefreshed(final String uuid) {
        if (this.isCurrentBook(uuid)) {
            this.refreshView();
        }
    }

    /**
     * Shows a notification with a fixed label and the uuid, then looks the book up on the shelf. A
     * login dialog is shown and stops the flow when LoginPrompts returns one for a book that is
     * not new. Available books open if their download is active, and otherwise go through
     * checkLoginThenOpen, preceded by a confirm dialog when b is false.
     */
    public void startReadingBook(final ProductInfo productInfo, final boolean b) {
        final String uuid = productInfo.getUuid();
        final FinishReadingActivity activity = this.activity;
        Notifier.show(activity, activity.getText(2131755820), "続きを読む", uuid);
        final BookInfoSource book = this.getBookStore().findBook(uuid);
        final AlertDialog.Builder dialog = LoginPrompts.buildLoginDialog(this.activity, book);
        if (dialog != null) {
            if (!book.isNew()) {
                dialog.show();
                return;
            }
        }
        ProductType productType;
        // A null book falls to the normal-book type here.
        if (book != null && book.isLocked()) {
            productType = ProductType.PRODUCT_SAMPLE_BOOK;
        }
        else {
            productType = ProductType.PRODUCT_NORMAL_BOOK;
        }
        if (book != null && book.isAvailable(this.activity)) {
            if (BookDownloadManager.isDownloadActive(uuid, productType)) {
                this.openProductBook(book, b);
                return;
            }
            if (!b) {
                final InputDialog.Builder builder = buildConfirmDialog(this.activity, 2131755731, 2131755717, true, new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        FinishReadingPresenter.this.checkLoginThenOpen(book, false);
                    }
                });
                if (!this.activity.isFinishing()) {
                    builder.create().show();
                }
                return;
            }
            this.checkLoginThenOpen(book, true);
            return;
        }
        // For books not available locally: neither queued nor active goes through
        // checkLoginThenRead. Active but not queued opens the product and redraws. Queued always
        // reaches openProductBook.
        if (!BookDownloadManager.isQueued(uuid, productType)) {
            if (!BookDownloadManager.isDownloadActive(uuid, productType)) {
                this.checkLoginThenRead(book, b);
                return;
            }
            this.openProductBook(book, b);
            this.refreshView();
            return;
        }
        // Both outcomes call openProductBook, which repeats the completed-download check itself.
        if (!this.isBookRestricted(uuid, productType)) {
            this.openProductBook(book, b);
            return;
        }
        this.openProductBook(book, b);
    }

    /**
     * b2 starts as global-or-wauri. When delivery bit 0x2 is clear or no course is saved, b=false
     * or price 0 also makes b2 true, giving the simple two-button dialog. Example: not global, bit
     * set, course saved, so b2 stays false and the four-button dialog appears.
     */
    public void requestBuyOrDownload(final ProductInfo productInfo, boolean b) {
        final String uuid = productInfo.getUuid();
        final Handler handler = new Handler();
        final FinishReadingActivity activity = this.activity;
        Notifier.show(activity, activity.getText(2131755828), "続きを購入", uuid);
        boolean b2 = productInfo.isGlobal() || productInfo.isWauri();
        if ((productInfo.getDeliveryServiceTypes() & 0x2) == 0x0 || !new CourseStatusManager().hasSavedCourse(this.activity)) {
            if (!b) {
                b2 = true;
            }
            if (productInfo.getPrice() == 0) {
                b2 = true;
            }
        }
        if (!b2) {
            final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this.activity);
            // Bit set with a saved course gives one title and a visible positive button. The
            // negative button hides when b is false or the price is 0.
            if ((productInfo.getDeliveryServiceTypes() & 0x2) != 0x0 && new CourseStatusManager().hasSavedCourse(this.activity)) {
                builder.setTitleText(true, 2131755773);
                builder.setMessageVisible(false);
                builder.setPositiveText(true, 2131755772);
                if (productInfo.getPrice() == 0) {
                    b = false;
                }
                builder.setNegativeText(b, 2131755764);
            }
            else {
                // Reaching this branch means b is true and the price non-zero, since anything else
                // made b2 true above. The positive button is hidden here.
                builder.setTitleText(true, 2131755729);
                builder.setMessageVisible(false);
                builder.setPositiveText(false, 2131755772);
                if (productInfo.getPrice() == 0) {
                    b = false;
                }
                builder.setNegativeText(b, 2131755764);
            }
            builder.setNeutralText(true, 2131755747);
            builder.setExtraText(true, 2131755423);
            // Positive starts the login flow through LoginClickListener, negative confirms a
            // purchase, neutral opens the product, and the extra button does nothing.
            builder.setPositiveListener(new LoginClickListener(this, uuid, handler));
            builder.setNegativeListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    FinishReadingPresenter.this.showPurchaseConfirmDialog(productInfo);
                }
            });
            builder.setNeutralListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    FinishReadingPresenter.this.callback.openBook(productInfo.getUuid(), productInfo.isAdult(), productInfo.isWauri());
                }
            });
            builder.setExtraListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                }
            });
            if (!this.activity.isFinishing()) {
                builder.create().show();
                return;
            }
            return;
        }
        // Simple form: a title-only dialog whose negative button opens the product and whose
        // positive button does nothing.
        final String string = this.activity.getString(2131755727);
        final InputDialog.Builder builder2 = new InputDialog.Builder(this.activity);
        builder2.setTitle(string);
        builder2.setMessageVisible(false);
        builder2.setPositiveVisible(true);
        builder2.setNegativeButton(2131755747, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                FinishReadingPresenter.this.callback.openBook(productInfo.getUuid(), productInfo.isAdult(), productInfo.isWauri());
            }
        });
        builder2.setPositiveButton(2131755423, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
            }
        });
        if (!this.activity.isFinishing()) {
            builder2.create().show();
        }
    }

    /**
     * A saved course gives a three-button dialog: positive adds the subscription entry, with
     * results going to LoginCheckCallback, negative opens the product, and neutral does nothing.
     * Without a saved course, a two-button dialog offers only opening or dismissing.
     */
    public void requestPurchase(final ProductInfo productInfo) {
        final String uuid = productInfo.getUuid();
        final CourseStatusManager courseStatusManager = new CourseStatusManager();
        final Handler handler = new Handler();
        final LoginCheckCallback loginCheckCallback = new LoginCheckCallback(this, uuid, courseStatusManager);
        final View.OnClickListener loginListener = view -> forwardLoginClick(this, uuid, handler, loginCheckCallback, view);
        final View.OnClickListener detailListener = view -> forwardDetailClick(this, productInfo, view);
        final View.OnClickListener dismissListener = view -> forwardDismissClick(view);
        if (courseStatusManager.hasSavedCourse(this.activity)) {
            final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this.activity);
            builder.setTitleText(true, 2131755773);
            builder.setMessageVisible(false);
            builder.setPositiveButton(true, 2131755772, loginListener);
            builder.setNegativeButton(true, 2131755747, detailListener);
            builder.setNeutralButton(true, 2131755423, dismissListener);
            if (!this.activity.isFinishing()) {
                builder.create().show();
            }
            return;
        }
        final InputDialog.Builder title = new InputDialog.Builder(this.activity);
        new InputDialog.Builder(this.activity);
        title.setTitleVisible(true);
        title.setTitle(2131755727);
        title.setMessageVisible(false);
        title.setNegativeButton(2131755747, detailListener);
        title.setPositiveVisible(true);
        title.setPositiveButton(2131755423, dismissListener);
        if (!this.activity.isFinishing()) {
            title.create().show();
        }
    }

    /**
     * With no next book, five views are hidden and nothing else runs. Otherwise the shelf entry is
     * attached as the book's detail, which may be null, and the title, thumbnail, check icon,
     * indicator, button and download status are redrawn in that order.
     */
    protected void refreshView() {
        final ProductInfo bookData = this.getCurrentBook();
        if (bookData == null) {
            this.activity.findViewById(2131297306).setVisibility(View.GONE);
            this.activity.findViewById(2131297391).setVisibility(View.GONE);
            this.activity.findViewById(2131297390).setVisibility(View.GONE);
            this.activity.findViewById(2131297492).setVisibility(View.GONE);
            this.activity.findViewById(2131297635).setVisibility(View.GONE);
            return;
        }
        this.activity.findViewById(2131297306).setVisibility(View.VISIBLE);
        bookData.setDetail(this.getBookStore().findBook(bookData.getUuid()));
        final BookInfoSource detail = bookData.getDetail();
        final boolean localOnly = detail != null && detail.isLocalOnly();

        final ViewGroup view = (ViewGroup) this.activity.getWindow().getDecorView().findViewById(android.R.id.content);
        this.setTextOrHide(view, 2131298037, bookData.getTitle());
        ImageView imageView = (ImageView) view.findViewById(2131297388);
        // The thumbnail is loaded with a target rectangle taken from the image view's layout width
        // and height.
        Rect rect = new Rect(0, 0, imageView.getLayoutParams().width, imageView.getLayoutParams().height);
        BookImageCache.loadPermanentWithScaleType(bookData.getUuid(), bookData.getThumbnailUrl(), imageView, this.activity, null, rect, false, 3);
        ImageView imageView2 = (ImageView) this.activity.findViewById(2131297387);
        // The icon depends on global and checked together. Only a non-global unchecked book gets
        // full opacity; the other three combinations use 0.8.
        if (!bookData.isGlobal()) {
            if (!bookData.isChecked()) {
                imageView2.setImageResource(2131231075);
                imageView2.setAlpha(1.0f);
            } else {
                imageView2.setImageResource(2131231077);
                imageView2.setAlpha(0.8f);
            }
        } else {
            if (!bookData.isChecked()) {
                imageView2.setImageResource(2131231251);
                imageView2.setAlpha(0.8f);
            } else {
                imageView2.setImageResource(2131231253);
                imageView2.setAlpha(0.8f);
            }
        }
        View checkArea = this.activity.findViewById(2131297040);
        // The check area shows only for a checkable book whose normal-book download is not queued.
        // The shelf logic below may hide it again.
        if (bookData.isCanCheck() && !BookDownloadManager.isQueued(bookData.getUuid(), ProductType.PRODUCT_NORMAL_BOOK)) {
            checkArea.setVisibility(View.VISIBLE);
            imageView2.setVisibility(View.VISIBLE);
        } else {
            checkArea.setVisibility(View.GONE);
            imageView2.setVisibility(View.GONE);
        }
        // Off the shelf, the indicator follows delivery bit 0x2. On the shelf it shows for
        // local-only books; for other shelf books it hides along with the check area and icon,
        // overriding the choice above.
        if (!this.getBookStore().hasEntry(bookData.getUuid())) {
            if ((bookData.getDeliveryServiceTypes() & 0x2) == 0x0) {
                view.findViewById(2131297391).setVisibility(View.GONE);
            } else {
                view.findViewById(2131297391).setVisibility(View.VISIBLE);
            }
        } else if (localOnly) {
            view.findViewById(2131297391).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(2131297391).setVisibility(View.GONE);
            checkArea.setVisibility(View.GONE);
            imageView2.setVisibility(View.GONE);
        }
        ImageView statusIcon = (ImageView) this.activity.findViewById(2131297390);
        LinearLayout linearLayout = (LinearLayout) this.activity.findViewById(2131297492);
        View view10 = this.activity.findViewById(2131297635);
        Button button = (Button) this.activity.findViewById(2131296920);
        int mainColor = ResourcesCompat.getColor(this.activity.getResources(), 2131099687, null);
        Drawable label7Background = ResourcesCompat.getDrawable(this.activity.getResources(), 2131230843, null);

        // Not on sale and not digital: the label follows reserved, free, reservable or fallback,
        // in the same order as onContinuationsBookButton. On sale but off the shelf and not
        // digital gets the fallback label. Other cases keep the current label until the download
        // section below.
        if (!bookData.isOnSale() && !bookData.isDigital()) {
            if (bookData.isReserved()) {
                button.setText(2131755761);
            } else if (this.isFree) {
                button.setText(2131755776);
            } else if (bookData.isCanReservation()) {
                button.setText(2131755762);
            } else {
                button.setText(2131755719);
            }
            button.setTextColor(mainColor);
            button.setBackground(label7Background);
        } else if (!this.getBookStore().hasEntry(bookData.getUuid()) && !bookData.isDigital()) {
            button.setText(2131755719);
            button.setTextColor(this.activity.getResources().getColor(2131099687));
            button.setBackground(this.activity.getResources().getDrawable(2131230843));
        }
        // Without a shelf detail, the download views keep whatever state they had.
        if (detail == null) {
            return;
        }
        if (!BookDownloadManager.isCurrentDownload(bookData.getUuid())) {
            final String version = detail.getVersion();
            ProductType productType;
            if (!detail.isLocked()) {
                productType = ProductType.PRODUCT_NORMAL_BOOK;
            } else {
                productType = ProductType.PRODUCT_SAMPLE_BOOK;
            }
            // Not the current download and not active: the status views hide and the button shows
            // its default label. Active but not current shows the status icon with another label
            // and colours.
            if (!BookDownloadManager.isDownloadActive(version, productType)) {
                statusIcon.setVisibility(View.GONE);
                linearLayout.setVisibility(View.GONE);
                view10.setVisibility(View.GONE);
                this.activity.findViewById(2131296920).setVisibility(View.VISIBLE);
                button.setText(2131755770);
                button.setTextColor(this.activity.getResources().getColor(2131099687));
                button.setBackground(this.activity.getResources().getDrawable(2131230843));
                return;
            }
            linearLayout.setVisibility(View.GONE);
            statusIcon.setVisibility(View.VISIBLE);
            view10.setVisibility(View.VISIBLE);
            button.setText(2131755593);
            button.setTextColor(this.activity.getResources().getColor(2131099949));
            button.setBackground(this.activity.getResources().getDrawable(2131230844));
            return;
        }
        statusIcon.setVisibility(View.VISIBLE);
        linearLayout.setVisibility(View.VISIBLE);
        // All children are removed because the first child's parent is this layout, so repeated
        // refreshes never stack progress bars.
        if (linearLayout.getChildCount() > 0) {
            ((ViewGroup) linearLayout.getChildAt(0).getParent()).removeAllViews();
        }
        View mView = BookDownloadManager.getProgressBar(this.activity, bookData.getUuid());
        mView.setScaleY(1.0f);
        linearLayout.addView(mView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) this.activity.getResources().getDimension(2131165722)));
        view10.setVisibility(View.GONE);
        button.setText(2131755593);
        button.setTextColor(this.activity.getResources().getColor(2131099949));
        button.setBackground(this.activity.getResources().getDrawable(2131230844));
    }

    /**
     * Must run before the tap handlers can act. It stores the ids and the free flag, then redraws
     * at once.
     */
    public void setBookData(final String bookId, final ReaderSession setFreeFlag, final ProductInfo currentBook) {
        this.bookId = bookId;
        this.currentBook = currentBook;
        if (setFreeFlag == null) {
            this.isFree = false;
        } else {
            this.isFree = setFreeFlag.getFreeFlag();
        }
        this.refreshView();
    }

    /**
     * The simple dialog's negative button opens the given product.
     */
    public void showDialogWithAction(final Context context, final int titleRes, final int messageRes, final ProductInfo productInfo) {
        this.showSimpleDialog(context, titleRes, messageRes, view -> forwardReadClick(this, productInfo, view));
    }

    /**
     * The simple dialog's negative button shows the fixed message through the host.
     */
    public void showSimpleDialogAt(final Context context, final int titleRes, final int messageRes) {
        this.showSimpleDialog(context, titleRes, messageRes, view -> forwardMessageClick(this, view));
    }

    /**
     * An existing download entry is used first, then a queued entry; each restarts
     * BookDownloadTask with that entry's storage type. Server maintenance gets its own toast and
     * any other result a generic one. With neither entry, the book goes through downloadAndOpen on
     * the bookshelf store.
     */
    public void openBookFromLocal(final BookInfoSource bookInfoSource, final ProductType productType, final boolean b) {
        final BookEntry booksBookDownload = BookDownloadManager.getBookDownload(bookInfoSource.getVersion());
        final BookEntry queuedBook = BookDownloadManager.findQueuedBook(bookInfoSource.getVersion());
        if (booksBookDownload != null) {
            new BookDownloadTask(this.activity, bookInfoSource.getVersion(), booksBookDownload.getStorageType(), new BookDownloadTask.ResultListener() {
                @Override
                public void onResult(ApiResultCode result) {
                    int messageId;
                    if (ApiResultCode.SERVER_MAINTENANCE == result) {
                        messageId = 2131756344;
                    } else {
                        messageId = 2131755607;
                    }
                    Toast.makeText(FinishReadingPresenter.this.activity, messageId, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onComplete() {
                }
            }).executeOnThreadPool(new Void[0]);
            return;
        }
        if (queuedBook != null) {
            new BookDownloadTask(this.activity, bookInfoSource.getVersion(), queuedBook.getStorageType(), new BookDownloadTask.ResultListener() {
                @Override
                public void onResult(ApiResultCode result) {
                    int messageId;
                    if (ApiResultCode.SERVER_MAINTENANCE == result) {
                        messageId = 2131756344;
                    } else {
                        messageId = 2131755607;
                    }
                    Toast.makeText(FinishReadingPresenter.this.activity, messageId, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onComplete() {
                }
            }).executeOnThreadPool(new Void[0]);
            return;
        }
        this.downloadAndOpen(bookInfoSource, this.getBookStore(), b);
    }
}
