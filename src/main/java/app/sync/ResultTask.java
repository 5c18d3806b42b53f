/*
 * Runs a SafeSearchResetRequest in the background and reports the outcome to a ResultListener as
 * success or failure. The request object is built once in the constructor and executed in
 * doInBackground via runRequest. Its result code is routed through onPostExecute to
 * onRequestFinished.
 */
package app.sync;

import android.content.Context;

import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import app.net.EpubException;

/**
 * リクエストを非同期に実行するタスク
 */
public class ResultTask extends AsyncTaskWrapper {
    private final SafeSearchResetRequest statusRequest;
    private final ResultListener listener;

    public interface ResultListener {
        void onSuccess();
        void onFailure();
    }

    public ResultTask(Context context, ResultListener listener){
        statusRequest = new SafeSearchResetRequest(context);
        this.listener = listener;
    }

    protected ApiResultCode runRequest(Void... params) {
        try {
            return statusRequest.execute();
        } catch (EpubException e) {
            // An EpubException counts as UNEXPECTED_ERROR, so it reaches onFailure like any other
            // non-success code.
            return ApiResultCode.UNEXPECTED_ERROR;
        }
    }

    protected void onRequestFinished(ApiResultCode result) {
        super.onPostExecute(result);
        if(result == ApiResultCode.SUCCESS){
            listener.onSuccess();
        }else{
            listener.onFailure();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runRequest((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        onRequestFinished((ApiResultCode) result);
    }

}
