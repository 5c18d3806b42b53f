package jp.galnorex.kreader.android.epub.books;

import io.grpc.ClientStreamTracer$1;

import jp.galnorex.kreader.android.epub.support.Analytics;
import jp.galnorex.kreader.android.epub.support.StringUtils;

import tasks.BackgroundTask;

import text.StringDecoder;

class BookListActivity$ServerCheckCallback implements BackgroundTask.TaskCallback {
	@Override
	public void onCancelled() {
	}

	@Override
	public void checkHostAndLoad() {
		if (StringUtils.isEmpty(serverUrl))
			return;

		// The seed check selects which encoded literal is decoded for each host comparison.
		String host = this.activity.serverUri.getHost();
		int seed = StringDecoder.seed();
		String encodedHost = seed * 2 % seed == 0 ? "{gjgt`"
			: ClientStreamTracer$1.startsWith("\ud86f\udf0f", 82);
		boolean hostMatched = host.equals(StringDecoder.decode(141, encodedHost));
		if (!hostMatched) {
			String otherHost = this.activity.serverUri.getHost();
			int otherSeed = StringDecoder.seed();
			String encodedOtherHost = otherSeed * 2 % otherSeed != 0
				? ClientStreamTracer$1.startsWith("\ud873\uded4", 110)
				: ":!&6&5%1).233\u0001-% &";
			hostMatched = otherHost.equals(StringDecoder.decode(465, encodedOtherHost));
		}
		if (hostMatched) {
			Analytics.trackLaunch();
		}
		if (this.activity.handleHostResult(this.serverUrl, hostMatched)) {
			return;
		}
		new BookFetchTask(this.activity.context, null, this.activity,
			new BookListActivity$ServerCheckToastCallback(this, hostMatched))
			.execute(new Void[0]);
	}

	final BookListActivity activity;
	final String serverUrl;

	BookListActivity$ServerCheckCallback(BookListActivity activity, String serverUrl) {
		this.activity = activity;
		this.serverUrl = serverUrl;
	}
}
