/*
 * Handles the list callback's start and refresh events for MyBookListActivity. onStart creates a
 * non-cancelable WaitDialog. If a connection type is stored and this is not the first run, it
 * opens the next pending book straight away with a LoginSession taken from preferences. Otherwise
 * it shows a dialog whose button listeners reach the private methods through the static invoke
 * methods. Those methods save the checkbox choice and run BookListVersionUpTask serially with
 * SessionCallback or ReloadCallback. onRefresh checks the entry status of every synchronized book.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;


import codec.StringDecoder;
import app.subscription.SubscriptionUtil;
import app.dialog.WaitDialog;
import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.DeviceInfo;
import jp.galnorex.kreader.android.epub.support.LoginSession;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.PrefUtils;

class SaveDialogHandler implements NetworkUtils.ListCallback {
    final MyBookListActivity activity;

    SaveDialogHandler(MyBookListActivity activity) {
        this.activity = activity;
    }

    // Entry points used by the dialog and fetch listener classes.
    public static void invokeSaveChoice(SaveDialogHandler handler, SharedPreferences preferences, CheckBox checkBox,
            DialogInterface dialog, int which) {
        handler.saveChoice(preferences, checkBox, dialog, which);
    }

    public static void invokeShowAndApply(SaveDialogHandler handler, LoginSession session, Toast toast) {
        handler.showAndApply(session, toast);
    }

    public static void invokeShowAndSetNone(SaveDialogHandler handler, Toast toast) {
        handler.showAndSetNone(toast);
    }

    public static void invokeSaveDefault(SaveDialogHandler handler, CheckBox checkBox, DialogInterface dialog,
            int which) {
        handler.saveDefault(checkBox, dialog, which);
    }

    /**
     * Shows the wait dialog, then opens the next pending book with the given session. The toast is
     * unused. This relies on onStart having already created progressDialog.
     */
    private void showAndApply(LoginSession session, Toast toast) {
        activity.progressDialog.show();
        activity.openNextPendingBook(session);
    }

    private void saveChoice(
            SharedPreferences preferences,
            CheckBox checkBox,
            DialogInterface dialog,
            int which) {

        LoginSession session;

        // The session is MEMBER when PrefUtils.isSet accepts the stored string and GUEST
        // otherwise. A missing key reads as the empty default.
        if (PrefUtils.isSet(preferences.getString(
                StringDecoder.decode(69, ""),
                ""), activity.hostActivity)) {
            session = LoginSession.MEMBER;
        } else {
            session = LoginSession.GUEST;
        }

        // A checked box turns sync off and stores sync mode 1. saveDefault stores mode 0 instead.
        if (checkBox.isChecked()) {
            AppPreferences.setSyncEnabled(activity.hostActivity, false);
            AppPreferences.setSyncMode(activity.hostActivity, 1);
        }

        // The session chosen above is handed to the task inside SessionCallback.
        new BookListVersionUpTask(activity.itemDao, null, activity.hostActivity, new SessionCallback(this, session),
                false, true).executeSerially(new Void[0]);
    }

    /**
     * The counterpart of showAndApply: it always opens with LoginSession.DEFAULT and ignores its
     * toast.
     */
    private void showAndSetNone(Toast toast) {
        activity.progressDialog.show();
        activity.openNextPendingBook(LoginSession.DEFAULT);
    }

    private void saveDefault(
            CheckBox checkBox,
            DialogInterface dialog,
            int which) {

        // Uses the same checkbox handling as saveChoice but with sync mode 0. No session is worked
        // out here, and ReloadCallback receives the task's report.
        if (checkBox.isChecked()) {
            AppPreferences.setSyncEnabled(activity.hostActivity, false);
            AppPreferences.setSyncMode(activity.hostActivity, 0);
        }

        new BookListVersionUpTask(activity.itemDao, null, activity.hostActivity, new ReloadCallback(this), false, true)
                .executeSerially(new Void[0]);
    }

    @Override
    public void onStart() {
        // The wait dialog is created on each start before any branch runs. Both the direct path
        // below and the later button paths call show() on it, so it must exist before them.
        activity.progressDialog = new WaitDialog(activity);
        activity.progressDialog.setCancelable(false);

        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(
                activity.getPackageName(), Context.MODE_PRIVATE);
        // A value of -1, or a first run, sends the flow to the dialog instead of applying the type
        // directly.
        int connType = AppPreferences.getConnectionType(activity);

        // A known connection type outside the first run is applied without asking.
        if (-1 != connType && !AppPreferences.isFirstRun(activity)) {
            LoginSession session;

            // Type 0 maps to DEFAULT. Any other known type picks MEMBER or GUEST from a stored
            // string, in the same way as saveChoice but under its own key.
            if (connType != 0) {
                if (PrefUtils.isSet(prefs.getString(StringDecoder.decode(969, ""), ""), activity.hostActivity)) {
                    session = LoginSession.MEMBER;
                } else {
                    session = LoginSession.GUEST;
                }
            } else {
                session = LoginSession.DEFAULT;
            }

            // Returning here keeps the dialog below from being built.
            activity.progressDialog.show();
            activity.openNextPendingBook(session);
            return;
        }

        LayoutInflater inflater = (LayoutInflater)
                activity.getSystemService(StringDecoder.decode(957, ""));

        // The checkbox and message view are looked up in this inflated layout, which has no
        // parent.
        View dialogView = inflater.inflate(2131493038, null);

        CheckBox checkBox = (CheckBox) dialogView.findViewById(2131297152);
        TextView message = (TextView) dialogView.findViewById(2131297153);
        message.setText(2131755620);

        // The checkbox starts unchecked on a first run and checked on later runs.
        checkBox.setChecked(!AppPreferences.isFirstRun(activity));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(2131755621)
                .setMessage(2131755619)
                .setView(dialogView);

        boolean isMember = PrefUtils.isSet(
                prefs.getString(StringDecoder.decode(5, ""), ""),
                activity);

        // The negative button's label depends on whether the preference read just above is set.
        int negativeTextId = isMember ? 2131755669 : 2131755987;

        // Both listeners hold the same checkbox, so the button that is pressed reads its state at
        // that moment.
        NegativeListener negativeListener = new NegativeListener(this, prefs, checkBox);
        PositiveListener positiveListener = new PositiveListener(this, checkBox);

        builder.setNegativeButton(negativeTextId, negativeListener);
        builder.setPositiveButton(2131756440, positiveListener);
        // Because the dialog cannot be cancelled, it can only be closed through one of its two
        // buttons.
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();

        // getButton is called after show(), since the dialog's buttons exist only once it is
        // shown. When EpubTextUtils.isAvailable is true for the device locale, the negative button
        // is disabled.
        boolean available = EpubTextUtils.isAvailable(DeviceInfo.getLocale(activity));
        if (available) {
            Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeButton.setEnabled(false);
        }
    }

    @Override
    public void onRefresh() {
        // Each synchronized book gets its own status check with a new RefreshCallback wrapping a
        // new StorageDialogHandler. An empty collection starts no checks.
        for (String bookId : activity.synchronizedBooks) {
            SubscriptionUtil.checkEntryStatus(activity.hostActivity, bookId, false,
                    activity.handler, new RefreshCallback(new StorageDialogHandler(activity)));
        }
    }
}
