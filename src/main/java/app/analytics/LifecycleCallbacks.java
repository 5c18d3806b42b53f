/*
 * Callbacks for five lifecycle stages, each given an O0_2; only the created and
 * save-instance-state calls also receive a Bundle.
 */
package app.analytics;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.O0_2;

public interface LifecycleCallbacks {
	
	public void onCreated(final O0_2 activity, final Bundle savedInstanceState);
	
	public void onStarted(final O0_2 activity);
	
	public void onStopped(final O0_2 activity);
	
	public void onSaveInstanceState(final O0_2 activity, final Bundle savedInstanceState);
	
	public void onDestroyed(final O0_2 activity);
	
}
