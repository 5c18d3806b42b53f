package social.login;

import org.json.JSONObject;

import social.core.AccessToken;

/** Test-only: names the user that a Facebook login of the stand-in signs in, or nobody. */
public final class TestFacebookLogin {
    private TestFacebookLogin() {
    }

    public static void signIn(String userId, String token, JSONObject profile) {
        LoginManager.signingIn = userId == null ? null : new AccessToken(token, userId, profile);
    }
}
