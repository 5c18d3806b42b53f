/*
 * Declares an owner-aware lock contract: lock suspends through a continuation argument, while
 * isLocked, tryLock and unlock act at once. MutexDefaults holds static bridges that replace an
 * omitted owner with null before calling the instance method.
 */
package app.concurrent;

import C5.d_2;

public interface Mutex {

    Object lock(Object obj, d_2 continuation);

    boolean isLocked();

    boolean tryLock(Object obj);

    void unlock(Object obj);

    abstract class MutexDefaults {
        // Default-argument bridge: bit 0 of mask means the owner argument was omitted
        public static boolean tryLock(Mutex mutex, Object obj, int mask, Object obj2) {
            // Only a null trailing argument is supported. Any other value skips delegation and
            // throws UnsupportedOperationException.
            if (obj2 == null) {
                if ((mask & 1) != 0) {
                    obj = null;
                }
                return mutex.tryLock(obj);
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: tryLock");
        }

        public static void unlock(Mutex mutex, Object obj, int mask, Object obj2) {
            // Follows the same rule as the tryLock bridge: a non-null trailing argument throws,
            // and an omitted owner becomes null.
            if (obj2 == null) {
                if ((mask & 1) != 0) {
                    obj = null;
                }
                mutex.unlock(obj);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unlock");
        }
    }

}
