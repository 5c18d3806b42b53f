/*
 * A segment that holds an atomic slot array, sized from SemaphoreSegmentKt.getSegmentSize. The
 * override of o writes the cancelled marker into the slot at the given index, then calls p.
 */
package app.concurrent;

import C5.g_2;

import Y5.C_2;
import Y5.F_2;

import java.util.concurrent.atomic.AtomicReferenceArray;

final class SemaphoreSegment extends C_2 {

    private final AtomicReferenceArray slots;

    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        super(id, prev, pointers);
        // Creates the array with the same size that n() reports, so any index within n() addresses
        // a real slot.
        this.slots = new AtomicReferenceArray(SemaphoreSegmentKt.getSegmentSize());
    }

    @Override
    public int n() {
        return SemaphoreSegmentKt.getSegmentSize();
    }

    @Override
    public void o(int index, Throwable cause, g_2 context) {
        F_2 marker = SemaphoreSegmentKt.getCancelledMarker();
        // Overwrites whatever the slot held, and ignores cause and context.
        getSlots().set(index, marker);
        p();
    }

    public final AtomicReferenceArray getSlots() {
        return this.slots;
    }

    @Override
    public String toString() {
        return "SemaphoreSegment[id=" + c + ", hashCode=" + hashCode() + "]";
    }
}
