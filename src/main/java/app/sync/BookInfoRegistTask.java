/*
 * Runs one content-URL request on a thread pool while a wait dialog is shown, then reports the
 * outcome to a callback the caller supplies. The static start method checks a shared running flag,
 * so a second call while a task is live only logs. onPreExecute shows the dialog, and
 * doInBackground delegates to runRequest, which turns a thrown EpubException into NETWORK_ERROR.
 * onPostExecute goes through onResult, which dismisses the dialog, clears the static state and
 * calls either onComplete or onError.
 */
package app.sync;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import app.dialog.WaitDialogFragment;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

public class BookInfoRegistTask extends AsyncTaskWrapper {
    /**
     * Shared by all instances. It is set in start and cleared only in onResult, after the dialog
     * is dismissed and before the callback is called.
     */
    private static boolean running = false;
    private static BookInfoRegistTask instance = null;

    private WaitDialogFragment progressDialog;
    private Context context;
    private ResultCallback callback;

    public interface ResultCallback {
        void onComplete();
        void onError(ApiResultCode e);
    }

    private BookInfoRegistTask(Context context, ResultCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * 書籍情報の登録タスクを開始する。
     * 他にタスクが実行中の場合は何もしない。
     * @param context context
     * @param callback 処理完了後に呼び出されるcallback。
     */
    public static void start(Context context, ResultCallback callback) {
        if (!running) {
            // タスクの開始
            running = true;
            // The context must be a FragmentActivity, because onPreExecute casts it to one to
            // reach the fragment manager.
            instance = new BookInfoRegistTask(context, callback);
            instance.executeOnThreadPool(new Void[0]);
        } else {
            // 既にタスクが実行中
            if (KReaderLog.enabled) {
                KReaderLog.debug("BookInfoRegist.start() : already running");
            }
        }
    }

    protected ApiResultCode runRequest(Void... params) {

        running = true;
        ApiResultCode result;

        try {
            ContentUrlRequest request = new ContentUrlRequest(context);
            result = request.requestContentUrl();
        } catch (EpubException e) {
            // 通信エラー
            result = ApiResultCode.NETWORK_ERROR;
        }

        return result;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runRequest((Void[]) params);
    }

    protected void onResult(ApiResultCode result) {
        super.onPostExecute(result);

        // The dialog is dismissed only while it is resumed, so a dialog that was never shown is
        // left alone.
        if (progressDialog != null && progressDialog.isResumed()) {
            progressDialog.dismiss();
        }

        running = false;
        instance = null;

        // Any code other than SUCCESS goes to onError, including the NETWORK_ERROR produced in
        // runRequest.
        if(!ApiResultCode.SUCCESS.equals(result)){
            callback.onError(result);
        }else{
            callback.onComplete();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        onResult((ApiResultCode) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new WaitDialogFragment();
        // Once the activity state is saved, a fragment dialog cannot be shown, so the task runs
        // without one. progressDialog still holds an instance, and onResult skips it because it is
        // not resumed.
        if (((FragmentActivity) context).getSupportFragmentManager().isStateSaved()) {
            return;
        }
        progressDialog.showWait((FragmentActivity)context);
    }
}
