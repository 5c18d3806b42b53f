package com.google.android.gms.auth.api.signin;

/** Test-only: signs an account in to the Google sign-in stand-in. */
public final class TestSignIn {
    private TestSignIn() {
    }

    public static void signIn(GoogleSignInAccount account) {
        GoogleSignInApi.signedIn = account;
    }
}
