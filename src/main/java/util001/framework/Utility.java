/*
 * Reports whether the app's own process is in the foreground, and can send the user to the home
 * screen. isAppStatus asks findCurrentProcess, which gets the ActivityManager and scans the
 * running processes for one whose name equals the package name, then reads that process's
 * importance. Both public methods return early on a null context.
 */
package util001.framework;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import java.util.Iterator;

/**
 * 定数 ユーティリティクラス.
 */
public class Utility {

    /** デフォルト. */
    public static final int APPSTATUS_DEFAULT = 0;

    /** フォアグランド. */
    public static final int APPSTATUS_FOREGROUND = 1;

    /** バックグランド. */
    public static final int APPSTATUS_BACKGROUND = 2;

    /**
     * ActivityManager のインスタンスを取得します。
     *
     * @param context
     *            メイン アクティビティ等のコンテキスト
     * @return アクティビティ マネージャ
     */
    private static ActivityManager getActivityManager(Context context) {
        return (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * 現在実行しているプロセス情報を取得します。
     * <p>
     * 現在実行しているプロセスが存在しない場合は null を返却します。
     * </p>
     *
     * @param context
     *            メイン アクティビティ等のコンテキスト
     * @return プロセス情報
     */
    private static ActivityManager.RunningAppProcessInfo findCurrentProcess(
            Context context) {
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = getActivityManager(
                context).getRunningAppProcesses().iterator();
        while (iterator.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = iterator.next();
            // Only a process name exactly equal to the package name matches, so a process whose
            // name adds a suffix to the package name is skipped.
            if (info.processName.equals(context.getPackageName())) {
                return info;
            }
        }
        // No match yields null, which isAppStatus reports as APPSTATUS_BACKGROUND.
        return null;
    }

    /**
     * フォアグランドで実行されていれば APPSTATUS_FOREGROUND を、
     * それ以外は APPSTATUS_BACKGROUND を返します。
     *
     * @param context
     *            アプリケーションのコンテキスト
     * @return アプリケーションのステータス
     */
    public static int isAppStatus(final Context context) {
        if (context == null) {
            // A null context gives APPSTATUS_DEFAULT (0), a value distinct from both foreground
            // and background.
            return APPSTATUS_DEFAULT;
        }
        boolean foreground = false;
        ActivityManager.RunningAppProcessInfo procInfo = findCurrentProcess(context);
        if (procInfo == null) {
            return APPSTATUS_BACKGROUND;
        }
        // Only IMPORTANCE_FOREGROUND sets the flag; every other importance level, including
        // visible, ends as APPSTATUS_BACKGROUND.
        switch (procInfo.importance) {
        case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
            foreground = true;
        }
        if (foreground) {
            return APPSTATUS_FOREGROUND;
        } else {
            return APPSTATUS_BACKGROUND;
        }
    }

    /**
     * ホーム画面を起動する.
     *
     * @param context
     *            context
     */
    public static void startHome(final Context context) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);

        intent.addCategory(Intent.CATEGORY_HOME);

        // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when the context is not an Activity,
        // such as an application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

}
