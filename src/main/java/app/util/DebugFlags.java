/*
 * Holds a static switch that starts false; enable sets it to true, and nothing here clears it.
 */
package app.util;

public final class DebugFlags {

	private static boolean enabled;
	
	public static final DebugFlags instance = new DebugFlags();
	
	private static final String TAG = DebugFlags.class.getCanonicalName();
	
	private DebugFlags() {}
	
	public static final void enable() {
		enabled = true;
	}
	
}
