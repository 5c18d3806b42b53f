package auth;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;

/**
 * The Google sign-in API that a GoogleApiClient is built with, and the client that signs in and
 * out through it.
 */
public abstract class AuthApis {
    public static final Api<GoogleSignInOptions> SIGN_IN_API =
            new Api<>("Auth.GOOGLE_SIGN_IN_API", new SignInClientBuilder(), new Api.ClientKey());

    public static final GoogleSignInApi SIGN_IN_CLIENT = new GoogleSignInApi();
}
