/*
 * Adapts an API instance to the base client type by delegating execute, context and looper to it.
 * The superclass receives a message saying that other methods are unsupported by connectionless
 * clients.
 */
package app.connection;

import android.content.Context;
import android.os.Looper;

import app.api.ApiInstance;

public final class ConnectionlessClient extends DownloadBroadcastKeys{
	private final ApiInstance api;

	public ConnectionlessClient(ApiInstance api){
		super("Method is not supported by connectionless client. APIs supporting connectionless client must not call this method.");
		this.api=api;
	}

	@Override
	public final com.google.android.gms.common.api.internal.a_2 execute(com.google.android.gms.common.api.internal.a_2 apirequest){
		return api.execute(apirequest);
	}

	@Override
	public final Context getContext(){
		return api.getContext();
	}

	@Override
	public final Looper getLooper(){
		return api.getLooper();
	}
}
