package app.analytics;

import android.os.Bundle;

/**
 * Takes the same four arguments as EventListener2.onEvent.
 */
public interface EventRecorder {
	/**
	 * 
	 * @param origin origin of the event
	 * @param name event name
	 * @param parameters event parameters
	 */
	public void record(final String origin, final String name, 
			final Bundle parameters, final long timestampMillis);
}
