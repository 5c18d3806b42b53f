/*
 * Decides whether a network-bound action may run at once or must first be confirmed by the user.
 * showConfirmDialogWithCallback runs the caller's callback straight away when there is no
 * connection, when the connection is Wi-Fi, or when the stored AppPreferences flag no longer asks
 * for confirmation. Only otherwise does it build a CheckboxDialog whose buttons route to the
 * callbacks. The positive button writes that same flag, so a ticked box stops later prompts. When
 * callers pass both an ActionCallback and a DualActionCallback, the ActionCallback takes
 * precedence on every path.
 */
package jp.galnorex.kreader.android.epub.support;

import jp.galnorex.kreader.android.epub.R;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.widget.CompoundButton;
import app.dialog.CheckboxDialog;

public abstract class NetworkUtils {

    /**
     * Returns true only when an active network exists and reports itself connected; a null context
     * or any exception during the lookup is caught and yields false.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean ret = false;
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                if (cm.getActiveNetworkInfo().isConnected()) {
                    ret = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Uses the active network's NetworkCapabilities on Android 10 and up, and the legacy
     * NetworkInfo type check below that; every path that finds no Wi-Fi falls through to false,
     * and a null context returns false without logging.
     */
    public static boolean isWifiConnected(Context context) {
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    NetworkCapabilities networkCapabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
                    if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        if (KReaderLog.enabled) {
                            KReaderLog.info("@@@@@@ @@@@@@ [Android 10 and above device] wifi connected");
                        }
                        return true;
                    }
                } else {
                    try {
                        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                        if (networkInfo != null && networkInfo.isConnected()) {
                            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                                if (KReaderLog.enabled) {
                                    KReaderLog.info("@@@@@@ @@@@@@ wifi connected");
                                }
                                return true;
                            }
                        }
                    } catch (Exception e) {
                        KReaderLog.error(e.getMessage() + "");
                    }
                }
            }
            if (KReaderLog.enabled) {
                KReaderLog.info("@@@@@@ @@@@@@ not connected to wifi");
            }
        }
        return false;
    }

    public static void showConfirmDialog(Activity activity, boolean b, final ActionCallback actionCallback) {
        showConfirmDialogWithCallback(activity, b, actionCallback, null);
    }

    public static void showConfirmDialogWithCallback(final Activity activity, boolean b, final ActionCallback actionCallback, final DualActionCallback dualActionCallback) {
        // With no connection at all the action still proceeds without a prompt; only a live
        // connection that isn't Wi-Fi can lead to the dialog.
        if (!isNetworkAvailable(activity)) {
            if (actionCallback != null) {
                actionCallback.onAction();
            } else if (dualActionCallback != null) {
                dualActionCallback.onPositive();
            }
            return;
        }
        if (isWifiConnected(activity)) {
            if (actionCallback != null) {
                actionCallback.onAction();
            } else if (dualActionCallback != null) {
                dualActionCallback.onPositive();
            }
            return;
        }
        if (!AppPreferences.isMobileDataDialogConfirm(activity)) {
            if (actionCallback != null) {
                actionCallback.onAction();
            } else if (dualActionCallback != null) {
                dualActionCallback.onPositive();
            }
            return;
        }
        CheckboxDialog.CheckboxDialogBuilder alertBuilder = new CheckboxDialog.CheckboxDialogBuilder(activity);
        final int strId;
        // b only picks the negative button's label: true gives the cancel string, false the no
        // string.
        if (b) {
            strId = R.string.common_confirm_cancel;
        } else {
            strId = R.string.common_confirm_no;
        }
        // A one-element array lets the anonymous listeners share and update the checkbox state; it
        // starts false, so an untouched box counts as unchecked.
        final boolean[] check_val = {false};

        alertBuilder.setTitle(R.string.sync_confirm_title);
        alertBuilder.setMessage(R.string.sync_confirm_msg);
        alertBuilder.setCheckBoxText(R.string.sync_confirm_checkbox);
        alertBuilder.setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                check_val[0] = isChecked;
                KReaderLog.warn("change sharedPref : " + check_val[0]);
            }
        });
        // Runs the ActionCallback if present, otherwise the DualActionCallback's onPositive, then
        // stores the inverse of the checkbox: ticking it saves false, so later calls return early
        // at the AppPreferences check. The flag is saved even when neither callback was given.
        alertBuilder.setPositiveButton(R.string.common_confirm_yes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionCallback localActionCallback = actionCallback;
                if (localActionCallback != null) {
                    localActionCallback.onAction();
                } else {
                    DualActionCallback localCallback = dualActionCallback;
                    if (null == localCallback) {
                        AppPreferences.setMobileDataDialogConfirm(activity,
                                !check_val[0]);
                        return;
                    }
                    localCallback.onPositive();
                }
                AppPreferences.setMobileDataDialogConfirm(activity,
                        !check_val[0]);
            }
        });
        // Declining does nothing for an ActionCallback caller and calls onNegative only for a
        // DualActionCallback caller; the checkbox is not saved here, so ticking it and then
        // declining keeps the prompt on.
        alertBuilder.setNegativeButton(strId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionCallback localActionCallback = actionCallback;
                if (localActionCallback != null) {
                    return;
                }
                DualActionCallback localCallback = dualActionCallback;
                if (null == localCallback) {
                    return;
                }
                localCallback.onNegative();
            }
        });
        // If the activity is already finishing, no dialog is shown and no callback runs for this
        // call.
        if (activity.isFinishing()) {
            return;
        }
        alertBuilder.create().show();
    }

    /**
     * Single-outcome callback, invoked only when the action should proceed.
     */
    public interface ActionCallback {

        void onAction();
    }

    /**
     * Two-outcome callback for callers that also need to react when the user declines the prompt.
     */
    public interface DualActionCallback {

        void onPositive();

        void onNegative();
    }
}
