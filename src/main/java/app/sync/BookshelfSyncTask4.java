/*
 * Synchronizes one bookshelf set with the server in the background, showing a non-cancelable wait
 * dialog until the result arrives. All five DAOs wrap the one database handed to the constructor.
 * doInBackground creates a fresh transaction id and, for a new set, a fresh set id, then runs
 * start, an optional set update, the shelf send and the commit in that order. onPostExecute stores
 * the set locally and reports to the listener.
 */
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
 * Runs one sync in three steps: start, pull and commit. All three steps share one set id and
 * one transaction id per run.
 */
public class BookshelfSyncTask4 extends AsyncTaskWrapper<Void, Void, ApiResultCode> {

    /**
     * NETWORK_ERROR, including any caught EpubMessageException, goes to onCancelled rather than
     * onFailure.
     */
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

    private BookshelfDao2 shelfRepository;

    private BookshelfSetDao setDao;

    private BookDatabase bookRepository;

    private CoverDao coverSettingsRepository;

    private BookshelfDao shelfBookRepository;

    /** 本棚セットID */
    private String setId;

    /** トランザクションID */
    private String tranId;

    /**
     * Sent with the commit and written to the local set row after a successful sync.
     */
    private String setName;

    /**
     * Fixed in the constructor, before doInBackground replaces setId, so it still marks a new set
     * after an id is generated.
     */
    private boolean needsSetup;

    /**
     * Assigned by the commit step, which runs before every normal return of SUCCESS or
     * BOOKSHELF_SET_TITLE_EXCHANGE, the only codes that read it.
     */
    private Date syncedAt;

    public BookshelfSyncTask4(Context context, String setId, String setName, SQLiteDatabase db, SyncListener listener) {
        this.context = context;
        this.setId = setId;
        this.setName = setName;
        this.shelfRepository = new BookshelfDao2(db);
        this.setDao = new BookshelfSetDao(db);
        this.bookRepository = new BookDatabase(db);
        this.coverSettingsRepository = new CoverDao(db);
        this.shelfBookRepository = new BookshelfDao(db);
        // A null or empty set id marks a new set. doInBackground then creates one, and
        // pullFromServer runs the set update first.
        this.needsSetup = EpubTextUtils.isNullOrEmpty(setId);
        this.listener = listener;
    }

    /**
     * Returns the updater's code when the set update ran and failed, otherwise the shelf sender's
     * code.
     */
    private ApiResultCode pullFromServer() throws EpubException {
        ApiResultCode resultCode = ApiResultCode.SUCCESS;

        if (needsSetup) {
            resultCode = new BookshelfSetUpdater(setId, tranId, context).updateBookshelfSet();
        }

        // A failed update stops here, so sendUpdate never runs on a set that was not set up.
        if (resultCode != ApiResultCode.SUCCESS) {
            return resultCode;
        }

        return new BookshelfSetBuilder(setId, tranId, shelfRepository, bookRepository, coverSettingsRepository, shelfBookRepository, context).sendBookshelfSet();
    }

    @Override
    protected ApiResultCode doInBackground(Void... params) {
        try {
            // トランザクションIDは処理ごとに変える
            tranId = UUID.randomUUID().toString();

            // This must come before the start call, because every later step uses this set id.
            if (needsSetup) {
                setId = UUID.randomUUID().toString();
            }

            // 本棚同期の開始処理
            ApiResultCode result = new BookshelfSetStart(setId, tranId, context).startTransaction();
            // BOOKSHELF_SET_TITLE_EXCHANGE does not stop the sync; only other non-success codes
            // end it before the pull.
            if (result != ApiResultCode.SUCCESS && result != ApiResultCode.BOOKSHELF_SET_TITLE_EXCHANGE) {
                return result;
            }
            // Kept because result is overwritten by the pull, and the final code still has to
            // reflect a title exchange reported at start.
            ApiResultCode startResult = result;

            // サーバから取得
            result = pullFromServer();
            if (result != ApiResultCode.SUCCESS && result != ApiResultCode.BOOKSHELF_SET_TITLE_EXCHANGE) {
                return result;
            }

            // 本棚同期の終了処理
            syncedAt = new BookshelfSetCommit(setId, tranId, setName, shelfRepository, context).commitTransaction();
            // Either step reporting a title exchange wins: a start of BOOKSHELF_SET_TITLE_EXCHANGE
            // and a pull of SUCCESS still return BOOKSHELF_SET_TITLE_EXCHANGE, after the commit
            // has run.
            if (startResult == ApiResultCode.BOOKSHELF_SET_TITLE_EXCHANGE || result == ApiResultCode.BOOKSHELF_SET_TITLE_EXCHANGE) {
                return ApiResultCode.BOOKSHELF_SET_TITLE_EXCHANGE;
            }

        } catch (EpubMessageException e) {
            // An EpubMessageException maps to NETWORK_ERROR whatever its status.
            return ApiResultCode.NETWORK_ERROR;
        } catch (EpubException e) {
            ApiResultCode status = e.getStatus();
            // With no status, the failure is reported as a network error instead of passing null
            // to onPostExecute.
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

        // Null only if onPreExecute did not run.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        switch (resultCode) {
            case SUCCESS:
                // Stores the set id, which may be the generated one, together with the commit
                // time.
                setDao.replaceSet(setId, setName, syncedAt);
                listener.onSuccess(resultCode);
                break;
            // A title exchange is stored and reported exactly like SUCCESS, with the code passed
            // on so the listener can tell them apart.
            case BOOKSHELF_SET_TITLE_EXCHANGE:
                setDao.replaceSet(setId, setName, syncedAt);
                listener.onSuccess(resultCode);
                break;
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
        // The dialog cannot be dismissed by the user, so it stays up until onPostExecute.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
