/*
 * Failure callback: when d receives an Exception, it passes the owner, the start time stored at
 * construction and the exception to a static method of t2_2.
 */
package app.analytics;

import com.google.android.gms.measurement.internal.t2_2;

public final class MeasurementFailureListener implements R2.g_2 {
    public final t2_2 owner;

    public final long startTime;

    public MeasurementFailureListener(t2_2 owner, long j) {
        this.owner = owner;
        this.startTime = j;
    }

    @Override
    public final void d(Exception exc) {
        t2_2.b(owner, startTime, exc);
    }
}
