/*
 * Raw Comparator that casts both operands to ContentLoader.RequestParam and leaves the ordering to
 * ContentLoader.compareParams.
 */
package com.talbeza.bookreader;

import java.util.Comparator;

public final class ObjectComparator implements Comparator {

	@Override
	public final int compare(Object lhs, Object rhs) {
		return ContentLoader.compareParams((ContentLoader.RequestParam) lhs, (ContentLoader.RequestParam) rhs);
	}
}
