/*
 * Compares the host of the activity's serverUri against two decoded names and records a launch on
 * a match. It then either lets the activity handle the result or starts a BookFetchTask. The match
 * flag is passed to HostCheckToastCallback, which calls handleHostResult again after the fetch, so
 * the activity can be asked twice with the same url and flag.
 */
package jp.galnorex.kreader.android.epub.books;

import io.grpc.ClientStreamTracer$1;

import jp.galnorex.kreader.android.epub.support.Analytics;
import jp.galnorex.kreader.android.epub.support.StringUtils;

import tasks.BackgroundTask;

class BookListActivity$HostCheckCallback implements BackgroundTask.TaskCallback {
	@Override
	public void onCancelled() {
	}

	@Override
	public void checkHostAndLoad() {
		if (StringUtils.isEmpty(serverUrl))
			return;
		// The seed check selects which encoded literal is decoded for each host comparison.
		String host = this.activity.serverUri.getHost();
		int seed = ClientStreamTracer$1.startsWith();
		String encodedHost = seed * 2 % seed == 0 ? "(6evgq"
			: ClientStreamTracer$1.startsWith("e5mag``<vmkf;mu$wth\u007f\u007fz~g-~)zvea72e1b", 83);
		boolean hostMatched = host.equals(ClientStreamTracer$1.startsWith(encodedHost, 126));
		// The second name is decoded and compared only when the first did not match.
		if (!hostMatched) {
			String otherHost = this.activity.serverUri.getHost();
			int otherSeed = ClientStreamTracer$1.startsWith();
			String encodedOtherHost = otherSeed * 5 % otherSeed != 0
				? ClientStreamTracer$1.startsWith("68'>3\"<;<> !+", 7)
				: "e|esapf|fcqvtDnx\u007f{";
			hostMatched = otherHost.equals(ClientStreamTracer$1.startsWith(encodedOtherHost, 14));
		}
		if (hostMatched) {
			Analytics.trackLaunch();
			// A true return means the activity has taken over, so no fetch is started; the else
			// branch follows the same rule without analytics.
			if (this.activity.handleHostResult(this.serverUrl, true))
				return;
			new BookFetchTask(this.activity.context, null, this.activity,
				new BookListActivity$HostCheckToastCallback(this, true))
				.execute(new Void[0]);
		} else {
			if (this.activity.handleHostResult(this.serverUrl, false))
				return;
			new BookFetchTask(this.activity.context, null, this.activity,
				new BookListActivity$HostCheckToastCallback(this, false))
				.execute(new Void[0]);
		}
	}

	final BookListActivity activity;
	final String serverUrl;

	BookListActivity$HostCheckCallback(BookListActivity activity, String serverUrl) {
		this.activity = activity;
		this.serverUrl = serverUrl;
	}
}
