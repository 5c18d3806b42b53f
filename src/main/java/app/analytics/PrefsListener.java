/*
 * Forwards every SharedPreferences change, meaning the preferences object and the changed key, to
 * the static r4_2.o along with the r4_2 it was built with.
 */
package app.analytics;

import android.content.SharedPreferences;

import com.google.android.gms.measurement.internal.r4_2;

public final class PrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {
	public final r4_2 store;
	public PrefsListener(r4_2 store) {
		this.store = store;
	}
	@Override
	public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String str) {
		r4_2.o(this.store, sharedPreferences, str);
	}
}
