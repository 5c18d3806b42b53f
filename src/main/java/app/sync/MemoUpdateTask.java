/*
 * Downloads a book's marks and memos in the background behind a non-cancelable wait dialog and
 * reports the outcome through a Callback. Static fields hold the single active task, its book
 * UUID, the comic flag and a running flag, so start refuses a new task until finish or cancel
 * clears running. The constructor builds the MarkingDownloadRequest and chooses the dialog.
 * onPreExecute shows the dialog, doInBackground runs updateMemo, and onPostExecute passes the
 * result to handleResult, which picks one callback method and then calls finish.
 */
package app.sync;

import android.app.Activity;
import android.app.Dialog;

import app.db.SkinRepository;
import app.dialog.WaitDialog;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.BookInfoUpdateTask;

/**
 * マーク・メモ更新の非同期タスク
 *
 */
public class MemoUpdateTask extends AsyncTaskWrapper {

    /** インスタンス */
    private static MemoUpdateTask instance;

    /** 処理対象の書籍UUID */
    private static String targetBookId;

    /** コミックフラグ */
    private static boolean comicFlag;

    /** 実行中フラグ */
    private static boolean running;

    /** マークサービス */
    private MarkingDownloadRequest service;

    /** プログレスダイアログ */
    private Dialog progressDialog;

    /** コールバック */
    private Callback callback;

    /**
     * メモ同期結果コールバック
     *
     */
    public static interface Callback {

        /**
         * メモリインポート要不要
         * @return メモリインポート要不要（falseの場合は同期処理は不要）
         */
        boolean needsMarkMemo();

        /**
         * 同期成功コールバック
         */
        void onSuccess();

        /**
         * 同期失敗コールバック
         */
        void onFailure();

        /**
         * 同期エラーコールバック
         */
        void onParseError();

        /**
         * 同期メンテナンスコールバック
         */
        void onMaintenance();

        /**
         * 同期コンフリクトエラーコールバック
         */
        void onConflict();

        /**
         * 同期ログイン失敗コールバック
         */
        void onLoginFailed();

    }

    /**
     * 引数の書籍の処理をキャンセルします。
     * @param bookId 書籍uuid
     */
    public static void cancel(String bookId) {
        // Every path here clears running, even when no task matches, so a later start is allowed.
        if(KReaderLog.enabled)
            KReaderLog.debug("AsyncMarkMemoUpdateService.cancel()");
        if (instance == null) {
            running = false;
            return;
        }
        // start sets targetBookId before creating an instance, so it is non-null here; a different
        // UUID leaves the active task untouched.
        if (!targetBookId.equals(bookId)) {
            running = false;
            return;
        }
        MemoUpdateTask.instance.cancel(true);
        MemoUpdateTask.instance = null;
        running = false;
    }

    /**
     * 非同期処理を初期化します。
     * @param activity アクティビティ
     * @param markingStore
     * @param bookId 書籍Id
     * @param callback
     */
    public static void start(Activity activity, SkinRepository markingStore,
                             String bookId, boolean comicFlag, Callback callback) {
        // A finishing activity or a null store starts nothing and leaves the static state as it
        // was.
        if (activity.isFinishing()) {
            return;
        }
        if (markingStore == null) {
            return;
        }
        // running becomes true below, as soon as a new task is created.
        if (running) {
            if(KReaderLog.enabled)
                KReaderLog.debug("AsyncMarkMemoUpdateService.start() : already running");
            return;
        }
        if(KReaderLog.enabled)
            KReaderLog.debug("AsyncMarkMemoUpdateService.start() : new task");
        MemoUpdateTask.targetBookId = bookId;
        // Must be set before the constructor runs, since the constructor reads this static field
        // to choose the dialog.
        MemoUpdateTask.comicFlag = comicFlag;
        // Cleared even when the callback below declines the sync.
        BookInfoUpdateTask.ready = false;
        // When no sync is needed, onFailure fires at once, running stays false and no dialog
        // appears.
        if (!callback.needsMarkMemo()) {
            callback.onFailure();
            return;
        }

        running = true;
        instance = new MemoUpdateTask(activity, markingStore, bookId, callback);

        instance.executeSerially(new Void[0]);
    }

    /**
     * プライベートコンストラクタ
     *
     * @param activity アクティビティ
     * @param markingStore
     * @param bookId 書籍Id
     * @param callback
     */
    private MemoUpdateTask(Activity activity, SkinRepository markingStore,
                                   String bookId, Callback callback) {

        this.service = new MarkingDownloadRequest(activity, markingStore, bookId);
        this.callback = callback;

        if (comicFlag) {
            this.progressDialog = new WaitDialog(activity, 2131756051, true);
        } else {
            this.progressDialog = new WaitDialog(activity);
        }
    }

    /**
     * [非同期処理]同期処理します
     *
     * @param params not use
     * @return 処理結果
     */
    protected ApiResultCode updateMemo(Void... params) {

        // Set again on the background thread, so isRunning stays true for the whole download.
        running = true;

        // A false answer on the background thread returns null, which handleResult reports through
        // onFailure.
        if (!callback.needsMarkMemo()) {
            return null;
        }

        try {

            return service.downloadMarkings();

        } catch (EpubException e) {
            // NETWORK_ERROR has no case of its own, so handleResult sends it to onParseError
            // through the default branch.
            return ApiResultCode.NETWORK_ERROR;
        }

    }

    /**
     * 完了処理
     *
     * @param result 同期の結果
     */
    protected void handleResult(ApiResultCode result) {
        super.onPostExecute(result);
        // 処理が終了したらダイアログを消す
        if (progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // ダイアログを閉じる避けるときに、アクティビティが終了してるときは、ダイアログがすでに存在しないので、エラーとしない。
            }
        }
        if (result != null) {
            switch (result) {
            // PRODUCT_NOT_FOUND is reported as success, the same as SUCCESS.
            case PRODUCT_NOT_FOUND:
            case SUCCESS:
                callback.onSuccess();
                break;
            case SERVER_MAINTENANCE:
                callback.onMaintenance();
                break;
            case MARKMEMO_CONFLICT:
                callback.onConflict();
                break;
            case LOGIN_FAILED:
                callback.onLoginFailed();
                break;
            case RESPONSE_PARSE_ERROR:
                callback.onParseError();
                break;
            default:
                callback.onParseError(); // httpのエラーとして処理
                break;
            }
        } else {
            callback.onFailure();
        }
        // finish runs after the callback, so running is still true inside it and a start made from
        // the callback is refused.
        finish();
    }

    /**
     * メモリを破棄して、非同期処理終了
     * 書籍情報同期のインスタンスを破棄・実行中フラグをOFFに更新
     *
     */
    private static void finish() {
        if(KReaderLog.enabled)
            KReaderLog.debug("AsyncMarkMemoUpdateService.finish()");

        instance = null;
        running = false;
    }

    /**
     * 現在処理中フラグ
     *
     * @return 処理中の場合:true/それ以外:false
     */
    public static boolean isRunning() {
        return running;
    }

    @Override
    protected void onCancelled() {
        // Only the dialog is dismissed; clearing the static state is left to cancel.
        super.onCancelled();
        if (progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // A null result survives the cast and leads to onFailure.
        handleResult((ApiResultCode)result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // ダイアログをキャンセルできないようにする
        progressDialog.setCancelable(false);

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // params is the empty Void array that start passes to executeSerially.
        return updateMemo((Void[])params);
    }
}
