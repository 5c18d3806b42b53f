package jp.galnorex.kreader.android.epub.support;

import android.os.AsyncTask;

public abstract class AsyncTaskWrapper<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    /**
     * Runs on the shared pool, so it can run in parallel with other tasks. No arguments are handed on
     * as none.
     */
    public final AsyncTask executeOnThreadPool(Params... params) {
        return this.executeOnExecutor(THREAD_POOL_EXECUTOR, params.length == 0 ? null : params);
    }

    /**
     * Runs one at a time, in submission order, across the whole process.
     */
    public final AsyncTask executeSerially(Params... params) {
        return this.executeOnExecutor(SERIAL_EXECUTOR, params.length == 0 ? null : params);
    }
}
