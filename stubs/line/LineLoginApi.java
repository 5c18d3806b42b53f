/*
 * Stand-in for the LINE SDK's login API, in the package its callers name (no registry serves the
 * LINE SDK, and sign-in services are not rebuilt). No LINE app or server is reached: every login
 * result says that nobody is signed in, unless a test has signed a user in.
 */
package line;

import android.content.Context;
import android.content.Intent;

public final class LineLoginApi {
    /** The user signed in; only tests set it. */
    static LineLoginResult signedIn;

    private LineLoginApi() {
    }

    public static Intent getLoginIntent(Context context, String channelId) {
        return new Intent("line.LOGIN").putExtra("channelId", channelId);
    }

    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        LineLoginResult result = signedIn;
        if (result == null) {
            return new LineLoginResult(LineApiResponseCode.AUTHENTICATION_AGENT_ERROR, null, null,
                    new LineApiError("Nobody is signed in: LINE login is not available."));
        }
        return result;
    }
}
