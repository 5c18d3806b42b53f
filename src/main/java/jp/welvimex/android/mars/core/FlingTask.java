/*
 * Contract for a task with an apply step taking a string and a cancel step.
 */
package jp.welvimex.android.mars.core;

interface FlingTask {
    void apply(String locations);

    void cancel();
}
