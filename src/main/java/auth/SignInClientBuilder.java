package auth;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.util.Collections;
import java.util.List;

import o2.h_2;

/**
 * Builds the client from GoogleSignInOptions and reports the scopes those options request.
 */
final class SignInClientBuilder extends r2.a_2.a_3 {
    @Override // r2.a_2.a_3
    public final r2.a_2.f_2 c(Context context, Looper looper, t2.d_2 settings, Object obj, r2.f_2.b_2 connectionCallbacks, r2.f_2.c_2 failedListener) {
        // Options of any other type throw ClassCastException; null is passed on as is.
        GoogleSignInOptions googleSignInOptions = (GoogleSignInOptions) obj;
        return new h_2(context, looper, settings, googleSignInOptions, connectionCallbacks, failedListener);
    }

    @Override // r2.a_2.a_3
    public final List a(Object obj) {
        GoogleSignInOptions googleSignInOptions = (GoogleSignInOptions) obj;
        // Null options mean no scopes, so an empty list is returned instead of dereferencing null.
        return googleSignInOptions == null ? Collections.emptyList() : googleSignInOptions.l();
    }
}
