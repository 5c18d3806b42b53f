/*
 * Stores each captured vendor meta text in the parser's metaValues map. It appends to the list
 * already kept for that local property name, or starts a new one, so repeated properties keep
 * every value in document order.
 */
package epub;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

class MetaListHandler extends OpfParser.MetaValueHandler {
	final OpfParser outer;

	MetaListHandler(OpfParser outer) {
		outer.super();
		this.outer = outer;
	}

	@Override
	protected void storeMeta(String name, String value) {
		List values;
		boolean exists = outer.metaValues.containsKey(name);
		if (exists) {
			Object existing = outer.metaValues.get(name);
			Objects.requireNonNull(existing);
			values = (List)existing;
			values.add(value);
			outer.metaValues.put(name, values);
		} else {
			values = new ArrayList();
			values.add(value);
			outer.metaValues.put(name, values);
		}
	}
}
