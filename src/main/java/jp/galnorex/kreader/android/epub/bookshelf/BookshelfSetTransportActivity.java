/*
 * Runs the bookshelf-set import and export screen. onCreate builds the database access objects,
 * then either shows the list layout for the MODE extra or, given a START_AUTOSYNC set id, starts a
 * transport straight away. The tap handlers are gated by clickEnabled, and confirmation dialogs
 * whose listener classes call back through the public static dispatch methods release that gate. A
 * transport locks the UI and runs SetTransportTask. Downloads report to a listener from
 * createTransferCallback, which starts ShelfMigrationTask or ShelfSyncTask, and those tasks report
 * to an ActivityTransportListener. The static setRepository, currentActivity and progressDialog
 * fields are shared with these helper classes.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.bookshelf.ui.BookshelfTransportClickListener;
import app.bookshelf.ui.BookshelfTransportDialogClickListener;
import app.bookshelf.ui.BookshelfTransportFourthTapListener;
import app.bookshelf.ui.BookshelfTransportOptionsClickListener;
import app.bookshelf.ui.BookshelfTransportSecondTapListener;
import app.bookshelf.ui.BookshelfTransportTapListener;
import app.bookshelf.ui.BookshelfTransportThirdTapListener;

import app.sync.ApiResultCode;
import app.sync.BookDownloader;
import app.sync.BookLoadTask;
import app.sync.BookshelfSyncTask4;
import app.sync.SetTransportTask;

import app.book.storage.ShelfMigrationTask;
import app.book.storage.ShelfSyncTask;

import app.auth.token.TokenStore;

import app.books.api.BookSet;
import app.books.api.BookshelfEntry;

import app.db.BookDatabase;
import app.db.BookshelfDao2;
import app.db.BookshelfSetDao;
import app.db.BookshelfStore2;
import app.db.DatabaseHelper;
import app.db.SkinDao2;

import app.dialog.WaitDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import java.util.List;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.AutoSyncBookshelfManager;
import jp.galnorex.kreader.android.epub.support.BookshelfManager;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.widget.FooterView;
import jp.galnorex.kreader.android.epub.widget.InputDialog;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

import util001.framework.init.AppStrings;

public class BookshelfSetTransportActivity extends KreaderBaseActivity implements BookshelfSetListFragment.SetListListener {
    /**
     * Set store over this screen's database, replaced by each onCreate that passes the login
     * check; SetExportCallback and ActivityTransportListener read it statically.
     */
    static BookshelfSetDao setRepository;
    /**
     * Latest instance to pass the login check; the listeners write preferences and close the
     * screen through it.
     */
    static Context currentActivity;
    /**
     * Shared wait dialog; it stays null until createProgressDialog runs, so dismissProgress and
     * showProgress need that call first.
     */
    private static Dialog progressDialog;
    /**
     * Local set loaded by refreshHeader; SetExportCallback compares its update date with the
     * loaded entry's time.
     */
    BookSet setInfo;
    public BookshelfDao2 bookshelfDao;
    public BookDatabase bookDatabase;
    public SkinDao2 progressStateDao;
    public BookshelfSyncTask4 setCreateTask;
    private String titleText;

    private String dateText;


    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public SetTransportTask transferTask;
    private TransportMode mode;
    /**
     * Tap gate: the tap handlers return at once while it is false and set it false on entry, and
     * the dialog handlers set it back to true.
     */
    boolean clickEnabled = true;
    /**
     * True only on the auto-sync start path in onCreate; transport callbacks then close the screen
     * on failure, and onResume skips the fragment setup.
     */
    public boolean skipResumeRefresh = false;

    /**
     * 書棚セットとの転送リクエスト
     */
    @Override
    public void onTransferRequested(String[] setEntry, boolean resetCache) {
        if (!clickEnabled) {
            return;
        } else {
            clickEnabled = false;
        }

        // Export first loads the set's info so SetExportCallback can pick an overwrite warning;
        // the third element of setEntry is later used as the set id.
        if (TransportMode.EXPORT == mode) {
            // 書棚セットの情報を取得してから上書きを確認する
            new BookLoadTask(this, setEntry[2], new SetExportCallback(this, setEntry)).executeSerially(new Void[0]);
        } else {

            // キャッシュリセットの確認を行う
            String message;

            // The auto-sync wording appears only when resetCache is requested and the auto-sync
            // state is stored; every other case gets the cache-clear confirmation.
            if (resetCache) {
                if (AppPreferences.isAutoSyncBookshelfSetState(getApplicationContext())) {
                    message = getString(R.string.message_auto_sync_export);
                } else {
                    message = getString(R.string.bookshelf_set_entry_sync_confirm_cache_clear_message);
                }
            } else {
                message = getString(R.string.bookshelf_set_entry_sync_confirm_cache_clear_message);
            }


            Dialog dialog = new InputDialog.Builder(this)
                    .setTitleVisible(true)
                    .setTitle(R.string.sync_bookshelf_set_list)
                    .setMessage(message)
                    .setPositiveVisible(true)
                    .setNegativeButton(R.string.dialog_cancel, new BookshelfTransportClickListener(this))
                    .setPositiveButton(R.string.dialog_ok, new BookshelfTransportOptionsClickListener(this, setEntry, resetCache))
                    .create();
            // Not cancelable, so the dialog closes only through its buttons, whose listeners
            // release the tap gate.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Cancel-type buttons only reopen the tap gate.
     */
    private void onCancelClicked(View v) {
        // キャンセル
        clickEnabled = true;
    }

    private void onSetNameEntered(InputDialog dialog, View v) {
        clickEnabled = true;
        // Taps are re-enabled before validation, so after an empty name the user can try again; a
        // name that trims to empty shows an error and creates nothing.
        String setName = EpubTextUtils.trimWhitespace(dialog.getBuilder().getInputText());
        if (EpubTextUtils.isNullOrEmpty(setName)) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_title_set_name_entry).setMessage(R.string.err_new_set_not_set_name)
                    .setPositiveButton(R.string.dialog_ok, null).create();
            alertDialog.show();
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.dialog_button_cancel));
            return;
        }
        // Passes a null set id with the entered name, while the export path in SetExportCallback
        // passes an existing id.
        createSet(null, setName);
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void onNegativeClicked(View v) {
        clickEnabled = true;
    }

    private void onImportConfirmed(View v) {
        clickEnabled = true;
        // This check runs before lockUi, so a blocked import leaves the UI unlocked. The import is
        // blocked while the app's busy flag (a transport, an import or a font download) is set.
        if (((ApplicationStatus) getApplicationContext()).isEnabled()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(R.string.message_import_unavailable)
                    .setCancelable(false).setPositiveButton(R.string.dialog_ok, null).create();
            alertDialog.show();
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.dialog_button_cancel));
            return;
        }
        // lockUi sets the busy flag, which is why the no-network exit clears it before showing the
        // error.
        lockUi();
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            ((ApplicationStatus) getApplicationContext()).setEnabled(false);
            AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(R.string.message_error_network)
                    .setCancelable(false).setPositiveButton(R.string.dialog_ok, null).create();
            alertDialog.show();
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.dialog_button_cancel));
            return;
        }
        // With a network present, the import is handed to BookshelfViewPagerActivity with the
        // application context.
        BookshelfViewPagerActivity.importOldBookshelf(getApplicationContext());
    }


    private void onRetryConfirmed(String[] setEntry, boolean resetCache, View v) {
        // Resets the stored sync state before the transport restarts with retry false and the
        // caller's resetCache flag.
        BookshelfManager bookshelfManager = new BookshelfManager(BookshelfSetTransportActivity.currentActivity);
        bookshelfManager.resetSyncState();
        // OK
        clickEnabled = true;
        startTransferWithOptions(setEntry[2], false, resetCache);
    }

    /**
     * These static wrappers let listener classes in other packages reach the private tap handlers
     * of a given activity.
     */
    public static void dispatchSetNameEntered(BookshelfSetTransportActivity activity, InputDialog dialog, View v) {
        activity.onSetNameEntered(dialog, v);
    }

    public static void dispatchCancelClicked(BookshelfSetTransportActivity activity, View v) {
        activity.onCancelClicked(v);
    }

    public static void dispatchRetryConfirmed(BookshelfSetTransportActivity activity, String[] setEntry, boolean resetCache, View v) {
        activity.onRetryConfirmed(setEntry, resetCache, v);
    }

    public static void dispatchImportConfirmed(BookshelfSetTransportActivity activity, View v) {
        activity.onImportConfirmed(v);
    }

    public static void dispatchNegativeClicked(BookshelfSetTransportActivity activity, View v) {
        activity.onNegativeClicked(v);
    }

    public static void dispatchDismissClicked(BookshelfSetTransportActivity activity, View v) {
        activity.onDismissClicked(v);
    }

    public static void dispatchBackClicked(BookshelfSetTransportActivity activity, View v) {
        activity.onBackClicked(v);
    }

    private void refreshHeader() {
        // Reloads the local set on each call, so the header and setInfo match the database after
        // createSet succeeds; a null update date shows the placeholder text instead.
        setInfo = setRepository.loadSet();
        titleText = setInfo.getSetName();
        if (setInfo.getUpdateDate() != null)
            dateText = getString(R.string.bookshelf_view_update_date, DateFormat.format("yyyy/MM/dd kk:mm:ss", setInfo.getUpdateDate()));
        else
            dateText = getString(R.string.bookshelf_view_update_date, AppStrings.noDatePlaceholder);
        ((TextView) findViewById(R.id.setTitle)).setText(titleText);
        ((TextView) findViewById(R.id.setDate)).setText(dateText);
    }

    /**
     * This screen supplies no menu model and uses neither the close block nor the transfer lock.
     */
    @Override
    protected BookshelfStore2 createMenuModel() {
        return null;
    }

    @Override
    public boolean isCloseBlocked() {
        return false;
    }

    @Override
    public boolean isTransferLocked() {
        return false;
    }

    public void finishWithResult() {
        // Returns result code 999 with an empty Intent to the caller before closing.
        setResult(999, new Intent());
        finish();
    }

    @Override
    protected void onDataReady() {
    }

    @Override
    protected void onStartupComplete() {
    }

    @Override
    public void onPageChanged(int position) {

    }

    /**
     * Both static helpers need createProgressDialog to have run, because they use progressDialog
     * directly.
     */
    public static void dismissProgress() {
        progressDialog.dismiss();
    }

    public static void showProgress() {
        progressDialog.show();
    }

    /**
     * Each call makes a new listener bound to the given activity and autoSync flag.
     */
    private static TransportListener createTransportListener(BookshelfSetTransportActivity activity, boolean autoSync) {
        return new ActivityTransportListener(activity, autoSync);
    }

    public static Dialog createProgressDialog() {
        // Built on currentActivity, so onCreate must have set it first; each call replaces the
        // previously stored dialog.
        progressDialog = new WaitDialog(currentActivity, R.string.message_processing);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    /**
     * Builds the download callback whose completion starts the shelf update task, which in turn
     * reports to an ActivityTransportListener; entry and list go to that task unchanged.
     */
    public static BookDownloader.DownloadListener createTransferCallback(final BookshelfSetTransportActivity activity, final boolean autoSync, final BookshelfEntry entry, final List list) {
        BookDownloader.DownloadListener downloadListener = new BookDownloader.DownloadListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onProgress() {

                // onProgress and onError take the same steps: clear the progress dialog and busy
                // flag, then on the auto-sync path also clear the auto-sync state, show a toast
                // and close.
                dismissProgress();
                ((ApplicationStatus) activity.getApplicationContext()).setEnabled(false);

                // 手動インポートは、キャンセルの場合、画面を閉じない
                if (!activity.skipResumeRefresh) {
                    return;
                }

                // 自動同期の場合、中止メッセージと画面閉じる
                AppPreferences.setAutoSyncBookshelfSetState(
                        BookshelfSetTransportActivity.currentActivity, false);
                Toast.makeText(activity, R.string.message_auto_sync_transport_failed,
                        Toast.LENGTH_SHORT).show();
                ((Activity) BookshelfSetTransportActivity.currentActivity).finish();

            }

            @Override
            public void onError() {

                dismissProgress();
                ((ApplicationStatus) activity.getApplicationContext()).setEnabled(false);


                // 手動インポートは、エラーの場合、画面を閉じない
                if (!activity.skipResumeRefresh) {
                    return;
                }

                // 自動同期の場合、中止メッセージと画面閉じる
                AppPreferences.setAutoSyncBookshelfSetState(
                        BookshelfSetTransportActivity.currentActivity, false);
                Toast.makeText(activity, R.string.message_auto_sync_transport_failed,
                        Toast.LENGTH_SHORT).show();
                ((Activity) BookshelfSetTransportActivity.currentActivity).finish();
            }

            @Override
            public void onCancel() {
                // Cancellation only clears the progress dialog and busy flag; the screen stays
                // open on both paths.
                dismissProgress();
                ((ApplicationStatus) activity.getApplicationContext()).setEnabled(false);
            }

            @Override
            public void onComplete() {
                // 取得した書籍の書棚を更新するタスクを実行
                if (autoSync) {
                    new ShelfMigrationTask(
                            activity,
                            entry,
                            list,
                            activity.bookshelfDao,
                            activity.bookDatabase,
                            activity.progressStateDao,
                            activity.database,
                            createTransportListener(activity, autoSync)).executeOnThreadPool(new Void[0]);
                } else {
                    new ShelfSyncTask(
                            activity,
                            entry,
                            list,
                            activity.bookshelfDao,
                            activity.bookDatabase,
                            activity.progressStateDao,
                            activity.database,
                            createTransportListener(activity, autoSync)).executeOnThreadPool(new Void[0]);
                }
            }
        };
        return downloadListener;
    }

    private void onDismissClicked(View v) {
        clickEnabled = true;
    }

    public void refreshSetLists() {

        FragmentManager fm = getSupportFragmentManager();
        // Both list fragments must exist in the current layout; the import list gets its mode set
        // and is refreshed, while the export list only gets its mode set.
        BookshelfSetListFragment importTopFragment = (BookshelfSetListFragment) fm
                .findFragmentById(R.id.import_top_fragment);
        BookshelfSetListFragment exportTopFragment = (BookshelfSetListFragment) fm.findFragmentById(R.id.export_top_fragment);

        // 一覧をリフレッシュ
        importTopFragment.setExportMode(false);
        importTopFragment.refreshList();
        exportTopFragment.setExportMode(true);

    }

    private void lockUi() {
        // 画面のロック
        progressStateDao.restoreAll();
        ((ApplicationStatus) getApplicationContext()).setEnabled(true);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        
        // ログイン状態でない場合には画面を閉じる
        boolean loggedIn = new TokenStore(getApplicationContext()).hasToken();
        if (!loggedIn) {
            finish();
            return;
        }

        currentActivity = this;
        dbHelper = new DatabaseHelper(getApplicationContext());
        // A single writable database is shared by every DAO created here and by the transfer
        // tasks; dbHelper is closed in onDestroy.
        database = dbHelper.getWritableDatabase();
        bookshelfDao = new BookshelfDao2(database);
        bookDatabase = new BookDatabase(this, database);
        progressStateDao = new SkinDao2(database);
        setRepository = new BookshelfSetDao(database);

        String setId = getIntent().getStringExtra("START_AUTOSYNC");

        // A null or empty START_AUTOSYNC extra means the normal list screen; otherwise the value
        // is used as the set id for an immediate transport.
        if (EpubTextUtils.isNullOrEmpty(setId)) {
            setContentView(R.layout.bookshelf_transport_view);
            TransportMode mode = (TransportMode) getIntent().getExtras().getSerializable("MODE");
            this.mode = mode;
            // Any mode other than EXPORT, including a null MODE extra, takes the import layout.
            if (TransportMode.EXPORT == mode) {
                // エキスポート
                setTitle(R.string.title_activity_bookshelf_set_export);
                ((TextView) findViewById(R.id.header_text)).setText(R.string.title_activity_bookshelf_set_export);
                ((TextView) findViewById(R.id.export_description)).setText(R.string.transfer_set_list_exist_description);
                ((TextView) findViewById(R.id.import_description)).setText(R.string.transfer_set_list_export_description);
                findViewById(R.id.export_new_add_buttons).setVisibility(View.GONE);
                findViewById(R.id.button_new_export).setVisibility(View.GONE);
                findViewById(R.id.export_top_fragment).setVisibility(View.GONE);
                findViewById(R.id.import_header).setVisibility(View.GONE);
                findViewById(R.id.import_list_area).setVisibility(View.GONE);
            } else {
                // インポート
                setTitle(R.string.title_activity_bookshelf_set_import);
                ((TextView) findViewById(R.id.header_text)).setText(R.string.title_activity_bookshelf_set_import);
                findViewById(R.id.export_description).setVisibility(View.GONE);
                findViewById(R.id.export_description_for_android).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.import_description)).setText(R.string.transfer_set_list_export_description);
                findViewById(R.id.import_header).setVisibility(View.VISIBLE);
                findViewById(R.id.import_list_area).setVisibility(View.VISIBLE);
            }
            ((ImageView) findViewById(R.id.buttonImportBack))
                    .setOnClickListener(new BookshelfTransportThirdTapListener(this));

            Button newImportButton = (Button) ((FooterView) findViewById(R.id.titleListFooterArea)).findViewById(R.id.newImportBotton);
            newImportButton.setSelected(true);

            refreshHeader();

        } else {
            // Set before the transfer starts, so the listeners and onResume treat this instance as
            // an auto-sync run.
            skipResumeRefresh = true;
            setContentView(R.layout.bookshelf_transport_executing_view);
            // 自動同期を開始
            startTransfer(setId, true);
        }
    }

    public void createSet(String setId, String setName) {

        // Runs BookshelfSyncTask4 with the given id and name over the shared database; each result
        // dialog releases clickEnabled when its button is pressed.
        setCreateTask = new BookshelfSyncTask4(this, setId, setName, database,
                new BookshelfSyncTask4.SyncListener() {

                    @Override
                    public void onSuccess(ApiResultCode resultCode) {

                        // Lists and header are refreshed before the dialog appears, so they
                        // already show the new state.
                        refreshSetLists();
                        refreshHeader();

                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                                BookshelfSetTransportActivity.this);
                        DialogInterface.OnClickListener onClickLister = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                clickEnabled = true;
                            }
                        };

                        // The result code's ordinal picks the message: 0 and 60 each set a message
                        // and reset the sync state, and other ordinals fall through to show the
                        // dialog without a message.
                        switch (resultCode.ordinal()) {
                            case 0:
                                dialogBuilder
                                        .setMessage(getString(R.string.message_book_sync_succeeded));
                                resetSyncState();
                                break;
                            case 60:
                                dialogBuilder
                                        .setMessage(getString(R.string.set_export_no_receive_book_error));
                                resetSyncState();

                                break;

                        }
                        dialogBuilder.setCancelable(false);
                        dialogBuilder.setPositiveButton(R.string.dialog_ok, onClickLister);
                        AlertDialog alertDialog = dialogBuilder.create();
                        alertDialog.show();
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                                getResources().getColor(R.color.dialog_button_cancel));

                    }

                    @Override
                    public void onFailure(ApiResultCode resultCode) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                                BookshelfSetTransportActivity.this);
                        DialogInterface.OnClickListener onClickLister = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                clickEnabled = true;
                            }
                        };

                        // Ordinals 5 and 46 pick specific messages, 48 builds a session dialog,
                        // and any other ordinal gets the generic failure message.
                        switch (resultCode.ordinal()) {
                            case 5:
                                dialogBuilder
                                        .setMessage(getString(R.string.set_export_max_set_error));
                                break;
                            case 46:
                                dialogBuilder
                                        .setMessage(getString(R.string.set_export_none_set_error));
                                break;
                            case 48:
                                dialogBuilder.setTitle(R.string.session_expired_title);
                                dialogBuilder.setMessage(R.string.session_expired_message);
                                // Replacing the listener works only because setPositiveButton is
                                // called after the switch; moving that call above the switch would
                                // keep the plain listener.
                                onClickLister = new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppInitializer.startLoginActivity(BookshelfSetTransportActivity.this);
                                        clickEnabled = true;
                                    }
                                };
                                dialogBuilder.setNegativeButton(R.string.dialog_cancel,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                clickEnabled = true;
                                            }
                                        });

                                break;
                            default:
                                dialogBuilder
                                        .setMessage(getString(R.string.message_book_sync_failed));
                        }
                        dialogBuilder.setCancelable(false);
                        dialogBuilder.setPositiveButton(R.string.dialog_ok, onClickLister);
                        AlertDialog alertDialog = dialogBuilder.create();
                        alertDialog.show();
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                                getResources().getColor(R.color.dialog_button_cancel));

                        // Only the session case adds a negative button, so elsewhere getButton
                        // returns null and the check skips the recolor.
                        TextView retryButton = (TextView) alertDialog
                                .getButton(AlertDialog.BUTTON_NEGATIVE);
                        if (retryButton != null) {
                            retryButton.setTextColor(getResources().getColor(
                                    R.color.dialog_button_cancel));
                        }
                    }


                    // Resets the sync state and refreshes the bookshelf view with false only when
                    // the auto-sync state is stored.
                    private void resetSyncState() {
                        boolean autoSyncState = AppPreferences
                                .isAutoSyncBookshelfSetState(BookshelfSetTransportActivity.this
                                        .getApplicationContext());
                        if (autoSyncState) {
                            new BookshelfManager(BookshelfSetTransportActivity.this)
                                    .resetSyncState();
                            AutoSyncBookshelfManager.getInstance(BookshelfSetTransportActivity.this).refreshBookshelfView(false);


                        }
                    }

                    @Override
                    public void onCancelled() {

                        // Cancellation shows the generic failure message and re-enables taps on
                        // OK.
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                                BookshelfSetTransportActivity.this);
                        dialogBuilder.setMessage(getString(R.string.message_book_sync_failed));
                        dialogBuilder.setCancelable(false);

                        DialogInterface.OnClickListener onClickLister = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                clickEnabled = true;
                            }
                        };

                        dialogBuilder.setPositiveButton(R.string.dialog_ok, onClickLister);
                        AlertDialog alertDialog = dialogBuilder.create();
                        alertDialog.show();
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                                getResources().getColor(R.color.dialog_button_cancel));

                    }
                });

        setCreateTask.executeSerially(new Void[0]);

    }

    /**
     * 書棚転送開始。
     */
    public void startTransfer(String setId, boolean retry) {

        // lockUi runs before the task so the busy flag is already set when the callbacks clear it;
        // this path passes false where startTransferWithOptions passes resetBookshelf.
        lockUi();
        // Each transfer gets its own SkinDao2 over the shared database, separate from
        // progressStateDao.
        transferTask = new SetTransportTask(setId, bookDatabase, new SkinDao2(
                database), retry, false, this);
        transferTask.executeSerially(new Void[0]);
    }


    /**
     * 書棚転送開始。
     */
    public void startTransferWithOptions(String setId, boolean retry, boolean resetBookshelf) {

        lockUi();
        transferTask = new SetTransportTask(setId, bookDatabase, new SkinDao2(
                database), retry, resetBookshelf, this);
        transferTask.executeSerially(new Void[0]);
    }

    /**
     * Outcome callbacks of a shelf transport; createTransportListener supplies an
     * ActivityTransportListener for them.
     */
    public interface TransportListener {
        void onFailed();

        void onCancelled();

        void onComplete();
    }

    /**
     * Read from the MODE extra in onCreate; only EXPORT changes the layout and the request flow.
     */
    public enum TransportMode {
        IMPORT,
        EXPORT
    }

    public void onImportOldBookshelfSetClicked(View v) {

        if (!clickEnabled) {
            return;
        } else {
            clickEnabled = false;
        }

        String text;
        // While the auto-sync state is stored, the auto-sync message replaces the normal import
        // confirmation.
        if (AppPreferences.isAutoSyncBookshelfSetState(getApplicationContext())) {
            text = getString(R.string.message_auto_sync_export);
        } else {
            text = getString(R.string.bookshelf_set_confirm_import);
        }

        Dialog dialog = new InputDialog.Builder(this)
                .setTitleVisible(true)
                .setTitle(R.string.sync_bookshelf_set_list)
                .setMessage(text)
                .setPositiveVisible(true)
                .setNegativeButton(R.string.dialog_cancel, new BookshelfTransportTapListener(this))
                .setPositiveButton(R.string.dialog_ok, new BookshelfTransportSecondTapListener(this))
                .create();
        dialog.setCancelable(false);

        dialog.show();
    }

    public void onAddNewBookshelfSetClicked(View v) {
        if (!clickEnabled) {
            return;
        } else {
            clickEnabled = false;
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                BookshelfSetTransportActivity.this);
        // The count comes from the import list fragment, and at 10 or more sets an error replaces
        // the name dialog.
        int setCount = ((BookshelfSetListFragment) getSupportFragmentManager().findFragmentById(R.id.import_top_fragment))
                .getItemCount();

        if (setCount >= 10) {
            clickEnabled = true;
            // エラーメッセージ表示
            dialogBuilder.setMessage(getString(R.string.set_export_max_set_error));
            dialogBuilder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    clickEnabled = true;
                }
            });
            dialogBuilder.setCancelable(false);

            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                    getResources().getColor(R.color.dialog_button_cancel));

        } else {
            // The default name is built from the count plus one: for example, with 3 existing sets
            // the text is formatted with "4".
            InputDialog inputDlg = new InputDialog.Builder(currentActivity)
                    .setTitleVisible(true)
                    .setTitle(R.string.dialog_title_set_name_entry)
                    .setMessage(R.string.bookshelf_set_entry_hint)
                    .setInputText(
                            getString(R.string.bookshelf_set_entry_default,
                                    String.valueOf((setCount + 1))))
                    .setPositiveVisible(true)
                    .setNegativeButton(R.string.dialog_cancel,
                            new BookshelfTransportFourthTapListener(this)).create();

            // The positive button is added after create() because its listener needs the created
            // InputDialog, from which onSetNameEntered reads the entered name.
            inputDlg.getBuilder()
                    .setPositiveButton(R.string.dialog_ok,
                            new BookshelfTransportDialogClickListener(this, inputDlg));

            inputDlg.setCancelable(false);
            inputDlg.show();

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // dbHelper is null when onCreate returned early for a missing token.
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        // The auto-sync run skips the fragment setup; on the list screen both fragments get their
        // modes on every resume.
        if (skipResumeRefresh) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        ((BookshelfSetListFragment) fm.findFragmentById(R.id.import_top_fragment)).setExportMode(false);
        ((BookshelfSetListFragment) fm.findFragmentById(R.id.export_top_fragment)).setExportMode(true);
    }

    /**
     * Empty body, so item taps do nothing on this screen.
     */
    @Override
    public void onSetItemClicked(View v, final String[] setEntry) {

    }


}
