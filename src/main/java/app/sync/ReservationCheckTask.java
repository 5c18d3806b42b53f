/*
 * Runs a reservation status check on a background thread and reports the outcome through a
 * Callback. start refuses to begin a second run while one is in progress. The result passes from
 * runTask through onPostExecute to handleResult, which clears the guard and calls onComplete for
 * SUCCESS or onError for any other code.
 */
package app.sync;

import android.content.Context;

import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

public class ReservationCheckTask extends AsyncTaskWrapper {

    public interface Callback {
        void onComplete();
        void onError(ApiResultCode result);
    }

    private Context context;
    private Callback callback;
    /**
     * Static so the guard spans instances. It is set when a run is started and cleared in
     * handleResult.
     */
    private static boolean running;

    /**
     * Holds the running task so it stays referenced until handleResult clears it.
     */
    private static ReservationCheckTask instance;

    private ReservationCheckTask(Context context, Callback back) {
        this.context = context;
        this.callback = back;
    }

    // タスク実行
    public static void start(Context context, Callback back) {
        // A call made while a run is in progress is dropped, so its callback is never invoked.
        if(running) {
            if(KReaderLog.enabled) KReaderLog.debug("AsyncCheckReservationDeviceService.start() : already running");
            return;
        }
        running = true;
        instance = new ReservationCheckTask(context, back);
        instance.executeOnThreadPool();
    }

    // 予約確認
    protected ApiResultCode runTask(Void... p1) {
        running = true;
        try {
            // タスク実行
            return (new ReservationStatusTask(context)).fetchStatus();

        } catch (EpubException e) {
            // A network failure is turned into NETWORK_ERROR, so handleResult still gets a code,
            // releases the guard and reports the error through onError.
            return ApiResultCode.NETWORK_ERROR;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.runTask((Void[])params);
    }

    @Override
    protected void onPostExecute(Object code) {
        this.handleResult((ApiResultCode)code);
    }

    // 確認終了時処理
    protected void handleResult(ApiResultCode code) {
        super.onPostExecute(code);
        running = false;
        instance = null;

        if(!ApiResultCode.SUCCESS.equals(code)) {
            callback.onError(code);
            return;
        }
        callback.onComplete();
    }
}
