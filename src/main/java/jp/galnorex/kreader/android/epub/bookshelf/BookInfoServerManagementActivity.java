/*
 * Runs the bookshelf data-management settings screen. onCreate hides rows the build or device
 * cannot use and opens a readable database kept in a static field, which migration and import
 * later receive. Each onResume refreshes the device-registration label, after a background sync
 * when the layout mode is negative, and rebinds two switches from stored preferences. Most action
 * buttons first refuse to run while downloads are unfinished, then confirm with a dialog before
 * migrating, importing, regenerating the book list or moving data. The static methods at the end
 * forward to the private handlers, passing the activity in explicitly.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.sync.ApiResultCode;
import app.sync.BackgroundSyncTask;
import app.sync.ReservationCheckTask;
import app.sync.ReservationStatusTask;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.db.BookshelfStore2;
import app.db.DatabaseHelper;
import app.dialog.DialogUtils;
import app.dialog.LayoutModes;
import app.dialog.WaitDialog;
import app.valvizo.ReflectFile;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.ReservationDownloadSettingsActivity;
import jp.galnorex.kreader.android.epub.books.VersionUpHelper;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BookImporter;
import jp.galnorex.kreader.android.epub.support.BookType;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.CacheMigrator;
import jp.galnorex.kreader.android.epub.support.DeviceRegistrar;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.StorageImportController;
import jp.galnorex.kreader.android.epub.widget.FooterView;
import jp.galnorex.kreader.android.epub.widget.InputDialog;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

public class BookInfoServerManagementActivity extends KreaderBaseActivity {

    /**
     * Written only by the reservation-check callbacks and read by updateRegistrationLabel; it
     * stays false until the first check answers.
     */
    private boolean registered;
    /**
     * Static, so every instance shares it and each onCreate replaces it with a fresh readable
     * database; CacheMigrator and BookImporter receive whichever one was opened last.
     */
    private static SQLiteDatabase database;

    @Override
    protected BookshelfStore2 createMenuModel() {
        // Supplies no menu model for this screen.
        return null;
    }

    @Override
    protected void onStartupComplete() {
    }

    @Override
    protected void onDataReady() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookinfo_server_management);

        // With the feature off, the bulk-move, reservation-settings and convert rows are removed
        // from the layout rather than disabled.
        if (!BuildVariant.isFeatureEnabled()) {
            findViewById(R.id.bookinfo_bulk_data_movement).setVisibility(View.GONE);
            findViewById(R.id.rental_warning_btn).setVisibility(View.GONE);
            findViewById(R.id.convert).setVisibility(View.GONE);
        }
        // An empty SD card path means no external card, so all four SD-related rows are hidden.
        if (EpubTextUtils.isEmpty(FileUtil.getSdCardPath(this))) {
            findViewById(R.id.sd_takeover_book_data_header).setVisibility(View.GONE);
            findViewById(R.id.operation_settings_to_external_sd_card_button).setVisibility(View.GONE);
            findViewById(R.id.sd_import_book_data_button).setVisibility(View.GONE);
            findViewById(R.id.import_temp_data).setVisibility(View.GONE);
        }
        // Opened before any handler can run, because startCacheMigration and startBookImport pass
        // this field on.
        database = new DatabaseHelper(getApplicationContext()).getReadableDatabase();
        ImageView header = (ImageView) findViewById(R.id.bookinfo_settings_fixheader_doughnut);
        header.setOnClickListener(this::closeScreen);


        LinearLayout counter = (LinearLayout)findViewById(R.id.rental_warning_btn);
        counter.setOnClickListener(this::openReservationDownloadSettings);

        FooterView bottombar;
        bottombar = (FooterView) findViewById(R.id.my_page_menu_bar);
        // Marks the footer button for this section as selected.
        Button bookinfo_settings_footer_button_back = (Button)bottombar.findViewById(R.id.bookinfo_settings_footer_button_shelf);
        bookinfo_settings_footer_button_back.setSelected(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A negative layout mode first runs a background sync. Reservation status is checked on
        // both its error and completion paths, so the label refreshes whether or not the sync
        // succeeds.
        if (LayoutModes.getLayoutMode(this) < 0) {
            BackgroundSyncTask.startWithCompletion(this, new BackgroundSyncTask.CompletionCallback() {
                @Override
                public void onError() {
                    checkReservationStatus();
                }

                @Override
                public void onComplete() {
                    checkReservationStatus();
                }
            });
        } else {
            checkReservationStatus();
        }
        // The switches read only local preferences, so they are bound at once without waiting for
        // the sync. Rebinding on every resume picks up values changed on other screens.
        setupAutoUpdateSwitch();
        setupDownloadDialogSwitch();
    }

    private void checkReservationStatus() {
        // The progress dialog is skipped when the activity is finishing, but both callbacks still
        // call dismissProgress.
        if (!isFinishing()) {
            DeviceRegistrar.showProgressDialog(this);
        }
        ReservationCheckTask.start(this, new ReservationCheckTask.Callback() {
            @Override
            public void onError(ApiResultCode error) {
                // If the server check fails, the last stored registration flag is used unchanged.
                registered = AppPreferences.isDeviceRegistered(getApplicationContext());
                updateRegistrationLabel();
                DeviceRegistrar.dismissProgress();
            }

            @Override
            public void onComplete() {
                // The result is read from the static resultMap of ReservationStatusTask, not from
                // this callback. Registration needs three things: a non-empty terminalDevice,
                // terminalDevice not equal to the literal string "null", and isRegistered parsing
                // as true. For example, "abc" with "TRUE" counts as registered, because
                // Boolean.valueOf ignores case. A missing isRegistered parses as false.
                HashMap map = ReservationStatusTask.resultMap;
                String terminalDevice = (String) map.get("terminalDevice");
                String isRegistered = (String) map.get("isRegistered");
                if (!EpubTextUtils.isEmpty(terminalDevice) && !terminalDevice.equals("null") && Boolean.valueOf(isRegistered)) {
                    registered = true;
                    AppPreferences.setDeviceRegistered(getApplicationContext(), true);
                    updateRegistrationLabel();
                    DeviceRegistrar.dismissProgress();
                    return;
                }
                // Any other answer clears both the field and the stored flag, so a later offline
                // error falls back to unregistered.
                registered = false;
                AppPreferences.setDeviceRegistered(getApplicationContext(), false);
                updateRegistrationLabel();
                DeviceRegistrar.dismissProgress();
            }
        });
    }

    private void closeScreen(View v) {
        this.finish();
    }

    private void openReservationDownloadSettings(View v) {
        Intent intent = new Intent(this, ReservationDownloadSettingsActivity.class);
        startActivity(intent);
    }

    private void regenerateBookList(View v) {
        // Runs the database upgrade with the flag set to true. The completion callback is empty,
        // so nothing on this screen is refreshed afterwards.
        VersionUpHelper.upgradeDatabaseThen(BookInfoServerManagementActivity.this, true,
                new VersionUpHelper.VersionUpCallback() {

                    @Override
                    public void onComplete() {
                    }
                });
    }

    // Lets the back key through and consumes every other key.
    private static boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning false lets the dialog handle back normally. Returning true for every other key
        // stops the dialog from reacting to it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return true;
    }

    private void openStorageSettingsForMigration(Context context, View v) {
        // Opens the custom storage settings for the Book product type; the clicked view is not
        // used.
        Intent i = new Intent(context, WebBrowserCustomStorageActivity.class);
        i.putExtra("customStorageSettingsProductType", BookType.Book);
        startActivity(i);
    }

    private void startCacheMigration(View v) {
        Context context = getApplicationContext();
        // The preference file is named after the package. Its "filePath" entry holds the chosen
        // storage path, and the empty default means none has been chosen.
        SharedPreferences pref = context.getSharedPreferences(
                getPackageName(), Context.MODE_PRIVATE);
        String path = pref.getString("filePath", "");
        if (EpubTextUtils.isEmpty(path)) {
            // In this dialog the positive button is labelled cancel and does nothing. The negative
            // button carries "go to settings" and opens the storage screen.
            Dialog alertDialog = new InputDialog.Builder(this)
                    .setTitleVisible(true)
                    .setTitle(R.string.config_server_view_title)
                    .setMessage(R.string.not_found)
                    .setPositiveVisible(true)
                    .setPositiveButton(R.string.cancel, view -> { })
                    .setNegativeButton(R.string.go_to_settings,
                            view -> openStorageSettingsForMigration(context, view))
                    .create();
            alertDialog.show();
            return;
        } else {
            // A path that is set but whose file no longer exists gets its own message, and
            // migration stops.
            ReflectFile file = new ReflectFile(path);
            if (!file.exists()) {
                Dialog alertDialog = new InputDialog.Builder(this)
                        .setTitleVisible(false)
                        .setMessage(R.string.file_no_exist)
                        .setPositiveVisible(false)
                        .setNegativeButton(R.string.ok, view -> { })
                        .create();
                alertDialog.show();
                return;
            }
        }
        // Reached only when a stored path exists on disk.
        new CacheMigrator(this, database).start();
    }

    private void openStorageSettingsForImport(Context context, View v) {
        Intent i = new Intent(context, WebBrowserCustomStorageActivity.class);
        i.putExtra("customStorageSettingsProductType", BookType.Book);
        startActivity(i);
    }

    private void startBookImport(View v) {
        Context context = getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences(
                getPackageName(), Context.MODE_PRIVATE);
        String path = pref.getString("filePath", "");
        // Unlike migration, import checks only that a path is stored, not that the file exists.
        if (EpubTextUtils.isEmpty(path)) {
            Dialog alertDialog = new InputDialog.Builder(this)
                    .setTitleVisible(true)
                    .setTitle(R.string.config_server_view_title)
                    .setMessage(R.string.not_found)
                    .setPositiveVisible(true)
                    .setPositiveButton(R.string.cancel, view -> { })
                    .setNegativeButton(R.string.go_to_settings,
                            view -> openStorageSettingsForImport(context, view))
                    .create();
            alertDialog.show();

            return;
        }
        new BookImporter(this, database).startImport();
    }

    private void onDownloadDialogSwitchChanged(CompoundButton buttonview, boolean isChecked) {
        // The switch state is saved directly with no confirmation.
        AppPreferences.setBookDownloadDialogVisible(this, isChecked);
    }

    /**
     * The value is written under the key "bookListAutoUpdate" in a preference file of the same
     * name. apply() saves it asynchronously.
     */
    private void onAutoUpdateSwitchChanged(SharedPreferences prefs, CompoundButton buttonview, boolean isChecked) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("bookListAutoUpdate", isChecked);
        editor.apply();

        // Turning the switch on needs no notice. Turning it off shows a dialog with a single OK
        // button, and setCancelable(false) keeps back from dismissing it.
        if (isChecked) {
            return;
        }

        Dialog dialog = new InputDialog.Builder(this)
                .setTitleVisible(true)
                .setTitle(R.string.bookinfo_setting_dialog_auto_book_list_update_title)
                .setMessage(R.string.bookinfo_setting_dialog_auto_book_list_update_message)
                .setPositiveVisible(false)
                .setNegativeButton(R.string.ok, view -> { })
                .create();
        dialog.setCancelable(false);
        dialog.show();
    }

    private void setupDownloadDialogSwitch() {
        Switch downloadbtn = (Switch) findViewById(R.id.download_reservation_settings_button);
        // The listener is detached before setChecked so the programmatic change does not run the
        // handler. Otherwise the preference would be rewritten, and for auto-update the turned-off
        // notice would pop up on every resume.
        downloadbtn.setOnCheckedChangeListener(null);
        boolean blnCheck = AppPreferences.isBookDownloadDialogVisible(this);
        downloadbtn.setChecked(blnCheck);
        downloadbtn.setOnCheckedChangeListener(this::onDownloadDialogSwitchChanged);
    }

    private void setupAutoUpdateSwitch() {
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("bookListAutoUpdate", Context.MODE_PRIVATE);
        Switch autoUpdateBtn = (Switch) findViewById(R.id.auto_book_list_update_button);
        autoUpdateBtn.setOnCheckedChangeListener(null);
        // The default is true, so auto-update counts as on until the user turns it off.
        autoUpdateBtn.setChecked(prefs.getBoolean("bookListAutoUpdate", true));
        autoUpdateBtn.setOnCheckedChangeListener(
                (buttonview, isChecked) -> onAutoUpdateSwitchChanged(prefs, buttonview, isChecked));
    }

    private void updateRegistrationLabel() {
        boolean isRegistered;
        TextView textView = (TextView)findViewById(R.id.checkapply);
        // "Reserved" is shown only when both the field and the stored flag are true. For example,
        // a true field with a false preference shows toggle_off.
        if(registered == true){
            isRegistered = AppPreferences.isDeviceRegistered(getApplicationContext());
            if(isRegistered == true){
                textView.setText(R.string.reservation_reserved);
            } else {
                textView.setText(R.string.toggle_off);
            }
        } else {
            textView.setText(R.string.toggle_off);
        }
    }

    public void onSdBookDataCompressionButtonClick(View v) {
        if (KReaderLog.enabled) {
            KReaderLog.debug("onArhiveSDComicDataButtonClicked Clicked");
        }
        // This guard recurs in each action handler: with unfinished downloads, only the simple
        // dialog appears and nothing else runs.
        if (BookDownloadManager.hasUnfinishedBooks()) {
            DialogUtils.showSimple(this);
        } else {
            Dialog alertDialog = new InputDialog.Builder(this)
                    .setTitleVisible(true)
                    .setTitle(R.string.sd_card_archive_title)
                    .setMessage(R.string.sd_card_archive_message)
                    .setPositiveVisible(true)
                    .setPositiveButton(R.string.cancel, view -> { })
                    .setNegativeButton(R.string.ok, this::startCacheMigration)
                    .create();
            alertDialog.show();

        }
    }

    public void onSdSaveDestinationSettingsButtonClick(View v) {
        if (BookDownloadManager.hasUnfinishedBooks()) {
            DialogUtils.showSimple(this);
        } else {
            Context context = getApplicationContext();
            Intent i = new Intent(context, WebBrowserCustomStorageActivity.class);
            // Unlike the other routes to the storage screen, this one opens it without a
            // transition animation.
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            i.putExtra("customStorageSettingsProductType", BookType.Book);
            startActivity(i);
        }
    }

    public void onSdImportBookDataButtonClick(View v) {
        if (KReaderLog.enabled) {
            KReaderLog.debug("onTakeoverBookDataButtonClicked Clicked");
        }
        if (BookDownloadManager.hasUnfinishedBooks()) {
            DialogUtils.showSimple(this);
        } else {
            // Import is offered only when a network is available. Without one, a plain AlertDialog
            // asks the user to check the connection instead.
            if (NetworkUtils.isNetworkAvailable(this)) {
                Dialog alertDialog = new InputDialog.Builder(this)
                        .setTitleVisible(true)
                        .setTitle(R.string.orientation_change_disable_title)
                        .setMessage(R.string.orientation_change_disable_message)
                        .setPositiveVisible(true)
                        .setPositiveButton(R.string.cancel, view -> { })
                        .setNegativeButton(R.string.ok, this::startBookImport)
                        .create();
                alertDialog.show();
                return;
            }

            AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(this, R.style.AppTheme_Reflow_dialog)
                    .setMessage(R.string.check_network_connection)
                    .setPositiveButton(R.string.ok, null);
            alertDialog2.show();

        }
    }

    public void onGeneratedListButtonClick(View v) {
        if (KReaderLog.enabled) {
            KReaderLog.debug("onGeneratedListButton Clicked");
        }
        if (BookDownloadManager.hasUnfinishedBooks()) {
            DialogUtils.showSimple(this);
        } else {
            Dialog dialog = new InputDialog.Builder(this)
                    .setTitleVisible(true)
                    .setTitle(R.string.fix_book_list_dialog_title)
                    .setMessage(R.string.fix_book_list_dialog_message)
                    .setPositiveVisible(true)
                    .setPositiveButton(R.string.cancel, view -> { })
                    .setNegativeButton(R.string.ok, this::regenerateBookList)
                    .create();
            // The key listener lets only back through, so stray keys cannot act on this
            // confirmation.
            dialog.setOnKeyListener(BookInfoServerManagementActivity::onDialogKey);
            dialog.show();
        }
    }

    public void onBulkDataMovementButtonClick(View v) {
        if (BookDownloadManager.hasUnfinishedBooks()) {
            DialogUtils.showSimple(this);
        } else {
            // The whole bulk-move flow, dialog included, is handed to StorageImportController.
            new StorageImportController(this).showImportDialog();
        }
    }

    public void onBookListAutoUpdateButtonClicked(View v) {
        if (KReaderLog.enabled) {
            KReaderLog.debug("BookListAutoUpdateButton Clicked");
        }
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("bookListAutoUpdate", Context.MODE_PRIVATE);
        // The switch is set to the inverse of the stored value, not its displayed state.
        // setChecked then fires the bound listener, which saves the new value and may show the off
        // notice.
        boolean isChecked = prefs.getBoolean("bookListAutoUpdate", true);
        ((Switch)findViewById(R.id.auto_book_list_update_button)).setChecked(!isChecked);
    }

    public void onBookDownloadDialogVisibleButtonClicked(View v) {
        if (KReaderLog.enabled) {
            KReaderLog.debug("onBookDownloadDialogVisibleButton Clicked");
        }
        ((Switch)findViewById(R.id.download_reservation_settings_button))
                .setChecked(!AppPreferences.isBookDownloadDialogVisible(this));
    }

    public void onNicoMemberToBwButtonClicked(View v) {
        // setCancelable(false) means only OK or cancel can close this confirmation.
        new AlertDialog.Builder(this)
                .setMessage(R.string.nico_member_reservation_convert_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A one-thread pool is created for each confirmation. Its task only posts
                        // to the main looper, so the layout check, shelf clear and message all run
                        // on the UI thread.
                        ExecutorService pool = Executors.newSingleThreadExecutor();
                        final WaitDialog waitDialog = new WaitDialog(BookInfoServerManagementActivity.this);
                        waitDialog.show();
                        pool.execute(new Runnable() {
                            @Override
                            public void run() {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        boolean a = LayoutModes.isValidLayoutSize(BookInfoServerManagementActivity.this);
                                        // An invalid layout size clears the shelf through the
                                        // DatabaseHelper singleton and closes the wait dialog
                                        // without a message. Otherwise the post-conversion message
                                        // is shown.
                                        if (!a) {
                                            DatabaseHelper.getInstance(BookInfoServerManagementActivity.this).clearShelf();
                                            waitDialog.dismiss();
                                            return;
                                        }
                                        DialogUtils.showMessageRes(BookInfoServerManagementActivity.this,
                                                R.string.nico_member_conversion_after_bottom, null);
                                        waitDialog.dismiss();
                                    }
                                });
                            }
                        });
                        // shutdown() still lets the already submitted task run, then releases the
                        // thread.
                        pool.shutdown();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false)
                .show();

    }

    // The handlers that the listener classes of app.bookshelf.ui reach; the empty ones are
    // views that do nothing on this screen.

    public static void onServerInfoViewClick(View v) {
    }

    public static void onServerInfoClick(View v) {
    }

    public static void onServerManagementTap(View v) {
    }

    public static void onStubClickSix(View v) {
    }

    public static void onStubClickTen(View v) {
    }

    /**
     * Exposes the back-only key rule to listeners outside this class.
     */
    public static boolean onBackKeyDialog(DialogInterface dialog, int keyCode, KeyEvent event) {
        return onDialogKey(dialog, keyCode, event);
    }

    /**
     * Each wrapper from here down takes the activity explicitly, because its target is a private
     * instance method.
     */
    public static void onCloseClicked(BookInfoServerManagementActivity activity, View v) {
        activity.closeScreen(v);
    }

    public static void onReservationSettingsClick(BookInfoServerManagementActivity activity, View v) {
        activity.openReservationDownloadSettings(v);
    }

    /**
     * Forwards to regenerateBookList, so the database upgrade runs with no confirmation or
     * unfinished-download check.
     */
    public static void onDownloadSettingsClick(BookInfoServerManagementActivity activity, View v) {
        activity.regenerateBookList(v);
    }

    /**
     * Calls startCacheMigration directly, skipping the unfinished-download guard and the
     * confirmation dialog; the path checks still apply.
     */
    public static void onSdDataMigrateButtonClick(BookInfoServerManagementActivity activity, View v) {
        activity.startCacheMigration(v);
    }

    /**
     * Calls startBookImport directly, skipping the network check, the unfinished-download guard
     * and the confirmation.
     */
    public static void onFilePathClick(BookInfoServerManagementActivity activity, View v) {
        activity.startBookImport(v);
    }

    /**
     * This and the next wrapper both reach methods that open the same storage settings screen for
     * Book.
     */
    public static void onCustomStorageClick(BookInfoServerManagementActivity activity, Context context, View v) {
        activity.openStorageSettingsForMigration(context, v);
    }

    public static void onCustomStorageSettingsClick(BookInfoServerManagementActivity activity, Context context, View v) {
        activity.openStorageSettingsForImport(context, v);
    }

    /**
     * Writes to whatever preferences are passed in. The switch setup passes the file named
     * "bookListAutoUpdate", which is the one the screen reads back.
     */
    public static void onAutoUpdateToggled(BookInfoServerManagementActivity activity, SharedPreferences prefs, CompoundButton buttonView, boolean isChecked) {
        activity.onAutoUpdateSwitchChanged(prefs, buttonView, isChecked);
    }

    public static void onDownloadDialogToggled(BookInfoServerManagementActivity activity, CompoundButton buttonView, boolean isChecked) {
        activity.onDownloadDialogSwitchChanged(buttonView, isChecked);
    }
}
