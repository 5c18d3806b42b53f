/*
 * Keeps two integer TreeMaps, one from key to value and one from value to key, which reset clears
 * together; size counts the value-to-key entries.
 */
package com.talbeza.bookreader;

import java.util.TreeMap;

/**
 * Integer同士を双方向に Map っぽくして参照できるクラスです。
 */
class BidirectionalIntMap {

	/** keyからvalueを得るマップ */
	private final TreeMap<Integer, Integer> keyToValue = new TreeMap<>();

	/** valueからkeyを得るマップ */
	private final TreeMap<Integer, Integer> valueToKey = new TreeMap<>();

	void reset() {
		keyToValue.clear();
		valueToKey.clear();
	}

	int size() {
		return valueToKey.size();
	}

	/**
	 * Scans keys in ascending order and returns the first key whose value equals the argument, or
	 * 1 when none matches.
	 */
	int findKeyForValue(int value) {
		for (int key : keyToValue.keySet()) {
			Integer target = (Integer)keyToValue.get(key);
			if (target == null) {
				continue;
			}
			if (target == value) {
				return key;
			}
		}
		return 1;
	}
}
