/*
 * Shows stock AlertDialogs built from fixed string resources or caller-supplied text, through
 * static methods that share one slot, currentDialog. Each show method first calls dismissCurrent,
 * so at most one dialog from this class is on screen; it then builds, stores and shows the new
 * one. The variants differ in message, in which buttons appear and in whether back press or an
 * outside touch can close the dialog. Button listeners come from the caller, and a null listener
 * just lets the button close the dialog.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import jp.galnorex.kreader.android.epub.R;

public abstract class DialogUtils {
    /**
     * Last dialog shown by any method here, or null once cleared; all callers share it, so a new
     * dialog replaces the previous one.
     */
    private static AlertDialog currentDialog;

    /**
     * Dismisses only while the dialog is showing, but clears the slot in every non-null case, so a
     * dialog the user already closed is also forgotten.
     */
    public static void dismissCurrent() {
        if (currentDialog != null) {
            if (currentDialog.isShowing()) {
                // An IllegalArgumentException from dismiss is printed and swallowed, so the slot
                // below is still cleared.
                try {
                    currentDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            currentDialog = null;
        }
    }

    public static void showPositive(Context context, DialogInterface.OnClickListener positiveClickListener) {
        dismissCurrent();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(2131755149);
        builder.setPositiveButton(2131756185, positiveClickListener);
        currentDialog = builder.create();
        // An outside touch is ignored, but back press can still cancel, because setCancelable is
        // left at its default.
        currentDialog.setCanceledOnTouchOutside(false);
        currentDialog.show();
    }

    public static void showPositiveNegative(Context context, DialogInterface.OnClickListener positiveClickListener) {
        dismissCurrent();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(2131755586);
        builder.setPositiveButton(2131756185, positiveClickListener);
        // A null listener means the negative button only closes the dialog.
        builder.setNegativeButton(2131755433, null);
        currentDialog = builder.create();
        currentDialog.setCanceledOnTouchOutside(false);
        currentDialog.show();
    }

    /**
     * canCancel adds a negative button wired to nagativeClickListener; unlike the other variants,
     * this dialog is never cancelable, so only a button closes it.
     */
    public static void showTitled(Context context, int titleStringId, int messageStringId, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnClickListener nagativeClickListener, boolean canCancel) {
        dismissCurrent();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleStringId);
        builder.setMessage(messageStringId);
        builder.setPositiveButton(2131756185, positiveClickListener);
        if (canCancel) {
            builder.setNegativeButton(2131755423, nagativeClickListener);
        }
        currentDialog = builder.create();
        currentDialog.setCancelable(false);
        currentDialog.show();
    }

    public static void showSimple(Context context) {
        // The same dialog as showTintedButton with no positive listener, so its single button only
        // closes it.
        showTintedButton(context, null);
    }

    public static void showTintedButton(Context context, DialogInterface.OnClickListener positiveClickListener) {
        dismissCurrent();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(2131755554);
        builder.setPositiveButton(2131756185, positiveClickListener);
        currentDialog = builder.create();
        currentDialog.setCanceledOnTouchOutside(false);
        currentDialog.show();
        // getButton(-1) asks for the positive button; the call comes after show() because the
        // buttons exist only from then, and it applies the colour resource to the button's text.
        currentDialog.getButton(-1).setTextColor(context.getResources().getColor(2131099949));
    }

    /**
     * canCancel decides whether a negative button appears, and isCancellable separately decides
     * whether back press and outside touch can close the dialog; for example, canCancel false with
     * isCancellable true gives one button but still closes on back.
     */
    public static void showConfigurable(Context context, int messagesStringId, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnClickListener nagativeClickListener, boolean canCancel, boolean isCancellable) {
        dismissCurrent();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(messagesStringId);
        builder.setPositiveButton(2131756185, positiveClickListener);
        if (canCancel) {
            builder.setNegativeButton(2131755423, nagativeClickListener);
        }
        currentDialog = builder.create();
        currentDialog.setCancelable(isCancellable);
        currentDialog.show();
    }

    public static void showWithKeyListener(Context context, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnClickListener nagativeClickListener, DialogInterface.OnKeyListener keyListener) {
        dismissCurrent();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(2131756204);
        builder.setPositiveButton(2131756185, positiveClickListener);
        builder.setNegativeButton(2131756206, nagativeClickListener);
        // The key listener sees key events while the dialog is up, such as the back key, and can
        // consume them by returning true.
        builder.setOnKeyListener(keyListener);
        currentDialog = builder.create();
        currentDialog.setCanceledOnTouchOutside(false);
        currentDialog.show();
    }

    public static void showConfirm(Context context, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnClickListener nagativeClickListener) {
        dismissCurrent();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(2131756208);
        builder.setPositiveButton(2131756185, positiveClickListener);
        builder.setNegativeButton(2131756206, nagativeClickListener);
        currentDialog = builder.create();
        currentDialog.setCanceledOnTouchOutside(false);
        currentDialog.show();
    }

    public static void showMessageRes(Context context, int messagesStringId, DialogInterface.OnClickListener positiveClickListener) {
        // Resolves the string resource to text first, so the outside-touch behaviour of
        // showMessage applies here too.
        showMessage(context, context.getString(messagesStringId), positiveClickListener);
    }

    /**
     * Unlike the other show methods, this one lets an outside touch close the dialog.
     */
    public static void showMessage(Context context, String message, DialogInterface.OnClickListener positiveClickListener) {
        dismissCurrent();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(2131756185, positiveClickListener);
        currentDialog = builder.create();
        currentDialog.setCanceledOnTouchOutside(true);
        currentDialog.show();
    }

    /**
     * Shown while the bookshelves are being synchronised and the shelf sync holds its lock.
     */
    public static void showLockedDialog(Context context) {
        // Passes a null listener, so the single button only closes the message.
        showMessageRes(context, R.string.dialog_utils_shelf_sync_locked, null);
    }
}
