/*
 * Static helpers that read a Bundle value with a type check and a default, and write a value under
 * the key "value".
 */
package app.analytics;

import android.os.Bundle;

public abstract class BundleUtils {
	
	/**
	 * Yields defaultValue when the key is absent or null, and the value only when it is an
	 * instance of type; any other type throws.
	 */
	public static Object getTypedValue(final Bundle data, final String key, 
			final Class type, final Object defaultValue) {
		
		final Object value = data.get(key);
		if(value == null) return defaultValue;
		
		if(type.isAssignableFrom(value.getClass())) {
			return value;
		} else throw new IllegalStateException(String.format(
				"Invalid conditional user property field type. '%s' expected [%s] but was [%s]", key, 
				type.getCanonicalName(), value.getClass().getCanonicalName()));
		
	}
	
	public static void putValue(final Bundle bundle, final Object value) {
		if(value instanceof Double) {
			bundle.putDouble("value", (Double) value);
		} else if(value instanceof Long) {
			bundle.putLong("value", (Long) value);
		} else bundle.putString("value", value.toString());
	}
	
}
