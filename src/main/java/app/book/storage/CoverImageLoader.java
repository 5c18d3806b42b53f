/*
 * Downloads a bitmap from a path in the background and shows it in an ImageView, with a wait
 * dialog open meanwhile. onPreExecute opens the WaitDialog, doInBackground runs loadBitmap, and
 * onPostExecute passes the returned Throwable to handleResult. handleResult closes the dialog,
 * then either shows the bitmap or logs the error and shows an alert. handleResult and onCancelled
 * both dismiss the dialog that onPreExecute creates.
 */
package app.book.storage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.IOException;

import app.dialog.WaitDialog;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.EpubSupportException;
import jp.galnorex.kreader.android.epub.support.HttpHelper;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

/**
 * 画像を取得して表示するタスク。
 */
public class CoverImageLoader extends AsyncTaskWrapper {

    private final Context context;
    private final String path;
    private final ImageView imageView;
    /**
     * Written by loadBitmap in the background and read by handleResult; stays null if every
     * download attempt fails.
     */
    private Bitmap bitmap;
    private Dialog dialog;

    public CoverImageLoader(ImageView imageView, Context context, String path) {
        this.imageView = imageView;
        this.context = context;
        this.path = path;
        // Puts a resource image in the view at once, before any download starts.
        this.imageView.setImageResource(2131231164);
    }

    /**
     * Tries at most three times and stops early once bitmap is set. It returns an
     * EpubSupportException if all attempts leave bitmap null. Otherwise it returns the last caught
     * error, or null if no error was caught.
     */
    protected Throwable loadBitmap(Void... params) {
        Throwable ret = null;
        int count = 0;
        while (this.bitmap == null) {
            try {
                WindowManager wm = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE));
                // The bounds passed to the download are the default display's full width and
                // height, with the origin at zero.
                this.bitmap = HttpHelper.downloadBitmap(this.path,
                        new Rect(0, 0, wm.getDefaultDisplay().getWidth(), wm.getDefaultDisplay().getHeight()),
                        this.context);
            } catch (OutOfMemoryError e) {
                ret = e;
            } catch (IOException e) {
                ret = e;
            }
            // count is raised after every attempt, so the third failed attempt ends the loop even
            // though bitmap is still null.
            if (3 <= ++count) {
                break;
            }
        }
        if (this.bitmap == null) {
            // Replaces any caught OutOfMemoryError or IOException, so the caller sees this
            // exception after three failures.
            ret = new EpubSupportException("not found");
        }
        return ret;
    }

    protected void handleResult(Throwable result) {
        // Dismissed before the cancel check so the wait dialog closes on every path.
        this.dialog.dismiss();
        if (isCancelled()) {
            return;
        }
        if (result == null) {
            // Posts the bitmap assignment through a Handler bound to the current thread's looper.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    CoverImageLoader.this.imageView.setImageBitmap(CoverImageLoader.this.bitmap);
                }
            });
            return;
        }
        // エラーを処理
        if (KReaderLog.enabled) {
            // Errors are logged only when KReaderLog.enabled is set.
            KReaderLog.error(result.getMessage(), result);
        }
        // Each branch builds a non-cancelable alert with the same string resource message and a
        // positive button whose listener does nothing.
        if (result instanceof OutOfMemoryError) {
            new AlertDialog.Builder(this.context)
                    .setCancelable(false)
                    .setMessage(this.context.getString(2131755973))
                    .setPositiveButton(2131756185,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .create()
                    .show();
        } else if (result instanceof IOException) {
            new AlertDialog.Builder(this.context)
                    .setCancelable(false)
                    .setMessage(this.context.getString(2131755973))
                    .setPositiveButton(2131756185,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .create()
                    .show();
        } else {
            new AlertDialog.Builder(this.context)
                    .setCancelable(false)
                    .setMessage(this.context.getString(2131755973))
                    .setPositiveButton(2131756185,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .create()
                    .show();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        this.dialog.dismiss();
        if (KReaderLog.enabled) {
            KReaderLog.debug("call Cancelled");
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Casts the params array to Void[] for loadBitmap and returns its Throwable as the task
        // result.
        return this.loadBitmap((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        this.handleResult((Throwable) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Created here so that handleResult and onCancelled can dismiss it.
        this.dialog = new WaitDialog(this.context);
        this.dialog.show();
    }
}
