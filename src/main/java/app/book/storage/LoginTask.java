/*
 * Runs a background login check. When a token is stored, it syncs the book list and counts
 * successful syncs in preferences; otherwise it resets that count to zero. doInBackground
 * delegates to login, and the returned exception or null reaches onPostExecute, which notifies the
 * callback whatever the outcome.
 */
package app.book.storage;

import android.content.Context;

import app.auth.token.TokenStore;
import app.db.BookshelfStore2;
import app.net.EpubEmptyException;
import app.net.EpubException;
import app.sync.ApiResultCode;
import app.sync.BookListSyncService;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

public class LoginTask extends AsyncTaskWrapper {
    private final LoginCallback callback;
    private Context context;
    protected final BookshelfStore2 bookStore;

    public interface LoginCallback {
        void onLoginFinished();
    }

    public LoginTask(BookshelfStore2 bookStore, Context context, LoginCallback callback) {
        this.bookStore = bookStore;
        this.context = context;
        this.callback = callback;
    }

    /**
     * Returns null on success, or when no token exists and authentication is not activated.
     * Returns an EpubEmptyException on LOGIN_FAILED, or when authentication is activated without a
     * token. Returns the EpubException if the sync throws one.
     */
    protected Exception login(Void... params) {
        if (new TokenStore(this.context).hasToken()) {
            try {
                ApiResultCode result = ApiResultCode.SUCCESS;
                BookshelfStore2 store = this.bookStore;
                // Without a bookStore the sync is skipped and the result stays SUCCESS.
                if (store != null) {
                    result = new BookListSyncService(this.context.getApplicationContext(), this.bookStore, null).syncBooks(false);
                    if (result == ApiResultCode.SUCCESS) {
                        // Each successful sync adds one to the stored count; for example, 3
                        // becomes 4.
                        int count = AppPreferences.getLoginedBookListUpdateCount(this.context);
                        AppPreferences.setLoginedBookListUpdateCount(this.context, count + 1);
                    }
                }
                if (ApiResultCode.LOGIN_FAILED == result) {
                    return new EpubEmptyException();
                }
                return null;
            } catch (EpubException e) {
                if (KReaderLog.enabled) {
                    KReaderLog.error("ServiceException:" + e);
                }
                return e;
            }
        }
        if (AppPreferences.isAuthenticationActivated(this.context.getApplicationContext())) {
            Exception e2 = new EpubEmptyException();
            AppPreferences.setLoginedBookListUpdateCount(this.context, 0);
            return e2;
        }
        AppPreferences.setLoginedBookListUpdateCount(this.context, 0);
        return null;
    }

    /**
     * The exception is not inspected here, so the callback fires for success and failure alike.
     */
    protected void notifyFailure(Exception e) {
        this.callback.onLoginFinished();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return login((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object obj) {
        notifyFailure((Exception) obj);
    }
}
