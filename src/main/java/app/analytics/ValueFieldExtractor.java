/*
 * Function that casts its argument to E5_2 and returns that object's field b.
 */
package app.analytics;

import com.google.android.gms.measurement.internal.E5_2;

import java.util.function.Function;

public final class ValueFieldExtractor implements Function {
	@Override
	public final Object apply(Object obj) {
		return ((E5_2) obj).b;
	}
}
