/*
 * Runnable that calls A on the r4_2 it was constructed with.
 */
package app.analytics;

import com.google.android.gms.measurement.internal.r4_2;

public final class StartTask implements Runnable {
	public final r4_2 store;
	public StartTask(r4_2 store) {
		this.store = store;
	}
	@Override
	public final void run() {
		this.store.A();
	}
}
