/*
 * Builds MutexImpl-backed Mutex instances, optionally starting locked, and keeps marker objects,
 * one exposed through getNoOwner.
 */
package app.concurrent;

import Y5.F_2;

public abstract class MutexKt {

    public static final Mutex createMutex(boolean locked) {
        return new MutexImpl(locked);
    }

    // Default-argument bridge: bit 0 of mask means "locked" was omitted
    public static Mutex createMutex(boolean locked, int mask, Object obj) {
        // Example: createMutex(true, 1, null) returns an unlocked mutex, because bit 0 forces the
        // flag to false.
        if ((mask & 1) != 0) {
            locked = false;
        }
        return createMutex(locked);
    }

    public static final F_2 getNoOwner() {
        return noOwner;
    }


    private static final F_2 noOwner = new F_2("NO_OWNER");
    private static final F_2 alreadyLockedByOwner = new F_2("ALREADY_LOCKED_BY_OWNER");
}
