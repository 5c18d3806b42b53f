/*
 * Runnable holding an x3_2 and an n6_2 that hands both to the static x3_2.V when run and adds no
 * logic of its own.
 */
package app.analytics;

import com.google.android.gms.measurement.internal.n6_2;
import com.google.android.gms.measurement.internal.x3_2;

public final class ConfigTask implements Runnable {
	public final x3_2 service;
	public final n6_2 metadata;
	public ConfigTask(x3_2 service, n6_2 metadata) {
		this.service = service;
		this.metadata = metadata;
	}
	@Override
	public final void run() {
		x3_2.V(this.service, this.metadata);
	}
}
