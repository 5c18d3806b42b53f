/*
 * Stores an AppMeasurementDynamiteService and a G0_2 so that their work runs later on whatever
 * thread or executor runs this Runnable.
 */
package app.analytics;

import com.google.android.gms.internal.measurement.G0_2;
import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;

public final class DynamiteServiceRunnable implements Runnable {
    public final AppMeasurementDynamiteService service;
    public final G0_2 callback;

    public DynamiteServiceRunnable(AppMeasurementDynamiteService appMeasurementDynamiteService, G0_2 book) {
        this.service = appMeasurementDynamiteService;
        this.callback = book;
    }

    @Override
    public final void run() {
        // run() passes both stored fields to a static method of the service. The fields are final,
        // so every run uses the pair given to the constructor.
        AppMeasurementDynamiteService.$r8$lambda$W3cgi1t5N0SU6fYxM9Fsh5qQfPc(service, callback);
    }
}
