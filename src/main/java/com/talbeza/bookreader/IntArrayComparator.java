/*
 * Orders int arrays element by element, with a shorter prefix first: {1,3} > {1,2,9} gives 1, and
 * {1,2} < {1,2,0} gives -1.
 */
package com.talbeza.bookreader;

/**
 * int[]同士を大小比較するためのクラス。
 */
abstract class IntArrayComparator {

    static int compareArrays(int[] lhs, int[] rhs) {
        for (int i = 0; i < lhs.length && i < rhs.length; i++) {
            if (lhs[i] != rhs[i])
                return (lhs[i] < rhs[i]) ? -1 : 1;
        }
        if (lhs.length == rhs.length)
            return 0;
        else
            return lhs.length > rhs.length ? 1 : -1;
    }

}
