package app.random;

abstract class IntMixer {

    /**
     * Keeps the upper bitCount bits of value, moved down to the low end; 0 bits give 0.
     */
    static int mix(int value, int bitCount) {
        return (value >>> (32 - bitCount)) & (-bitCount >> 31);
    }
}
