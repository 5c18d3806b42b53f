/*
 * Iterates an integer progression from first toward last by step, with last as the final element.
 * It keeps the next value and a flag, and it stops only when next equals last exactly, so last
 * must be reachable from first in whole steps.
 */
package app.iter;

import kotlin.collections.IntIterator;

import java.util.NoSuchElementException;

public final class IntProgressionIterator extends IntIterator {
    private boolean hasNextValue;
    private final int last;
    private int next;
    private final int step;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.last = last;
        // The progression is empty when step points away from last, e.g. first 5, last 3, step 1.
        hasNextValue = step > 0 ? first <= last : first >= last;
        // An empty progression starts at its last element.
        next = hasNextValue ? first : last;
    }

    @Override
    public int nextInt() {
        int i = this.next;
        // For example, with 1..5 step 2 the calls return 1 and then 3; the third call returns 5
        // and clears the flag, and a fourth call throws.
        if (i != this.last) {
            this.next = this.step + i;
        } else if (this.hasNextValue) {
            this.hasNextValue = false;
        } else {
            throw new NoSuchElementException();
        }
        return i;
    }

    @Override
    public boolean hasNext() {
        return this.hasNextValue;
    }
}
