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

import line.LineApiResponseCode;
import line.LineLoginApi;
import line.TestLineLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AuthApisTest {
    @Test
    public void nobodyIsSignedInUntilATestSignsSomeoneIn() {
        GoogleSignInResult result = AuthApis.SIGN_IN_CLIENT.getSignInResultFromIntent(null);
        assertFalse(result.isSuccess());
        assertEquals(ConnectionResult.SIGN_IN_REQUIRED, result.getStatus().getConnectionResult().getErrorCode());

        GoogleSignInAccount account = GoogleSignInAccount.createDefault();
        TestSignIn.signIn(account);
        assertSame(account, AuthApis.SIGN_IN_CLIENT.getSignInResultFromIntent(null).getSignInAccount());
        AuthApis.SIGN_IN_CLIENT.signOut(null);
        assertFalse(AuthApis.SIGN_IN_CLIENT.getSignInResultFromIntent(null).isSuccess());

        assertEquals(LineApiResponseCode.AUTHENTICATION_AGENT_ERROR, LineLoginApi.getLoginResultFromIntent(null).getResponseCode());
        TestLineLogin.signIn("U1", "token");
        assertEquals("U1", LineLoginApi.getLoginResultFromIntent(null).getLineProfile().getUserId());
        TestLineLogin.signIn(null, null);
    }

    @Test
    public void signInApiClientFailsToConnectWithoutPlayServices() throws InterruptedException {
        List<ConnectionResult> failures = new ArrayList<>();
        GoogleApiClient client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication())
                .addApi(AuthApis.SIGN_IN_API, GoogleSignInOptions.DEFAULT_SIGN_IN)
                .addOnConnectionFailedListener(failures::add)
                .build();
        client.connect();
        // The availability check runs on the library's own thread and reports on the main looper.
        for (int i = 0; i < 40 && failures.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(client.isConnected());
        assertEquals(1, failures.size());
        assertFalse(failures.get(0).isSuccess());
    }
}
