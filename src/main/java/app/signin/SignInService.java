/*
 * Extends Api.Client with callbacks for a sign-in result with its success flag, a resolution, a
 * suspended connection and a disconnect.
 */
package app.signin;

import api.Api;
import common.AccountAccessor;
import signinclient.SignInCallbacks;

// Interface for sign-in session operations.
public interface SignInService extends Api.Client {
    void onSignInResult(AccountAccessor result, boolean successful);

    void onResolution(SignInCallbacks resolution);

    void onConnectionSuspended();

    void onDisconnect();
}
