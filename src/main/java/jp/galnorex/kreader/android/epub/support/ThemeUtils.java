/*
 * Reads and applies the app's light or dark theme choice, and reports a few facts about the
 * running app. The ThemeMode2 value stored in AppPreferences drives getThemeModeName, which turns
 * it into one of the MODE_ strings. It also drives applyThemeMode, which sets AppCompatDelegate's
 * process-wide default night mode. createThemedContext, and isDarkMode below Android 11, read that
 * default back, so they follow the user's choice only after applyThemeMode has run. The remaining
 * methods return the cached version name and check whether an activity is the top of the running
 * task.
 */
package jp.galnorex.kreader.android.epub.support;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import androidx.appcompat.app.AppCompatDelegate;

public abstract class ThemeUtils {
    public static String MODE_DEVICE = "device";
    public static String MODE_LIGHT = "light";
    public static String MODE_DARK = "dark";

    /**
     * Set on the first successful lookup and never cleared afterwards, so later calls skip the
     * PackageManager.
     */
    private static String cachedVersionName;

    public static String getVersionName(Context context) {
        if (cachedVersionName != null) {
            return cachedVersionName;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            cachedVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup returns an empty string without caching it, so the next call tries
            // again.
            return "";
        }
        return cachedVersionName;
    }

    /**
     * Takes the first entry of getRunningTasks(1) and returns the class name of that task's top
     * activity, as resolved by TaskInfoUtil.
     */
    public static String getCurrentClassName(Activity activity) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo runningTaskInfo = manager.getRunningTasks(1).get(0);
        ComponentName currentActivity = TaskInfoUtil.getTopActivity(runningTaskInfo);
        return currentActivity.getClassName();
    }

    public static String getThemeModeName(Context context) {
        ThemeMode2 themeMode = AppPreferences.getChooseThemeMode(context);
        switch (themeMode) {
            case DARK_MODE:
                return MODE_DARK;
            case LIGHT_MODE:
                return MODE_LIGHT;
            // DEVICE_SETTINGS and any other ThemeMode2 value map to MODE_DEVICE.
            default:
                return MODE_DEVICE;
        }
    }

    public static Context createThemedContext(Context context) {
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        // Force the night bits of uiMode to match the app-wide night mode setting
        switch (AppCompatDelegate.getDefaultNightMode()) {
            case AppCompatDelegate.MODE_NIGHT_NO:
                // Only the night bits change; the type bits are kept. For example, with
                // MODE_NIGHT_YES on a device in light mode, UI_MODE_NIGHT_NO is masked out and
                // UI_MODE_NIGHT_YES is ORed in, while UI_MODE_TYPE_NORMAL stays.
                config.uiMode = (resources.getConfiguration().uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                        | Configuration.UI_MODE_NIGHT_NO;
                break;
            case AppCompatDelegate.MODE_NIGHT_YES:
                config.uiMode = (resources.getConfiguration().uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                        | Configuration.UI_MODE_NIGHT_YES;
                break;
            // Follow-system, or any other default, copies the device's own uiMode unchanged.
            default:
                config.uiMode = resources.getConfiguration().uiMode;
                break;
        }

        return context.createConfigurationContext(config);
    }

    /**
     * 현재 Activity 가 최상단 Activity 인지 여부 반환
     */
    public static boolean isCurrentActivity(Activity activity) {
        String currentClassName = getCurrentClassName(activity);
        KReaderLog.info("currentClassName          : " + currentClassName);
        if (EpubTextUtils.isNullOrEmpty(currentClassName)) {
            return false;
        }
        // Compares fully qualified class names, so any instance of the same activity class on top
        // of the task counts as current.
        if (currentClassName.equals(activity.getClass().getName())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 현재 앱의 다크모드 여부 반환
     */
    public static boolean isDarkMode(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // Below Android 11 the answer comes from AppCompat's default night mode, and the
        // configuration's night bits are consulted only when that default is neither yes nor no.
        // From Android 11 on, the check is handed to NightModeUtils with this context's
        // configuration.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            int nightMode = AppCompatDelegate.getDefaultNightMode();
            if (nightMode == AppCompatDelegate.MODE_NIGHT_YES) {
                return true;
            }

            if (nightMode == AppCompatDelegate.MODE_NIGHT_NO) {
                return false;
            } else {
                return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES;
            }
        } else {
            return NightModeUtils.isNightMode(configuration);
        }
    }

    /**
     * No default branch, so any other ThemeMode2 leaves the current default night mode unchanged.
     */
    public static void applyThemeMode(Context context) {
        // setDefaultNightMode applies across the process, so every AppCompat activity picks up the
        // change, not only the one owning this context.
        ThemeMode2 themeMode = AppPreferences.getChooseThemeMode(context);
        switch (themeMode) {
            case DARK_MODE:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case LIGHT_MODE:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case DEVICE_SETTINGS:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }
    }
}
