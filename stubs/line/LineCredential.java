/*
 * Stand-in for the LINE SDK's credential: the access token of a login.
 */
package line;

public final class LineCredential {
    private final LineAccessToken accessToken;

    LineCredential(LineAccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public LineAccessToken getAccessToken() {
        return accessToken;
    }
}
