/*
 * Checks the sign-in entry points of three login providers, whose signed-in account is set by test
 * helper classes rather than by a real login screen. The first test reads each provider's result
 * before and after a helper signs someone in. It then signs out or resets the helper, so each
 * provider ends signed out again. The second test builds a GoogleApiClient for the sign-in API and
 * polls the Robolectric main looper until a connection failure is reported.
 */
package auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.TestSignIn;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

import java.util.Map;

import line.LineApiResponseCode;
import line.LineLoginApi;
import line.TestLineLogin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import social.core.AccessToken;
import social.core.CallbackManager;
import social.core.FacebookAuthorizationException;
import social.core.FacebookCallback;
import social.core.FacebookException;
import social.login.LoginManager;
import social.login.LoginResult;
import social.login.TestFacebookLogin;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AuthApisTest {
    @Test
    public void nobodyIsSignedInUntilATestSignsSomeoneIn() {
        // With nobody signed in, a null intent yields a failed result whose error code is
        // SIGN_IN_REQUIRED.
        GoogleSignInResult result = AuthApis.SIGN_IN_CLIENT.getSignInResultFromIntent(null);
        assertFalse(result.isSuccess());
        assertEquals(ConnectionResult.SIGN_IN_REQUIRED, result.getStatus().getConnectionResult().getErrorCode());

        GoogleSignInAccount account = GoogleSignInAccount.createDefault();
        TestSignIn.signIn(account);
        // assertSame shows the result carries the very account object the helper stored, not an
        // equal copy.
        assertSame(account, AuthApis.SIGN_IN_CLIENT.getSignInResultFromIntent(null).getSignInAccount());
        // signOut takes a null client here, and the next result is a failure again.
        AuthApis.SIGN_IN_CLIENT.signOut(null);
        assertFalse(AuthApis.SIGN_IN_CLIENT.getSignInResultFromIntent(null).isSuccess());

        // With no LINE user set, the login result reports AUTHENTICATION_AGENT_ERROR.
        assertEquals(LineApiResponseCode.AUTHENTICATION_AGENT_ERROR, LineLoginApi.getLoginResultFromIntent(null).getResponseCode());
        TestLineLogin.signIn("U1", "token");
        assertEquals("U1", LineLoginApi.getLoginResultFromIntent(null).getLineProfile().getUserId());
        // Passing nulls clears the LINE helper's user and token after the check.
        TestLineLogin.signIn(null, null);

        // Collects what the callback reports in arrival order: the user ID on success, the
        // exception class on error, nothing on cancel.
        List<Object> facebook = new ArrayList<>();
        LoginManager.getInstance().registerCallback(CallbackManager.Factory.create(), new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                facebook.add(result.getAccessToken().getUserId());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                facebook.add(error.getClass());
            }
        });
        // No Facebook account is set yet, so this first login reaches onError.
        LoginManager.getInstance().logInWithReadPermissions(null, List.of("email"));
        // The JSON adds a token_for_business field to the account that the next login returns.
        TestFacebookLogin.signIn("F1", "token", new JSONObject(Map.of("token_for_business", "biz")));
        LoginManager.getInstance().logInWithReadPermissions(null, List.of("email"));
        // Order matters: the error from the first login precedes the user ID from the second.
        assertEquals(List.of(FacebookAuthorizationException.class, "F1"), facebook);
        LoginManager.getInstance().logOut();
        // After logging out and clearing the helper, no current access token remains.
        TestFacebookLogin.signIn(null, null, null);
        assertEquals(null, AccessToken.getCurrentAccessToken());
    }

    @Test
    public void signInApiClientFailsToConnectWithoutPlayServices() throws InterruptedException {
        List<ConnectionResult> failures = new ArrayList<>();
        // failures::add is the connection-failed listener, so each failure report lands in the
        // list.
        GoogleApiClient client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication())
                .addApi(AuthApis.SIGN_IN_API, GoogleSignInOptions.DEFAULT_SIGN_IN)
                .addOnConnectionFailedListener(failures::add)
                .build();
        client.connect();
        // The availability check runs on the library's own thread and reports on the main looper.
        for (int i = 0; i < 40 && failures.isEmpty(); i++) {
            // Polls at most 40 times with 50 ms sleeps, about two seconds, idling the main looper
            // each time so that a queued failure callback runs; the loop stops as soon as one
            // failure is recorded.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(client.isConnected());
        // Exactly one failure is reported, and it is not a success.
        assertEquals(1, failures.size());
        assertFalse(failures.get(0).isSuccess());
    }
}
