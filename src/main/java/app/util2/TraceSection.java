package app.util2;

import u0.b_2;

public final class TraceSection implements AutoCloseable {

    private TraceSection(String section) {
        beginSection(section);
    }

    public static void beginAsyncSection(String sectionName, int cookie) {
        b_2.a(truncateName(sectionName), cookie);
    }

    public static void endSection() {
        b_2.f();
    }

    public static void endAsyncSection(String sectionName, int cookie) {
        b_2.d(truncateName(sectionName), cookie);
    }

    /**
     * Names of 124 chars or more are cut to 124 plus "...", e.g. 130 chars becomes 127.
     */
    private static String truncateName(String name) {
        int maxLength = 124;
        if (name.length() < maxLength) {
            return name;
        }
        return name.substring(0, maxLength) + "...";
    }

    public static void beginSection(String section) {
        b_2.c(truncateName(section));
    }

    public static TraceSection open(String section) {
        return new TraceSection(section);
    }

    /**
     * Ends the innermost open section, so this pairs with open() in try-with-resources.
     */
    @Override
    public void close() {
        endSection();
    }
}
