/*
 * Offers selected text to a text-processing app through a system chooser. buildProcessTextIntents
 * queries activities for a read-only PROCESS_TEXT intent carrying the text as shortened by
 * truncateWithSuffix. It sorts them by display name and keeps an explicit intent for each Google
 * Translate match. showTextChooser puts those into a chooser as initial intents. It shows an
 * unsupported toast when none are found or the chooser cannot start.
 */
package jp.galnorex.kreader.android.epub.support;

import jp.galnorex.kreader.android.epub.R;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ShareIntentHelper {
    private static List buildProcessTextIntents(Activity activity, String text) {
        ArrayList intents = new ArrayList();
        Intent processTextIntent = new Intent().setAction("android.intent.action.PROCESS_TEXT").setType("text/plain").putExtra("android.intent.extra.PROCESS_TEXT", EpubTextUtils.truncateWithSuffix(text, 20, null)).putExtra("android.intent.extra.PROCESS_TEXT_READONLY", true);
        PackageManager packageManager = activity.getPackageManager();
        // With PackageManager.MATCH_DEFAULT_ONLY, only activities that accept the default
        // category are listed.
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(processTextIntent, PackageManager.MATCH_DEFAULT_ONLY);
        Collections.sort(resolveInfos, new ResolveInfo.DisplayNameComparator(packageManager));
        for (ResolveInfo resolveInfo : resolveInfos) {
            String packageName = resolveInfo.activityInfo.packageName;
            // Each copy is made explicit with package and class, so choosing it launches that
            // exact activity.
            Intent intent = new Intent(processTextIntent);
            intent.setPackage(packageName);
            intent.setClassName(packageName, resolveInfo.activityInfo.name);
            // Only the Google Translate handler is offered in the chooser.
            if (packageName.equals("com.google.android.apps.translate")) {
                intents.add(intent);
            }
        }
        // Empty when Google Translate is not installed or has no activity matching the intent.
        return intents;
    }

    public static void showTextChooser(Activity activity, String text, int requestCode) {
        String chooserTitle = activity.getString(R.string.share_page_title);
        String errorMessage = activity.getString(R.string.share_unsupported_error);
        List buildProcessTextIntents = buildProcessTextIntents(activity, text);
        if (buildProcessTextIntents.isEmpty()) {
            Toast.makeText(activity.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
            return;
        }
        // The wrapped intent's action is built from the app's package name. The translate intents
        // are added below as EXTRA_INITIAL_INTENTS, which the chooser lists in addition to any
        // matches for that action.
        Intent createChooser = Intent.createChooser(new Intent(activity.getPackageName() + ".ACTION_DUMMY"), chooserTitle);
        createChooser.putExtra("android.intent.extra.INITIAL_INTENTS", (Parcelable[]) buildProcessTextIntents.toArray(new Intent[buildProcessTextIntents.size()]));
        try {
            // requestCode is passed through, so the result arrives at the caller's
            // onActivityResult. A failed start shows the same unsupported toast as an empty list.
            activity.startActivityForResult(createChooser, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
        }
    }
}
