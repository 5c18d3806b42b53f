/*
 * Compares boxed Long arguments numerically; any other argument type fails its cast.
 */
package app.analytics;

import java.util.Comparator;

public final class LongComparator implements Comparator {

	@Override
	public final int compare(Object obj, Object obj2) {
		return Long.compare((Long) obj, (Long) obj2);
	}
	
}
