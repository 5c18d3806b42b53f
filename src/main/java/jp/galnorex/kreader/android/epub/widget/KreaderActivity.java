/*
 * Base activity for the reader's screens, tying the Android lifecycle to a store broadcast
 * receiver, background workers and an optional navigation drawer. onStart registers the receiver,
 * starts a sync with a subclass-built SyncHelper and applies the orientation saved in the shared
 * ViewerStatus. onStop and onDestroy unregister the receiver. onResume records which screen to
 * return to, may start a store-message fetch and device-prefs check, then marks itself the current
 * activity. Download callbacks refresh the book list and release the ActivityTracker. Drawer
 * methods do nothing until setupDrawer has run.
 */
package jp.galnorex.kreader.android.epub.widget;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.text.codec.base.KeyedDecoder;

import common.library.store.client.api.sync.SyncHelper;
import common.library.store.client.api.worker.DownloadBook;
import common.library.store.client.api.worker.SyncWorker;
import common.library.store.client.api.worker.UserStoreMessageWorker;
import common.library.store.client.api.worker.WorkerException;
import common.library.store.client.api.worker.model.Customer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import jp.galnorex.kreader.android.epub.books.AddingBookListActivity;
import jp.galnorex.kreader.android.epub.books.BookDetailViewActivity;
import jp.galnorex.kreader.android.epub.books.BookListActivity;
import jp.galnorex.kreader.android.epub.books.RentalBookListActivity;
import jp.galnorex.kreader.android.epub.books.SelectingBookshelfListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.ActivityTask;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfDesignListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.bookshelf.EditBookshelfActivity;
import jp.galnorex.kreader.android.epub.bookshelf.MakeBookshelfActivity;
import jp.galnorex.kreader.android.epub.bookshelf.SelectBookshelfDesignActivity;
import jp.galnorex.kreader.android.epub.bookshelf.SelectingBookshelfActivity;
import jp.galnorex.kreader.android.epub.bookshelf.SkinListActivity;
import jp.galnorex.kreader.android.epub.startup.SplashActivity;
import jp.galnorex.kreader.android.epub.support.ActivityHistory;
import jp.galnorex.kreader.android.epub.support.ActivityTracker;
import jp.galnorex.kreader.android.epub.support.AppState;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.DevicePrefsWorker;
import jp.galnorex.kreader.android.epub.support.DownloadQueue;
import jp.galnorex.kreader.android.epub.support.PreferenceUtil;
import jp.galnorex.kreader.android.epub.support.StoreBroadcastReceiver;
import jp.galnorex.kreader.android.epub.support.TextUtil;
import jp.galnorex.kreader.android.epub.viewer.comicviewer.ComicViewerActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.BookMarkActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.BrightnessControlActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.ColorControlActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.ContinuationsPurchaseActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.FontSizeControlActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.LineHeightControlActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.MarginControlActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.MarkingActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.MemoActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.PageJumpActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.PageViewActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.PreviousFlipperActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.ScreenBarControlActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.SettingsActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.TabMenuActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.TapRangeControlActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.ViewerStatus;
import jp.welvimex.chromium.device.mojom.ScreenOrientationListener_Internal$ScreenOrientationListenerIsAutoRotateEnabledByUserResponseParamsForwardToCallback0;

import text.StringDecoder;

import tw.com.galnorex.R;

/**
 * Subclasses provide the layout, views and SyncHelper; the class is both the drawer menu's
 * listener and the receiver's callback target, so the download and openTopActivity callbacks below
 * arrive through storeReceiver.
 */
public abstract class KreaderActivity extends FragmentActivity implements DrawerMenuView.onDrawerMenuViewListener, StoreBroadcastReceiver.IGalnorexBroadcastReceiver
{
    /**
     * Stays null until setupDrawer runs, so getDrawerMenuView can return null and
     * updateContentsVisibility skips its work.
     */
    private DrawerMenuView drawerMenuView;
    /**
     * Stays null until setupDrawer runs; closeDrawer and setDrawerLocked check for null and
     * silently do nothing before that.
     */
    private CustomDrawerLayout drawerLayout;
    /**
     * The receiver is bound to this activity. It is registered in onStart and unregistered in
     * onStop and onDestroy.
     */
    private StoreBroadcastReceiver storeReceiver = new StoreBroadcastReceiver(this);

    static {
        // Runs once when the class loads, before any instance exists; static fields of the same
        // class feed numeric arguments to the log-text decoding calls in the lifecycle methods.
        ScreenOrientationListener_Internal$ScreenOrientationListenerIsAutoRotateEnabledByUserResponseParamsForwardToCallback0.init();
    }

    /**
     * Not called from this class; each subclass decides when to inflate its layout.
     */
    protected abstract void setUpLayout();

    /**
     * Not called from this class; a subclass calls it once its views exist.
     */
    protected abstract void setUpViews();

    /**
     * Called on every onStart, so each start hands a newly built helper to a new SyncWorker.
     */
    protected abstract SyncHelper createSyncHelper();

    @Override
    protected void onStart()
    {
        super.onStart();

        // The flag guards the whole block, so no strings are decoded or built when logging is off.
        if (KReaderLog.enabled) {
            StringBuilder sb = new StringBuilder();
            sb.append(KeyedDecoder.decode("honmlsrqpwvut{zyx\u007f}~\u007f ",
                    ScreenOrientationListener_Internal$ScreenOrientationListenerIsAutoRotateEnabledByUserResponseParamsForwardToCallback0.startKeyBase
                            * ScreenOrientationListener_Internal$ScreenOrientationListenerIsAutoRotateEnabledByUserResponseParamsForwardToCallback0.startKeyFactor))
                    .append(getClass().getName())
                    .append(KeyedDecoder.decode("9trNj~ru",
                            ScreenOrientationListener_Internal$ScreenOrientationListenerIsAutoRotateEnabledByUserResponseParamsForwardToCallback0.startSuffixKey));
            KReaderLog.debug(sb.toString());
        }

        // 書店からのブロードキャストをReceive
        registerReceiver(storeReceiver, new IntentFilter(StoreBroadcastReceiver.ACTION));

        // The worker is not stored; the activity keeps no reference to it after construction.
        new SyncWorker(this, createSyncHelper(), new SyncListener(this));

        // Auto-rotation maps to SCREEN_ORIENTATION_UNSPECIFIED so the system follows the sensor;
        // otherwise the saved orientation is locked. setRequestedOrientation can throw
        // IllegalStateException on some Android versions for translucent activities, and that case
        // is ignored, leaving the orientation as it was.
        try {
            // Null when ApplicationStatus throws KreaderException, in which case neither branch
            // runs.
            ViewerStatus viewerStatus = getViewerStatus();
            if (viewerStatus != null && viewerStatus.isAutoRotation()){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }else if (viewerStatus != null) {
                setRequestedOrientation(viewerStatus.getOrientation());
            }
        } catch (IllegalStateException e) {
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Throws IllegalArgumentException if the receiver is not registered; the exception is
        // swallowed so a stop without a matching registration does not crash.
        try {
            unregisterReceiver(storeReceiver);
        } catch (IllegalArgumentException e) {
        }

        if (KReaderLog.enabled) {
            StringBuilder sb = new StringBuilder();
            sb.append(KeyedDecoder.decode("vut{zyx\u007f~}|cba`gfeghij", 5 * 17))
                    .append(getClass()
                            .getName())
                    .append(KeyedDecoder.decode("(cc]{\u007fa", 11));
            KReaderLog.debug(sb.toString());
        }

        // Checked after super.onStop, so the flag is written only when this stop left the whole
        // app in the background, not when another of its screens took over.
        if (!AppState.isForeground(this)) {
            PreferenceUtil.setWentToBackground(this, true);

            if (KReaderLog.enabled) {
                KReaderLog.debug(new StringBuilder()
                        .append(KeyedDecoder.decode("Bgqoqa}s+cc]{\u007fa2)", 516 / 170)).append(PreferenceUtil.getWentToBackground(this))
                        .toString());
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (KReaderLog.enabled) {
            StringBuilder sb = new StringBuilder();
            sb.append(KeyedDecoder.decode("! '&%$+*)(/.-,32104567", 34))
                    .append(getClass().getName())
                    .append(KeyedDecoder.decode("&iiZly~ah", 5));
            KReaderLog.debug(sb.toString());
        }

        // Screens whose resume must not change the return target: viewers, viewer setting panels,
        // splash, and selection or editing screens. The set is rebuilt on every resume and holds
        // fully qualified class names, so subclasses of these classes are not matched.
        Set notAutoBackViewers = new HashSet(Arrays.asList(new String[]{
                PageViewActivity.class.getName(),
                ComicViewerActivity.class.getName(),
                ContinuationsPurchaseActivity.class.getName(),
                SplashActivity.class.getName(),
                BookMarkActivity.class.getName(),
                BrightnessControlActivity.class.getName(),
                ColorControlActivity.class.getName(),
                FontSizeControlActivity.class.getName(),
                MarkingActivity.class.getName(),
                MemoActivity.class.getName(),
                PageJumpActivity.class.getName(),
                SettingsActivity.class.getName(),
                TabMenuActivity.class.getName(),
                TapRangeControlActivity.class.getName(),
                ScreenBarControlActivity.class.getName(),
                LineHeightControlActivity.class.getName(),
                MarginControlActivity.class.getName(),
                AddingBookListActivity.class.getName(),
                SelectingBookshelfListActivity.class.getName(),
                SelectingBookshelfActivity.class.getName(),
                SkinListActivity.class.getName(),
                PreviousFlipperActivity.class.getName(),
                RentalBookListActivity.class.getName(),
                BookDetailViewActivity.class.getName(),
                EditBookshelfActivity.class.getName(),
                MakeBookshelfActivity.class.getName(),
                SelectBookshelfDesignActivity.class.getName(),
                BookshelfDesignListActivity.class.getName(),
        }));
        String className = getClass().getName();
        // Example: resuming BookListActivity stores its own name; resuming any class outside the
        // set other than the two bookshelf screens stores the BookshelfViewPagerActivity name
        // instead.
        if (!notAutoBackViewers.contains(className)) {
            if (className.equals(BookListActivity.class.getName()) || className.equals(BookshelfViewPagerActivity.class.getName())) {
                // 本棚のActivityのときは自身を記録する
                PreferenceUtil.setReturnActivityName(this, getClass().getName());
            } else {
                // BookshelfViewPagerActivity以外のActivityのときは決まった階層に戻す
                PreferenceUtil.setReturnActivityName(this, BookshelfViewPagerActivity.class.getName());
            }
        }

        // A no-op until setupDrawer has assigned the drawer menu view.
        updateContentsVisibility();
        // Requires the application object to be an ApplicationStatus; any other Application class
        // makes this cast throw.
        ApplicationStatus appStatus = (ApplicationStatus) getApplication();

        // Any one of the four pending store-message flags triggers a fetch, but never on the page
        // viewer or continuation purchase screens.
        if ((appStatus.hasStoreMessageRequest()) || (appStatus.hasStoreMessageUpdate()) || (appStatus.hasStoreMessageNotice()) || (appStatus.hasStoreMessageResult()))
        {
            if ((!className.equals(PageViewActivity.class.getName())) && (!className.equals(ContinuationsPurchaseActivity.class.getName())))
            {
                String apiKey = appStatus.getApiKey();
                String termKey = appStatus.getTermKey();
                String clientAppKey = appStatus.getClientAppKey();
                Customer customer = appStatus.getCustomer();

                // First non-empty key wins: apiKey, then termKey, else clientAppKey even when it
                // is also empty. Example: apiKey empty and termKey set gives termKey.
                String key = null;
                if (!EpubTextUtils.isNullOrEmpty(apiKey))
                {
                    key = apiKey;
                }
                else if (!EpubTextUtils.isNullOrEmpty(termKey))
                {
                    key = termKey;
                }
                else
                {
                    key = clientAppKey;
                }

                // The application context is passed so the worker does not hold this activity; the
                // listener still receives all three keys and the customer.
                UserStoreMessageWorker.execute(getApplicationContext(), key, customer, new StoreMessageListener(this, termKey, apiKey, clientAppKey, customer));
            }
        }

        // Runs the device-prefs check only when preferences say it is due.
        if (PreferenceUtil.isDevicePrefsCheckRequired(getApplicationContext())) {
            new DevicePrefsWorker(this).execute(true, new DevicePrefsListener(this));
        }

        // Set last, after the return target and workers have been handled.
        ApplicationStatus.setCurrentActivity(this);

        if (KReaderLog.enabled) {
            StringBuilder sb = new StringBuilder();
            sb.append(getComponentName().toString())
                    .append(KeyedDecoder.decode("f20\r%27.!", 17 - 53));
            KReaderLog.debug(sb.toString());
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (KReaderLog.enabled) {
            StringBuilder sb = new StringBuilder();
            sb.append(StringDecoder.decode(-47, "rqpwvut{zyx\u007f~}|cbacdef"))
                    .append(getClass().getName())
                    .append(StringDecoder.decode(
                            ScreenOrientationListener_Internal$ScreenOrientationListenerIsAutoRotateEnabledByUserResponseParamsForwardToCallback0.pauseKeyBase - 51,
                            "z55\f<+,%"));
            KReaderLog.debug(sb.toString());
        }

        // Closing here means a screen never reappears with its drawer left open.
        closeDrawer();
    }

    @Override
    protected void onDestroy()
    {
        if (KReaderLog.enabled) {
            StringBuilder sb = new StringBuilder();
            sb.append(StringDecoder.decode(133, "&%$+*)(/.-,3210765789:"))
                    .append(getClass().getName())
                    .append(StringDecoder.decode(
                            ScreenOrientationListener_Internal$ScreenOrientationListenerIsAutoRotateEnabledByUserResponseParamsForwardToCallback0.destroyKeyBase + 42,
                            "j%%\b(=;\">+"));
            KReaderLog.debug(sb.toString());
        }

        // 書店からのブロードキャストをUnregister
        try
        {
            // Usually already unregistered by onStop, so the IllegalArgumentException is the
            // normal path here and is only logged, as an error, when logging is enabled.
            unregisterReceiver(storeReceiver);
        }
        catch (IllegalArgumentException e)
        {
            if (KReaderLog.enabled) {
                KReaderLog.error(StringDecoder.decode(4, "_NtbimoyMnzffxfjI5Txwrmzpv{mBsmb`fgt|[ohidxjb1{`4{yc8k\u007f|unjz2%l"));
            }

        }

        // The framework teardown runs before the session is cleared and the drawer closed.
        super.onDestroy();

        // Session data is cleared only when destroying this screen leaves no app screen in the
        // foreground.
        if (!AppState.isForeground(this))
        {
            SessionCleaner.clear();
        }

        closeDrawer();
    }

    /**
     * Each id must name a view of the matching type in the current layout; a missing id or wrong
     * type throws. Call after the content view is set; this activity becomes the menu's listener
     * and the open button is wired to the same drawer layout.
     */
    public void setupDrawer(int drawerLayoutResId, int drawerMenuViewResId, int menuOpenButtonResId)
    {
        this.drawerLayout = (CustomDrawerLayout)findViewById(drawerLayoutResId);
        this.drawerMenuView = ((DrawerMenuView)findViewById(drawerMenuViewResId));
        this.drawerMenuView.setOnDrawerMenuViewListener(this);
        ((MenuOpenButton)findViewById(menuOpenButtonResId)).setDrawerLayout(this.drawerLayout);
    }

    public CustomDrawerLayout getDrawerLayout()
    {
        return this.drawerLayout;
    }

    /**
     * Also invoked by the drawer menu through the listener interface.
     */
    @Override
    public void closeDrawer()
    {
        if (this.drawerLayout != null) {
            this.drawerLayout.close();
        }
    }

    public void setDrawerLocked(boolean isLocked)
    {
        if (this.drawerLayout != null) {
            this.drawerLayout.setDrawerLock(isLocked);
        }
    }

    public DrawerMenuView getDrawerMenuView()
    {
        return this.drawerMenuView;
    }

    /**
     * Updates whichever of the two badge views the current layout contains. Count 1 to 99 shows
     * the number, above 99 shows the overflow string, zero or negative hides the badge. Example: 7
     * shows "7", 150 shows the overflow text.
     */
    public void updateStoreMessageCount()
    {
        final TextView bookshelfStoreMessageCountTextView = (TextView)(findViewById(R.id.Footer_StoreMessageCount));
        if (bookshelfStoreMessageCountTextView != null) {
            int visibilityType = View.GONE;
            int count = PreferenceUtil.getStoreMessageCount(this);
            if (count > 0) {
                visibilityType = View.VISIBLE;
                if (count > 99) {
                    bookshelfStoreMessageCountTextView.setText(R.string.store_message_count_size_over);
                } else {
                    bookshelfStoreMessageCountTextView.setText(String.valueOf(count));
                }
            }else {
                visibilityType = View.GONE;
            }
            bookshelfStoreMessageCountTextView.setVisibility(visibilityType);
        }

        // Same rules as the footer badge, reading the count again from preferences.
        TextView messageCountText = (TextView) findViewById(R.id.messageCountText);
        if (messageCountText != null) {
            int visibilityType = View.GONE;
            int count = PreferenceUtil.getStoreMessageCount(this);
            if (count > 0) {
                visibilityType = View.VISIBLE;
                if (count > 99) {
                    messageCountText.setText(R.string.store_message_count_size_over);
                } else {
                    messageCountText.setText(String.valueOf(count));
                }
            }else {
                visibilityType = View.GONE;
            }
            messageCountText.setVisibility(visibilityType);
        }
    }

    public void updateContentsVisibility()
    {
        if (this.drawerMenuView != null) {
            this.drawerMenuView.setContentsVisibility(this);
        }
    }

    /**
     * Locks the screen to its present orientation and saves that value in ViewerStatus. Does
     * nothing at SDK level 8 or below.
     */
    public void updateScreenOrientation()
    {
        Configuration config = getResources().getConfiguration();

        if (Build.VERSION.SDK_INT > 8)
        {
            Display display = ((WindowManager)getSystemService(StringDecoder.decode(935, "pagnd{"))).getDefaultDisplay();
            // Starts at 0, the value of SCREEN_ORIENTATION_LANDSCAPE, so that value is saved if no
            // branch below assigns one.
            int orientation = 0;

            try
            {
                // Configuration orientation 2 is landscape and 1 is portrait; display rotation 3
                // is 270 degrees and 2 is 180 degrees, which select the reverse variants.
                if (config.orientation == 2) {
                    // ランドスケープ
                    int rotation = display.getRotation();
                    if (rotation == 3) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    }
                } else if (config.orientation == 1) {
                    // ポートレート
                    int rotation = display.getRotation();
                    if (rotation == 2) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    }
                }

                // 画面の回転から向きを決め直す
                if (Build.VERSION.SDK_INT >= ScreenOrientationListener_Internal$ScreenOrientationListenerIsAutoRotateEnabledByUserResponseParamsForwardToCallback0.rotationSdkLevel)
                {
                    // On SDK levels at or above the threshold, the rotation alone overrides the
                    // first pass: 0 portrait, 1 landscape, 2 reverse portrait, 3 reverse
                    // landscape.
                    int rotation = getWindowManager().getDefaultDisplay().getRotation();
                    if (rotation == 0)
                    {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    }
                    if (rotation == 2)
                    {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    }
                    if (rotation == 3)
                    {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    }
                    if (rotation == 1)
                    {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    }
                }
            }
            catch (IllegalStateException e)
            {
            }
            // Saved even after an IllegalStateException, holding whatever value was assigned
            // before the throw.
            ViewerStatus viewerStatus = getViewerStatus();
            if (viewerStatus != null) {
                viewerStatus.setOrientation(orientation);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        if (KReaderLog.enabled) {
            StringBuilder sb = new StringBuilder();
            sb.append(StringDecoder.decode(441, ":98?>=<cba`gfedkjiklmn"))
                    .append(getClass().getName())
                    .append(StringDecoder.decode(1504 / 215, "%hf^cehbyI\u007frg`W}wy\u007f|~"));
            KReaderLog.debug(sb.toString());
        }
        // Runs only when analytics are enabled in settings.
        if (AnalyticsSettings.enabled)
            com.google.android.gms.analytics.c_2.a((Context) this).a(this);
    }

    /**
     * Nothing to update until the download produces a result.
     */
    @Override
    public void onDownloadStarted(String downloadBookId)
    {
    }

    @Override
    public void onDownloadPaused(String downloadBookId)
    {
        // Paused and cancelled downloads refresh the list but leave the ActivityTracker held.
        BookListActivity.refreshBookList();
    }

    @Override
    public void onDownloadCancelled(String downloadBookId)
    {
        BookListActivity.refreshBookList();
    }

    @Override
    public void onDownloadSucceeded(String downloadedBookId, DownloadBook downloadedBookNo)
    {
        // A KreaderException from the refresh or release is ignored so the callback never throws.
        try {
            BookListActivity.refreshBookList();
            handleStartupState(true);
        } catch (KreaderException e) {
        }
    }

    @Override
    public void onDownloadCompleted(String downloadedBookId, DownloadBook downloadedBookNo)
    {
        try {
            BookListActivity.refreshBookList();
            handleStartupState(true);
        } catch (KreaderException e) {
        }
    }

    @Override
    public void onDownloadFailed(String downloadedBookId, DownloadBook downloadedBookNo)
    {
        // Failure always releases the tracker; the toast is skipped while the comic viewer is the
        // current screen in the history.
        BookListActivity.refreshBookList();
        handleStartupState(false);
        if (!ActivityHistory.getCurrentName().equals(ComicViewerActivity.class.getName())) {
            Toast.makeText(this, R.string.DOWNLOAD_FAILED_MESSAGE, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onServerMaintenance(String downloadBookId, DownloadBook downloadedBookNo)
    {
        BookListActivity.refreshBookList();
        handleStartupState(false);
        // Maintenance always shows its toast, unlike a failed download.
        Toast.makeText(this, R.string.SERVER_MAINTENANCE_MESSAGE, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs the task on the tracked top activity only when it has this activity's class, and on
     * this activity when nothing is tracked. Example: top is BookListActivity and this is
     * BookshelfViewPagerActivity, so the task is skipped. The tracker is released on every path: a
     * WorkerException releases and returns, any other throwable releases and is rethrown.
     */
    @Override
    public void openTopActivity(ActivityTask openActivityFunc)
    {
        Activity topActivity = null;
        try {
            topActivity = ActivityTracker.getTopActivity();
            if (topActivity != null) {
                if (this.getClass().equals(topActivity.getClass())) {
                    openActivityFunc.run(topActivity);
                }
            } else {
                openActivityFunc.run(this);
            }
        } catch (WorkerException e) {
            handleStartupState(false);
            return;
        } catch (Throwable t) {
            handleStartupState(false);
            throw t;
        }
        handleStartupState(false);
    }

    /**
     * Returns null instead of letting KreaderException reach callers, so every caller must check
     * for null.
     */
    public ViewerStatus getViewerStatus() {
        try {
            return ((ApplicationStatus) getApplication()).getViewerStatus();
        } catch (KreaderException e) {
            return null;
        }
    }

    /**
     * A false result always releases the tracker. A true result keeps it held while a current
     * download exists and the queue has another, so the next download can reuse it; otherwise it
     * releases. Exceptions from release are ignored.
     */
    private void handleStartupState(boolean success) {
        if (!success) {
            try {
                ActivityTracker.release();
            } catch (KreaderException e) {
            }
            return;
        }
        try {
            // 次のダウンロードが控えている間は解放しない
            DownloadBook current = DownloadQueue.getCurrent();
            if (current != null && DownloadQueue.hasNext()) {
                return;
            }
            ActivityTracker.release();
        } catch (KreaderException e) {
        }
    }
}
