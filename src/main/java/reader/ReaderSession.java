package reader;

/**
 * The reading session of the finished book as the finish-reading presenter gets it: whether the
 * book was read free.
 */
public class ReaderSession {
    private final boolean freeFlag;

    public ReaderSession(boolean freeFlag) {
        this.freeFlag = freeFlag;
    }

    public boolean getFreeFlag() {
        return freeFlag;
    }
}
