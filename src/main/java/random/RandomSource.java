package random;

import java.util.Random;

public class RandomSource {
    public static final RandomSource INSTANCE = new RandomSource();

    private final Random random = new Random();

    /** A random int from 0 to bound - 1. */
    public int nextInt(int bound) {
        return random.nextInt(bound);
    }
}
