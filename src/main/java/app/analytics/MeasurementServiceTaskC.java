/*
 * Runnable that captures one l5_2 and, when run, passes it to the static l5_2.f0.
 */
package app.analytics;

import com.google.android.gms.measurement.internal.l5_2;

public final class MeasurementServiceTaskC implements Runnable {
    public final l5_2 service;

    public MeasurementServiceTaskC(l5_2 _service) {
        this.service = _service;
    }

    @Override
    public final void run() {
        l5_2.f0(this.service);
    }
}
