/*
 * Downloads and decrypts a book's DRM content in the background, then fetches previous-book info
 * and checks the member-id status before reporting to a listener. onPreExecute shows a wait dialog
 * that cannot be cancelled and, if the context is a LoginPrompt, asks it to show login.
 * doInBackground runs downloadWithRetry, which calls loadBook and may run verifySession before
 * loading a second time. The content and previousBookInfo fields are written by the background
 * work and read in onPostExecute, which dismisses the dialog and calls onDownloaded or
 * onDownloadFailed. An AuthException from any step logs the user out and yields UNEXPECTED_ERROR.
 */
package app.sync;

import android.app.Dialog;
import android.content.Context;
import android.database.SQLException;

import java.io.InputStream;

import app.auth.token.AccessToken;
import app.auth.token.TokenStore;
import app.bookshelf.ui.BookRecord;
import app.db.BookDatabase;
import app.db.DatabaseHelper;
import app.dialog.LayoutModes;
import app.dialog.WaitDialog;
import app.download.Authenticator;
import app.download.DownloadServices;
import app.exceptions.AssetNotFoundException;
import app.exceptions.AuthException;
import app.exceptions.HttpStatusException;
import app.license.DrmUnitUtils;
import app.license.EpubContent;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.ChapterNavigator;

import org.json.JSONObject;

public class DownloadBookTask extends AsyncTaskWrapper<Void, Void, ApiResultCode> {
    // epubcontent
    private EpubContent content;
    /**
     * Stays null if loadBook fails before the previous-book fetch, yet content may already be set
     * by then.
     */
    private JSONObject previousBookInfo;
    private DownloadListener listener;
    private String bookId;
    private Context context;
    /**
     * Created in onPreExecute and dismissed in onPostExecute; the null check there guards the case
     * where onPreExecute never ran.
     */
    private Dialog progressDialog;

    public DownloadBookTask(String bookId, DownloadListener listener, Context context) {
        this.bookId = bookId;
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected ApiResultCode doInBackground(Void... params) {
        try {
            // Each outcome returns a result code rather than throwing, so onPostExecute always
            // gets a value to switch on.
            return downloadWithRetry();
        } catch (AuthException e) {
            // Both the HTTP 401 path in loadBook and a null token in verifySession arrive here.
            AppInitializer.logout(context);
            return ApiResultCode.UNEXPECTED_ERROR;
        }
    }

    /**
     * execution download book in background
     *
     * @return ApiResultCode SUCCESS/UNEXPECTED_ERROR
     * @throws AuthException
     */
    private ApiResultCode downloadWithRetry() throws AuthException {
        // Only a LOGIN_FAILED EpubException earns a retry, and only one: re-authenticate, then load
        // again. A second EpubException ends in UNEXPECTED_ERROR.
        try {
            // get epub contents
            loadBook();
            return ApiResultCode.SUCCESS;
        } catch (EpubException e) {
            if (ApiResultCode.LOGIN_FAILED == e.getStatus()) {
                try {
                    verifySession();
                    loadBook();
                    return ApiResultCode.SUCCESS;
                } catch (EpubException e1) {
                    return ApiResultCode.UNEXPECTED_ERROR;
                }
            }
            return ApiResultCode.UNEXPECTED_ERROR;
        }
    }

    private void loadBook() throws AuthException, EpubException {
        TokenStore tokenStore = new TokenStore(context);
        // No stored token fails before any database or network work.
        if (!tokenStore.hasToken()) {
            throw new EpubException();
        }

        try {
            BookDatabase bookDatabase = new BookDatabase(DatabaseHelper.getInstance(context).getWritableDatabase());
            // If no record is found, the isCompleted call below throws, and the catch-all turns
            // that into an EpubException.
            BookRecord bookRecord = (BookRecord) bookDatabase.findBook(bookId);

            // try-with-resources closes the download stream once loadDrmUnit has finished reading
            // it.
            try (InputStream in =
                         DownloadServices.getInstance().getContentDownloader()
                                 .openStream(context, bookId, true, bookRecord.isCompleted());) {
                content = DrmUnitUtils.loadDrmUnit(in, context, bookId);
            }
        } catch (AuthException e) {
            // AuthException is rethrown before the catch-all so it reaches doInBackground
            // unwrapped and still leads to logout.
            throw e;
        } catch (HttpStatusException e) {
            // Only HTTP 401 becomes an AuthException, which leads to logout; every other status is
            // a plain EpubException.
            switch (e.getStatusCode()) {
                case 401:
                    throw new AuthException(e);
            }
            throw new EpubException();
        } catch (Exception e) {
            // Any other failure, including runtime exceptions from the database or DRM parsing,
            // becomes a plain EpubException.
            throw new EpubException();
        }

        // This runs after content is set, so a failure here still leaves it loaded, though the task
        // reports failure.
        try {
            // get previous book info
            previousBookInfo = new PreviousBookInfoFetcher(context).fetchPreviousBookInfo(bookId, new TokenStore(context).getToken()
                    .getAccessToken());

            NicoMemberIdRequest nicoMemberIdRequest = new NicoMemberIdRequest(context, false);
            ApiResultCode memberIdResultCode = nicoMemberIdRequest.requestStatus();
            // A member-id status other than SUCCESS fails the whole load even though the book
            // content has already been read.
            if (ApiResultCode.SUCCESS != memberIdResultCode) {
                throw new EpubException();
            }
            // The current page is stored as the layout mode's decimal string, so mode 2 becomes
            // "2".
            ChapterNavigator.setCurrentPage(String.valueOf(LayoutModes.getLayoutMode(context)));
        } catch (SQLException e) {
            // Only SQLException is converted here; the EpubException from the member-id check
            // passes straight through.
            throw new EpubException();
        }
    }

    /**
     * まず 認証コードがないことから、accesstokenを再発行する これが成功すれば再度コンテンツダウンロード。
     * もし認証コードの再発行に失敗したら（トークンの再発行に失敗したら）、AppInitializer#logoutを呼び出す。
     *
     * @throws AuthException
     * @throws EpubException
     */
    private void verifySession() throws AuthException, EpubException {
        // A null token from authenticate becomes an AuthException, which ends in logout. Being
        // offline becomes an EpubException, which gives UNEXPECTED_ERROR with no logout.
        try {
            Authenticator authenticator = DownloadServices.getInstance().getAuthenticator();
            TokenStore tokenStore = new TokenStore(context);
            // The returned token is checked only for null; the reload that follows reads the token
            // from TokenStore again.
            AccessToken newToken = authenticator.authenticate(context, tokenStore.getToken().getAccessToken());
            if (newToken == null) {
                throw new AuthException(new Throwable());
            } else {
                return;
            }
        } catch (AssetNotFoundException e) {
            throw new EpubException();
        }
    }

    // UIを更新する。
    @Override
    protected void onPostExecute(ApiResultCode result) {
        super.onPostExecute(result);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Every result other than SUCCESS, including the codes produced after logout, goes to
        // onDownloadFailed.
        switch (result) {
            case SUCCESS:
                listener.onDownloaded(this.previousBookInfo, this.content);
                break;
            default:
                listener.onDownloadFailed();
                break;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new WaitDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The wait dialog is shown first, and then a context that implements LoginPrompt is asked
        // to show its login UI.
        if (context instanceof LoginPrompt) {
            ((LoginPrompt)context).showLogin();
        }
    }

    /**
     * Callbacks run from onPostExecute; onDownloaded receives the previous-book info and the
     * decrypted content.
     */
    public interface DownloadListener {
        void onDownloaded(JSONObject object, EpubContent content);

        void onDownloadFailed();
    }

    public interface LoginPrompt {
        void showLogin();
    }
}
