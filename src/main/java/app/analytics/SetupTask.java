/*
 * Runnable that stores an x3_2, an n6_2 and a g_2 at construction and, when run, passes all three
 * in that order to the static x3_2.m.
 */
package app.analytics;

import com.google.android.gms.measurement.internal.g_2;
import com.google.android.gms.measurement.internal.n6_2;
import com.google.android.gms.measurement.internal.x3_2;

public final class SetupTask implements Runnable {
	public final x3_2 service;
	public final n6_2 metadata;
	public final g_2 entry;
	public SetupTask(x3_2 service, n6_2 metadata, g_2 entry) {
		this.service = service;
		this.metadata = metadata;
		this.entry = entry;
	}
	@Override
	public final void run() {
		x3_2.m(this.service, this.metadata, this.entry);
	}
}
