/*
 * Decides which login dialog builder, if any, to show for a book, and checks whether the app is
 * visible with the screen on. With no stored token, buildLoginDialog returns a plain login prompt.
 * With a token, it picks that prompt, an account-switch prompt or null, based on the book's volume
 * value, the login state and the build variant. isScreenOnInForeground first checks the
 * foreground: by process importance when AndroidDeviceInfo.isEnabled() is true, otherwise by the
 * top running task. It then checks the screen state.
 */
package jp.galnorex.kreader.android.epub.support;

import jp.galnorex.kreader.android.epub.R;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;

import java.util.List;

import app.bookshelf.ui.BookInfoSource;
import app.dialog.DialogUtils;
import jp.galnorex.kreader.android.epub.auth.AdditionalLoginActivity;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import app.auth.token.TokenStore;

public abstract class LoginPrompts {
    private static void openLoginActivity(Context context) {
        context.startActivity(new Intent(context, AdditionalLoginActivity.class));
    }

    public static AlertDialog.Builder buildLoginDialog(final Context context, final BookInfoSource data) {
        // When data is present, a null volume or page total returns null early, before the token
        // is read or any dialog is built.
        if (data != null) {
            Integer volume = data.getVolume();
            if (volume == null) return null;
            Integer pageTotal = data.getPageTotal();
            if (pageTotal == null) return null;
        }

        AlertDialog.Builder result = null;
        final TokenStore tokenStore = new TokenStore(context);
        boolean isLogin = tokenStore.hasToken();
        // The plain prompt: OK starts login through AppInitializer, and Cancel just closes the
        // dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(2131756461);
        dialog.setMessage(2131756460);
        dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                AppInitializer.startLoginActivity(context);
            }
        });
        dialog.setNegativeButton(R.string.button_cancel, null);
        // With no token the plain prompt is returned whatever data holds, even when data is null.
        if (isLogin == false) {
            return dialog;
        }

        boolean isNicoOnlyLogin = LoginState.isNicoLoginOnly(context);
        // This prompt cannot be cancelled by back or outside touch, and its message depends on
        // which single login is active. OK opens AdditionalLoginActivity only when no book
        // downloads are unfinished; otherwise it shows a simple dialog instead.
        AlertDialog.Builder switchDialog = new AlertDialog.Builder(context)
                .setCancelable(false)
                .setMessage(isNicoOnlyLogin ? R.string.kreader_dialog_message_nico_to_bw_login_error
                        : R.string.kreader_dialog_message_bw_to_nico_login_error)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        boolean hasUnfinished = BookDownloadManager.hasUnfinishedBooks();
                        if (hasUnfinished) {
                            DialogUtils.showSimple(context);
                        } else {
                            openLoginActivity(context);
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, null);

        // Only the values 1 and 2 pick a dialog; any other value gives null
        if (data == null) {
            return result;
        }
        // Volume 1 picks a dialog only when isNicoLoginOnly holds, and the build variant then
        // chooses the switch prompt or the plain one.
        if (data.getVolume() == 1) {
            final boolean isNicoOnly = LoginState.isNicoLoginOnly(context);
            if (isNicoOnly) {
                result = BuildVariant.isBwBuild() ? switchDialog : dialog;
            }
        }

        // Any volume other than 2 returns what the volume-1 check gave. Example: token stored,
        // volume 2, isBwLoginOnly true, isBwBuild false gives the plain prompt; volume 3 gives
        // null.
        if (data.getVolume() != 2) {
            return result;
        }
        if (LoginState.isBwLoginOnly(context) == false) {
            return result;
        }
        return BuildVariant.isBwBuild() ? switchDialog : dialog;
    }

    public static boolean isScreenOnInForeground(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        boolean isInForeground;
        if (AndroidDeviceInfo.isEnabled()) {
            isInForeground = isAppInForeground(context);
        } else {
            // Compares the package of the top task with this app's package
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Reads only the first running task and compares its top activity's package with the
            // application's package.
            String currentName = TaskInfoUtil.getTopActivity(activityManager.getRunningTasks(1).get(0)).getPackageName();
            isInForeground = currentName.equals(context.getApplicationContext().getPackageName());
        }

        // Being in the foreground is not enough; the result is false while the screen is off.
        if(isInForeground) {
            return powerManager.isScreenOn();
        }
        return false;
    }

    /**
     * Checks whether this app's process runs in the foreground.
     *
     * @param context
     * @return true if the process named after this package has foreground importance
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // A null process list counts as not in the foreground.
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only a process whose name equals the package name exactly is considered; other
            // processes are skipped.
            if (!appProcess.processName.equals(packageName)) continue;

            int appStatus = appProcess.importance;
            // Any other importance level does not count, and the loop moves on.
            if (appStatus == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                if (KReaderLog.enabled) KReaderLog.debug("KreaderActivity isForeGroundMyApp true");
                return true;
            }
        }
        return false;
    }

}
