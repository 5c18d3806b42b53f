package app.analytics;

import android.os.Bundle;

/**
 * Takes the same four arguments as EventRecorder.record.
 */
public interface EventListener2 {
	
	/**
	 * 
	 * @param origin event origin
	 * @param name event name
	 * @param parameters event data
	 */
	void onEvent(final String origin, final String name, 
		final Bundle parameters, final long timestampMillis);
	
}
