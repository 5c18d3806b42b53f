/*
 * Runs the read-time setting sync in the background, one run at a time, behind a non-cancelable
 * wait dialog, and tells the caller when it ends. synchronizedUpdate is the only entry point: it
 * checks the build variant and rejects a finishing Activity, then uses the static inProgress flag
 * and instance to ignore calls while a task is running. The background step reduces the sync
 * result to a boolean. onPostExecute dismisses the dialog and fires the wrapped callback, which
 * clears the static state.
 */
package app.sync;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import app.dialog.WaitDialog;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

public class ReadTimeSettingUpdateTask extends AsyncTaskWrapper {
    public interface UpdateCallback {
        void onFinished();
    }

    /**
     * Shared by all callers; it is set before the task starts and cleared only by resetState.
     */
    private static boolean inProgress = false;
    private static ReadTimeSettingUpdateTask instance;

    private UpdateCallback callback;
    private ReadTimeSettingSync syncer;
    private Dialog progressDialog;

    private ReadTimeSettingUpdateTask(final Context context, UpdateCallback callback) {
        syncer = new ReadTimeSettingSync(context);
        this.callback = callback;
        progressDialog = new WaitDialog(context);
    }

    // インスタンス変数削除、実行状態リセット
    private static void resetState() {
        if (KReaderLog.enabled) {
            KReaderLog.debug("AsyncReadTimeSettingUpdateService.finish()");
        }
        ReadTimeSettingUpdateTask.instance = null;
        ReadTimeSettingUpdateTask.inProgress = false;

    }

    /**
     * 同期が走っていなかった場合は新しい同期処理を開始する。 同期の完了はコールバックに通知される。
     *
     * @param callback
     *            同期完了をキャッチするコールバック
     */
    public static void synchronizedUpdate(final Context context,
                                          final UpdateCallback callback) {
        if (!BuildVariant.isPrimaryBuild() && !BuildVariant.isSecondaryBuild()) {
            // 対象ビルド以外は処理しない
            KReaderLog.warn("AsyncReadTimeSettingUpdateService : do not runnning this build.");
            return;
        }

        // A finishing Activity is rejected so that no dialog is built on it.
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) {
                return;
            }
        }

        if (!ReadTimeSettingUpdateTask.inProgress) {
            if (KReaderLog.enabled) {
                KReaderLog.debug("AsyncReadTimeSettingUpdateService.synchronizedUpdate() : new task");
            }
            ReadTimeSettingUpdateTask.inProgress = true;
            ReadTimeSettingUpdateTask.instance = new ReadTimeSettingUpdateTask(
                    context, new UpdateCallback() {
                // The caller's callback runs before resetState, so a call to synchronizedUpdate
                // from inside that callback still sees inProgress as true and is ignored.
                @Override
                public void onFinished() {
                    callback.onFinished();
                    ReadTimeSettingUpdateTask.resetState();
                }
            });
            ReadTimeSettingUpdateTask.instance.executeSerially(new Void[0]);
        } else {

            if (KReaderLog.enabled) {
                KReaderLog.debug("AsyncReadTimeSettingUpdateService.synchronizedUpdate() : already running");
            }
        }
    }

    protected Boolean runUpdate(Void... voids) {
        try {
            ApiResultCode resultCode = syncer.syncReadTime();
            // Any result other than SUCCESS, and any EpubException, becomes false.
            return resultCode == ApiResultCode.SUCCESS;
        } catch (EpubException e) {
            return false;
        }
    }

    @Override
    protected Object doInBackground(Object[] objArray) {
        return runUpdate((Void[]) objArray);
    }

    protected void onUpdateFinished(Boolean success) {
        super.onPostExecute(success);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // The success flag is not passed on; the callback only learns that the task ended.
        callback.onFinished();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // This path dismisses the dialog but does not invoke the callback, so resetState is not
        // reached here.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onPostExecute(Object obj) {
        onUpdateFinished((Boolean) obj);
    }

    /**
     * 同期処理の前に表示するダイアログの表示前処理
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressDialog != null) {
            progressDialog.show();
            // setCancelable(false) keeps the user from dismissing the dialog with the back key
            // while the sync runs.
            progressDialog.setCancelable(false);
        }
    }

}
