/*
 * Listener for a connection with a hint bundle, a suspension with a cause and a sign-in flag, and
 * a failure with a result.
 */
package app.connection;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public interface ConnectionListener{
	  void onConnected(Bundle bundle);

	  void onConnectionSuspended(int cause,boolean followedSignIn);

	 void onConnectionFailed(ConnectionResult result);
}
