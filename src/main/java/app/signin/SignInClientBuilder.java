/*
 * Client builder behind SignIn.API: buildClient casts the options to SignInOptions, so any other
 * type throws ClassCastException, and creates a SignInClient whose options come from
 * SignInClient.buildOptions on the ClientSettings rather than from that argument.
 */
package app.signin;

import android.content.Context;
import android.os.Looper;

import api.Api;
import api.ApiClient;
import common.ClientSettings;
import signinclient.SignInClient;

final class SignInClientBuilder extends Api.AbstractClientBuilder {
    SignInClientBuilder() {
    }

    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object options, ApiClient.ConnectionCallbacks connectionCallbacks, ApiClient.OnConnectionFailedListener failedListener) {
        SignInOptions signInOptions = (SignInOptions) options;
        SignInClient client = new SignInClient(context, looper, true, clientSettings, SignInClient.buildOptions(clientSettings), connectionCallbacks, failedListener);
        return client;
    }
}
