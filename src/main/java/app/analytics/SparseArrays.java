/*
 * Reports whether a SparseArray has a mapping for the given int key.
 */
package app.analytics;

import android.util.SparseArray;

public abstract class SparseArrays {
	
	public static boolean containsKey(SparseArray sparseArray, int key) {
        return sparseArray.contains(key);
    }
	
}
