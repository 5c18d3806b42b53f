/*
 * Resolves a login token in the background while a non-cancelable wait dialog covers the activity.
 * onPreExecute shows the dialog. fetchInBackground gets the server's Unix time and passes it to
 * SocialPlusTokenProvider.resolveToken. onResult then dismisses the dialog and reports the
 * returned string through ResultCallback.
 */
package app.sync;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

import app.auth.token.LoginProvider;
import app.dialog.WaitDialog;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

public class FetchTask extends AsyncTaskWrapper {

    private Activity activity;
    private ResultCallback callback;
    private LoginProvider provider;
    private String payload;
    private Map params;
    /**
     * Created in onPreExecute and dismissed in onResult; it stays null until the task starts.
     */
    private WaitDialog progressDialog;

    public FetchTask(Activity activity, ResultCallback callback,
                      LoginProvider provider, String payload, Map params) {
        this.activity = activity;
        this.callback = callback;
        this.provider = provider;
        this.payload = payload;
        this.params = params;
    }

    public interface ResultCallback {
        void onSuccess();

        void onError(String message);
    }

    protected String fetchInBackground(Void... params) {
        // The application context, not the activity, is handed to both requests.
        Context applicationContext = activity.getApplicationContext();

        try {
            long unixTime = UnixTimeRequest.fetchUnixTime(applicationContext);
            // A non-positive time returns null, and so does an EpubException. onResult treats both
            // exactly like a null token.
            if (unixTime <= 0) {
                return null;
            }

            SocialPlusTokenProvider tokenProvider = new SocialPlusTokenProvider(
                    applicationContext, provider, payload, this.params);
            return tokenProvider.resolveToken(unixTime);

        } catch (EpubException e) {
            return null;
        }
    }

    protected void onResult(String result) {
        super.onPostExecute(result);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // A null or empty result calls onSuccess. Any other string is passed to onError as its
        // message.
        if (EpubTextUtils.isNullOrEmpty(result)) {
            callback.onSuccess();
        } else {
            callback.onError(result);
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return fetchInBackground((Void[]) objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        onResult((String) o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new WaitDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
