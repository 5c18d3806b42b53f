/*
 * Delays building a Q7 named "internal.appMetadata", which wraps a Q2_2 made from the stored owner
 * and name, until call() runs.
 */
package app.analytics;

import com.google.android.gms.internal.measurement.Q7;
import com.google.android.gms.measurement.internal.Q2_2;
import com.google.android.gms.measurement.internal.U2_2;

import java.util.concurrent.Callable;

public final class AppMetadataCallable implements Callable {
    public final U2_2 owner;
    public final String name;

    public AppMetadataCallable(U2_2 owner, String str) {
        this.owner = owner;
        this.name = str;
    }

    @Override
    public final Object call() {
        // Each call creates a new Q7 and Q2_2, so repeated calls do not share one instance.
        return new Q7("internal.appMetadata", new Q2_2(owner, name));
    }
}
