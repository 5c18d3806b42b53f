/*
 * Runnable that holds no state; its run calls the static s4_2.c with no arguments.
 */
package app.analytics;

import com.google.android.gms.internal.measurement.s4_2;

public final class ServiceReleaseTask implements Runnable {
    @Override
    public final void run() {
        s4_2.c();
    }
}
