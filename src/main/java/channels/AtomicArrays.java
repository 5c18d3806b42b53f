/*
 * Compare-and-set helper for slots of an AtomicReferenceArray.
 */
package channels;

import java.util.concurrent.atomic.AtomicReferenceArray;

public abstract class AtomicArrays {

    // Retries only while the slot still holds the expected value.
    public static boolean casElement(AtomicReferenceArray array, int index, Object expect, Object update) {
        while (true) {
            boolean success = array.compareAndSet(index, expect, update);
            if (success) {
                return true;
            }

            // The loop returns false only once the slot holds a different reference than expect.
            // While it still holds expect, the swap is tried again.
            Object current = array.get(index);
            if (current != expect) {
                return false;
            }
        }
    }
}
