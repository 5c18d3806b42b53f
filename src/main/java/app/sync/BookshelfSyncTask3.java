/*
 * Runs one hold-instruction check in the background and reports the resulting code to a callback,
 * with at most one run started at a time. start refuses to begin while a run is active or the
 * login state is initial. It wraps the caller's callback so that the static instance and the
 * running flag are cleared after it runs, then launches the task on the thread pool. onPreExecute
 * creates the HoldInstructionRequest, doInBackground calls it, and onPostExecute turns its
 * ApiResultCode into a string code. When not quiet, code 01, and code 02 on the Bw build, lead to
 * logout before the callback.
 */
package app.sync;

import android.content.Context;

import app.net.EpubException;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.DeviceRegistrar;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.LoginDialogUtil;
import jp.galnorex.kreader.android.epub.support.LoginState;

public class BookshelfSyncTask3 extends AsyncTaskWrapper
{
    public static interface BookshelfSyncCallback
    {

        public abstract void onResult(String code);
    }


    /**
     * The caller's quiet flag is honoured only when isInstructionLowerUpdate is true; otherwise
     * the run is forced quiet and skips the logout handling.
     */
    private BookshelfSyncTask3(Context context, boolean quiet, BookshelfSyncCallback callback)
    {
        this.context = context;
        if(AppPreferences.isInstructionLowerUpdate(context))
        {
            this.quiet = quiet;
            this.callback = callback;
        } else
        {
            this.quiet = true;
            this.callback = callback;
        }
    }

    public static void start(Context context, boolean quiet, BookshelfSyncCallback callback)
    {
        // A start while a run is in progress is dropped, and its callback is never invoked.
        if(running)
            return;
        if(LoginState.isInitialState(context))
        {
            return;
        } else
        {
            running = true;
            instance = new BookshelfSyncTask3(context, quiet, new BookshelfSyncCallback() {

                @Override
                public void onResult(String result)
                {
                    // The flag is cleared only here, so every result path must reach this wrapper
                    // for later starts to run. A null caller callback is tolerated.
                    if(callback == null)
                    {
                        instance = null;
                        running = false;
                        return;
                    } else
                    {
                        callback.onResult(result);
                        instance = null;
                        running = false;
                        return;
                    }
                }

            });
            instance.executeOnThreadPool(new Void[0]);
            return;
        }
    }

    @Override
    protected Object doInBackground(Object params[])
    {
        return doSync((Void[])params);
    }

    protected ApiResultCode doSync(Void params[])
    {
        ApiResultCode ret;
        try
        {
            ret = syncer.requestInstruction();
        }
        catch(EpubException e)
        {
            // An EpubException becomes UNEXPECTED_ERROR, which still goes through codeForResult.
            return ApiResultCode.UNEXPECTED_ERROR;
        }
        return ret;
    }

    protected void handleResult(ApiResultCode ret)
    {
        super.onPostExecute(ret);
        final String code = syncer.codeForResult(ret);
        // Quiet runs pass the code through without any logout handling.
        if(quiet)
        {
            callback.onResult(code);
            return;
        }
        // A null or empty code and "00" skip the logout handling.
        if(!EpubTextUtils.isNullOrEmpty(code) && !code.equals("00"))
        {
            if(code.equals("01"))
            {
                AppInitializer.logout(context);
            } else
            if(code.equals("02") && BuildVariant.isBwBuild())
            {
                // Turns off the reservation check and updates device registration. Success and
                // error both log out and report the code, and the return keeps the final callback
                // from running a second time.
                AppPreferences.setReservationCheck(context, false);
                (new DeviceRegistrar(context, false)).updateWithCallbacks(false, new DeviceRegistrar.OnCompleteCallback() {

                    @Override
                    public void onComplete()
                    {
                        LoginDialogUtil.logout(context);
                        callback.onResult(code);
                    }

                }, new DeviceRegistrar.ErrorCallback() {

                    @Override
                    public void onError(ApiResultCode ret)
                    {
                        LoginDialogUtil.logout(context);
                        callback.onResult(code);
                    }

                });
                return;
            }
        }
        callback.onResult(code);
    }

    @Override
    protected void onPostExecute(Object obj)
    {
        handleResult((ApiResultCode)obj);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        // The syncer is created here so that doSync and handleResult use the same request object.
        syncer = new HoldInstructionRequest(context, quiet);
    }

    private static BookshelfSyncTask3 instance = null;
    private final Context context;
    private BookshelfSyncCallback callback;
    private static boolean running = false;
    private HoldInstructionRequest syncer;
    private boolean quiet;

}
