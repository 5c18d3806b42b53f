/*
 * Holder that pairs a u2.a_2 value with a string key and a long timestamp; all three fields are
 * final and set once, in the constructor.
 */
package app.analytics;

public final class TimedEntry {
    public final u2.a_2 value;
    public final String key;

    public final long timestamp;

    public TimedEntry(u2.a_2 value, String str, long j) {
        this.value = value;
        this.key = str;
        this.timestamp = j;
    }
}
