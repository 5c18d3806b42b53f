/*
 * Serves each int request from the Random that subclasses return from getRandom, fetched anew on
 * every call.
 */
package app.random;

import java.util.Random;

public abstract class RandomIntSource extends IntSourceBase {

    public abstract Random getRandom();

    @Override
    public int nextInt() {
        return getRandom().nextInt();
    }

    @Override
    public int nextMixedInt(int bitCount) {
        return IntMixer.mix(getRandom().nextInt(), bitCount);
    }

    @Override
    public int nextBoundedInt(int bound) {
        // Bound must be positive, or Random.nextInt throws IllegalArgumentException.
        return getRandom().nextInt(bound);
    }
}
