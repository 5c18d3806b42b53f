/*
 * Runnable that captures an x3_2, an n6_2, a Bundle, a TriggerUrisCallback and a String key, and
 * when run passes all five, in constructor order, to the static x3_2.N1 without inspecting any of
 * them.
 */
package app.analytics;

import android.os.Bundle;

import com.google.android.gms.measurement.internal.n6_2;
import com.google.android.gms.measurement.internal.x3_2;

public final class EventTask implements Runnable {
	public final String key;
	public final x3_2 service;
	public final n6_2 metadata;
	public final Bundle bundle;
	public final TriggerUrisCallback callback;
	public EventTask(x3_2 service, n6_2 metadata, Bundle bundle, TriggerUrisCallback callback, String key) {
		this.service = service;
		this.metadata = metadata;
		this.bundle = bundle;
		this.callback = callback;
		this.key = key;
	}
	@Override
	public final void run() {
		x3_2.N1(this.service, this.metadata, this.bundle, this.callback, this.key);
	}
}
