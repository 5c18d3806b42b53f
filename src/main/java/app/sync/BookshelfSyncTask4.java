package app.sync;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;
import java.util.UUID;

import app.db.BookDatabase;
import app.db.BookshelfDao;
import app.db.BookshelfDao2;
import app.db.BookshelfSetDao;
import app.db.CoverDao;
import app.dialog.WaitDialog;
import app.net.EpubException;
import app.net.EpubMessageException;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

/**
 * Runs one sync in three steps: start, pull and commit. All three steps share one session id and
 * one request id per run.
 */
public class BookshelfSyncTask4 extends AsyncTaskWrapper<Void, Void, ApiResultCode> {

    public interface SyncListener {
        void onFailure(ApiResultCode resultCode);
        void onCancelled();
        void onSuccess(ApiResultCode resultCode);
    }

    /** コンテキスト */
    private Context context;

    /** プログレスダイアログ */
    private Dialog progressDialog;

    /** イベントリスナ */
    private SyncListener listener;

    private BookshelfDao2 bookStore;

    private BookshelfSetDao bookmarkStore;

    private BookDatabase gradeStore;

    private CoverDao memoStore;

    private BookshelfDao shelfStore;

    /** セッションID */
    private String sessionId;

    /** リクエストID */
    private String requestId;

    private String bookId;

    private boolean needsSetup;

    private Date syncedAt;

    public BookshelfSyncTask4(Context context, String sessionId, String bookId, SQLiteDatabase db, SyncListener listener) {
        this.context = context;
        this.sessionId = sessionId;
        this.bookId = bookId;
        this.bookStore = new BookshelfDao2(db);
        this.bookmarkStore = new BookshelfSetDao(db);
        this.gradeStore = new BookDatabase(db);
        this.memoStore = new CoverDao(db);
        this.shelfStore = new BookshelfDao(db);
        // A null or empty session id marks a new session. doInBackground then creates one, and
        // pullFromServer runs the set update first.
        this.needsSetup = EpubTextUtils.isNullOrEmpty(sessionId);
        this.listener = listener;
    }

    private ApiResultCode pullFromServer() throws EpubException {
        ApiResultCode resultCode = ApiResultCode.SUCCESS;

        if (needsSetup) {
            resultCode = new BookshelfSetUpdater(sessionId, requestId, context).updateBookshelfSet();
        }

        // A failed update stops here, so sendUpdate never runs on a session that was not set up.
        if (resultCode != ApiResultCode.SUCCESS) {
            return resultCode;
        }

        return new BookshelfSetBuilder(sessionId, requestId, bookStore, gradeStore, memoStore, shelfStore, context).sendBookshelfSet();
    }

    @Override
    protected ApiResultCode doInBackground(Void... params) {
        try {
            // リクエストIDは処理ごとに変える
            requestId = UUID.randomUUID().toString();

            // This must come before the start call, because every later step uses this session id.
            if (needsSetup) {
                sessionId = UUID.randomUUID().toString();
            }

            // 本棚同期の開始処理
            ApiResultCode result = new BookshelfSetStart(sessionId, requestId, context).startTransaction();
            if (result != ApiResultCode.SUCCESS && result != ApiResultCode.BOOKSHELF_SET_TITLE_EXCHANGE) {
                return result;
            }
            ApiResultCode startResult = result;

            // サーバから取得
            result = pullFromServer();
            if (result != ApiResultCode.SUCCESS && result != ApiResultCode.BOOKSHELF_SET_TITLE_EXCHANGE) {
                return result;
            }

            // 本棚同期の終了処理
            syncedAt = new BookshelfSetCommit(sessionId, requestId, bookId, bookStore, context).commitTransaction();
            if (startResult == ApiResultCode.BOOKSHELF_SET_TITLE_EXCHANGE || result == ApiResultCode.BOOKSHELF_SET_TITLE_EXCHANGE) {
                return ApiResultCode.BOOKSHELF_SET_TITLE_EXCHANGE;
            }

        } catch (EpubMessageException e) {
            return ApiResultCode.NETWORK_ERROR;
        } catch (EpubException e) {
            ApiResultCode status = e.getStatus();
            if (status == null) {
                return ApiResultCode.NETWORK_ERROR;
            }
            return e.getStatus();
        }
        return ApiResultCode.SUCCESS;
    }

    @Override
    protected void onPostExecute(ApiResultCode resultCode) {
        super.onPostExecute(resultCode);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        switch (resultCode) {
            case SUCCESS:
                // Stores the session id, which may be the generated one, together with the commit
                // time.
                bookmarkStore.replaceSet(sessionId, bookId, syncedAt);
                listener.onSuccess(resultCode);
                break;
            // Treated like SUCCESS. The code is passed to onSuccess so the listener can tell the
            // two apart.
            case BOOKSHELF_SET_TITLE_EXCHANGE:
                bookmarkStore.replaceSet(sessionId, bookId, syncedAt);
                listener.onSuccess(resultCode);
                break;
            // A network error is reported as a cancellation, not as a failure.
            case NETWORK_ERROR:
                listener.onCancelled();
                break;
            default:
                listener.onFailure(resultCode);
                break;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new WaitDialog(this.context);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
