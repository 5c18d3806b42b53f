/*
 * Throws IllegalStateException when expression is false, with the message String.valueOf(error),
 * which is "null" for null.
 */
package app.util2;

public abstract class StateChecks {

    public static void checkState(boolean expression, Object error) {

        if (!expression) {
            throw new IllegalStateException(String.valueOf(error));
        }
    }
}
