/*
 * Stand-in for the LINE SDK's user profile.
 */
package line;

public final class LineProfile {
    private final String userId;

    LineProfile(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
