/*
 * Holds process-wide state for the reader app and runs its start-up. onCreate sets up Firebase App
 * Check, Google Analytics, activity lifecycle tracking, Adjust attribution and download services,
 * in that order. Screens pass values to each other through single-use slots (book id, name, token,
 * callback): a setter fills each slot and a consume method empties it. A list of registered
 * activities lets callers find or finish screens by class. Viewer settings load lazily from a
 * preference store and are saved or reset on request, and the delegate methods answer the external
 * component's calls for theme, config, analytics events, crash logs and cookies.
 */
package jp.galnorex.kreader.android.epub.support;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;

import androidx.fragment.app.FragmentActivity;

import com.talbeza.bookreader.BookPageView;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustThirdPartySharing;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.appcheck.AppCheckToken;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import jp.galnorex.externalcomponents.ExternalComponentConfig;
import jp.galnorex.externalcomponents.ExternalComponentThemeMode;
import jp.galnorex.externalcomponents.delegator.ExternalComponentDelegator;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfListActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.AppVersionInfo;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.EpubViewerSettings;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.ListenerHolder;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.PageViewActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import kotlin.jvm.functions.Function1;

import com.google.android.gms.tasks.Tasks;

import app.books.api.EpubInfo;
import app.books.api.ReadingRecord;
import app.download.DownloadServices;
import app.license.CryptoUtil;

import lombok.Getter;

import tw.com.galnorex.EntryApplication;

import util001.notification.ErrReport;

public class ApplicationStatus extends EntryApplication implements ExternalComponentDelegator, androidx.work.Configuration.Provider {

    private ListenerHolder accountInfo;
    private EpubInfo dataRepository;
    public static final String appTitle;

    /**
     * Read only by isReady(): 0 and 99 both count as ready, and every other value does not.
     */
    public static int loginState;
    /**
     * Single-use slots: each consume method returns the value and clears the field, so a second
     * consume returns null until a setter fills it again.
     */
    private String pendingBookId;
    private String pendingName;

    private String pendingToken;
    @Getter
    private String pendingUrl;
    /**
     * Stays null until setTimestamp is called; getTimestamp reports null as Long.MIN_VALUE.
     */
    private Long timestamp;
    private boolean started;
    public static boolean isDebug = false;

    private boolean enabled;
    private boolean dirty;
    private boolean restartRequested;

    /**
     * Activities registered through addActivity, kept in insertion order as a raw List of
     * FragmentActivity instances. The constructor creates it, so it exists before any activity can
     * register.
     */
    private List activities;
    private boolean trialMode;

    /**
     * Static, so getTracker and getAppCheckToken reach a single instance each; googleAnalytics and
     * appCheck are set during onCreate.
     */
    private static GoogleAnalytics googleAnalytics;
    private static Tracker tracker;
    private static FirebaseAppCheck appCheck;
    /**
     * Put in front of the fallback identifier that getAppCheckToken returns when no App Check
     * token can be obtained; the static block assigns it.
     */
    private static final String noAppCheckPrefix;
    private ReadingRecord pendingCallback;
    /**
     * This static field is separate from the static method isReady(), which reads loginState and
     * never touches this field.
     */
    public static boolean isReady;
    private BookPageView currentPageView;
    public PageViewActivity.ActionCallbacks viewerCallback;
    /**
     * Loaded on first access through ensureViewerSettings and reused afterwards;
     * applyViewerSettings and resetViewerSettings work on this same object.
     */
    private EpubViewerSettings viewerSettings;

    public static int siteId;

    public boolean hasPendingUrl() {
        return !EpubTextUtils.isNullOrEmpty(this.pendingToken);
    }

    public boolean isTrialMode() {
        return this.trialMode;
    }

    public void setPendingCallback(ReadingRecord callback) {
        this.pendingCallback = callback;
    }

    public void setPendingBookId(String bookId) {
        this.pendingBookId = bookId;
    }

    public void setPendingName(String name) {
        this.pendingName = name;
    }

    public void setPendingToken(String token) {
        this.pendingToken = token;
    }

    /**
     * Reads the saved settings from the store named epub_viewer_settings into a fresh object only
     * when none is cached. Both paths return true.
     */
    private boolean ensureViewerSettings() {
        if (this.viewerSettings != null) {
            return true;
        } else {
            PreferenceStore store = new PreferenceStore("epub_viewer_settings", this);
            EpubViewerSettings settings = new EpubViewerSettings();
            EpubViewerSettings.loadSettings(store, settings);
            this.viewerSettings = settings;
            return true;
        }
    }

    /**
     * Writes the cached settings to the same store name that ensureViewerSettings reads from, and
     * returns whatever saveSettings reports.
     */
    public boolean applyViewerSettings() {
        PreferenceStore store = new PreferenceStore("epub_viewer_settings", this);
        return EpubViewerSettings.saveSettings(store, this.viewerSettings);
    }

    public void setPageView(BookPageView pageView) {
        this.currentPageView = pageView;
    }

    public void setTimestamp(Long value) {
        this.timestamp = value;
    }

    public void setStarted(boolean value) {
        this.started = value;
    }

    /**
     * The started flag (setStarted): when set, the splash screen goes straight to the recorded shelf.
     */
    public boolean isStarted() {
        return this.started;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public void setTrialMode(boolean value) {
        this.trialMode = value;
    }

    public void setAccountInfo(ListenerHolder holder) {
        this.accountInfo = holder;
    }

    public void setDataRepository(EpubInfo info) {
        this.dataRepository = info;
    }

    public void setPendingUrl(String url) {
        this.pendingUrl = url;
    }

    public void setViewerCallback(PageViewActivity.ActionCallbacks callback) {
        this.viewerCallback = callback;
    }

    /**
     * Duplicates are not checked. If the same activity is added twice, one removeActivity call
     * removes only the first entry, because List.remove drops the first occurrence.
     */
    public void addActivity(FragmentActivity activity) {
        this.activities.add(activity);
    }

    public void removeActivity(FragmentActivity activity) {
        // A null activity is ignored instead of being passed to remove.
        if (activity != null) {
            this.activities.remove(activity);
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Runs ErrReport.start as soon as the base context is attached, which is before onCreate
        // and before any activity exists.
        ErrReport.start(this);
    }

    /**
     * Matches on the exact runtime class, so a subclass of cls does not count. It returns true at
     * the first match and false for an empty list.
     */
    public boolean hasActivity(Class cls) {
        Iterator iterator = this.activities.iterator();

        Class activityClass;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            Activity activity = (Activity)iterator.next();
            activityClass = activity.getClass();
        } while(activityClass != cls);

        return true;
    }

    // Finishes the first matching activity that is not already finishing.
    public void finishActivity(Class cls) {
        // Walks a copy of the list, so changes to activities made while an activity finishes
        // cannot disturb the iteration.
        Iterator iterator = (new ArrayList(this.activities)).iterator();

        while(true) {
            Activity activity;
            Class activityClass;
            do {
                do {
                    if (!iterator.hasNext()) {
                        return;
                    }

                    activity = (FragmentActivity)iterator.next();
                    activityClass = activity.getClass();
                } while(activityClass != cls);
            } while(activity.isFinishing());

            // Returns right after one finish, so later matches stay open. If every match is
            // already finishing, nothing is finished.
            activity.finish();
            return;
        }
    }

    /**
     * Finishes every registered activity except BookshelfListActivity instances and instances of
     * exactly cls, and skips those already finishing. For example, with [BookshelfListActivity,
     * PageViewActivity, X] and cls = PageViewActivity, only X is finished.
     */
    public void finishOtherActivities(Class cls) {
        // Iterates a copy for the same reason as finishActivity.
        Iterator iterator = (new ArrayList(this.activities)).iterator();

        while(iterator.hasNext()) {
            Activity activity = (FragmentActivity)iterator.next();
            Class activityClass = activity.getClass();
            if (activityClass != BookshelfListActivity.class) {
                activityClass = activity.getClass();
                if (activityClass != cls) {
                    if (activity.isFinishing()) {
                        continue;
                    }

                    activity.finish();
                }
            }
        }

    }

    public void initAdjust(Context context) {
        // Stays null when the build is neither the staging nor the real config, and that null is
        // then passed to AdjustConfig as the environment.
        String environment = null;
        if (BuildVariant.isStgConfig()) {
            environment = "sandbox";
        } else if (BuildVariant.isRealConfig()) {
            environment = "production";
        }

        AdjustConfig config = new AdjustConfig(context, "YOUR_ADJUST_APP_TOKEN", environment);
        Adjust.initSdk(config);
        // Adjust needs a resume and pause event from each activity; the nested callbacks class
        // below forwards them.
        this.registerActivityLifecycleCallbacks(new ApplicationStatus.AdjustLifecycleCallbacks());
        if (BuildVariant.isBwBuild()) {
            // Consent is sent only on this build and only when the confirm-dialog flag is set;
            // otherwise no third-party sharing call is made.
            boolean adjustConfirmDialogVisible = AppPreferences.isAdjustConfirmDialogVisible(context);
            if (adjustConfirmDialogVisible) {
                boolean adjustConfirmAgree = AppPreferences.isAdjustConfirmAgree(context);
                // Agreement maps to "1" and anything else to "0". The same value goes to both
                // ad_personalization and ad_user_data, while eea is sent as the literal "1".
                String consent = "0";
                if (adjustConfirmAgree) {
                    consent = "1";
                }

                AdjustThirdPartySharing sharing = new AdjustThirdPartySharing((Boolean)null);
                sharing.addGranularOption("google_dma", "eea", "1");
                sharing.addGranularOption("google_dma", "ad_personalization", consent);
                sharing.addGranularOption("google_dma", "ad_user_data", consent);
                Adjust.trackThirdPartySharing(sharing);
                if (KReaderLog.enabled) {
                    KReaderLog.info("AdjustDataSend:[eea:1,ad_personalization:" + consent + ",ad_user_data:" + consent + "]");
                }
            }
        }
    }

    private void initAppCheck(Context context) {
        // Firebase has to be initialised before FirebaseAppCheck.getInstance(); the Play Integrity
        // provider is then installed on that default instance.
        FirebaseApp.initializeApp(this);
        appCheck = FirebaseAppCheck.getInstance();
        appCheck.installAppCheckProviderFactory(PlayIntegrityAppCheckProviderFactory.getInstance());
    }

    public String getAppCheckToken() {
        // appCheck stays null until onCreate has run initAppCheck, and until then callers get null
        // instead of a token.
        if (appCheck == null) {
            KReaderLog.error("Failed to AppCheck initialize");
            return null;
        } else {
            try {
                // Tasks.await blocks until the limited-use token task completes, and it refuses to
                // run on the main thread, so callers must call this from a background thread.
                AppCheckToken appCheckToken = (AppCheckToken)Tasks.await(appCheck.getLimitedUseAppCheckToken());
                String token = appCheckToken.getToken();
                KReaderLog.debug("[APP CHECK]AppCheck Token obtained");
                return token;
            } catch (ExecutionException | InterruptedException e) {
                KReaderLog.error("[APP CHECK]Failed to get AppCheck token " + e.getMessage());
                // Fallback identifier built from the site id and device id
                String hash = CryptoUtil.sha384Hex(siteId + "_" + AppInitializer.getDeviceUuid(this)).toString();
                // The result is noAppCheckPrefix, the device manufacturer, an underscore and the
                // digest of siteId + "_" + device UUID. With siteId -1, the digest input starts
                // with "-1_".
                return noAppCheckPrefix + Build.MANUFACTURER + "_" + hash;
            }
        }
    }

    @Override
    public ExternalComponentThemeMode getThemeMode() {
        // LIGHT_MODE and DARK_MODE map directly; DEVICE_SETTINGS and any other value fall through
        // to SYSTEM.
        ThemeMode2 themeMode = AppPreferences.getChooseThemeMode(this);
        switch (themeMode) {
            case LIGHT_MODE:
                return ExternalComponentThemeMode.LIGHT;
            case DARK_MODE:
                return ExternalComponentThemeMode.DARK;
            case DEVICE_SETTINGS:
            default:
                return ExternalComponentThemeMode.SYSTEM;
        }
    }
    @Override
    public ExternalComponentConfig getExternalComponentConfig() {
        String appName = getString(R.string.flutter_component_app_name);
        String baseUrl;
        // Only the two bw configs get a base URL; every other build gets an empty string.
        if (BuildVariant.isBwStgConfig()) {
            baseUrl = "https://viewer-stg-trial.pageshelf.example/";
        } else if (BuildVariant.isBwRealConfig()) {
            baseUrl = "https://viewer-trial.pageshelf.example/";
        } else {
            baseUrl = "";
        }

        return new ExternalComponentConfig(appName, baseUrl);
    }

    @Override
    public void sendEventLogByExtComponent(String eventName, Bundle params) {
        // Logs the event name locally, then forwards the name and its parameters unchanged to
        // Firebase Analytics.
        KReaderLog.warn("flutter:sendEventLogByExtComponent : " + eventName);
        FirebaseAnalytics.getInstance(this).logEvent(eventName, params);
    }

    @Override
    public void sendCrashLogByExtComponent(Exception exception) {
        KReaderLog.error("flutter:sendCrashLogByExtComponent : " + exception.getMessage());
        // Logs the message locally, then hands the exception to Crashlytics as a non-fatal record.
        FirebaseCrashlytics.getInstance().recordException(exception);
    }

    @Override
    public void fetchGalnoRexCookie(Function1 success, Function1 failure) {
        try {
            String url = this.getString(R.string.bw_base_url);
            // Reads the cookies stored for the base URL plus a trailing slash. When none are
            // stored, CookieManager.getCookie returns null and the success callback receives that
            // null.
            String cookies = CookieManager.getInstance().getCookie(url + "/");
            // success.invoke sits inside the try, so an exception thrown by the success callback
            // itself also reaches the failure callback.
            success.invoke(cookies);
        } catch (Exception e) {
            failure.invoke(e);
        }
    }

    @Override
    public void onCreate() {
        // Order matters. App Check comes first so tokens are available early, and googleAnalytics
        // must be set before getTracker is used.
        super.onCreate();
        initAppCheck(this);
        googleAnalytics = GoogleAnalytics.getInstance(this);
        // Registered on the application, so it receives the lifecycle events of every activity in
        // the process.
        registerActivityLifecycleCallbacks(new ActivityTracker());
        initAdjust(this);
        AppInitializer.initFlag(this);
        DownloadServices.init(this);
    }

    /** WorkManager's configuration where it starts on demand (where androidx.startup has not started it): its default. */
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        return new androidx.work.Configuration.Builder().build();
    }

    /**
     * Called by EntryApplication right after load.entry(): the call itself runs this class's static
     * initializer (titles and ids of the build), so it runs once the loaded strings are in place.
     */
    public static void staticInit() {
    }

    public static boolean isReady() {
        // Both 0 and 99 count as ready; any other loginState, including a negative one, gives
        // false.
        return loginState == 99 || loginState == 0;
    }

    static {
        // Every branch must assign the final appTitle and noAppCheckPrefix. siteId and the
        // prefix are currently the same for all builds.
        if (BuildVariant.isTwBuild()) {
            appTitle = "PAGESHELF電子書";
            siteId = -1;
            noAppCheckPrefix = "NOAPPC_";
        } else if (BuildVariant.isThBuild()) {
            appTitle = "PAGE☆SHELF Thailand";
            siteId = -1;
            noAppCheckPrefix = "NOAPPC_";
        } else {
            appTitle = "PAGE☆SHELF";
            siteId = -1;
            noAppCheckPrefix = "NOAPPC_";
        }
    }

    /**
     * Created once on first call and shared through a static field. It needs onCreate to have set
     * googleAnalytics.
     */
    public Tracker getTracker() {
        // Locks the application instance. Android keeps one Application per process, so this lock
        // serialises the one-time creation of the static tracker.
        synchronized (this) {
            if (tracker == null) {
                tracker = googleAnalytics.newTracker(2131951619);
            }
            return tracker;
        }
    }

    public ListenerHolder getAccountInfo() {
        return this.accountInfo;
    }

    public EpubInfo getDataRepository() {
        return this.dataRepository;
    }

    public ReadingRecord consumePendingCallback() {
        // Reads and clears in one step, so the callback is handed out once. Later calls return
        // null until setPendingCallback is called again.
        ReadingRecord callback = this.pendingCallback;
        if (callback != null) {
            this.pendingCallback = null;
            return callback;
        } else {
            return null;
        }
    }

    public Long getTimestamp() {
        // An unset timestamp reads as Long.MIN_VALUE, so it compares below any real value; for
        // example, unset < 0 is true.
        return this.timestamp != null ? this.timestamp : Long.MIN_VALUE;
    }

    public PageViewActivity.ActionCallbacks getViewerCallback() {
        return this.viewerCallback;
    }

    public String consumePendingBookId() {
        // Null and empty both give null. An empty string is left in the field rather than cleared,
        // so hasPendingBookId keeps returning false.
        if (EpubTextUtils.isNullOrEmpty(this.pendingBookId)) {
            return null;
        } else {
            String bookId = this.pendingBookId;
            this.pendingBookId = null;
            return bookId;
        }
    }

    public String consumePendingName() {
        // Follows the same rule as consumePendingBookId: null or empty gives null, and only a
        // non-empty value is cleared.
        if (EpubTextUtils.isNullOrEmpty(this.pendingName)) {
            return null;
        } else {
            String name = this.pendingName;
            this.pendingName = null;
            return name;
        }
    }

    public String consumePendingToken() {
        // Follows the same rule as consumePendingBookId: null or empty gives null, and only a
        // non-empty value is cleared.
        if (EpubTextUtils.isNullOrEmpty(this.pendingToken)) {
            return null;
        } else {
            String token = this.pendingToken;
            this.pendingToken = null;
            return token;
        }
    }

    public EpubViewerSettings getViewerSettings() {
        // ensureViewerSettings returns true on both of its paths, so this returns the cached
        // settings, loading them on the first call.
        return !this.ensureViewerSettings() ? null : this.viewerSettings;
    }

    /**
     * The viewer's version information. Nothing in this program hands the application one, so the
     * settings screen's reset runs locally only.
     */
    public AppVersionInfo getVersionInfo() {
        return null;
    }

    public void resetViewerSettings() {
        // Clears every saved viewer setting, then reloads into the existing settings object, which
        // now receives whatever loadSettings uses for missing keys. It reads this.viewerSettings
        // directly, so the settings must already be loaded, for example through getViewerSettings.
        PrefsStore store = new PreferenceStore("epub_viewer_settings", this);
        store.clear();
        if (BuildVariant.isBwBuild()) {
            // On this build, the bookmark-save choice survives the reset: it is read before
            // reloading, put back afterwards, and the result is saved. Other builds reload without
            // saving, so the store stays cleared.
            boolean bookMarkSaveChk = this.viewerSettings.isBookMarkSaveChk();
            EpubViewerSettings.loadSettings(store, this.viewerSettings);
            this.viewerSettings.setBookMarkSaveChk(bookMarkSaveChk);
            this.applyViewerSettings();
        } else {
            EpubViewerSettings.loadSettings(store, this.viewerSettings);
        }
    }

    public void markRestartRequested() {
        this.restartRequested = true;
    }

    public void markDirty() {
        this.dirty = true;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean hasPendingBookId() {
        return !EpubTextUtils.isNullOrEmpty(this.pendingBookId);
    }

    public boolean hasPendingName() {
        return !EpubTextUtils.isNullOrEmpty(this.pendingName);
    }

    public boolean hasPendingCallback() {
        return this.pendingCallback != null;
    }

    /**
     * trialMode starts false, and the activity list is created here, before attachBaseContext and
     * onCreate run.
     */
    public ApplicationStatus() {
        this.trialMode = false;
        this.activities = new ArrayList();
    }

    /**
     * Forwards each activity's resume and pause to Adjust; the other lifecycle events are left
     * empty.
     */
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        private AdjustLifecycleCallbacks() {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
