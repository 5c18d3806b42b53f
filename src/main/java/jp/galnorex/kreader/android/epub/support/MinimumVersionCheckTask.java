/*
 * Decides in the background whether the installed app version is older than a required minimum and
 * reports the result through a two-method callback. When loginState is 99 the minimum comes from a
 * built-in string. Otherwise it comes from an OsVersionRequest fetch. doInBackground returns
 * SUCCESS unless an update is required, in which case it returns null, and any non-SUCCESS result
 * reaches onFailure. Fetch errors and empty, "null" or malformed minimums all count as no update
 * required. showUpdateDialog is a separate static helper for prompting the user.
 */
package jp.galnorex.kreader.android.epub.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import java.util.regex.Pattern;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfListActivity;
import app.net.EpubException;
import app.sync.ApiResultCode;
import app.sync.OsVersionRequest;

import util001.framework.init.AppStrings;

public class MinimumVersionCheckTask extends AsyncTaskWrapper {
    private ResultCallback callback;
    private Context context;

    /**
     * Expects at least three dot-separated integers. Fewer parts or a non-numeric part throw, and
     * parts after the third are ignored.
     */
    private class VersionNumber implements Comparable {
        int major;
        int minor;
        int patch;

        VersionNumber(String version) {
            String[] s = version.split("\\.");
            major = Integer.parseInt(s[0]);
            minor = Integer.parseInt(s[1]);
            patch = Integer.parseInt(s[2]);
        }

        @Override
        public int compareTo(Object other) {
            return compareVersion((VersionNumber) other);
        }

        /**
         * Compares field by field as numbers. For 1.10.0 against 1.9.0 the major delta is 0 and
         * the minor delta is 10 - 9 = 1, so 1.10.0 counts as newer, unlike a plain string
         * comparison.
         */
        public int compareVersion(VersionNumber other) {
            int delta = major - other.major;
            if (delta != 0) {
                return delta;
            }
            delta = minor - other.minor;
            return delta != 0 ? delta : patch - other.patch;
        }
    }

    public interface ResultCallback {
        void onFailure();

        void onSuccess();
    }

    public static void showUpdateDialog(final Activity context) {
        // OK passes true and Cancel passes false to BookshelfListActivity.exitOrOpenMarket.
        // setCancelable(false) means the dialog only closes through one of these buttons.
        new AlertDialog.Builder(context).setTitle(R.string.menu_top_header_version_alert).setMessage(R.string.menu_top_header_version_alert_detail).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BookshelfListActivity.exitOrOpenMarket(context, true);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BookshelfListActivity.exitOrOpenMarket(context, false);
            }
        }).setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false leaves every key event unconsumed.
                return false;
            }
        }).show();
    }

    public MinimumVersionCheckTask(Context context, ResultCallback callback) {
        this.callback = callback;
        this.context = context;
    }

    private boolean isUpdateRequired() {
        String minimumVersion;
        if (ApplicationStatus.loginState == 99) {
            minimumVersion = AppStrings.defaultMinimumVersion;
        } else {
            try {
                OsVersionRequest requestor = new OsVersionRequest();
                // A failed or non-SUCCESS fetch yields false, so a network problem never forces an
                // update.
                if (requestor.fetch(context) != ApiResultCode.SUCCESS) {
                    return false;
                }
                minimumVersion = requestor.version;
            } catch (EpubException e) {
                return false;
            }
        }
        if (KReaderLog.enabled) {
            KReaderLog.info("regulation minimum version : " + minimumVersion);
            KReaderLog.info("this app version : " + ThemeUtils.getVersionName(context));
        }
        if (EpubTextUtils.isNullOrEmpty(minimumVersion)) {
            return false;
        }
        // The literal text "null" is treated like a missing value.
        if ("null".equals(minimumVersion)) {
            return false;
        }
        if (KReaderLog.enabled) {
            KReaderLog.debug("get minimumVersion value:" + minimumVersion);
        }
        // Only exactly three numeric parts are accepted, so "2.0" or "2.0.1b" is logged as invalid
        // and ignored.
        if (Pattern.compile("^[0-9]+[.][0-9]+[.][0-9]+$").matcher(minimumVersion).find()) {
            // Installed 1.4.2 against minimum 1.5.0 gives a minor delta of -1, so the result is
            // below zero and an update is required.
            return new VersionNumber(ThemeUtils.getVersionName(context)).compareVersion(new VersionNumber(minimumVersion)) < 0;
        } else {
            if (!KReaderLog.enabled) {
                return false;
            }
            KReaderLog.error("minimumVersion format invalid");
            return false;
        }
    }

    protected ApiResultCode checkMinimumVersion(Void... params) {
        // null is the signal for an update; notifyResult treats it as failure.
        return isUpdateRequired() ? null : ApiResultCode.SUCCESS;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return checkMinimumVersion((Void[]) params);
    }

    protected void notifyResult(ApiResultCode result) {
        // The superclass hook runs before the callback is invoked.
        super.onPostExecute(result);
        if (result != ApiResultCode.SUCCESS) {
            callback.onFailure();
        } else {
            callback.onSuccess();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        notifyResult((ApiResultCode) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (KReaderLog.enabled) {
            KReaderLog.info("start minimum version check.");
        }
    }
}
