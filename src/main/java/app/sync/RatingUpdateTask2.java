/*
 * Submits a rating for one UUID in the background, after first retrying ratings whose earlier
 * submission is recorded as failed, and reports the outcome through a Callback. The static start
 * and synchronizedUpdate entry points allow one task at a time through the static running flag,
 * set the static forceUpdate mode, then build the task and run it serially. Outside forceUpdate
 * mode, onPreExecute shows a non-cancelable wait dialog and finishUpdate dismisses it. The
 * database helper opened in the constructor is closed in finishUpdate before the callback fires.
 */
package app.sync;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Iterator;

import app.db.DatabaseHelper;
import app.db.RatingDao;
import app.dialog.WaitDialog;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

public class RatingUpdateTask2 extends AsyncTaskWrapper
{

    /**
     * Shared by all calls. It is set in synchronizedUpdate and cleared only by clearRunning, which
     * the wrapped callback calls after the caller's own callback returns.
     */
    private static boolean running = false;
    /**
     * Read by the constructor, onPreExecute and finishUpdate, so it must be assigned before the
     * task is built. When it is true, progressDialog stays null and every dialog step is skipped.
     */
    private static boolean forceUpdate = false;
    private static RatingUpdateTask2 instance;
    private final DatabaseHelper dbHelper;
    private GradeRequest syncer;
    private RatingDao dao;
    private Context context;
    private Dialog progressDialog;
    private ApiResultCode lastResult = null;
    private Callback listener;

    private RatingUpdateTask2(final Context context, final String uuid,
                              final Callback listener)
    {
        this.context = context;
        dbHelper = new DatabaseHelper(context);
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        this.listener = listener;
        dao = new RatingDao(db);
        syncer = new GradeRequest(uuid, dao, context);
        if (forceUpdate) {
            return;
        }
        progressDialog = new WaitDialog(context);
    }

    private static void clearRunning()
    {
        if (KReaderLog.enabled)
            KReaderLog.debug("AsyncRatingUpdateService.finish()");
        instance = null;
        running = false;
    }

    public static void start(final Context context,
                              final String uuid, final Callback listener)
    {
        synchronizedUpdate(context, uuid, false, listener);
    }

    public static void synchronizedUpdate(final Context context,
                                           final String uuid, final boolean forceUpdate, final Callback listener)
    {
        // A second request while one is active is dropped without calling its listener. Because
        // clearRunning follows the caller's callback, a start made from inside that callback is
        // dropped too.
        if (running) {
            if (KReaderLog.enabled)
                KReaderLog.debug("AsyncRatingUpdateService.synchronizedUpdate() : already running");
            return;
        }
        if (KReaderLog.enabled)
            KReaderLog.debug("AsyncRatingUpdateService.synchronizedUpdate() : new task");
        running = true;
        RatingUpdateTask2.forceUpdate = forceUpdate;
        instance = new RatingUpdateTask2(context, uuid, new Callback()
        {

            @Override
            public void onError(final ApiResultCode errorCode)
            {
                listener.onError(errorCode);
                clearRunning();
            }

            @Override
            public void onSuccess()
            {
                listener.onSuccess();
                clearRunning();
            }

        });
        instance.executeSerially();
    }

    protected Boolean syncRatings(final Void... params)
    {
        // Each earlier failed UUID is resent with its stored rating. An EpubException on one is
        // ignored, so the rest and the main request still run.
        Iterator iterator = this.dao.listFailedUuids().iterator();
        while (iterator.hasNext()) {
            String uuid = (String) iterator.next();
            try {
                GradeUpdateRequest failedSyncer = new GradeUpdateRequest(uuid,
                        this.dao.getRating(uuid), this.context);
                failedSyncer.submitGrade();
            } catch (final EpubException ex) {
            }
        }
        try {
            lastResult = syncer.submitGrade();
            // Only SUCCESS counts as success; any other code is kept in lastResult and passed to
            // onError in finishUpdate.
            switch (lastResult) {
                case SUCCESS:
                    return Boolean.TRUE;
                default:
                    return Boolean.FALSE;
            }
        } catch (EpubException ex) {
            lastResult = ApiResultCode.NETWORK_ERROR;
            return Boolean.FALSE;
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.syncRatings((Void[])params);
    }

    protected void finishUpdate(final Boolean success)
    {
        super.onPostExecute(success);
        if (!forceUpdate) {
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
        }
        // The database opened in the constructor is closed here, before the listener runs.
        dbHelper.close();
        if (!success) {
            listener.onError(lastResult);
            return;
        }
        listener.onSuccess();

    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Object result) {
        this.finishUpdate((Boolean) result);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        if (forceUpdate) {
            return;
        }
        progressDialog.setCancelable(false);
        if (progressDialog.isShowing())
            return;
        try {
            progressDialog.show();
        } catch (Exception e) {
        }
    }

    public interface Callback
    {
        void onError(ApiResultCode errorCode);

        void onSuccess();
    }

}
