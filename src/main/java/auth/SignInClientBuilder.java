/*
 * Play services client builder for sign-in: buildClient casts the options to GoogleSignInOptions
 * and creates an o2.h_2 client from them and the given context, looper, settings and callbacks,
 * while getImpliedScopes reports the scopes held by those same options.
 */
package auth;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

import java.util.Collections;
import java.util.List;

import o2.h_2;

final class SignInClientBuilder extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Object options, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
        // Options of any other type throw ClassCastException; null passes the cast and reaches the
        // client as is.
        GoogleSignInOptions googleSignInOptions = (GoogleSignInOptions) options;
        return new h_2(context, looper, settings, googleSignInOptions, connectionCallbacks, failedListener);
    }

    @Override
    public final List getImpliedScopes(Object options) {
        GoogleSignInOptions googleSignInOptions = (GoogleSignInOptions) options;
        // Null options imply no scopes instead of failing with a NullPointerException.
        return googleSignInOptions == null ? Collections.emptyList() : googleSignInOptions.getScopes();
    }
}
