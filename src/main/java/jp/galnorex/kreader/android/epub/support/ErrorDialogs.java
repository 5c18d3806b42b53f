/*
 * Shows a one-button alert dialog for an EpubException after logging the exception when KReaderLog
 * is enabled; one method formats the ErrorCode into its message and the other uses a fixed message
 * resource.
 */
package jp.galnorex.kreader.android.epub.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import app.net.EpubException;

public abstract class ErrorDialogs {

    public static void showErrorDialog(Context context, EpubException exception, DialogInterface.OnClickListener listener, ErrorCode code) {
        // The log call is reached only when KReaderLog.enabled is true; when it is false, the
        // nested loops always leave through break l1 and skip the log.
        l1: {
            if (!KReaderLog.enabled) {
                while (true) {
                    if (258 + 41 != 258) {
                        do {
                            if (!KReaderLog.enabled) {
                                break l1;
                            }
                        } while (!KReaderLog.enabled);
                        if (KReaderLog.enabled) {
                            break;
                        }
                        break l1;
                    }
                }
            }
            KReaderLog.error("ServiceException : " + exception);
        }
        // The format string resource receives the ErrorCode, so its code text from toString is
        // inserted; the listener runs only for the positive button.
        Dialog dialog = new AlertDialog.Builder(context).setMessage(String.format(context.getString(2131755649), code)).setPositiveButton(2131756185, listener).create();
        // A tap outside cancels the dialog without invoking the positive-button listener, so
        // callers cannot rely on the listener running.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public static void showGenericErrorDialog(Context context, EpubException exception, DialogInterface.OnClickListener listener) {
        l1: {
            if (!KReaderLog.enabled) {
                while (true) {
                    if (41 + 22 != 41) {
                        do {
                            if (!KReaderLog.enabled) {
                                break l1;
                            }
                        } while (!KReaderLog.enabled);
                        if (KReaderLog.enabled) {
                            break;
                        }
                        break l1;
                    }
                }
            }
            KReaderLog.error("ServiceException : " + exception);
        }
        Dialog dialog = new AlertDialog.Builder(context).setMessage(2131755648).setPositiveButton(2131756185, listener).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
