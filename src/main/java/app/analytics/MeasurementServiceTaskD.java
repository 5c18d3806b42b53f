/*
 * Runnable that captures a service, a request and a callback at construction and, when run, passes
 * them to the static l5_2.e0.
 */
package app.analytics;

import com.google.android.gms.measurement.internal.g_2;
import com.google.android.gms.measurement.internal.l5_2;
import com.google.android.gms.measurement.internal.n6_2;

public final class MeasurementServiceTaskD implements Runnable {
    public final l5_2 service;
    public final g_2 callback;
    public final n6_2 request;

    public MeasurementServiceTaskD(l5_2 _service, n6_2 _request, g_2 _callback) {
        this.service = _service;
        this.request = _request;
        this.callback = _callback;
    }

    @Override
    public final void run() {
        // e0 takes service, request and callback in that order, the same order the constructor
        // takes them, not the order the fields are declared.
        l5_2.e0(this.service, this.request, this.callback);
    }
}
