package app.random;

/**
 * A source of random ints; RandomIntSource draws them from a java.util.Random.
 */
public abstract class IntSourceBase {

    public abstract int nextInt();

    /** Returns a random int of bitCount bits (1 to 32), taken from the top of a random int. */
    public abstract int nextMixedInt(int bitCount);

    /** Returns a random int from 0 (inclusive) to bound (exclusive). */
    public abstract int nextBoundedInt(int bound);
}
