/*
 * Deletes reservation data on the server through CmidSyncRequest and lets only one deletion run at
 * a time. Callers go through startWithId or startAll, which check and set the static running flag
 * and keep the task in runningTask; onPostExecute clears both before reporting. A wait dialog is
 * shown in onPreExecute when possible and dismissed when the task ends. Any result other than
 * SUCCESS, including the NETWORK_ERROR produced from a thrown EpubException, goes to
 * onDeleteError; success goes to onComplete.
 */
package app.sync;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import app.dialog.WaitDialogFragment;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

public class ReservationDeleteTask
        extends
        AsyncTaskWrapper<Void, Void, ApiResultCode> {

    // 非同期処理の実行中フラグ
    private static boolean running = false;

    // 申し込み削除処理用の非同期オブジェクト
    private static ReservationDeleteTask runningTask = null;

    public interface ReservationDeleteListener {
        void onDeleteError(ApiResultCode resultCode);

        void onComplete();
    }

    private Context context;
    private ReservationDeleteListener listener;
    private int reservationId;
    private WaitDialogFragment fragment;

    public ReservationDeleteTask(Context context, int reservationId,
                             ReservationDeleteListener listener) {
        this.context = context;
        this.listener = listener;
        this.reservationId = reservationId;
    }

    private ReservationDeleteTask(Context context,
                                  ReservationDeleteListener listener) {
        this.context = context;
        this.listener = listener;
        // -1 marks a request with no specific reservation; startAll uses this constructor.
        this.reservationId = -1;
    }

    /**
     * 申し込み情報を削除する。
     */
    public static void startWithId(final Context context, final int id,
                            final ReservationDeleteListener listener) {

        // A second start while a task runs is dropped silently, and the listener gets no callback
        // for it.
        if (running) {
            if (KReaderLog.enabled) {
                KReaderLog
                        .debug("AsyncDeleteReservationDownloadServise.start() : already running");
            }
            return;
        }

        running = true;
        runningTask = new ReservationDeleteTask(context, id, listener);
        runningTask.executeOnThreadPool(new Void[0]);
    }

    /**
     * ID を指定せずに申し込み情報を削除する。
     */
    public static void startAll(final Context context,
                             final ReservationDeleteListener listener) {

        if (running) {
            if (KReaderLog.enabled) {
                KReaderLog
                        .debug("AsyncDeleteReservationDownloadServise.start() : already running");
            }
            return;
        }
        running = true;
        runningTask = new ReservationDeleteTask(context, listener);
        runningTask.executeOnThreadPool(new Void[0]);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        fragment = new WaitDialogFragment();
        // The dialog is shown only from a FragmentActivity whose fragment manager has not yet
        // saved its state, because the fragment library rejects transactions after state saving;
        // otherwise the task runs without a dialog.
        if (!(context instanceof FragmentActivity) || ((FragmentActivity) context).getSupportFragmentManager().isStateSaved()) {
            return;
        }
        fragment.showWait((FragmentActivity)context);

    }

    @Override
    protected ApiResultCode doInBackground(Void... params) {
        running = true;
        ApiResultCode resultCode;
        try {
            CmidSyncRequest syncTask = new CmidSyncRequest(context, this.reservationId);
            resultCode = syncTask.requestCmid();
        }catch (EpubException e){
            resultCode = ApiResultCode.NETWORK_ERROR;
        }

        return resultCode;
    }

    @Override
    protected void onPostExecute(ApiResultCode result) {
        super.onPostExecute(result);
        if (fragment != null) {
            if (fragment.isResumed()) {
                fragment.dismiss();
            }
        }
        // The flags are cleared before the listener runs, so a callback may start the next
        // deletion.
        running = false;
        runningTask = null;

        if (!ApiResultCode.SUCCESS.equals(result)) {

            listener.onDeleteError(result);
            return;

        }

        listener.onComplete();
    }
}
