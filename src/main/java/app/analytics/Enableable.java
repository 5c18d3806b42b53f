/*
 * Single-method contract that reports whether something is currently switched on.
 */
package app.analytics;

public interface Enableable {
    boolean isEnabled();
}
