/*
 * Holds the sync confirmation settings: a preference-file name chosen by build variant, a lookup
 * that picks between two preference stores, and an in-memory hide flag.
 */
package app.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import jp.galnorex.kreader.android.epub.support.BuildVariant;

public abstract class SyncConfirmPrefs {
    /**
     * Static, so it lasts only for the life of the process and is not written to either preference
     * store.
     */
    private static boolean dialogHidden = false;
    public static String prefsName = (BuildVariant.isTwBuild() ? "SyncConfirmationDialog" : "SyncConfirmation");

    // Prefers the "SyncConfirmationDialog" store once it holds the hide flag
    public static SharedPreferences getSyncPreferences(Context context) {
        SharedPreferences oldPrefs = context.getSharedPreferences("SyncConfirmation", Context.MODE_PRIVATE);
        SharedPreferences dialogPrefs = context.getSharedPreferences("SyncConfirmationDialog", Context.MODE_PRIVATE);
        return dialogPrefs.contains("DialogHide") ? dialogPrefs : oldPrefs;
    }

    public static void setDialogHidden(boolean dialogHidden) {
        SyncConfirmPrefs.dialogHidden = dialogHidden;
    }

    public static boolean isDialogHidden() {
        return dialogHidden;
    }
}
