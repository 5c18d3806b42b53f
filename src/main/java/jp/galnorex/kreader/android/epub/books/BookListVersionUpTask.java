/*
 * Runs a background sync of the local book list with the server and reports the outcome on the UI
 * thread. onPreExecute shows a progress dialog or a wait dialog, unless static flags set
 * beforehand suppress it, and creates the Handler that syncBooks later uses to post a list
 * refresh. syncBooks runs the book list sync, an optional external link sync and a depot page
 * fetch, then maps the last result code to an exception. showResult builds a toast from static
 * counters, shows a login or error dialog, may register a reading point update, and dismisses the
 * dialog. Counters and flags are static, so every instance shares them.
 */
package jp.galnorex.kreader.android.epub.books;

import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;

import app.auth.token.TokenStore;

import app.book.storage.BookVersionChecker;

import app.db.BookDatabase;
import app.db.BookshelfDao2;
import app.db.BookshelfStore2;
import app.db.DatabaseHelper;
import app.db.ExternalLinkStore;
import app.db.MarkDao;
import app.db.SkinDao2;
import app.db.StickyPageStore;

import app.net.EpubEmptyException;
import app.net.EpubException;
import app.net.EpubFormatException;

import app.sync.ApiResultCode;
import app.sync.BookListSyncService;
import app.sync.DepotSyncTask;
import app.sync.ExternalLinkProductListSyncService;
import app.sync.LastReadingPointUpdateTask;
import app.sync.ProductInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.LoginDialogUtil;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LoginState;

import app.dialog.WaitDialog;
import app.dialog.HiddenProgressNumberDialog;

import util001.framework.init.AppStrings;

/**
 * 書籍一覧の同期をするためのタスクです。
 * 
 */
public class BookListVersionUpTask extends AsyncTaskWrapper
{
    /**
     * Receives the toast built in showResult; the argument is null when neither counter is
     * positive, so implementations must accept null.
     */
    public static interface ToastListener
    {
        void onToast(Toast toast);
    }

    protected final Activity activity;
    /**
     * Passed to BookVersionChecker.startCheck in showResult and not used otherwise.
     */
    private boolean finishOnCancel;
    protected final SkinDao2 account;
    protected final BookshelfStore2 listService;
    protected Dialog dialog;
    private final SharedPreferences prefs;
    private final ToastListener toastListener;
    /**
     * Read once at construction from the "versionUp" preference; it selects the progress dialog in
     * onPreExecute and the sync mode passed to BookListSyncService.
     */
    private final boolean isVersionUp;
    /**
     * Selects refreshBookListSilently instead of refreshBookList in the refresh posted after the
     * sync.
     */
    private final boolean silent;
    /**
     * Created only on the progress path of onPreExecute and handed to both sync services, so it is
     * null there whenever the wait dialog or no dialog was shown.
     */
    private ProgressDialog progressDialog;

    // 同期中に加算される書籍の冊数。
    private static int successCount;

    // 外部連携の同期で減った件数。
    private static int removedCount;

    /**
     * Shared across task instances; reused while its owner is the same activity and set back to
     * null when its button is pressed or it is cancelled.
     */
    private static Dialog errorDialog;

    // ダイアログ表示を抑制するフラグ
    private static boolean dialogSuppressed = false;
    /**
     * When true, the next onPreExecute shows the progress dialog instead of the wait dialog; set
     * by setDialogFlags and reset on every onPreExecute.
     */
    private static boolean progressSuppressed = false;

    // バージョンアップ後の初回同期が成功したことを示すフラグ
    private static boolean firstVersionUp = false;
    /**
     * Stays null when dialogs were suppressed or the activity is not a MyBookListActivity, and
     * then no refresh is posted after the sync.
     */
    private Handler handler;

    public static int getSuccessCount()
    {
        return successCount;
    }

    /**
     * 書籍一覧の同期を行うためのタスクです。
     * 
     * @param itemService
     *            ローカルDBにある書籍一覧。
     * @param account
     *            有効なアカウントが存在する場合はアカウント。
     * @param toastListener
     *            Toastを表示要求を受け取るリスナ。
     */
    public BookListVersionUpTask(final BookshelfStore2 itemService, final SkinDao2 account, final Activity _activity, final ToastListener toastListener)
    {
        // Defaults finishOnCancel to false and silent to true.
        this(itemService, account, _activity, toastListener, false, true);
    }

    /**
     * 書籍一覧の同期を行うためのタスクです。
     * 
     * @param itemService
     *            ローカルDBにある書籍一覧。
     * @param account
     *            有効なアカウントが存在する場合はアカウント。
     * @param toastListener
     *            Toastを表示要求を受け取るリスナ。
     * @param finishOnCancel
     *            更新チェックに渡すフラグ。
     * @param silent
     *            silentモードで起動したかどうか
     */
    public BookListVersionUpTask(final BookshelfStore2 itemService, final SkinDao2 account, final Activity _activity, final ToastListener toastListener, final boolean finishOnCancel, final boolean silent)
    {
        this.listService = itemService;
        this.account = account;
        this.activity = _activity;
        this.toastListener = toastListener;
        this.silent = silent;
        prefs = _activity.getApplicationContext().getSharedPreferences("VersionUp", Context.MODE_PRIVATE);
        // The preference stays true until a book list sync returns SUCCESS, so every task built
        // before then runs in version-up mode.
        this.isVersionUp = prefs.getBoolean("versionUp", false);
        // Only successCount is reset here; removedCount keeps its value until showResult or
        // resetCounts runs.
        successCount = 0;
        this.finishOnCancel = finishOnCancel;
    }

    /**
     * Overridable factory; onPreExecute calls at most one of the two factories per run.
     */
    protected ProgressDialog createProgressDialog() {
        return new HiddenProgressNumberDialog(activity);
    }

    protected Dialog createDialog() {
        return new WaitDialog(activity);
    }

    /**
     * 冊数のカウンタを0に戻す。
     * 
     */
    public static void resetCounts()
    {
        successCount = 0;
        removedCount = 0;
    }

    /**
     * 同期中に加算される冊数を増やす。
     * 
     */
    public static void addSuccessCount(final int count)
    {
        // The accumulated total is what showResult puts into its toast.
        successCount += count;
    }

    @Override
    protected Object doInBackground(final Object[] params)
    {
        // The returned Exception, or null on success, becomes the argument of onPostExecute.
        return syncBooks((Void[]) params);
    }

    protected Exception syncBooks(final Void... params)
    {
        Exception exception = null;
        final TokenStore tokenStore = new TokenStore(activity);
        // Without a stored token no sync runs at all; the else branch only reports the missing
        // login.
        if (tokenStore.hasToken())
        {
            try
            {
                // Each later step overwrites result, so the reported outcome is the last step run:
                // for example a failed book list sync followed by a successful external link sync
                // yields no exception.
                ApiResultCode result = ApiResultCode.SUCCESS;
                if (listService != null)
                {
                    // The helper is initialised with the application context before
                    // BookListSyncService uses the store.
                    if (listService instanceof BookDatabase)
                    {
                        ((BookDatabase) listService).initHelper(activity.getApplicationContext());
                    }

                    BookListSyncService service = new BookListSyncService(activity.getApplicationContext(), listService, progressDialog);
                    final SharedPreferences.Editor editor = prefs.edit();
                    result = service.syncBooks(this.isVersionUp);

                    if (result == ApiResultCode.SUCCESS)
                    {
                        // Clearing both flags only on SUCCESS means a failed version-up sync runs
                        // again in version-up mode on the next task.
                        editor.putBoolean("versionUp", false);
                        editor.putBoolean("versionUpBookshelfSet", false);
                        editor.apply();

                        if (isVersionUp)
                        {
                            if (KReaderLog.enabled)
                            {
                                KReaderLog.debug("first versionUp:" + isVersionUp);
                            }
                            // Consumed and reset in showResult, where it triggers the reading
                            // point update.
                            firstVersionUp = true;
                        }
                        int loginedBookListUpdateCount = AppPreferences.getLoginedBookListUpdateCount(activity);
                        // Counts successful book list syncs since login; it is set to 0 whenever
                        // no token exists, so a value of 1 in showResult marks the first sync
                        // after logging in.
                        AppPreferences.setLoginedBookListUpdateCount(activity, ++loginedBookListUpdateCount);

                        if (AppPreferences.isBookContentPhysicalDeleteEnable(activity))
                        {
                            // The flag is cleared before the cleanup runs, so the cleanup is
                            // attempted at most once even if it throws.
                            AppPreferences.setBookContentPhysicalDeleteEnable(activity, false);
                            clearRemovedBookContents();
                        }

                        if (AppPreferences.isInvalidBookshelfCleaning(activity))
                        {
                            // Same pattern: the flag is cleared first, then the cleanup runs once.
                            AppPreferences.setInvalidBookshelfCleaning(activity, false);
                            cleanUpUnremovableBooks();
                        }
                    }
                }

                if (BuildVariant.isExternalLinkEnabled())
                {
                    final SQLiteDatabase db = DatabaseHelper.getInstance(activity).getWritableDatabase();
                    final ExternalLinkStore linkService = new ExternalLinkStore(db);

                    final int countBefore = linkService.count();

                    final ExternalLinkProductListSyncService linkProductListService = new ExternalLinkProductListSyncService(activity.getApplicationContext(), progressDialog);
                    result = linkProductListService.runSync();

                    // For example 10 links before and 7 after gives 3; if the count grows the
                    // value is negative and showResult treats it as no removals.
                    removedCount = countBefore - linkService.count();
                }

                if (account != null)
                {
                    // This fetch result replaces both earlier results when an account is present.
                    result = DepotSyncTask.fetchNextPage(activity);
                }
                // LOGIN_FAILED becomes EpubEmptyException, which showResult answers with the login
                // dialog; any other non-success becomes BookListSyncException, which triggers no
                // dialog because it does not extend EpubException.
                if (ApiResultCode.LOGIN_FAILED == result)
                {
                    exception = new EpubEmptyException();
                }
                else if (result != ApiResultCode.SUCCESS)
                {
                    exception = new BookListSyncException();
                }
            }
            catch (EpubException e)
            {
                // Only EpubException is caught here; the caught exception is returned to
                // showResult like a mapped result.
                exception = e;
                if (KReaderLog.enabled)
                {
                    KReaderLog.error("ServiceException:" + exception, exception);
                }
            }
        }
        else
        {
            // With authentication activated but no token, EpubEmptyException makes showResult show
            // the login dialog and skip the version check; the counter reset happens in either
            // case.
            if (AppPreferences.isAuthenticationActivated(activity.getApplicationContext()))
            {
                exception = new EpubEmptyException();
            }
            AppPreferences.setLoginedBookListUpdateCount(activity, 0);
        }

        // A cancelled task posts no refresh, although the sync work above has already finished.
        if (!isCancelled())
        {
            // Handlerを使って表示を切り替える
            final Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    if (activity instanceof MyBookListActivity)
                    {
                        if (!silent)
                        {
                            ((MyBookListActivity) activity).refreshBookList();
                        }
                        else
                        {
                            ((MyBookListActivity) activity).refreshBookListSilently();
                        }
                    }
                }
            };
            // The refresh runs on the looper that the handler was bound to in onPreExecute, not on
            // the background thread.
            if (activity instanceof MyBookListActivity && null != handler)
            {
                handler.post(runnable);
            }
        }
        return exception;
    }

    /**
     * 書籍一覧になくなった書籍のコンテンツを削除する。
     * 
     */
    private void clearRemovedBookContents()
    {
        final Context applicationContext = activity.getApplicationContext();
        final SQLiteDatabase db = DatabaseHelper.getInstance(applicationContext).getWritableDatabase();
        try
        {
            // All database deletions share one transaction; if any step throws,
            // setTransactionSuccessful is skipped and endTransaction rolls the deletions back.
            db.beginTransaction();

            final BookDatabase bookService = new BookDatabase(db);
            final StickyPageStore pageService = new StickyPageStore(db);
            final MarkDao markService = new MarkDao(db);

            // The same array of UUIDs drives every deletion step below, so each store removes data
            // for exactly the same books.
            final String[] localOnlyBookUuids = bookService.listLocalOnlyUuids();

            if (KReaderLog.enabled)
            {
                KReaderLog.debug("書籍一覧再作成の際、書籍一覧になくなった書籍のコンテンツを削除する：冊数：" + localOnlyBookUuids.length);
            }

            // 書籍のコンテントを削除します。
            bookService.removeAll(localOnlyBookUuids, applicationContext);

            // 書籍のすべてのページのステータスを削除します。
            pageService.deleteNames(localOnlyBookUuids);

            // 書籍のすべてのマークを削除します。
            markService.deleteNames(localOnlyBookUuids);

            // 完了済みとして登録されている書籍のエントリを削除します。
            for (int i = 0, length = localOnlyBookUuids.length; i < length; i++)
            {
                // Only entries that BookDownloadManager reports as finished are removed;
                // unfinished ones are left in place.
                final boolean isFinished = BookDownloadManager.isFinished(localOnlyBookUuids[i], ProductInfo.ProductType.PRODUCT_NORMAL_BOOK);
                if (!isFinished)
                {
                    continue;
                }
                BookDownloadManager.removeFinishedEntry(localOnlyBookUuids[i], ProductInfo.ProductType.PRODUCT_NORMAL_BOOK);
            }

            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * 無効な書籍の情報を整理します。
     * 
     */
    private void cleanUpUnremovableBooks()
    {
        final SQLiteDatabase db = DatabaseHelper.getInstance(activity.getApplicationContext()).getWritableDatabase();
        final BookDatabase bookDatabase = new BookDatabase(db);
        final BookshelfDao2 bookshelfService = new BookshelfDao2(db);

        final int adultBookCount = bookDatabase.countAdultBooks();
        if (KReaderLog.enabled)
        {
            KReaderLog.debug("書籍一覧再作成より#5035読み放題の雑誌を削除できない書籍について読み放題書籍冊数：" + adultBookCount);
        }
        // Returns before any shelf records are loaded when the count is zero or negative.
        if (adultBookCount <= 0)
        {
            KReaderLog.debug("書籍一覧再作成より#5035読み放題の雑誌を削除できない書籍について処理が必要なし");
            return;
        }

        final BookRecord[] adultBooks = bookDatabase.getExternalStoreBooks();
        if (adultBooks == null)
        {
            KReaderLog.debug("書籍一覧再作成より#5035読み放題の雑誌を削除できない書籍について処理が必要なし");
            return;
        }

        // A book is kept when some shelf record has an id equal to the book's getTimestamp value
        // and either that id equals MINUS_ONE or the record's bookIds text contains the book's
        // getVersion value; books that match no record are collected for the deleted flag.
        final List<BookshelfDao2.BookshelfRecord> shelfRecords = bookshelfService.loadRecords();
        final List<BookInfoSource> availableAdultBooks = new ArrayList<BookInfoSource>();
        for (BookInfoSource book : adultBooks)
        {
            if (book == null)
            {
                continue;
            }
            // 本棚に登録されている書籍かどうか
            boolean exists = false;
            // With no shelf records at all, exists stays false and every non-null book is
            // collected.
            if (shelfRecords != null && shelfRecords.size() > 0)
            {
                for (BookshelfDao2.BookshelfRecord record : shelfRecords)
                {
                    if (record == null)
                    {
                        continue;
                    }
                    if (record.id != book.getTimestamp())
                    {
                        continue;
                    }
                    // A record whose id equals MINUS_ONE matches on id alone, without looking at
                    // bookIds.
                    if (!BookshelfStore2.MINUS_ONE.equals(record.id))
                    {
                        final String bookIds = record.bookIds;
                        if (bookIds == null)
                        {
                            continue;
                        }
                        // This is a substring test on the bookIds text: bookIds "a1,b2" with
                        // version "b2" counts as present.
                        final boolean contains = bookIds.contains(book.getVersion());
                        if (!contains)
                        {
                            continue;
                        }
                    }
                    exists = true;
                }
            }

            if (exists)
            {
                continue;
            }
            KReaderLog.debug("書籍一覧再作成より#5035読み放題の雑誌を削除できない対象書籍：" + book.getVersion() + " bookshelf:" + book.getTimestamp() + AppStrings.TITLE_SEPARATOR + book.getTitle());

            availableAdultBooks.add(book);
        }

        final List<String> bookIdsToDelete = new ArrayList<String>();
        for (final BookInfoSource book : availableAdultBooks)
        {
            bookIdsToDelete.add(book.getVersion());
        }
        if (bookIdsToDelete.isEmpty())
        {
            KReaderLog.debug("書籍一覧再作成より#5035読み放題の雑誌を削除できない対象書籍が存在せず、整理しない！");
            return;
        }
        // The collected books are flagged as deleted rather than having their rows removed.
        bookDatabase.updateDeletedFlag(true, bookIdsToDelete);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        KReaderLog.warn("AsyncBookListService start");

        // ダイアログを表示させない設定であれば画面生成自体を行わない
        if (dialogSuppressed)
        {
            // フラグを原状復帰しておく
            dialogSuppressed = false;
            progressSuppressed = false;
            return;
        }

        ((ApplicationStatus) activity.getApplication()).setEnabled(true);
        // The progress dialog is used in version-up mode or after setDialogFlags; otherwise the
        // wait dialog is shown.
        if (isVersionUp || progressSuppressed)
        {
            // 進捗ダイアログを表示
            progressDialog = createProgressDialog();
            progressDialog.setIndeterminate(false);
            progressDialog.setTitle(2131755383);
            progressDialog.setMessage(activity.getString(2131755382));
            if (listService != null)
            {
                // The maximum is the local book count, so progress reported by the sync services
                // is relative to that number.
                progressDialog.setMax(listService.count());
            }
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }
        else
        {
            dialog = createDialog();
            // Back presses and outside touches cannot cancel it, but the listener below still runs
            // if the dialog is cancelled from code, cancelling the task and finishing the
            // activity.
            dialog.setCancelable(false);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(final DialogInterface dialog)
                {
                    BookListVersionUpTask.this.cancel(true);
                    // キャンセルしたら画面を閉じる
                    activity.finish();
                }
            });
            // Skips showing the dialog while the activity is already finishing.
            if (!activity.isFinishing())
            {
                dialog.show();
            }
        }

        if (activity instanceof MyBookListActivity)
        {
            if (dialogSuppressed)
            {
                // フラグを原状復帰しておく
                dialogSuppressed = false;
                progressSuppressed = false;
                return;
            }
            // A Handler built without a Looper binds to the calling thread's looper, which is
            // where the refresh posted from syncBooks will run.
            handler = new Handler();
        }

        // フラグを原状復帰しておく
        dialogSuppressed = false;
        // Resetting here makes both static flags apply only to the next execution of any instance.
        progressSuppressed = false;
    }

    @Override
    protected void onPostExecute(final Object object)
    {
        showResult((Exception) object);
    }

    /**
     * 処理結果をToastやダイアログで表示する。
     *
     * @param exception
     */
    protected void showResult(Exception exception) {
        // Toastを作成
        final Toast toast;
        // Example: successCount 3 and removedCount 0 uses the first message with "3"; successCount
        // 2 and removedCount 1 uses the second message with "3"; both zero gives a null toast.
        if (0 < successCount && removedCount <= 0)
        {
            toast = Toast.makeText(activity.getApplicationContext(), activity.getApplicationContext().getString(2131755079, String.valueOf(successCount)), Toast.LENGTH_SHORT);
        }
        else if (0 < removedCount)
        {
            int count = removedCount;
            if (0 < successCount)
            {
                count += successCount;
            }
            toast = Toast.makeText(activity.getApplicationContext(), activity.getApplicationContext().getString(2131756243, String.valueOf(count)), Toast.LENGTH_SHORT);
        }
        else
        {
            toast = null;
        }
        // Counts are cleared after the message is built, so the next sync starts from zero.
        resetCounts();

        final boolean isEpubEmptyException = exception instanceof EpubEmptyException;
        // The version check is skipped only when the login is missing.
        if (!isEpubEmptyException)
        {
            BookVersionChecker.startCheck(activity.getApplicationContext(), true, finishOnCancel);
        }
        ((ApplicationStatus) activity.getApplication()).setEnabled(false);

        // 表示:Toast
        toastListener.onToast(toast);

        if (isEpubEmptyException)
        {
            LoginDialogUtil.showMessageDialog(activity, null);
        }
        else if ((isLoginInfoValid() && exception instanceof EpubException) || exception instanceof EpubFormatException)
        {
            // エラーダイアログの表示
            if (null == errorDialog || errorDialog.getOwnerActivity() != activity)
            {
                // Shown for EpubFormatException regardless of login info, and for other
                // EpubException only when isLoginInfoValid returns true.
                errorDialog = new AlertDialog.Builder(activity)
                .setMessage(2131756140)
                .setPositiveButton(2131756185, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        errorDialog = null;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        errorDialog = null;
                    }
                })
                .setCancelable(false)
                .create();
                errorDialog.setOwnerActivity(activity);
            }
            errorDialog.show();
        }

        // Runs after the first successful version-up sync, or after the first successful sync
        // since login, since the counter was reset to 0 without a token.
        if (firstVersionUp || AppPreferences.getLoginedBookListUpdateCount(activity) == 1)
        {
            if (firstVersionUp)
            {
                firstVersionUp = false;
                if (KReaderLog.enabled)
                {
                    KReaderLog.debug("first versionUp AsyncLastReadingPointUpdateGroupService");
                }
            }
            if (LoginState.needsLogin(activity))
            {
                if (KReaderLog.enabled)
                {
                    KReaderLog.debug("first versionUp or login AsyncLastReadingPointUpdateGroupService");
                }
                // Both callbacks are empty, so the outcome of the registered update is ignored
                // here.
                LastReadingPointUpdateTask.register(activity, listService, "", new LastReadingPointUpdateTask.Callback() {
                    @Override
                    public void onSuccess(ApiResultCode result) {
                    }

                    @Override
                    public void onError() {
                    }
                });
            }
        }

        // 不要になったダイアログは削除
        if (dialog != null) {
            // At most one of the two dialogs is created per instance, so dismissing whichever is
            // non-null closes the one that was shown.
            dialog.dismiss();
        } else if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Returned for non-success results other than LOGIN_FAILED; showResult shows no error dialog
     * for it.
     */
    public static class BookListSyncException extends Exception
    {
    }

    /**
     * 保存されたログイン情報が揃っているかを返す。
     */
    private boolean isLoginInfoValid() {

        // Both preference strings must be non-null and non-empty for the error dialog to appear
        // for a plain EpubException.
        String exchangeSdCardToken = AppPreferences.getExchangeRemovableSdCard(activity.getApplicationContext());
        String serverTokent = AppPreferences.getMyBooksNestUrl(activity.getApplicationContext());

        if(EpubTextUtils.isNullOrEmpty(exchangeSdCardToken))
        {
            return false;
        }

        if(EpubTextUtils.isNullOrEmpty(serverTokent))
        {
            return false;
        }

        return true;
    }

    /**
     * Must be called before execute; the next onPreExecute of any instance consumes it and shows
     * no dialog and creates no handler.
     */
    public static void suppressDialog() {
        dialogSuppressed = true;
    }

    /**
     * Must be called before execute; forces the next onPreExecute to show the progress dialog.
     */
    public static void setDialogFlags()
    {
        dialogSuppressed = false;
        progressSuppressed = true;
    }
}
