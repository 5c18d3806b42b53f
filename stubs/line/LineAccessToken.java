/*
 * Stand-in for the LINE SDK's access token.
 */
package line;

public final class LineAccessToken {
    private final String tokenString;

    LineAccessToken(String tokenString) {
        this.tokenString = tokenString;
    }

    public String getTokenString() {
        return tokenString;
    }
}
