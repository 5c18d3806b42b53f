/*
 * Sends a terminal delete request: deleteTerminal posts to the terminals path through a shared
 * static instance with a _method of DELETE and returns the resulting ApiResultCode.
 */
package app.sync;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.net.EpubException;

public class TerminalDeleteRequest extends AuthenticatedApiRequest {
	private static TerminalDeleteRequest instance = new TerminalDeleteRequest();
	private static final String terminalsPath = ApiClient.withBaseUrl("/terminals/");

	@Override
	protected int getTimeout() {
		return 70000;
	}

	public static ApiResultCode deleteTerminal(Context context) throws EpubException {
		Map params = new HashMap();
		params.put("_method", "DELETE");
		return instance.post2(terminalsPath, params, context);
	}
}
