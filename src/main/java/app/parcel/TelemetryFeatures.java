/*
 * Declares the Play services Feature for client telemetry, version 1, and a list holding only that
 * feature.
 */
package app.parcel;

import com.google.android.gms.common.Feature;

public abstract class TelemetryFeatures {

    public static final Feature clientTelemetry = new Feature(
            "CLIENT_TELEMETRY",
            1L
    );

    public static final Feature[] featureList = {
            clientTelemetry
    };
}
