/*
 * Runs a member-status request off the UI thread through AsyncTaskWrapper and reports the outcome
 * through one of two callback styles. Each static starter wraps the caller's callback, stores the
 * new task in a shared static field and executes it serially. The background step turns exceptions
 * into a result code. onPostExecute then hands that code to onResult, which uses the quiet flag
 * and the result to decide which callbacks run.
 */
package app.sync;

import android.content.Context;

import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;

public class BackgroundSyncTask
        extends AsyncTaskWrapper {
    private SimpleCallback simpleCallback;
    private CompletionCallback completionCallback;
    private Context context;
    /**
     * When true, onResult calls onDone for every result code. Only startQuiet sets it, so tasks
     * from startWithCompletion keep it false and do report errors.
     */
    private boolean quiet = false;
    /**
     * Holds the task started last; each starter overwrites it just before executing.
     */
    private static BackgroundSyncTask currentTask = null;

    public interface SimpleCallback {
        void onDone();
    }

    public interface CompletionCallback {
        void onError();
        void onComplete();
    }

    public static void start(Context context, SimpleCallback callback) {
        startQuiet(context, callback, false);
    }

    public static void startQuiet(Context context, SimpleCallback callback,
                                   boolean quiet) {
        BackgroundSyncTask task = new BackgroundSyncTask(context,
                new SimpleCallback() {
                    @Override
                    public void onDone() {
                        callback.onDone();
                    }
                });

        currentTask = task;
        task.quiet = quiet;
        task.executeSerially(new Void[0]);
    }

    public static void startWithCompletion(Context context,
                                            CompletionCallback completionCallback) {
        BackgroundSyncTask task = new BackgroundSyncTask(context,
                new CompletionCallback() {
                    @Override
                    public void onError() {
                        completionCallback.onError();
                    }

                    @Override
                    public void onComplete() {
                        completionCallback.onComplete();
                    }
                });

        currentTask = task;
        task.executeSerially(new Void[0]);
    }

    private BackgroundSyncTask(Context context,
                                SimpleCallback simpleCallback) {
        this.context = context;
        this.simpleCallback = simpleCallback;
    }

    private BackgroundSyncTask(Context context,
                                CompletionCallback completionCallback) {
        this.context = context;
        this.completionCallback = completionCallback;
    }

    /**
     * An EpubException, RuntimeException or LinkageError from the request becomes
     * UNEXPECTED_ERROR, so a failure reaches onResult as a code and not as an exception.
     */
    protected ApiResultCode runSync(Void... params) {
        try {
            return new NicoMemberIdRequest(context, false).requestStatus();
        } catch (EpubException | RuntimeException | LinkageError e) {
            return ApiResultCode.UNEXPECTED_ERROR;
        }
    }

    /**
     * When not quiet, any code other than SUCCESS calls only onError, so a SimpleCallback hears
     * nothing on failure, while SUCCESS calls onDone and then onComplete, whichever is set. When
     * quiet, onDone runs whatever the code.
     */
    protected void onResult(ApiResultCode result) {
        super.onPostExecute(result);

        if (!quiet) {
            if (ApiResultCode.SUCCESS != result) {
                if (completionCallback != null) {
                    completionCallback.onError();
                }
                return;
            }

            if (simpleCallback != null) {
                simpleCallback.onDone();
            }

            if (completionCallback != null) {
                completionCallback.onComplete();
            }
            return;
        }

        if (simpleCallback != null) {
            simpleCallback.onDone();
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // The cast expects the task arguments to be a Void array, which both starters pass as new
        // Void[0].
        return runSync((Void[]) objects);
    }

    @Override
    protected void onPostExecute(Object result) {
        onResult((ApiResultCode) result);
    }
}
