/*
 * Client builder used for SignIn.INTERNAL_API; buildClient hands the options to c_2.a, reads
 * SignInClient.VERSION and then ends in a throw, so a call to it never returns a client.
 */
package app.signin;

import android.content.Context;
import android.os.Looper;

import api.Api;
import api.ApiClient;
import common.ClientSettings;
import signinclient.SignInClient;

final class SignInFallbackBuilder extends Api.AbstractClientBuilder {
    SignInFallbackBuilder() {
    }

    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object options, ApiClient.ConnectionCallbacks connectionCallbacks, ApiClient.OnConnectionFailedListener failedListener) {
        android.support.v4.media.session.c_2.a(options);
        int version = SignInClient.VERSION;
        throw null;
    }
}
