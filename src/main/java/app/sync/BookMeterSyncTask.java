/*
 * Runs a request keyed by uuid on a background thread and reports the outcome to a ResultCallback
 * once it completes. The result code comes from the background step. The same UuidRequest instance
 * keeps the response body, which deliverResult reads only for SUCCESS and passes to onSuccess;
 * every other code goes to onFailure. Toasts naming the outcome appear only when KReaderLog is
 * enabled.
 */
package app.sync;

import android.content.Context;
import android.widget.Toast;

import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

public class BookMeterSyncTask extends AsyncTaskWrapper<Void, Void, ApiResultCode> {

	/**
	 * Kept as a field so that deliverResult, on the main thread, can read the response body left
	 * by the background call.
	 */
	final private UuidRequest service = new UuidRequest();
	final private ResultCallback callback;
    private Context context;
    private String uuid;

	public BookMeterSyncTask(Context context, String uuid, final ResultCallback callback) {
		this.callback = callback;
        this.context = context;
        this.uuid = uuid;
	}

	protected ApiResultCode runInBackground(final Void... params) {
		ApiResultCode code = service.requestWithUuid(context, uuid);
		return code;
	}

	protected void deliverResult(final ApiResultCode code) {
		super.onPostExecute(code);

		switch (code) {
		case SUCCESS:
			final String responseBody = service.getResponseBody();

			if(KReaderLog.enabled) {
				Toast.makeText(this.context, "BookMeterService : SUCCESS", Toast.LENGTH_SHORT).show();
			}

			callback.onSuccess(responseBody);
			break;

		default:

			if(KReaderLog.enabled) {
                Toast.makeText(this.context, "BookMeterService : FAILED", Toast.LENGTH_SHORT).show();
			}

			callback.onFailure();
			break;
		}
	}

    @Override
    protected ApiResultCode doInBackground(Void[] params) {
        return runInBackground(params);
    }

    @Override
    protected void onPostExecute(ApiResultCode code) {
        deliverResult(code);
    }

	public interface ResultCallback {
		public void onSuccess(final String redirectUrl);
		public void onFailure();
	}
}
