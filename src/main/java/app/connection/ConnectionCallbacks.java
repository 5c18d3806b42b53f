/*
 * Callback contract for connection events: connect with a hint, suspension with a cause, sign-out,
 * and failure tied to a service API with an optional flag, plus a connecting query and an
 * API-request hook.
 */
package app.connection;

import android.os.Bundle;

import app.api.ServiceApi;

import com.google.android.gms.common.ConnectionResult;

public interface ConnectionCallbacks{
	void onConnected(Bundle connectionHint);

	void onCauseSuspended(int cause);

	void onSignedOut();

	boolean isConnecting();

	com.google.android.gms.common.api.internal.a_2 attachApi(com.google.android.gms.common.api.internal.a_2 request);

	void onConnectionSuspended();

	void onConnectionFailed(ConnectionResult result,ServiceApi api,boolean optional);
}
