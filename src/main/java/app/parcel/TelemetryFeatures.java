package app.parcel;

import q2.c_2;

public abstract class TelemetryFeatures {

    public static final c_2 clientTelemetry = new c_2(
            "CLIENT_TELEMETRY",
            1L
    );

    public static final c_2[] featureList = {
            clientTelemetry
    };
}
