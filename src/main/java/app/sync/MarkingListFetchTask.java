/*
 * Runs a SnsCooperateRequest for uuid on a background thread, using the LoginProvider and the
 * extra params map given at construction, and reports to a FetchCallback. The request's redirect
 * URL, or null when it throws EpubException, goes to deliverResult on completion.
 */
package app.sync;

import android.content.Context;

import java.util.Map;

import app.auth.token.LoginProvider;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

public class MarkingListFetchTask extends AsyncTaskWrapper<Void, Void, String> {

	private LoginProvider provider;
	private String uuid;
	private FetchCallback callback;
	/**
	 * Raw Map passed unchanged to SnsCooperateRequest, apart from the task's own Void varargs.
	 */
	private Map params;
	private Context context;

	public MarkingListFetchTask(final Context context, final LoginProvider provider, final String uuid, Map params, final FetchCallback callback) {
		this.context = context;
		this.provider = provider;
		this.uuid = uuid;
		this.callback = callback;
		this.params = params;
	}

	protected String fetchInBackground(final Void... params) {


		String redirectUrl = null;
		try {
			final SnsCooperateRequest req = new SnsCooperateRequest(context, provider, uuid, this.params);
			redirectUrl = req.requestRedirectUrl();
		} catch (final EpubException e) {
			return null;
		}

		return redirectUrl;
	}

	protected void deliverResult(final String redirectUrl){
		// A null or empty URL counts as success, and a non-empty one is handed to onFailure.
		if (EpubTextUtils.isNullOrEmpty(redirectUrl)) {
			callback.onSuccess();
		} else {
			callback.onFailure(redirectUrl);
		}
	}

	@Override
	protected String doInBackground(final Void... params) {
		return fetchInBackground(params);
	}

	@Override
	protected void onPostExecute(final String redirectUrl) {
		deliverResult(redirectUrl);
	}

	public interface FetchCallback {
		void onSuccess();
		void onFailure(String redirectUrl);
	}
}
