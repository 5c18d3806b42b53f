/*
 * Turns a recorded error into a user-facing report and then ends the process. init stores the
 * context and, if a pending error is found, handles it at once; start also runs a watcher thread
 * that polls for one once a second. Error data comes either from the environment variable named
 * getClassName() plus ".ERRORDATA" or from forceNotify, and loading it also pulls notification
 * settings and a report target from sibling variables. handleErrorData asks the registered
 * Callback (Mail, Web, App or a custom one) for an Intent; when it gets one, showNotification
 * writes the log file and logcat entry and posts a notification or opens the report screen
 * depending on ErrUtil checks. The handler finally calls exitProcess. All state is static and
 * shared between the caller's thread and the watcher thread.
 */
package util001.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.system.Os;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

/*
 * ErrReport: - エラーレポート機能、通知方法カスタマイズ用クラス  
 */
public class ErrReport {

    /**
     * Bit flags combined with | and stored in flagsSetting; isSetFlags needs every requested bit
     * to be set. The default value, FLAG_OVERWRITE|FLAG_BIGTEXT|FLAG_HEADSUP, is 0x0D.
     */
    public static final int FLAG_OVERWRITE          = 0x00000001;
    public static final int FLAG_GROUP              = 0x00000002;
    public static final int FLAG_BIGTEXT            = 0x00000004;
    public static final int FLAG_HEADSUP            = 0x00000008;
    public static final int FLAG_NO_CLEAR           = 0x00000010;
    public static final int FLAG_DUMP_PUBLIDDIR     = 0x01000000;
    public static final int FLAG_LOGCAT             = 0x02000000;
    public static final int FLAG_NO_NOTIFICATION    = 0x00010000;
    public static final int FLAG_NO_START_HOME      = 0x00020000;

    public static final int FILEMODE_SDCARD = 0x0001;       //!< ログファイル書き込み先:外部ストレージ直下
    public static final int FILEMODE_PUBLICDIR = 0x0002;    //!< ログファイル書き込み先:アプリ用Documentsディレクトリ

    /**
     * Drawable used as the small icon of every posted notification; showNotification puts back the
     * system alert icon whenever this has been set to 0.
     */
    public static int smallIconId = android.R.drawable.ic_dialog_alert;
    /** エラーデータ(ID 0x100)で渡される動作フラグ */
    private static int flags;
    /**
     * Each setting resolves a stored value, then a named resource, then a built-in default. All of
     * them are created together by createSettings during init and are null before that.
     */
    private static FlagsSetting flagsSetting;
    private static TitleSetting titleSetting;
    private static TextSetting textSetting;
    private static BigTextSetting bigTextSetting;
    private static NotificationIdSetting notificationIdSetting;
    private static SummaryIdSetting summaryIdSetting;
    private static ChannelNameSetting channelNameSetting;
    /**
     * Notification channel id, built once by setupErrorReportChannel from the class name and the
     * importance in effect at that moment, then reused for every later notification.
     */
    public static String CHANNEL_ID;
    /**
     * Applied to both the group summary and the individual notification after each is built.
     */
    public static int visibility = Notification.VISIBILITY_SECRET;
    private static int fileMode;
    private static String logFileName;
    private static boolean logcatEnabled;
    private static String logcatTag;
    private static boolean initialized;
    /**
     * Set by showNotification on its foreground paths; when ErrUtil.useOldFinMethodsPartly is 1,
     * exitProcess then throws instead of going to the home screen.
     */
    private static boolean notificationShown;
    private static Context appContext;
    private static Callback callback;
    public static String className;
    /**
     * Volatile because forceNotify may run on any thread while the watcher thread in
     * ReportRetryTask polls loadErrorData.
     */
    private static volatile boolean forced;
    private static volatile int forcedErrorCode;
    /**
     * True once start has launched the watcher thread; it also tells showToast to prepare a Looper
     * and lets exitProcess send SIGKILL on Android 10 and later.
     */
    private static boolean started;


    /**
     * Default used when neither a stored value nor a resource exists: 0x1|0x4|0x8 = 0x0D.
     */
    private static class FlagsSetting extends IntSetting {
        @Override
        public int getDefaultValue(boolean[] success) {
            success[0] = true;
            return FLAG_OVERWRITE|FLAG_BIGTEXT|FLAG_HEADSUP;
        }
    }
    private static class TitleSetting extends StringSetting {
        @Override
        public String getDefaultValue(boolean[] success) {
            success[0] = true;
            return "ErrorReport";
        }
    }

    /**
     * The default body text is the Japanese message only when the default locale's language is
     * "ja"; every other language gets the English one.
     */
    private static class TextSetting extends StringSetting {
        @Override
        public String getDefaultValue(boolean[] success) {
            final boolean is_ja = java.util.Locale.getDefault().getLanguage().equals("ja");
            final String text = (is_ja ? "アプリを停止しました。タップしてエラーレポートを表示します。" : "Application has stopped. Tap to view error report.");
            success[0] = true;
            return text;
        }
    }

    /**
     * Never sets success, so the default is null and showNotification falls back to the text
     * setting for the expanded style.
     */
    private static class BigTextSetting extends StringSetting {
        @Override
        public String getDefaultValue(boolean[] success) {
            return null;
        }
    }

    private static class NotificationIdSetting extends IntSetting {
        @Override
        public int getDefaultValue(boolean[] success) {
            success[0] = true;
            return 1282369358;
        }

        /**
         * With overwrite, the fixed id is reused so each report replaces the previous one;
         * otherwise a random id is derived. Addition binds before the shift, so a hash of 9 gives
         * (9+1)>>1 = 5 and a hash of -3 gives (-2)>>1 = -1, which keeps ids within half the int
         * range.
         */
        public int generateId(boolean overwrite) {
            if (overwrite) {
                return getValue();
            }
            return UUID.randomUUID().hashCode() + 1 >> 1;
        }
    }

    private static class SummaryIdSetting extends IntSetting {
        @Override
        public int getDefaultValue(boolean[] success) {
            success[0] = true;
            return 1282369358;
        }
    }

    private static class ChannelNameSetting extends StringSetting {
        @Override
        public String getDefaultValue(boolean[] success) {
            success[0] = true;
            return "ErrorReport";
        }
    }

    /**
     * A Callback turns the report Data into the Intent that the notification opens;
     * createCallbackIntent treats an exception thrown here like a null result.
     */
    public interface Callback {
        /**
         * エラーレポート
         *
         * @param data エラー情報を渡すインテントに追加するデータ
         * @return エラーレポートを処理するコンポーネント、nullを返したときは通知を表示しない
         */
        Intent createErrorReportIntent(Data data);
    }

    /**
     * Filled either by parseErrorData from the environment or by createData for a forced report;
     * details holds count entries.
     */
    public static class Data {
        int errorCode;              // エラーコード        
        long time;                  // エラー発生時刻 1970年からの秒数
        int count;                  // エラー情報個数
        String[] details;           // エラー詳細情報
        String packageName;         // パッケージ名
        String manufacturer;        // 機種メーカー
        String model;               // 機種名
        String version;             // 端末ＯＳバージョン
        String fingerprint;         // ROMバージョン
    }

    /**
     * Looks a value up in three layers: a value set through setValue wins, then an integer
     * resource named by resourceName, then the subclass default. Each layer reports through
     * success[0], and getValue stops at the first layer that sets it.
     */
    private static abstract class IntSetting {

        private int  value;

        private boolean hasValue;

        /** 設定リソース名（またはnull） */
        private String  resourceName;

        public IntSetting() {
            hasValue = false;
            resourceName = null;
        }

        public int setValue(int value)
            { return storeValue(value); }

        /**
         * b starts false, so the stored layer is always consulted. A layer that leaves success[0]
         * false passes on to the next, and if none succeeds the default's return value is used
         * anyway.
         */
        public int getValue() {
            boolean[] b = { false };
            int n = 0;
            if (!b[0]) n = getStoredValue(b);
            if (!b[0]) n = getResourceValue(b);
            if (!b[0]) n = getDefaultValue(b);
            return n;
        }

        /**
         * Marks the value as present even when it is 0, so a stored 0 hides the resource and
         * default layers.
         */
        public int storeValue(int value) {
            hasValue = true;
            return (this.value = value);
        }

        public int getStoredValue(boolean[] success) {
            success[0] = hasValue;
            return value;
        }

        /**
         * Returns 0 without setting success when no resource name is configured or when
         * getIdentifier finds no integer resource of that name in the app package (id 0).
         */
        public int getResourceValue(boolean[] success) {
            String name = resourceName;
            if (name == null) return 0;
            Context context = getApplicationContext();
            Resources resources = context.getResources();
            int id = resources.getIdentifier(name, "integer", context.getPackageName());
            if (id==0) return 0;
            int n = resources.getInteger(id);
            success[0] = true;
            return n;
        }

        public abstract int getDefaultValue(boolean[] success);

    }

    /**
     * Uses the same three-layer lookup as IntSetting, for strings. A stored null still counts as
     * set, so getValue then returns null instead of falling back.
     */
    private static abstract class StringSetting {

        private String   value;

        private boolean     hasValue;

        /** 設定リソース名（またはnull） */
        private String      resourceName;

        public StringSetting() {
            value = null;
            hasValue = false;
            resourceName = null;
        }

        public String setValue(String value)
            { return storeValue(value); }

        public String getValue() {
            boolean[] b = { false };
            String n = null;
            if (!b[0]) n = getStoredValue(b);
            if (!b[0]) n = getResourceValue(b);
            if (!b[0]) n = getDefaultValue(b);
            return n;
        }

        public String storeValue(String value) {
            hasValue = true;
            return (this.value = value);
        }

        public String getStoredValue(boolean[] success) {
            success[0] = hasValue;
            return value;
        }

        /**
         * Looks up a string resource by name in the application package; a missing name or an id
         * of 0 leaves success false so the default layer runs.
         */
        public String getResourceValue(boolean[] success) {
            String name = resourceName;
            if (name==null) return null;
            Context context = getApplicationContext();
            Resources resources = context.getResources();
            int id = resources.getIdentifier(name,"string",context.getPackageName());
            if (id==0) return null;
            String r = resources.getString(id);
            success[0] = true;
            return r;
        }

        public abstract String getDefaultValue(boolean[] success);

    }


    public static Context getApplicationContext() {
        return appContext;
    }

    /**
     * Os.getenv returns null when the variable is absent, which every caller here treats as not
     * set.
     */
    private static String getEnvVar(String name) {
        return Os.getenv(name);
    }

    /**
     * Records the current pid in "<class name>.START" so the environment shows that the watcher
     * has started. A failure is printed and reported as false.
     */
    private static boolean markStartedInEnv() {
        try {
            Os.setenv(getClassName() + ".START", String.valueOf(android.os.Process.myPid()), true);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static int getFlags() {
        return flagsSetting.getValue();
    }

    /**
     * ORs the given bits into the current flags: with the default 0x0D, setFlags(FLAG_GROUP)
     * stores 0x0F.
     */
    public static int setFlags(int f) {
        final int n = flagsSetting.getValue();
        f |= n;
        return flagsSetting.setValue(f);
    }

    /**
     * Clears only the given bits: with 0x0D, unsetFlags(FLAG_HEADSUP) stores 0x05.
     */
    public static int unsetFlags(int f) {
        final int n = flagsSetting.getValue();
        f = n & ~f;
        return flagsSetting.setValue(f);
    }

    /**
     * Stores 0 explicitly, which hides the default; afterwards no flag tests true until bits are
     * set again.
     */
    public static int resetFlags() {
        return flagsSetting.setValue(0);
    }

    /**
     * Registers the report channel and returns it, or returns null when no context has been set.
     * The id is fixed on the first call, so a later change to FLAG_HEADSUP keeps the old id. With
     * heads-up set, the importance is IMPORTANCE_HIGH (4) and the id ends in ".IMPORTANCE_4".
     */
    public static NotificationChannel setupErrorReportChannel() {
        final Context context = getApplicationContext();
        if (context == null) return null;
        final int importance =
                (isSetFlags(FLAG_HEADSUP)? NotificationManager.IMPORTANCE_HIGH:
                        NotificationManager.IMPORTANCE_DEFAULT);
        if (CHANNEL_ID == null)
            CHANNEL_ID = getClassName() + ".CHANNEL_ID.IMPORTANCE_"+importance;
        final String channelName = channelNameSetting.getValue();
        final NotificationChannel channel =
                new NotificationChannel(CHANNEL_ID, channelName, importance);
        final NotificationManager manager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
        return channel;
    }

    public static void cancelCallback() {
        callback = null;
    }

    /**
     * Only one callback is kept, so each setup*Notification call replaces the previous one.
     * loadSettingsFromEnv installs one from the environment only while none is registered.
     */
    public static void registerCallback(Callback callback) {
        ErrReport.callback = callback;
    }

    public static void setupMailNotification(String address, String subject) {
        registerCallback(new Mail(address, subject));
    }

    public static void setupMailNotification(Uri uri, String subject) {
       registerCallback(new Mail(uri, subject));
    }

    public static void setupWebNotification(String address) {
        registerCallback(new Web(address));
    }

    public static void setupWebNotification(Uri uri) {
        registerCallback(new Web(uri));
    }

    public static void setupAppNotification(String pkgName, String className) {
        registerCallback(new App(pkgName, className));
    }

    /**
     * Only records the file name and mode; writeNotificationData performs the write when a report
     * is shown.
     */
    public static void setupFileNotification(String fileName, int mode) {
        ErrReport.logFileName = fileName;
        ErrReport.fileMode = mode;
    }

    /**
     * A null tag falls back to the application package name, which needs the context stored by
     * init.
     */
    public static void setupLogcatNotification(String tag) {
        logcatEnabled = true;
        if (tag==null)
            tag = getApplicationContext().getPackageName();
        ErrReport.logcatTag = tag;
    }

    /**
     * Produces the same text as appendLogText with an empty prefix; Mail and the logcat output use
     * it.
     */
    public static String convertLogText(Data data) {
        return appendLogText(data, "");
    }

    /**
     * Detail entries become the extras error1 through errorN, so a count of 7 yields
     * error1..error7 taken from details[0..6]. The time is narrowed to int seconds here, while the
     * URL form keeps the long value.
     */
    public static Intent appendLogExtra(Data data, Intent intent) {
        intent.putExtra("error_code", data.errorCode);
        intent.putExtra("error_time", (int)data.time);
        intent.putExtra("package_name", data.packageName);
        intent.putExtra("manufacturer", data.manufacturer);
        intent.putExtra("model", data.model);
        intent.putExtra("version", data.version);
        int n = 0;
        while (n < data.count) {
            intent.putExtra("error" + ++n, data.details[n - 1]);
        }
        return intent;
    }

    /**
     * Builds the query-parameter form of the same fields for Web reports. When ErrUtil enables
     * addErrLog, a "custom" parameter is always added, and it is empty if the custom log string is
     * null.
     */
    public static Uri.Builder appendLogQueryParameter(Data data, Uri.Builder uriBuilder) {
        uriBuilder.appendQueryParameter("error_code", String.valueOf(data.errorCode));
        uriBuilder.appendQueryParameter("error_time", String.valueOf(data.time));
        uriBuilder.appendQueryParameter("package_name", data.packageName);
        uriBuilder.appendQueryParameter("manufacturer", data.manufacturer);
        uriBuilder.appendQueryParameter("model", data.model);
        uriBuilder.appendQueryParameter("version", data.version);
        for (int n = 0; n < data.count; ++n)
            uriBuilder.appendQueryParameter("error" + (n + 1), data.details[n]);

        if (ErrUtil.isOptionEnable(ErrUtil.addErrLog)){
            final String customText = ErrUtil.callGetErrLogString();
            if (customText != null) {
                uriBuilder.appendQueryParameter("custom", customText);
            } else {
                uriBuilder.appendQueryParameter("custom", "");
            }
        }
        return uriBuilder;
    }

    /**
     * Convenience form that keeps the uri's existing path and query and appends the report
     * parameters.
     */
    public static Uri appendLogQueryParameter(Data data, Uri uri) {
        return appendLogQueryParameter(data, uri.buildUpon()).build();
    }

    /**
     * Watcher loop for start(): it checks once a second for error data and ends only after
     * handling one. An interrupt is ignored and polling continues.
     */
    private static class ReportRetryTask implements Runnable {
        @Override
        public void run() {
            for (; ; ) {
                try {
                    Data data = loadErrorData();
                    if (data!=null) {
                        // handleErrorData ends the process, so the return after it is reached only
                        // if that exit does not happen.
                        handleErrorData(data);
                        return;
                    }
                    Thread.sleep(1000);//１秒間sleep
                }
                catch (InterruptedException e) {
                    // 割り込まれても監視を続ける
                }
            }
        }
    }

    /**
     * Returns true at once when already started. It runs init first; if init fails or has already
     * handled a pending error, it returns false and no watcher starts. Otherwise it launches the
     * watcher thread and writes the start marker to the environment.
     */
    public static boolean start(Context context) {
        if (started) return true;
        boolean b = init(context);
        if (!b) return false;
        Runnable task = new ReportRetryTask();
        (new Thread(task)).start();
        markStartedInEnv();
        started = true;
        return true;
    }

    /**
     * Only the first call does any work; later calls return true. It returns false when
     * ErrUtil.isErrorReportInit rejects ErrUtil.minApiNotif or when a pending error was found and
     * handled; true means nothing was pending. The context is stored before ErrUtil runs, and the
     * settings must exist before loadErrorData because loading applies environment overrides to
     * them.
     */
    public static boolean init(Context context) {
        if (initialized) return true;
        initialized = true;

        if (context==null)
            throw new IllegalArgumentException();
        setApplicationContext(context);

        // Options must be loaded before the ErrUtil.isOptionEnable checks that follow in the
        // report path.
        ErrUtil.setOption();       //オプション値の取得
        final boolean b = ErrUtil.isErrorReportInit(ErrUtil.minApiNotif);
        if (!b)
            return false;

        createSettings();

        Data data = loadErrorData();
        if (data==null)
            return true;
        handleErrorData(data);

       return false;
    }

    /**
     * Opens an explicit activity with ACTION_MAIN, with the report fields attached as extras.
     */
    public static class App implements Callback {

        public int flags = Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK;

        public String package_name = null;

        public String activity = null;

        public App(String package_name, String activity) {
            if (package_name==null || activity==null)
                throw new IllegalArgumentException();
            this.package_name = package_name;
            // A leading '.' makes the name relative: ("pkg", ".Report") becomes "pkg.Report". An
            // empty activity name throws StringIndexOutOfBoundsException here.
            char c = activity.charAt(0);
            if (c=='.')
                activity = package_name+activity;
            this.activity = activity;
        }

        @Override
        public Intent createErrorReportIntent(Data data) {
            if (package_name==null)
                return null;
            if (activity==null)
                return null;
            final Intent intent = new Intent();
            intent.setFlags(flags);
            intent.setAction(Intent.ACTION_MAIN);
            intent.setClassName(package_name, activity);
            appendLogExtra(data, intent);
            return intent;
        }

    }

    /**
     * uri and flags are static, so every Web instance shares the last address given to any
     * constructor.
     */
    public static class Web implements Callback {

        public static int flags = Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK;

        public static Uri uri;

        public Web(String address) {
            if (address==null)
                throw new IllegalArgumentException();
            uri = Uri.parse(address);
        }

        public Web(Uri uri) {
            if (uri==null)
                throw new IllegalArgumentException();
            Web.uri = uri;
        }

        @Override
        public Intent createErrorReportIntent(Data data) {
            if (uri==null)
                return null;

            final Intent intent = new Intent();
            intent.setFlags(flags);
            intent.setAction(Intent.ACTION_VIEW);
            // The report fields are added as query parameters to the configured address, which is
            // then opened with ACTION_VIEW.
            final Uri reportUri = appendLogQueryParameter(data, uri);
            intent.setData(reportUri);
            return intent;
        }

    }

    /**
     * Sends the report text through ACTION_SENDTO; each extra is added only when its value is
     * non-null.
     */
    public static class Mail implements Callback {

        public int flags = Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK;

        public Uri uri = null;

        public String[] addresses = null;

        public String subject = null;

        public Mail(String address, String subject) {
            if (address==null)
                throw new IllegalArgumentException();
            // Uses a bare "mailto:" URI with the recipient passed in EXTRA_EMAIL; a null subject
            // becomes "ErrorReport".
            uri = Uri.parse("mailto:");
            if (addresses==null) addresses = new String[1];
            addresses[0] = address;
            this.subject = (subject!=null)? subject:"ErrorReport";
        }

        /**
         * With a caller URI, addresses stays null, so no EXTRA_EMAIL is added and the recipient
         * comes only from that URI.
         */
        public Mail(Uri uri, String subject) {
            if (uri==null)
                throw new IllegalArgumentException();
            this.uri = uri;
            this.subject = (subject!=null)? subject:"ErrorReport";
        }

        @Override
        public Intent createErrorReportIntent(Data data) {
            if (uri==null)
                return null;

            final Intent intent = new Intent();
            intent.setFlags(flags);
            intent.setAction(Intent.ACTION_SENDTO);
            intent.setData(uri);
            final String text = convertLogText(data);

            if (addresses!=null)
                intent.putExtra(Intent.EXTRA_EMAIL, addresses);
            if (subject!=null)
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            if (text!=null)
                intent.putExtra(Intent.EXTRA_TEXT, text);
            return intent;
        }

    }

    /**
     * Every context lookup in this class reads this value, including the ones for notifications,
     * files and the home intent.
     */
    public static void setApplicationContext(Context context) {
        appContext = context;
    }

    /**
     * Tries up to three ways to end the process. When ErrUtil's newer finish methods apply and the
     * app is in the foreground or background, it may go home, throw or send SIGKILL, depending on
     * ErrUtil.useOldFinMethodsPartly. If the process is still running after that, Android 9 and
     * lower go home unless FLAG_NO_START_HOME is set and then call System.exit(0). Android 10 and
     * later send SIGKILL only after start; before that they throw RuntimeException to the caller.
     */
    private static void exitProcess() {
        // 通常はプロセスを終了させるため、このメソッドから戻らない
        if(ErrUtil.isNewFinishMethods(ErrUtil.minApiNewFinMethods)){
            final int status = ErrUtil.isAppStatus();
            if (status == ErrUtil.APPSTATUS_FOREGROUND || status == ErrUtil.APPSTATUS_BACKGROUND) {
                boolean kill = true;
                if (status == ErrUtil.APPSTATUS_FOREGROUND) {
                    // 0 goes home and then kills; 1 throws when a notification or report screen
                    // was already shown and otherwise goes home; 2 always throws; any other value
                    // skips the kill.
                    switch (ErrUtil.useOldFinMethodsPartly) {
                        case 0:
                            goToHome();
                            break;
                        case 1:
                            if (notificationShown) {
                                throw new RuntimeException();
                            }
                            goToHome();
                            break;
                        case 2:
                            throw new RuntimeException();
                        default:
                            kill = false;
                            break;
                    }
                }
                if (kill)
                    android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_KILL);
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (!isSetFlags(FLAG_NO_START_HOME))
                goToHome();
            System.exit(0);
            return;
        }
        // Before start has finished, a RuntimeException propagates back through handleErrorData to
        // its caller instead of a kill signal being sent.
        if (!started) throw new RuntimeException();
        android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_KILL);
    }

    /**
     * True only when every bit of f is set: with 0x0D, isSetFlags(0x05) is true but
     * isSetFlags(0x03) is false.
     */
    public static boolean isSetFlags(int f) {
        int n = flagsSetting.getValue();
        return ((n&f)==f);
    }

    /**
     * Launches the home screen from the application context, which requires FLAG_ACTIVITY_NEW_TASK
     * because no activity is involved.
     */
    private static void goToHome() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        getApplicationContext().startActivity(intent);
    }

    /**
     * Appends fixed lines to text: code, formatted time, package, manufacturer, model and version,
     * then details 0 through 6. The data must therefore hold at least seven details; createData
     * supplies exactly seven. The custom log line is added only when addErrLog is enabled.
     */
    public static String appendLogText(Data data, String text) {
        final Format format = new SimpleDateFormat("yyyy'/'MM'/'dd' 'HH':'mm':'ss");
        text += "ErrorCode = " + data.errorCode + "\n";
        // time is in seconds, so it is multiplied by 1000 for the formatter, which uses the
        // default time zone.
        text += format.format(data.time * 1000) + "\n";
        text += data.packageName + "\n";
        text += data.manufacturer + "\n";
        text += data.model + "\n";
        text += data.version + "\n";
        text += data.details[0] + "\n";
        text += data.details[1] + "\n";
        text += data.details[2] + "\n";
        text += data.details[3] + "\n";
        text += data.details[4] + "\n";
        text += data.details[5] + "\n";
        text += data.details[6] + "\n";
        if (ErrUtil.isOptionEnable(ErrUtil.addErrLog)){
            final String customLog = ErrUtil.callGetErrLogString();
            text += ((customLog!=null)? customLog :"")+"\n";
        }
        return text;
    }

    /**
     * Does nothing until setupLogcatNotification has enabled it, then writes the whole report at
     * error level under logcatTag.
     */
    public static void logcatNotificationData(Data data) {
        if (!logcatEnabled) return;
        Log.e(logcatTag, convertLogText(data));
    }

    public static boolean writeLogFile(String fileName, Data data) {
        return writeTextFile(fileName, appendLogText(data, ""));
    }

    /**
     * Writes to each location selected by fileMode; a mode of 0x3 writes both. It returns false
     * when no file name is set and true when no mode bit is set; otherwise it returns true only if
     * every selected write succeeded.
     */
    public static boolean writeNotificationData(Data data) {
        if (logFileName==null)
            return false;

        boolean a = true;
        if ((ErrReport.fileMode & FILEMODE_PUBLICDIR) != 0)
            a = writePublicDirLogFile(logFileName, data);

        boolean b = true;
        if ((ErrReport.fileMode & FILEMODE_SDCARD) != 0)
            b = writeSDCardLogFile(logFileName, data);
        return (a && b);
    }

    /**
     * Called from init after the ErrUtil check. It replaces any earlier settings objects, so
     * values stored before it are not kept.
     */
    private static void createSettings(){
        flagsSetting = new FlagsSetting();
        titleSetting = new TitleSetting();
        textSetting = new TextSetting();
        bigTextSetting = new BigTextSetting();
        notificationIdSetting = new NotificationIdSetting();
        summaryIdSetting = new SummaryIdSetting();
        channelNameSetting  =new  ChannelNameSetting();
    }

    /**
     * Builds the path in the app-specific external Documents directory, which getExternalFilesDir
     * may return as null when storage is unavailable. The file name is appended after a separator.
     */
    public static boolean writePublicDirLogFile(String name, Data data) {
        if (name==null) return false;
        final Context context = getApplicationContext();
        if (context==null) return false;
        final File dirFile = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (dirFile==null) return false;
        String dir = dirFile.toString();
        if (dir==null) return false;
        name = dir + File.separator + name;
        // Bit 0x10000 of the error-data flags is the same bit loadSettingsFromEnv uses to enable
        // logcat output, so the target path is logged as well.
        if ((ErrReport.flags & 0x10000)!=0)    // logcat出力指定
            Log.e(logcatTag, name);
        return writeLogFile(name, data);
    }

    /**
     * Writes the file directly under the primary external storage directory.
     */
    public static boolean writeSDCardLogFile(String name, Data data) {
        if (name==null) return false;
        String dir = Environment.getExternalStorageDirectory().getPath();
        if (dir==null) return false;
        name = dir + File.separator + name;
        if ((ErrReport.flags & 0x10000)!=0)    // logcat出力指定
            Log.e(logcatTag, name);
        return writeLogFile(name, data);
    }

    public static boolean writeTextFile(String fileName, String text) {
        return writeTextFile(new File(fileName), text);
    }

    /**
     * Truncates any existing file (append is false) and encodes the text as UTF-8; closing the
     * writer flushes its buffer before the stream is closed. Any exception is printed and the
     * method returns false.
     */
    public static boolean writeTextFile(File file, String text) {
        try (FileOutputStream out = new FileOutputStream(file, false)) {
            BufferedWriter writer
                = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
            writer.write(text);
            writer.close();
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shows a long toast only while the app is in the foreground. The message is the custom one
     * from ErrUtil when useCustomToast yields non-empty text; nothing is shown when it yields
     * null; otherwise a built-in Japanese or English notice is chosen by locale.
     */
    private static void showToast(){

        final int status = ErrUtil.isAppStatus();
        if (status == ErrUtil.APPSTATUS_DEFAULT || status == ErrUtil.APPSTATUS_BACKGROUND){
            return ;
        }

        final Context context = getApplicationContext();
        if (context==null) return;
        // 監視スレッドから呼ばれる場合はLooperを用意する
        if (started)
            Looper.prepare();

        String systemMessage = "";

        if(ErrUtil.isOptionEnable(ErrUtil.useCustomToast)) {
            systemMessage = ErrUtil.callGetCustomToastMessage();
        }

        if (systemMessage == null)
            return;

        if (!systemMessage.equals(""))
            Toast.makeText(context, systemMessage, Toast.LENGTH_LONG).show();
        else {
            final Locale locale = Locale.getDefault();
            if (locale == null) return;
            final String languageCode = locale.getLanguage();// 言語コードの取得
            if (languageCode == null) return;

            String message = "";
            switch (languageCode) {
                case "ja":
                    message = "セキュリティエラーが発生しました。\n通知を有効に設定してください。";
                    break;
                default:
                    message = "A security error has occurred.\nPlease enable notification.";
                    break;
            }
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Requests a synthetic report with error code 1.
     */
    public static void forceNotify() {
        forceNotify(1);
    }

    /**
     * Takes effect only when loadErrorData runs afterwards, which the watcher thread from start
     * does once a second. The code is stored before the flag, so a reader that sees forced also
     * reads the new code.
     */
    public static void forceNotify(int errorCode) {
        forcedErrorCode = errorCode;
        forced = true;
    }

    /**
     * Supplies the prefix for every environment variable name and for the channel and group keys;
     * a null className falls back to the default on first use.
     */
    public static String getClassName(){
        if(className == null)
            className = "util001.notification.ErrReport";
        return className;
    }

    /**
     * Writes the file and logcat output first, then decides how to present the report. When
     * ErrUtil.isNewNotification applies, the app state decides: the default state shows nothing;
     * in the foreground the report may open directly (useDirectNotif), or a toast is shown when
     * notifications are off and useToast is set; in the background it posts only with
     * useBackGroundNotif. Any exception is printed and swallowed so the exit still follows.
     */
    private static void showNotification(Data data, Intent intent) {
        try {
            writeNotificationData(data);
            logcatNotificationData(data);

            final Context context = getApplicationContext();

            final boolean b = ErrUtil.isNewNotification(ErrUtil.minApiNewNotif);
            if (b) {
                switch (ErrUtil.isAppStatus()) {
                    case ErrUtil.APPSTATUS_DEFAULT: return;
                    case ErrUtil.APPSTATUS_FOREGROUND: {
                        if (ErrUtil.isOptionEnable(ErrUtil.useDirectNotif)) {
                            notificationShown = true;
                            startReportActivity(intent);
                            return;
                        }
                        if (!ErrUtil.isNotification()) {
                            if(ErrUtil.isOptionEnable(ErrUtil.useToast)){
                                showToast();
                                return;
                            }
                            notificationShown = true;
                        }
                        break;
                    }
                    case ErrUtil.APPSTATUS_BACKGROUND: {
                        if (!ErrUtil.isOptionEnable(ErrUtil.useBackGroundNotif))
                            return;
                        break;
                    }
                }
            }

            // FLAG_NO_NOTIFICATION suppresses posting, but the file and logcat output above has
            // already happened.
            if (isSetFlags(FLAG_NO_NOTIFICATION)) return;
            boolean group = isSetFlags(FLAG_GROUP);
            final boolean isBigText = isSetFlags(FLAG_BIGTEXT);
            final boolean overwrite = isSetFlags(FLAG_OVERWRITE);
            // The heads-up flag takes effect through the channel importance chosen in
            // setupErrorReportChannel.
            isSetFlags(FLAG_HEADSUP);
            final boolean noClear = isSetFlags(FLAG_NO_CLEAR);

            // 上書き時はグループ化しない
            if (overwrite) {
                group = false;
            }

            if (smallIconId == 0) {
                smallIconId = android.R.drawable.ic_dialog_alert;
            }

            NotificationManager manager;
            Notification.Builder builder;
            Notification notification;
            String title;
            final String text;

            // Must run before the builders because CHANNEL_ID is assigned on its first call.
            setupErrorReportChannel();
            final String groupKey = getClassName() + ".GROUP_KEY";

            // In group mode, a summary notification is posted first under summaryId, and the
            // individual notification joins the same group key.
            if (group) {
                builder = new Notification.Builder(context, CHANNEL_ID);
                builder.setSmallIcon(smallIconId);
                builder.setAutoCancel(true);
                title = titleSetting.getValue();
                if (title != null) {
                    builder.setContentTitle(title);
                }
                builder.setGroupSummary(true);
                builder.setGroup(groupKey);
                notification = builder.build();
                notification.visibility = visibility;
                if (noClear) {
                    notification.flags |= Notification.FLAG_NO_CLEAR;
                }
                final int summaryId = summaryIdSetting.getValue();
                manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(summaryId, notification);
            }
            // Build individual notification.
            builder = new Notification.Builder(context, CHANNEL_ID);
            builder.setSmallIcon(smallIconId);
            builder.setAutoCancel(true);
            title = titleSetting.getValue();
            if (title != null) builder.setContentTitle(title);
            text = textSetting.getValue();
            if (text != null) builder.setContentText(text);
            // Android 12 (S) and later require an explicit mutability flag, so FLAG_IMMUTABLE is
            // added there. FLAG_UPDATE_CURRENT with request code 0 makes the pending intent carry
            // the latest report extras.
            if (intent != null) {
                PendingIntent pendingIntent;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    } else {
                        pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    }
                if (pendingIntent != null) {
                    builder.setContentIntent(pendingIntent);
                }
            }
            if (isBigText) {
                String bigText = bigTextSetting.getValue();
                if (bigText == null)
                    bigText = textSetting.getValue();
                Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
                if (title != null)
                    bigTextStyle.setBigContentTitle(title);
                bigTextStyle.bigText(bigText);
                builder.setStyle(bigTextStyle);
            }
            builder.setGroup(groupKey);
            builder.setShowWhen(true);
            builder.setWhen(System.currentTimeMillis());

            notification = builder.build();
            notification.visibility = visibility;
            if (noClear) {
                    notification.flags |= Notification.FLAG_NO_CLEAR;
            }

            // With overwrite, the fixed id replaces the previous report; otherwise a fresh random
            // id keeps earlier reports visible.
            final int notificationId = notificationIdSetting.generateId(overwrite);
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(notificationId, notification);

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the report target through a chooser while the app is in the foreground, clearing its
     * task. A missing handler is ignored. The two-second sleep delays the exitProcess call that
     * follows in handleErrorData.
     */
    private static void startReportActivity(Intent intent){
        if(intent==null){
            return;
        }

        final int status = ErrUtil.isAppStatus();
        if (status == ErrUtil.APPSTATUS_DEFAULT || status == ErrUtil.APPSTATUS_BACKGROUND) return;

        final Context context = getApplicationContext();
        if (context==null) return ;

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Intent chooserIntent = Intent.createChooser(intent, "ErrorNotifChooser");            //ユーザーが選択可能な状態に投げる為
        if (chooserIntent == null) return;
        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);

        try {
            context.startActivity(chooserIntent);
        }catch (ActivityNotFoundException exception){
            // intentでエラー発生したときは何もしない
        }

        try {
            Thread.sleep( 2000);
        } catch (InterruptedException e) {
            //何もしない
        }
    }

    /**
     * Both branches end in exitProcess followed by System.exit(1), which covers the paths where
     * exitProcess returns. Without a callback intent nothing is shown or written.
     */
    private static void handleErrorData(Data data) {
        final Intent intent = createCallbackIntent(data);
        if (intent == null) {
            exitProcess();
            System.exit(1);
            return;
        }
        showNotification(data, intent);
        exitProcess();
        System.exit(1);
    }

    /**
     * Any exception from the callback becomes null, which handleErrorData treats as no report
     * target.
     */
    private static Intent createCallbackIntent(Data data) {
        try {
            Callback callback = ErrReport.callback;
            if (callback == null) return null;
            return callback.createErrorReportIntent(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A forced report takes priority over environment data. Settings are loaded only after
     * parsing, because parseErrorData sets the flags field that loadSettingsFromEnv reads.
     */
    private static Data loadErrorData() {
        if (forced)
            return createData(forcedErrorCode);
        final Data data = loadErrorDataFromEnv();
        if (data != null)
            loadSettingsFromEnv();
        return data;
    }

    private static Data loadErrorDataFromEnv() {
        final String text = getEnvVar(getClassName() + ".ERRORDATA");
        if (text==null)
            return null;
        return parseErrorData(text);
    }

    /**
     * Applies optional overrides from environment variables named after the class, such as
     * "<class>.NOTIFICATION.TITLE". Empty values are ignored, flags are read as hex and ids as
     * decimal, and a parsed 0 is ignored. A malformed number throws NumberFormatException.
     */
    private static void loadSettingsFromEnv() {
        String text;

        text = getEnvVar(getClassName() + ".NOTIFICATION.FLAGS");
        if (text != null && text.length() != 0) {
            final int notificationFlags = Integer.parseInt(text, 16);
            if (notificationFlags != 0)
                flagsSetting.setValue(notificationFlags);
        }

        String title = getEnvVar(getClassName() + ".NOTIFICATION.TITLE");
        if (title != null && title.length() != 0) {
            titleSetting.setValue(title);
        }

        String text2 = getEnvVar(getClassName() + ".NOTIFICATION.TEXT");
        if (text2 != null && text2.length() != 0) {
            textSetting.setValue(text2);
        }

        text = getEnvVar(getClassName() + ".NOTIFICATION.BIGTEXT");
        if (text != null && text.length() != 0) {
            bigTextSetting.setValue(text);
        }

        text = getEnvVar(getClassName() + ".NOTIFICATION.NOTIFICATIONID");
        if (text != null && text.length() != 0) {
            final int notificationId = Integer.parseInt(text);
            if (notificationId != 0)
                notificationIdSetting.setValue(notificationId);
        }

        text = getEnvVar(getClassName() + ".NOTIFICATION.SUMMARYID");
        if (text != null && text.length() != 0) {
            final int summaryId = Integer.parseInt(text);
            if (summaryId != 0)
                summaryIdSetting.setValue(summaryId);
        }

        text = getEnvVar(getClassName() + ".NOTIFICATION.CHANNELNAME");
        if (text != null && text.length() != 0) {
            channelNameSetting.setValue(text);
        }

        // 0x1:メール, 0x2:Web, 0x4:アプリ で通知
        if(callback == null) {
            // Mail wins over Web and App when several bits are set. A missing address, package or
            // activity variable reaches a constructor that throws IllegalArgumentException.
            if ((flags & 0x1) != 0) {
                setupMailNotification(getEnvVar(getClassName() + ".MAIL.ADDRESS"),
                        getEnvVar(getClassName() + ".MAIL.SUBJECT"));
            } else if ((flags & 0x2) != 0) {
                setupWebNotification(getEnvVar(getClassName() + ".WEB.ADDRESS"));
            } else if ((flags & 0x4) != 0) {
                setupAppNotification(getEnvVar(getClassName() + ".APP.PACKAGENAME"),
                        getEnvVar(getClassName() + ".APP.ACTIVITY"));
            }
        }

        // 0x100:SDカード, 0x200:パブリックディレクトリへログファイルを書き込む
        final int mode = ((flags & 0x100) != 0 ? FILEMODE_SDCARD : 0)
                | ((flags & 0x200) != 0 ? FILEMODE_PUBLICDIR : 0);
        // For example, flags 0x300 gives mode FILEMODE_SDCARD|FILEMODE_PUBLICDIR = 0x3.
        if (mode != 0)
            setupFileNotification(getEnvVar(getClassName() + ".FILE.LOG_FILENAME"), mode);
        // 0x10000:logcatへ出力
        if ((flags & 0x10000) == 0)
            return;
        setupLogcatNotification(null);
    }

    /**
     * Parses records of the form "<hex id>:<decimal length>:<value>" followed by one separator
     * character; "1:3:123;" sets errorCode to 123 and consumes all eight characters. The separator
     * is needed even after the last record. Parsing stops at the end of the text, at a missing
     * colon or at a negative length, and unknown ids are skipped.
     */
    private static Data parseErrorData(String text) {
        final Data data = new Data();
        String detailText = null;
        for (; ;) {
            if (text.length()==0) break;
            final int bgn = text.indexOf(':');
            if (bgn<0) break;
            final String idText = text.substring(0, bgn);
            text = text.substring(bgn+1);
            // Ids are hex, so the flags record 0x100 appears as "100", while lengths are decimal.
            final int id = Integer.parseInt(idText, 16);
            final int end = text.indexOf(':');
            if (end<0) break;
            final String sizeText = text.substring(0, end);
            text = text.substring(end+1);
            final int size = Integer.parseInt(sizeText);
            if (size<0) break;
            final String value = text.substring(0, size);
            text = text.substring(size+1);

            switch (id) {
            case 0x01:
                data.errorCode = Integer.parseInt(value);
                continue;
            case 0x02:
                data.time = Integer.parseInt(value);
                continue;
            case 0x03:
                data.count = Integer.parseInt(value);
                continue;
            case 0x04:
                detailText = value;
                continue;
            case 0x10:
                data.packageName = value;
                continue;
            case 0x11:
                data.manufacturer = value;
                continue;
            case 0x12:
                data.model = value;
                continue;
            case 0x13:
                data.version = value;
                continue;
            case 0x14:
                data.fingerprint = value;
                continue;
            case 0x100:
                flags = Integer.parseInt(value, 16);
                continue;
            default:
                continue;
            }
        }
        // Record 0x04 holds all details as one string with each entry ended by '\n', and count
        // entries are split off in order; "a\nb\n" with a count of 2 gives {"a","b"}.
        data.details = new String[data.count];
        for (int n = 0; n<data.count; ++n) {
            int end = detailText.indexOf('\n');
            data.details[n] = detailText.substring(0, end);
            detailText = detailText.substring(end+1);
        }
        return data;
    }

    /**
     * Builds a report for forceNotify with the current time in seconds and device fields from
     * Build. It creates seven details so that appendLogText can read all of them. The first detail
     * is a fixed string; the rest are three random 8-digit hex groups joined by '-'.
     */
    private static Data createData(int errorCode) {
        final Data data = new Data();
        data.time = System.currentTimeMillis() / 1000;
        data.errorCode = errorCode;
        data.count = 7;
        data.details = new String[data.count];
        final Random random = new Random();
        for (int n = 0; n<data.count; ++n) {
            if (n==0)
                data.details[n] = "000f4240-012C9985-00000000";
            else
                data.details[n] = String.format("%08x", random.nextInt())
                    + "-" + String.format("%08x", random.nextInt())
                    + "-" + String.format("%08x", random.nextInt());
        }
        // Needs the context stored by init.
        data.packageName = ErrReport.getApplicationContext().getPackageName();
        data.manufacturer = Build.MANUFACTURER;
        data.model = Build.MODEL;
        data.version = Build.VERSION.RELEASE;
        data.fingerprint = Build.FINGERPRINT;
        return data;
    }
}
