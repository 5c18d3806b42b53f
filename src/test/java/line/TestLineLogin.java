package line;

/** Test-only: signs a user in to the LINE login stand-in, or signs them out. */
public final class TestLineLogin {
    private TestLineLogin() {
    }

    public static void signIn(String userId, String accessToken) {
        LineLoginApi.signedIn = userId == null ? null : new LineLoginResult(LineApiResponseCode.SUCCESS,
                new LineProfile(userId), new LineCredential(new LineAccessToken(accessToken)), null);
    }
}
