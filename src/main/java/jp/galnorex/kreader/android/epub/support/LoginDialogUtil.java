/*
 * Shows one shared login-status alert, tracks which activity classes have one open, and wipes
 * account data on logout. State is static, so the single `loginDialog` and the
 * `shownDialogClasses` list are shared across every caller in the process.
 * `showMessageDialogWithListener` closes any earlier dialog through `dismissLoginDialog` before
 * storing and showing the new one. For codes "01" and "02" it records the activity class name,
 * which blocks further dialogs for that class until the dialog is dismissed or its default button
 * is pressed.
 */
package jp.galnorex.kreader.android.epub.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.ArrayList;

import app.db.NonDrmBookDao;
import app.db.DatabaseHelper;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import app.dialog.SyncConfirmPrefs;
import app.valvizo.ReflectFile;
import util001.framework.init.AppStrings;

public abstract class LoginDialogUtil {
    /**
     * Most recently shown dialog. It is null when none is showing or after `dismissLoginDialog`
     * has run.
     */
    private static Dialog loginDialog = null;
    /**
     * Holds activity class names, not instances, so a new instance of the same activity class is
     * also blocked while its name is listed.
     */
    private static ArrayList shownDialogClasses;

    static {
        LoginDialogUtil.shownDialogClasses = new ArrayList();
    }

    public static void dismissLoginDialog() {
        Dialog d = LoginDialogUtil.loginDialog;
        if(d == null) {
            return;
        }
        try {
            // The catch covers the `IllegalArgumentException` thrown when the dialog's window is
            // no longer attached, for example after its activity was destroyed. The field is
            // cleared either way.
            d.dismiss();
        }
        catch(IllegalArgumentException e) {
            KReaderLog.info("dismissLoginDialog() : not attached to window manager but ignored.");
        }
        LoginDialogUtil.loginDialog = null;
    }

    public static void logout(Context context) {
        // Session logout and app data reset run before the local database and files are wiped.
        AppInitializer.logout(context);
        AppInitializer.resetAppData(context);

        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {
            NonDrmBookDao dao = new NonDrmBookDao(dbHelper.getWritableDatabase());
            // The finally block closes the helper even when the delete throws.
            dao.deleteAll2();
        }
        finally {
            dbHelper.close();
        }

        // Directory of the non-DRM books, derived from the stored path
        String x = sp.getString("nonDrmBookFilePath", "");
        // With no stored path, the default is external files plus the non-DRM directory. A path
        // not ending in "files" gets the package directory appended instead. Otherwise the non-DRM
        // directory is appended directly.
        if(EpubTextUtils.isNullOrEmpty(x)) {
            x = FileUtil.getExternalFilesPath(context) + AppStrings.NON_DRM_BOOK_DIR;
        }
        else if(!x.endsWith("files")) {
            x += AppStrings.PACKAGE_DIR_PREFIX + context.getPackageName() + AppStrings.PACKAGE_DIR_SUFFIX;
        }
        else {
            x += AppStrings.NON_DRM_BOOK_DIR;
        }
        ReflectFile nonDrmPath = new ReflectFile(x);

        if(nonDrmPath.exists()) {
            FileUtil.deleteRecursively(nonDrmPath);
        }

        SharedPreferences.Editor editor = sp.edit();
        editor.remove("nonDrmBookFilePath");
        editor.remove("filePath");
        // `apply` writes asynchronously, while the `commit` calls below block until written.
        editor.apply();

        SharedPreferences.Editor editor2 = SyncConfirmPrefs.getSyncPreferences(context).edit();
        editor2.putBoolean("DialogHide", false);
        editor2.commit();

        SharedPreferences.Editor editor3 = context.getSharedPreferences("bookListAutoUpdate", Context.MODE_PRIVATE)
                .edit();
        editor3.remove("bookListAutoUpdate");
        editor3.commit();

        AppPreferences.clearReadingTimeSync(context);

        AppPreferences.clearIconVisibility(context);

        AppPreferences.clearSafeSearchState(context);

        AppPreferences.clearDefaultBookshelfSkin(context);

        // Throws `ClassCastException` if the application object is not an `ApplicationStatus`.
        ApplicationStatus applicationStatus = ((ApplicationStatus)context.getApplicationContext());
        applicationStatus.resetViewerSettings();
    }

    public static boolean isUsableStatus(String status) {
        if(EpubTextUtils.isNullOrEmpty(status)) {
            return false;
        }
        // Only "00" among non-empty codes is unusable, so "01" returns true and null returns
        // false.
        boolean isUsable = !"00".equals(status);

        return isUsable;
    }

    public static void showMessageDialogWithListener(Context context, String statusCode, android.content.DialogInterface.OnClickListener onClickListener) {
        if(!(context instanceof Activity)) {
            return;
        }
        final Activity activity = (Activity)context;
        final String className = activity.getClass().getName();
        // A class already listed gets no second dialog, and the call returns without showing
        // anything.
        if(LoginDialogUtil.shownDialogClasses.contains(className)) {
            return;
        }
        if(!activity.isFinishing()) {
            // Closes any dialog still open from another screen so only one is tracked.
            dismissLoginDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            int title;
            int message;
            // Empty codes and unrecognised codes get the same title and message pair. Only "01"
            // and "02" are recorded in the list.
            if(EpubTextUtils.isNullOrEmpty(statusCode)) {
                title = 2131756461;
                message = 2131756462;
            }
            else if(statusCode.equals("01")) {
                LoginDialogUtil.shownDialogClasses.add(className);
                title = 2131756466;
                message = 2131756465;
            }
            else if(statusCode.equals("02")) {
                LoginDialogUtil.shownDialogClasses.add(className);
                title = 2131756464;
                message = 2131756463;
            }
            else {
                title = 2131756461;
                message = 2131756462;
            }
            builder.setTitle(title);
            builder.setMessage(message);

            if(onClickListener == null) {
                // The default button opens the login screen and unlists the class. A
                // caller-supplied listener does not unlist it, so the dismiss listener below does.
                onClickListener = new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppInitializer.startLoginActivity(activity);
                        LoginDialogUtil.shownDialogClasses.remove(className);
                    }
                };
            }

            builder.setPositiveButton(2131756185, onClickListener);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    // Removing a name that is absent returns false without error, so running this
                    // after the button handler is harmless.
                    LoginDialogUtil.shownDialogClasses.remove(className);
                }
            });
            // The dialog cannot be cancelled with back or an outside touch, so the positive button
            // is the way to close it.
            builder.setCancelable(false);
            LoginDialogUtil.loginDialog = builder.create();
            LoginDialogUtil.loginDialog.show();
        }
    }

    public static void showMessageDialog(Context context, String statusCode) {
        LoginDialogUtil.showMessageDialogWithListener(context, statusCode, null);
    }
}
