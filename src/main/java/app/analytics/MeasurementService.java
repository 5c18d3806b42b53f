/*
 * Contract for reading the app instance id, the GMP app id, the current screen name and class, and
 * a per-package user-property limit, for generating event ids, logging events with an origin,
 * setting default event parameters and the user id, and for reading, setting or clearing
 * conditional and regular user properties scoped by origin and package.
 */
package app.analytics;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public interface MeasurementService {
	
	public int getMaxUserProperties(final String packageName);
	
	public String getAppInstanceId();
	
	public String getGmpAppId();
	
	public String getCurrentScreenName();
	
	public String getCurrentScreenClass();
	
	public long generateEventId();
	
	public void setDefaultEventParameters(final Bundle bundle);
	
	public void logEvent(final String origin, final String name, final Bundle parameters);
	
	public List getConditionalUserProperties(final String origin, final String packageName);
	
	public void setConditionalUserProperty(final String origin, final String packageName, final Bundle bundle);
	
	public void clearConditionalUserProperty(final String packageName);
	
	public Map getUserProperties(final String origin, final String packageName, final boolean includeInternal);
	
	public void setUserId(final String id);
	
}
