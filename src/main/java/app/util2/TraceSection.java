/*
 * Wraps Android Trace calls and shortens section names before passing them on. Through open,
 * try-with-resources pairs a begin with its matching end on the same thread.
 */
package app.util2;

import android.os.Trace;

public final class TraceSection implements AutoCloseable {

    private TraceSection(String section) {
        beginSection(section);
    }

    public static void beginAsyncSection(String sectionName, int cookie) {
        Trace.beginAsyncSection(truncateName(sectionName), cookie);
    }

    public static void endSection() {
        Trace.endSection();
    }

    public static void endAsyncSection(String sectionName, int cookie) {
        Trace.endAsyncSection(truncateName(sectionName), cookie);
    }

    /**
     * Keeps names within the 127-character limit that Trace enforces. A name of 124 characters or
     * more is cut to 124 characters and "..." is added, so a 200-character name becomes 127
     * characters.
     */
    private static String truncateName(String name) {
        int maxLength = 124;
        if (name.length() < maxLength) {
            return name;
        }
        return name.substring(0, maxLength) + "...";
    }

    public static void beginSection(String section) {
        Trace.beginSection(truncateName(section));
    }

    public static TraceSection open(String section) {
        return new TraceSection(section);
    }

    @Override
    public void close() {
        // Ends the section begun in the constructor.
        endSection();
    }
}
