/*
 * Static precondition helpers that throw with a message naming the failing call or value: overflow
 * and needless rounding raise ArithmeticException.
 */
package math;

abstract class CheckedMath {
    static void checkNoOverflow(boolean condition, String methodName, long a, long b) {
        if (!condition) {
            throw new ArithmeticException("overflow: " + methodName + "(" + a + ", " + b + ")");
        }
    }

    /**
     * Returns the value unchanged so a caller can check and assign at once; checkPositive("x", 0)
     * throws "x (0) must be > 0".
     */
    static int checkPositive(String role, int value) {
        boolean positive = true;
        if (value <= 0) {
            positive = false;
        }
        if (positive) {
            return value;
        }
        throw new IllegalArgumentException(role + " (" + value + ") must be > 0");
    }

    static void checkRoundingNecessary(boolean condition) {
        if (!condition) {
            throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary");
        }
    }
}
