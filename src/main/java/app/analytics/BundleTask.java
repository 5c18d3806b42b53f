/*
 * Runnable that captures an r4_2 and a Bundle at construction and, when run, passes both to the
 * static r4_2.w0.
 */
package app.analytics;

import android.os.Bundle;

import com.google.android.gms.measurement.internal.r4_2;

public final class BundleTask implements Runnable {
	public final r4_2 store;
	public final Bundle bundle;
	public BundleTask(r4_2 store, Bundle bundle) {
		this.store = store;
		this.bundle = bundle;
	}
	@Override
	public final void run() {
		r4_2.w0(this.store, this.bundle);
	}
}
