/*
 * Builds the app's settings screen. onResume recomputes which rows are visible from the login
 * token, build variant, locale and stored preferences, and loads each switch from its stored value
 * before attaching a listener. onPause pushes the viewer settings to the application and
 * unregisters the broadcast receiver that onResume registered. Many button handlers first refuse
 * with a simple dialog while BookDownloadManager reports unfinished books; the rest open
 * sub-screens or ask for confirmation. The receive-message switch goes through
 * DeviceTokenRegistrar, whose callbacks set the switch and the preference only when the server
 * call ends. A static SQLite handle opened in onCreate is shared by every instance and passed to
 * the cache migrator, the data import task and the unpurchased-book table.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.sync.ApiResultCode;
import app.sync.DataImportTask;

import app.db.BookDatabase;
import app.db.BookshelfStore2;
import app.db.DatabaseHelper;
import app.db.UnpurchasedBookDao;
import app.dialog.DialogUtils;
import app.valvizo.ReflectFile;
import com.google.android.gms.common.api.GoogleApiClient;
import app.auth.token.TokenStore;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import jp.galnorex.kreader.android.epub.auth.AdditionalLoginActivity;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.auth.GoogleSignInHelper;
import jp.galnorex.kreader.android.epub.auth.LoginActivity;
import jp.galnorex.kreader.android.epub.books.NonDrmBookListActivity;
import jp.galnorex.kreader.android.epub.books.VersionUpHelper;
import jp.galnorex.kreader.android.epub.books.mybook.BaseBookView;
import jp.galnorex.kreader.android.epub.books.mybook.BookListAdapter;
import jp.galnorex.kreader.android.epub.books.mybook.BookListBase;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.store.StoreLauncher;
import jp.galnorex.kreader.android.epub.store.payment.GooglePaymentHandler;
import jp.galnorex.kreader.android.epub.store.payment.PurchaseRestorer;
import jp.galnorex.kreader.android.epub.support.AboutActivity;
import jp.galnorex.kreader.android.epub.support.LoginState;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BookType;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.CacheMigrator;
import jp.galnorex.kreader.android.epub.support.DownloadActionReceiver;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.FontInstaller;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LocaleUtils;
import jp.galnorex.kreader.android.epub.support.LoginDialogUtil;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.DeviceTokenRegistrar;
import jp.galnorex.kreader.android.epub.support.PushNotificationDownloadService;
import jp.galnorex.kreader.android.epub.support.ThemeMode2;
import jp.galnorex.kreader.android.epub.widget.DownloadStatusActivity;
import jp.galnorex.kreader.android.epub.widget.FooterView;
import jp.galnorex.kreader.android.epub.widget.InputDialog;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import jp.galnorex.kreader.android.epub.widget.Notifier;
import jp.galnorex.kreader.android.epub.widget.RightsActivity;
import jp.galnorex.kreader.android.epub.widget.SafeSearchSettingActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.EpubViewerSettings;
import jp.galnorex.kreader.android.epub.support.FontDownloader;

import util001.framework.init.AppStrings;

public class ApplicationPreferenceActivity extends KreaderBaseActivity {

    /**
     * Set to true just before each hand-off to an external page (inquiry, notifications, profile).
     * This class never reads it and never sets it back to false.
     */
    public static boolean launchedFromExternal = false;
    /**
     * Viewer settings object owned by the application, taken in onCreate. The orientation switch
     * reads and writes it, and onPause applies it app-wide through applyViewerSettings.
     */
    private EpubViewerSettings viewerSettings;
    /**
     * Static, so one readable handle serves every instance of this screen. onCreate reopens it
     * only when it is null or closed. CacheMigrator, DataImportTask and UnpurchasedBookDao all
     * receive this same handle.
     */
    private static SQLiteDatabase database;

    /**
     * Created once per instance in the constructor. onResume registers it for
     * DownloadActionReceiver.ACTION_GALNOREX and onPause unregisters it, so the two calls stay
     * paired across every pause and resume.
     */
    private DownloadActionReceiver notificationReceiver;

    /**
     * Set to true whenever the app details settings screen is opened from here. The next
     * initReceiveInfoMessageSwitch that finds POST_NOTIFICATIONS granted treats this as a return
     * from that screen: it turns receiving on and clears the flag. If the permission is still
     * missing on return, the flag stays set for a later resume.
     */
    private boolean returnedFromSettings = false;

    /**
     * Package-private so AuthInitRunnable can read it when the client connects. onLoginRequested
     * assigns it before calling connect(), so the runnable never sees the field unset for that
     * connection.
     */
    GoogleApiClient authRequest;

    /**
     * The receiver is built here, before any lifecycle callback, so onResume always has an
     * instance to register.
     */
    public ApplicationPreferenceActivity() {
        super();
        notificationReceiver = new DownloadActionReceiver(this);
    }

    /**
     * Returns null. createMenuModel passes that value on, so the base class gets no model for this
     * screen.
     */
    protected BookDatabase createPresenter() {
        return null;
    }

    @Override
    protected BookshelfStore2 createMenuModel() {
        return createPresenter();
    }

    @Override
    protected void onDataReady() {
    }

    public void onTitleChanged(String title) {
    }

    @Override
    protected void onStartupComplete() {
    }

    /**
     * Opens the about screen with the transition animation suppressed.
     */
    public void onAboutButtonClicked(View view) {
        if (KReaderLog.enabled) {
            KReaderLog.debug("MyPage clicked");
        }
        Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * While any book download is unfinished, only the simple dialog is shown. Otherwise a
     * confirmation's OK opens AdditionalLoginActivity with both isReload and isBwNicoLogin set to
     * true.
     */
    public void onAdditionalBWLoginClicked(View view) {
        boolean result = BookDownloadManager.hasUnfinishedBooks();
        if (result) {
            DialogUtils.showSimple(this);
            return;
        }
        DialogUtils.showConfigurable(this, 2131755015, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(ApplicationPreferenceActivity.this, AdditionalLoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("isReload", true);
                intent.putExtra("isBwNicoLogin", true);
                startActivity(intent);
            }
        }, null, false,true);
    }

    /**
     * Uses the same unfinished-download guard as the other additional-login button. Its
     * confirmation passes a "from" extra in place of isReload, and also sets isBwNicoLogin.
     */
    public void onAdditionalNicoLoginClicked(View view) {
        boolean result = BookDownloadManager.hasUnfinishedBooks();
        if (result) {
            DialogUtils.showSimple(this);
            return;
        }
        new InputDialog.Builder(this)
                .setTitleVisible(true)
                .setTitle(2131756146)//
                .setMessage(2131756145)//
                .setCancelable(false)//
                .setNegativeButton(2131755423, null)//
                .setPositiveButton(2131756185, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ApplicationPreferenceActivity.this, AdditionalLoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("from", getClass().getName());
                        intent.putExtra("isBwNicoLogin", true);
                        startActivity(intent);
                    }
                })//
                .create()//
                .show();
    }

    /**
     * After the download guard and a confirmation, the handler reads "filePath" from the
     * package-named SharedPreferences. An empty path sends the user to the custom storage screen
     * for BookType.Book. A path that does not exist shows a message. Only an existing directory
     * starts a CacheMigrator on the shared database.
     */
    public void onArhiveSDComicDataButtonClicked(View view) {
        if (KReaderLog.enabled) {
            KReaderLog.debug("onArhiveSDComicDataButtonClicked Clicked");
        }
        boolean result = BookDownloadManager.hasUnfinishedBooks();
        if (result) {
            DialogUtils.showSimple(this);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(ApplicationPreferenceActivity.this);
        builder.setMessage(2131756567);
        builder.setPositiveButton(2131756185, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Captured as final so the nested listener can still build its intent from this
                // context after the outer click returns.
                final Context context = getApplicationContext();
                SharedPreferences preferences = context.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                String filepath = preferences.getString("filePath", "");
                boolean isEmpty = EpubTextUtils.isEmpty(filepath);
                if(isEmpty) {
                    new AlertDialog.Builder(ApplicationPreferenceActivity.this)  //
                            .setMessage(2131756179)  //
                            .setPositiveButton(2131755502, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(context, WebBrowserCustomStorageActivity.class);
                                    intent.putExtra("customStorageSettingsProductType", BookType.Book);
                                    startActivity(intent);
                                }
                            })  //
                            .show();
                    return;
                }
                ReflectFile dir = new ReflectFile(filepath);
                boolean exists = dir.exists();
                if(!exists) {
                    new AlertDialog.Builder(ApplicationPreferenceActivity.this)//
                            .setMessage(2131755667)//
                            .setPositiveButton(2131756185, null)//
                            .show();
                    dialog.dismiss();
                    return;
                }
                final CacheMigrator migrator = new CacheMigrator(ApplicationPreferenceActivity.this, database);
                // The confirmation dialog is dismissed as soon as start() returns, without waiting
                // for the migration to end.
                migrator.start();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Toggling fires the checked-change listener set in initAutoLockSwitch, which saves the new
     * value. The row click and a tap on the switch therefore share one save path.
     */
    public void onAutoLockScreenClicked(View view) {
        Switch s = (Switch) findViewById(2131297911);
        s.toggle();
    }

    public void onBookInfoServerManagementClicked(View view) {
        Intent intent = new Intent(getApplicationContext(), BookInfoServerManagementActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Guarded against unfinished downloads. On confirmation it calls
     * VersionUpHelper.upgradeDatabaseThen with true and an empty completion callback, so nothing
     * on this screen changes when the upgrade ends.
     */
    public void onBookListUpdateButtonClicked(View view) {
        if (KReaderLog.enabled) {
            KReaderLog.debug("BookListUpdateButton Clicked");
        }
        boolean result = BookDownloadManager.hasUnfinishedBooks();
        if (result) {
            DialogUtils.showSimple(this);
            return;
        }
        new AlertDialog.Builder(this).setTitle(2131755294)
                .setMessage(2131755293)
                .setPositiveButton(2131756185, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        VersionUpHelper.upgradeDatabaseThen(ApplicationPreferenceActivity.this, true, new VersionUpHelper.VersionUpCallback() {
                            @Override
                            public void onComplete() {
                            }
                        });
                    }
                }).setNegativeButton(2131755423, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setOnKeyListener(new Dialog.OnKeyListener() {

                    // Returning true consumes every key except back, so those keys never reach the
                    // dialog. Back returns false, which leaves the dialog's default back handling
                    // in place.
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            return false;
                        }
                        return true;
                    }
                }).show();
    }

    /**
     * Besides the download guard, the handler refuses while "versionUpBookshelfSet" in the
     * "VersionUp" preferences is true. In that case it shows a message instead of opening the
     * bookshelf set screen.
     */
    public void onBookshelfSetSyncSettingButtonClicked(View view) {
        boolean result = BookDownloadManager.hasUnfinishedBooks();
        if (result) {
            DialogUtils.showSimple(this);
            return;
        }
        SharedPreferences prefs = getSharedPreferences("VersionUp", Context.MODE_PRIVATE);
        boolean isBookshelfSetMigrating = prefs.getBoolean("versionUpBookshelfSet", false);
        if (isBookshelfSetMigrating) {
            AlertDialog alert = new AlertDialog.Builder(this)//
                    .setMessage(2131755223)//
                    .setPositiveButton(2131756185, null)//
                    .create();
            alert.show();
            // AlertDialog.getButton only returns the button once the dialog has been shown, which
            // is why the colour is set after show().
            Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            button.setTextColor(this.getResources().getColor(2131099949));
            return;
        }
        Intent intent = new Intent(getApplicationContext(), BookshelfSetPreferenceActivity.class);
        // setFlags replaces the whole flag set, so these three flags are the only ones the intent
        // carries.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    public void onChooseThemeSettingsClick(View view) {
        Intent intent = new Intent(getApplicationContext(), ChooseThemeSettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Sets the switch to the opposite of the stored rotation setting. The listener from
     * initOrientationSwitch then saves the new value and applies it. Example: stored true gives
     * setChecked(false), which leads to setRotationModeOfScreen(false) and then lockOrientation().
     */
    public void onClickAppOrientationClicked(View view) {
        if (KReaderLog.enabled) {
            KReaderLog.debug("ApplicationOrientationButton Clicked");
        }
        boolean isRotation = viewerSettings.isRotationModeOfScreen();
        ((Switch)findViewById(2131296700)).setChecked(!isRotation);
    }

    /**
     * This switch has a SyncSwitchClickListener and no checked-change listener, because
     * initSubscriptionAutoAssignSwitch clears it. The switch is flipped first and then callOnClick
     * runs the listener, which reads the new state.
     */
    public void onClickSubscriptionBookAutoAssignClicked(View view) {
        Switch s = (Switch) findViewById(2131297901);
        s.setChecked(!s.isChecked());
        s.callOnClick();
    }

    /**
     * setChecked already runs applyBookListSort through the checked-change listener. callOnClick
     * then also runs whatever click listener the switch carries.
     */
    public void onClickUnpurchaseBookDisplayClicked(View view) {
        Switch s = (Switch) findViewById(2131298085);
        s.setChecked(!s.isChecked());
        s.callOnClick();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Marks an external launch before the inquiry page opens.
     */
    public void onContactUsClicked(View view) {
        launchedFromExternal = true;
        StoreLauncher.openInquiry(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(2131492904);

        final Intent intent = getIntent();
        // An epub launch is handed to the DRM-free book list first. The database and viewer
        // settings below are still set up afterwards in every case.
        final boolean launchedFromEpub = intent.getBooleanExtra("intent_key_is_launched_epub_file", false);
        final String launchedEpubFileName = intent.getStringExtra("intent_key_launched_epub_file_name");

        if (launchedFromEpub) {
            launchNonDrmBookList(launchedEpubFileName, launchedFromEpub);
        }

        // The static handle is opened once and reused while open; all instances share it.
        if (database == null || !database.isOpen()) {
            database = new DatabaseHelper(getApplicationContext()).getReadableDatabase();
        }
        viewerSettings = ((ApplicationStatus) getApplicationContext()).getViewerSettings();

    }

    /**
     * Opens the DRM-free list only when a token is stored, and passes both launch extras through
     * unchanged. With no token it shows the login prompt and starts nothing.
     */
    private void launchNonDrmBookList(String launchedEpubFileName, boolean launchedFromEpub) {
        TokenStore tokenStore = new TokenStore(getApplicationContext());
        boolean isLogin = tokenStore.hasToken();
        if(!isLogin){
            LoginDialogUtil.showMessageDialog(this, null);
            return;
        }
        Intent intent = new Intent(getApplicationContext(), NonDrmBookListActivity.class);
        intent.putExtra("intent_key_is_launched_epub_file" , launchedFromEpub);
        intent.putExtra("intent_key_launched_epub_file_name" , launchedEpubFileName);
        startActivity(intent);
    }
    /**
     * Guarded against unfinished downloads. OK runs startDataSync, which imports data through
     * DataImportTask. The key listener lets only back through to the dialog.
     */
    public void onDeleteIncompletedFilesButtonClicked(View view) {
        if (KReaderLog.enabled) {
            KReaderLog.debug("DeleteIncompletedFilesButton Clicked");
        }
        boolean result = BookDownloadManager.hasUnfinishedBooks();
        if (result) {
            DialogUtils.showSimple(this);
            return;
        }
        Dialog dialog = new InputDialog.Builder(this)//
                .setTitleVisible(true)//
                .setTitle(2131755532)//
                .setMessage(2131755529)//
                .setCancelable(true)//
                .setNegativeButton(2131755423, v -> { })//
                .setPositiveButton(2131756185, this::startDataSync)//
                .create();//
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                return true;
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onDisplaySizeButtonClicked(View view){
        Intent intent = new Intent(getApplicationContext(),
                MyLibraryDisplaySizeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    public void onDownloadStatusListButtonClicled(View view) {
        Intent intent = new Intent(getApplicationContext(),
                DownloadStatusActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // setFlags overwrites what addFlags set. NO_ANIMATION is included again here, together
        // with NEW_TASK and CLEAR_TOP.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Reapplies orientation whenever multi-window mode changes. If rotation follows the device,
     * orientation becomes unspecified; otherwise the stored screen mode is requested. An
     * IllegalStateException from setRequestedOrientation is ignored so the change does not end the
     * screen.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        KReaderLog.warn("onMultiWindowModeChanged isInMultiWindowMode : " + isInMultiWindowMode);
        try {
            boolean isAutoLockScreen = getViewerSettings().isRotationModeOfScreen();
            if (isAutoLockScreen) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                setRequestedOrientation(getViewerSettings().getScreenMode());
            }
        } catch (IllegalStateException e) { }
    }

    /**
     * Guarded against unfinished downloads. FontDownloader shows its prompt with this button's
     * title and message ids and an empty completion callback.
     */
    public void onFontDownloadButtonClicked(View view) {
        boolean result = BookDownloadManager.hasUnfinishedBooks();
        if (result) {
            DialogUtils.showSimple(this);
            return;
        }
        FontDownloader downloader = new FontDownloader(this);
        FontDownloader.FontDownloadCallback callback = new FontDownloader.FontDownloadCallback() {
            @Override
            public void onComplete() {
            }
        };
        downloader.showAlertDialog(2131755610, 2131755609, callback);
    }

    /**
     * Works like the download button but uses the re-download title and message ids.
     */
    public void onFontReDownloadButtonClicked(View view) {
        boolean result = BookDownloadManager.hasUnfinishedBooks();
        if (result) {
            DialogUtils.showSimple(this);
            return;
        }
        FontDownloader downloader = new FontDownloader(this);
        FontDownloader.FontDownloadCallback callback = new FontDownloader.FontDownloadCallback() {
            @Override
            public void onComplete() {
            }
        };
        downloader.showAlertDialog(2131756262, 2131756261, callback);
    }

    public void onHelpClicked(View view) {
        StoreLauncher.openFaqPage(this);
    }

    public void onNonDrmBookListButtonClicked(View view) {
        Intent intent = new Intent(getApplicationContext(),
                NonDrmBookListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // This replaces the earlier flags with REORDER_TO_FRONT plus NO_ANIMATION. An existing
        // DRM-free list is therefore brought forward instead of a second one being stacked.
        // isFromSetting marks where the launch came from.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("isFromSetting" , true);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        // Pushes viewer settings changed on this screen to the application before leaving. The
        // unregister below matches the register in onResume; calling unregisterReceiver without a
        // prior register throws IllegalArgumentException.
        super.onPause();
        ApplicationStatus appStatus = (ApplicationStatus) this.getApplication();
        appStatus.applyViewerSettings();
        unregisterReceiver(notificationReceiver);
    }

    public void onReadingSettingButtonClicked(View view) {
        Intent intent = new Intent(getApplicationContext(), ReadingSettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    public void onReceiveInfoMessageSettingsBWClick(View view) {
        launchedFromExternal = true;
        StoreLauncher.openNotifications(this);
    }

    /**
     * Passes the switch to handleNotificationSwitch. The switch's checked state is changed later,
     * by SyncDoneRunnable, once registration completes.
     */
    public void onReceiveInfoMessageSettingsClick(View view) {
        Switch s = (Switch) findViewById(2131297691);
        handleNotificationSwitch(s);
    }

    /**
     * After a confirmation, showPaymentRestoreDialog lets the user pick which purchase to start
     * again.
     */
    public void onRecoverSubscPaymentClicked(View view) {
        if (KReaderLog.enabled) {
            KReaderLog.debug("onRecoverSubscPaymentClicked clicked");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(2131755947);

        builder.setPositiveButton(2131756185, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showPaymentRestoreDialog();
            }
        });

        builder.setNegativeButton(2131755423, null);
        builder.show();
    }

    /**
     * Runs PurchaseRestorer at once, with no confirmation. PaymentResultCallback shows the result
     * message on the UI thread.
     */
    public void onResendSubscReceiptClicked(View view) {
        if (KReaderLog.enabled) {
            KReaderLog.debug("onResendSubscReceiptClicked clicked");
        }
        PurchaseRestorer restorer = new PurchaseRestorer(this, new PaymentResultCallback(this));
        restorer.restore();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // RECEIVER_NOT_EXPORTED means broadcasts from other apps cannot reach this receiver.
        IntentFilter filter = new IntentFilter(DownloadActionReceiver.ACTION_GALNOREX);
        registerReceiver(notificationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        // Zero animation ids suppress the transition into this screen.
        overridePendingTransition(0, 0);
        TokenStore tokenStore = new TokenStore(getApplicationContext());
        // A stored token selects the logged-in row layout. The receive-message switch is loaded
        // only for logged-in, non-standard builds; the calls after this block run in both states
        // because each reads its own preference.
        boolean isLogin = tokenStore.hasToken();
        if(!isLogin){
            hideLoggedInViews();
        } else {
            showLoggedInViews();
            if(!BuildVariant.isStandardBuild()) {
                initReceiveInfoMessageSwitch();
            }
        }
        updateFontReDownloadVisibility();
        initOrientationSwitch();
        initAutoLockSwitch();
        initUnpurchasedDisplaySwitch();
        updateStatusText();
        initSubscriptionAutoAssignSwitch();
        updateDisplaySizeLabel();
        updateThemeLabel();
        ((FooterView)findViewById(2131296395)).setEnabledForPreferenceButton(false);
    }

    public void onRightsClicked(View view) {
        if (KReaderLog.enabled) {
            KReaderLog.debug("Rights clicked");
        }
        Intent intent = new Intent(getApplicationContext(), RightsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    public void onSafeSearchSettingButtonClicked(View view) {
        Intent intent = new Intent(getApplicationContext(), SafeSearchSettingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Shows a Notifier message and closes any open LoginActivity through ApplicationStatus. Only
     * then does it start a fresh login flow, so two login screens are not left open.
     */
    public void onShowLoginPreferenceClicked(View view) {
        if (KReaderLog.enabled) {
            KReaderLog.debug("LoginPref clicked");
        }
        Notifier.show(this,getText(2131755821),getClass().getName(),getText(2131755859));
        ApplicationStatus status = (ApplicationStatus) getApplication();
        status.finishActivity(LoginActivity.class);
        AppInitializer.startLoginActivity(this);
    }

    /**
     * Shows a Notifier message, then a logout confirmation. Its OK runs onLoginRequested, which is
     * the method that actually logs out.
     */
    public void onShowLogoutClicked(View view) {
        Notifier.show(this,getText(2131755821),getClass().getName(),getText(2131755860));
        Dialog dialog = new InputDialog.Builder(this)//
                .setTitleVisible(true)//
                .setTitle(2131756021)//
                .setMessage(2131756020)//
                .setCancelable(true)//
                .setNegativeButton(2131755423, v -> { })//
                .setPositiveButton(2131756185, this::onLoginRequested)//
                .create();
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {

                    return false;
                }

                return true;
            }
        });
        dialog.show();
    }

    public void onShowMyPageButtonClicked(View view) {
        if (KReaderLog.enabled) {
            KReaderLog.debug("MyPage clicked");
        }
        launchedFromExternal = true;

        // Uses the clicked view's context to open the profile page, after marking an external
        // launch.
        StoreLauncher.openMyProfile(view.getContext());
    }

    /**
     * Requires no unfinished downloads and an available network; offline, it shows a message and
     * stops. After confirmation, an empty "filePath" preference sends the user to the custom
     * storage screen.
     */
    public void onTakeoverBookDataButtonClicked(View view) {
        if (KReaderLog.enabled) {
            KReaderLog.debug("onTakeoverBookDataButtonClicked Clicked");
        }
        boolean result = BookDownloadManager.hasUnfinishedBooks();
        if (result) {
            DialogUtils.showSimple(this);
            return;
        }
        final boolean isOnline = NetworkUtils.isNetworkAvailable(this);
        if (!isOnline) {
            new AlertDialog.Builder(this, 2131821190)  //
                    .setMessage(2131755672)  //
                    .setPositiveButton(2131756185, null)  //
                    .show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(ApplicationPreferenceActivity.this);
        builder.setMessage(2131756452);
        builder.setPositiveButton(2131756185, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Context context = getApplicationContext();
                SharedPreferences preferences = context.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                String fileDir = preferences.getString("filePath", "");
                boolean isEmpty = EpubTextUtils.isEmpty(fileDir);
                if (isEmpty) {
                    new AlertDialog.Builder(ApplicationPreferenceActivity.this)  //
                            .setMessage(2131756179)  //
                            .setPositiveButton(2131755502, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(context, WebBrowserCustomStorageActivity.class);
                                    intent.putExtra("customStorageSettingsProductType", BookType.Book);
                                    startActivity(intent);
                                }
                            })  //
                            .show();
                }
            }
        });
        builder.show();
    }

    public void onUnReadingFinishIconVisibleButtonClicked(View view) {
        Intent intent = new Intent(getApplicationContext(), UnReadingFinishIconVisibleActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Switches the font rows to the re-download state without writing the fontReDownload
     * preference. updateFontReDownloadVisibility saves that preference on a later call if fonts
     * are installed.
     */
    public void onFontDownloadDoneButtonClicked() {
        findViewById(2131296439).setVisibility(View.GONE);
        findViewById(2131296440).setVisibility(View.VISIBLE);
    }

    // 2131296439: font download row, 2131296440: font re-download row
    public void updateFontReDownloadVisibility() {
        // Once fonts are found installed, fontReDownload is saved as true, and this class never
        // clears it. The re-download row therefore stays even if the fonts later go missing.
        // Example: a run with fonts installed writes true; a later run without fonts still reads
        // true and shows the re-download row.
        SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        boolean isFontDownloaded = FontInstaller.areFontsInstalled(this);
        if (isFontDownloaded) {
            findViewById(2131296439).setVisibility(View.GONE);
            findViewById(2131296440).setVisibility(View.VISIBLE);
            // Skips writing the flag again when it is already true.
            boolean shouldUpdate = preferences.getBoolean("fontReDownload", false);
            if (shouldUpdate) {
                return;
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("fontReDownload", true);
            editor.apply();
        } else {
            if (preferences.getBoolean("fontReDownload", false)) {
                findViewById(2131296439).setVisibility(View.GONE);
                findViewById(2131296440).setVisibility(View.VISIBLE);
            } else {
                findViewById(2131296439).setVisibility(View.VISIBLE);
                findViewById(2131296440).setVisibility(View.GONE);
            }
        }
    }

    private void initOrientationSwitch() {
    // The listener is detached while the switch is restored, so loading the screen neither writes
    // the setting back nor changes orientation. The new listener saves the choice, then unlocks
    // orientation or calls lockOrientation. An IllegalStateException is ignored, as in
    // onMultiWindowModeChanged.
    Switch switchView = (Switch)this.findViewById(2131296700);
    switchView.setOnCheckedChangeListener(null);
    switchView.setChecked(this.viewerSettings.isRotationModeOfScreen());
    switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isSwitchOn) {
            ApplicationPreferenceActivity.this.viewerSettings.setRotationModeOfScreen(isSwitchOn);
            try {
                boolean isRotationModeOfScreen = ApplicationPreferenceActivity.this.viewerSettings.isRotationModeOfScreen();
                if (isRotationModeOfScreen) {
                    ApplicationPreferenceActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                } else {
                    ApplicationPreferenceActivity.this.lockOrientation();
                }
            } catch (IllegalStateException e) {
            }
            }
        });
    }

    /**
     * Multiplies by display density and adds 0.5 before truncation, which rounds to the nearest
     * pixel. Example: density 1.5 with 13dp gives 19.5 + 0.5 = 20px; density 2.0 with 16dp gives
     * 32.5, which truncates to 32px.
     */
    int dpToPx(int dp) {
        return (int)((float)dp * getResources().getDisplayMetrics().density + 0.5F);
    }

    /**
     * Order matters here. The non-standard block at the end hides rows that the login-state and
     * locale branches above may have just shown, so it must stay last.
     */
    private void showLoggedInViews() {
        findViewById(2131297436).setVisibility(View.VISIBLE);
        findViewById(2131296566).setVisibility(View.GONE);

        // A logged-out state hides all three account rows. Otherwise the login-state checks choose
        // one of the two additional-login rows: logged in to all services shows 2131296261, a
        // single login shows 2131296260, and any other state shows neither.
        if (AppInitializer.isLoggedOutState(getApplicationContext())) {
            findViewById(2131296568).setVisibility(View.GONE);
            findViewById(2131296260).setVisibility(View.GONE);
            findViewById(2131296261).setVisibility(View.GONE);
        } else {
            findViewById(2131296568).setVisibility(View.VISIBLE);
            if (LoginState.isBwLoginAll(this)) {
                findViewById(2131296260).setVisibility(View.GONE);
                findViewById(2131296261).setVisibility(View.VISIBLE);
            } else if (LoginState.isBwLoginOnly(this) || LoginState.isNicoLoginOnly(this)) {
                findViewById(2131296260).setVisibility(View.VISIBLE);
                findViewById(2131296261).setVisibility(View.GONE);
            } else {
                findViewById(2131296260).setVisibility(View.GONE);
                findViewById(2131296261).setVisibility(View.GONE);
            }
        }

        if (!LocaleUtils.isJapanese()) {
            findViewById(2131296539).setVisibility(View.GONE);
        } else {
            findViewById(2131296539).setVisibility(View.VISIBLE);
        }

        findViewById(2131297441).setVisibility(View.VISIBLE);
        findViewById(2131297444).setVisibility(View.VISIBLE);
        findViewById(2131297453).setVisibility(View.VISIBLE);
        findViewById(2131297438).setVisibility(View.VISIBLE);

        // Without registrar support both notification rows are hidden. Non-standard builds show
        // only 2131297693, and standard builds show only 2131297454.
        if (!DeviceTokenRegistrar.isAvailable()) {
            findViewById(2131297454).setVisibility(View.GONE);
            findViewById(2131297693).setVisibility(View.GONE);
        } else if (!BuildVariant.isStandardBuild()) {
            findViewById(2131297454).setVisibility(View.GONE);
            findViewById(2131297693).setVisibility(View.VISIBLE);
        } else {
            findViewById(2131297454).setVisibility(View.VISIBLE);
            findViewById(2131297693).setVisibility(View.GONE);
        }

        findViewById(2131296603).setVisibility(View.VISIBLE);
        findViewById(2131296702).setVisibility(View.VISIBLE);
        findViewById(2131297767).setVisibility(View.VISIBLE);
        // onResume calls this again after the layout is set. Both calls read the same preference
        // and the same installed state, so they agree.
        updateFontReDownloadVisibility();
        findViewById(2131297450).setVisibility(View.VISIBLE);
        findViewById(2131298048).setVisibility(View.VISIBLE);
        findViewById(2131298034).setVisibility(View.VISIBLE);
        findViewById(2131296546).setVisibility(View.VISIBLE);
        findViewById(2131296257).setVisibility(View.VISIBLE);
        findViewById(2131297494).setVisibility(View.VISIBLE);

        // Standard builds stop here. Other builds hide the additional-login, locale-dependent and
        // auto-assign rows, and repad two rows to 16dp at the sides and 13dp at the top and
        // bottom.
        if (BuildVariant.isStandardBuild()) {
            return;
        }
        findViewById(2131296260).setVisibility(View.GONE);
        findViewById(2131296261).setVisibility(View.GONE);
        findViewById(2131296539).setVisibility(View.GONE);
        findViewById(2131297900).setVisibility(View.GONE);
        findViewById(2131296340).setPadding(dpToPx(16), dpToPx(13), dpToPx(16), dpToPx(13));
        findViewById(2131298084).setVisibility(View.GONE);
        findViewById(2131297598).setPadding(dpToPx(16), dpToPx(13), dpToPx(16), dpToPx(13));
    }

    private void initReceiveInfoMessageSwitch() {
        Switch receiveSwitch = (Switch) findViewById(2131297691);
        receiveSwitch.setOnCheckedChangeListener(null);
        // Up to API 32 (S_V2) there is no runtime notification permission, so the switch simply
        // mirrors the stored preference.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            receiveSwitch.setChecked(AppPreferences.isReceiveInfoMessageState(getApplicationContext()));
        } else if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            receiveSwitch.setChecked(AppPreferences.isReceiveInfoMessageState(getApplicationContext()));
            if (AppPreferences.isReceiveInfoMessageState(getApplicationContext())) {
                // Receiving is still on although the notification permission is not granted
                DeviceTokenRegistrar registrar = new DeviceTokenRegistrar(this);
                InputDialog.Builder dialogBuilder = new InputDialog.Builder(this);
                dialogBuilder.setTitleVisible(true).setTitle(2131756186).setMessage(2131756187).setCancelable(true)
                        .setPositiveButton(2131756185, this::openAppSettingsFromPrompt);
                if (BuildVariant.isStandardBuild()) {
                    dialogBuilder.setNegativeButton(2131755423, v -> onSyncSwitchOn(registrar, receiveSwitch, v));
                } else {
                    dialogBuilder.setNegativeButton(2131755423, v -> showSyncConfirmDialog(registrar, receiveSwitch, v));
                }
                dialogBuilder.create().show();
            }
        } else if (!returnedFromSettings) {
            receiveSwitch.setChecked(AppPreferences.isReceiveInfoMessageState(getApplicationContext()));
        } else {
            // Permission was granted in the system settings screen
            returnedFromSettings = false;
            receiveSwitch.setChecked(true);
            AppPreferences.setReceiveInfoMessageState(getApplicationContext(), true);
            // The switch and the preference are set on before the server call. If the call fails,
            // onError puts both back to off; onComplete keeps the values already set.
            new DeviceTokenRegistrar(this).register(true, new DeviceTokenRegistrar.RegistrationCallback() {
                @Override
                public void onError(ApiResultCode result) {
                    receiveSwitch.setChecked(false);
                    AppPreferences.setReceiveInfoMessageState(ApplicationPreferenceActivity.this.getApplicationContext(), false);
                }

                @Override
                public void onComplete() {
                }
            });
        }
        receiveSwitch.setOnTouchListener(null);
    }

    /**
     * Logged-out layout. onLoginRequested also calls it right after logout, so the screen changes
     * without waiting for a resume. Account and notification rows are hidden, while the general
     * settings rows stay visible.
     */
    private void hideLoggedInViews() {
        findViewById(2131297436).setVisibility(View.VISIBLE);
        findViewById(2131296566).setVisibility(View.VISIBLE);
        findViewById(2131296568).setVisibility(View.GONE);
        findViewById(2131296260).setVisibility(View.GONE);
        findViewById(2131296261).setVisibility(View.GONE);
        findViewById(2131296539).setVisibility(View.GONE);
        findViewById(2131297441).setVisibility(View.GONE);
        findViewById(2131297444).setVisibility(View.GONE);
        findViewById(2131297453).setVisibility(View.GONE);
        findViewById(2131297454).setVisibility(View.GONE);
        findViewById(2131297438).setVisibility(View.VISIBLE);
        findViewById(2131297693).setVisibility(View.GONE);
        findViewById(2131296603).setVisibility(View.VISIBLE);
        findViewById(2131296702).setVisibility(View.VISIBLE);
        findViewById(2131297767).setVisibility(View.VISIBLE);
        updateFontReDownloadVisibility();
        findViewById(2131297450).setVisibility(View.VISIBLE);
        findViewById(2131298048).setVisibility(View.VISIBLE);
        findViewById(2131298034).setVisibility(View.VISIBLE);
        findViewById(2131296546).setVisibility(View.VISIBLE);
        findViewById(2131296257).setVisibility(View.VISIBLE);
        findViewById(2131297494).setVisibility(View.GONE);
    }

    /**
     * Only the LAGER and SMALL values have labels here. Any other stored value leaves the label's
     * current text unchanged.
     */
    private void updateDisplaySizeLabel() {
        final TextView displaySizeLabel = findViewById(2131298042);
        final String size = AppPreferences.getMyBookDisplaySize(this);
        if (size.equals(BaseBookView.ViewSize.LAGER.toString())) {
            displaySizeLabel.setText(2131755559);
        } else if (size.equals(BaseBookView.ViewSize.SMALL.toString())) {
            displaySizeLabel.setText(2131755564);
        }
    }

    private void initAutoLockSwitch() {
        // Restored with the listener detached. Later user changes reach
        // AppPreferences.setAutoLockScreen through setAutoDownloadEnabled.
        Switch switchView = findViewById(2131297911);
        switchView.setOnCheckedChangeListener(null);
        switchView.setChecked(AppPreferences.isAutoLockScreen(this));
        switchView.setOnCheckedChangeListener(this::setAutoDownloadEnabled);
    }

    private void initUnpurchasedDisplaySwitch() {
        // Restored silently, so opening the screen never clears the unpurchased-book table. Only
        // user changes reach applyBookListSort.
        Switch switchView = findViewById(2131298085);
        switchView.setOnCheckedChangeListener(null);
        switchView.setChecked(AppPreferences.isUnpurchaseBookDisplayStatus(getApplicationContext()));
        switchView.setOnCheckedChangeListener(this::applyBookListSort);
    }

    private void initSubscriptionAutoAssignSwitch() {
        // The checked-change listener is cleared and a click listener is used instead. Only real
        // clicks, and row clicks routed through callOnClick, run SyncSwitchClickListener;
        // setChecked from code stays silent.
        Switch switchView = findViewById(2131297901);
        switchView.setOnCheckedChangeListener(null);
        switchView.setChecked(AppPreferences.isBalsForce(getApplicationContext()));
        switchView.setOnClickListener(new SyncSwitchClickListener(this, switchView));
    }

    /**
     * Package-visible so SyncSwitchClickListener can refresh the label after it turns auto sync
     * off.
     */
    final void updateStatusText() {
        TextView label = findViewById(2131296888);
        boolean isAutoSyncEnabled = AppPreferences.isAutoSyncBookshelfSetState(this);
        if (isAutoSyncEnabled) {
            label.setText(2131755102);
        } else {
            label.setText(2131755101);
        }
    }

    private void updateThemeLabel() {
        TextView label = (TextView)findViewById(2131297977);
        ThemeMode2 themeMode = AppPreferences.getChooseThemeMode(this);
        // Selects the label by ordinal, so the result depends on the declaration order of
        // ThemeMode2's first three constants. Any other ordinal leaves the label unchanged.
        switch (themeMode.ordinal()) {
            case 0:
                label.setText(2131755550);
                break;
            case 1:
                label.setText(2131756010);
                break;
            case 2:
                label.setText(2131755511);
                break;
        }
    }

    private void handleNotificationSwitch(Switch switchView) {
        // Only SERVICE_VERSION_UPDATE_REQUIRED diverts to the Play services error dialog, which is
        // shown with request code 10. Every other result, success included, continues to the
        // switch logic.
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int resultCode = availability.isGooglePlayServicesAvailable(this);
        // Google Play services needs an update
        if (resultCode != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            // A checked switch leads to a confirmation whose OK unregisters through
            // register(false). An unchecked one must pass the permission checks before
            // registering.
            boolean isTurnedOnForUserConfirmation = switchView.isChecked();
            DeviceTokenRegistrar registrar = new DeviceTokenRegistrar(this);
            if (isTurnedOnForUserConfirmation) {
                InputDialog.Builder dialogBuilder;
                dialogBuilder = new InputDialog.Builder(this)
                        .setTitleVisible(true).setTitle(2131755076)
                        .setMessage(2131755075)
                        .setCancelable(true).setNegativeButton(2131755423, v -> { })
                        .setPositiveButton(2131756185, v -> onSyncSwitchOff(registrar, switchView, v));
                dialogBuilder.create().show();
                return;
            }
            // Up to API 32, the handler asks the registrar whether notifications are enabled and
            // only informs the user if they are not. From API 33 on, a missing runtime permission
            // leads to a prompt that can open the app settings.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                boolean isNotificationEnabled = registrar.isNotificationEnabled();
                if (!isNotificationEnabled) {
                    InputDialog.Builder dialogBuilder;
                    dialogBuilder = new InputDialog.Builder(this)
                            .setTitleVisible(true).setTitle(2131756186)
                            .setMessage(2131756187)
                            .setCancelable(false).setPositiveButton(2131756185, v -> { });
                    dialogBuilder.create().show();
                    return;
                }
            } else { // Android 13+
                int permissionStatus = ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS");
                if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                    InputDialog.Builder dialogBuilder;
                    dialogBuilder = new InputDialog.Builder(this).setTitleVisible(true).setTitle(2131756186)
                            .setMessage(2131756187).setCancelable(true)
                            .setNegativeButton(2131755423, v -> { })
                            .setPositiveButton(2131756185, this::openAppSettings);
                    dialogBuilder.create().show();
                    return;
                }
            }
            // Wi-Fi being unavailable is only logged; registration goes ahead anyway.
            boolean isWiFiAvailable = PushNotificationDownloadService.isWifiAvailable(this);
            if (!isWiFiAvailable && KReaderLog.enabled) {
                KReaderLog.warn("wi-fi is disabled.");
            }
            setSyncEnabled(registrar, true, switchView);
        } else {
            availability.showErrorDialogFragment(this, resultCode, 10, null);
        }
    }
    /**
     * Shows the registrar's progress, then registers or unregisters. SyncCallback moves the
     * outcome to the main thread, where SyncDoneRunnable hides the progress and applies the
     * enabled value to the switch and the preference.
     */
    private void setSyncEnabled(DeviceTokenRegistrar registrar, boolean enabled, Switch switchView) {
        registrar.showProgress();
        registrar.register(enabled, new SyncCallback(this, registrar, switchView, enabled));
    }

    /**
     * Confirmation for turning receiving off, reached from the permission prompt in
     * initReceiveInfoMessageSwitch. OK unregisters; the other button does nothing further.
     */
    private void showSyncConfirmDialog(DeviceTokenRegistrar registrar, Switch switchView, View view) {
        InputDialog.Builder dialogBuilder;
        dialogBuilder = new InputDialog.Builder(this).setTitleVisible(true).setTitle(2131755076)
                .setMessage(2131755075).setCancelable(true)
                .setNegativeButton(2131755423, v -> { })
                .setPositiveButton(2131756185, v -> onSyncSwitchDisabled(registrar, switchView, v));
        dialogBuilder.create().show();
    }
    /**
     * Its only effect is to save isChecked through AppPreferences.setAutoLockScreen.
     */
    private void setAutoDownloadEnabled(CompoundButton buttonView, boolean isChecked) {
        AppPreferences.setAutoLockScreen(this, isChecked);
    }

    /**
     * Switching off clears the UnpurchasedBookDao table and stores false. Switching on stores true
     * and forces series order with cover display in the package preferences. Both paths mark
     * MyBookListActivity for refresh and reload, so the book list rebuilds with the new state.
     */
    private void applyBookListSort(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked) {
            UnpurchasedBookDao dao = new UnpurchasedBookDao(database);
            dao.clearAll();
            AppPreferences.setUnpurchaseBookDisplayStatus(getApplicationContext(), false);

            MyBookListActivity.markRefreshNeeded();
            MyBookListActivity.markReloadNeeded();
            return;
        }

        AppPreferences.setUnpurchaseBookDisplayStatus(getApplicationContext(), true);
        SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("orderBy", BookListBase.SortOrder.ORDER_BY_SERIES.toString());
        editor.putString("MyBookListActivityDisplayType", BookListAdapter.DisplayStyle.COVER.toString());
        editor.apply();

        MyBookListActivity.markRefreshNeeded();
        MyBookListActivity.markReloadNeeded();
    }

    /**
     * Runs the import on the shared database with an empty argument array. OnFinishCallback shows
     * the completion dialog.
     */
    private void startDataSync(View v) {
        DataImportTask task = new DataImportTask(this, database, new OnFinishCallback(this));
        task.execute(new Void[0]);
    }

    /**
     * The flag is set right after the settings screen is requested. The next onResume can then
     * tell that the user is coming back from it. 101 is the request code passed to
     * startActivityForResult.
     */
    private void openAppSettings(View v) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intent, 101);
        returnedFromSettings = true;
    }

    /**
     * Does the same as openAppSettings; it is the variant the permission prompt in
     * initReceiveInfoMessageSwitch uses.
     */
    private void openAppSettingsFromPrompt(View v) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intent, 101);
        returnedFromSettings = true;
    }

    /**
     * Adapts a dialog button callback to setSyncEnabled; the view argument is not used.
     */
    private void onSyncSwitchOn(DeviceTokenRegistrar registrar, Switch switchView, View v) {
        setSyncEnabled(registrar, true, switchView);
    }

    private void onSyncSwitchOff(DeviceTokenRegistrar registrar, Switch switchView, View v) {
        setSyncEnabled(registrar, false, switchView);
    }

    private void onSyncSwitchDisabled(DeviceTokenRegistrar registrar, Switch switchView, View v) {
        setSyncEnabled(registrar, false, switchView);
    }

    /**
     * Performs the logout confirmed in onShowLogoutClicked.
     */
    private void onLoginRequested(View v) {
        boolean receiveInfoMessage = AppPreferences.isReceiveInfoMessageState(getApplicationContext());
        // With receiving off, the stored object id is overwritten with an empty string. With
        // receiving on, an unregister call starts first, and SyncCompleteCallback only hides its
        // progress.
        if (!receiveInfoMessage) {
            AppPreferences.setReceiveInfoMbaasObjectId(getApplicationContext(), "");
        } else {
            DeviceTokenRegistrar registrar = new DeviceTokenRegistrar(this);
            registrar.showProgress();
            registrar.register(false, new SyncCompleteCallback(this, registrar));
        }

        // Logout and the logged-out layout happen at once, without waiting for the unregister
        // result.
        AppInitializer.logout(getApplicationContext());
        hideLoggedInViews();
        // authRequest is assigned before connect() so that AuthInitRunnable, run on connection,
        // finds this client to sign out of Google.
        authRequest = GoogleSignInHelper.buildGoogleApiClient(getApplicationContext(), new AuthInitRunnable(this));
        authRequest.connect();
    }

    private void showPaymentRestoreDialog() {
        CharSequence[] paymentOptions = new CharSequence[] {
                getString(2131755949),
                getString(2131755950)
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(2131755948);
        builder.setCancelable(false);
        // -1 means no option is selected when the dialog opens.
        builder.setSingleChoiceItems(paymentOptions, -1, null);
        builder.setPositiveButton(2131756185, null);
        builder.setNegativeButton(2131755423, null);

        final AlertDialog dialog = builder.create();
        dialog.show();

        // The positive button's listener is replaced after show(), so OK no longer dismisses the
        // dialog on its own. With nothing selected, the click does nothing and the dialog stays
        // open.
        final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ListView lv = dialog.getListView();
                KReaderLog.warn("getCheckedItemPosition : " + lv.getCheckedItemPosition());
                GooglePaymentHandler handler = new GooglePaymentHandler(ApplicationPreferenceActivity.this, new GooglePaymentHandler.PaymentListener() {
                    @Override
                    public void onFailure(String errorMessage) {
                        new AlertDialog.Builder(ApplicationPreferenceActivity.this)//
                                .setMessage(errorMessage)//
                                .setPositiveButton(2131756185, null)//
                                .show();
                    }

                    @Override
                    public void onSuccess(String successMessage) {
                        new AlertDialog.Builder(ApplicationPreferenceActivity.this)//
                                .setMessage(successMessage)//
                                .setPositiveButton(2131756185, null)//
                                .show();
                    }
                });

                final int checkedItemPosition = lv.getCheckedItemPosition();
                // Position 0 starts a purchase of AppStrings.SB and position 1 starts
                // AppStrings.VB. The dialog is dismissed only after one of them has started.
                if (checkedItemPosition == 0) {
                    handler.startPurchase(AppStrings.SB);
                    dialog.dismiss();
                } else if (checkedItemPosition == 1) {
                    handler.startPurchase(AppStrings.VB);
                    dialog.dismiss();
                }
            }
        });
    }

    // The handlers that the listener classes of app.bookshelf.ui reach; the empty ones are
    // buttons that do nothing on this screen.

    public static void invokeEmptyOpen(View v) {
    }

    public static void invokeEmptyClose(View v) {
    }

    public static void invokeEmptyUpdate(View v) {
    }

    public static void invokePlaceholderT(View v) {
    }

    public static void invokePlaceholderM(View v) {
    }

    /**
     * Opens the FAQ page with the view's context, since a static method has no activity.
     */
    public static void invokeShowSyncHelp(View v) {
        StoreLauncher.openFaqPage(v.getContext());
    }

    /**
     * This method and the ones below forward to the matching private member of the given activity,
     * so classes outside the activity can reach them.
     */
    public static void invokeOpenAppSettings(ApplicationPreferenceActivity activity, View v) {
        activity.openAppSettings(v);
    }

    public static void invokeOpenAppSettingsPrompt(ApplicationPreferenceActivity activity, View v) {
        activity.openAppSettingsFromPrompt(v);
    }

    public static void invokeDataSync(ApplicationPreferenceActivity activity, View v) {
        activity.startDataSync(v);
    }

    public static void invokeLoginRequested(ApplicationPreferenceActivity activity, View v) {
        activity.onLoginRequested(v);
    }

    public static void invokeBookOrderToggle(ApplicationPreferenceActivity activity, CompoundButton buttonView, boolean isChecked) {
        activity.applyBookListSort(buttonView, isChecked);
    }

    public static void invokeAutoDownloadToggle(ApplicationPreferenceActivity activity, CompoundButton buttonView, boolean isChecked) {
        activity.setAutoDownloadEnabled(buttonView, isChecked);
    }

    public static void invokeSyncConfirmDialog(ApplicationPreferenceActivity activity, DeviceTokenRegistrar registrar, Switch switchView, View v) {
        activity.showSyncConfirmDialog(registrar, switchView, v);
    }

    public static void invokeSyncSwitchOn(ApplicationPreferenceActivity activity, DeviceTokenRegistrar registrar, Switch switchView, View v) {
        activity.onSyncSwitchOn(registrar, switchView, v);
    }

    public static void invokeSyncSwitchOff(ApplicationPreferenceActivity activity, DeviceTokenRegistrar registrar, Switch switchView, View v) {
        activity.onSyncSwitchOff(registrar, switchView, v);
    }

    public static void invokeSyncSwitchDisabled(ApplicationPreferenceActivity activity, DeviceTokenRegistrar registrar, Switch switchView, View v) {
        activity.onSyncSwitchDisabled(registrar, switchView, v);
    }
}
