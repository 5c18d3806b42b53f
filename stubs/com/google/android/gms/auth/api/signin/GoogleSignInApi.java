/*
 * Stand-in for play-services-auth's Google sign-in API (a sign-in service, not rebuilt). No Google
 * account can sign in here: every sign-in result says that nobody is signed in, unless a test has
 * signed an account in, and signing out forgets it.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    /** The account signed in; only tests set it. */
    static GoogleSignInAccount signedIn;

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        GoogleSignInAccount account = signedIn;
        if (account == null) {
            return new GoogleSignInResult(null, new Status(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED), "Nobody is signed in."));
        }
        return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        signedIn = null;
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }
}
