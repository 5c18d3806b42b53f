package glue;

/**
 * What the finish-reading screen's read button needs about the next volume: whether the user is
 * logged in, whether the volume can be read, and the store address the button opens.
 */
public class ReadingState {
    private final boolean loggedIn;
    private final boolean readable;
    private final String uuid;

    public ReadingState(boolean loggedIn, boolean readable, String uuid) {
        this.loggedIn = loggedIn;
        this.readable = readable;
        this.uuid = uuid;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean canRead() {
        return readable;
    }

    public String getUuid() {
        return uuid;
    }
}
